// Stand-in for Forge (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.Event;

/** An event about a screen. */
public class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    /** Posted when a screen is drawn. */
    public static class DrawScreenEvent extends ScreenEvent {
        protected DrawScreenEvent(Screen screen) {
            super(screen);
        }

        /** Posted after the screen has drawn itself. */
        public static class Post extends ScreenEvent.DrawScreenEvent {
            /** Host-side: the screen just drawn. */
            public Post(Screen screen) {
                super(screen);
            }
        }
    }

    /** Posted when a screen is initialised. */
    public static class InitScreenEvent extends ScreenEvent {
        protected InitScreenEvent(Screen screen) {
            super(screen);
        }

        /** Posted after the screen's own init; listeners may add widgets to it or remove them. */
        public static class Post extends ScreenEvent.InitScreenEvent {
            /** Host-side: the screen just initialised. */
            public Post(Screen screen) {
                super(screen);
            }

            /** Adds a widget to the screen. */
            public void addListener(AbstractWidget p0) {
                getScreen().m_142416_(p0);
            }

            public void removeListener(AbstractWidget p0) {
                getScreen().m_169411_(p0);
            }
        }
    }
}

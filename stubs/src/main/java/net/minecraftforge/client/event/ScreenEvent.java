// Stand-in for Forge (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraftforge.eventbus.api.Event;

public class ScreenEvent extends Event {
    protected ScreenEvent() {
    }

    public EffectRenderingInventoryScreen<?> getScreen() {
        return null;
    }

    public static class DrawScreenEvent extends ScreenEvent {
        protected DrawScreenEvent() {
        }

        public static class Post extends ScreenEvent.DrawScreenEvent {
            protected Post() {
            }
        }
    }

    public static class InitScreenEvent extends ScreenEvent {
        protected InitScreenEvent() {
        }

        public static class Post extends ScreenEvent.InitScreenEvent {
            protected Post() {
            }

            public void addListener(Button p0) {
            }

            public void removeListener(Button p0) {
            }
        }
    }
}

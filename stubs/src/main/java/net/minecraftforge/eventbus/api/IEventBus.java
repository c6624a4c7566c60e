// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {

    default <T extends Event> void addListener(Consumer<T> p0) {
    }

    default void post(Event p0) {
    }

    default void register(Object p0) {
    }
}

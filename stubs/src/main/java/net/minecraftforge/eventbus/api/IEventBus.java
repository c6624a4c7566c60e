// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {

    /** Adds a lambda or method reference; it gets the events its parameter type accepts. */
    <T extends Event> void addListener(Consumer<T> p0);

    /** Delivers the event to its listeners by priority; returns whether it was cancelled. */
    boolean post(Event p0);

    /** Subscribes the @SubscribeEvent methods: a Class's static ones, an object's instance ones. */
    void register(Object p0);
}

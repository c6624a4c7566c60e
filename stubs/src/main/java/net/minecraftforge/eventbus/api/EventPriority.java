// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.eventbus.api;


/** Listeners run in this order. */
public enum EventPriority {
    HIGHEST, NORMAL, LOWEST;
}

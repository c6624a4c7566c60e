// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.eventbus.api;


public enum EventPriority {
    HIGHEST, LOWEST, NORMAL;
}

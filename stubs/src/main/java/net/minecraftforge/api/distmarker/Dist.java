// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.api.distmarker;


public enum Dist {
    CLIENT, DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }

    public boolean isDedicatedServer() {
        return this == DEDICATED_SERVER;
    }
}

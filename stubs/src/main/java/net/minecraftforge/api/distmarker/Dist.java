// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.api.distmarker;


public enum Dist {
    CLIENT;

    public boolean isClient() {
        return false;
    }

    public boolean isDedicatedServer() {
        return false;
    }
}

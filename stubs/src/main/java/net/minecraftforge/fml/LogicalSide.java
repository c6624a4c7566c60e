// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.fml;


public enum LogicalSide {
    CLIENT, SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }

    public boolean isServer() {
        return this == SERVER;
    }
}

// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.forgespi.language;


public interface IModInfo {

    String getModId();
}

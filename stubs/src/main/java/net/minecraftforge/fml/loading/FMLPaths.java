// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    public Path get() {
        return null;
    }
}

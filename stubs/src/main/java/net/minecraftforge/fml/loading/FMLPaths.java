// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.fml.loading;

import standin.Host;
import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    /** The folder under the host's run folder: run/config. */
    public Path get() {
        return Host.runDir.resolve("config");
    }
}

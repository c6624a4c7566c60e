// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.fml;

import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.language.ModFileScanData;
import java.util.List;

public class ModList {
    protected ModList() {
    }

    public static ModList get() {
        return null;
    }

    public List<ModFileScanData> getAllScanData() {
        return null;
    }

    public List<IModInfo> getMods() {
        return null;
    }
}

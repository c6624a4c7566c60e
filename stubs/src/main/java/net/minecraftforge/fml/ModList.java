// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.fml;

import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.language.ModFileScanData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final List<IModInfo> mods = new ArrayList<>();
    private final List<ModFileScanData> scanData = new ArrayList<>();

    protected ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public List<ModFileScanData> getAllScanData() {
        return Collections.unmodifiableList(scanData);
    }

    public List<IModInfo> getMods() {
        return Collections.unmodifiableList(mods);
    }

    /** Host-side: the launcher records each mod it loads. */
    public void addMod(String modId) {
        mods.add(() -> modId);
    }

    /** Host-side: the launcher records the annotation scan of each mod file (or of the classpath). */
    public void addScanData(ModFileScanData data) {
        scanData.add(data);
    }
}

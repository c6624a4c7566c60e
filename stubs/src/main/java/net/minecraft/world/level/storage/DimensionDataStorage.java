// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;
import java.util.function.Function;
import java.util.function.Supplier;

public class DimensionDataStorage {
    protected DimensionDataStorage() {
    }

    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> p0, Supplier<T> p1, String p2) {
        return null;
    }
}

// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;

public abstract class SavedData {

    public SavedData() {
    }

    public CompoundTag m_7176_(CompoundTag p0) {
        return null;
    }

    public void m_77762_() {
    }
}

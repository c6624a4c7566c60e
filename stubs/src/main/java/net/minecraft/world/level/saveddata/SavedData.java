// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import java.io.File;
import java.io.IOException;

public abstract class SavedData {
    private boolean dirty;

    public SavedData() {
    }

    /** Writes the data into the tag and returns it. */
    public abstract CompoundTag m_7176_(CompoundTag p0);

    /** Marks the data changed, so that it is written when the world saves. */
    public void m_77762_() {
        dirty = true;
    }

    /** Host-side: whether it changed since it was last written. */
    public boolean isDirty() {
        return dirty;
    }

    /** Host-side: writes {data: ...} to the file and clears the changed mark. */
    public void save(File file) throws IOException {
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", m_7176_(new CompoundTag()));
        // Unlike Minecraft, no DataVersion is written.
        NbtIo.m_128944_(root, file);
        dirty = false;
    }
}

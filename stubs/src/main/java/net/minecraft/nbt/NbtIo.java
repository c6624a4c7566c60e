// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package net.minecraft.nbt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NbtIo {
    protected NbtIo() {
    }

    public static CompoundTag m_128937_(File p0) throws IOException {
        return null;
    }

    public static CompoundTag m_128939_(InputStream p0) throws IOException {
        return null;
    }

    public static void m_128944_(CompoundTag p0, File p1) throws IOException {
    }

    public static void m_128947_(CompoundTag p0, OutputStream p1) throws IOException {
    }
}

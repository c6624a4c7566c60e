// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/** The SavedData of a level, each kept in <data folder>/<name>.dat. */
public class DimensionDataStorage {
    private final Path dataFolder;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    /** Host-side: the storage over a world's data folder (world folder/data). */
    public DimensionDataStorage(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    /** The data already loaded under the name, else the one in its file, else a new one from the factory. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> p0, Supplier<T> p1, String p2) {
        SavedData known = cache.get(p2);
        if (known != null) {
            return (T) known;
        }
        T data = null;
        File file = file(p2);
        if (file.exists()) {
            try {
                // Read without data fixing, unlike Minecraft, which upgrades old saved data before
                // loading it.
                data = p0.apply(NbtIo.m_128937_(file).m_128469_("data"));
            } catch (IOException e) {
                System.err.println("Error loading saved data: " + p2);
                e.printStackTrace();
            }
        }
        if (data == null) {
            data = p1.get();
        }
        cache.put(p2, data);
        return data;
    }

    /** Host-side: writes every changed SavedData to its file (MinecraftServer.stop calls it). */
    public void save() {
        cache.forEach((name, data) -> {
            if (data.isDirty()) {
                try {
                    Files.createDirectories(dataFolder);
                    data.save(file(name));
                } catch (IOException e) {
                    System.err.println("Could not save data " + name);
                    e.printStackTrace();
                }
            }
        });
    }

    private File file(String name) {
        return dataFolder.resolve(name + ".dat").toFile();
    }
}

// Stand-in registry (not a class the mod names): one id <-> key <-> value table behind Registry and IForgeRegistry.
package standin;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistryEntry;
import net.minecraftforge.registries.IForgeRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class HostRegistry<V> extends Registry<V> implements IForgeRegistry<V> {
    private final Map<ResourceLocation, V> byKey = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> keys = new IdentityHashMap<>();
    private final List<V> byId = new ArrayList<>();

    /** Adds an entry under its id and gives a ForgeRegistryEntry its registry name; returns the entry. */
    public <T extends V> T register(ResourceLocation key, T value) {
        // Forge's registry throws for a locked registry or a repeated key; this one checks
        // neither, so a repeated key replaces the lookup value and takes a second numeric id.
        byKey.put(key, value);
        keys.put(value, key);
        byId.add(value);
        if (value instanceof ForgeRegistryEntry<?> entry) {
            entry.setRegistryName(key);
        }
        return value;
    }

    public <T extends V> T register(String key, T value) {
        return register(new ResourceLocation(key), value);
    }

    public boolean containsKey(ResourceLocation key) {
        return byKey.containsKey(key);
    }

    public ResourceLocation getKey(V value) {
        return keys.get(value);
    }

    public V getValue(ResourceLocation key) {
        return byKey.get(key);
    }

    public Collection<V> getValues() {
        return Collections.unmodifiableCollection(byKey.values());
    }

    public Iterator<V> iterator() {
        return getValues().iterator();
    }

    public Stream<V> m_123024_() {
        return byId.stream();
    }

    public int m_7447_(V value) {
        return byId.indexOf(value);
    }

    public V m_7745_(ResourceLocation key) {
        return byKey.get(key);
    }

    public V m_7942_(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id) : null;
    }
}

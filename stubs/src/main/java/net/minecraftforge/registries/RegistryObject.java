// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;
import java.util.function.Supplier;

public class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    /** Where the value is looked up while it is not known yet; null for a fixed value. */
    private final IForgeRegistry<?> registry;
    private T value;

    RegistryObject(ResourceLocation id, IForgeRegistry<?> registry, T value) {
        this.id = id;
        this.registry = registry;
        this.value = value;
    }

    /** The entry registered under the id in the registry, looked up when first asked for. */
    public static <T> RegistryObject<T> create(ResourceLocation p0, IForgeRegistry<T> p1) {
        return new RegistryObject<>(p0, p1, null);
    }

    /** Host-side: an entry that is already there (the host's own entries, e.g. ForgeMod's). */
    public static <T> RegistryObject<T> of(ResourceLocation id, T value) {
        return new RegistryObject<>(id, null, value);
    }

    /** Throws NullPointerException while the entry is not registered. */
    public T get() {
        T present = lookup();
        if (present == null) {
            throw new NullPointerException("Registry Object not present: " + id);
        }
        return present;
    }

    public ResourceLocation getId() {
        return id;
    }

    public boolean isPresent() {
        return lookup() != null;
    }

    @SuppressWarnings("unchecked")
    private T lookup() {
        // Keeps the first value it finds for good; Forge's refreshes it whenever the registry
        // changes.
        if (value == null && registry != null) {
            value = (T) registry.getValue(id);
        }
        return value;
    }

    /** Host-side: DeferredRegister sets the value when it creates the entry. */
    void set(T created) {
        value = created;
    }

    @Override
    public String toString() {
        return "RegistryObject[" + id + "]";
    }
}

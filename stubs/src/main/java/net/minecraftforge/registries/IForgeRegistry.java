// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;
import java.util.Collection;

public interface IForgeRegistry<V> extends Iterable<V> {

    default boolean containsKey(ResourceLocation p0) {
        return false;
    }

    default ResourceLocation getKey(V p0) {
        return null;
    }

    default V getValue(ResourceLocation p0) {
        return null;
    }

    default Collection<V> getValues() {
        return null;
    }
}

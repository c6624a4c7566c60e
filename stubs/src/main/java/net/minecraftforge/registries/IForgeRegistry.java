// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;
import java.util.Collection;

public interface IForgeRegistry<V> extends Iterable<V> {

    boolean containsKey(ResourceLocation p0);

    ResourceLocation getKey(V p0);

    V getValue(ResourceLocation p0);

    Collection<V> getValues();
}

// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import java.util.function.Supplier;

public class RegistryObject<T> implements Supplier<T> {
    protected RegistryObject() {
    }

    public static RegistryObject<EntityType<?>> create(ResourceLocation p0, IForgeRegistry<EntityType<?>> p1) {
        return null;
    }

    public T get() {
        return null;
    }

    public ResourceLocation getId() {
        return null;
    }

    public boolean isPresent() {
        return false;
    }
}

// Stand-in for Minecraft 1.18.2 (entities, area B): written from how this mod calls it.
package net.minecraft.world.entity;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistryEntry;
import java.util.Optional;

public class EntityType<T extends Entity> extends ForgeRegistryEntry<EntityType<?>> {
    protected EntityType() {
    }

    public static EntityType<Shulker> f_20521_;

    public static EntityType<Creeper> f_20558_;

    public static EntityType<EnderDragon> f_20565_;

    public Entity m_20615_(Level p0) {
        return null;
    }

    public static Optional<EntityType<?>> m_20632_(String p0) {
        return null;
    }

    public MobCategory m_20674_() {
        return null;
    }

    public EntityDimensions m_20680_() {
        return null;
    }

    public static class Builder<T extends Entity> {
        protected Builder() {
        }

        public EntityType.Builder<T> m_20699_(float p0, float p1) {
            return null;
        }

        public EntityType.Builder<T> m_20702_(int p0) {
            return null;
        }

        public static <T extends Entity> EntityType.Builder<T> m_20704_(EntityType.EntityFactory<T> p0, MobCategory p1) {
            return null;
        }

        public EntityType<T> m_20712_(String p0) {
            return null;
        }
    }

    public interface EntityFactory<T extends Entity> {

        T create(EntityType<T> p0, Level p1);
    }
}

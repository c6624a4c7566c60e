// Stand-in for Minecraft 1.18.2 (entities, area B): written from how this mod calls it.
package net.minecraft.world.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistryEntry;
import standin.HostRegistry;
import java.util.Optional;

public class EntityType<T extends Entity> extends ForgeRegistryEntry<EntityType<?>> {
    public static final EntityType<Shulker> f_20521_ = register("shulker",
            EntityType.Builder.<Shulker>m_20704_(Shulker::new, MobCategory.MONSTER).m_20699_(1.0F, 1.0F),
            Mob.m_21552_().m_22268_(Attributes.f_22276_, 30.0D));

    /**
     * Minecraft builds creeper attributes on the monster set, which holds one attribute more than
     * m_21552_ gives, so a creeper here lacks that one.
     */
    public static final EntityType<Creeper> f_20558_ = register("creeper",
            EntityType.Builder.<Creeper>m_20704_(Creeper::new, MobCategory.MONSTER).m_20699_(0.6F, 1.7F),
            Mob.m_21552_().m_22268_(Attributes.f_22279_, 0.25D));

    public static final EntityType<EnderDragon> f_20565_ = register("ender_dragon",
            EntityType.Builder.<EnderDragon>m_20704_(EnderDragon::new, MobCategory.MONSTER).m_20699_(16.0F, 8.0F),
            Mob.m_21552_().m_22268_(Attributes.f_22276_, 200.0D));

    private final EntityType.EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final String name;
    private AttributeSupplier attributes;

    private EntityType(EntityType.EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, String name) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.name = name;
    }

    /** A vanilla type under its vanilla id, with the attributes its mobs start with. */
    private static <T extends Entity> EntityType<T> register(String id, EntityType.Builder<T> builder, AttributeSupplier.Builder attributes) {
        EntityType<T> type = builder.m_20712_(id);
        type.attributes = attributes.m_22265_();
        return ((HostRegistry<EntityType<?>>) ForgeRegistries.ENTITIES).register(new ResourceLocation("minecraft", id), type);
    }

    /** Creates a new entity of this type in the level (not yet added to it). */
    public T m_20615_(Level p0) {
        return factory.create(this, p0);
    }

    public static Optional<EntityType<?>> m_20632_(String p0) {
        try {
            return Optional.ofNullable(ForgeRegistries.ENTITIES.getValue(new ResourceLocation(p0)));
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    public MobCategory m_20674_() {
        return category;
    }

    public EntityDimensions m_20680_() {
        return dimensions;
    }

    /** The attributes an entity of this type starts with, or null to use its class's defaults. */
    AttributeSupplier attributes() {
        return attributes;
    }

    /** Host-side: the attributes a mod registered for this type (EntityAttributeCreationEvent). */
    public void setAttributes(AttributeSupplier attributes) {
        this.attributes = attributes;
    }

    /** The translation key of the type's name, e.g. entity.minecraft.creeper. */
    String descriptionId() {
        ResourceLocation key = getRegistryName();
        return key == null ? "entity.minecraft." + name : "entity." + key.m_135827_() + "." + key.m_135815_().replace('/', '.');
    }

    @Override
    public String toString() {
        return getRegistryName() == null ? name : getRegistryName().toString();
    }

    public static class Builder<T extends Entity> {
        private final EntityType.EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);

        private Builder(EntityType.EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> EntityType.Builder<T> m_20704_(EntityType.EntityFactory<T> p0, MobCategory p1) {
            return new EntityType.Builder<>(p0, p1);
        }

        public EntityType.Builder<T> m_20699_(float p0, float p1) {
            dimensions = EntityDimensions.m_20395_(p0, p1);
            return this;
        }

        /** Client tracking range in chunks; every entity is seen in the stand-in's one shared world. */
        public EntityType.Builder<T> m_20702_(int p0) {
            return this;
        }

        public EntityType<T> m_20712_(String p0) {
            return new EntityType<>(factory, category, dimensions, p0);
        }
    }

    public interface EntityFactory<T extends Entity> {

        T create(EntityType<T> p0, Level p1);
    }
}

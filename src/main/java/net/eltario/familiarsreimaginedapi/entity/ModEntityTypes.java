/*
 * Declares the mod's entity types in a deferred register under the mod id; at present that is one
 * type, the simple familiar. register attaches that deferred register to the given event bus,
 * together with the listener that supplies the type's attributes.
 */
package net.eltario.familiarsreimaginedapi.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import net.eltario.familiarsreimaginedapi.entity.custom.BaseFamiliarEntity;
import net.eltario.familiarsreimaginedapi.entity.custom.SimpleFamiliarEntity;

public class ModEntityTypes {
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITIES, "familiarsreimaginedapi");

    /**
     * The supplier runs only when the registry fires, building the type from
     * SimpleFamiliarEntity::new in the creature category with id "simple_familiar".
     */
    public static final RegistryObject<EntityType<SimpleFamiliarEntity>> SIMPLE_FAMILIAR =
            ENTITY_TYPES.register("simple_familiar",
                    () -> EntityType.Builder.<SimpleFamiliarEntity>m_20704_(SimpleFamiliarEntity::new, MobCategory.CREATURE)
                            .m_20699_(0.9f, 1.4f)
                            .m_20702_(10)
                            .m_20712_("simple_familiar"));

    /**
     * Call this once with the mod event bus before registration happens. SIMPLE_FAMILIAR.get() is
     * read inside the listener rather than here because the type does not exist until the register
     * has fired.
     */
    public static void register(IEventBus eventBus) {
        ENTITY_TYPES.register(eventBus);
        // A living entity type spawns only with attributes, put once the types exist.
        eventBus.addListener((EntityAttributeCreationEvent event) ->
                event.put(SIMPLE_FAMILIAR.get(), BaseFamiliarEntity.setAttributes()));
    }
}

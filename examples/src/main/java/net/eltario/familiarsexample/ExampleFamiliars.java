/*
 * Declares the example mod's two familiar entity types on a deferred register and then hands each
 * one to the familiar API with its name key, rarity, group label, texture list and description
 * key. Both types are built from ExampleFamiliarEntity with the same builder settings and differ
 * only by name. The types exist only once the register has fired, so register() has to run after
 * that, at common setup.
 */
package net.eltario.familiarsexample;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.FamiliarRarity;

public class ExampleFamiliars {
    /**
     * The mod's constructor attaches this register to the mod event bus; until then the
     * RegistryObjects below cannot be resolved.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITIES, FamiliarsExample.MOD_ID);

    public static final RegistryObject<EntityType<ExampleFamiliarEntity>> EMBER_SPRITE = entityType("ember_sprite");
    public static final RegistryObject<EntityType<ExampleFamiliarEntity>> TIDE_WISP = entityType("tide_wisp");

    /**
     * The name is used both as the registry path and as the string given to the builder's last
     * call.
     */
    private static RegistryObject<EntityType<ExampleFamiliarEntity>> entityType(String name) {
        return ENTITY_TYPES.register(name,
                () -> EntityType.Builder.<ExampleFamiliarEntity>m_20704_(ExampleFamiliarEntity::new, MobCategory.CREATURE)
                        .m_20699_(0.6f, 0.6f)
                        .m_20702_(10)
                        .m_20712_(name));
    }

    /**
     * Called once by FamiliarBatchRegistry at common setup, when the entity types exist. Display
     * names and descriptions are translation keys.
     */
    public static void register() {
        // The ember sprite gets two texture entries, the tide wisp only one.
        FamiliarRegistryAPI.registerFamiliar(id("ember_sprite"), EMBER_SPRITE,
                "familiar.familiarsexample.ember_sprite", FamiliarRarity.COMMON, 1.0f, 0,
                "Example Familiars", List.of(id("textures/entity/ember_sprite.png"), id("textures/entity/ember_sprite_ash.png")),
                "familiar.familiarsexample.ember_sprite.description");
        FamiliarRegistryAPI.registerFamiliar(id("tide_wisp"), TIDE_WISP,
                "familiar.familiarsexample.tide_wisp", FamiliarRarity.RARE, 1.0f, 0,
                "Example Familiars", List.of(id("textures/entity/tide_wisp.png")),
                "familiar.familiarsexample.tide_wisp.description");
    }

    /**
     * For example, id("tide_wisp") gives familiarsexample:tide_wisp.
     */
    private static ResourceLocation id(String path) {
        return new ResourceLocation(FamiliarsExample.MOD_ID, path);
    }
}

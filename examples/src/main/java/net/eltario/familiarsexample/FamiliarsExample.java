// The README's example content mod: two familiars with an ability and a quest each, registered through the API.
package net.eltario.familiarsexample;

import net.eltario.familiarsreimaginedapi.entity.custom.BaseFamiliarEntity;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarBatchRegistry;

@Mod(FamiliarsExample.MOD_ID)
public class FamiliarsExample {
    public static final String MOD_ID = "familiarsexample";

    public FamiliarsExample() {
        IEventBus eventBus = FMLJavaModLoadingContext.get().getModEventBus();
        // The deferred register joins the mod bus in the constructor, which runs before the
        // registry events fire.
        ExampleFamiliars.ENTITY_TYPES.register(eventBus);
        // Familiars are living entities: their types spawn only with the attributes the API gives familiars.
        eventBus.addListener((EntityAttributeCreationEvent event) -> {
            // get() works here because the attribute event comes after the entity types are
            // registered. Each familiar type needs its own put, so a type missing here would have
            // no attributes.
            event.put(ExampleFamiliars.EMBER_SPRITE.get(), BaseFamiliarEntity.setAttributes());
            event.put(ExampleFamiliars.TIDE_WISP.get(), BaseFamiliarEntity.setAttributes());
        });

        // The API routes these at common setup: it calls ExampleFamiliars.register() and picks up
        // the annotated abilities and quests. Unlock requirements and slots are in
        // data/familiarsexample/familiars/familiars_definition.json.
        FamiliarBatchRegistry.registerClasses(MOD_ID, ExampleFamiliars.class, ExampleAbilities.class, ExampleQuests.class);
    }
}

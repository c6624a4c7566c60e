package net.eltario.familiarsreimaginedapi.familiars.api;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public class FamiliarMetadataRegistration {
    /**
     * This mod's bus, where AbilityRegistry and QuestRegistry listen; the mod's constructor sets
     * it, so a content mod calling from its own constructor does not post on its own bus.
     */
    public static IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();

    public static void registerCustomQuest(Class<?> clazz){
        try {
            // Any exception from posting is swallowed with no logging, so a failed post leaves no
            // trace.
            modEventBus.post(new RegisterQuestEvent(clazz));
        } catch (Exception ignored) {

        }
    }

    public static void registerCustomAbility(Class<?> clazz) {
        {
            try {
                modEventBus.post(new RegisterAbilityEvent(clazz));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Posts the ability and quest events separately, so a failure in the first post does not stop
     * the second.
     */
    public static void registerBothTypes(Class<?> clazz) {
        {
            try {
                modEventBus.post(new RegisterAbilityEvent(clazz));
            } catch (Exception ignored) {

            }
            try {
                modEventBus.post(new RegisterQuestEvent(clazz));
            } catch (Exception ignored) {

            }

        }
    }
}

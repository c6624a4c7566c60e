package net.eltario.familiarsreimaginedapi.familiars.api;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public class FamiliarMetadataRegistration {
    /**
     * Taken once when the class is first loaded, so that must happen while the Forge mod loading
     * context is active.
     */
    static IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();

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

/*
 * Defines five keyboard key mappings and registers them with Forge during client setup. Each
 * mapping takes a translation key first and the category key last, and all five share one category
 * so they appear together in the controls list. The mappings are public static fields so
 * ClientKeyInputHandler can read their pressed state every tick.
 */
package net.eltario.familiarsreimaginedapi.keymapping;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ClientRegistry;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import org.lwjgl.glfw.GLFW;

/**
 * Listens on the mod bus because FMLClientSetupEvent is a mod lifecycle event, and Dist.CLIENT
 * keeps the class from loading on a dedicated server, where the client KeyMapping and GLFW classes
 * are not present.
 */
@Mod.EventBusSubscriber(modid = "familiarsreimaginedapi", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ModKeyMappings {
    // Key binding for the Hotkey ability - Default: X
    public static final KeyMapping HOTKEY_ABILITY_KEY = new KeyMapping(
            "key.familiarsreimaginedapi.hotkey_ability",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_X,
            "key.category.familiarsreimaginedapi"
    );

    // Key binding for the Ultimate ability - Default: Z
    public static final KeyMapping ULTIMATE_ABILITY_KEY = new KeyMapping(
            "key.familiarsreimaginedapi.ultimate_ability",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_Z,
            "key.category.familiarsreimaginedapi"
    );

    // Key binding for QuickSwap Next (cycle forward) - Default: ]
    public static final KeyMapping QUICKSWAP_NEXT_KEY = new KeyMapping(
            "key.familiarsreimaginedapi.quickswap_next",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_RIGHT_BRACKET,  // ]
            "key.category.familiarsreimaginedapi"
    );

    // Key binding for QuickSwap Previous (cycle backward) - Default: [
    public static final KeyMapping QUICKSWAP_PREV_KEY = new KeyMapping(
            "key.familiarsreimaginedapi.quickswap_prev",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_LEFT_BRACKET,  // [
            "key.category.familiarsreimaginedapi"
    );

    // Key binding for opening familiar's Forged inventory - Default: B
    public static final KeyMapping OPEN_FORGED_INVENTORY_KEY = new KeyMapping(
            "key.familiarsreimaginedapi.open_forged_inventory",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_B,
            "key.category.familiarsreimaginedapi"
    );

    /**
     * Each mapping is registered once at client setup, before any tick polls it; a mapping added
     * above but left out here would still be read by the tick handler but would not be registered
     * with the game's key binding list.
     */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        ClientRegistry.registerKeyBinding(HOTKEY_ABILITY_KEY);
        ClientRegistry.registerKeyBinding(ULTIMATE_ABILITY_KEY);
        ClientRegistry.registerKeyBinding(QUICKSWAP_NEXT_KEY);
        ClientRegistry.registerKeyBinding(QUICKSWAP_PREV_KEY);
        ClientRegistry.registerKeyBinding(OPEN_FORGED_INVENTORY_KEY);
    }
}

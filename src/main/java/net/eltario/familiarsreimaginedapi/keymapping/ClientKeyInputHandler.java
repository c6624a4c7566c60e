/*
 * Polls five mod key mappings once per client tick and turns changes in their state into packets
 * for the server. Each key has a static flag holding its state from the previous tick, and a
 * packet goes out only when the current state differs from that flag, so a held key fires once
 * rather than every tick. The ultimate key reports both press and release, while the other keys
 * act only when pressed. Most handlers first look up the player's active familiar through
 * FamiliarEventHandler; quick swap needs no familiar.
 */
package net.eltario.familiarsreimaginedapi.keymapping;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.eltario.familiarsreimaginedapi.familiars.handler.FamiliarEventHandler;
import net.eltario.familiarsreimaginedapi.network.ModNetworking;
import net.eltario.familiarsreimaginedapi.network.server.ability.HotkeyAbilityPacket;
import net.eltario.familiarsreimaginedapi.network.server.ability.UltimateAbilityPacket;
import net.eltario.familiarsreimaginedapi.network.server.forged.OpenForgedInventoryPacket;
import net.eltario.familiarsreimaginedapi.network.server.general.QuickSwapCyclePacket;

@Mod.EventBusSubscriber(modid = "familiarsreimaginedapi", value = Dist.CLIENT)
public class ClientKeyInputHandler {
    /**
     * These flags start false, so a key already held when polling begins counts as a fresh press
     * on the first tick.
     */
    private static boolean ultimateKeyWasPressed = false;
    private static boolean hotkeyWasPressed = false;
    private static boolean quickSwapNextWasPressed = false;
    private static boolean quickSwapPrevWasPressed = false;
    private static boolean openForgedInventoryWasPressed = false;

    @SubscribeEvent
    public static void onClientTickEvent(TickEvent.ClientTickEvent event) {
        // Client ticks fire in both START and END phases; returning on anything but END means the
        // keys are polled once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        
        try {
            Minecraft mc = Minecraft.m_91087_();
            Player player = mc.f_91074_;

            // With no player there is nothing to act for, and the flags keep their old values, so
            // a key still held once a player appears counts as a new press.
            if (player == null) {
                return;
            }

            // Handle Hotkey Ability Key
            boolean isHotkeyDown = ModKeyMappings.HOTKEY_ABILITY_KEY.m_90857_();
            // Example: a key held for three ticks sends on tick 1 (true against false) and stores
            // true, matches on ticks 2 and 3 and sends nothing, and on release stores false
            // without sending.
            if (isHotkeyDown != hotkeyWasPressed) {
                if (isHotkeyDown) {
                    handleHotkeyAbility(player);
                }
                hotkeyWasPressed = isHotkeyDown;
            }

            // Handle Ultimate Ability Key
            boolean isUltimateKeyDown = ModKeyMappings.ULTIMATE_ABILITY_KEY.m_90857_();
            // Both edges go to handleUltimateAbility, passing true on press and false on release,
            // so the packet carries the key's new state.
            if (isUltimateKeyDown != ultimateKeyWasPressed) {
                handleUltimateAbility(player, isUltimateKeyDown);
                ultimateKeyWasPressed = isUltimateKeyDown;
            }

            // QuickSwap Next (])
            boolean isQuickSwapNextDown = ModKeyMappings.QUICKSWAP_NEXT_KEY.m_90857_();
            if (isQuickSwapNextDown != quickSwapNextWasPressed) {
                if (isQuickSwapNextDown) {
                    handleQuickSwap(player, true);
                }
                quickSwapNextWasPressed = isQuickSwapNextDown;
            }

            // QuickSwap Previous ([)
            boolean isQuickSwapPrevDown = ModKeyMappings.QUICKSWAP_PREV_KEY.m_90857_();
            if (isQuickSwapPrevDown != quickSwapPrevWasPressed) {
                if (isQuickSwapPrevDown) {
                    handleQuickSwap(player, false);
                }
                quickSwapPrevWasPressed = isQuickSwapPrevDown;
            }
            
            // Open Forged Inventory (B)
            boolean isOpenForgedInventoryDown = ModKeyMappings.OPEN_FORGED_INVENTORY_KEY.m_90857_();
            if (isOpenForgedInventoryDown != openForgedInventoryWasPressed) {
                if (isOpenForgedInventoryDown) {
                    handleOpenForgedInventory(player);
                }
                openForgedInventoryWasPressed = isOpenForgedInventoryDown;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An active familiar with a null id sends nothing, but no active familiar at all sends a
     * packet with a null id, leaving the server to decide what that means.
     */
    private static void handleHotkeyAbility(Player player) {
        if (FamiliarEventHandler.hasActiveFamiliar(player)) {
            ResourceLocation familiarId = FamiliarEventHandler.getActiveFamiliarId(player);
            if (familiarId != null) {
                ModNetworking.INSTANCE.sendToServer(new HotkeyAbilityPacket(familiarId));
            }
        } else {
            ModNetworking.INSTANCE.sendToServer(new HotkeyAbilityPacket(null));
        }
    }

    /**
     * Nothing is sent without an active familiar and a non-null id; a release skipped this way is
     * not retried, because the caller updates the flag anyway.
     */
    private static void handleUltimateAbility(Player player, boolean isKeyPressed) {
        if (FamiliarEventHandler.hasActiveFamiliar(player)) {
            ResourceLocation familiarId = FamiliarEventHandler.getActiveFamiliarId(player);
            if (familiarId != null) {
                ModNetworking.INSTANCE.sendToServer(new UltimateAbilityPacket(familiarId, isKeyPressed));
            }
        }
    }

    private static void handleQuickSwap(Player player, boolean next) {
        // When m_5833_ is true no packet is sent, though the caller still records the press.
        if (player.m_5833_()) return;
        
        // The server performs the actual cycling
        ModNetworking.INSTANCE.sendToServer(new QuickSwapCyclePacket(next));
    }
    
    /**
     * Uses the same guard as the ultimate key: no packet without an active familiar and a non-null
     * id.
     */
    private static void handleOpenForgedInventory(Player player) {
        if (FamiliarEventHandler.hasActiveFamiliar(player)) {
            ResourceLocation familiarId = FamiliarEventHandler.getActiveFamiliarId(player);
            if (familiarId != null) {
                ModNetworking.INSTANCE.sendToServer(new OpenForgedInventoryPacket(familiarId));
            }
        }
    }
}

package net.eltario.familiarsreimaginedapi.familiars.api;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.eltario.factory.MethodCreationFactory;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarsModLogger;

/**
 * Unified registry for familiar effects.
 * Each effect type has its own handler registered here.
 */
@Mod.EventBusSubscriber(modid = "familiarsreimaginedapi")
public class FamiliarEffectRegistration {
    // Map: Effect name -> Effect processor
    public static final Map<String, BiFunction<Player, Object, Boolean>> effectProcessors = new HashMap<>();

    // Map: Player UUID -> Active effects
    public static final Map<UUID, Map<String, Object>> activeEffects = new HashMap<>();

    // Emergency cleanup handlers for unexpected disconnects
    private static final Map<String, BiFunction<Player, Object, Void>> emergencyCleanupHandlers = new HashMap<>();

    /**
     * Register an effect processor with automatic emergency cleanup
     * @param effectType Effect identifier
     * @param processor Function that returns false to remove the effect, true to keep it
     */
    public static void registerEffectProcessor(String effectType, BiFunction<Player, Object, Boolean> processor) {
        // Re-registering the same effect type replaces both its processor and its cleanup handler,
        // so the last registration wins.
        effectProcessors.put(effectType, processor);

        // Register automatic emergency cleanup handler
        emergencyCleanupHandlers.put(effectType, FamiliarEffectRegistration::performGenericEmergencyCleanup);
    }

    /**
     * Register an effect processor with custom emergency cleanup
     * @param effectType Effect identifier
     * @param processor Function that returns false to remove the effect, true to keep it
     * @param emergencyCleanupHandler Function to handle emergency cleanup if unexpected disconnects occur
     */
    public static void registerEffectProcessor(String effectType,
                                             BiFunction<Player, Object, Boolean> processor,
                                             BiFunction<Player, Object, Void> emergencyCleanupHandler) {
        // Unlike the one-argument form, this stores the caller's cleanup handler, which the tick
        // and emergency paths below call in place of the generic cleanup.
        effectProcessors.put(effectType, processor);
        emergencyCleanupHandlers.put(effectType, emergencyCleanupHandler);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Player ticks fire in both START and END phases; effects run once per tick only in START.
        if (event.phase != TickEvent.Phase.START) return;
        // Effects are server state, so client-side ticks are skipped to keep the processor from
        // running twice per player.
        if (MethodCreationFactory.isClientSide(event.player)) return;

        Player player = event.player;
        UUID playerUUID = player.m_142081_();

        // Players with no entry cost only this lookup each tick.
        if (!activeEffects.containsKey(playerUUID)) return;

        Map<String, Object> playerEffects = activeEffects.get(playerUUID);
        boolean hasRemovals = false;

        // Process all active effects for this player
        for (Map.Entry<String, Object> entry : new HashMap<>(playerEffects).entrySet()) {
            // The loop walks a copy so the removals below can change playerEffects without a
            // ConcurrentModificationException.
            String effectType = entry.getKey();
            Object effectState = entry.getValue();

            BiFunction<Player, Object, Boolean> processor = effectProcessors.get(effectType);
            if (processor != null) {
                try {
                    // Returning false drops the effect this tick; the processor is not called
                    // again for it.
                    boolean keepEffect = processor.apply(player, effectState);
                    if (!keepEffect) {
                        playerEffects.remove(effectType);
                        hasRemovals = true;
                    }
                } catch (Exception e) {
                    // Log error once to avoid spam
                    FamiliarsModLogger.logErrorOnce("effect.processing." + effectType, "Error processing effect: " + effectType, e);
                    // Force cleanup on error to prevent stuck states
                    forceCleanupEffect(player, effectType, effectState);
                    // A throwing processor gets its registered cleanup and removal, so one bad effect
                    // cannot fail every later tick.
                    playerEffects.remove(effectType);
                    hasRemovals = true;
                }
            } else {
                // No processor found - this is an orphaned effect, clean it up
                playerEffects.remove(effectType);
                // An effect whose type was never registered has no processor to end it, so it is
                // dropped on first sight.
                hasRemovals = true;
            }
        }

        // Clean up empty player maps
        if (hasRemovals && playerEffects.isEmpty()) {
            // The player's map is dropped only once it is empty, so containsKey above stays a
            // reliable "has effects" test.
            activeEffects.remove(playerUUID);
        }
    }

    /**
     * Generic emergency cleanup for effect states via instanceof checks
     * Handles both CompletableState and EmergencyCleanable states automatically
     */
    private static Void performGenericEmergencyCleanup(Player player, Object state) {
        // A null state has nothing to clean, so it returns before logging.
        if (state == null) return null;

        String stateClassName = state.getClass().getSimpleName();
        FamiliarsModLogger.logInfo("Performing emergency cleanup for: " + stateClassName + " - Player: " + player.m_7755_().getString());

        // EmergencyCleanable is checked first, so a state that implements both interfaces never
        // has forceComplete called.
        try {
            // Try EmergencyCleanable interface first (preferred)
            if (state instanceof EmergencyCleanable) {
                ((EmergencyCleanable) state).performEmergencyCleanup(player);
                FamiliarsModLogger.logInfo("Emergency cleanup completed for: " + stateClassName);
                return null;
            }

            // Try CompletableState interface as fallback
            if (state instanceof CompletableState) {
                ((CompletableState) state).forceComplete();
                FamiliarsModLogger.logInfo("Forced completion for: " + stateClassName);
                return null;
            }

            // Fallback warning for states that don't implement either interface
            FamiliarsModLogger.logWarning("State does not implement cleanup interfaces: " + stateClassName);

        } catch (Exception e) {
            // Exceptions are caught here, so callers that wrap this in try/catch only see errors
            // thrown outside it.
            FamiliarsModLogger.logError("Error during emergency cleanup for: " + stateClassName, e);
        }

        return null;
    }

    /**
     * Force cleanup mechanism for when effect processing fails
     */
    private static void forceCleanupEffect(Player player, String effectType, Object effectState) {
        // This catch covers failures not already caught inside the cleanup handler, such as
        // in its logging.
        try {
            // Use the registered cleanup handler, falling back to the generic mechanism
            BiFunction<Player, Object, Void> handler = emergencyCleanupHandlers.getOrDefault(effectType, FamiliarEffectRegistration::performGenericEmergencyCleanup);
            handler.apply(player, effectState);
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("emergency.cleanup." + effectType, "Failed to cleanup effect: " + effectType, e);
        }
    }

    /**
     * Public method for external code to trigger effect cleanup when unexpected disconnects occur
     */
    public static void forceCleanupAllEffects(Player player) {
        UUID playerUUID = player.m_142081_();
        Map<String, Object> playerEffects = activeEffects.get(playerUUID);

        // Null and empty maps both return before anything is logged.
        if (playerEffects == null || playerEffects.isEmpty()) {
            return; // Early return for players with no active effects
        }

        FamiliarsModLogger.logInfo("CRITICAL: Force cleaning up " + playerEffects.size() + " active effects for player: " + player.m_7755_().getString());

        // Process each active effect with its registered emergency cleanup
        for (Map.Entry<String, Object> entry : new HashMap<>(playerEffects).entrySet()) {
            String effectType = entry.getKey();
            Object effectState = entry.getValue();

            try {
                FamiliarsModLogger.logInfo("CRITICAL: Starting emergency cleanup for effect: " + effectType);
                BiFunction<Player, Object, Void> handler = emergencyCleanupHandlers.getOrDefault(effectType, FamiliarEffectRegistration::performGenericEmergencyCleanup);
                handler.apply(player, effectState);
                FamiliarsModLogger.logInfo("CRITICAL: Completed emergency cleanup for effect: " + effectType);
            } catch (Exception e) {
                FamiliarsModLogger.logError("CRITICAL: Failed emergency cleanup for effect: " + effectType, e);
            }
        }

        // Clear all effects for this player
        activeEffects.remove(playerUUID);
        FamiliarsModLogger.logInfo("CRITICAL: All emergency cleanup completed for player: " + player.m_7755_().getString());
    }

    /**
     * Handle player disconnect cleanup - triggered by Player disconnect events
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only server-side players carry effects, so client-side logouts are ignored.
        if (event.getPlayer() instanceof ServerPlayer) {
            ServerPlayer serverPlayer = (ServerPlayer) event.getPlayer();
            forceCleanupAllEffects(serverPlayer);

            // Short delay after logout cleanup
            try {
                // This sleep blocks the thread handling the logout for 50 ms; an interrupt is
                // swallowed and the flag is not restored.
                Thread.sleep(50); // 50ms delay
            } catch (InterruptedException ignored) {}
        }
    }

    /**
     * Handle player death cleanup
     */
    @SubscribeEvent
    public static void onPlayerDeath(net.minecraftforge.event.entity.living.LivingDeathEvent event) {
        // This fires for any dying living entity; only server players are cleaned up.
        if (event.getEntity() instanceof ServerPlayer) {
            ServerPlayer serverPlayer = (ServerPlayer) event.getEntity();
            forceCleanupAllEffects(serverPlayer);
        }
    }

    /**
     * Critical server shutdown cleanup - ensures no orphaned effects remain
     */
    @SubscribeEvent
    public static void onServerStopping(net.minecraftforge.event.server.ServerStoppingEvent event) {
        FamiliarsModLogger.logInfo("CRITICAL: Server stopping - performing emergency cleanup for ALL players");

        // Force cleanup for all players with active effects
        for (Map.Entry<UUID, Map<String, Object>> playerEntry : new HashMap<>(activeEffects).entrySet()) {
            UUID playerUUID = playerEntry.getKey();
            // A null result means the UUID has no player in the server's player list, so no Player
            // exists to pass to cleanup.
            Player player = event.getServer().m_6846_().m_11259_(playerUUID);

            if (player != null) {
                FamiliarsModLogger.logInfo("CRITICAL: Emergency cleanup for player: " + player.m_7755_().getString());
                forceCleanupAllEffects(player);
            } else {
                // Player is already disconnected, just clear the record
                activeEffects.remove(playerUUID);
                FamiliarsModLogger.logWarning("CRITICAL: Removed orphaned effects for disconnected player: " + playerUUID);
            }
        }

        // Final safety clear
        activeEffects.clear();

        FamiliarsModLogger.logInfo("CRITICAL: All familiar effects cleaned up for server shutdown");
    }

    /**
     * Handle player dimension change cleanup (prevents stuck effects during dimension travel)
     */
    @SubscribeEvent
    public static void onPlayerChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Any dimension change ends all of the player's effects, not just ones tied to the old
        // dimension.
        if (event.getPlayer() instanceof ServerPlayer) {
            ServerPlayer serverPlayer = (ServerPlayer) event.getPlayer();
            forceCleanupAllEffects(serverPlayer);
        }
    }

    /**
     * Check if a player has any active effects - useful for validation
     */
    public static boolean hasActiveEffects(Player player) {
        Map<String, Object> playerEffects = activeEffects.get(player.m_142081_());
        return playerEffects != null && !playerEffects.isEmpty();
    }

    /**
     * Get count of active effects for a player - useful for debugging
     */
    public static int getActiveEffectCount(Player player) {
        Map<String, Object> playerEffects = activeEffects.get(player.m_142081_());
        return playerEffects != null ? playerEffects.size() : 0;
    }

    /**
     * Manual cleanup method for specific effect types - for administrative use
     */
    public static void manualCleanupEffect(Player player, String effectType) {
        UUID playerUUID = player.m_142081_();
        Map<String, Object> playerEffects = activeEffects.get(playerUUID);

        // Does nothing when the player or effect type is absent.
        if (playerEffects != null && playerEffects.containsKey(effectType)) {
            Object effectState = playerEffects.get(effectType);
            forceCleanupEffect(player, effectType, effectState);
            playerEffects.remove(effectType);

            // Clean up empty map
            if (playerEffects.isEmpty()) {
                activeEffects.remove(playerUUID);
            }
        }
    }

    /**
     * Get all currently active effects in the system - useful for monitoring
     */
    public static Map<UUID, Map<String, Object>> getAllActiveEffects() {
        // The copy is shallow: the inner per-player maps are the live ones.
        return new HashMap<>(activeEffects); // Return defensive copy
    }

    /**
     * Interface for states that need enhanced emergency cleanup
     */
    public interface EmergencyCleanable {
        /**
         * Perform thorough emergency cleanup of this state for the given player
         * Called when unexpected disconnects occur
         */
        void performEmergencyCleanup(Player player);
    }

    /**
     * Interface for states that can be finalized
     */
    public interface CompletableState {
        void forceComplete();
        boolean isComplete();
    }
}

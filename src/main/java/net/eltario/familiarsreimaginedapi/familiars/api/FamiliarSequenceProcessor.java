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
 * Processes familiar sequences on player ticks
 */
@Mod.EventBusSubscriber(modid = "familiarsreimaginedapi")
public class FamiliarSequenceProcessor {

    // Map: Sequence ID -> Processing Function
    public static final Map<String, BiFunction<Player, Object, Boolean>> sequenceProcessors = new HashMap<>();

    // Map: Player UUID -> Active Sequences
    public static final Map<UUID, Map<String, Object>> activeSequences = new HashMap<>();

    /**
     * Registry of emergency cleanup handlers for each sequence type
     * Maps sequence ID to cleanup function that handles partial execution
     */
    private static final Map<String, BiFunction<Player, Object, Void>> emergencyCleanupHandlers = new HashMap<>();

    /**
     * Register a sequence processor
     */
    public static void registerSequence(String sequenceId, BiFunction<Player, Object, Boolean> processor) {
        // Registering an ID that already exists replaces both its processor and its cleanup
        // handler, so the later registration wins.
        sequenceProcessors.put(sequenceId, processor);

        // Register emergency cleanup that performs full cleanup
        emergencyCleanupHandlers.put(sequenceId, FamiliarSequenceProcessor::performGenericEmergencyCleanup);
    }

    /**
     * Register a sequence processor with custom emergency cleanup
     */
    public static void registerSequence(String sequenceId,
                                        BiFunction<Player, Object, Boolean> processor,
                                        BiFunction<Player, Object, Void> customEmergencyCleanupHandler) {
        // A custom handler is stored here and used by emergency cleanup of this sequence ID.
        sequenceProcessors.put(sequenceId, processor);
        emergencyCleanupHandlers.put(sequenceId, customEmergencyCleanupHandler);
    }

    /**
     * Listen to player ticks and process sequences
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Player ticks fire twice per tick (START and END); handling START only keeps each
        // sequence to one step per tick.
        if (event.phase != TickEvent.Phase.START) return;

        // Only process on server side
        if (MethodCreationFactory.isClientSide(event.player)) return;

        Player player = event.player;
        // Sequences are keyed by UUID rather than by Player, so a new Player object for the same
        // account still finds its entry.
        UUID playerUUID = player.m_142081_();

        if (!activeSequences.containsKey(playerUUID)) return;
        Map<String, Object> playerSequences = activeSequences.get(playerUUID);

        // Create a copy to avoid ConcurrentModificationException
        Map<String, Object> sequenceCopy = new HashMap<>(playerSequences);
        // Tracks whether anything was removed, so the empty-map check below runs only when this
        // tick could have emptied it.
        boolean hasRemovals = false;

        // Process each active sequence
        for (Map.Entry<String, Object> entry : sequenceCopy.entrySet()) {
            String sequenceId = entry.getKey();
            Object sequenceState = entry.getValue();

            // The processor is looked up on every tick, so re-registering an ID changes the
            // behaviour of sequences that are already running.
            BiFunction<Player, Object, Boolean> processor = sequenceProcessors.get(sequenceId);
            if (processor != null) {
                try {
                    // Returning false ends the sequence after this tick; returning true keeps it
                    // for the next one.
                    boolean keepSequence = processor.apply(player, sequenceState);

                    if (!keepSequence) {
                        // Removal goes to the live map while the loop walks the copy, which avoids
                        // a ConcurrentModificationException.
                        playerSequences.remove(sequenceId);
                        hasRemovals = true;
                    }

                } catch (Exception e) {
                    // Use logErrorOnce to prevent spam
                    FamiliarsModLogger.logErrorOnce(
                            "sequence.processing." + sequenceId,
                            "Error processing sequence: " + sequenceId,
                            e
                    );

                    // Emergency cleanup on error
                    forceCleanupSequence(player, sequenceId, sequenceState);

                    // Remove failed sequence
                    playerSequences.remove(sequenceId);
                    // A sequence that throws is cleaned up once and dropped, so it cannot throw
                    // again on later ticks.
                    hasRemovals = true;
                }
            } else {
                // Processor not found, remove sequence
                playerSequences.remove(sequenceId);
                // A sequence whose ID has no registered processor is dropped without any cleanup.
                hasRemovals = true;
            }
        }

        // Clean up empty player map
        if (hasRemovals && playerSequences.isEmpty()) {
            // Removing the empty per-player map means hasActiveSequences and the early return
            // above treat this player as idle.
            activeSequences.remove(playerUUID);
        }
    }

    /**
     * Generic emergency cleanup that handles partial execution
     */
    private static Void performGenericEmergencyCleanup(Player player, Object state) {
        // A null state has nothing to clean up and logs nothing.
        if (state == null) return null;

        String stateClassName = state.getClass().getSimpleName();
        FamiliarsModLogger.logInfo("Performing emergency cleanup for: " + stateClassName +
                " - Player: " + player.m_7755_().getString());

        // EmergencyCleanable is checked before CompletableState, so a state that implements both
        // gets only performEmergencyCleanup.
        try {
            // Check if state implements a cleanup interface
            if (state instanceof EmergencyCleanable) {
                ((EmergencyCleanable) state).performEmergencyCleanup(player);
                FamiliarsModLogger.logInfo("Emergency cleanup completed for: " + stateClassName);
            }
            else if (state instanceof CompletableState) {
                // Fallback for states that just need completion
                ((CompletableState) state).forceComplete();
                FamiliarsModLogger.logInfo("Forced completion for: " + stateClassName);
            } else {
                FamiliarsModLogger.logWarning("State does not implement cleanup interfaces: " + stateClassName);
            }
        } catch (Exception e) {
            // Failures are caught here and never rethrown, so callers' own catch blocks around
            // this method do not see them.
            FamiliarsModLogger.logError("Error during emergency cleanup for: " + stateClassName, e);
        }

        return null;
    }

    /**
     * Force cleanup a sequence (emergency handler)
     */
    private static void forceCleanupSequence(Player player, String sequenceId, Object sequenceState) {
        // Use the registered emergency cleanup, falling back to the generic one
        try {
            BiFunction<Player, Object, Void> handler = emergencyCleanupHandlers.getOrDefault(sequenceId, FamiliarSequenceProcessor::performGenericEmergencyCleanup);
            handler.apply(player, sequenceState);
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce(
                    "emergency.cleanup." + sequenceId,
                    "Failed to cleanup sequence: " + sequenceId,
                    e
            );
        }
    }

    /**
     * Force cleanup all sequences for a player
     */
    public static void forceCleanupAllSequences(Player player) {
        UUID playerUUID = player.m_142081_();
        Map<String, Object> playerSequences = activeSequences.get(playerUUID);
        // A missing or empty map returns early, which leaves an empty map, if present, in
        // activeSequences.
        if (playerSequences == null || playerSequences.isEmpty()) return;

        // Iterate through all active sequences and perform their cleanup
        // Create a copy to avoid ConcurrentModificationException
        Map<String, Object> sequenceCopy = new HashMap<>(playerSequences);
        for (Map.Entry<String, Object> entry : sequenceCopy.entrySet()) {
            String sequenceId = entry.getKey();
            Object sequenceState = entry.getValue();

            try {
                // Each sequence is cleaned up in its own try block, so one failure does not stop
                // the rest.
                FamiliarsModLogger.logInfo("CRITICAL: Starting emergency cleanup for sequence: " + sequenceId);
                performGenericEmergencyCleanup(player, sequenceState);
                FamiliarsModLogger.logInfo("CRITICAL: Completed emergency cleanup for sequence: " + sequenceId);
            } catch (Exception e) {
                FamiliarsModLogger.logError("CRITICAL: Failed emergency cleanup for sequence: " + sequenceId, e);
                // Continue with other sequences even if one fails
            }
        }

        // Clear all sequences after cleanup
        activeSequences.remove(playerUUID);
    }

    /**
     * Handle player disconnect - perform emergency cleanup for ALL sequences
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only server-side players own sequences, so client player instances are ignored.
        if (event.getPlayer() instanceof ServerPlayer serverPlayer) {
            // Force cleanup before player fully disconnects
            forceCleanupAllSequences(serverPlayer);

            try {
                // This blocks the handling thread for 50 ms after cleanup; an interrupt cuts the
                // wait short and is swallowed.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Ignore
            }
        }
    }

    /**
     * Handle player death - clean up all their sequences
     */
    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        // Only players are handled; other dying entities are skipped.
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            // Force cleanup all sequences on death
            forceCleanupAllSequences(serverPlayer);
        }
    }

    /**
     * CRITICAL: Emergency cleanup on server shutdown
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        FamiliarsModLogger.logInfo("CRITICAL: Server stopping - performing emergency cleanup for ALL players");

        // Get all players currently being tracked
        // Create a copy to avoid ConcurrentModificationException
        Map<UUID, Map<String, Object>> activeSequencesCopy = new HashMap<>(activeSequences);
        for (Map.Entry<UUID, Map<String, Object>> playerEntry : activeSequencesCopy.entrySet()) {
            UUID playerUUID = playerEntry.getKey();

            // Try to get the player object
            Player player = event.getServer().m_6846_().m_11259_(playerUUID);
            if (player != null) {
                FamiliarsModLogger.logInfo("CRITICAL: Emergency cleanup for player: " + player.m_7755_().getString());
                // forceCleanupAllSequences removes this player's entry from the live map, while
                // iteration continues over the copy.
                forceCleanupAllSequences(player);
            } else {
                // Player already gone, just remove from tracking
                activeSequences.remove(playerUUID);
                // An offline player's states get no cleanup call; they are only dropped.
                FamiliarsModLogger.logWarning("CRITICAL: Removed orphaned sequences for disconnected player: " + playerUUID);
            }
        }

        // Final cleanup
        activeSequences.clear();
        FamiliarsModLogger.logInfo("CRITICAL: All familiar sequences cleaned up for server shutdown");
    }

    /**
     * Handle dimension changes - sequences are cleaned up
     */
    @SubscribeEvent
    public static void onPlayerChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Any dimension change ends every running sequence for the player, not just the ones tied
        // to the old dimension.
        if (event.getPlayer() instanceof ServerPlayer serverPlayer) {
            // Force cleanup during dimension change
            forceCleanupAllSequences(serverPlayer);
        }
    }

    /**
     * Check if player has active sequences
     */
    public static boolean hasActiveSequences(Player player) {
        Map<String, Object> playerSequences = activeSequences.get(player.m_142081_());
        return playerSequences != null && !playerSequences.isEmpty();
    }

    /**
     * Get active sequence count for player
     */
    public static int getActiveSequenceCount(Player player) {
        Map<String, Object> playerSequences = activeSequences.get(player.m_142081_());
        return playerSequences != null ? playerSequences.size() : 0;
    }

    /**
     * Manual cleanup trigger for external events
     */
    public static void manualCleanupSequence(Player player, String sequenceId) {
        UUID playerUUID = player.m_142081_();
        Map<String, Object> playerSequences = activeSequences.get(playerUUID);

        // Unknown players or sequence IDs are ignored without logging.
        if (playerSequences != null && playerSequences.containsKey(sequenceId)) {
            Object sequenceState = playerSequences.get(sequenceId);
            // The state goes through the registered emergency cleanup before removal, matching the
            // error path in onPlayerTick.
            forceCleanupSequence(player, sequenceId, sequenceState);
            playerSequences.remove(sequenceId);

            if (playerSequences.isEmpty()) {
                activeSequences.remove(playerUUID);
            }
        }
    }

    /**
     * Get a copy of all active sequences
     */
    public static Map<UUID, Map<String, Object>> getAllActiveSequences() {
        // Only the outer map is copied; the per-player maps inside are still the live ones.
        return new HashMap<>(activeSequences);
    }

    /**
     * Interface for states that need emergency cleanup
     */
    public interface EmergencyCleanable {
        void performEmergencyCleanup(Player player);
    }

    /**
     * Interface for states that can be force completed
     */
    public interface CompletableState {
        void forceComplete();
        boolean isComplete();
    }
}

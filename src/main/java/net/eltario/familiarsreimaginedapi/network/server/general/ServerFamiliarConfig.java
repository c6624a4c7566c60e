package net.eltario.familiarsreimaginedapi.network.server.general;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Per-player sound preference held only in memory. Entries are added or overwritten, never removed
 * here.
 */
public class ServerFamiliarConfig {
    // Store player sound preferences - defaulting to enabled (true)
    private static final Map<UUID, Boolean> playerSoundPreferences = new HashMap<>();

    // Check if sounds are enabled for a player
    public static boolean areSoundsEnabled(UUID playerUUID) {
        // A player who has never sent a toggle counts as enabled.
        return playerSoundPreferences.getOrDefault(playerUUID, true);
    }

    // Update player sound preferences
    public static void setSoundsEnabled(UUID playerUUID, boolean enabled) {
        playerSoundPreferences.put(playerUUID, enabled);
    }
}

package net.eltario.factory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestWorldDataManager;

/**
 * Unified utility for managing both player-familiar persistent data and entity persistent data.
 * Simplifies storage, retrieval, and cleanup of all custom persistent data.
 * Provides utilities for player state, timers, and complex data structures.
 */
public class PersistentDataFactory {

    // =================================================================
    // PLAYER-FAMILIAR PERSISTENT DATA
    // =================================================================
    /**
     * Gets the raw persistent data compound tag for a player and familiar
     *
     * @param player     The player
     * @param familiarId The familiar ID
     * @return The persistent data compound tag
     */
    public static CompoundTag getRawPersistentData(Player player, ResourceLocation familiarId) {
        // Every call looks up the singleton and fetches the compound again, so each accessor sees
        // the manager's current data for this player and familiar pair.
        QuestWorldDataManager manager = QuestWorldDataManager.getInstance();
        return manager.getFamiliarPersistentData(player, familiarId);
    }

    // =================================================================
    // COMMON KEY UTILITIES
    // =================================================================

    /**
     * Checks if a key exists in the persistent data
     *
     * @param player     The player
     * @param familiarId The familiar ID
     * @param key        The key to check
     * @return True if the key exists, false otherwise
     */
    public static boolean hasPersistentKey(Player player, ResourceLocation familiarId, String key) {
        CompoundTag data = getRawPersistentData(player, familiarId);
        // Checks only that the key is present, not what type the tag holds. The typed getters
        // below read any type and coerce it.
        return data.m_128441_(key);
    }

    /**
     * Removes a single key from persistent data
     *
     * @param player     The player
     * @param familiarId The familiar ID
     * @param key        The key to remove
     */
    public static void removePersistentKey(Player player, ResourceLocation familiarId, String key) {
        QuestWorldDataManager manager = QuestWorldDataManager.getInstance();
        manager.clearFamiliarKeys(player, familiarId, key);
    }

    /**
     * Removes multiple keys from persistent data
     *
     * @param player     The player
     * @param familiarId The familiar ID
     * @param keys       The keys to remove
     */
    public static void removePersistentKeys(Player player, ResourceLocation familiarId, String... keys) {
        QuestWorldDataManager manager = QuestWorldDataManager.getInstance();
        manager.clearFamiliarKeys(player, familiarId, keys);
    }

    /**
     * Removes all keys that start with the given prefix
     *
     * @param player     The player
     * @param familiarId The familiar ID
     * @param prefix     The key prefix to match
     */
    public static void removeKeysWithPrefix(Player player, ResourceLocation familiarId, String prefix) {
        CompoundTag data = getRawPersistentData(player, familiarId);
        // Prefix matching is plain startsWith, so a prefix of "block_1" also matches
        // "block_10,...". An empty prefix matches every key.
        List<String> keysToRemove = data.m_128431_().stream()
                .filter(key -> key.startsWith(prefix))
                .collect(Collectors.toList());

        // The keys are collected into a list before removal so the tag's key set is not changed
        // while the stream is still iterating it.
        removePersistentKeys(player, familiarId, keysToRemove.toArray(new String[0]));
    }

    // =================================================================
    // INTEGER UTILITIES
    // =================================================================

    /**
     * Gets an integer from persistent data with default fallback
     *
     * @param player       The player
     * @param familiarId   The familiar ID
     * @param key          The key
     * @param defaultValue Default value if key doesn't exist
     * @return The integer value or default
     */
    public static int getPersistentInt(Player player, ResourceLocation familiarId, String key, int defaultValue) {
        CompoundTag data = getRawPersistentData(player, familiarId);
        // If the key holds a non-numeric tag, the read gives zero instead of the default.
        return data.m_128441_(key) ? data.m_128451_(key) : defaultValue;
    }

    /**
     * Sets an integer in persistent data
     *
     * @param player     The player
     * @param familiarId The familiar ID
     * @param key        The key
     * @param value      The value to set
     */
    public static void setPersistentInt(Player player, ResourceLocation familiarId, String key, int value) {
        QuestWorldDataManager manager = QuestWorldDataManager.getInstance();
        manager.setFamiliarPersistentData(player, familiarId, key, value);
    }

    /**
     * Increments an integer counter in persistent data
     *
     * @param player     The player
     * @param familiarId The familiar ID
     * @param key        The key
     * @param amount     Amount to increment by
     * @return The new value
     */
    public static int incrementCounter(Player player, ResourceLocation familiarId, String key, int amount) {
        int currentValue = getPersistentInt(player, familiarId, key, 0);
        // Plain int addition, so a large enough total wraps around to negative. A missing key
        // starts from zero.
        int newValue = currentValue + amount;
        setPersistentInt(player, familiarId, key, newValue);
        return newValue;
    }

    /**
     * Decrements an integer counter in persistent data (won't go below 0)
     *
     * @param player     The player
     * @param familiarId The familiar ID
     * @param key        The key
     * @param amount     Amount to decrement by
     * @return The new value
     */
    public static int decrementCounter(Player player, ResourceLocation familiarId, String key, int amount) {
        int currentValue = getPersistentInt(player, familiarId, key, 0);
        // Clamped at zero. A negative amount therefore increases the counter.
        int newValue = Math.max(0, currentValue - amount);
        setPersistentInt(player, familiarId, key, newValue);
        return newValue;
    }

    /**
     * Resets a counter to 0
     *
     * @param player     The player
     * @param familiarId The familiar ID
     * @param key        The key
     */
    public static void resetCounter(Player player, ResourceLocation familiarId, String key) {
        setPersistentInt(player, familiarId, key, 0);
    }

    // =================================================================
    // BOOLEAN UTILITIES
    // =================================================================

    /**
     * Gets a boolean from persistent data with default fallback
     *
     * @param player       The player
     * @param familiarId   The familiar ID
     * @param key          The key
     * @param defaultValue Default value if key doesn't exist
     * @return The boolean value or default
     */
    public static boolean getPersistentBoolean(Player player, ResourceLocation familiarId, String key, boolean defaultValue) {
        CompoundTag data = getRawPersistentData(player, familiarId);
        return data.m_128441_(key) ? data.m_128471_(key) : defaultValue;
    }

    /**
     * Sets a boolean in persistent data
     *
     * @param player     The player
     * @param familiarId The familiar ID
     * @param key        The key
     * @param value      The value to set
     */
    public static void setPersistentBoolean(Player player, ResourceLocation familiarId, String key, boolean value) {
        // The boolean is written straight into the tag returned by the manager, while
        // setPersistentInt goes through setFamiliarPersistentData. Whether this write is kept
        // depends on that tag being the live stored compound and not a copy.
        CompoundTag data = getRawPersistentData(player, familiarId);
        data.m_128379_(key, value);
    }

    /**
     * Toggles a boolean value
     *
     * @param player     The player
     * @param familiarId The familiar ID
     * @param key        The key
     * @return The new value
     */
    public static boolean toggleBoolean(Player player, ResourceLocation familiarId, String key) {
        // A missing key reads as false, so the first toggle stores true.
        boolean currentValue = getPersistentBoolean(player, familiarId, key, false);
        boolean newValue = !currentValue;
        setPersistentBoolean(player, familiarId, key, newValue);
        return newValue;
    }

    // =================================================================
    // STRING UTILITIES
    // =================================================================

    /**
     * Gets a string from persistent data with default fallback
     *
     * @param player       The player
     * @param familiarId   The familiar ID
     * @param key          The key
     * @param defaultValue Default value if key doesn't exist
     * @return The string value or default
     */
    public static String getPersistentString(Player player, ResourceLocation familiarId, String key, String defaultValue) {
        CompoundTag data = getRawPersistentData(player, familiarId);
        return data.m_128441_(key) ? data.m_128461_(key) : defaultValue;
    }

    /**
     * Sets a string in persistent data
     *
     * @param player     The player
     * @param familiarId The familiar ID
     * @param key        The key
     * @param value      The value to set
     */
    public static void setPersistentString(Player player, ResourceLocation familiarId, String key, String value) {
        // Like the boolean setter, this writes into the returned tag directly instead of going
        // through the manager's setter, so persistence relies on the tag being the stored
        // instance.
        CompoundTag data = getRawPersistentData(player, familiarId);
        data.m_128359_(key, value);
    }

    // =================================================================
    // DOUBLE/FLOAT UTILITIES
    // =================================================================

    /**
     * Gets a double from persistent data with default fallback
     *
     * @param player       The player
     * @param familiarId   The familiar ID
     * @param key          The key
     * @param defaultValue Default value if key doesn't exist
     * @return The double value or default
     */
    public static double getPersistentDouble(Player player, ResourceLocation familiarId, String key, double defaultValue) {
        CompoundTag data = getRawPersistentData(player, familiarId);
        return data.m_128441_(key) ? data.m_128459_(key) : defaultValue;
    }

    /**
     * Sets a double in persistent data
     *
     * @param player     The player
     * @param familiarId The familiar ID
     * @param key        The key
     * @param value      The value to set
     */
    public static void setPersistentDouble(Player player, ResourceLocation familiarId, String key, double value) {
        // Direct write into the returned tag, the same as the other non-int setters here.
        CompoundTag data = getRawPersistentData(player, familiarId);
        data.m_128347_(key, value);
    }

    /**
     * Gets a float from persistent data with default fallback
     *
     * @param player       The player
     * @param familiarId   The familiar ID
     * @param key          The key
     * @param defaultValue Default value if key doesn't exist
     * @return The float value or default
     */
    public static float getPersistentFloat(Player player, ResourceLocation familiarId, String key, float defaultValue) {
        CompoundTag data = getRawPersistentData(player, familiarId);
        return data.m_128441_(key) ? data.m_128457_(key) : defaultValue;
    }

    /**
     * Sets a float in persistent data
     *
     * @param player     The player
     * @param familiarId The familiar ID
     * @param key        The key
     * @param value      The value to set
     */
    public static void setPersistentFloat(Player player, ResourceLocation familiarId, String key, float value) {
        CompoundTag data = getRawPersistentData(player, familiarId);
        data.m_128350_(key, value);
    }

    // =================================================================
    // LONG UTILITIES
    // =================================================================

    /**
     * Gets a long from persistent data with default fallback
     *
     * @param player       The player
     * @param familiarId   The familiar ID
     * @param key          The key
     * @param defaultValue Default value if key doesn't exist
     * @return The long value or default
     */
    public static long getPersistentLong(Player player, ResourceLocation familiarId, String key, long defaultValue) {
        CompoundTag data = getRawPersistentData(player, familiarId);
        return data.m_128441_(key) ? data.m_128454_(key) : defaultValue;
    }

    /**
     * Sets a long in persistent data
     *
     * @param player     The player
     * @param familiarId The familiar ID
     * @param key        The key
     * @param value      The value to set
     */
    public static void setPersistentLong(Player player, ResourceLocation familiarId, String key, long value) {
        // Direct write into the returned tag. setExpirationTime, and therefore every cooldown and
        // block timer, depends on this write persisting.
        CompoundTag data = getRawPersistentData(player, familiarId);
        data.m_128356_(key, value);
    }

    // =================================================================
    // BLOCK POSITION UTILITIES
    // =================================================================

    /**
     * Stores a block position in persistent data
     *
     * @param player     The player
     * @param familiarId The familiar ID
     * @param keyPrefix  The key prefix
     * @param pos        The position to store
     */
    public static void storePersistentPosition(Player player, ResourceLocation familiarId, String keyPrefix, BlockPos pos) {
        setPersistentInt(player, familiarId, keyPrefix + "X", pos.m_123341_());
        setPersistentInt(player, familiarId, keyPrefix + "Y", pos.m_123342_());
        setPersistentInt(player, familiarId, keyPrefix + "Z", pos.m_123343_());
    }

    /**
     * Retrieves a block position from persistent data
     *
     * @param player       The player
     * @param familiarId   The familiar ID
     * @param keyPrefix    The key prefix
     * @param defaultPos   Default position if keys don't exist
     * @return The retrieved position or default
     */
    public static BlockPos getPersistentPosition(Player player, ResourceLocation familiarId, String keyPrefix, BlockPos defaultPos) {
        // All three axis keys must be present. A partial write, such as X and Y but no Z, falls
        // back to the whole default position instead of mixing stored and default coordinates.
        if (hasPersistentKey(player, familiarId, keyPrefix + "X") &&
                hasPersistentKey(player, familiarId, keyPrefix + "Y") &&
                hasPersistentKey(player, familiarId, keyPrefix + "Z")) {

            // The defaults here are never used, because the guard above has already confirmed each
            // key exists.
            int x = getPersistentInt(player, familiarId, keyPrefix + "X", defaultPos.m_123341_());
            int y = getPersistentInt(player, familiarId, keyPrefix + "Y", defaultPos.m_123342_());
            int z = getPersistentInt(player, familiarId, keyPrefix + "Z", defaultPos.m_123343_());
            return new BlockPos(x, y, z);
        }
        return defaultPos;
    }

    // =================================================================
    // POSITION TRACKING UTILITIES
    // =================================================================

    /**
     * Calculates the distance a player has traveled since last tracking
     *
     * @param player      The player
     * @param familiarId  The familiar ID
     * @param xKey        The persistent data key for X position
     * @param zKey        The persistent data key for Z position
     * @return The distance traveled as double
     */
    public static double getDistanceToPreviousPosition(Player player, ResourceLocation familiarId, String xKey, String zKey) {
        // The position is floored to block coordinates, so movement within one block reads as zero
        // distance and only the horizontal X and Z count.
        int currentX = (int) Math.floor(player.m_20185_());
        int currentZ = (int) Math.floor(player.m_20189_());

        // When nothing is stored, the current coordinates are used as the default, which makes the
        // distance zero instead of measuring from the origin.
        int lastX = getPersistentInt(player, familiarId, xKey, currentX);
        int lastZ = getPersistentInt(player, familiarId, zKey, currentZ);

        // Horizontal Euclidean distance in whole blocks. For example, a move from (0,0) to (3,4)
        // gives 5.0.
        return Math.sqrt(Math.pow(currentX - lastX, 2) + Math.pow(currentZ - lastZ, 2));
    }

    /**
     * Updates the player's position in persistent data if they've moved enough
     *
     * @param player         The player
     * @param familiarId     The familiar ID
     * @param xKey           The persistent data key for X position
     * @param zKey           The persistent data key for Z position
     * @param minDistance    Minimum distance to trigger update
     * @return True if position was updated
     */
    public static boolean updatePositionIfMoved(Player player, ResourceLocation familiarId, String xKey, String zKey, double minDistance) {
        // A first call with no stored keys yields distance zero. That triggers an update only when
        // minDistance is zero or less.
        double distance = getDistanceToPreviousPosition(player, familiarId, xKey, zKey);

        // The stored point moves only once the threshold is reached. Small steps therefore add up
        // against the old anchor until they pass it, rather than each being lost.
        if (distance >= minDistance) {
            int currentX = (int) Math.floor(player.m_20185_());
            int currentZ = (int) Math.floor(player.m_20189_());

            setPersistentInt(player, familiarId, xKey, currentX);
            setPersistentInt(player, familiarId, zKey, currentZ);
            return true;
        }

        return false;
    }

    /**
     * Comprehensive movement tracking method that handles all aspects of player movement and position storage
     *
     * @param player         The player to track
     * @param familiarId     The familiar ID
     * @param xKey           The persistent data key for X position
     * @param zKey           The persistent data key for Z position
     * @param minDistance    Minimum distance to trigger update (in blocks)
     * @return MovementTrackingResult containing all relevant movement data
     */
    public static MovementTrackingResult trackPlayerMovement(Player player, ResourceLocation familiarId,
                                                             String xKey, String zKey, double minDistance) {
        int currentX = (int) Math.floor(player.m_20185_());
        int currentZ = (int) Math.floor(player.m_20189_());

        // Check if this is the first time tracking for this familiar
        boolean hasPreviousData = hasPersistentKey(player, familiarId, xKey) &&
                hasPersistentKey(player, familiarId, zKey);

        // Without stored keys, the position is only recorded. Even when minDistance is zero this
        // is reported as not moved, unlike updatePositionIfMoved.
        if (hasPreviousData) {
            // Calculate movement distance
            double distance = getDistanceToPreviousPosition(player, familiarId, xKey, zKey);

            // Check if player has moved enough to trigger tracking
            if (distance >= minDistance) {
                // Update stored position
                setPersistentInt(player, familiarId, xKey, currentX);
                // The stored anchor is replaced only on a qualifying move. The returned distance
                // is measured from the previous anchor.
                setPersistentInt(player, familiarId, zKey, currentZ);

                return new MovementTrackingResult(true, distance, false);
            } else {
                // Not moved enough, but data exists
                return new MovementTrackingResult(false, distance, false);
            }
        } else {
            // First time tracking, initialize position
            setPersistentInt(player, familiarId, xKey, currentX);
            // Both axes are written so that later calls see hasPreviousData as true.
            setPersistentInt(player, familiarId, zKey, currentZ);

            // Just initialized: no movement counted and distance is 0
            return new MovementTrackingResult(false, 0.0, true);
        }
    }

    /**
     * Result class for movement tracking operations
     */
    public static class MovementTrackingResult {
        private final boolean movedEnough;
        private final double distanceTraveled;
        private final boolean justInitialized;

        public MovementTrackingResult(boolean movedEnough, double distanceTraveled, boolean justInitialized) {
            this.movedEnough = movedEnough;
            this.distanceTraveled = distanceTraveled;
            this.justInitialized = justInitialized;
        }

        /**
         * @return True if player moved enough to trigger tracking logic
         */
        public boolean movedEnough() {
            return movedEnough;
        }

        /**
         * @return Distance traveled since last position (0 if just initialized)
         */
        public double getDistanceTraveled() {
            return distanceTraveled;
        }

        /**
         * @return True if this was the first time tracking (position just initialized)
         */
        public boolean wasJustInitialized() {
            return justInitialized;
        }
    }

    // =================================================================
    // TICK-BASED TIMER UTILITIES
    // =================================================================

    /**
     * Sets a timer that will expire after a certain number of ticks
     *
     * @param player     The player
     * @param familiarId The familiar ID
     * @param key        The key for the timer
     * @param ticksFromNow Number of ticks from now when this should expire
     */
    public static void setExpirationTime(Player player, ResourceLocation familiarId, String key, int ticksFromNow) {
        // The expiry is an absolute tick taken from the player's own level clock. The check in
        // isExpired uses the level passed in, so both should refer to the same dimension's clock.
        // For example, if the clock is 1000 and ticksFromNow is 200, the stored value is 1200.
        long expirationTime = player.f_19853_.m_46467_() + ticksFromNow;
        setPersistentLong(player, familiarId, key, expirationTime);
    }

    /**
     * Checks if a timer has expired
     *
     * @param player     The player
     * @param familiarId The familiar ID
     * @param key        The key for the timer
     * @param level      The level to get current tick
     * @return True if the timer has expired
     */
    public static boolean isExpired(Player player, ResourceLocation familiarId, String key, Level level) {
        long expirationTime = getPersistentLong(player, familiarId, key, 0L);
        // A stored value of zero, or a missing key, means no timer was set, so the result is false
        // rather than expired. This makes a timer that truly ends at tick zero indistinguishable
        // from an unset one.
        return expirationTime > 0L && level.m_46467_() >= expirationTime;
    }

    /**
     * Gets all expired timers with the specified prefix
     *
     * @param player  The player
     * @param familiarId The familiar ID
     * @param prefix  The key prefix to match
     * @param level   The level to get current tick
     * @return A set of expired keys
     */
    public static Set<String> getAllExpiredKeys(Player player, ResourceLocation familiarId, String prefix, Level level) {
        CompoundTag data = getRawPersistentData(player, familiarId);
        long currentTime = level.m_46467_();

        // Keys matching the prefix are read as longs whatever tag they actually hold, so a
        // non-numeric entry under the prefix reads as zero and always counts as expired. Unlike
        // isExpired, a stored value of zero is not treated as "no timer" here.
        return data.m_128431_().stream()
                .filter(key -> key.startsWith(prefix))
                .filter(key -> data.m_128454_(key) <= currentTime)
                .collect(Collectors.toSet());
    }

    // =================================================================
    // COOLDOWN UTILITIES
    // =================================================================

    /**
     * Sets a cooldown for a specific ability
     *
     * @param player     The player
     * @param familiarId The familiar ID
     * @param ability    The ability identifier
     * @param cooldownTicks Number of ticks for the cooldown
     */
    public static void setCooldown(Player player, ResourceLocation familiarId, String ability, int cooldownTicks) {
        // The "cooldown_" stem must match the key built in getRemainingCooldown.
        setExpirationTime(player, familiarId, "cooldown_" + ability, cooldownTicks);
    }

    /**
     * Checks if an ability is on cooldown
     *
     * @param player     The player
     * @param familiarId The familiar ID
     * @param ability    The ability identifier
     * @param level      The level to get current tick
     * @return True if the ability is on cooldown
     */
    public static boolean isOnCooldown(Player player, ResourceLocation familiarId, String ability, Level level) {
        // Goes through getRemainingCooldown, so an unset cooldown and an expired one both return
        // false.
        return getRemainingCooldown(player, familiarId, ability, level) > 0;
    }

    /**
     * Gets the remaining cooldown time in ticks for an ability
     *
     * @param player     The player
     * @param familiarId The familiar ID
     * @param ability    The ability identifier
     * @param level      The level to get current tick
     * @return The remaining cooldown in ticks, 0 if not on cooldown
     */
    public static int getRemainingCooldown(Player player, ResourceLocation familiarId, String ability, Level level) {
        String cooldownKey = "cooldown_" + ability;
        long endTime = getPersistentLong(player, familiarId, cooldownKey, 0L);

        // A missing key and an explicit zero both mean no cooldown. This short-circuit keeps a
        // zero end time from being compared against the current tick.
        if (endTime == 0L) return 0;

        long currentTime = level.m_46467_();
        // The subtraction is done in long and only then narrowed to int. A cooldown set with an
        // int tick count stays within int range unless the world clock has moved backwards a long
        // way relative to the stored end time.
        return endTime > currentTime ? (int)(endTime - currentTime) : 0;
    }

    // =================================================================
    // BLOCK TRACKING UTILITIES
    // =================================================================

    /**
     * Tracks a temporary block and when it should be removed
     *
     * @param player     The player
     * @param familiarId The familiar ID
     * @param pos        The block position
     * @param durationTicks How long before the block should be removed
     */
    public static void trackTemporaryBlock(Player player, ResourceLocation familiarId, BlockPos pos, int durationTicks) {
        // The key format "block_x,y,z" must stay in step with the parser in getAllTrackedBlocks.
        // That parser splits the remainder of the key on commas and needs exactly three integers.
        String posKey = "block_" + pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_();
        setExpirationTime(player, familiarId, posKey, durationTicks);
    }

    /**
     * Gets all tracked blocks and their expiration times
     *
     * @param player     The player
     * @param familiarId The familiar ID
     * @param prefix     The prefix for block tracking keys
     * @return Map of block positions to their expiration times
     */
    public static Map<BlockPos, Long> getAllTrackedBlocks(Player player, ResourceLocation familiarId, String prefix) {
        Map<BlockPos, Long> trackedBlocks = new HashMap<>();
        CompoundTag data = getRawPersistentData(player, familiarId);

        for (String key : data.m_128431_()) {
            if (key.startsWith(prefix)) {
                try {
                    // This only yields coordinates when the prefix passed in is the exact stem
                    // used when the key was written, for example "block_". A shorter prefix leaves
                    // extra characters, so parseInt throws and the entry is skipped.
                    String posString = key.substring(prefix.length());
                    String[] coords = posString.split(",");

                    // Keys under the prefix that do not split into exactly three parts are ignored
                    // without raising an error. For example, "block_1,2" is skipped.
                    if (coords.length == 3) {
                        BlockPos pos = new BlockPos(
                                Integer.parseInt(coords[0]),
                                Integer.parseInt(coords[1]),
                                Integer.parseInt(coords[2])
                        );

                        // The value is read as a long whatever tag type it holds, so a non-numeric
                        // tag under the same prefix maps to expiry zero.
                        long expirationTime = data.m_128454_(key);
                        trackedBlocks.put(pos, expirationTime);
                    }
                } catch (Exception e) {
                    // Skip invalid entries
                }
            }
        }
        return trackedBlocks;
    }

    /**
     * Removes all tracking data for blocks that have expired
     *
     * @param player     The player
     * @param familiarId The familiar ID
     * @param prefix     The prefix for block tracking keys
     * @param level      The level to get current tick
     * @return Set of positions that were removed
     */
    public static Set<BlockPos> clearExpiredTrackedBlocks(Player player, ResourceLocation familiarId, String prefix, Level level) {
        Set<BlockPos> expiredBlocks = new HashSet<>();
        Map<BlockPos, Long> trackedBlocks = getAllTrackedBlocks(player, familiarId, prefix);
        long currentTime = level.m_46467_();
        List<String> keysToRemove = new ArrayList<>();

        for (Map.Entry<BlockPos, Long> entry : trackedBlocks.entrySet()) {
            // An expiry equal to the current tick counts as expired. That matches isExpired's use
            // of >=.
            if (entry.getValue() <= currentTime) {
                BlockPos pos = entry.getKey();
                expiredBlocks.add(pos);
                // The key is rebuilt from the parsed position instead of being kept from the scan.
                // It matches the stored key only when the numbers print back exactly as written,
                // so "block_01,2,3" would be parsed but never removed.
                String posKey = prefix + pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_();
                keysToRemove.add(posKey);
            }
        }

        // Removal happens after the scan, in one batch, so the tag is not changed while the map
        // built from it is being walked.
        removePersistentKeys(player, familiarId, keysToRemove.toArray(new String[0]));

        return expiredBlocks;
    }

    // =================================================================
    // ENTITY PERSISTENT DATA METHODS
    // =================================================================

    /**
     * Gets the persistent data compound tag for an entity
     *
     * @param entity The entity
     * @return The persistent data compound tag
     */
    public static CompoundTag getEntityPersistentData(Entity entity) {
        return entity.getPersistentData();
    }

    /**
     * Checks if an entity has a specific key in persistent data
     *
     * @param entity The entity
     * @param key    The key to check
     * @return True if the key exists
     */
    public static boolean hasEntityKey(Entity entity, String key) {
        return entity.getPersistentData().m_128441_(key);
    }

    /**
     * Removes a single key from entity persistent data
     *
     * @param entity The entity
     * @param key    The key to remove
     */
    public static void removeEntityKey(Entity entity, String key) {
        // Removing a key that is not present has no effect.
        entity.getPersistentData().m_128473_(key);
    }

    /**
     * Removes multiple keys from entity persistent data
     *
     * @param entity The entity
     * @param keys   The keys to remove
     */
    public static void removeEntityKeys(Entity entity, String... keys) {
        CompoundTag data = entity.getPersistentData();
        for (String key : keys) {
            data.m_128473_(key);
        }
    }

    /**
     * Removes all keys that start with the given prefix from entity data
     *
     * @param entity The entity
     * @param prefix The key prefix to match
     */
    public static void removeEntityKeysWithPrefix(Entity entity, String prefix) {
        CompoundTag data = entity.getPersistentData();
        // The keys are collected first so the tag's key set is not changed while the stream is
        // iterating it.
        List<String> keysToRemove = data.m_128431_().stream()
                .filter(key -> key.startsWith(prefix))
                .collect(Collectors.toList());

        for (String key : keysToRemove) {
            data.m_128473_(key);
        }
    }

    // =================================================================
    // ENTITY INTEGER UTILITIES
    // =================================================================

    /**
     * Gets an integer from entity persistent data with default fallback
     *
     * @param entity       The entity
     * @param key          The key
     * @param defaultValue Default value if key doesn't exist
     * @return The integer value or default
     */
    public static int getEntityInt(Entity entity, String key, int defaultValue) {
        CompoundTag data = entity.getPersistentData();
        return data.m_128441_(key) ? data.m_128451_(key) : defaultValue;
    }

    /**
     * Sets an integer in entity persistent data
     *
     * @param entity The entity
     * @param key    The key
     * @param value  The value to set
     */
    public static void setEntityInt(Entity entity, String key, int value) {
        entity.getPersistentData().m_128405_(key, value);
    }

    // =================================================================
    // ENTITY LONG UTILITIES
    // =================================================================

    /**
     * Gets a long from entity persistent data with default fallback
     *
     * @param entity       The entity
     * @param key          The key
     * @param defaultValue Default value if key doesn't exist
     * @return The long value or default
     */
    public static long getEntityLong(Entity entity, String key, long defaultValue) {
        CompoundTag data = entity.getPersistentData();
        return data.m_128441_(key) ? data.m_128454_(key) : defaultValue;
    }

    /**
     * Sets a long in entity persistent data
     *
     * @param entity The entity
     * @param key    The key
     * @param value  The value to set
     */
    public static void setEntityLong(Entity entity, String key, long value) {
        entity.getPersistentData().m_128356_(key, value);
    }

    // =================================================================
    // ENTITY BOOLEAN UTILITIES
    // =================================================================

    /**
     * Gets a boolean from entity persistent data with default fallback
     *
     * @param entity       The entity
     * @param key          The key
     * @param defaultValue Default value if key doesn't exist
     * @return The boolean value or default
     */
    public static boolean getEntityBoolean(Entity entity, String key, boolean defaultValue) {
        CompoundTag data = entity.getPersistentData();
        return data.m_128441_(key) ? data.m_128471_(key) : defaultValue;
    }

    /**
     * Sets a boolean in entity persistent data
     *
     * @param entity The entity
     * @param key    The key
     * @param value  The value to set
     */
    public static void setEntityBoolean(Entity entity, String key, boolean value) {
        entity.getPersistentData().m_128379_(key, value);
    }

    // =================================================================
    // ENTITY STRING UTILITIES
    // =================================================================

    /**
     * Gets a string from entity persistent data with default fallback
     *
     * @param entity       The entity
     * @param key          The key
     * @param defaultValue Default value if key doesn't exist
     * @return The string value or default
     */
    public static String getEntityString(Entity entity, String key, String defaultValue) {
        CompoundTag data = entity.getPersistentData();
        return data.m_128441_(key) ? data.m_128461_(key) : defaultValue;
    }

    /**
     * Sets a string in entity persistent data
     *
     * @param entity The entity
     * @param key    The key
     * @param value  The value to set
     */
    public static void setEntityString(Entity entity, String key, String value) {
        entity.getPersistentData().m_128359_(key, value);
    }

    // =================================================================
    // ENTITY DOUBLE UTILITIES
    // =================================================================

    /**
     * Gets a double from entity persistent data with default fallback
     *
     * @param entity       The entity
     * @param key          The key
     * @param defaultValue Default value if key doesn't exist
     * @return The double value or default
     */
    public static double getEntityDouble(Entity entity, String key, double defaultValue) {
        CompoundTag data = entity.getPersistentData();
        return data.m_128441_(key) ? data.m_128459_(key) : defaultValue;
    }

    /**
     * Sets a double in entity persistent data
     *
     * @param entity The entity
     * @param key    The key
     * @param value  The value to set
     */
    public static void setEntityDouble(Entity entity, String key, double value) {
        entity.getPersistentData().m_128347_(key, value);
    }

    // =================================================================
    // ENTITY FLOAT UTILITIES
    // =================================================================

    /**
     * Gets a float from entity persistent data with default fallback
     *
     * @param entity       The entity
     * @param key          The key
     * @param defaultValue Default value if key doesn't exist
     * @return The float value or default
     */
    public static float getEntityFloat(Entity entity, String key, float defaultValue) {
        CompoundTag data = entity.getPersistentData();
        return data.m_128441_(key) ? data.m_128457_(key) : defaultValue;
    }

    /**
     * Sets a float in entity persistent data
     *
     * @param entity The entity
     * @param key    The key
     * @param value  The value to set
     */
    public static void setEntityFloat(Entity entity, String key, float value) {
        entity.getPersistentData().m_128350_(key, value);
    }

    // =================================================================
    // ENTITY BLOCK TRACKING UTILITIES
    // =================================================================

    /**
     * Tracks a temporary block on an entity
     *
     * @param entity The entity
     * @param pos    The block position
     * @param durationTicks How long before the block should be removed
     */
    public static void trackEntityTemporaryBlock(Entity entity, BlockPos pos, int durationTicks) {
        String posKey = "block_" + pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_();
        // The expiry is stored as an absolute tick on the entity's level clock. For example, a
        // clock of 500 with a duration of 40 stores 540.
        long expirationTime = entity.f_19853_.m_46467_() + durationTicks;
        setEntityLong(entity, posKey, expirationTime);
    }

    /**
     * Tracks a temporary block on an entity with specific expiration time
     * This is for cases where you need exact control over when blocks expire
     *
     * @param entity        The entity
     * @param pos           The block position
     * @param expirationTime The exact game tick when the block should expire
     */
    public static void trackEntityTemporaryBlockWithExpiration(Entity entity, BlockPos pos, long expirationTime) {
        // The caller supplies the absolute tick. Passing zero stores a value that
        // clearExpiredEntityTrackedBlocks treats as already expired.
        String posKey = "block_" + pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_();
        setEntityLong(entity, posKey, expirationTime);
    }

    /**
     * Gets all tracked blocks and their expiration times for an entity
     *
     * @param entity The entity
     * @param prefix The prefix for block tracking keys
     * @return Map of block positions to their expiration times
     */
    public static Map<BlockPos, Long> getAllEntityTrackedBlocks(Entity entity, String prefix) {
        Map<BlockPos, Long> trackedBlocks = new HashMap<>();
        CompoundTag data = entity.getPersistentData();

        for (String key : data.m_128431_()) {
            if (key.startsWith(prefix)) {
                try {
                    String posString = key.substring(prefix.length());
                    String[] coords = posString.split(",");

                    if (coords.length == 3) {
                        BlockPos pos = new BlockPos(
                                Integer.parseInt(coords[0]),
                                Integer.parseInt(coords[1]),
                                Integer.parseInt(coords[2])
                        );

                        long expirationTime = data.m_128454_(key);
                        trackedBlocks.put(pos, expirationTime);
                    }
                } catch (Exception e) {
                    // Skip invalid entries
                }
            }
        }
        return trackedBlocks;
    }

    /**
     * Removes all tracking data for blocks that have expired on an entity
     *
     * @param entity The entity
     * @param prefix The prefix for block tracking keys
     * @return Set of positions that were removed
     */
    public static Set<BlockPos> clearExpiredEntityTrackedBlocks(Entity entity, String prefix) {
        Set<BlockPos> expiredBlocks = new HashSet<>();
        Map<BlockPos, Long> trackedBlocks = getAllEntityTrackedBlocks(entity, prefix);
        long currentTime = entity.f_19853_.m_46467_();
        List<String> keysToRemove = new ArrayList<>();

        for (Map.Entry<BlockPos, Long> entry : trackedBlocks.entrySet()) {
            if (entry.getValue() <= currentTime) {
                BlockPos pos = entry.getKey();
                expiredBlocks.add(pos);
                // As in the player version, the key is rebuilt from the parsed coordinates.
                // Non-canonical number text in the original key means it will not be removed.
                String posKey = prefix + pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_();
                keysToRemove.add(posKey);
            }
        }

        // Removal is deferred until the iteration has finished.
        removeEntityKeys(entity, keysToRemove.toArray(new String[0]));

        return expiredBlocks;
    }

    // =================================================================
    // ENTITY EXPIRATION/TIMER UTILITIES
    // =================================================================

    /**
     * Sets a timer on an entity that will expire after a certain number of ticks
     *
     * @param entity     The entity
     * @param key        The key for the timer
     * @param ticksFromNow Number of ticks from now when this should expire
     */
    public static void setEntityExpirationTime(Entity entity, String key, int ticksFromNow) {
        // Absolute expiry tick, computed as the clock plus the offset in long arithmetic, so the
        // int offset cannot overflow the sum.
        long expirationTime = entity.f_19853_.m_46467_() + ticksFromNow;
        setEntityLong(entity, key, expirationTime);
    }

    /**
     * Checks if an entity timer has expired
     *
     * @param entity     The entity
     * @param key        The key for the timer
     * @return True if the timer has expired
     */
    public static boolean isEntityKeyExpired(Entity entity, String key) {
        long expirationTime = getEntityLong(entity, key, 0L);
        // Zero or a missing key means no timer is set. Otherwise, expiry is reached once the
        // entity's level clock reaches the stored tick.
        return expirationTime > 0L && entity.f_19853_.m_46467_() >= expirationTime;
    }

    // =================================================================
    // ENTITY POSITION UTILITIES
    // =================================================================

    /**
     * Stores a block position in entity persistent data
     *
     * @param entity       The entity
     * @param keyPrefix    The key prefix
     * @param pos          The position to store
     */
    public static void storeEntityPosition(Entity entity, String keyPrefix, BlockPos pos) {
        setEntityInt(entity, keyPrefix + "X", pos.m_123341_());
        setEntityInt(entity, keyPrefix + "Y", pos.m_123342_());
        setEntityInt(entity, keyPrefix + "Z", pos.m_123343_());
    }

    /**
     * Retrieves a block position from entity persistent data
     *
     * @param entity       The entity
     * @param keyPrefix    The key prefix
     * @param defaultPos   Default position if keys don't exist
     * @return The retrieved position or default
     */
    public static BlockPos getEntityPosition(Entity entity, String keyPrefix, BlockPos defaultPos) {
        // All three axis keys are required. Otherwise the default position is returned unchanged.
        if (hasEntityKey(entity, keyPrefix + "X") &&
                hasEntityKey(entity, keyPrefix + "Y") &&
                hasEntityKey(entity, keyPrefix + "Z")) {

            int x = getEntityInt(entity, keyPrefix + "X", defaultPos.m_123341_());
            int y = getEntityInt(entity, keyPrefix + "Y", defaultPos.m_123342_());
            int z = getEntityInt(entity, keyPrefix + "Z", defaultPos.m_123343_());
            return new BlockPos(x, y, z);
        }
        return defaultPos;
    }

    // =================================================================
    // ENTITY COUNTER UTILITIES
    // =================================================================

    /**
     * Increments an integer counter in entity persistent data
     *
     * @param entity     The entity
     * @param key        The key
     * @param amount     Amount to increment by
     * @return The new value
     */
    public static int incrementEntityCounter(Entity entity, String key, int amount) {
        int currentValue = getEntityInt(entity, key, 0);
        // Starts from zero when the key is absent. The addition can wrap past the int limits.
        int newValue = currentValue + amount;
        setEntityInt(entity, key, newValue);
        return newValue;
    }

    /**
     * Decrements an integer counter in entity persistent data (won't go below 0)
     *
     * @param entity     The entity
     * @param key        The key
     * @param amount     Amount to decrement by
     * @return The new value
     */
    public static int decrementEntityCounter(Entity entity, String key, int amount) {
        int currentValue = getEntityInt(entity, key, 0);
        // Clamped at zero, the same as the player counter. A negative amount increases the value.
        int newValue = Math.max(0, currentValue - amount);
        setEntityInt(entity, key, newValue);
        return newValue;
    }

    /**
     * Resets an entity counter to 0
     *
     * @param entity The entity
     * @param key    The key
     */
    public static void resetEntityCounter(Entity entity, String key) {
        setEntityInt(entity, key, 0);
    }
}

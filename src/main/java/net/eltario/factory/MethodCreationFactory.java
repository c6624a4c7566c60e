package net.eltario.factory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;
import net.eltario.familiarsreimaginedapi.familiars.handler.effect.AbilityEnchantHandler;

/**
 * Small static helpers shared by the effect factories: side and level checks, sounds, nearby
 * entity and plant lookups, knockback, tick gating and the temporary familiar enchantments.
 */
public class MethodCreationFactory {

    // =================================================================
    // SIDE AND LEVEL
    // =================================================================

    /**
     * Gets the server level the player is in
     *
     * @param player The player
     * @return The player's level as a ServerLevel, or null on the client
     */
    public static ServerLevel getServerLevel(Player player) {
        // Callers check for null and skip their particles and sounds on the client.
        if (player != null && player.f_19853_ instanceof ServerLevel serverLevel) {
            return serverLevel;
        }
        return null;
    }

    /**
     * Checks if the player is on the logical client
     *
     * @param player The player
     * @return True if the player's level is a client level
     */
    public static boolean isClientSide(Player player) {
        // Unlike getServerLevel, this reads the player's level directly and throws on a null
        // player.
        return player.f_19853_.f_46443_;
    }

    // =================================================================
    // SOUNDS
    // =================================================================

    /**
     * Plays a sound at the player's position
     *
     * @param player The player at whose position the sound plays
     * @param sound  The sound event to play
     * @param volume Volume of the sound
     * @param pitch  Pitch of the sound
     */
    public static void playSound(Player player, SoundEvent sound, float volume, float pitch) {
        // Sounds are played by the server only. A null player as the first argument means every
        // nearby player hears it, the player at the position included.
        ServerLevel level = getServerLevel(player);
        if (level == null || sound == null) {
            return;
        }
        // The coordinates are read only after the null check, and a null player always leads to a
        // null level, so it never gets this far.
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                sound, SoundSource.PLAYERS, volume, pitch);
    }

    // =================================================================
    // ENTITIES
    // =================================================================

    /**
     * Finds the entities of a class around the player
     *
     * @param player      The player at the center of the search
     * @param entityClass The class of entity to find
     * @param radius      How far the player's bounding box is grown on every side
     * @return The living entities found, which can include the player and other players
     */
    public static <T extends Entity> List<T> findNearbyEntities(Player player, Class<T> entityClass, double radius) {
        // Dead entities are left out; the callers leave out the player themselves.
        AABB area = player.m_142469_().m_82400_(radius);
        // The search area is a box, not a sphere. With radius 3 the player's box grows 3 blocks on
        // every side, so entities in the corners can be more than 3 blocks away.
        return player.f_19853_.m_6443_(entityClass, area, Entity::m_6084_);
    }

    /**
     * Pushes the target away from the source, horizontally, with a small lift
     *
     * @param target   The entity that is pushed
     * @param source   The player the push comes from
     * @param strength The strength of the push
     */
    public static void knockbackEntity(LivingEntity target, Player source, float strength) {
        double dx = target.m_20185_() - source.m_20185_();
        double dz = target.m_20189_() - source.m_20189_();
        // Only the horizontal distance is used, so a target straight above or below the source
        // counts as the same spot and is not pushed.
        double distance = Math.sqrt(dx * dx + dz * dz);
        // With both at the same spot there is no direction to push in.
        if (strength <= 0.0F || distance < 1.0E-4) {
            return;
        }
        // For example, strength 1.0 adds 0.5 blocks per tick away from the source and lifts the
        // target by at least 0.2.
        double push = strength * 0.5;
        Vec3 motion = target.m_20184_();
        // The push is added to the target's current motion. For example, with the target 4 blocks
        // east and strength 2, x motion gains 1.0 and z gains nothing. The lift is 0.2 times
        // strength, capped at 0.4, and never lowers a faster upward motion: strength 0.5 gives 0.1
        // and strength 3 gives 0.4.
        target.m_20334_(motion.f_82479_ + dx / distance * push,
                Math.max(motion.f_82480_, Math.min(0.4, 0.2 * strength)),
                motion.f_82481_ + dz / distance * push);
    }

    /**
     * Checks if the player is standing on the ground
     *
     * @param player The player
     * @return True if the player is on the ground
     */
    public static boolean isEntityGrounded(Player player) {
        return player.m_20096_();
    }

    /**
     * Checks if this tick is one to process on, going by the player's own tick counter
     *
     * @param player   The player
     * @param interval The interval in ticks, so 10 means once every 10 ticks
     * @return True on every tick that is a multiple of the interval
     */
    public static boolean shouldProcessTick(Player player, int interval) {
        // An interval of 1 or less processes every tick.
        if (interval <= 1) {
            return true;
        }
        // The check above also keeps % from dividing by zero. Since each player's counter runs
        // separately, two players with interval 10 can process on different ticks.
        return player.f_19797_ % interval == 0;
    }

    // =================================================================
    // PLANT GROWTH
    // =================================================================

    /**
     * Finds the blocks in an area that can still grow
     *
     * @param level          The level to search
     * @param area           The area to search
     * @param excludedBlocks Blocks that are never returned, even if they can grow
     * @return The positions of the growable blocks
     */
    public static List<BlockPos> findGrowableBlocks(ServerLevel level, AABB area, List<Block> excludedBlocks) {
        List<BlockPos> positions = new ArrayList<>();
        // The corners are floored rather than truncated, so a minimum of -0.5 starts at block -1,
        // not block 0.
        BlockPos from = new BlockPos((int) Math.floor(area.f_82288_), (int) Math.floor(area.f_82289_), (int) Math.floor(area.f_82290_));
        BlockPos to = new BlockPos((int) Math.floor(area.f_82291_), (int) Math.floor(area.f_82292_), (int) Math.floor(area.f_82293_));

        for (BlockPos pos : BlockPos.m_121940_(from, to)) {
            BlockState state = level.m_8055_(pos);
            Block block = state.m_60734_();
            // A block counts only while bone meal would still do something to it, so fully grown
            // plants are left out.
            if (block instanceof BonemealableBlock growable && !excludedBlocks.contains(block)
                    && growable.m_7370_(level, pos, state, false)) {
                positions.add(pos.m_7949_());
            }
        }
        return positions;
    }

    /**
     * Makes the plant at a position grow by one step, as bone meal would
     *
     * @param level The level of the plant
     * @param pos   The position of the plant
     * @return True if the plant was grown
     */
    public static boolean attemptPlantGrowthAcceleration(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        // The block is checked again, since it may have changed since the search.
        if (!(state.m_60734_() instanceof BonemealableBlock growable)
                || !growable.m_7370_(level, pos, state, false)) {
            return false;
        }
        growable.m_7719_(level, level.f_46441_, pos, state);
        return true;
    }

    // =================================================================
    // TEMPORARY FAMILIAR ENCHANTMENTS
    // =================================================================

    /**
     * Checks if the stack carries familiar enchantments that are still to be restored
     *
     * @param stack The item stack
     * @return True if the stack is marked "familiar_enchanted"
     */
    public static boolean isFamiliarEnchanted(ItemStack stack) {
        // The empty and tag checks come first, so an empty or tagless stack reads as unmarked.
        return !stack.m_41619_() && stack.m_41782_() && stack.m_41783_().m_128441_("familiar_enchanted");
    }

    /**
     * Checks if the stack waits for a container to close before it may be enchanted again
     *
     * @param stack The item stack
     * @return True if the stack is marked "familiar_pending_reenchant"
     */
    public static boolean isPendingReenchantment(ItemStack stack) {
        return !stack.m_41619_() && stack.m_41782_() && stack.m_41783_().m_128441_("familiar_pending_reenchant");
    }

    /**
     * Stores the stack's current enchantments so that they can be restored later
     *
     * @param stack The item stack
     */
    public static void storeEnchantments(ItemStack stack) {
        Map<Enchantment, Integer> enchantments = EnchantmentHelper.m_44831_(stack);
        // A stack without enchantments gets no entry. AbilityEnchantHandler then clears every
        // enchantment on restore.
        if (enchantments.isEmpty()) {
            return;
        }

        // Each key is the enchantment's registry id mapped to its level, the form that
        // AbilityEnchantHandler reads back.
        CompoundTag originalEnchants = new CompoundTag();
        for (Map.Entry<Enchantment, Integer> entry : enchantments.entrySet()) {
            // An enchantment the Forge registry has no id for is left out and is not stored.
            ResourceLocation enchantId = ForgeRegistries.ENCHANTMENTS.getKey(entry.getKey());
            if (enchantId != null) {
                // For example, a stack with Sharpness 3 gets the entry "minecraft:sharpness"
                // mapped to 3.
                originalEnchants.m_128405_(enchantId.toString(), entry.getValue());
            }
        }
        stack.m_41784_().m_128365_("familiar_original_enchants", originalEnchants);
    }

    /**
     * Puts back the enchantments stored by storeEnchantments and removes the familiar markers
     *
     * @param player The player holding the stack
     * @param stack  The item stack
     */
    public static void restoreEnchantments(Player player, ItemStack stack) {
        // While a container is open the stack is also marked pending, so it is not enchanted
        // again until the container closes.
        if (AbilityEnchantHandler.hasOpenContainer(player)) {
            AbilityEnchantHandler.restoreEnchantmentsWithPending(player, stack);
        } else {
            AbilityEnchantHandler.restoreEnchantmentsPermanently(player, stack);
        }
    }
}

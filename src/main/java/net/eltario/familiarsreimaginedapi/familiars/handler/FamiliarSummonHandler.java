package net.eltario.familiarsreimaginedapi.familiars.handler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingSpawnEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.eltario.familiarsreimaginedapi.familiars.forged.DynamicForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.network.ModNetworking;
import net.eltario.familiarsreimaginedapi.network.packet.ParticleGroupPacket;
import net.eltario.familiarsreimaginedapi.particle.ModParticles;
import net.eltario.familiarsreimaginedapi.particle.array.CustomParticleGroup;

/**
 * Handles familiar summoning effects and ensures summoned familiars don't attack their masters
 */
@Mod.EventBusSubscriber(modid = "familiarsreimaginedapi")
public class FamiliarSummonHandler {
    /**
     * These key strings are written into each entity's saved persistent data, so renaming either
     * one makes familiars that were already saved unrecognised.
     */
    private static final String SUMMON_DATA_KEY = "FamiliarSummonData";
    private static final String OWNER_UUID_KEY = "OwnerUUID";

    // Track active particle groups for each player
    private static final Map<UUID, UUID> ACTIVE_PARTICLE_GROUPS = new HashMap<>();

    /**
     * Tags an entity as a summoned familiar with the given owner
     * - Stores owner information in the entity
     * - Prevents the entity from attacking its owner
     */
    public static void tagAsSummonedFamiliar(Mob entity, Player owner) {
        entity.getPersistentData().m_128379_(SUMMON_DATA_KEY, true);
        entity.getPersistentData().m_128362_(OWNER_UUID_KEY, owner.m_142081_());

    }

    /**
     * Checks if an entity has summoned familiar data
     */
    public static boolean hasFamiliarSummonData(LivingEntity entity) {
        // Check both persistent data and dynamic registry
        if (entity.getPersistentData().m_128471_(SUMMON_DATA_KEY)) {
            return true;
        }
        // Entities without the persistent flag still count as familiars if the dynamic registry
        // holds summon data for them. Either source is enough.
        return DynamicForgedFamiliarRegistry.getSummonData(entity) != null;
    }

    /**
     * Gets the owner UUID of a summoned familiar
     */
    public static UUID getOwnerUUID(LivingEntity entity) {
        // Check persistent data first
        if (entity.getPersistentData().m_128441_(OWNER_UUID_KEY)) {
            // The persistent-data owner wins over the registry owner. The registry is only
            // consulted when no owner UUID is stored on the entity.
            return entity.getPersistentData().m_128342_(OWNER_UUID_KEY);
        }
        // Fallback to dynamic registry
        net.eltario.familiarsreimaginedapi.familiars.forged.DynamicForgedFamiliarRegistry.SummonData summonData =
            net.eltario.familiarsreimaginedapi.familiars.forged.DynamicForgedFamiliarRegistry.getSummonData(entity);
        if (summonData != null) {
            return summonData.getOwnerUUID();
        }
        // Null means "no owner". Every caller treats null as unowned, so rules that need an owner
        // are skipped for such entities.
        return null;
    }



    /**
     * Prevents summoned familiars from targeting their owners
     */
    @SubscribeEvent
    public static void onLivingSetAttackTarget(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof Mob attacker)) return;
        LivingEntity newTarget = event.getNewTarget();
        if (newTarget == null) return;

        // Check if attacker is a summoned familiar
        UUID attackerOwner = getOwnerUUID(attacker);
        // The target may be a plain player or an unowned mob, in which case targetOwner is null.
        // That is why each rule below checks for null separately.
        UUID targetOwner = getOwnerUUID(newTarget);

        // BLOCK ALL attacks between entities with the same owner (regardless of whether they're summons)
        // This means summons can't attack their owner's other summons, and vice versa
        if (attackerOwner != null && attackerOwner.equals(targetOwner)) {

            // This rule also covers a familiar targeting its own master when the master is itself
            // an owned entity. The player-specific checks below are reached only when this one
            // does not fire.
            event.setCanceled(true);
            return; // Early exit to enforce complete rule set
        }

        // Prevent summoned entities from targeting their owner directly
        if (attackerOwner != null && newTarget instanceof Player) {
            Player target = (Player) newTarget;
            if (attackerOwner.equals(target.m_142081_())) {
                event.setCanceled(true);
                return;
            }
        }

        // Prevent owner from targeting their summoned entities
        if (targetOwner != null && event.getEntity() instanceof Player) {
            Player attacker2 = (Player) event.getEntity();
            if (targetOwner.equals(attacker2.m_142081_())) {
                event.setCanceled(true);
                return;
            }
        }

        // Special case: Wolves with owners can't target their owner's summons
        if (attacker instanceof Wolf) {
            Wolf wolf = (Wolf) attacker;
            // Wolves are handled separately because their tamed owner comes from the wolf itself,
            // not from summon data. An untamed wolf, or a wolf with no owner UUID, falls through
            // to the next rule.
            if (wolf.m_21824_() && targetOwner != null) {
                // Check if wolf belongs to the same owner as the target summon
                UUID wolfOwnerUUID = wolf.m_142504_();
                if (wolfOwnerUUID != null && wolfOwnerUUID.equals(targetOwner)) {
                    event.setCanceled(true);
                    return;
                }
            }
        }

        // Iron Golems ignore player summons
        if (attacker instanceof IronGolem && targetOwner != null) {
            // Cancel the targeting if the potential target belongs to a player
            event.setCanceled(true);
            // Any owned target is ignored here, whoever the owner is, not just the golem's own
            // player.
            return;
        }
    }



    /**
     * Stops summoned familiars from keeping other summoned familiars as their target
     */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingUpdateEvent event) {
        if (!(event.getEntity() instanceof Mob)) return;
        Mob entity = (Mob) event.getEntity();

        // Check if this is a summoned familiar
        if (!hasFamiliarSummonData(entity)) return;

        // Ensure summon has no active targets and focuses on following
        if (entity.m_5448_() != null && hasFamiliarSummonData(entity.m_5448_())) {
            // Only a target that is itself a familiar is dropped here. Targeting the owner is
            // handled by the change-target and attack events instead.
            entity.m_6710_(null);
        }
    }

    /**
     * Handles preventing owners from getting their summons killed
     */
    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        // The source entity is the one credited with the damage. For projectiles this can differ
        // from the direct hit entity, so a familiar's arrow is still blocked.
        if (!(event.getEntity() instanceof LivingEntity)) return;
        LivingEntity victim = (LivingEntity) event.getEntity();

        if (!(event.getSource().m_7639_() instanceof LivingEntity)) return;
        LivingEntity attacker = (LivingEntity) event.getSource().m_7639_();

        // Check if victim is an owner and attacker is their summon
        UUID victimOwner = getOwnerUUID(victim);
        UUID attackerOwner = getOwnerUUID(attacker);

        // Prevent summoned entities from damaging their owner
        if (attackerOwner != null && victim instanceof Player) {
            Player player = (Player) victim;
            if (attackerOwner.equals(player.m_142081_())) {
                event.setCanceled(true);
                return;
            }
        }

        // Prevent owner from damaging their summoned entities (unless in creative mode)
        if (victimOwner != null && attacker instanceof Player) {
            Player player = (Player) attacker;
            if (victimOwner.equals(player.m_142081_())) {
                if (!player.m_7500_()) {
                    event.setCanceled(true);
                    return;
                }
            }
        }

        // Prevent summons with the SAME owner from damaging each other
        if (attackerOwner != null && victimOwner != null && attackerOwner.equals(victimOwner)) {
            // Two familiars of one owner cannot damage each other. This mirrors the targeting rule
            // in onLivingSetAttackTarget.
            event.setCanceled(true);
            return;
        }
    }

    /**
     * Manages initial targeting of summoned familiars when they join the world
     */
    @SubscribeEvent
    public static void onEntityJoinWorld(EntityJoinWorldEvent event) {
        if (!(event.getEntity() instanceof Mob)) return;
        Mob entity = (Mob) event.getEntity();

        if (!hasFamiliarSummonData(entity)) return;

        // Add owner-based targeting prevention immediately upon spawn
        UUID ownerUUID = getOwnerUUID(entity);
        // Familiars without a resolvable owner keep whatever target they spawned with.
        if (ownerUUID == null) return;

        // Clear any initial targeting attempts on their owner
        if (entity.f_19853_ instanceof ServerLevel) {
            ServerLevel serverLevel = (ServerLevel) entity.f_19853_;
            Player owner = serverLevel.m_142572_().m_6846_()
                .m_11259_(ownerUUID);

            // The target is cleared only when the owner is currently online on this server. If the
            // owner is offline, the familiar's spawn targets are left untouched.
            if (owner != null) {
                // Clear any existing targets
                entity.m_6710_(null);

                // Additional safety: check if spawned with auto-targeting
                if (entity.m_5448_() != null) {
                    UUID targetOwner = getOwnerUUID(entity.m_5448_());
                    if (targetOwner != null && targetOwner.equals(ownerUUID)) {
                        entity.m_6710_(null);
                    }
                    // Extra prevention - if target is exactly the owner
                    if (entity.m_5448_() instanceof Player && ((Player)entity.m_5448_()).m_142081_().equals(ownerUUID)) {
                        entity.m_6710_(null);
                    }
                }
            }
        }
    }

    /**
     * Cancels natural despawning for summoned entities
     */
    @SubscribeEvent
    public static void onAllowDespawn(LivingSpawnEvent.AllowDespawn event) {
        if (!(event.getEntity() instanceof Mob)) return;
        Mob entity = (Mob) event.getEntity();

        // Check if this is a summoned familiar using the dynamic registry
        if (DynamicForgedFamiliarRegistry.isSummon(entity)) {
            // Only the dynamic registry is checked here. An entity tagged solely through
            // tagAsSummonedFamiliar does not get despawn protection from this handler.
            event.setResult(Event.Result.DENY);
        }
    }

    /**
     * Raycasts from player's view and places a square particle outline on the nearest block face
     * @param player The player to raycast from
     * @param maxDistance Maximum distance to raycast
     * @param heightOffset Vertical offset for particle positioning
     * @return Position where the outline was placed, or the player's position when not on the server
     */
    public static Vec3 raycastSpawnLocation(Player player, double maxDistance, double heightOffset) {
        if (!(player.f_19853_ instanceof ServerLevel)) {
            return player.m_20182_();
        }

        ServerLevel level = (ServerLevel) player.f_19853_;
        Vec3 eyePosition = player.m_20299_(1.0F);
        Vec3 lookVector = player.m_20154_();
        Vec3 rayEnd = eyePosition.m_82549_(lookVector.m_82490_(maxDistance));

        // Perform raycast
        ClipContext clipContext = new ClipContext(
            eyePosition,
            rayEnd,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            player
        );
        BlockHitResult hitResult = level.m_45547_(clipContext);

        // Get position on the nearest face
        BlockPos blockPos = hitResult.m_82425_().m_142300_(hitResult.m_82434_());
        // The +0.5 on X and Z centres the position in the block. The extra 0.01 lifts the
        // particles slightly above the face. For example, block (10, 64, -3) with heightOffset 0
        // gives (10.5, 64.01, -2.5).
        Vec3 spawnPosition = Vec3.m_82528_(blockPos).m_82520_(0.5, heightOffset + 0.01, 0.5);

        // Create particle group
        CustomParticleGroup particleGroup = new CustomParticleGroup((ParticleOptions) ModParticles.SUMMON_INDICATOR.get(), spawnPosition);

        // Set to permanent (very long lifetime)
        particleGroup.setLifetime(Integer.MAX_VALUE);

        // Relative positions for square outline
        double spacing = 0.125; // 9 particles per edge

        // Bottom face edges only for square outline
        for (double x = 0.0; x <= 1.0; x += spacing) {
            for (double z = 0.0; z <= 1.0; z += spacing) {
                boolean xEdge = x == 0.0 || x == 1.0;
                boolean zEdge = z == 0.0 || z == 1.0;
                if (xEdge || zEdge) {
                    // Subtracting 0.5 centres the outline on spawnPosition, so the square spans
                    // -0.5 to 0.5 on X and Z.
                    particleGroup.addParticle(new Vec3(x - 0.5, 0.0, z - 0.5));
                }
            }
        }

        UUID playerId = player.m_142081_();
        // The previous group ID travels with the new packet so that receivers can associate the
        // new group with the one it follows. Null is sent on a player's first call.
        UUID previousGroupId = ACTIVE_PARTICLE_GROUPS.get(playerId);

        // Send packet to all players tracking this chunk
        ModNetworking.INSTANCE.send(
            PacketDistributor.TRACKING_CHUNK.with(() -> level.m_46745_(blockPos)),
            new ParticleGroupPacket(particleGroup, previousGroupId)
        );

        // Update tracking for this player
        ACTIVE_PARTICLE_GROUPS.put(playerId, particleGroup.getGroupId());

        return spawnPosition;
    }

    /**
     * Raycasts from player's view and places a rotating square cube particle effect on the nearest block face
     * @param player The player to raycast from
     * @param maxDistance Maximum distance to raycast
     * @param heightOffset Vertical offset for particle positioning (will be adjusted for center)
     * @return Position where the cube was spawned
     */
    public static Vec3 raycastRotatingCube(Player player, double maxDistance, double heightOffset) {
        if (!(player.f_19853_ instanceof ServerLevel)) {
            return player.m_20182_();
        }

        ServerLevel level = (ServerLevel) player.f_19853_;
        Vec3 eyePosition = player.m_20299_(1.0F);
        Vec3 lookVector = player.m_20154_();
        Vec3 rayEnd = eyePosition.m_82549_(lookVector.m_82490_(maxDistance));

        // Perform raycast
        ClipContext clipContext = new ClipContext(
            eyePosition,
            rayEnd,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            player
        );
        BlockHitResult hitResult = level.m_45547_(clipContext);

        // Get position on the nearest face
        BlockPos blockPos = hitResult.m_82425_().m_142300_(hitResult.m_82434_());
        // The cube spans -0.5 to 0.5 around its centre, so adding 0.5 puts the cube's bottom at
        // heightOffset above the block's base.
        Vec3 spawnPosition = Vec3.m_82528_(blockPos).m_82520_(0.5, heightOffset + 0.5, 0.5); // Center the cube on the block

        // Create particle group - use a vanilla particle type for a different look
        CustomParticleGroup particleGroup = new CustomParticleGroup(ParticleTypes.f_123760_, spawnPosition);

        // Set to one-time use
        particleGroup.setLifetime(1);

        // Calculate rotation angle based on game time for continuous rotation
        long gameTime = level.m_46467_();
        // The angle is derived from game time, so every call at the same tick produces the same
        // angle. At 9 degrees per tick, a full turn takes 40 ticks; for example, gameTime 10 gives
        // 90 degrees, which is π/2 radians.
        double rotationAngle = (gameTime * 9.0 * Math.PI / 180.0); // 9 degrees per tick

        // Apply rotation to the particle group
        particleGroup.setRotation(new Vec3(0, rotationAngle, 0)); // Rotate around Y axis

        // Create a cube with edges only - 12 edges
        double spacing = 0.25; // 5 particles per edge
        // A step of 0.25 is exact in binary, so the ±0.5 comparisons below hold. That gives 5
        // values per axis, 125 grid points in all.
        for (double x = -0.5; x <= 0.5; x += spacing) {
            for (double y = -0.5; y <= 0.5; y += spacing) {
                for (double z = -0.5; z <= 0.5; z += spacing) {
                    // Only add particles on edges (when at least 2 out of 3 coordinates are at extremes)
                    int extremesCount = 0;
                    if (Math.abs(x) == 0.5) extremesCount++;
                    if (Math.abs(y) == 0.5) extremesCount++;
                    if (Math.abs(z) == 0.5) extremesCount++;

                    // Edge particles have 2 or 3 coordinates at extremes, face particles have 1
                    if (extremesCount >= 2) {
                        particleGroup.addParticle(new Vec3(x, y, z));
                    }
                }
            }
        }

        UUID playerId = player.m_142081_();
        UUID previousGroupId = ACTIVE_PARTICLE_GROUPS.get(playerId);

        // Send packet to all players tracking this chunk
        ModNetworking.INSTANCE.send(
            PacketDistributor.TRACKING_CHUNK.with(() -> level.m_46745_(blockPos)),
            new ParticleGroupPacket(particleGroup, previousGroupId)
        );

        // Update tracking for this player
        ACTIVE_PARTICLE_GROUPS.put(playerId, particleGroup.getGroupId());

        return spawnPosition;
    }



}

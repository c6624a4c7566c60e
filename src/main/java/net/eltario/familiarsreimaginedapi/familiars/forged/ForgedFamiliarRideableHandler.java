package net.eltario.familiarsreimaginedapi.familiars.forged;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.eltario.familiarsreimaginedapi.network.ModNetworking;
import net.eltario.familiarsreimaginedapi.network.server.ability.function.EntityStepHeightSyncPacket;

/**
 * Event handler for forged familiars that are rideable.
 */
@Mod.EventBusSubscriber(modid = "familiarsreimaginedapi")
public class ForgedFamiliarRideableHandler {
    
    // Tick counter for debugging
    private static int debugTickCounter = 0;
    /**
     * Interval in ticks; at 20 ticks per second 60 ticks is three seconds.
     */
    private static final int DEBUG_INTERVAL = 60;
    
    /**
     * Handle players interacting with forged familiars to mount them.
     */
    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        Player player = event.getPlayer();
        
        // Only handle main hand interactions and when not sneaking
        if (player.m_6144_() || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        
        if (!(event.getTarget() instanceof LivingEntity targetEntity)) {
            return;
        }
        
        // Check if this is a forged familiar
        if (!targetEntity.getPersistentData().m_128441_("ForgedFamiliarId")) {
            return;
        }
        
        // Get the forged familiar metadata
        String familiarIdString = targetEntity.getPersistentData().m_128461_("ForgedFamiliarId");
        // The stored ID string is parsed into a ResourceLocation; if the entity's ID has no
        // registered metadata, the interaction is left alone.
        ResourceLocation familiarId = new ResourceLocation(familiarIdString);
        ForgedFamiliarMetadata metadata = ForgedFamiliarRegistry.getMetadata(familiarId);
        
        if (metadata == null) {
            return;
        }
        
        // Check if it's rideable
        if (!metadata.isRideable()) {
            return;
        }
        
        // Check minimum size requirement (2.2 blocks tall)
        float entityHeight = targetEntity.m_6972_(targetEntity.m_20089_()).f_20378_;
        float scale = metadata.getScale();
        if (entityHeight * scale < 2.2f) {
            return;
        }
        
        // Player is already riding this entity: just consume the interaction
        if (player.m_20159_() && player.m_20202_() == targetEntity) {
            // Cancelling with SUCCESS stops vanilla or other interaction handling on the mount
            // while it is being ridden.
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
        }
        
        // Mount the player on the server only
        if (!player.f_19853_.f_46443_) {
            // The mount call is forced, and it runs only when the level is not client-side. The
            // client still cancels the event so both sides agree that the interaction was
            // consumed.
            player.m_7998_(targetEntity, true);
        }
        
        // Consume the interaction on both sides
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }
    
    /**
     * Handle player movement tick for mounted players.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, in the END phase, after the player has updated.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        
        Player player = event.player;
        
        // Only process for players riding entities
        if (!player.m_20159_()) {
            return;
        }
        
        // Check if this is a forged familiar being ridden
        if (!(player.m_20202_() instanceof LivingEntity vehicle)) {
            return;
        }
        
        if (!vehicle.getPersistentData().m_128441_("ForgedFamiliarId")) {
            return;
        }
        
        String familiarIdString = vehicle.getPersistentData().m_128461_("ForgedFamiliarId");
        ResourceLocation familiarId = new ResourceLocation(familiarIdString);
        ForgedFamiliarMetadata metadata = ForgedFamiliarRegistry.getMetadata(familiarId);
        
        if (metadata == null || !metadata.isRideable()) {
            return;
        }
        
        // Set the vehicle's movement control flag if not already set
        if (!vehicle.getPersistentData().m_128471_("IsBeingRidden")) {
            vehicle.getPersistentData().m_128379_("IsBeingRidden", true);
            vehicle.getPersistentData().m_128359_("RidingPlayerUUID", player.m_142081_().toString());
            
            // Disable the mob's AI while being ridden
            if (vehicle instanceof Mob mob) {
                // Turning off AI keeps the mob's goals from fighting the rider-driven movement
                // applied in onLivingUpdate.
                mob.m_21557_(true);
                // Stop any current pathfinding
                mob.m_21573_().m_26573_();
                // Clear any attack target
                mob.m_6710_(null);
                // Prevent AI from looking around/moving independently
                mob.m_21563_().m_24946_(mob.m_20185_(), mob.m_20186_(), mob.m_20189_());
                
                // Store original step height
                vehicle.getPersistentData().m_128350_("OriginalStepHeight", mob.f_19793_);
                // Increase step height for smooth movement on slabs/stairs
                mob.f_19793_ = 1.0f;
                
                // Sync the step height change to the client
                if (player instanceof ServerPlayer serverPlayer) {
                    // The step height is sent only to the riding player, because that client
                    // predicts the mount's motion.
                    ModNetworking.INSTANCE.sendTo(
                        new EntityStepHeightSyncPacket(vehicle.m_142049_(), 1.0f),
                        serverPlayer.f_8906_.m_6198_(),
                        NetworkDirection.PLAY_TO_CLIENT
                    );
                }
            }
        }
    }
    
    /**
     * Handle the actual movement of rideable forged familiars.
     */
    @SubscribeEvent
    public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        if (!(event.getEntity() instanceof LivingEntity entity)) {
            return;
        }
        
        // Check if this is a forged familiar
        if (!entity.getPersistentData().m_128441_("ForgedFamiliarId")) {
            return;
        }
        
        // Check if we need to clean up after dismounting
        if (entity.getPersistentData().m_128471_("IsBeingRidden") && !entity.m_20160_()) {
            // Entity is no longer being ridden, clean up
            entity.getPersistentData().m_128379_("IsBeingRidden", false);
            if (entity instanceof Mob mob) {
                // Re-enable AI
                mob.m_21557_(false);
                
                // Restore original step height
                float originalStepHeight = 0.6f; // Default
                // When no original step height was stored, the mob's current step height is kept,
                // even though the local default of 0.6 is what gets synced.
                if (entity.getPersistentData().m_128441_("OriginalStepHeight")) {
                    originalStepHeight = entity.getPersistentData().m_128457_("OriginalStepHeight");
                    mob.f_19793_ = originalStepHeight;
                }
                
                // Stop flying when dismounted
                mob.m_20242_(false);
                // Reset riding jump state
                entity.getPersistentData().m_128473_("RidingJumpHeld");
                
                // Sync the step height restoration to the client
                if (!entity.f_19853_.f_46443_ && entity.getPersistentData().m_128441_("RidingPlayerUUID")) {
                    String playerUUID = entity.getPersistentData().m_128461_("RidingPlayerUUID");
                    // The rider may have logged out; in that case no packet is sent, but the UUID
                    // is still removed.
                    Player ridingPlayer = entity.f_19853_.m_46003_(UUID.fromString(playerUUID));
                    if (ridingPlayer instanceof ServerPlayer serverPlayer) {
                        ModNetworking.INSTANCE.sendTo(
                            new EntityStepHeightSyncPacket(entity.m_142049_(), originalStepHeight),
                            serverPlayer.f_8906_.m_6198_(),
                            NetworkDirection.PLAY_TO_CLIENT
                        );
                    }
                    entity.getPersistentData().m_128473_("RidingPlayerUUID");
                }
            }
        }
        
        // Only handle riding if it's actually being ridden
        if (!entity.m_20160_()) {
            return;
        }
        
        // Get metadata to verify it's still rideable
        String familiarIdString = entity.getPersistentData().m_128461_("ForgedFamiliarId");
        ResourceLocation familiarId = new ResourceLocation(familiarIdString);
        ForgedFamiliarMetadata metadata = ForgedFamiliarRegistry.getMetadata(familiarId);
        
        if (metadata == null || !metadata.isRideable()) {
            return;
        }
        
        // Find the riding player
        Player ridingPlayer = null;
        // The first passenger that is a player controls the mount; other passengers are ignored.
        for (Entity passenger : entity.m_20197_()) {
            if (passenger instanceof Player player) {
                ridingPlayer = player;
                break;
            }
        }
        
        if (ridingPlayer == null || !(entity instanceof Mob mob)) {
            return;
        }
        
        // Apply movement control on the server
        if (!entity.f_19853_.f_46443_) {
            // Get player input
            float forward = ridingPlayer.f_20902_;
            // Sideways input is halved, so strafing moves at half the forward speed.
            float strafe = ridingPlayer.f_20900_ * 0.5f;
            
            // Backward input is cut to a quarter. For example, a forward input of -0.98 becomes
            // -0.245.
            if (forward <= 0.0f) {
                forward *= 0.25f; // Reduce backwards speed
            }
            
            // Get movement speed
            float speed = (float)mob.m_21133_(Attributes.f_22279_) * 2.0f;
            
            // Calculate movement direction based on player's view
            float yaw = ridingPlayer.m_146908_();
            // Degrees are converted to radians, since the value is pi/180.
            float yawRad = yaw * 0.017453292F;
            
            // Calculate horizontal movement vector
            double moveX = (-Mth.m_14031_(yawRad) * forward + Mth.m_14089_(yawRad) * strafe) * speed;
            double moveZ = (Mth.m_14089_(yawRad) * forward + Mth.m_14031_(yawRad) * strafe) * speed;
            
            // Get movement type from metadata
            MovementType movementType = metadata.getMovementType();
            
            if (movementType == MovementType.FLYING) {
                // Flying movement with space/shift control
                boolean jumpHeld = mob.getPersistentData().m_128471_("RidingJumpHeld");
                boolean shiftHeld = ridingPlayer.m_6144_();
                
                // Enable flying
                mob.m_20242_(true);
                
                // Calculate vertical movement
                double moveY = 0.0;
                double verticalSpeed = speed * 0.5;
                
                // When jump and shift are both held, the mount stays level. That combination is
                // also the one onEntityMount accepts for dismounting.
                if (jumpHeld && !shiftHeld) {
                    // Space: Fly up
                    moveY = verticalSpeed;
                } else if (shiftHeld && !jumpHeld) {
                    // Shift: Fly down
                    moveY = -verticalSpeed;
                }
                // Both or neither: Stay level (moveY = 0)
                
                // Apply flying movement
                Vec3 movement = new Vec3(moveX, moveY, moveZ);
                mob.m_6478_(MoverType.SELF, movement);
                // Horizontal velocity is zeroed so the movement comes only from the direct move
                // call each tick and no momentum carries over.
                mob.m_20334_(0, moveY, 0); // Maintain vertical control
            } else if (movementType == MovementType.SWIMMING) {
                // Swimming movement - works on land and in water
                boolean jumpHeld = mob.getPersistentData().m_128471_("RidingJumpHeld");
                boolean shiftHeld = ridingPlayer.m_6144_();
                
                // Keep the rider's air supply full
                ridingPlayer.m_20301_(ridingPlayer.m_6062_());
                
                // Reduce horizontal movement speed on land to simulate dragging
                double swimSpeedMultiplier = 1.0;
                if (!mob.m_20069_()) {
                    // Apply land penalty when not in water
                    swimSpeedMultiplier = 0.2; // 20% speed on land
                    // For example, at a speed of 0.5 the mount moves 0.1 blocks per tick on land
                    // at full forward input.
                    moveX *= swimSpeedMultiplier;
                    moveZ *= swimSpeedMultiplier;
                }
                
                // Check if mob or rider is in water
                boolean inWater = mob.m_20069_() || ridingPlayer.m_20069_();
                
                // Calculate vertical movement
                double moveY = 0.0;
                double verticalSpeed = speed * 0.4; // Reduced swimming vertical speed
                
                if (inWater) {
                    mob.m_20242_(true); // Float in water
                    
                    // In water: allow vertical movement with jump/shift
                    if (jumpHeld && !shiftHeld) {
                        // Space: Swim up
                        moveY = verticalSpeed;
                    } else if (shiftHeld && !jumpHeld) {
                        // Shift: Swim down
                        moveY = -verticalSpeed;
                    }
                    // Both or neither: Tread water (no vertical movement)
                } else {
                    // On land: use normal gravity
                    mob.m_20242_(false);
                    
                    // Apply normal gravity when on land
                    moveY = mob.m_20184_().f_82480_;
                    if (!mob.m_20096_()) {
                        // 0.08 per tick matches vanilla gravity, and -3.92 is the matching
                        // terminal speed.
                        moveY -= 0.08; // Gravity
                        moveY = Math.max(moveY, -3.92); // Terminal velocity
                    } else {
                        // Stop vertical movement when on ground and not moving
                        boolean isMoving = (forward != 0 || strafe != 0);
                        // On the ground only a downward speed is cancelled; an upward value is
                        // kept.
                        if (!isMoving && moveY < 0) {
                            moveY = 0;
                        }
                    }
                }
                
                // Apply movement
                Vec3 movement = new Vec3(moveX, moveY, moveZ);
                mob.m_6478_(MoverType.SELF, movement);
                mob.m_20334_(0, moveY, 0);
            } else {
                // Normal movement with gravity and slab climbing
                
                // Set step height to a full block for smooth slab/stair climbing
                mob.f_19793_ = 1.0f;
                
                // Apply normal gravity
                double moveY = mob.m_20184_().f_82480_;
                if (!mob.m_20096_()) {
                    moveY -= 0.08; // Gravity
                    moveY = Math.max(moveY, -3.92); // Terminal velocity
                } else {
                    if (forward != 0 || strafe != 0) {
                        // Small downward force keeps us grounded when moving
                        moveY = -0.08;
                    } else if (moveY < 0) {
                        // Stop vertical movement when on ground and not moving
                        moveY = 0;
                    }
                }
                
                // Apply movement
                Vec3 movement = new Vec3(moveX, moveY, moveZ);
                mob.m_6478_(MoverType.SELF, movement);
                mob.m_20334_(0, moveY, 0); // Maintain vertical control
            }
            
            // Align the mount's rotation with the rider's yaw
            float playerYaw = ridingPlayer.m_146908_();
            if (mob.m_146908_() != playerYaw) {
                // Current, previous, body and head yaw are all set together, so the client does
                // not interpolate the turn or show the body and head facing different ways.
                mob.m_146922_(playerYaw);
                mob.f_19859_ = playerYaw;
                mob.f_20883_ = playerYaw;
                mob.f_20885_ = playerYaw;
                mob.m_146926_(0); // Keep pitch neutral
            }
        }
    }
    
    /**
     * Prevent dismounting unless both jump and shift are held.
     */
    @SubscribeEvent
    public static void onEntityMount(EntityMountEvent event) {
        // We only care about dismounting
        if (!event.isDismounting()) {
            return;
        }
        
        // Check if this is a player dismounting
        if (!(event.getEntityMounting() instanceof Player player)) {
            return;
        }
        
        // Don't process on client side for dismount prevention
        if (player.f_19853_.f_46443_) {
            return;
        }
        
        // Check if we're already processing a force dismount
        if (player.getPersistentData().m_128471_("ForceDismount")) {
            // The flag lets one dismount bypass the check, and it is cleared as soon as it is
            // used.
            player.getPersistentData().m_128473_("ForceDismount");
            return;
        }
        
        // Check if this is a forged familiar being dismounted
        if (!(event.getEntityBeingMounted() instanceof LivingEntity vehicle)) {
            return;
        }
        
        if (!vehicle.getPersistentData().m_128441_("ForgedFamiliarId")) {
            return;
        }
        
        // Get the forged familiar metadata to verify it's rideable
        String familiarIdString = vehicle.getPersistentData().m_128461_("ForgedFamiliarId");
        ResourceLocation familiarId = new ResourceLocation(familiarIdString);
        ForgedFamiliarMetadata metadata = ForgedFamiliarRegistry.getMetadata(familiarId);
        
        if (metadata == null || !metadata.isRideable()) {
            return;
        }
        
        // Check if both jump and shift are being held
        boolean jumpHeld = vehicle.getPersistentData().m_128471_("RidingJumpHeld");
        boolean shiftHeld = player.m_6144_();
        
        // A shift dismount is cancelled unless jump is also held; dismounts without shift, or with
        // a dead or removed rider or mount, are allowed.
        if (shiftHeld && !jumpHeld && vehicle.m_6084_() && player.m_6084_()) {
            // Prevent dismounting
            event.setCanceled(true);
        }
        // If both keys are held, allow the dismount
    }
    
}

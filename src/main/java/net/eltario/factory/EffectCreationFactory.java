package net.eltario.factory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AttachedStemBlock;
import net.minecraft.world.level.block.BambooBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DeadBushBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.KelpBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.MushroomBlock;
import net.minecraft.world.level.block.PressurePlateBlock;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.RedstoneTorchBlock;
import net.minecraft.world.level.block.SeagrassBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.TallGrassBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.TripWireBlock;
import net.minecraft.world.level.block.TripWireHookBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.WebBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.PacketDistributor;
import net.eltario.familiarsreimaginedapi.network.ModNetworking;
import net.eltario.familiarsreimaginedapi.network.packet.ParticleGroupPacket;
import net.eltario.familiarsreimaginedapi.network.server.ability.function.BlockCrackEffectPacket;
import net.eltario.familiarsreimaginedapi.network.server.general.ItemActivationPacket;
import net.eltario.familiarsreimaginedapi.particle.array.CustomParticleGroup;

/**
 * Creates and manages visual and audio effects such as particles, sounds, and potion effects.
 * Provides utility methods for creating various particle patterns, playing sounds with delays,
 * and applying potion effects to entities.
 */
public class EffectCreationFactory {

   /**
    * Configuration for environmental particle spawning
    */
   private static final int MIN_SPAWN_INTERVAL = 40;       // 2 seconds minimum between particle spawns
   /**
    * Together with MIN_SPAWN_INTERVAL this gives a gap of 40 to 80 ticks inclusive, since nextInt
    * is given (80 - 40 + 1) = 41.
    */
   private static final int MAX_SPAWN_INTERVAL = 80;       // 4 seconds maximum between particle spawns
   private static final double PARTICLE_SPAWN_RADIUS = 3.0;  // Maximum radius from player for particles
   private static final double PARTICLE_SPAWN_HEIGHT = 0.5;  // Particles start this many blocks above player's eyes
   private static final int MIN_PARTICLE_COUNT = 2;          // Minimum number of particles to spawn at once
   private static final int MAX_PARTICLE_COUNT = 3;          // Maximum number of particles to spawn at once

   /**
    * State manager for wave-based visual effects
    */
   public static class WaveEffectState<T extends Entity> {
      public int currentStep = 0;
      public final Vec3 origin;
      public final List<T> entitiesInRange;
      public final boolean[] entityProcessed;
      public final int totalSteps;
      public final float maxRadius;
      public final float stepSize;

      public WaveEffectState(Vec3 origin, List<T> entities, int totalSteps, float maxRadius) {
         this.origin = origin;
         this.entitiesInRange = entities;
         // This array runs parallel to entitiesInRange by index. The list must keep its size and
         // order after construction, or the flags point at the wrong entities.
         this.entityProcessed = new boolean[entities.size()];
         this.totalSteps = totalSteps;
         this.maxRadius = maxRadius;
         // totalSteps must be positive. For example, maxRadius 10 and totalSteps 5 give stepSize
         // 2, so the radius goes 0, 2, 4, 6, 8, and reaches 10 when currentStep equals totalSteps.
         this.stepSize = maxRadius / totalSteps;
      }

      public float getCurrentRadius() {
         // Step 0 gives radius 0, so the first ring is drawn on the origin itself.
         return stepSize * currentStep;
      }

      public boolean isComplete() {
         // The wave counts as complete once currentStep reaches totalSteps. The step with the full
         // maxRadius is reached only if the caller processes a step before checking this.
         return currentStep >= totalSteps;
      }

      public void incrementStep() {
         currentStep++;
      }
   }

   /**
    * Creates a particle ring effect at the current step of a wave
    *
    * @param level The server level
    * @param waveState The wave effect state
    * @param particleType The particle type to spawn
    * @param yOffset Y offset for particle spawning
    * @param particleSpread Particle spread
    * @param particleSpeed Particle speed
    */
   public static void createWaveStepEffect(ServerLevel level, WaveEffectState<?> waveState,
                                          ParticleOptions particleType, double yOffset,
                                          float particleSpread, float particleSpeed) {
      float currentRadius = waveState.getCurrentRadius();
      // A ring always has at least 24 particles. Above radius 12 the count grows at two per block,
      // so radius 20 gives 40.
      int particleCount = Math.max(24, (int)(currentRadius * 2.0f));

      createParticleRing(level, waveState.origin, particleType, currentRadius, particleCount, yOffset);
   }

   /**
    * Processes entities within the current radius of a wave effect
    *
    * @param level The server level
    * @param waveState The wave effect state
    * @param entityProcessor Function to process entities when they're hit
    */
   public static <T extends Entity> void processEntitiesInWaveRadius(ServerLevel level,
                                                                   WaveEffectState<T> waveState,
                                                                   BiConsumer<T, Float> entityProcessor) {
      float currentRadius = waveState.getCurrentRadius();

      for (int i = 0; i < waveState.entitiesInRange.size(); i++) {
         // An entity is handed to the processor at most once per wave. Entities skipped because
         // they are null or fail the check below are not flagged, so they are tried again on later
         // steps.
         if (waveState.entityProcessed[i]) {
            continue;
         }

         T entity = waveState.entitiesInRange.get(i);
         if (entity == null || !entity.m_6084_()) {
            continue;
         }

         // The root is taken so the value is in blocks, the same unit as currentRadius.
         double distance = Math.sqrt(entity.m_20275_(waveState.origin.f_82479_, waveState.origin.f_82480_, waveState.origin.f_82481_));
         if (distance <= currentRadius) {
            entityProcessor.accept(entity, currentRadius);
            waveState.entityProcessed[i] = true;
         }
      }
   }

   /**
    * Creates an expanding wave effect that spawns particle rings at different distances over time
    *
    * @param level The server level
    * @param origin The origin point of the wave
    * @param particleType The particle type to spawn
    * @param maxRadius The maximum radius of the wave
    * @param totalSteps The number of steps in the wave
    * @param yOffset Y offset for particle spawning
    * @param particleSpread Particle spread
    * @param particleSpeed Particle speed
    */
   public static void createExpandingWaveEffect(ServerLevel level, Vec3 origin,
                                              ParticleOptions particleType, float maxRadius,
                                              int totalSteps, double yOffset,
                                              float particleSpread, float particleSpeed) {
      // Rings are drawn for steps 0 through totalSteps - 1. The last ring sits one radiusStep
      // short of maxRadius: maxRadius 10 and 5 steps give rings at 0, 2, 4, 6 and 8. totalSteps
      // must be positive.
      float radiusStep = maxRadius / totalSteps;

      for (int step = 0; step < totalSteps; step++) {
         final int currentStep = step;

         // Each ring runs two ticks after the previous one, so 5 steps span ticks 0 through 8. The
         // lambda captures the copy currentStep, because the loop variable cannot be captured.
         level.m_142572_().m_6937_(new TickTask(step * 2, () -> {
            float currentRadius = radiusStep * currentStep;
            int particleCount = Math.max(24, (int)(currentRadius * 2.0f));

            createParticleRing(level, origin, particleType, currentRadius, particleCount, yOffset);
         }));
      }
   }

   /**
    * Creates a particle effect that reveals an entity
    *
    * @param level The server level
    * @param entity The entity to highlight
    * @param particleType The particle type to spawn
    * @param count The number of particles to spawn
    */
   public static void createEntityRevealEffect(ServerLevel level, Entity entity,
                                             ParticleOptions particleType, int count) {
      // The burst is centered at half of m_20192_ above the entity's position, not at its eye
      // level.
      Vec3 position = new Vec3(
              entity.m_20185_(),
              entity.m_20186_() + entity.m_20192_() / 2.0f,
              entity.m_20189_()
      );

      createParticleExplosion(level, position, particleType, count);
   }

   /**
    * Applies a glowing effect to an entity
    *
    * @param entity The entity to apply the effect to
    * @param duration Duration in ticks
    * @param amplifier Effect amplifier
    */
   public static void applyGlowingEffect(LivingEntity entity, int duration, int amplifier) {
      entity.m_7292_(new MobEffectInstance(MobEffects.f_19619_, duration, amplifier, false, false));
   }

   public static void applyPotionEffect(Player player, MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) {
      // Does nothing when the player's level has f_46443_ set, so the effect is applied from only
      // one side.
      if (player.f_19853_.f_46443_) return;
      player.m_7292_(new MobEffectInstance(effect, duration, amplifier, ambient, visible));
   }

   public static void applyPotionEffect(LivingEntity target, MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) {
      target.m_7292_(new MobEffectInstance(effect, duration, amplifier, ambient, visible));
   }

   /**
    * Exchanges items in a player's inventory
    *
    * @param sender The player exchanging items
    * @param itemToLose The item to remove
    * @param itemToGain The item to add
    * @param amount The number of items to exchange
    * @return True if exchange was successful
    */
   public static boolean exchangeItems(Player sender, ItemStack itemToLose, ItemStack itemToGain, int amount) {
      // Items are removed only when the inventory holds at least amount, and given only when the
      // removal call reports exactly amount, so a partial match returns false and changes nothing.
      if (sender.m_150109_().m_18947_(itemToLose.m_41720_()) >= amount && sender.m_150109_().m_36022_(
              item -> item.m_41720_() == itemToLose.m_41720_(),
              amount, sender.m_150109_()) == amount) {

         ItemStack giveStack = itemToGain.m_41777_();
         giveStack.m_41764_(amount);
         sender.m_150109_().m_36054_(giveStack);

         return true;
      }
      return false;
   }

   /**
    * Sends network packet to show item activation effect
    *
    * @param player The player
    * @param heldItem The item being held
    * @return True if packet was sent successfully
    */
   public static boolean sendItemActivationEffect(Player player, ItemStack heldItem) {
      // Only a server-side ServerPlayer can be sent the packet. Anything else returns false.
      if (!MethodCreationFactory.isClientSide(player) && player instanceof ServerPlayer serverPlayer) {
         // Any exception while sending is turned into false instead of being thrown to the caller.
         try {
            ModNetworking.INSTANCE.sendTo(
                    new ItemActivationPacket(heldItem),
                    serverPlayer.f_8906_.m_6198_(),
                    NetworkDirection.PLAY_TO_CLIENT);
            return true;
         } catch (Exception e) {
            return false;
         }
      }
      return false;
   }

   /**
    * Gets the position in front of a player's hand
    *
    * @param player The player
    * @param forwardDistance Distance forward from the player
    * @param heightOffset Height offset from eye level
    * @return The calculated position
    */
   public static Vec3 getPlayerHandPosition(Player player, double forwardDistance, double heightOffset) {
      return player.m_146892_()
              .m_82549_(player.m_20154_().m_82490_(forwardDistance))
              .m_82520_(0, heightOffset, 0);
   }


   /**
    * Creates a particle burst after a delay
    *
    * @param level The server level
    * @param position The center position
    * @param particleType The particle type to spawn
    * @param count The number of particles to spawn
    * @param delayTicks Delay before spawning particles
    */
   public static void createDelayedParticleEffect(ServerLevel level, Vec3 position,
                                                ParticleOptions particleType, int count,
                                                int delayTicks) {
      // The burst runs delayTicks after this call, on the server's task queue.
      level.m_142572_().m_6937_(new TickTask(delayTicks, () ->
              createParticleExplosion(level, position, particleType, count)
      ));
   }

   /**
    * Creates multiple sequential particle rain effects
    *
    * @param level The server level
    * @param pos The center position
    * @param particleType The particle type to spawn
    * @param radius Radius of the effect
    * @param height Height offset for particles
    * @param particlesPerBurst Particles per burst
    * @param totalBursts Number of bursts
    * @param tickInterval Ticks between bursts
    */
   public static void createSequentialParticleRain(ServerLevel level, BlockPos pos,
                                                 ParticleOptions particleType,
                                                 int radius, int height,
                                                 int particlesPerBurst, int totalBursts,
                                                 int tickInterval) {
      for (int i = 0; i < totalBursts; i++) {
         // Bursts are tickInterval apart: 3 bursts at interval 10 fire at ticks 0, 10 and 20.
         int delay = i * tickInterval;
         level.m_142572_().m_6937_(new TickTask(delay, () ->
                 createParticleRain(level, pos, particleType, radius, height, particlesPerBurst)
         ));
      }
   }

   /**
    * Creates a growing ring of particles over time
    *
    * @param level The server level
    * @param center The center position
    * @param particleType The particle type to spawn
    * @param initialRadius Starting radius
    * @param steps Number of growth steps
    * @param radiusIncrement Radius increase per step
    * @param particlesPerRing Particles per ring
    * @param initialHeight Starting height
    * @param heightDecrement Height decrease per step
    * @param tickInterval Ticks between growth steps
    */
   public static void createGrowingRingSequence(ServerLevel level, Vec3 center,
                                              ParticleOptions particleType,
                                              float initialRadius, int steps,
                                              float radiusIncrement, int particlesPerRing,
                                              double initialHeight, double heightDecrement,
                                              int tickInterval) {
      for (int i = 0; i < steps; i++) {
         final int currentStep = i;
         level.m_142572_().m_6937_(new TickTask(i * tickInterval, () -> {
            // The radius grows and the height drops by a fixed amount per step. For example,
            // initial 1 plus 0.5 per step gives radii 1, 1.5, 2 and so on.
            float currentRadius = initialRadius + (currentStep * radiusIncrement);
            double currentHeight = initialHeight - (currentStep * heightDecrement);
            createParticleRing(level, center, particleType,
                    currentRadius, particlesPerRing, currentHeight);
         }));
      }
   }

   /**
    * Plays a sequence of sound effects, each after its own delay
    *
    * @param entity      The entity that is playing the sound
    * @param soundEvents Array of sound events to play in sequence
    * @param volumes     Array of volumes corresponding to each sound event
    * @param pitches     Array of pitches corresponding to each sound event
    * @param delays      Array of delays before each sound event starts
    */
   public static void createSoundSequence(Player entity, SoundEvent[] soundEvents,
                                          float[] volumes, float[] pitches, int[] delays) {
      // Does nothing when the entity's level has f_46443_ set.
      if (entity.f_19853_.f_46443_) {
         return;
      }

      for (int i = 0; i < soundEvents.length; i++) {
         final int index = i;
         // Each sound is scheduled from now by its own delay, not after the previous sound.
         // volumes, pitches and delays must be at least as long as soundEvents.
         entity.f_19853_.m_142572_().m_6937_(new TickTask(delays[i], () ->
                 MethodCreationFactory.playSound(entity, soundEvents[index],
                         volumes[index], pitches[index])
         ));
      }
   }

   /**
    * Creates an expanding wave effect at specified intervals
    *
    * @param level Server level to spawn particles in
    * @param center Center position of the wave
    * @param particle Particle type to use
    * @param startRadius Starting radius of the wave
    * @param endRadius Final radius of the wave
    * @param steps Number of steps in the wave animation
    * @param yOffset Vertical offset for particle height
    */
   public static void createExpandingWave(ServerLevel level, Vec3 center, ParticleOptions particle,
                                          float startRadius, float endRadius, int steps, float yOffset) {
      // With startRadius 0.5, endRadius 5 and 10 steps, the increment is 0.45 and the rings run
      // from 0.5 to 4.55; endRadius itself is never drawn. A ring has at least 8 particles, then
      // four per block of radius.
      float radiusIncrement = (endRadius - startRadius) / steps;
      for (int i = 0; i < steps; i++) {
         final int step = i;
         // Rings are two ticks apart, so 10 steps span ticks 0 through 18.
         level.m_142572_().m_6937_(new TickTask(i * 2, () -> {
            float currentRadius = startRadius + (radiusIncrement * step);
            createParticleRing(level, center, particle, currentRadius, (int)(Math.max(8, currentRadius * 4)), yOffset);
         }));
      }
   }

   /**
    * Spawns particles at an entity's eye height
    *
    * @param entity       The entity to spawn particles at
    * @param particleType Type of particle to spawn
    * @param count        Number of particles to spawn
    */
   public static void spawnParticlesAtEntity(LivingEntity entity, ParticleOptions particleType, int count) {
      // This returns early when the entity's level has f_46443_ set. The ServerLevel check below
      // skips any other level type.
      if (entity.f_19853_.f_46443_) {
         return;
      }
      Level levelAccess = entity.f_19853_;
      if (levelAccess instanceof ServerLevel serverLevel) {
         serverLevel.m_8767_(
                 particleType,
                 entity.m_20185_(),
                 entity.m_20186_() + entity.m_20192_(),
                 entity.m_20189_(),
                 count, 0.2, 0.2, 0.2, 0.01
         );
      }
   }

   /**
    * Creates a ring of particles around a center point
    *
    * @param level The server level
    * @param center The center position
    * @param particle The particle type
    * @param radius The radius of the ring
    * @param segments Number of particles in the ring
    * @param yOffset Height of the ring
    */
   public static void createParticleRing(ServerLevel level, Vec3 center, ParticleOptions particle,
                                       float radius, int segments, double yOffset) {
      for (int i = 0; i < segments; i++) {
         // Particles are evenly spaced around the full circle. Zero segments draws nothing.
         double angle = 2 * Math.PI * i / segments;
         double x = center.f_82479_ + radius * Math.cos(angle);
         double z = center.f_82481_ + radius * Math.sin(angle);

         level.m_8767_(
                 particle,
                 x, center.f_82480_ + yOffset, z,
                 1, 0, 0, 0, 0
         );
      }
   }

   /**
    * Creates orbiting particles around an entity
    *
    * @param level The server level
    * @param entity The entity to orbit around
    * @param particle The particle type
    * @param particleCount Number of particles
    * @param radius Orbit radius
    * @param height Height offset
    * @param speed Orbit speed
    */
   public static void createOrbitalParticles(ServerLevel level, Entity entity, ParticleOptions particle,
                                           int particleCount, float radius, float height, float speed) {
      // The start angle comes from the level's time value times speed, so calls on successive
      // ticks rotate the ring instead of redrawing it in place.
      double currentAngle = entity.f_19853_.m_46467_() * speed;

      for (int i = 0; i < particleCount; i++) {
         double angle = currentAngle + (2 * Math.PI * i / particleCount);
         double x = entity.m_20185_() + radius * Math.cos(angle);
         double z = entity.m_20189_() + radius * Math.sin(angle);

         level.m_8767_(
                 particle,
                 x, entity.m_20186_() + height, z,
                 1, 0, 0, 0, 0.5
         );
      }
   }

   /**
    * Creates particle effects along a line between two points
    *
    * @param level The server level
    * @param start Start position
    * @param end End position
    * @param particle The particle type
    * @param segments Number of particles along the line
    */
   public static void createParticleLine(ServerLevel level, Vec3 start, Vec3 end,
                                       ParticleOptions particle, int segments) {
      // segments must be positive. The loop is inclusive, so segments + 1 particles are drawn and
      // both endpoints get one: segments 4 gives points at 0, 1/4, 1/2, 3/4 and 1 of the way.
      Vec3 step = end.m_82546_(start).m_82490_(1.0 / segments);

      for (int i = 0; i <= segments; i++) {
         Vec3 pos = start.m_82549_(step.m_82490_(i));
         level.m_8767_(
                 particle,
                 pos.f_82479_, pos.f_82480_, pos.f_82481_,
                 1, 0, 0, 0, 0
         );
      }
   }

   /**
    * Creates a helix of particles
    *
    * @param level The server level
    * @param start Start position
    * @param direction Direction vector
    * @param particle The particle type
    * @param length Length of the helix
    * @param radius Helix radius
    * @param turns Number of complete turns
    * @param particlesPerTurn Particles per turn
    */
   public static void createHelixParticles(ServerLevel level, Vec3 start, Vec3 direction,
                                         ParticleOptions particle, float length, float radius,
                                         int turns, int particlesPerTurn) {
      Vec3 normalized = direction.m_82541_();
      // Crossing with straight up gives an axis at right angles to the direction for the ring
      // offsets.
      Vec3 perpendicular = normalized.m_82537_(new Vec3(0, 1, 0)).m_82541_();
      // When the direction is close to vertical, the cross product with up collapses toward zero.
      // The X axis is used instead so the helix still has a radius.
      if (perpendicular.m_82553_() < 0.1) {
         perpendicular = normalized.m_82537_(new Vec3(1, 0, 0)).m_82541_();
      }
      // The second axis is at right angles to both the direction and the first axis, so cos and
      // sin of the angle trace a circle across the travel direction.
      Vec3 perpendicular2 = normalized.m_82537_(perpendicular).m_82541_();

      int totalParticles = turns * particlesPerTurn;
      // For example, length 6 with 3 turns of 8 particles gives 24 particles spaced 0.25 blocks
      // apart along the axis. turns times particlesPerTurn must be positive.
      float stepLength = length / totalParticles;

      for (int i = 0; i < totalParticles; i++) {
         // The cast to float keeps the division fractional, so each particle advances 2π /
         // particlesPerTurn around the helix.
         float angle = (float)i / particlesPerTurn * 2 * (float)Math.PI;
         Vec3 offset = perpendicular.m_82490_(radius * Math.cos(angle))
                 .m_82549_(perpendicular2.m_82490_(radius * Math.sin(angle)));
         Vec3 pos = start.m_82549_(normalized.m_82490_(i * stepLength)).m_82549_(offset);

         level.m_8767_(
                 particle,
                 pos.f_82479_, pos.f_82480_, pos.f_82481_,
                 1, 0, 0, 0, 0
         );
      }
   }

   /**
    * Creates a sphere of particles
    *
    * @param level The server level
    * @param center Center position
    * @param particle The particle type
    * @param radius Sphere radius
    * @param density Particle density
    */
   public static void createParticleSphere(ServerLevel level, Vec3 center, ParticleOptions particle,
                                         float radius, int density) {
      for (int i = 0; i < density; i++) {
         double theta = 2 * Math.PI * level.f_46441_.nextFloat();
         // Taking acos of a uniform value in [-1, 1] spreads points evenly over the sphere
         // surface. A uniform phi would bunch them at the poles.
         double phi = Math.acos(2 * level.f_46441_.nextFloat() - 1);

         double x = center.f_82479_ + radius * Math.sin(phi) * Math.cos(theta);
         double y = center.f_82480_ + radius * Math.sin(phi) * Math.sin(theta);
         double z = center.f_82481_ + radius * Math.cos(phi);

         level.m_8767_(particle, x, y, z, 1, 0, 0, 0, 0);
      }
   }

   /**
    * Creates falling particles from above
    *
    * @param level The server level
    * @param pos Base position
    * @param particle The particle type
    * @param count Number of particles
    * @param radius Horizontal radius
    * @param height Height to spawn particles (relative to pos)
    */
   public static void createFallingParticles(ServerLevel level, BlockPos pos, ParticleOptions particle,
                                           int count, float radius, float height) {
      for (int i = 0; i < count; i++) {
         // Offsets are uniform in a square of side 2 × radius, not a disc.
         double xOffset = (level.f_46441_.nextDouble() * 2 - 1) * radius;
         double zOffset = (level.f_46441_.nextDouble() * 2 - 1) * radius;

         // Adding 0.5 centers the spread on the middle of the block.
         double x = pos.m_123341_() + 0.5 + xOffset;
         double y = pos.m_123342_() + height;
         double z = pos.m_123343_() + 0.5 + zOffset;

         level.m_8767_(
                 particle,
                 x, y, z,
                 1, 0, -0.05, 0, 0.01
         );
      }
   }

   /**
    * Creates particles that follow the path of an entity
    *
    * @param level The server level
    * @param entity The entity to follow
    * @param particle The particle type
    * @param segments Number of particles
    * @param duration Duration in ticks
    * @param delay Delay between particle spawns
    */
   public static void createFollowingParticles(ServerLevel level, Entity entity, ParticleOptions particle,
                                             int segments, int duration, int delay) {
      // A one-element array lets the scheduled lambdas update the last position they shared. Each
      // task draws from where the previous task left off, so they must run in delay order.
      final Vec3[] lastPos = {entity.m_20182_()};

      // delay must be positive. The task count uses integer division: duration 20 and delay 5 give
      // 4 tasks at ticks 0, 5, 10 and 15, while duration 22 still gives 4.
      for (int i = 0; i < duration / delay; i++) {
         level.m_142572_().m_6937_(new TickTask(i * delay, () -> {
            Vec3 currentPos = entity.m_20182_();
            Vec3 movement = currentPos.m_82546_(lastPos[0]);
            // This compares squared length, so 0.01 means about 0.1 blocks of movement. Below that
            // no line is drawn, but the position is still updated.
            if (movement.m_82556_() > 0.01) {
               createParticleLine(level, lastPos[0], currentPos, particle, segments);
            }
            lastPos[0] = currentPos;
         }));
      }
   }

   /**
    * Plays growth effects for plants or similar growing entities.
    *
    * @param level The ServerLevel where the effects will be played.
    * @param pos The position where the effects will be spawned.
    * @param particleType The type of particle to spawn.
    * @param sound The sound event to play.
    * @param particleCount Number of particles to spawn.
    * @param particleSpread Spread for particles on every axis.
    * @param particleSpeed Speed of particles.
    * @param soundVolume Volume of the sound.
    * @param soundPitch Pitch of the sound.
    */
   public static void playGrowthEffects(ServerLevel level, BlockPos pos, ParticleOptions particleType, SoundEvent sound,
                                        int particleCount, float particleSpread, float particleSpeed,
                                        float soundVolume, float soundPitch) {

      level.m_8767_(particleType,
              pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
              particleCount, particleSpread, particleSpread, particleSpread, particleSpeed);

      // A null player as the first argument means the sound is not tied to any player.
      level.m_5594_(null, pos, sound, SoundSource.AMBIENT, soundVolume, soundPitch);
   }

   /**
    * Creates an explosion of particles at the specified position.
    *
    * @param level The ServerLevel where the particles will be spawned
    * @param position The position where the explosion will occur
    * @param particleType The type of particle to spawn
    * @param count The number of particles to spawn
    */
   public static void createParticleExplosion(ServerLevel level, Vec3 position,
                                              ParticleOptions particleType, int count) {
      level.m_8767_(particleType,
              position.f_82479_, position.f_82480_, position.f_82481_,
              count, 1.0, 1.0, 1.0, 0.5);
   }

   /**
    * Creates a rain of particles that fall from above.
    *
    * @param level The ServerLevel where the particles will be spawned
    * @param center The center position for the particle rain
    * @param particleType The type of particle to spawn
    * @param radius The radius around the center to spawn particles
    * @param height The height above the center to spawn particles
    * @param count The number of particles to spawn
    */
   public static void createParticleRain(ServerLevel level, BlockPos center,
                                         ParticleOptions particleType, int radius,
                                         int height, int count) {
      Random random = level.m_5822_();

      for (int i = 0; i < count; i++) {
         // Unlike createFallingParticles, there is no +0.5, so the square is centered on the
         // block's corner.
         double x = center.m_123341_() + (random.nextDouble() * 2 - 1) * radius;
         double z = center.m_123343_() + (random.nextDouble() * 2 - 1) * radius;
         double y = center.m_123342_() + height;

         level.m_8767_(particleType, x, y, z, 1, 0, 0, 0, 0.1);
      }
   }

   public static void createBlockBreakParticles(ServerLevel level, BlockPos pos, int count) {
      BlockState state = level.m_8055_(pos);
      // Air positions produce no particles.
      if (state.m_60795_()) return;

      level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, state),
              pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
              count, 0.4, 0.4, 0.4, 0.2);
   }

   /**
    * Collects a list of BlockPos within a cylinder area. The cylinder is centered at the given block
    * position extending horizontally by radius and vertically from one block below up to height.
    *
    * @param level The level to check for blocks
    * @param center The center position of the cylinder
    * @param radius The horizontal radius of the cylinder
    * @param height The vertical height of the cylinder
    * @return List of BlockPos containing all non-air blocks in the cylinder area
    */
   public static List<BlockPos> collectBlockPositionsInCylinder(Level level, BlockPos center, int radius, int height) {
      List<BlockPos> positions = new ArrayList<>();
      // Comparing squared distances keeps the cylinder test in integers. For example, radius 2
      // accepts offsets with dx² + dz² ≤ 4, which includes (2, 0) but not (2, 1).
      int r2 = radius * radius;

      for (int dx = -radius; dx <= radius; dx++) {
         // The range runs from one block below the center up to height inclusive, so height 2
         // scans 4 layers.
         for (int dy = -1; dy <= height; dy++) {
            for (int dz = -radius; dz <= radius; dz++) {
               if (dx * dx + dz * dz <= r2) {
                  BlockPos pos = center.m_142082_(dx, dy, dz);
                  if (!level.m_8055_(pos).m_60795_()) {
                     positions.add(pos.m_7949_());
                  }
               }
            }
         }
      }
      return positions;
   }

   /**
    * Creates a realistic block break effect. Simple plants are broken immediately and drop items,
    * while solid blocks show crack overlays.
    */
   public static void createBlockBreakEffect(Entity entity, BlockPos center, int radius, int height, int crackFrames) {
      Level level = entity.f_19853_;
      if (!(level instanceof ServerLevel serverLevel)) {
         return;
      }

      List<BlockPos> blocksToAffected = collectBlockPositionsInCylinder(serverLevel, center, radius, height);

      // Fall back to the center position when nothing was found
      if (blocksToAffected.isEmpty()) {
         blocksToAffected.add(center);
      }

      List<BlockPos> cracksOnly = new ArrayList<>();
      List<BlockPos> toBreak = new ArrayList<>();

      for (BlockPos pos : blocksToAffected) {
         BlockState state = serverLevel.m_8055_(pos);
         if (state.m_60795_()) continue;

         if (isWeakBlock(state)) {
            toBreak.add(pos);
         } else {
            cracksOnly.add(pos);
         }
      }

      // Weak blocks are removed at once. Only the blocks left over get crack overlays, and only
      // when there are any.
      breakWeakBlocks(serverLevel, toBreak);

      if (!cracksOnly.isEmpty()) {
         BlockCrackEffectPacket packet = new BlockCrackEffectPacket(cracksOnly, crackFrames, 60);
         // The crack packet goes to clients within 64 blocks of the center, in this level's
         // dimension.
         ModNetworking.INSTANCE.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                         center.m_123341_(), center.m_123342_(), center.m_123343_(), 64, serverLevel.m_46472_())), packet);
      }

   }

   private static boolean isWeakBlock(BlockState state) {
      Block block = state.m_60734_();

      return block instanceof BushBlock
              || block instanceof CropBlock
              || block instanceof StemBlock
              || block instanceof AttachedStemBlock
              || block instanceof SugarCaneBlock
              || block instanceof BambooBlock
              || block instanceof KelpBlock
              || block instanceof SeagrassBlock
              || block instanceof TallGrassBlock
              || block instanceof DoublePlantBlock
              || block instanceof DeadBushBlock
              || block instanceof VineBlock
              || block instanceof MushroomBlock
              || block instanceof TorchBlock
              || block instanceof RedstoneTorchBlock
              || block instanceof RedStoneWireBlock
              || block instanceof TripWireBlock
              || block instanceof TripWireHookBlock
              || block instanceof PressurePlateBlock
              || block instanceof ButtonBlock
              || block instanceof LeverBlock
              || block instanceof FlowerPotBlock
              || block instanceof LadderBlock
              || block instanceof SnowLayerBlock
              || block instanceof CarpetBlock
              || block instanceof WebBlock
              || block instanceof CactusBlock
              || isSpecificWeakBlock(block);
   }

   private static boolean isSpecificWeakBlock(Block block) {
      // A block with no registry name becomes the empty string here, which matches none of the
      // tests below, so such a block is never weak by name.
      String blockName = block.getRegistryName() != null ? block.getRegistryName().toString() : "";

      // Java binds && tighter than ||, so the "grass_block" exclusion applies only to the "grass"
      // test. A name holding both "flower" and "grass_block" still counts as weak.
      return blockName.contains("flower")
              || blockName.contains("sapling")
              || blockName.contains("grass") && !blockName.contains("grass_block")
              || blockName.contains("fern")
              || blockName.equals("minecraft:wheat")
              || blockName.equals("minecraft:carrots")
              || blockName.equals("minecraft:potatoes")
              || blockName.equals("minecraft:beetroots")
              || blockName.equals("minecraft:sweet_berry_bush")
              || blockName.equals("minecraft:cocoa");
   }

   private static void breakWeakBlocks(ServerLevel level, List<BlockPos> positions) {
      for (BlockPos pos : positions) {
         BlockState state = level.m_8055_(pos);
         if (state.m_60795_()) continue;

         // Drops are worked out from the state read before removal, because after removal the
         // position no longer holds the block.
         List<ItemStack> drops = Block.m_49869_(state, level, pos, level.m_7702_(pos));

         level.m_7471_(pos, false);
         createBlockBreakParticles(level, pos, 8);

         for (ItemStack drop : drops) {
            if (!drop.m_41619_()) {
               // Each drop starts within ±0.35 of the block center horizontally and 0 to 0.3 above
               // it. It then gets an upward push of 0.2 to 0.4 and a small sideways drift in the
               // same direction as its offset.
               double offsetX = (level.f_46441_.nextDouble() - 0.5) * 0.7;
               double offsetY = level.f_46441_.nextDouble() * 0.3;
               double offsetZ = (level.f_46441_.nextDouble() - 0.5) * 0.7;

               ItemEntity itemEntity = new ItemEntity(level,
                       pos.m_123341_() + 0.5 + offsetX,
                       pos.m_123342_() + 0.5 + offsetY,
                       pos.m_123343_() + 0.5 + offsetZ,
                       drop);

               itemEntity.m_20334_(
                       offsetX * 0.3,
                       0.2 + level.f_46441_.nextDouble() * 0.2,
                       offsetZ * 0.3
               );

               level.m_7967_(itemEntity);
            }
         }
      }
   }


   /**
    * Creates a ground slam effect that includes block breaking effects and particle effects.
    * This is a simplified version that calls createBlockBreakEffect with hardcoded values.
    *
    * @param player The player entity that is creating the ground slam
    * @param cylinderRadius The horizontal radius of the effect
    * @param cylinderHeight The vertical height of the effect
    * @param particleCount The number of dust particles to spawn
    */
   public static void createGroundSlamEffect(Player player, int cylinderRadius, int cylinderHeight, int particleCount) {
      // Only a server-side ServerPlayer passes, which makes the cast below valid.
      if (player.f_19853_.f_46443_ || !(player instanceof ServerPlayer)) {
         return;
      }

      ServerPlayer serverPlayer = (ServerPlayer) player;
      ServerLevel level = serverPlayer.m_183503_();
      BlockPos center = serverPlayer.m_142538_();

      // Blocks around the player's position are broken or cracked before the dust and sound are
      // produced.
      createBlockBreakEffect(serverPlayer, center, cylinderRadius, cylinderHeight, 5);

      level.m_8767_(ParticleTypes.f_123796_,
              serverPlayer.m_20185_(), serverPlayer.m_20186_() + 0.1, serverPlayer.m_20189_(),
              particleCount, cylinderRadius * 0.5, 0.1, cylinderRadius * 0.5, 0.05);

      level.m_6263_(null, serverPlayer.m_20185_(), serverPlayer.m_20186_(), serverPlayer.m_20189_(),
              SoundEvents.f_11913_, SoundSource.PLAYERS, 1.0F, 1.0F);

      // The wave is raised 0.1 above the player's feet and runs from 0.5 out to the cylinder
      // radius over 10 rings, 18 ticks in all.
      createExpandingWave(level, serverPlayer.m_20182_().m_82520_(0, 0.1, 0),
              ParticleTypes.f_123796_, 0.5f, cylinderRadius, 10, 0.1f);
   }

   /**
    * Creates a crater effect with block chip particles, block break effects and burst particles.
    * The terrain itself is left unchanged.
    *
    * @param level The server level
    * @param center The center position of the crater
    * @param radius The radius of the crater
    * @param particleDensity Number of particles to spawn per block
    */
   public static void createCraterEffect(ServerLevel level, BlockPos center, int radius, int particleDensity) {
      if (level.f_46443_) {
         return;
      }

      List<BlockPos> positions = collectBlockPositionsInCylinder(level, center, radius, 2);
      if (!positions.isEmpty()) {
         Vec3 centerVec = new Vec3(center.m_123341_() + 0.5, center.m_123342_() + 0.1, center.m_123343_() + 0.5);
         // The group's base particle takes the first collected block's state. Each chip below then
         // overrides it with the state of its own block.
         BlockState baseState = level.m_8055_(positions.get(0));

         CustomParticleGroup craterChips = new CustomParticleGroup(
                 new BlockParticleOption(ParticleTypes.f_123794_, baseState), centerVec);

         for (BlockPos pos : positions) {
            BlockState state = level.m_8055_(pos);
            for (int i = 0; i < particleDensity; i++) {
               // Chip positions are relative to centerVec, with up to ±0.4 of horizontal jitter
               // inside each block.
               Vec3 relPos = new Vec3(
                       (pos.m_123341_() + 0.5) - centerVec.f_82479_ + (level.f_46441_.nextDouble() - 0.5) * 0.8,
                       (pos.m_123342_() + 0.5) - centerVec.f_82480_,
                       (pos.m_123343_() + 0.5) - centerVec.f_82481_ + (level.f_46441_.nextDouble() - 0.5) * 0.8);

               CustomParticleGroup.CustomParticleGroupMember chip = craterChips.addParticleWithProperties(relPos);
               chip.setParticleType(new BlockParticleOption(ParticleTypes.f_123794_, state));
               chip.setVelocity(new Vec3(
                       (level.f_46441_.nextDouble() - 0.5) * 0.4,
                       0.1 + level.f_46441_.nextDouble() * 0.3,
                       (level.f_46441_.nextDouble() - 0.5) * 0.4));
               // Each chip lives 15 to 29 ticks.
               chip.setLifetime(15 + level.f_46441_.nextInt(15));
            }
         }
         ModNetworking.INSTANCE.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                 center.m_123341_() + 0.5, center.m_123342_() + 0.5, center.m_123343_() + 0.5, 64, level.m_46472_())),
                 new ParticleGroupPacket(craterChips));
      }

      // The cylinder is scanned a second time, after the chip packet is sent.
      List<BlockPos> crackPositions = collectBlockPositionsInCylinder(level, center, radius, 2);
      for (BlockPos pos : crackPositions) {
         BlockState state = level.m_8055_(pos);
         if (!state.m_60795_()) {
            level.m_46796_(2001, pos, Block.m_49956_(state));
         }
      }

      level.m_8767_(ParticleTypes.f_123813_,
              center.m_123341_() + 0.5, center.m_123342_() + 0.5, center.m_123343_() + 0.5,
              1, 0, 0, 0, 0);

      // The burst scales with radius: radius 4 gives 20 particles spread 2 blocks each way
      // horizontally.
      level.m_8767_(ParticleTypes.f_123755_,
              center.m_123341_() + 0.5, center.m_123342_() + 1.0, center.m_123343_() + 0.5,
              radius * 5, radius * 0.5, 0.5, radius * 0.5, 0.05);
   }

   /**
    * Map to track when each player should next spawn environmental particles
    */
   private static final Map<UUID, Integer> NEXT_PARTICLE_SPAWN = new ConcurrentHashMap<>();

   /**
    * Random instance for particle generation
    */
   private static final Random PARTICLE_RANDOM = new Random();

   /**
    * Checks if a player should spawn environmental particles this tick
    *
    * @param playerId The player's UUID
    * @param currentTick The current game tick
    * @return True if particles should be spawned
    */
   public static boolean shouldSpawnEnvironmentalParticle(UUID playerId, int currentTick) {
      // The first call for a player only schedules a spawn and returns false. That keeps every
      // player from getting particles on the tick they are first seen.
      Integer nextSpawnTick = NEXT_PARTICLE_SPAWN.get(playerId);

      if (nextSpawnTick == null) {
         scheduleNextEnvironmentalParticle(playerId, currentTick);
         return false;
      }

      // This stays true on every later tick until the caller calls
      // scheduleNextEnvironmentalParticle again. Spawning without rescheduling would fire on every
      // tick.
      return currentTick >= nextSpawnTick;
   }

   /**
    * Schedules the next environmental particle spawn for a player
    *
    * @param playerId The player's UUID
    * @param currentTick The current game tick
    */
   public static void scheduleNextEnvironmentalParticle(UUID playerId, int currentTick) {
      // Random interval between MIN_SPAWN_INTERVAL and MAX_SPAWN_INTERVAL
      int randomInterval = MIN_SPAWN_INTERVAL + PARTICLE_RANDOM.nextInt(MAX_SPAWN_INTERVAL - MIN_SPAWN_INTERVAL + 1);
      NEXT_PARTICLE_SPAWN.put(playerId, currentTick + randomInterval);
   }

   /**
    * Creates environmental particles that fall gracefully around the player
    * and plays a quiet ambient sound.
    *
    * @param player The player for whom to spawn particles
    * @param particleType The type of particle to spawn
    */
   public static void spawnEnvironmentalParticle(Player player, ParticleOptions particleType) {
      ServerLevel serverLevel = MethodCreationFactory.getServerLevel(player);
      if (serverLevel == null) return;

      Vec3 playerPos = player.m_20182_();

      // Each call spawns 2 or 3 particles.
      int particleCount = MIN_PARTICLE_COUNT + PARTICLE_RANDOM.nextInt(MAX_PARTICLE_COUNT - MIN_PARTICLE_COUNT + 1);

      CustomParticleGroup group = new CustomParticleGroup(particleType, playerPos);

      // The group and every member get 40 ticks of life, matching the final phase length set
      // below.
      group.setLifetime(40);

      for (int i = 0; i < particleCount; i++) {
         double angle = PARTICLE_RANDOM.nextDouble() * 2 * Math.PI;
         double distance = PARTICLE_RANDOM.nextDouble() * PARTICLE_SPAWN_RADIUS;

         double x = Math.cos(angle) * distance;
         double z = Math.sin(angle) * distance;
         // Height is relative to the group origin at the player's position. It runs from the
         // player's eye height plus 0.5 up to plus 1.5.
         double y = player.m_20192_() + 0.5 + (PARTICLE_RANDOM.nextDouble() * 1.0);
         CustomParticleGroup.CustomParticleGroupMember member = group.addParticleWithProperties(new Vec3(x, y, z));
         double xVelocity = (PARTICLE_RANDOM.nextDouble() - 0.5) * 0.02;
         // The downward speed is 0.05 to 0.08 per tick, with a sideways drift of at most ±0.01.
         double yVelocity = -0.05 - (PARTICLE_RANDOM.nextDouble() * 0.03);
         double zVelocity = (PARTICLE_RANDOM.nextDouble() - 0.5) * 0.02;
         member.setVelocity(new Vec3(xVelocity, yVelocity, zVelocity));
         member.setLifetime(40);
         member.setFadeIn(5);
         member.setFadeOut(10);
         member.setRotation(0.05F);
         member.setPhaseDurations(0, 0, 40);
      }
      // The packet goes only to this player, so other players do not see these particles.
      ModNetworking.INSTANCE.send(PacketDistributor.PLAYER.with(() -> (ServerPlayer)player), new ParticleGroupPacket(group));
      float randomVolume = 0.1F + PARTICLE_RANDOM.nextFloat() * 0.3F;
      float randomPitch = 1.0F + PARTICLE_RANDOM.nextFloat() * 1.0F;
      MethodCreationFactory.playSound(player, SoundEvents.f_144243_, randomVolume, randomPitch);
   }

   /**
    * Cleans up environmental particle data for a player
    *
    * @param playerId The player's UUID
    */
   public static void cleanupEnvironmentalParticles(UUID playerId) {
      // Entries are never removed anywhere else. Without this call on player exit, the map keeps
      // one entry per player ever seen.
      NEXT_PARTICLE_SPAWN.remove(playerId);
   }
}

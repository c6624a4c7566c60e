package net.eltario.familiarsreimaginedapi.entity.custom;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;
import net.eltario.factory.MethodCreationFactory;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.SyncFamiliarPosition;
import net.eltario.familiarsreimaginedapi.familiars.util.interfaces.ISkinnableFamiliar;
import net.eltario.familiarsreimaginedapi.familiars.util.interfaces.ITunaOwnableFamiliar;
import net.eltario.familiarsreimaginedapi.familiars.util.interfaces.IUnlockableFamiliar;
import net.eltario.familiarsreimaginedapi.network.server.general.ServerFamiliarConfig;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.core.PlayState;
import software.bernie.geckolib3.core.builder.AnimationBuilder;
import software.bernie.geckolib3.core.controller.AnimationController;
import software.bernie.geckolib3.core.event.predicate.AnimationEvent;
import software.bernie.geckolib3.core.manager.AnimationData;
import software.bernie.geckolib3.core.manager.AnimationFactory;

/**
 * Subclasses supply animation names; position syncing, on by default, also drives immortality,
 * void protection, air, gravity and collision.
 */
public abstract class BaseFamiliarEntity extends TamableAnimal implements IAnimatable,
        ITunaOwnableFamiliar, IUnlockableFamiliar, ISkinnableFamiliar {

    // Data accessors for synchronized data
    private static final EntityDataAccessor<Optional<UUID>>
            OWNER_UUID = SynchedEntityData.m_135353_(BaseFamiliarEntity.class,
            EntityDataSerializers.f_135041_);

    private static final EntityDataAccessor<Boolean>
            IS_UNLOCKED = SynchedEntityData.m_135353_(BaseFamiliarEntity.class,
            EntityDataSerializers.f_135035_);

    private static final EntityDataAccessor<Integer> SKIN_INDEX =
            SynchedEntityData.m_135353_(BaseFamiliarEntity.class, EntityDataSerializers.f_135028_);

    private final AnimationFactory factory = new AnimationFactory(this);

    // Keeps track of whether entity is rendered in inventory mode
    private boolean inInventoryMode = false;

    /**
     * Gets the name of the idle animation for this familiar
     * Each subclass should override this to provide its specific idle animation
     */
    public abstract String getIdleAnimationName();

    /**
     * Gets the name of the moving animation for this familiar
     * Each subclass should override this to provide its specific walking animation
     */
    protected abstract String getMovingAnimationName();

    /**
     * Indicates if this familiar should have special coordinate syncing with its owner
     * Default implementation returns true, override to return false for regular familiars
     */
    protected boolean shouldSyncPosition() {
        return true;
    }

    /**
     * Indicates if this familiar should be protected from void damage
     * Default implementation uses the same value as shouldSyncPosition
     * Override this method when you want void protection but not coordinate syncing
     */
    protected boolean shouldProtectFromVoidDamage() {
        return shouldSyncPosition();
    }

    /**
     * X offset for positioning relative to owner (if position syncing is enabled)
     */
    protected double getXOffset() {
        return -1.0;
    }

    /**
     * Y offset for positioning relative to owner (if position syncing is enabled)
     */
    protected double getYOffset() {
        return 1.3;
    }

    /**
     * Z offset for positioning relative to owner (if position syncing is enabled)
     */
    protected double getZOffset() {
        return 1.3;
    }

    /**
     * Get the custom ambient sound for this familiar
     * Override this in subclasses to provide custom sounds
     */
    protected SoundEvent getCustomAmbientSound() {
        return SoundEvents.f_12554_; // Default sound
    }

    /**
     * Get the custom hurt sound for this familiar
     * Override this in subclasses to provide custom sounds
     */
    protected SoundEvent getCustomHurtSound() {
        return SoundEvents.f_11915_; // Default sound
    }

    /**
     * Get the custom death sound for this familiar
     * Override this in subclasses to provide custom sounds
     */
    protected SoundEvent getCustomDeathSound() {
        return SoundEvents.f_11910_; // Default sound
    }

    /**
     * Sets the attributes for all familiars
     */
    public static AttributeSupplier setAttributes() {
        // Max health uses the attribute's default value here; the remaining attributes are all 1.0.
        return Animal.m_21552_()
                .m_22268_(Attributes.f_22276_, Attributes.f_22276_.m_22082_())
                .m_22268_(Attributes.f_22281_, 1.0)
                .m_22268_(Attributes.f_22283_, 1.0)
                .m_22268_(Attributes.f_22279_, 1.0)
                .m_22265_();
    }

    protected BaseFamiliarEntity(EntityType<? extends TamableAnimal> entityType, Level level) {
        super(entityType, level);
        // The check runs during construction, so a subclass override of shouldSyncPosition must
        // not read its own fields, which are still unset.
        if (shouldSyncPosition()) {
            m_20331_(true);                                                                            // Make the familiar invulnerable
            m_20242_(true);                                                                            // Make the familiar not affected by gravity
            m_20301_(Integer.MAX_VALUE);                                                               // Make the familiar not be affected by air
            // This flag is set together with invulnerability and no gravity for synced familiars
            // only.
            this.f_19794_ = true;
        }
    }

    // Maximum air supply
    @Override
    public int m_6062_() {
        // Synced familiars report unlimited air so they never drown while following the owner.
        return shouldSyncPosition() ? Integer.MAX_VALUE : super.m_6062_();
    }

    @Override
    public void m_20301_(int air) {
        // Any attempt to lower air on a synced familiar is replaced with the maximum, keeping it
        // from ever running out.
        if (shouldSyncPosition()) {
            super.m_20301_(Integer.MAX_VALUE);
        } else {
            super.m_20301_(air);
        }
    }

    @Override
    public void m_6075_() {
        super.m_6075_();
        if (shouldSyncPosition()) {
            // Air is topped up again each tick as a backstop against anything that lowers it.
            m_20301_(Integer.MAX_VALUE);
        }
    }

    // Register GeckoLib animation controllers
    @Override
    public void registerControllers(AnimationData data) {
        data.addAnimationController(new AnimationController<>(this, "controller", 0, this::predicate));
    }

    @Override
    public software.bernie.geckolib3.core.manager.AnimationFactory getFactory() {
        return this.factory;
    }

    // Animation state control
    public <E extends IAnimatable> PlayState predicate(AnimationEvent<E> event) {
        // Don't animate if in inventory mode
        if (this.isInInventoryMode()) {
            // An empty animation plus STOP freezes the model while it is shown in inventory mode.
            event.getController().setAnimation(new AnimationBuilder());
            return PlayState.STOP;
        }

        // Animation logic based on movement
        if (event.isMoving()) {
            event.getController().setAnimation(new AnimationBuilder().addAnimation(getMovingAnimationName(), true));
            return PlayState.CONTINUE;
        }

        // Default idle animation for when familiar is standing still
        event.getController().setAnimation(new AnimationBuilder().addAnimation(getIdleAnimationName(), true));
        return PlayState.CONTINUE;
    }

    /**
     * Sets whether the familiar is being rendered in inventory mode
     * When true, animations won't play
     */
    public void setInInventoryMode(boolean inInventory) {
        this.inInventoryMode = inInventory;
    }

    /**
     * Checks if the familiar is currently being rendered in inventory mode
     */
    public boolean isInInventoryMode() {
        return this.inInventoryMode;
    }

    /**
     * Gets the volume for ambient sounds (0.0 to 1.0)
     * Override this in subclasses to customize volume
     */
    protected float getAmbientSoundVolume() {
        return 0.3F;
    }

    /**
     * Gets the pitch for ambient sounds
     * Override this in subclasses to customize pitch
     */
    protected float getAmbientSoundPitch() {
        return 1.0F;
    }

    /**
     * Gets the chance that the ambient sound will play when m_7515_ is called
     * Higher values mean sounds play less frequently (e.g. 5 = 1/5 chance)
     * Override this in subclasses to customize frequency
     */
    protected int getAmbientSoundFrequency() {
        return 4; // Default 4 means 1/4 chance to play
    }

   //Minecraft Method Hooks
    /**
     * Controls what hurt sound plays when the familiar is hit
     */
    @Override
    protected SoundEvent m_7975_(DamageSource damageSource) {
        // Sounds are muted only when the owner is a player with sounds disabled; with no owner the
        // hurt sound still plays.
        if (this.m_142480_() instanceof Player owner) {
            if (!ServerFamiliarConfig.areSoundsEnabled(owner.m_142081_())) {
                return null;
            }
        }
        return getCustomHurtSound();
    }

    /**
     * Controls what death sound plays when the familiar dies
     */
    @Override
    protected SoundEvent m_5592_() {
        if (this.m_142480_() instanceof Player owner) {
            if (!ServerFamiliarConfig.areSoundsEnabled(owner.m_142081_())) {
                return null;
            }
        }
        return getCustomDeathSound();
    }

    /**
     * Handles ambient sounds with a pseudo chance system
     * Only plays the sound occasionally based on the configured frequency
     */
    @Override
    protected SoundEvent m_7515_() {
        // Check if sounds are enabled in config
        Player owner = (Player)this.m_142480_();
        // Unlike hurt and death, the ambient sound needs an owner; with none it is silent.
        if (owner == null || !ServerFamiliarConfig.areSoundsEnabled(owner.m_142081_())) {
            return null;
        }
        // With the default frequency 4, nextInt returns 0 one time in four, so the sound plays
        // about 25% of the time. The frequency must be positive, or nextInt throws.
        if (this.f_19796_.nextInt(getAmbientSoundFrequency()) != 0) {
            return null;
        }
        return getCustomAmbientSound();
    }

    /**
     * Plays ambient sound if available
     */
    @Override
    public void m_8032_() {
        SoundEvent soundEvent = this.m_7515_();
        if (soundEvent != null) {
            Player owner = (Player)this.m_142480_();
            if (owner != null) {
                // The sound is played through the owner rather than at the entity, and only when
                // both a sound and an owner exist.
                MethodCreationFactory.playSound(owner, soundEvent,
                        getAmbientSoundVolume(), getAmbientSoundPitch());
            }
        }
    }

    /**
     * Determines if this familiar should be immortal
     * Uses the shouldSyncPosition method to determine immortality
     */
    protected boolean shouldBeImmortal() {
        return shouldSyncPosition();
    }

    /**
     * Prevents damage for immortal familiars
     * Uses shouldBeImmortal to determine immunity and shouldProtectFromVoidDamage for void protection
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Immortal familiars ignore every damage source; the void check below only matters for
        // mortal ones.
        if (shouldBeImmortal()) {
            return false;
        }
        // Handle void damage protection
        if (source == DamageSource.f_19317_ && shouldProtectFromVoidDamage()) { // DamageSource.OUT_OF_WORLD
            return false;
        }
        return super.m_6469_(source, amount);
    }

    /**
     * Prevents fall damage for immortal familiars
     */
    @Override
    public boolean m_142535_(float distance, float damageMultiplier, DamageSource source) {
        // The diagnostic print runs on the server side only, so the client logs nothing.
        if (!this.f_19853_.f_46443_) {
            System.out.println("[BaseFamiliarEntity] causeFallDamage: fallDistance=" + distance + ", shouldSyncPosition=" + shouldSyncPosition() + ", shouldBeImmortal=" + shouldBeImmortal() + ", entity=" + this.m_6095_().getRegistryName());
        }
        if (shouldBeImmortal()) {
            return false;
        }
        return super.m_142535_(distance, damageMultiplier, source);
    }

    /**
     * Keeps position-synced familiars placed relative to their owner
     * Discards the familiar when it has no owner
     */
    @Override
    public void m_8119_() {
        super.m_8119_();

        // The cast assumes any owner is a Player; a non-player owner would throw here.
        Player owner = (Player)m_142480_();
        if (owner != null) {
            if (shouldSyncPosition()) {
                SyncFamiliarPosition syncPosition = new SyncFamiliarPosition();
                syncPosition.updatePositionRelativeToPlayer(this, owner, getXOffset(), getYOffset(), getZOffset());
                // A synced familiar that is riding something is dismounted each tick so the offset
                // placement stays in control.
                if (m_20159_()) {
                    m_20201_().m_19877_();
                }
            }
        } else {
            // A familiar with no owner is removed on its next tick, so one must be set before it
            // is ticked.
            m_146870_();
        }
    }

    // Position-synced familiars can't be picked, pushed or collided with
    public boolean m_6087_() {
        // Synced familiars can't be picked, pushed or collided with, so they don't block the owner
        // they follow.
        return !shouldSyncPosition();
    }

    @Override
    public boolean m_6094_() {
        return !shouldSyncPosition();
    }

    @Override
    public boolean m_5829_() {
        return !shouldSyncPosition();
    }

    /**
     * Gets the owner UUID from the ITunaOwnableFamiliar interface
     */
    @Override
    public UUID getFamOwnerUUID() {
        Optional<UUID> uuidOpt = this.f_19804_.m_135370_(OWNER_UUID);
        // An empty owner UUID is filled with a random one and stored, so later calls return the
        // same value.
        return uuidOpt.orElseGet(() -> {
            UUID newUUID = UUID.randomUUID();
            setFamOwnerUUID(newUUID);
            return newUUID;
        });
    }

    /**
     * Sets the owner UUID from the ITunaOwnableFamiliar interface
     */
    @Override
    public void setFamOwnerUUID(UUID ownerUUID) {
        // A null UUID is replaced with a random one, so this field is never cleared back to empty.
        this.f_19804_.m_135381_(OWNER_UUID, Optional.ofNullable(ownerUUID != null ? ownerUUID : UUID.randomUUID()));
    }

    /**
     * Gets the unlocked status from the IUnlockableFamiliar interface
     */
    @Override
    public boolean isUnlocked() {
        return this.f_19804_.m_135370_(IS_UNLOCKED);
    }

    /**
     * Sets the unlocked status from the IUnlockableFamiliar interface
     */
    @Override
    public void setUnlocked(boolean unlocked) {
        this.f_19804_.m_135381_(IS_UNLOCKED, unlocked);
    }

    /**
     * Gets the skin index from the ISkinnableFamiliar interface
     */
    @Override
    public int getSkinIndex() {
        return this.f_19804_.m_135370_(SKIN_INDEX);
    }

    /**
     * Sets the skin index from the ISkinnableFamiliar interface
     */
    @Override
    public void setSkinIndex(int index) {
        this.f_19804_.m_135381_(SKIN_INDEX, index);
    }

    /**
     * Initialize the synchronized entity data
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        // The owner defaults to empty, the familiar starts locked, and the skin index starts at 0.
        this.f_19804_.m_135372_(OWNER_UUID, Optional.empty());
        this.f_19804_.m_135372_(IS_UNLOCKED, false);
        this.f_19804_.m_135372_(SKIN_INDEX, 0);
    }

    /**
     * Save familiar data to NBT
     */
    @Override
    public void m_7380_(CompoundTag compound) {
        super.m_7380_(compound);
        // This saves the tamable owner UUID, not the synced familiar-owner field, which is not
        // written to NBT.
        if (this.m_142504_() != null) {
            compound.m_128362_("ownerUUID", this.m_142504_());
        }
        compound.m_128379_("isUnlocked", isUnlocked());
        compound.m_128405_("skinIndex", getSkinIndex());
    }

    /**
     * Load familiar data from NBT
     */
    @Override
    public void m_7378_(CompoundTag compound) {
        super.m_7378_(compound);
        if (compound.m_128403_("ownerUUID")) {
            // Loading restores the tamable owner; the synced familiar UUID stays empty until first
            // read.
            m_21816_(compound.m_128342_("ownerUUID"));
        }
        // Missing keys read as false and 0, so old saves load locked with the first skin.
        setUnlocked(compound.m_128471_("isUnlocked"));
        setSkinIndex(compound.m_128451_("skinIndex"));
    }

    /**
     * Network packet to spawn entity
     */
    @Override
    public Packet<?> m_5654_() {
        // The Forge spawning packet is used so clients can build this custom entity type.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * Disable breeding capability for things
     */
    @Override
    public boolean m_6072_() {
        // Returning false and a null offspring together keep familiars from breeding.
        return false;
    }

    /**
     * Disable Offspring
     */
    @Nullable
    @Override
    public AgeableMob m_142606_(ServerLevel level, AgeableMob parent) {
        return null;
    }
}

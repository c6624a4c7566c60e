// Stand-in for Minecraft 1.18.2 (entities, area B): written from how this mod calls it.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import standin.Host;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Keeps a living entity's health, attribute map, mob effects and equipment, and sends damage
 * through attack and hurt events, then knockback, a sound and, at zero health, death with drops.
 * Ticking counts effects down and thaws frost, and mobs act in aiStep. It does much less than
 * Minecraft's class; the gaps below are the ones checked.
 */
public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private boolean dead;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;

    public float f_20883_;

    public float f_20884_;

    public float f_20885_;

    public float f_20886_;

    public float f_20900_;

    public float f_20902_;

    public int f_20923_;

    public int f_20924_;

    public int f_20925_;

    protected LivingEntity() {
        this(null, null);
    }

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = type == null ? null : type.attributes();
        this.attributes = new AttributeMap(supplier != null ? supplier : defaultAttributes().m_22265_());
        this.health = m_21233_();
    }

    /** Host-side: the attributes of an entity whose type brings none of its own. */
    protected AttributeSupplier.Builder defaultAttributes() {
        return livingAttributes();
    }

    /** Host-side: the attributes every living entity has. */
    protected static AttributeSupplier.Builder livingAttributes() {
        return new AttributeSupplier.Builder()
                .add(Attributes.f_22276_)
                .add(Attributes.f_22278_)
                .add(Attributes.f_22279_)
                .add(Attributes.f_22284_)
                .add(Attributes.f_22285_);
    }

    // Attributes and health

    public AttributeInstance m_21051_(Attribute p0) {
        return attributes.getInstance(p0);
    }

    public double m_21133_(Attribute p0) {
        AttributeInstance instance = attributes.getInstance(p0);
        if (instance == null) {
            throw new IllegalArgumentException("Can't find attribute " + p0.getRegistryName() + " on " + this);
        }
        return instance.getValue();
    }

    public float m_21223_() {
        return health;
    }

    public float m_21233_() {
        AttributeInstance maxHealth = attributes.getInstance(Attributes.f_22276_);
        return maxHealth == null ? 20.0F : (float) maxHealth.getValue();
    }

    public void m_21153_(float p0) {
        health = Math.max(0.0F, Math.min(p0, m_21233_()));
    }

    public void m_5634_(float p0) {
        // Posts no LivingHealEvent, unlike Minecraft with Forge, where a listener can change or
        // cancel the amount healed.
        if (m_21223_() > 0.0F) {
            m_21153_(m_21223_() + p0);
        }
    }

    @Override
    public boolean m_6084_() {
        return super.m_6084_() && !dead && health > 0.0F;
    }

    public Random m_21187_() {
        return f_19796_;
    }

    public boolean m_6162_() {
        return false;
    }

    // Combat

    public boolean m_6469_(DamageSource p0, float p1) {
        if (isInvulnerableTo(p0) || m_146910_() || dead || health <= 0.0F) {
            return false;
        }
        if (f_19853_ != null && f_19853_.f_46443_) {
            return false;
        }
        LivingAttackEvent attack = new LivingAttackEvent(this, p0, p1);
        Host.FORGE_BUS.post(attack);
        if (attack.isCanceled()) {
            return false;
        }
        LivingHurtEvent hurt = new LivingHurtEvent(this, p0, p1);
        Host.FORGE_BUS.post(hurt);
        if (hurt.isCanceled()) {
            return false;
        }
        if (p0.m_7639_() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            lastHurtByMobTimestamp = f_19797_;
            attacker.lastHurtMob = this;
            attacker.lastHurtMobTimestamp = attacker.f_19797_;
        }
        // The amount lands in full, unlike Minecraft, where armor, resistance and absorption
        // reduce it and an invulnerability window after a hit blocks the next one.
        float amount = hurt.getAmount();
        if (amount > 0.0F) {
            m_21153_(health - amount);
        }
        Entity source = p0.m_7639_();
        if (source != null) {
            knockback(0.4D, source.m_20185_() - m_20185_(), source.m_20189_() - m_20189_());
        }
        playSound(m_7975_(p0));
        if (health <= 0.0F) {
            die(p0);
        }
        return true;
    }

    /** Death: LivingDeathEvent (cancel keeps the entity alive), the drops and LivingDropsEvent, then removal. */
    protected void die(DamageSource source) {
        if (dead) {
            return;
        }
        LivingDeathEvent death = new LivingDeathEvent(this, source);
        Host.FORGE_BUS.post(death);
        if (death.isCanceled()) {
            if (health <= 0.0F) {
                health = Math.min(1.0F, m_21233_());
            }
            return;
        }
        dead = true;
        health = 0.0F;
        playSound(m_5592_());
        if (f_19853_ != null && !f_19853_.f_46443_) {
            List<ItemStack> stacks = new ArrayList<>();
            collectDrops(stacks);
            List<ItemEntity> drops = new ArrayList<>();
            for (ItemStack stack : stacks) {
                drops.add(new ItemEntity(f_19853_, m_20185_(), m_20186_(), m_20189_(), stack));
            }
            // The looting level passed is always 0, unlike Minecraft, which passes the killer's
            // looting level.
            LivingDropsEvent dropsEvent = new LivingDropsEvent(this, source, drops, 0, lastHurtByMob instanceof Player);
            Host.FORGE_BUS.post(dropsEvent);
            if (!dropsEvent.isCanceled()) {
                for (ItemEntity drop : drops) {
                    f_19853_.m_7967_(drop);
                }
            }
        }
        // The entity is removed at once, unlike Minecraft, which keeps it through a 20-tick death
        // animation before removal.
        if (!(this instanceof Player)) {
            m_142687_(Entity.RemovalReason.DISCARDED);
        }
    }

    /** Host-side: what the entity drops on death (the player: its inventory). */
    protected void collectDrops(List<ItemStack> drops) {
    }

    /** Host-side: a dead player comes back with full health, no effects, fire or frost. */
    protected void revive() {
        for (MobEffect effect : new ArrayList<>(activeEffects.keySet())) {
            m_21195_(effect);
        }
        dead = false;
        health = m_21233_();
        m_20095_();
        m_146917_(0);
        f_19789_ = 0.0F;
        m_20334_(0.0D, 0.0D, 0.0D);
    }

    @Override
    public boolean m_142535_(float p0, float p1, DamageSource p2) {
        // Jump boost does not lower the damage and no LivingFallEvent is posted, unlike Minecraft
        // with Forge; a 10-block fall with multiplier 1 gives ceil(7) = 7.
        int damage = (int) Math.ceil((p0 - 3.0F) * p1);
        if (damage <= 0) {
            return false;
        }
        m_6469_(p2, damage);
        return true;
    }

    /** Pushes the entity away along (ratioX, ratioZ); LivingKnockBackEvent may change or cancel it. */
    void knockback(double strength, double ratioX, double ratioZ) {
        LivingKnockBackEvent event = new LivingKnockBackEvent(this, (float) strength, ratioX, ratioZ);
        Host.FORGE_BUS.post(event);
        if (event.isCanceled()) {
            return;
        }
        // Knockback resistance is ignored and vertical motion is kept as is, unlike Minecraft,
        // which scales strength by one minus the resistance and lifts an entity that is on the
        // ground.
        double power = event.getStrength();
        double length = Math.sqrt(ratioX * ratioX + ratioZ * ratioZ);
        if (power <= 0.0D || length == 0.0D) {
            return;
        }
        f_19812_ = true;
        double motionX = m_20184_().f_82479_;
        double motionY = m_20184_().f_82480_;
        double motionZ = m_20184_().f_82481_;
        m_20334_(motionX / 2.0D - ratioX / length * power, motionY, motionZ / 2.0D - ratioZ / length * power);
    }

    @Override
    void burn() {
        m_6469_(DamageSource.f_19305_, 1.0F);
    }

    public LivingEntity m_142581_() {
        return lastHurtByMob;
    }

    public int m_21213_() {
        return lastHurtByMobTimestamp;
    }

    public LivingEntity m_21214_() {
        return lastHurtMob;
    }

    public int m_21215_() {
        return lastHurtMobTimestamp;
    }

    // Sounds

    protected SoundEvent m_7975_(DamageSource p0) {
        return null;
    }

    protected SoundEvent m_5592_() {
        return null;
    }

    /** Plays a sound at the entity, for whoever is near. */
    void playSound(SoundEvent sound) {
        if (sound != null && f_19853_ != null) {
            f_19853_.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), sound, SoundSource.NEUTRAL, 1.0F, 1.0F);
        }
    }

    // Effects

    public boolean m_7292_(MobEffectInstance p0) {
        MobEffect effect = p0.m_19544_();
        MobEffectInstance old = activeEffects.get(effect);
        if (old == null) {
            activeEffects.put(effect, p0);
            effect.m_6385_(this, attributes, p0.m_19564_());
            return true;
        }
        if (p0.m_19564_() > old.m_19564_() || p0.m_19564_() == old.m_19564_() && p0.m_19557_() > old.m_19557_()) {
            effect.m_6386_(this, attributes, old.m_19564_());
            activeEffects.put(effect, p0);
            effect.m_6385_(this, attributes, p0.m_19564_());
            return true;
        }
        return false;
    }

    public boolean m_21023_(MobEffect p0) {
        return activeEffects.containsKey(p0);
    }

    public MobEffectInstance m_21124_(MobEffect p0) {
        return activeEffects.get(p0);
    }

    public boolean m_21195_(MobEffect p0) {
        MobEffectInstance removed = activeEffects.remove(p0);
        if (removed == null) {
            return false;
        }
        p0.m_6386_(this, attributes, removed.m_19564_());
        return true;
    }

    public List<MobEffectInstance> m_21220_() {
        return new ArrayList<>(activeEffects.values());
    }

    /** Host-side: the client's copy of a player carries the effects of the server's (the game sends a player its own). */
    public void mirrorEffects(LivingEntity from) {
        activeEffects.clear();
        activeEffects.putAll(from.activeEffects);
    }

    /** Runs each effect's hook when it asks to, counts its time down and ends it at zero. */
    private void tickEffects() {
        for (MobEffectInstance instance : new ArrayList<>(activeEffects.values())) {
            MobEffect effect = instance.m_19544_();
            int duration = instance.m_19557_();
            int amplifier = instance.m_19564_();
            if (effect.m_6584_(duration, amplifier)) {
                effect.m_6742_(this, amplifier);
            }
            if (activeEffects.get(effect) != instance) {
                continue;
            }
            if (duration <= 1) {
                activeEffects.remove(effect);
                effect.m_6386_(this, attributes, amplifier);
            } else {
                activeEffects.put(effect, new MobEffectInstance(effect, duration - 1, amplifier, instance.m_19571_(), instance.m_19572_()));
            }
        }
    }

    // Equipment

    public ItemStack m_6844_(EquipmentSlot p0) {
        return equipment.getOrDefault(p0, ItemStack.f_41583_);
    }

    public void m_8061_(EquipmentSlot p0, ItemStack p1) {
        equipment.put(p0, p1 == null ? ItemStack.f_41583_ : p1);
    }

    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    public ItemStack m_21206_() {
        // The off-hand is always empty here, unlike Minecraft, which returns the item in the
        // off-hand slot.
        return ItemStack.f_41583_;
    }

    // Size and rotation

    public float getEyeHeightAccess(Pose p0, EntityDimensions p1) {
        return p1.f_20378_ * 0.85F;
    }

    @Override
    float eyeHeightFor(Pose pose, EntityDimensions size) {
        return getEyeHeightAccess(pose, size);
    }

    @Override
    public float m_6080_() {
        return f_20885_;
    }

    // Ticking

    /** Host-side: jumps off the ground (posts LivingJumpEvent); the entity lands where it left. */
    public void jump() {
        leaveGround(0.42D);
        Host.FORGE_BUS.post(new LivingEvent.LivingJumpEvent(this));
    }

    @Override
    public void m_8119_() {
        LivingEvent.LivingUpdateEvent event = new LivingEvent.LivingUpdateEvent(this);
        Host.FORGE_BUS.post(event);
        if (event.isCanceled()) {
            return;
        }
        super.m_8119_();
        if (!dead && !m_146910_() && f_19853_ != null && !f_19853_.f_46443_) {
            aiStep();
        }
    }

    /** The entity's own doings after it moved: mobs run their goals here. */
    void aiStep() {
    }

    @Override
    public void m_6075_() {
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        super.m_6075_();
        if (m_146910_() || dead) {
            return;
        }
        if (health > m_21233_()) {
            health = m_21233_();
        }
        tickEffects();
        int frozen = m_146888_();
        if (frozen > 0) {
            if (frozen >= m_146891_() && f_19797_ % 40 == 0) {
                m_6469_(DamageSource.f_146701_, 1.0F);
            }
            m_146917_(Math.max(0, m_146888_() - 2));
        }
    }

    // Saving

    @Override
    public void m_7380_(CompoundTag p0) {
        super.m_7380_(p0);
        p0.m_128350_("Health", health);
        if (!activeEffects.isEmpty()) {
            ListTag effects = new ListTag();
            for (MobEffectInstance instance : activeEffects.values()) {
                ResourceLocation id = instance.m_19544_().getRegistryName();
                if (id == null) {
                    continue;
                }
                CompoundTag effect = new CompoundTag();
                effect.m_128359_("Id", id.toString());
                effect.m_128405_("Duration", instance.m_19557_());
                effect.m_128405_("Amplifier", instance.m_19564_());
                effect.m_128379_("Ambient", instance.m_19571_());
                effect.m_128379_("ShowParticles", instance.m_19572_());
                effects.add(effect);
            }
            p0.m_128365_("ActiveEffects", effects);
        }
    }

    @Override
    public void m_7378_(CompoundTag p0) {
        super.m_7378_(p0);
        if (p0.m_128441_("Health")) {
            health = Math.max(0.0F, p0.m_128457_("Health"));
        }
        if (p0.m_128441_("ActiveEffects")) {
            ListTag effects = p0.m_128437_("ActiveEffects", 10);
            for (int i = 0; i < effects.size(); i++) {
                CompoundTag effect = effects.m_128728_(i);
                MobEffect type = Registry.f_122823_.m_7745_(new ResourceLocation(effect.m_128461_("Id")));
                if (type != null) {
                    m_7292_(new MobEffectInstance(type, effect.m_128451_("Duration"), effect.m_128451_("Amplifier"),
                            effect.m_128471_("Ambient"), effect.m_128471_("ShowParticles")));
                }
            }
        }
    }
}

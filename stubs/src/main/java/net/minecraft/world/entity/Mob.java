// Stand-in for Minecraft 1.18.2 (entities, area B): written from how this mod calls it.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import standin.Host;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Mob attributes here carry only follow range on top of the living set, while vanilla also adds
 * attack knockback.
 */
public abstract class Mob extends LivingEntity {
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private final LookControl lookControl;
    private final MoveControl moveControl;
    private final PathNavigation navigation;
    private LivingEntity target;
    private boolean noAi;
    private boolean persistenceRequired;
    private int ambientSoundTime;

    public GoalSelector f_21345_;

    public GoalSelector f_21346_;

    protected Mob() {
        this(null, null);
    }

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21345_ = new GoalSelector();
        this.f_21346_ = new GoalSelector();
        this.lookControl = new LookControl(this);
        this.moveControl = new MoveControl(this);
        this.navigation = new PathNavigation(this);
        if (level != null && !level.f_46443_) {
            m_8099_();
        }
    }

    protected void m_8099_() {
    }

    public static AttributeSupplier.Builder m_21552_() {
        return livingAttributes().m_22268_(Attributes.f_22277_, 16.0D);
    }

    @Override
    protected AttributeSupplier.Builder defaultAttributes() {
        return m_21552_();
    }

    /**
     * Returns the group data untouched, while vanilla also adds a random follow-range bonus
     * modifier and may make the mob left-handed.
     */
    public SpawnGroupData m_6518_(ServerLevelAccessor p0, DifficultyInstance p1, MobSpawnType p2, SpawnGroupData p3, CompoundTag p4) {
        return p3;
    }

    // AI

    public LookControl m_21563_() {
        return lookControl;
    }

    public MoveControl m_21566_() {
        return moveControl;
    }

    public PathNavigation m_21573_() {
        return navigation;
    }

    public int m_8132_() {
        return 40;
    }

    public LivingEntity m_5448_() {
        return target;
    }

    public void m_6710_(LivingEntity p0) {
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(this, p0);
        Host.FORGE_BUS.post(event);
        if (event.isCanceled()) {
            return;
        }
        target = event.getNewTarget();
    }

    /**
     * Only living targets take damage here, by the attack damage attribute alone, while vanilla
     * hurts any entity and adds knockback and enchantment effects.
     */
    public boolean m_7327_(Entity p0) {
        float damage = (float) m_21133_(Attributes.f_22281_);
        return p0 instanceof LivingEntity living && living.m_6469_(DamageSource.m_19370_(this), damage);
    }

    public void m_21557_(boolean p0) {
        noAi = p0;
    }

    public void m_21530_() {
        persistenceRequired = true;
    }

    /**
     * Always false in this stub, while vanilla reports whether a leash holder is set.
     */
    public boolean m_21523_() {
        return false;
    }

    @Override
    void aiStep() {
        if (!noAi) {
            f_21346_.tick();
            f_21345_.tick();
            navigation.tick();
            moveControl.tick();
            lookControl.tick();
        }
    }

    // Sounds

    protected SoundEvent m_7515_() {
        return null;
    }

    public void m_8032_() {
        playSound(m_7515_());
    }

    @Override
    public void m_6075_() {
        super.m_6075_();
        if (m_6084_() && f_19853_ != null && !f_19853_.f_46443_ && f_19796_.nextInt(1000) < ambientSoundTime++) {
            ambientSoundTime = -80;
            m_8032_();
        }
    }

    // Equipment

    public void m_21409_(EquipmentSlot p0, float p1) {
        dropChances.put(p0, p1);
    }

    @Override
    protected void collectDrops(List<ItemStack> drops) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = m_6844_(slot);
            // Vanilla also needs a recent player hit unless the chance is above 1, and applies
            // looting and the vanishing curse.
            if (!stack.m_41619_() && dropChances.getOrDefault(slot, 0.085F) > f_19796_.nextFloat()) {
                drops.add(stack.m_41777_());
                m_8061_(slot, ItemStack.f_41583_);
            }
        }
    }

    // Saving

    @Override
    public void m_7380_(CompoundTag p0) {
        super.m_7380_(p0);
        p0.m_128379_("NoAI", noAi);
        p0.m_128379_("PersistenceRequired", persistenceRequired);
        // Vanilla writes ArmorItems, HandItems and their drop chances instead, and drop chances
        // are not saved here.
        CompoundTag equipment = new CompoundTag();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = m_6844_(slot);
            if (!stack.m_41619_()) {
                equipment.m_128365_(slot.name(), stack.m_41739_(new CompoundTag()));
            }
        }
        p0.m_128365_("Equipment", equipment);
    }

    @Override
    public void m_7378_(CompoundTag p0) {
        super.m_7378_(p0);
        noAi = p0.m_128471_("NoAI");
        persistenceRequired = p0.m_128471_("PersistenceRequired");
        if (p0.m_128441_("Equipment")) {
            CompoundTag equipment = p0.m_128469_("Equipment");
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                if (equipment.m_128441_(slot.name())) {
                    m_8061_(slot, ItemStack.m_41712_(equipment.m_128469_(slot.name())));
                }
            }
        }
    }
}

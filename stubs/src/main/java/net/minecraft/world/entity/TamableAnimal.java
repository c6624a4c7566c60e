// Stand-in for Minecraft 1.18.2 (entities, area B): written from how this mod calls it.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import java.util.UUID;

public abstract class TamableAnimal extends Animal {
    private UUID ownerUUID;
    private boolean tame;

    protected TamableAnimal(EntityType<? extends TamableAnimal> p0, Level p1) {
        super(p0, p1);
    }

    public UUID m_142504_() {
        return ownerUUID;
    }

    public void m_21816_(UUID p0) {
        ownerUUID = p0;
    }

    /** The owner, when it is a player in this entity's level. */
    public LivingEntity m_142480_() {
        UUID owner = m_142504_();
        return owner == null || f_19853_ == null ? null : f_19853_.m_46003_(owner);
    }

    public boolean m_21824_() {
        return tame;
    }

    public void m_21828_(Player p0) {
        tame = true;
        m_21816_(p0.m_142081_());
    }

    @Override
    public boolean m_7307_(Entity p0) {
        // Vanilla also counts anyone the owner is allied to as allied to a tame animal, while this
        // stub checks the owner alone.
        if (tame && p0 != null && p0 == m_142480_()) {
            return true;
        }
        return super.m_7307_(p0);
    }

    @Override
    public void m_7380_(CompoundTag p0) {
        super.m_7380_(p0);
        if (m_142504_() != null) {
            p0.m_128362_("Owner", m_142504_());
        }
    }

    @Override
    public void m_7378_(CompoundTag p0) {
        super.m_7378_(p0);
        if (p0.m_128403_("Owner")) {
            m_21816_(p0.m_128342_("Owner"));
            tame = true;
        }
    }
}

// Stand-in for Minecraft 1.18.2 (entities, area B): written from how this mod calls it.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import java.util.UUID;

public abstract class TamableAnimal extends Animal {
    protected TamableAnimal() {
    }

    public TamableAnimal(EntityType<? extends TamableAnimal> p0, Level p1) {
    }

    public boolean f_19794_;

    public LivingEntity m_142480_() {
        return null;
    }

    public UUID m_142504_() {
        return null;
    }

    public boolean m_142535_(float p0, float p1, DamageSource p2) {
        return false;
    }

    public AgeableMob m_142606_(ServerLevel p0, AgeableMob p1) {
        return null;
    }

    public void m_21816_(UUID p0) {
    }

    public boolean m_21824_() {
        return false;
    }

    public void m_21828_(Player p0) {
    }

    protected SoundEvent m_5592_() {
        return null;
    }

    public Packet<?> m_5654_() {
        return null;
    }

    public boolean m_5829_() {
        return false;
    }

    public boolean m_6072_() {
        return false;
    }

    public void m_6075_() {
    }

    public boolean m_6087_() {
        return false;
    }

    public boolean m_6094_() {
        return false;
    }

    public void m_7350_(EntityDataAccessor<?> p0) {
    }

    public void m_7378_(CompoundTag p0) {
    }

    public void m_7380_(CompoundTag p0) {
    }

    protected SoundEvent m_7515_() {
        return null;
    }

    protected SoundEvent m_7975_(DamageSource p0) {
        return null;
    }

    public void m_8032_() {
    }

    protected void m_8097_() {
    }

    protected void m_8099_() {
    }

    public void m_8119_() {
    }
}

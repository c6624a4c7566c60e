// Stand-in for Minecraft 1.18.2 (entities, area B): written from how this mod calls it.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import java.util.Random;

public abstract class LivingEntity extends Entity {
    protected LivingEntity() {
    }

    public float f_19793_;

    public float f_20883_;

    public float f_20884_;

    public float f_20885_;

    public float f_20886_;

    public float getEyeHeightAccess(Pose p0, EntityDimensions p1) {
        return 0.0F;
    }

    public boolean isAddedToWorld() {
        return false;
    }

    public AABB m_142469_() {
        return null;
    }

    public BlockPos m_142538_() {
        return null;
    }

    public LivingEntity m_142581_() {
        return null;
    }

    public int m_146888_() {
        return 0;
    }

    public int m_146891_() {
        return 0;
    }

    public boolean m_146910_() {
        return false;
    }

    public void m_146917_(int p0) {
    }

    public boolean m_20069_() {
        return false;
    }

    public String m_20078_() {
        return null;
    }

    public Pose m_20089_() {
        return null;
    }

    public int m_20094_() {
        return 0;
    }

    public void m_20095_() {
    }

    public boolean m_20096_() {
        return false;
    }

    public boolean m_20151_() {
        return false;
    }

    public boolean m_20160_() {
        return false;
    }

    public Vec3 m_20184_() {
        return null;
    }

    public Entity m_20202_() {
        return null;
    }

    public void m_20242_(boolean p0) {
    }

    public void m_20254_(int p0) {
    }

    public double m_20280_(LivingEntity p0) {
        return 0.0D;
    }

    public void m_20301_(int p0) {
    }

    public void m_20331_(boolean p0) {
    }

    public void m_20340_(boolean p0) {
    }

    public AttributeInstance m_21051_(Attribute p0) {
        return null;
    }

    public double m_21133_(Attribute p0) {
        return 0.0D;
    }

    public void m_21153_(float p0) {
    }

    public Random m_21187_() {
        return null;
    }

    public float m_21223_() {
        return 0.0F;
    }

    public float m_21233_() {
        return 0.0F;
    }

    public boolean m_6060_() {
        return false;
    }

    public int m_6062_() {
        return 0;
    }

    public boolean m_6162_() {
        return false;
    }

    public boolean m_6469_(DamageSource p0, float p1) {
        return false;
    }

    public void m_6593_(TextComponent p0) {
    }

    public EntityDimensions m_6972_(Pose p0) {
        return null;
    }

    public void m_7292_(MobEffectInstance p0) {
    }
}

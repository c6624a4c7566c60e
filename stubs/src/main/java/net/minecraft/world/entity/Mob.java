// Stand-in for Minecraft 1.18.2 (entities, area B): written from how this mod calls it.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

public abstract class Mob extends LivingEntity {
    protected Mob() {
    }

    public GoalSelector f_21345_;

    public GoalSelector f_21346_;

    public void m_142687_(Entity.RemovalReason p0) {
    }

    public double m_20270_(Player p0) {
        return 0.0D;
    }

    public void m_21409_(EquipmentSlot p0, float p1) {
    }

    public boolean m_21523_() {
        return false;
    }

    public void m_21530_() {
    }

    public static AttributeSupplier.Builder m_21552_() {
        return null;
    }

    public void m_21557_(boolean p0) {
    }

    public LookControl m_21563_() {
        return null;
    }

    public MoveControl m_21566_() {
        return null;
    }

    public PathNavigation m_21573_() {
        return null;
    }

    public LivingEntity m_5448_() {
        return null;
    }

    public void m_6021_(double p0, double p1, double p2) {
    }

    public void m_6478_(MoverType p0, Vec3 p1) {
    }

    public SpawnGroupData m_6518_(ServerLevelAccessor p0, DifficultyInstance p1, MobSpawnType p2, SpawnGroupData p3, CompoundTag p4) {
        return null;
    }

    public void m_6710_(LivingEntity p0) {
    }

    public boolean m_7307_(LivingEntity p0) {
        return false;
    }

    public boolean m_7327_(LivingEntity p0) {
        return false;
    }

    public void m_8061_(EquipmentSlot p0, ItemStack p1) {
    }

    public int m_8132_() {
        return 0;
    }
}

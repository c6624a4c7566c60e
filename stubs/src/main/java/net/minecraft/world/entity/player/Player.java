// Stand-in for Minecraft 1.18.2 (entities, area B): written from how this mod calls it.
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.BaseComponent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import java.util.List;
import java.util.UUID;

public abstract class Player extends LivingEntity {
    protected Player() {
    }

    public float f_19789_;

    public boolean f_19812_;

    public float f_20900_;

    public float f_20902_;

    public int f_20923_;

    public int f_20924_;

    public int f_20925_;

    public int f_36078_;

    public Vec3 m_146892_() {
        return null;
    }

    public Inventory m_150109_() {
        return null;
    }

    public boolean m_20142_() {
        return false;
    }

    public Vec3 m_20154_() {
        return null;
    }

    public Vec3 m_20299_(float p0) {
        return null;
    }

    public boolean m_21023_(MobEffect p0) {
        return false;
    }

    public MobEffectInstance m_21124_(MobEffect p0) {
        return null;
    }

    public void m_21195_(MobEffect p0) {
    }

    public ItemStack m_21205_() {
        return null;
    }

    public ItemStack m_21206_() {
        return null;
    }

    public int m_21213_() {
        return 0;
    }

    public LivingEntity m_21214_() {
        return null;
    }

    public int m_21215_() {
        return 0;
    }

    public List<MobEffectInstance> m_21220_() {
        return null;
    }

    public FoodData m_36324_() {
        return null;
    }

    public CompoundTag m_36331_() {
        return null;
    }

    public CompoundTag m_36332_() {
        return null;
    }

    public void m_36362_(CompoundTag p0) {
    }

    public void m_36364_(CompoundTag p0) {
    }

    public void m_5496_(SoundEvent p0, float p1, float p2) {
    }

    public void m_5634_(float p0) {
    }

    public void m_5661_(MutableComponent p0, boolean p1) {
    }

    public boolean m_5833_() {
        return false;
    }

    public boolean m_5842_() {
        return false;
    }

    public boolean m_6047_() {
        return false;
    }

    public boolean m_6069_() {
        return false;
    }

    public float m_6080_() {
        return 0.0F;
    }

    public boolean m_6144_() {
        return false;
    }

    public void m_6352_(BaseComponent p0, UUID p1) {
    }

    public void m_6749_(int p0) {
    }

    public ItemStack m_6844_(EquipmentSlot p0) {
        return null;
    }

    public boolean m_7500_() {
        return false;
    }

    public void m_7998_(LivingEntity p0, boolean p1) {
    }

    public void m_8127_() {
    }
}

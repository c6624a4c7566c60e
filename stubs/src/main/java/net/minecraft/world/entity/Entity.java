// Stand-in for Minecraft 1.18.2 (entities, area B): written from how this mod calls it.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public abstract class Entity {
    protected Entity() {
    }

    public float f_19787_;

    public Random f_19796_;

    public int f_19797_;

    public SynchedEntityData f_19804_;

    public Level f_19853_;

    public double f_19854_;

    public double f_19855_;

    public double f_19856_;

    public float f_19859_;

    public float f_19860_;

    public float f_19867_;

    public CompoundTag getPersistentData() {
        return null;
    }

    public int m_142049_() {
        return 0;
    }

    public UUID m_142081_() {
        return null;
    }

    public void m_146870_() {
    }

    public float m_146908_() {
        return 0.0F;
    }

    public float m_146909_() {
        return 0.0F;
    }

    public void m_146922_(float p0) {
    }

    public void m_146926_(float p0) {
    }

    public void m_19877_() {
    }

    public boolean m_20159_() {
        return false;
    }

    public Vec3 m_20182_() {
        return null;
    }

    public double m_20185_() {
        return 0.0D;
    }

    public double m_20186_() {
        return 0.0D;
    }

    public double m_20189_() {
        return 0.0D;
    }

    public float m_20192_() {
        return 0.0F;
    }

    public MinecraftServer m_20194_() {
        return null;
    }

    public List<Entity> m_20197_() {
        return null;
    }

    public Entity m_20201_() {
        return null;
    }

    public float m_20205_() {
        return 0.0F;
    }

    public float m_20206_() {
        return 0.0F;
    }

    public void m_20240_(CompoundTag p0) {
    }

    public void m_20258_(CompoundTag p0) {
    }

    public double m_20275_(double p0, double p1, double p2) {
        return 0.0D;
    }

    public void m_20334_(double p0, double p1, double p2) {
    }

    public void m_6034_(double p0, double p1, double p2) {
    }

    public double m_6048_() {
        return 0.0D;
    }

    public double m_6049_() {
        return 0.0D;
    }

    public boolean m_6084_() {
        return false;
    }

    public EntityType<?> m_6095_() {
        return null;
    }

    public void m_6210_() {
    }

    public void m_7332_(Entity p0) {
    }

    public void m_7678_(double p0, double p1, double p2, float p3, float p4) {
    }

    public Component m_7755_() {
        return null;
    }

    public enum RemovalReason {
        DISCARDED;
    }
}

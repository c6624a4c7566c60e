// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package net.minecraft.network;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import java.util.UUID;

public class FriendlyByteBuf {
    protected FriendlyByteBuf() {
    }

    public void m_130055_(ItemStack p0) {
    }

    public void m_130064_(BlockPos p0) {
    }

    public <T extends Enum<T>> T m_130066_(Class<T> p0) {
        return null;
    }

    public FriendlyByteBuf m_130068_(Enum<?> p0) {
        return null;
    }

    public void m_130070_(String p0) {
    }

    public void m_130077_(UUID p0) {
    }

    public void m_130079_(CompoundTag p0) {
    }

    public FriendlyByteBuf m_130085_(ResourceLocation p0) {
        return null;
    }

    public void m_130130_(int p0) {
    }

    public BlockPos m_130135_() {
        return null;
    }

    public String m_130136_(int p0) {
        return null;
    }

    public int m_130242_() {
        return 0;
    }

    public UUID m_130259_() {
        return null;
    }

    public CompoundTag m_130260_() {
        return null;
    }

    public ItemStack m_130267_() {
        return null;
    }

    public String m_130277_() {
        return null;
    }

    public ResourceLocation m_130281_() {
        return null;
    }

    public boolean readBoolean() {
        return false;
    }

    public double readDouble() {
        return 0.0D;
    }

    public float readFloat() {
        return 0.0F;
    }

    public int readInt() {
        return 0;
    }

    public long readLong() {
        return 0;
    }

    public void writeBoolean(boolean p0) {
    }

    public void writeDouble(double p0) {
    }

    public void writeFloat(float p0) {
    }

    public void writeInt(int p0) {
    }

    public void writeLong(long p0) {
    }
}

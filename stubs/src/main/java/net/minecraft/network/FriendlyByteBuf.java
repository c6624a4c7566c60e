// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Real bytes over a netty buffer. Strings are a VarInt byte count and UTF-8 bytes. */
public class FriendlyByteBuf {
    private static final int MAX_STRING_LENGTH = 32767;

    private final ByteBuf source;

    /** Host-side: reads from and writes to the given netty buffer. */
    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    /** An item stack: present flag, then item id, count and tag. */
    public void m_130055_(ItemStack p0) {
        // The item goes out as its registry name string and a VarInt count, where Minecraft writes
        // a VarInt numeric item id and a single count byte.
        ResourceLocation id = p0 == null || p0.m_41619_() ? null : ForgeRegistries.ITEMS.getKey(p0.m_41720_());
        writeBoolean(id != null);
        if (id != null) {
            m_130085_(id);
            m_130130_(p0.m_41613_());
            m_130079_(p0.m_41783_());
        }
    }

    public void m_130064_(BlockPos p0) {
        // This stub writes three ints, which m_130135_ reads back in the same order; Minecraft
        // packs a block position into one long.
        writeInt(p0.m_123341_());
        writeInt(p0.m_123342_());
        writeInt(p0.m_123343_());
    }

    public <T extends Enum<T>> T m_130066_(Class<T> p0) {
        return p0.getEnumConstants()[m_130242_()];
    }

    public FriendlyByteBuf m_130068_(Enum<?> p0) {
        m_130130_(p0.ordinal());
        return this;
    }

    public void m_130070_(String p0) {
        // This stub throws IllegalArgumentException here, where Minecraft throws netty's
        // EncoderException.
        if (p0.length() > MAX_STRING_LENGTH) {
            throw new IllegalArgumentException("String too big (was " + p0.length() + " characters, max " + MAX_STRING_LENGTH + ")");
        }
        byte[] bytes = p0.getBytes(StandardCharsets.UTF_8);
        m_130130_(bytes.length);
        source.writeBytes(bytes);
    }

    public void m_130077_(UUID p0) {
        writeLong(p0.getMostSignificantBits());
        writeLong(p0.getLeastSignificantBits());
    }

    /** A compound tag, or null (written as a single 0 byte). */
    public void m_130079_(CompoundTag p0) {
        if (p0 == null) {
            source.writeByte(0);
            return;
        }
        try {
            NbtIo.writeTo(p0, new DataOutputStream(new ByteBufOutputStream(source)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FriendlyByteBuf m_130085_(ResourceLocation p0) {
        m_130070_(p0.toString());
        return this;
    }

    /** A VarInt: 7 bits a byte, low bits first, high bit set while more bytes follow. */
    public void m_130130_(int p0) {
        int value = p0;
        while ((value & ~0x7F) != 0) {
            source.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
    }

    public BlockPos m_130135_() {
        int x = readInt();
        int y = readInt();
        int z = readInt();
        return new BlockPos(x, y, z);
    }

    public String m_130136_(int p0) {
        int length = m_130242_();
        // Bad lengths throw IllegalStateException in this stub, where Minecraft throws netty's
        // DecoderException.
        if (length > p0 * 4) {
            throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + p0 * 4 + ")");
        }
        if (length < 0) {
            throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        }
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (text.length() > p0) {
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + text.length() + " > " + p0 + ")");
        }
        return text;
    }

    public int m_130242_() {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            if (shift >= 35) {
                throw new IllegalStateException("VarInt too big");
            }
            b = source.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return value;
    }

    public UUID m_130259_() {
        long most = readLong();
        long least = readLong();
        return new UUID(most, least);
    }

    public CompoundTag m_130260_() {
        // No limit is kept here on how many bytes a compound takes, where Minecraft's reader
        // counts them and rejects a compound over its cap.
        if (source.getByte(source.readerIndex()) == 0) {
            source.skipBytes(1);
            return null;
        }
        try {
            return NbtIo.readFrom(new DataInputStream(new ByteBufInputStream(source)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** An item stack as m_130055_ wrote it; the empty stack when absent or the item is unknown. */
    public ItemStack m_130267_() {
        if (!readBoolean()) {
            return ItemStack.f_41583_;
        }
        ResourceLocation id = m_130281_();
        int count = m_130242_();
        CompoundTag tag = m_130260_();
        Item item = ForgeRegistries.ITEMS.getValue(id);
        if (item == null) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = new ItemStack(item, count);
        if (tag != null) {
            stack.m_41751_(tag);
        }
        return stack;
    }

    public String m_130277_() {
        return m_130136_(MAX_STRING_LENGTH);
    }

    public ResourceLocation m_130281_() {
        return new ResourceLocation(m_130277_());
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public double readDouble() {
        return source.readDouble();
    }

    public float readFloat() {
        return source.readFloat();
    }

    public int readInt() {
        return source.readInt();
    }

    public long readLong() {
        return source.readLong();
    }

    public void writeBoolean(boolean p0) {
        source.writeBoolean(p0);
    }

    public void writeDouble(double p0) {
        source.writeDouble(p0);
    }

    public void writeFloat(float p0) {
        source.writeFloat(p0);
    }

    public void writeInt(int p0) {
        source.writeInt(p0);
    }

    public void writeLong(long p0) {
        source.writeLong(p0);
    }
}

// Stand-in for Minecraft 1.18.2 NBT (platform and data, area A): the number and array tags, which the mod only sees as Tag.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.regex.Pattern;

final class ValueTag implements Tag {
    static final int BYTE = 1;
    static final int SHORT = 2;
    static final int INT = 3;
    static final int LONG = 4;
    static final int FLOAT = 5;
    static final int DOUBLE = 6;
    static final int BYTE_ARRAY = 7;
    static final int STRING = 8;
    static final int LIST = 9;
    static final int COMPOUND = 10;
    static final int INT_ARRAY = 11;
    /** Asked for by contains-with-type: any number tag. */
    static final int ANY_NUMBER = 99;

    private static final Pattern PLAIN_KEY = Pattern.compile("[A-Za-z0-9._+-]+");

    final int type;
    /** Byte, Short, Integer, Long, Float, Double, byte[] or int[], by type. */
    final Object value;

    ValueTag(int type, Object value) {
        this.type = type;
        this.value = value;
    }

    boolean isNumber() {
        return type >= BYTE && type <= DOUBLE;
    }

    Number number() {
        return (Number) value;
    }

    static int typeOf(Tag tag) {
        if (tag instanceof CompoundTag) {
            return COMPOUND;
        }
        if (tag instanceof ListTag) {
            return LIST;
        }
        if (tag instanceof StringTag) {
            return STRING;
        }
        if (tag instanceof ValueTag valueTag) {
            return valueTag.type;
        }
        return 0;
    }

    /** A deep copy; string tags never change, so they are shared. */
    static Tag copy(Tag tag) {
        if (tag instanceof CompoundTag compound) {
            return compound.m_6426_();
        }
        if (tag instanceof ListTag list) {
            ListTag copy = new ListTag();
            for (Tag element : list) {
                copy.add(copy(element));
            }
            return copy;
        }
        if (tag instanceof ValueTag valueTag) {
            if (valueTag.value instanceof byte[] bytes) {
                return new ValueTag(valueTag.type, bytes.clone());
            }
            if (valueTag.value instanceof int[] ints) {
                return new ValueTag(valueTag.type, ints.clone());
            }
        }
        return tag;
    }

    /** A compound key as SNBT: quoted unless it is a plain word. */
    static String key(String key) {
        return PLAIN_KEY.matcher(key).matches() ? key : StringTag.quote(key);
    }

    public String m_7916_() {
        return toString();
    }

    @Override
    public String toString() {
        switch (type) {
            case BYTE:
                return value + "b";
            case SHORT:
                return value + "s";
            case LONG:
                return value + "L";
            case FLOAT:
                return value + "f";
            case DOUBLE:
                return value + "d";
            case BYTE_ARRAY: {
                StringBuilder out = new StringBuilder("[B;");
                byte[] bytes = (byte[]) value;
                for (int i = 0; i < bytes.length; i++) {
                    out.append(i > 0 ? "," : "").append(bytes[i]).append('B');
                }
                return out.append(']').toString();
            }
            case INT_ARRAY: {
                StringBuilder out = new StringBuilder("[I;");
                int[] ints = (int[]) value;
                for (int i = 0; i < ints.length; i++) {
                    out.append(i > 0 ? "," : "").append(ints[i]);
                }
                return out.append(']').toString();
            }
            default:
                return String.valueOf(value);
        }
    }

    @Override
    public boolean equals(Object other) {
        // Numbers compare with Float.equals or Double.equals here, so NaN equals NaN and 0.0
        // differs from -0.0, unlike Minecraft's float and double tags, which compare their values
        // with ==.
        return other instanceof ValueTag tag && tag.type == type && Arrays.deepEquals(new Object[] {value}, new Object[] {tag.value});
    }

    @Override
    public int hashCode() {
        return 31 * type + Arrays.deepHashCode(new Object[] {value});
    }
}

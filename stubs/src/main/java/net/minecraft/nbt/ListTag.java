// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    public Tag get(int index) {
        return list.get(index);
    }

    public int size() {
        return list.size();
    }

    /**
     * Mixed element types are accepted here and in add; Minecraft's ListTag throws instead.
     */
    public Tag set(int index, Tag tag) {
        return list.set(index, Objects.requireNonNull(tag));
    }

    public void add(int index, Tag tag) {
        list.add(index, Objects.requireNonNull(tag));
    }

    public Tag remove(int index) {
        return list.remove(index);
    }

    public ListTag() {
    }

    /** The compound at the index, or a new empty one. */
    public CompoundTag m_128728_(int p0) {
        return p0 >= 0 && p0 < list.size() && list.get(p0) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    /** The string at the index, or "". */
    public String m_128778_(int p0) {
        return p0 >= 0 && p0 < list.size() && list.get(p0) instanceof StringTag tag ? tag.m_7916_() : "";
    }

    public String m_7916_() {
        return toString();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            out.append(i > 0 ? "," : "").append(list.get(i));
        }
        return out.append(']').toString();
    }
}

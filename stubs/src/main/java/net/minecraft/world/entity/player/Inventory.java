// Stand-in for Minecraft 1.18.2 (entities, area B): written from how this mod calls it.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/** The player's 36 item slots (0-8 the hotbar), then 4 armor slots (feet first), then the offhand slot. */
public class Inventory implements Container {
    /**
     * Fixed for every item here; Minecraft uses each item's own limit, such as 16 for ender
     * pearls.
     */
    private static final int MAX_STACK = 64;

    private final Player player;

    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);

    final NonNullList<ItemStack> armor = NonNullList.m_122780_(4, ItemStack.f_41583_);

    final NonNullList<ItemStack> offhand = NonNullList.m_122780_(1, ItemStack.f_41583_);

    /** Host-side: the hotbar slot (0-8) the player holds in the main hand. */
    public int selected;

    /** Host-side: the inventory of the given player. */
    public Inventory(Player player) {
        this.player = player;
    }

    private List<NonNullList<ItemStack>> compartments() {
        return List.of(f_35974_, armor, offhand);
    }

    // Container

    @Override
    public int m_6643_() {
        return f_35974_.size() + armor.size() + offhand.size();
    }

    @Override
    public ItemStack m_8020_(int p0) {
        for (NonNullList<ItemStack> list : compartments()) {
            if (p0 < list.size()) {
                return list.get(p0);
            }
            p0 -= list.size();
        }
        return ItemStack.f_41583_;
    }

    @Override
    public void m_6836_(int p0, ItemStack p1) {
        for (NonNullList<ItemStack> list : compartments()) {
            if (p0 < list.size()) {
                list.set(p0, p1 == null ? ItemStack.f_41583_ : p1);
                return;
            }
            p0 -= list.size();
        }
    }

    /**
     * Does nothing here; Minecraft counts each change.
     */
    @Override
    public void m_6596_() {
    }

    /**
     * Only the owner passes here; Minecraft accepts any player within 8 blocks of an owner not
     * removed.
     */
    @Override
    public boolean m_6542_(Player p0) {
        return p0 == player;
    }

    // Equipment slots

    ItemStack getItem(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? f_35974_.get(selected) : armor.get(armorIndex(slot));
    }

    void setItem(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) {
            f_35974_.set(selected, stack);
        } else {
            armor.set(armorIndex(slot), stack);
        }
    }

    private static int armorIndex(EquipmentSlot slot) {
        switch (slot) {
            case FEET:
                return 0;
            case LEGS:
                return 1;
            case CHEST:
                return 2;
            default:
                return 3;
        }
    }

    // Adding and taking

    /** Adds the stack, first onto stacks of the same item and tag, then into empty item slots; the stack keeps what did not fit. */
    public boolean m_36054_(ItemStack p0) {
        if (p0 == null || p0.m_41619_()) {
            return false;
        }
        for (int i = 0; i < f_35974_.size() && p0.m_41613_() > 0; i++) {
            ItemStack slot = f_35974_.get(i);
            if (!slot.m_41619_() && sameItemSameTag(slot, p0) && slot.m_41613_() < MAX_STACK) {
                int moved = Math.min(MAX_STACK - slot.m_41613_(), p0.m_41613_());
                slot.m_41764_(slot.m_41613_() + moved);
                p0.m_41764_(p0.m_41613_() - moved);
            }
        }
        for (int i = 0; i < f_35974_.size() && p0.m_41613_() > 0; i++) {
            if (f_35974_.get(i).m_41619_()) {
                ItemStack placed = p0.m_41777_();
                placed.m_41764_(Math.min(MAX_STACK, p0.m_41613_()));
                f_35974_.set(i, placed);
                p0.m_41764_(p0.m_41613_() - placed.m_41613_());
            }
        }
        return p0.m_41619_();
    }

    private static boolean sameItemSameTag(ItemStack a, ItemStack b) {
        return a.m_41720_() == b.m_41720_() && Objects.equals(a.m_41783_(), b.m_41783_());
    }

    /** How many of the item the inventory holds. */
    public int m_18947_(Item p0) {
        return m_36022_(stack -> stack.m_41720_() == p0, 0, null);
    }

    /**
     * Takes up to p1 matching items (all of them if p1 is negative; none if p1 is 0, then it only counts) from the
     * inventory and then from the other container, and returns how many it took or counted.
     */
    public int m_36022_(Predicate<ItemStack> p0, int p1, Container p2) {
        int taken = 0;
        for (NonNullList<ItemStack> list : compartments()) {
            for (int i = 0; i < list.size(); i++) {
                int slotTaken = takeFrom(list.get(i), p0, p1 < 0 ? -1 : p1 - taken, p1 == 0);
                if (p1 != 0 && list.get(i).m_41613_() <= 0) {
                    list.set(i, ItemStack.f_41583_);
                }
                taken += slotTaken;
                if (p1 > 0 && taken >= p1) {
                    return taken;
                }
            }
        }
        // Minecraft then also takes from the stack on the cursor; this stub stops here.
        if (p2 != null && p2 != this) {
            for (int i = 0; i < p2.m_6643_(); i++) {
                ItemStack stack = p2.m_8020_(i);
                taken += takeFrom(stack, p0, p1 < 0 ? -1 : p1 - taken, p1 == 0);
                if (p1 != 0 && !stack.m_41619_() && stack.m_41613_() <= 0) {
                    p2.m_6836_(i, ItemStack.f_41583_);
                }
                if (p1 > 0 && taken >= p1) {
                    return taken;
                }
            }
        }
        return taken;
    }

    private static int takeFrom(ItemStack stack, Predicate<ItemStack> matches, int wanted, boolean countOnly) {
        if (stack.m_41619_() || !matches.test(stack)) {
            return 0;
        }
        if (countOnly) {
            return stack.m_41613_();
        }
        int take = wanted < 0 ? stack.m_41613_() : Math.min(wanted, stack.m_41613_());
        stack.m_41764_(stack.m_41613_() - take);
        return take;
    }

    /** Makes this inventory hold copies of the other's stacks and selection. */
    public void m_36006_(Inventory p0) {
        for (int i = 0; i < m_6643_(); i++) {
            m_6836_(i, p0.m_8020_(i).m_41777_());
        }
        selected = p0.selected;
    }

    // Death and saving

    /** Empties the inventory and returns what it held. */
    List<ItemStack> removeAll() {
        List<ItemStack> removed = new ArrayList<>();
        for (NonNullList<ItemStack> list : compartments()) {
            for (int i = 0; i < list.size(); i++) {
                if (!list.get(i).m_41619_()) {
                    removed.add(list.get(i));
                    list.set(i, ItemStack.f_41583_);
                }
            }
        }
        return removed;
    }

    /**
     * Minecraft saves a list with a Slot byte per stack; here the keys are slot indexes.
     */
    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        for (int i = 0; i < m_6643_(); i++) {
            ItemStack stack = m_8020_(i);
            if (!stack.m_41619_()) {
                tag.m_128365_(Integer.toString(i), stack.m_41739_(new CompoundTag()));
            }
        }
        tag.m_128405_("Selected", selected);
        return tag;
    }

    void load(CompoundTag tag) {
        for (int i = 0; i < m_6643_(); i++) {
            String key = Integer.toString(i);
            m_6836_(i, tag.m_128441_(key) ? ItemStack.m_41712_(tag.m_128469_(key)) : ItemStack.f_41583_);
        }
        selected = tag.m_128451_("Selected");
    }
}

// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack(null, 0);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    public boolean m_41619_() {
        return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0;
    }

    /** The stack saved by m_41739_: its item id, count and tag; empty when the item is not registered. */
    public static ItemStack m_41712_(CompoundTag saved) {
        Item item;
        try {
            item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(saved.m_128461_("id")));
        } catch (RuntimeException e) {
            return f_41583_;
        }
        if (item == null) {
            return f_41583_;
        }
        ItemStack stack = new ItemStack(item, saved.m_128445_("Count"));
        if (saved.m_128425_("tag", 10)) {
            stack.tag = saved.m_128469_("tag").m_6426_();
        }
        return stack;
    }

    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    /** Whether the two stacks hold the same item. */
    public static boolean m_41728_(ItemStack a, ItemStack b) {
        return a.m_41720_() == b.m_41720_();
    }

    /** The compound under the key of the stack's tag, or null. */
    public CompoundTag m_41737_(String key) {
        return tag != null && tag.m_128425_(key, 10) ? tag.m_128469_(key) : null;
    }

    /** Writes the item's registry id, the count and the tag into the given tag and returns it. */
    public CompoundTag m_41739_(CompoundTag out) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(m_41720_());
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        out.m_128344_("Count", (byte) m_41613_());
        if (tag != null) {
            out.m_128365_("tag", tag.m_6426_());
        }
        return out;
    }

    public void m_41751_(CompoundTag tag) {
        this.tag = tag;
    }

    /** Whether the item wears down with use (tools, weapons, armour). */
    public boolean m_41763_() {
        Item held = m_41720_();
        // Decided by item class here; Minecraft uses the item's durability and the Unbreakable
        // tag.
        return held instanceof DiggerItem || held instanceof SwordItem || held instanceof ArmorItem
                || held instanceof BowItem || held instanceof CrossbowItem || held instanceof TridentItem
                || held instanceof FishingRodItem || held instanceof ShearsItem || held instanceof ShieldItem;
    }

    public void m_41764_(int count) {
        this.count = count;
    }

    public ItemStack m_41777_() {
        if (m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.tag = tag == null ? null : tag.m_6426_();
        return copy;
    }

    public boolean m_41782_() {
        return !m_41619_() && tag != null && !tag.m_128456_();
    }

    public CompoundTag m_41783_() {
        return tag;
    }

    public CompoundTag m_41784_() {
        if (tag == null) {
            tag = new CompoundTag();
        }
        return tag;
    }

    /** The item's name: the translation of item.<namespace>.<path> (block.… for a block's item). */
    public Component m_41786_() {
        // A custom name in the stack's tag is ignored here, unlike Minecraft's hover name.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(m_41720_());
        if (id == null) {
            return new TranslatableComponent("item.minecraft.air");
        }
        String kind = m_41720_() instanceof BlockItem ? "block." : "item.";
        return new TranslatableComponent(kind + id.m_135827_() + "." + id.m_135815_());
    }

    /** Host-side: how many of the item fit in one stack (1 for items that wear down). */
    public int getMaxStackSize() {
        // Fixed here at 1 or 64; Minecraft reads each item's own maximum, which can also be 16.
        return m_41763_() ? 1 : 64;
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }
}

// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world.item.enchantment;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import java.util.LinkedHashMap;
import java.util.Map;

/** Enchantments live in the stack's tag as "Enchantments": a list of {id: "<enchantment id>", lvl: level}. */
public class EnchantmentHelper {
    protected EnchantmentHelper() {
    }

    /** The stack's enchantments and their levels (registered enchantments only). */
    public static Map<Enchantment, Integer> m_44831_(ItemStack stack) {
        Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();
        CompoundTag tag = stack.m_41783_();
        // An enchanted book's stored enchantments are not read here, unlike Minecraft, which reads
        // those for books.
        if (tag == null || !tag.m_128425_("Enchantments", 9)) {
            return enchantments;
        }
        ListTag list = tag.m_128437_("Enchantments", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            try {
                Enchantment enchantment = ForgeRegistries.ENCHANTMENTS.getValue(new ResourceLocation(entry.m_128461_("id")));
                if (enchantment != null) {
                    enchantments.put(enchantment, entry.m_128451_("lvl"));
                }
            } catch (RuntimeException ignored) {
                // an entry with a malformed id is skipped
            }
        }
        return enchantments;
    }

    /** Replaces the stack's enchantments with the given ones; an empty map removes them all. */
    public static void m_44865_(Map<Enchantment, Integer> enchantments, ItemStack stack) {
        ListTag list = new ListTag();
        for (Map.Entry<Enchantment, Integer> entry : enchantments.entrySet()) {
            ResourceLocation id = ForgeRegistries.ENCHANTMENTS.getKey(entry.getKey());
            if (id != null && entry.getValue() > 0) {
                CompoundTag saved = new CompoundTag();
                saved.m_128359_("id", id.toString());
                saved.m_128405_("lvl", entry.getValue());
                list.add(saved);
            }
        }
        if (!list.isEmpty()) {
            stack.m_41784_().m_128365_("Enchantments", list);
        } else if (stack.m_41783_() != null) {
            stack.m_41783_().m_128473_("Enchantments");
        }
    }
}

// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world.item.enchantment;

import net.minecraft.world.item.ItemStack;
import java.util.Map;

public class EnchantmentHelper {
    protected EnchantmentHelper() {
    }

    public static Map<Enchantment, Integer> m_44831_(ItemStack p0) {
        return null;
    }

    public static void m_44865_(Map<Enchantment, Integer> p0, ItemStack p1) {
    }
}

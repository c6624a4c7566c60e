/*
 * Undoes enchantments that a familiar placed on items, using the NBT flags "familiar_enchanted"
 * and "familiar_original_enchants". When a stack leaves the player by toss or by death drop,
 * restoreEnchantmentsPermanently restores the saved enchantments and removes both flags. While a
 * container is open, the player's UUID is in a shared set, and each carried stack is restored with
 * a "familiar_pending_reenchant" mark instead. Closing the container clears those marks.
 * shouldBlockEnchantments combines the set and the mark so callers can tell when to hold off.
 */
package net.eltario.familiarsreimaginedapi.familiars.handler.special;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.eltario.factory.MethodCreationFactory;

@Mod.EventBusSubscriber(modid = "familiarsreimaginedapi")
public class AbilityEnchantHandler {

    /**
     * UUIDs are added on container open and removed on close or at death drops.
     */
    private static final Set<UUID> PLAYERS_WITH_OPEN_CONTAINERS = new HashSet<>();

    @SubscribeEvent
    public static void onItemToss(ItemTossEvent event) {
        Player player = event.getPlayer();
        // The stack is restored before it lands in the world, so the dropped item keeps its
        // original enchantments and not the familiar's.
        ItemStack stack = event.getEntityItem().m_32055_();
        restoreEnchantmentsPermanently(player, stack);
    }

    @SubscribeEvent
    public static void onContainerOpen(PlayerContainerEvent.Open event) {
        Player player = event.getPlayer();
        UUID playerId = player.m_142081_();

        // Marking before the scan makes shouldBlockEnchantments report true from here until the
        // matching close.
        PLAYERS_WITH_OPEN_CONTAINERS.add(playerId);
        checkPlayerInventoryForContainer(player);
    }

    @SubscribeEvent
    public static void onContainerClose(PlayerContainerEvent.Close event) {
        Player player = event.getPlayer();
        UUID playerId = player.m_142081_();

        PLAYERS_WITH_OPEN_CONTAINERS.remove(playerId);

        // Only pending marks are cleared, and the restored enchantments stay. The main and off
        // hand are checked along with every slot, so a stack can be visited twice; the second
        // visit finds no flag and changes nothing.
        clearPendingReenchantFlags(player.m_21205_());
        clearPendingReenchantFlags(player.m_21206_());
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (!stack.m_41619_()) {
                clearPendingReenchantFlags(stack);
            }
        }
    }

    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        if (event.getEntity() instanceof Player) {
            Player player = (Player) event.getEntity();

            // Death removes the player from the open-container set, so later checks are not
            // blocked after the drop.
            PLAYERS_WITH_OPEN_CONTAINERS.remove(player.m_142081_());
            for (ItemEntity entityItem : event.getDrops()) {
                ItemStack stack = entityItem.m_32055_();
                restoreEnchantmentsPermanently(player, stack);
            }
        }
    }

    public static boolean hasOpenContainer(Player player) {
        return PLAYERS_WITH_OPEN_CONTAINERS.contains(player.m_142081_());
    }

    public static boolean shouldBlockEnchantments(Player player, ItemStack stack) {
        // True if the player has any container open, or if this stack still has the pending mark.
        return hasOpenContainer(player) || MethodCreationFactory.isPendingReenchantment(stack);
    }

    public static void clearPendingReenchantFlags(ItemStack stack) {
        if (!stack.m_41619_() && stack.m_41782_()) {
            if (stack.m_41783_().m_128441_("familiar_pending_reenchant")) {
                stack.m_41783_().m_128473_("familiar_pending_reenchant");

                // If the tag is left empty it is removed, so the stack matches untagged stacks of
                // the same item again.
                if (stack.m_41783_().m_128456_()) {
                    stack.m_41751_(null);
                }
            }
        }
    }

    public static void checkPlayerInventoryForContainer(Player player) {
        restoreEnchantmentsWithPending(player, player.m_21205_());
        restoreEnchantmentsWithPending(player, player.m_21206_());
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (!stack.m_41619_()) {
                restoreEnchantmentsWithPending(player, stack);
            }
        }
    }

    public static void checkAllPlayerItems(Player player) {
        // Does nothing while a container is open; permanent restoration for these stacks waits
        // until the container closes.
        if (hasOpenContainer(player)) {
            return;
        }
        restoreEnchantmentsPermanently(player, player.m_21205_());
        restoreEnchantmentsPermanently(player, player.m_21206_());
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (!stack.m_41619_()) {
                restoreEnchantmentsPermanently(player, stack);
            }
        }
    }

    /**
     * Each saved key is parsed as an enchantment id and paired with its stored int level, and ids
     * that are unknown or malformed are skipped. Example: saved {"minecraft:sharpness": 3} leaves
     * the stack with only Sharpness III and removes both flags. Stacks without
     * "familiar_enchanted" are not changed.
     */
    public static void restoreEnchantmentsPermanently(Player player, ItemStack stack) {
        if (stack.m_41619_() || !stack.m_41782_()) return;

        CompoundTag tag = stack.m_41783_();
        if (tag.m_128441_("familiar_enchanted")) {
            if (tag.m_128441_("familiar_original_enchants")) {
                CompoundTag originalEnchants = tag.m_128469_("familiar_original_enchants");

                Map<Enchantment, Integer> enchantments = new HashMap<>();
                for (String enchantKey : originalEnchants.m_128431_()) {
                    // A malformed key makes the ResourceLocation constructor throw, and that entry
                    // is dropped silently.
                    try {
                        ResourceLocation enchantId = new ResourceLocation(enchantKey);
                        Enchantment enchantment = ForgeRegistries.ENCHANTMENTS.getValue(enchantId);
                        if (enchantment != null) {
                            enchantments.put(enchantment, originalEnchants.m_128451_(enchantKey));
                        }
                    } catch (Exception ignored) {
                    }
                }

                // The rebuilt map replaces every current enchantment, which removes the familiar's
                // additions.
                EnchantmentHelper.m_44865_(enchantments, stack);

                tag.m_128473_("familiar_original_enchants");
                tag.m_128473_("familiar_enchanted");

                if (tag.m_128456_()) {
                    stack.m_41751_(null);
                }
            } else {
                // With no saved list, the stack ends up with no enchantments at all.
                EnchantmentHelper.m_44865_(new HashMap<>(), stack);
                tag.m_128473_("familiar_enchanted");

                if (tag.m_128456_()) {
                    stack.m_41751_(null);
                }
            }
        }
    }

    /**
     * Performs the same restoration as restoreEnchantmentsPermanently but sets the pending mark.
     * That mark keeps the tag non-empty, so the tag is never removed here.
     */
    public static void restoreEnchantmentsWithPending(Player player, ItemStack stack) {
        if (stack.m_41619_() || !stack.m_41782_()) return;

        CompoundTag tag = stack.m_41783_();
        if (tag.m_128441_("familiar_enchanted")) {
            if (tag.m_128441_("familiar_original_enchants")) {
                CompoundTag originalEnchants = tag.m_128469_("familiar_original_enchants");

                Map<Enchantment, Integer> enchantments = new HashMap<>();
                for (String enchantKey : originalEnchants.m_128431_()) {
                    try {
                        ResourceLocation enchantId = new ResourceLocation(enchantKey);
                        Enchantment enchantment = ForgeRegistries.ENCHANTMENTS.getValue(enchantId);
                        if (enchantment != null) {
                            enchantments.put(enchantment, originalEnchants.m_128451_(enchantKey));
                        }
                    } catch (Exception ignored) {
                    }
                }

                EnchantmentHelper.m_44865_(enchantments, stack);

                // This is the flag that shouldBlockEnchantments tests and that onContainerClose
                // removes.
                tag.m_128379_("familiar_pending_reenchant", true);

                tag.m_128473_("familiar_original_enchants");
                tag.m_128473_("familiar_enchanted");
            } else {
                EnchantmentHelper.m_44865_(new HashMap<>(), stack);
                tag.m_128473_("familiar_enchanted");

                tag.m_128379_("familiar_pending_reenchant", true);
            }
        }
    }
}

/*
 * Rebuilds the enchantments of stacks marked familiar_enchanted from the originals stored on them,
 * in one of two modes. Tossed items, a dying player's drops and calls to checkAllPlayerItems use
 * the permanent mode, which strips the markers. Opening a container puts the player's UUID into a
 * shared set and runs the pending mode over that player's stacks, which leaves
 * familiar_pending_reenchant on each rebuilt stack. Closing the container removes the UUID and
 * clears that flag from the same stacks. shouldBlockEnchantments reports either condition to other
 * code.
 */
package net.eltario.familiarsreimaginedapi.familiars.handler.effect;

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
     * Holds the UUIDs of players between a container open and its close or their death. It is
     * static and shared by all players, and it is the only state this handler keeps.
     */
    private static final Set<UUID> PLAYERS_WITH_OPEN_CONTAINERS = new HashSet<>();
    
    @SubscribeEvent
    public static void onItemToss(ItemTossEvent event) {
        Player player = event.getPlayer();
        ItemStack stack = event.getEntityItem().m_32055_();
        // The stack is read from the thrown item entity and restored in permanent mode, so no
        // pending flag stays on it.
        restoreEnchantmentsPermanently(player, stack);
    }
    
    @SubscribeEvent
    public static void onContainerOpen(PlayerContainerEvent.Open event) {
        Player player = event.getPlayer();
        UUID playerId = player.m_142081_();
        
        PLAYERS_WITH_OPEN_CONTAINERS.add(playerId);
        
        // Uses the pending mode, so each rebuilt stack carries familiar_pending_reenchant until
        // onContainerClose clears it.
        checkPlayerInventoryForContainer(player);
    }
    
    @SubscribeEvent
    public static void onContainerClose(PlayerContainerEvent.Close event) {
        Player player = event.getPlayer();
        UUID playerId = player.m_142081_();
        
        PLAYERS_WITH_OPEN_CONTAINERS.remove(playerId);
        
        // Visits the same stacks as checkPlayerInventoryForContainer: the two stacks read straight
        // off the player, then each slot of m_150109_ that the m_41619_ guard lets through.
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
        if (event.getEntity() instanceof Player player) {
            // Removing the UUID here takes a dead player out of the set even if no close event
            // arrives, so checkAllPlayerItems stops skipping them.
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
    
    /**
     * Either check alone is enough: the player is in the open-container set, or
     * MethodCreationFactory.isPendingReenchantment accepts the stack.
     */
    public static boolean shouldBlockEnchantments(Player player, ItemStack stack) {
        return hasOpenContainer(player) || MethodCreationFactory.isPendingReenchantment(stack);
    }
    
    public static void clearPendingReenchantFlags(ItemStack stack) {
        // Acts only when the tag holds familiar_pending_reenchant. After that key is removed, a
        // tag that the m_128456_ check reports as holding nothing is set to null on the stack.
        if (!stack.m_41619_() && stack.m_41782_() && stack.m_41783_().m_128441_("familiar_pending_reenchant")) {
            stack.m_41783_().m_128473_("familiar_pending_reenchant");
            if (stack.m_41783_().m_128456_()) {
                stack.m_41751_(null);
            }
        }
    }
    
    /**
     * This is the pending-mode counterpart of checkAllPlayerItems and has no open-container guard.
     * onContainerOpen calls it right after adding the player to the set.
     */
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
    
    /**
     * Leaves everything alone while the player is in the open-container set, so those stacks stay
     * in pending mode until the container closes.
     */
    public static void checkAllPlayerItems(Player player) {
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
     * Example: if familiar_original_enchants holds one key with level 3, a one-entry map goes to
     * EnchantmentHelper and both markers are then removed. Keys unknown to the registry, or keys
     * that throw while becoming a ResourceLocation, are skipped, so fewer enchantments can come
     * back than were stored. If no originals were stored, an empty map is passed instead.
     */
    public static void restoreEnchantmentsPermanently(Player player, ItemStack stack) {
        if (stack.m_41619_() || !stack.m_41782_()) {
            return;
        }
        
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
                    } catch (Exception ignored) {}
                }
                
                EnchantmentHelper.m_44865_(enchantments, stack);
                
                // The markers are removed only after the enchantments are written. A tag left with
                // nothing in it is then nulled, as in clearPendingReenchantFlags.
                tag.m_128473_("familiar_original_enchants");
                tag.m_128473_("familiar_enchanted");
                
                if (tag.m_128456_()) {
                    stack.m_41751_(null);
                }
            } else {
                EnchantmentHelper.m_44865_(new HashMap<>(), stack);
                tag.m_128473_("familiar_enchanted");
                
                if (tag.m_128456_()) {
                    stack.m_41751_(null);
                }
            }
        }
    }
    
    /**
     * Does the same rebuild as restoreEnchantmentsPermanently, but never nulls the tag. The tag
     * always gets familiar_pending_reenchant here, so it is never left empty.
     */
    public static void restoreEnchantmentsWithPending(Player player, ItemStack stack) {
        if (stack.m_41619_() || !stack.m_41782_()) {
            return;
        }
        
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
                    } catch (Exception ignored) {}
                }
                
                EnchantmentHelper.m_44865_(enchantments, stack);
                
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

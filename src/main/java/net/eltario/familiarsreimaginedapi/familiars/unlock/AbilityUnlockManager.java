package net.eltario.familiarsreimaginedapi.familiars.unlock;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestActionManager;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarsModLogger;

/**
 * Manager for unlocking familiar ability slots once their quest requirements are met.
 */
public class AbilityUnlockManager {
    // Singleton
    private static final AbilityUnlockManager INSTANCE = new AbilityUnlockManager();

    /**
     * Gets the singleton instance of this manager
     * @return The singleton instance
     */
    public static AbilityUnlockManager getInstance() {
        return INSTANCE;
    }

    /**
     * Checks if an ability slot can be unlocked for the befriended familiar.
     * @param player The player.
     * @param familiarId The befriended familiar's ID.
     */
    public void checkUnlockAbilitySlot(Player player, ResourceLocation familiarId) {
        // Runs a quest-only check; XP alone is not tested here. The actual unlock decision is made
        // again in unlockAbilitySlot.
        try {
            UUID playerId = player.m_142081_();

            // Get the player's data for this familiar from FamiliarRegistryAPI
            FamiliarRegistryAPI.FamiliarData familiarData =
                    FamiliarRegistryAPI.getFamiliarData(playerId, familiarId);
            // Familiars that are not befriended are never considered.
            if (familiarData == null || !familiarData.isUnlocked()) return;

            // Try to unlock any available slots that meet quest requirements
            for (int slotIndex = 0; slotIndex < 3; slotIndex++) {
                // These keys carry the familiar's namespace, while unlockAbilitySlot looks
                // requirements up without one, so the two lookups can differ outside the default
                // namespace.
                ResourceLocation slotKey = new ResourceLocation(familiarId.m_135827_(),
                    familiarId.m_135815_() + "_slot" + (slotIndex + 1));
                AbilitySlotUnlockManager.UnlockRequirement requirement = AbilitySlotUnlockManager.getInstance()
                        .getAbilityUnlockRequirement(playerId, slotKey);

                if (requirement != null) {
                    boolean hasCompletedQuest = requirement.questId == null ||
                        QuestActionManager.getInstance().isQuestCompleted(playerId, familiarId, requirement.questId);

                    if (hasCompletedQuest) {
                        // The cast requires a server-side player; a client player throws
                        // ClassCastException, which is logged once and stops the remaining slots.
                        AbilitySlotUnlockManager.getInstance().unlockAbilitySlot((ServerPlayer) player, familiarId, slotIndex);
                    }
                }
            }

        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("abilityslot.status.check.failed", 
                "Error in checkUnlockAbilitySlot", e);
        }
    }
}

/*
 * Reads the counts of registered familiars, quests and abilities from their managers and writes
 * them to the mod log as one framed block. Any exception thrown while reading the counts or
 * building the text is handed to logErrorOnce under a fixed key instead of reaching the caller.
 */
package net.eltario.familiarsreimaginedapi.familiars.util.helper;

import net.eltario.familiarsreimaginedapi.familiars.ability.AbilityActionManager;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestActionManager;

public class RegistrationPrinter {
    public static void printOverallTotals() {
        try {
            int totalFamiliars = FamiliarRegistryAPI.getAllGlobalFamiliars();
            // The quest count is the size of questMetadataMap, so it counts entries in that map.
            int totalQuests = QuestActionManager.getInstance().questMetadataMap.size();
            int totalAbilities = AbilityActionManager.getInstance().getTotalRegisteredAbilities();
            
            // Four newlines pad each side and a 100-dash rule frames the block; the title is
            // indented by 40 spaces and each count line by 45.
            String summary = "\n\n\n\n" + 
                "-".repeat(100) + "\n" +
                " ".repeat(40) + "Tuna's Familiars Registration Summary:" + "\n\n" +
                " ".repeat(45) + "Total Familiars Registered: " + totalFamiliars + "\n" +
                " ".repeat(45) + "Total Quests Registered: " + totalQuests + "\n" +
                " ".repeat(45) + "Total Abilities Registered: " + totalAbilities + "\n" +
                "-".repeat(100) + "\n\n\n\n";
            
            FamiliarsModLogger.logInfo(summary);
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("registration.summary.failed", "Failed to print registration summary", e);
        }
    }
}

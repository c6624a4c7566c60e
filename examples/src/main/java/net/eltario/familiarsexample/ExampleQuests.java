package net.eltario.familiarsexample;

import java.util.Set;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.eltario.factory.FamiliarDataFactory;
import net.eltario.familiarsreimaginedapi.familiars.constructors.questconstructorhandlers.ItemQuestHandler;
import net.eltario.familiarsreimaginedapi.familiars.util.annotation.QuestCategory;
import net.eltario.familiarsreimaginedapi.familiars.util.annotation.QuestProgress;

/**
 * Quests are annotated static methods; the method name is the quest id. Which familiar or slot a
 * quest unlocks is set in familiars_definition.json.
 */
@Mod.EventBusSubscriber(modid = FamiliarsExample.MOD_ID)
public class ExampleQuests {
    private static final int MOBS_TO_SLAY = 3;

    // Counted by onLivingDeath below
    @QuestCategory(value = "killQuest", titleColor = 0xFF5555)
    @QuestProgress(targetInt = MOBS_TO_SLAY, targetString = "Mobs slain", IntxInt_String = true)
    public static void slayMobs() {
    }

    // Counted by the API itself (ItemQuestHandler): any flowers carried in the inventory
    @QuestCategory(value = "itemQuest", titleColor = 0xFFAA00)
    @QuestProgress(targetInt = 5, targetString = "Flowers", IntxInt_String = true)
    public static Set<Item> gatherFlowers() {
        // The returned items are what the quest counts. The target 5 applies to all of them
        // summed, not to each flower.
        return ItemQuestHandler.ALL_FLOWERS();
    }

    /**
     * The class annotation subscribes this on the Forge bus, which requires the method to stay
     * public and static.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Only Mob victims count, so killing players or other non-mob entities adds nothing. The
        // source is checked for null before its entity is read.
        if (event.getEntity() instanceof Mob && event.getSource() != null
                && event.getSource().m_7639_() instanceof Player player) {
            // The string must equal the method name slayMobs, since that name is the quest id.
            // Each kill adds 1.
            FamiliarDataFactory.zTRACKER_AutoCompletion_Generic(player, "slayMobs", 1, MOBS_TO_SLAY);
        }
    }
}

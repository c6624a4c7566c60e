/*
 * Plays the quest flow for one player in one world, with each test building on the last. Kills
 * unlock Tide Wisp, and carried flowers unlock an Ember Sprite slot. A content mod's manual item
 * quest counts progress but completes only on its own check. Finally, quest data is checked on the
 * client and in the saved NBT file. A per-world TOML written before the first start gives Tide
 * Wisp the kill quest and a third slot that only XP unlocks.
 */
package net.eltario.familiarsreimaginedapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;

import net.eltario.factory.FamiliarDataFactory;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarBatchRegistry;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestWorldDataManager;
import net.eltario.familiarsreimaginedapi.familiars.util.annotation.QuestCategory;
import net.eltario.familiarsreimaginedapi.familiars.util.annotation.QuestProgress;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.fml.LogicalSide;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/**
 * The quests: the example's kill and item quests, played through the host, and a manual-completion item
 * quest of a content mod. One player's session in one world, in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class QuestsTest {
    private static final ResourceLocation TIDE = new ResourceLocation("familiarsexample", "tide_wisp");
    /**
     * The key under which standalone quest progress, such as pickRoses, is read and saved.
     */
    private static final ResourceLocation STANDALONE = new ResourceLocation("familiarsreimaginedapi", "standalone_quests");

    @TempDir
    static Path run;
    static Session session;
    /**
     * Entity id of the next creeper to be summoned; slay relies on each summon taking the next id
     * after the last.
     */
    static int nextEntity = 2;

    /** A content mod's item quest that its own code completes. */
    public static class ManualQuests {
        /**
         * With manual completion on, progress still counts up to 3, but completion waits for the
         * mod's own check.
         */
        @QuestCategory(value = "itemQuest", ManualCompletionCheckItemQuest = true)
        @QuestProgress(targetInt = 3)
        public static Set<Item> pickRoses() {
            return Set.of(Items.f_42208_);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Registered before the session starts, so the quest already exists at login.
        FamiliarBatchRegistry.registerClasses("manualmod", ManualQuests.class);
        // The server owner gives the Tide Wisp a third slot that only XP unlocks
        Path settings = run.resolve("saves/world/familiars_server_settings/familiarsexample/familiarsexample.toml");
        Files.createDirectories(settings.getParent());
        // slot3, with 10 XP and an empty quest, is the slot the menu later shows as locked with 10
        // levels.
        Files.writeString(settings, "[familiars.tide_wisp]\nunlock_quest = \"slayMobs\"\n[familiars.tide_wisp.data]\n"
                + "slot1 = \"tideBreath\"\nslot1_unlocked_by_default = true\nslot3 = \"tideBreath\"\nslot3_xp = 10\nslot3_quest = \"\"\n");
        session = new Session(run);
        session.type("tick 20");
    }

    private static String slay() {
        // One summon, 20 attacks and a tick: twenty unarmed hits of 1 take down a 20-health
        // creeper. Arrays.fill evaluates nextEntity++ only once, so all twenty attacks hit the
        // same id and the counter moves on by one.
        String[] lines = new String[22];
        lines[0] = "/summon minecraft:creeper";
        Arrays.fill(lines, 1, 21, "attack " + nextEntity++);
        lines[21] = "tick";
        return session.type(lines);
    }

    private static String menu(String... then) {
        session.type("inventory", "click 462 200");
        return session.type(then);
    }

    @Test
    @Order(1)
    void slainMobsAdvanceTheKillQuestUntilItUnlocksTheTideWisp() {
        assertTrue(slay().contains("1/3 Mobs slain"));
        // The player's own death must not count as a slain mob.
        assertFalse(session.type("/kill", "tick 2").contains("2/3"));
        slay();
        String done = slay();
        assertTrue(done.contains("[chat] You unlocked Tide Wisp!") && done.contains("Slay Mobs: Complete!"), done);
        // Unlocking the familiar must not also announce a new ability slot.
        assertFalse(done.contains("new ability slot"), done);
        String tide = menu("click 277 198", "screen", "esc");
        // The Summon button shows that Tide Wisp is unlocked, while slot 3 still waits for 10
        // levels.
        assertTrue(tide.contains("\"Summon\" at 454 368 size 52x20\n") && tide.contains("Locked - unlock | with 10 levels"), tide);
    }

    @Test
    @Order(2)
    void questMetadataReachesTheClientsMenu() {
        String ember = menu("click 237 198", "screen", "esc");
        assertTrue(ember.contains("Ember Sprite | Locked | Unlock with 5 | levels | Gather Flowers | 0/5 Flowers"), ember);
    }

    @Test
    @Order(3)
    void flowersCarriedWhileTheEmberSpriteIsOutUnlockItsSlot() {
        session.type("/cheats familiarsreimaginedapi unlock_familiar familiarsexample:ember_sprite");
        // Flowers picked up while the Ember Sprite is not out do not count. Once it is summoned,
        // the two carried poppies show as 2/5.
        assertFalse(session.type("/give minecraft:poppy 2", "tick 25").contains("Flowers"));
        String out = menu("click 237 198", "click Summon", "esc", "tick 25");
        assertTrue(out.contains("2/5 Flowers"), out);
        // Barriers are not flowers, so no progress line appears; the three dandelions then bring
        // the count to 5/5.
        assertFalse(session.type("/give minecraft:barrier 4", "tick 25").contains("Gather Flowers"));
        String done = session.type("/give minecraft:dandelion 3", "tick 25");
        assertTrue(done.contains("[chat] You unlocked a new ability slot for Ember Sprite!"), done);
        assertTrue(done.contains("Gather Flowers: Complete!"), done);
        assertTrue(session.type("key hotkey_ability").contains("[action bar] The ember sprite's glow mends your wounds."));
    }

    @Test
    @Order(4)
    void aManualCompletionItemQuestCountsButWaitsForItsCheck() {
        session.type("/give minecraft:rose_bush 3", "tick 25");
        // Three roses count as progress 3, yet the quest stays open.
        assertEquals(3, FamiliarDataFactory.zSTANDALONE_GetProgress(Host.player.m_142081_(), STANDALONE, "pickRoses"));
        assertFalse(FamiliarDataFactory.zSTANDALONE_IsCompleted(Host.player.m_142081_(), STANDALONE, "pickRoses"));
        // A check with 2 reports 2/3 and leaves the quest open; the later check with 3 completes
        // it.
        Host.runAs(LogicalSide.SERVER, () -> FamiliarDataFactory.zTRACKER_ManualCompletionCheck(Host.player, "pickRoses", 2));
        String partial = session.type("tick");
        assertTrue(partial.contains("Pick Roses: 2/3"), partial);
        Host.runAs(LogicalSide.SERVER, () -> FamiliarDataFactory.zTRACKER_ManualCompletionCheck(Host.player, "pickRoses", 3));
        assertTrue(session.type("tick").contains("Pick Roses: Complete!"));
        assertTrue(FamiliarDataFactory.zSTANDALONE_IsCompleted(Host.player.m_142081_(), STANDALONE, "pickRoses"));
    }

    @Test
    @Order(5)
    void familiarQuestDataReachesTheClientAndIsSavedInTheFamiliarFile() throws Exception {
        // Set on the server; after a summon and a tick, the client's copy holds 4.
        Host.runAs(LogicalSide.SERVER, () -> QuestWorldDataManager.getInstance().setFamiliarPersistentData(Host.player, TIDE, "tides", 4));
        menu("click 277 198", "click Summon", "esc", "tick");
        assertEquals(4, QuestWorldDataManager.getInstance().getFamiliarPersistentData(Host.minecraft.f_91074_, TIDE).m_128451_("tides"));
        session.type("quit");

        // The familiar file is read after quit, from the file named by the player's id.
        CompoundTag saved = NbtIo.m_128937_(run.resolve("saves/world/playerdata/familiar_data/"
                + Host.player.m_142081_() + ".familiar.nbt").toFile());
        assertEquals(4, saved.m_128469_("QuestPersistentData").m_128469_("FamiliarQuests").m_128469_(TIDE.toString()).m_128451_("tides"));
        assertEquals("[\"familiarsexample:tide_wisp\"]", saved.m_128469_("CompletedQuests").m_128469_("SlotCompletions")
                .m_128469_("slayMobs").m_128423_("Familiars").toString());
        assertEquals(3, saved.m_128469_("Quests").m_128469_(STANDALONE.toString()).m_128451_("pickRoses"));

        // The client cache is emptied, so the 4 read after the relog must come from the new
        // session.
        QuestWorldDataManager.clientQuestData.clear();
        session = new Session(run);
        session.type("tick 20");
        assertEquals(4, QuestWorldDataManager.getInstance().getFamiliarPersistentData(Host.minecraft.f_91074_, TIDE).m_128451_("tides"));
        assertTrue(menu("click 277 198", "screen", "esc").contains("\"Summon\" at 454 368 size 52x20\n"));
    }
}

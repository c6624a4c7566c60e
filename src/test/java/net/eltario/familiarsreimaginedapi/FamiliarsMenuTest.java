/*
 * Drives the familiars menu through one shared Session by typing inventory opens,
 * screen-coordinate clicks and ticks. It checks the printed screen, chat and sound lines, along
 * with saved files and server state. The tests run in @Order, and each starts from the menu
 * settings, levels and unlocks the one before left behind, so reordering them or a failed step can
 * break the ones after. start() writes the world's server settings TOML before the Session exists,
 * so the first load picks up those costs. The last test registers more familiars and switches to a
 * new Session in another folder.
 */
package net.eltario.familiarsreimaginedapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import java.util.List;
import java.util.UUID;

import net.eltario.familiarsexample.ExampleFamiliars;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.util.config.ClientMenuSettings;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.FamiliarRarity;
import net.eltario.familiarsreimaginedapi.familiars.util.interfaces.ISkinnableFamiliar;
import net.eltario.familiarsreimaginedapi.network.ModNetworking;
import net.eltario.familiarsreimaginedapi.network.server.ability.UnlockAbilitySlotPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.FamiliarUnlockSyncPacket;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.fml.LogicalSide;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/**
 * The familiars menu, opened from the inventory and clicked at the positions the host's screen prints. The mods
 * load once per JVM, so the tests are one player's session in one world, in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FamiliarsMenuTest {
    /**
     * Click commands at the grid cells of Ember Sprite and Tide Wisp in the default layout;
     * appending " right" turns them into right clicks.
     */
    private static final String EMBER = "click 237 198";
    private static final String TIDE = "click 277 198";

    /**
     * Static, so one folder and the world in it last for the whole class.
     */
    @TempDir
    static Path run;
    static Session session;

    @BeforeAll
    static void start() throws Exception {
        // The server owner gives the ember sprite's first slot an XP cost in the world's settings.
        Path settings = run.resolve("saves/world/familiars_server_settings/familiarsexample/familiarsexample.toml");
        Files.createDirectories(settings.getParent());
        // Written before the Session starts so the world loads it: unlocking the ember sprite
        // costs 5 levels, and its slot 1 holds emberGlow at 3 levels.
        Files.writeString(settings, "[familiars.ember_sprite]\nunlock_xp = 5\n"
                + "[familiars.ember_sprite.data]\nslot1 = \"emberGlow\"\nslot1_xp = 3\n");
        session = new Session(run);
        // Twenty ticks pass before the first test starts clicking.
        session.type("tick 20");
    }

    private static String menu() {
        // Opens the inventory, clicks the familiars button at 462 200 and returns the screen dump.
        return session.type("inventory", "click 462 200", "screen");
    }

    @Test
    @Order(1)
    void inventoryButtonOpensTheMenuWithTheExampleFamiliarsAndClosingSaves() {
        String menu = menu();
        assertTrue(menu.contains("FamiliarsMenu") && menu.contains("Ember Sprite"), menu);
        String tide = session.type(TIDE, "screen");
        // Tide Breath, a ticking ability, has its type indicator
        assertTrue(tide.contains("Tide Wisp") && tide.contains("| T |"), tide);
        // Closing with esc writes the player's familiar data under the world and the client's menu
        // state file, both named by the player's UUID.
        session.type("esc");
        assertTrue(Files.exists(run.resolve("saves/world/playerdata/familiar_data/" + Host.player.m_142081_() + ".familiar.nbt")));
        assertTrue(Files.exists(run.resolve("familiarsreimaginedapi/client/" + Host.player.m_142081_() + "_menu_state.dat")));
    }

    @Test
    @Order(2)
    void sortPackAndGridPresetChangeTheGridAndAreKept() {
        menu();
        // The sort control at 220 158 switches to a mode that lists nothing, and the pack and grid
        // controls change their labels.
        assertTrue(session.type("click 220 158", "screen").contains("No Familiars Found | "));
        assertTrue(session.type("click 336 158", "screen").contains("Pack: Example Familiars"));
        assertTrue(session.type("click 390 376", "screen").contains("Grid Layout: 4 per row"));
        session.type("esc");
        String reopened = menu();
        // The reopened menu still has the empty sort and the 4-per-row grid, so both choices were
        // saved.
        assertTrue(reopened.contains("No Familiars Found") && reopened.contains("4×"), reopened);
        assertTrue(session.type("click 220 158", "screen").contains("Ember Sprite"));
        // Brings the totals to three presses of sort and grid and two of pack, returning them to
        // the layout in which the later tests click Ember and Tide.
        session.type("click 220 158", "click 336 158", "click 390 376", "click 390 376", "esc");
    }

    @Test
    @Order(3)
    void aLockedFamiliarCannotBeSummoned() {
        // The Ember Sprite starts locked, so its button reads Locked and is inactive; clicking it
        // and ticking must not summon anything.
        assertTrue(menu().contains("\"Locked\" at 454 368 size 52x20 inactive"));
        session.type(EMBER, "click Locked", "tick");
        assertFalse(session.type("entities").contains("ember_sprite"));
    }

    @Test
    @Order(4)
    void xpUnlocksAFamiliarOnlyWithEnoughLevels() {
        // The admin raises the cost in the settings menu; the panel shows what the XP button and the server use
        String raised = session.type("click 758 156", EMBER, "click 738 164", "click <<", EMBER, "screen");
        // One click at 738 164 raises the configured 5 to the 6 shown.
        assertTrue(raised.contains("Unlock with 6 | levels"), raised);
        // With no levels yet, the unlock gives no success message.
        assertFalse(session.type("click 738 164", "tick").contains("You unlocked"));
        // Adding 7 levels and paying 6 leaves the 1 level asserted below.
        String unlocked = session.type("/xp add 7", "tick", "click 738 164", "tick", "screen");
        assertTrue(unlocked.contains("[chat] You unlocked Ember Sprite!") && unlocked.contains("\"Summon\""), unlocked);
        assertEquals(1, Host.player.f_36078_);
        // The purchase is the player's own: after saving the settings the world's default is still L, not U
        String settings = session.type("click 758 156", "click Save", "tick", "click <<", "click 758 156", EMBER, "screen", "click <<");
        assertTrue(settings.contains("| L |") && !settings.contains("| U |"), settings);
    }

    @Test
    @Order(5)
    void xpUnlocksAnAbilitySlotOnlyWithEnoughLevels() {
        // Slot 1 costs 3 levels and only 1 is left, so the server answers with the not-enough-XP
        // key.
        assertTrue(session.type("click 738 215").contains("[chat] screen.familiarsmod.xp_button.not_enough_xp"));
        // Two more levels make 3, exactly the slot cost, which leaves 0 after the unlock.
        String unlocked = session.type("/xp add 2", "tick", "click 738 215");
        assertTrue(unlocked.contains("[chat] You unlocked a new ability slot for Ember Sprite!"), unlocked);
        assertEquals(0, Host.player.f_36078_);
        session.type("esc");
        // Asked again for the bought slot, the server takes no levels; asked for the Tide Wisp, whose quest is not
        // done and which has no XP cost, it unlocks nothing
        session.type("/xp add 3", "tick");
        UUID playerId = Host.player.m_142081_();
        ResourceLocation tide = new ResourceLocation("familiarsexample:tide_wisp");
        // The packets are sent as the client, without going through the menu, to check what the
        // server itself refuses.
        Host.runAs(LogicalSide.CLIENT, () -> {
            ModNetworking.INSTANCE.sendToServer(new UnlockAbilitySlotPacket(playerId, new ResourceLocation("familiarsexample:ember_sprite"), 0));
            ModNetworking.INSTANCE.sendToServer(new FamiliarUnlockSyncPacket(playerId, tide));
        });
        session.type("tick");
        // All 3 added levels remain, so the repeated slot request cost nothing.
        assertEquals(3, Host.player.f_36078_);
        assertFalse(FamiliarRegistryAPI.isFamiliarUnlocked(playerId, tide));
    }

    @Test
    @Order(6)
    void summonSpawnsTheFamiliarWithItsPassiveAbilityAndUnequipRemovesIt() {
        // grand_unlock makes Summon available; Tide Wisp was still locked after the earlier tests.
        session.type("/cheats familiarsreimaginedapi grand_unlock");
        menu();
        session.type(TIDE, "click Summon", "tick");
        assertTrue(session.type("entities").contains("familiarsexample:tide_wisp"));
        // m_20301_(0) is called on the player; one tick later the saved "Air" reads 300, which the
        // test name credits to the Tide Wisp's passive ability.
        Host.player.m_20301_(0);
        session.type("tick");
        assertEquals(300, Host.player.m_20240_(new CompoundTag()).m_128451_("Air"));
        // After clicking 568 163 and a tick, no tide_wisp entity remains.
        session.type("click 568 163", "tick");
        assertFalse(session.type("entities").contains("tide_wisp"));
    }

    @Test
    @Order(7)
    void skinClicksReachTheLiveFamiliar() {
        // Summons the Ember Sprite and left-clicks the skin control at 480 266, which moves its
        // skin index to 1.
        session.type(EMBER, "click Summon", "click 480 266");
        assertEquals(1, skinOfFamiliar());
        // A right click steps the skin index back to 0.
        session.type("click 480 266 right");
        assertEquals(0, skinOfFamiliar());
    }

    /**
     * Scans the server level's entities and returns the skin index of the first ISkinnableFamiliar
     * found, or -1 when there is none, which fails both skin assertions.
     */
    private static int skinOfFamiliar() {
        for (Entity entity : Host.server.m_129783_().m_8583_()) {
            if (entity instanceof ISkinnableFamiliar familiar) {
                return familiar.getSkinIndex();
            }
        }
        return -1;
    }

    @Test
    @Order(8)
    void soundHudAndRenderTogglesDoWhatTheyName() {
        // With sounds off, no wolf ambient sound may play over 3000 ticks; after toggling them
        // back on, one must.
        assertTrue(session.type("click 405 163", "screen").contains("Simple Familiar Sounds: OFF"));
        assertFalse(session.type("tick 3000").contains("entity.wolf.ambient"));
        session.type("click 405 163");
        assertTrue(session.type("tick 3000").contains("entity.wolf.ambient"));
        assertTrue(session.type("click 553 163", "screen").contains("HUD Layout: Top Right"));
        // A left click gives Top Right, and two right clicks from there land on Top Left.
        assertTrue(session.type("click 553 163 right", "click 553 163 right", "screen").contains("HUD Layout: Top Left"));
        assertTrue(session.type("click 390 163", "screen").contains("Render Style: Follow"));
    }

    @Test
    @Order(9)
    void quickSwapSlotsAreSavedAndSentBack() throws Exception {
        // Right-clicking Ember and then Tide fills quick-swap slots one and two; the last left
        // click selects Ember.
        session.type(EMBER + " right", TIDE + " right", EMBER);
        String slot2 = session.type("click 423 377", "screen");
        assertTrue(slot2.contains("Tide Wisp") && slot2.contains("Right Click - Remove"), slot2);
        // The saved list always has three entries, with an empty string for an empty slot.
        assertEquals("[\"familiarsexample:ember_sprite\",\"familiarsexample:tide_wisp\",\"\"]", savedQuickSwap());
        session.type("click 407 377 right");
        assertEquals("[\"\",\"familiarsexample:tide_wisp\",\"\"]", savedQuickSwap());
        // Ember is re-added first, then a sneaking right click on one slot clears all three.
        session.type(EMBER + " right", "hold sneak", "click 407 377 right", "release sneak");
        assertEquals("[\"\",\"\",\"\"]", savedQuickSwap());
    }

    /**
     * Reads the familiar data file from disk and returns the Slots list under QuickSwapFamiliars
     * as text; 8 is the NBT type id for string tags.
     */
    private static String savedQuickSwap() throws Exception {
        CompoundTag saved = NbtIo.m_128937_(run.resolve("saves/world/playerdata/familiar_data/"
                + Host.player.m_142081_() + ".familiar.nbt").toFile());
        return saved.m_128469_("QuickSwapFamiliars").m_128437_("Slots", 8).toString();
    }

    @Test
    @Order(10)
    void scrollingMovesTheGridPastWhatFits() {
        // A content mod with more familiars than the grid shows at once (three per row, five rows).
        for (int i = 0; i < 18; i++) {
            FamiliarRegistryAPI.registerFamiliar(new ResourceLocation("scrollpack", "wisp_" + i), ExampleFamiliars.TIDE_WISP,
                    "Wisp " + i, FamiliarRarity.COMMON, 1.0f, 0, "Scroll Pack", List.of(), "");
        }
        // Quitting and starting a Session in a subfolder gives a new world, while the
        // registrations stay because the mods load only once.
        session.type("quit");
        session = new Session(run.resolve("scrolled"));
        session.type("tick 20");
        // The same grid cell is clicked before and after a scroll of -3 at 280 250, so a different
        // selected name shows that the grid moved.
        String top = selected(session.type("inventory", "click 462 200", "click 237 230", "screen"));
        String scrolled = selected(session.type("scroll 280 250 -3", "click 237 230", "screen"));
        assertFalse(top.isEmpty());
        assertNotEquals(top, scrolled);
        // The client settings keep the offset the scroll produced: 60 after the -3.
        assertEquals(60, ClientMenuSettings.getInstance().lastScrollOffset);
    }

    /** The selected familiar's name: the first word group the screen drew that is not a number. */
    private static String selected(String screen) {
        // Skips the last "[text] " marker (7 characters), splits on " | " and takes the first part
        // that is not all digits; "[text] 12 | Wisp 3 | 4" gives "Wisp 3", and text made only of
        // numbers gives "".
        String text = screen.substring(screen.lastIndexOf("[text] ") + 7);
        return java.util.Arrays.stream(text.split(" \\| ")).filter(part -> !part.matches("\\d+")).findFirst().orElse("");
    }
}

/*
 * Drives the server settings menu as the player over one shared Session, with the tests ordered so
 * each one builds on the disables, unlocks and edits left by the ones before. settings() opens the
 * inventory, the familiars menu and the gear, then types the given commands. The tests check
 * screen dumps, chat lines and sounds, and at the end the world's TOML and config file written on
 * quit. The final test registers more familiars and runs a second Session in a subfolder.
 */
package net.eltario.familiarsreimaginedapi;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import java.util.List;

import net.eltario.familiarsreimaginedapi.entity.ModEntityTypes;
import net.eltario.familiarsreimaginedapi.familiars.api.AbilityRegistry;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.util.annotation.AbilityCategory;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.FamiliarRarity;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server settings menu, driven as a player at 960x540: the familiars button of the inventory
 * (462 200), the gear (758 156), the grid (Ember Sprite 237 198, Tide Wisp 277 198), the editor
 * column (boxes at x 680, XP and U/L buttons at x 738). One world for the class.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerSettingsMenuTest {
    @TempDir
    static Path run;
    static Session session;

    @BeforeAll
    static void start() {
        session = new Session(run);
    }

    private static String settings(String... lines) {
        // Leaves the settings menu open so that the caller's commands act on it.
        session.type("inventory", "click 462 200", "click 758 156");
        return session.type(lines);
    }

    @Test
    @Order(1)
    void gearOpensTheMenuWithStatsEditorsAndSearch() {
        String menu = settings("screen");
        assertTrue(menu.contains("FamiliarsServerSettingsMenu \"Server Settings\""), menu);
        // Both example familiars start out enabled.
        assertTrue(menu.contains("Enabled:  | 2 | Disabled:  | 0 | "), menu);
        assertTrue(menu.contains("Slot 1 Ability") && menu.contains("\"Save\""), menu);
        // Selects Ember, opens slot 1's ability dropdown at 680 280 and types into its search box
        // at 680 315.
        String search = session.type("click 237 198", "click 680 280", "click 680 315", "type tide", "screen");
        assertTrue(search.contains("tide | Tide Breath | "), search);
        // Typed text is appended, so "zz" makes the query "tidezz", which matches nothing.
        String none = session.type("type zz", "screen", "esc", "esc");
        assertTrue(none.contains("tidezz | No matches"), none);
    }

    @Test
    @Order(2)
    void disablingSinglyAndInBulkHidesFromThePlayerMenu() {
        assertTrue(session.type("inventory", "click 462 200", "click 277 198", "screen").contains("[text] Tide Wisp"));
        // Right-clicking a grid entry in the settings disables that familiar, moving one from the
        // Enabled count to the Disabled count.
        String single = session.type("click 758 156", "click 277 198 right", "screen");
        assertTrue(single.contains("Enabled:  | 1 | Disabled:  | 1 | "), single);
        assertFalse(session.type("click <<", "click 277 198", "screen").contains("Tide Wisp"));
        // Show Enabled, then Disable All on that list; Show Disabled, then Enable All
        String bulk = session.type("click 758 156", "click 221 159", "click 423 377", "screen");
        assertTrue(bulk.contains("Enabled:  | 0 | Disabled:  | 2 | Showing:  | 1"), bulk);
        bulk = session.type("click 221 159", "click 407 377", "screen");
        assertTrue(bulk.contains("Enabled:  | 2 | Disabled:  | 0 | Showing:  | 2"), bulk);
        // Tide is disabled again, leaving Disabled at 1 for the following tests and for the TOML
        // check.
        assertTrue(session.type("click 221 159", "click 277 198 right", "screen").contains("Disabled:  | 1 | Ember"));
        session.type("esc");
    }

    @Test
    @Order(3)
    void lockFamiliarRefreshesTheOpenMenus() {
        // Unlocking by command first means the menu starts with Summon available.
        session.type("/cheats familiarsreimaginedapi unlock_familiar familiarsexample:ember_sprite");
        assertTrue(session.type("inventory", "click 462 200", "click 237 198", "screen").contains("\"Summon\""));
        // Typed while the player menu is open, the lock command must turn the button back into an
        // inactive Locked without reopening the menu.
        String locked = session.type("/cheats familiarsreimaginedapi lock_familiar familiarsexample:ember_sprite", "screen");
        assertTrue(locked.contains("\"Locked\" at 454 368 size 52x20 inactive"), locked);
        // An unknown id is reported, and the counts stay as they were.
        String settings = session.type("click 758 156", "/cheats familiarsreimaginedapi lock_familiar familiarsexample:none", "screen", "esc");
        assertTrue(settings.contains("Familiar does not exist") && settings.contains("Enabled:  | 1 | Disabled:  | 1"), settings);
    }

    @Test
    @Order(4)
    void xpCostsQuestsAndDefaultFlagsForFamiliarAndSlot() {
        // Ember: slot 1 XP 0 (stays 0 on -1) -> 1; both quests Slay Mobs; U on the familiar and slot 2; then XP
        // 5 -> 6, which keeps the familiar's U
        String edited = settings("click 237 198", "click 738 215 right", "click 738 215",
                "click 680 175 right", "click 680 175", "click 680 210", "type slay", "click 660 230",
                "click 680 225 right", "click 680 225", "click 660 320", "click 738 181", "click 738 285", "click 738 164",
                "screen");
        assertTrue(edited.contains("Slay Mobs | Mobs slain (3) | Unlock Quest - 6 levels | Slay Mobs | Mobs slain (3)"
                + " | Slot 1 Quest - 1 levels"), edited);
        String player = session.type("click <<", "click 237 198", "screen");
        // The trailing newline requires the button line to end right after its size, so Summon is
        // not marked inactive.
        assertTrue(player.contains("\"Summon\" at 454 368 size 52x20\n"), player);
        session.type("esc");
    }

    @Test
    @Order(5)
    void slotAbilityReachesThePlayerMenu() {
        // Opens slot 1's dropdown and picks the row at 660 375.
        String menu = settings("click 237 198", "click 680 280", "click 660 375", "screen");
        assertTrue(menu.contains("Slot 1 Ability | Tide Breath | Slot 2 Ability"), menu);
        String player = session.type("click <<", "click 237 198", "screen", "esc");
        assertTrue(player.contains("Tide Breath"), player);
    }

    @Test
    @Order(6)
    void positionGridRenderAndSave() {
        // The inventory draws the familiars button at 458 196 before any change.
        assertTrue(session.type("inventory", "screen").contains("[widget] \"\" at 458 196 size 8x8"));
        String menu = session.type("click 462 200", "click 758 156", "click 554 164", "click 391 377", "click 390 163", "screen");
        assertTrue(menu.contains("| 4× | + | F |"), menu);
        assertTrue(session.type("click Save").contains("[sound] minecraft:entity.experience_orb.pickup"));
        // After the save, the button is drawn at 419 196, which is why the next test clicks 423
        // 200.
        assertTrue(session.type("esc", "inventory", "screen").contains("[widget] \"\" at 419 196 size 8x8"));
        session.type("esc");
    }

    /**
     * Two empty hotkey abilities, registered in the next test to lengthen slot 1's dropdown.
     */
    public static class Winds {
        @AbilityCategory(value = "hotkey")
        public static void windGust(Player player) { }
        @AbilityCategory(value = "hotkey")
        public static void windShear(Player player) { }
    }

    @Test
    @Order(7)
    void aClickBelowTheDropdownsShownRowsPicksNothing() {
        AbilityRegistry.registerCustomAbilityClass("windmod", Winds.class);
        // Slot 1's dropdown shows three of its five rows (the familiars button of the inventory has moved)
        String menu = session.type("inventory", "click 423 200", "click 758 156", "click 237 198", "click 680 280", "screen");
        assertTrue(menu.contains("None | Ember Glow | Tide Breath | E"), menu);
        // 660 395 lies below the rows shown, so slot 1 keeps Tide Breath.
        assertTrue(session.type("click 660 395", "screen", "esc").contains("Slot 1 Ability | Tide Breath | Slot 2"));
    }

    @Test
    @Order(8)
    void zQuitWritesTheEditsToTheWorldToml() throws Exception {
        session.type("quit");
        String toml = Files.readString(run.resolve("saves/world/familiars_server_settings/familiarsexample/familiarsexample.toml"))
                .replaceAll("\\s*#.*", "").replaceAll("\\s+", " ");
        assertTrue(toml.contains("[familiars.ember_sprite] disabled = false unlocked_by_default = true unlock_xp = 6"
                + " unlock_quest = \"slayMobs\""), toml);
        assertTrue(toml.contains("slot1_xp = 1 slot1_quest = \"slayMobs\" slot2 = \"tideBreath\" slot2_unlocked_by_default = true"), toml);
        assertTrue(toml.contains("[familiars.tide_wisp] disabled = true"), toml);
        assertTrue(Files.exists(run.resolve("saves/world/data/familiars_server_config.dat")));
    }

    @Test
    @Order(9)
    void aFamiliarScrolledOutOfViewTakesNoClick() {
        // Thirty more familiars, so the grid overflows and has to scroll.
        for (int i = 0; i < 30; i++) {
            FamiliarRegistryAPI.registerFamiliar(new ResourceLocation("windmod", "wisp" + i), ModEntityTypes.SIMPLE_FAMILIAR,
                    "Wisp " + i, FamiliarRarity.COMMON, 1.0f, 0, "Wind Pack", List.of(), "");
        }
        // A fresh Session in a subfolder, with the registry now also holding the thirty wisps.
        Session windy = new Session(run.resolve("windy"));
        // In the 4x grid kept from above, Wisp 0 is selected and Ember Sprite hovered; Ember is then scrolled out
        // of view and the click lands on the button now there
        windy.type("tick 20", "inventory", "click 462 200", "click 758 156", "click 262 195", "scroll 232 195 0", "screen");
        String clicked = windy.type("scroll 280 280 -3", "click 232 210", "screen");
        // Ember's details must not appear: the click goes to the button drawn there now, not to
        // the Ember Sprite scrolled out of view.
        assertFalse(clicked.contains("Ember Sprite | A warm little spark"), clicked);
        windy.type("quit");
    }
}

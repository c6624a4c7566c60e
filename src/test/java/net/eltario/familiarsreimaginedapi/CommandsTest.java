/*
 * Tests chat commands in fresh sessions, each in its own folder, and checks their chat replies,
 * the menu screen text and the saved world data. One test runs the menu button command across two
 * sessions to show its setting survives a quit; one runs each cheat and then a new session to show
 * the save; one sends bad arguments and expects only errors; one runs the client menu command with
 * values in and out of range and asks for suggestions.
 */
package net.eltario.familiarsreimaginedapi;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandsTest {
    private static final String CHEAT = "/cheats familiarsreimaginedapi ";
    private static final String EMBER = "familiarsexample:ember_sprite";
    /**
     * Screen dump line of the menu button in the inventory, an empty-label widget; OPEN_MENU
     * clicks just inside it.
     */
    private static final String MENU_BUTTON = "[widget] \"\" at 458 196";
    private static final String OPEN_MENU = "click 462 200";

    /**
     * Not static, so JUnit gives each test method a new folder and the tests share no saved world.
     */
    @TempDir
    Path run;

    @Test
    void menuCommandHidesAndShowsTheInventoryButtonAndSavesIt() {
        Session session = new Session(run);
        String off = session.type("tick 30", "/familiarsreimaginedapi menu disable", "inventory", "screen", "esc");
        assertTrue(off.contains("[chat] Successfully disabled familiars menu button"), off);
        assertFalse(off.contains(MENU_BUTTON), off);
        session.type("quit");
        // Quitting writes the server config into the world data, so the next session on this
        // folder starts with the button still hidden.
        assertTrue(Files.exists(run.resolve("saves/world/data/familiars_server_config.dat")));

        session = new Session(run);
        String saved = session.type("tick 30", "inventory", "screen", "esc");
        assertFalse(saved.contains(MENU_BUTTON), saved);
        String on = session.type("/familiarsreimaginedapi menu enable", "inventory", "screen", "esc");
        assertTrue(on.contains("[chat] Successfully enabled familiars menu button"), on);
        assertTrue(on.contains(MENU_BUTTON), on);
    }

    @Test
    void cheatsChangeWhatTheyNameOnTheClientAndInTheSave() {
        Session session = new Session(run);
        session.type("tick 30", "inventory", OPEN_MENU, "tick 5");
        // Unlocking shows the familiar's description in the open menu after 2 ticks.
        String unlock = session.type(CHEAT + "unlock_familiar " + EMBER, "tick 2", "screen");
        assertTrue(unlock.contains("[chat] Successfully unlocked familiar " + EMBER + " for Player"), unlock);
        assertTrue(unlock.contains("A warm little spark"), unlock);
        String slot = session.type(CHEAT + "unlock_slot " + EMBER + " 0", "tick 2", "screen");
        assertTrue(slot.contains("[chat] Successfully unlocked slot 0 for familiar " + EMBER), slot);
        assertTrue(slot.contains("Ember Glow"), slot);
        // A locked familiar shows its unlock cost again.
        String lock = session.type(CHEAT + "lock_familiar " + EMBER, "tick 2", "screen", "esc");
        assertTrue(lock.contains("[chat] Successfully locked familiar " + EMBER), lock);
        assertTrue(lock.contains("Unlock with 5"), lock);

        String all = session.type(CHEAT + "unlock_all_familiars", CHEAT + "unlock_all_slots", CHEAT + "relock_all",
                CHEAT + "reset_quest slayMobs", CHEAT + "grand_unlock", CHEAT + "lock_slot " + EMBER + " 2", "quit");
        // Each reply counts what it changed: 2 familiars, 4 slots, 2 relocked, 1 familiar with the
        // quest, then grand_unlock's 2 familiars and 6 slots.
        assertTrue(all.contains("[chat] Successfully unlocked 2 familiars for Player"), all);
        assertTrue(all.contains("[chat] Successfully unlocked 4 ability slots for Player"), all);
        assertTrue(all.contains("[chat] Successfully relocked 2 familiars for Player"), all);
        assertTrue(all.contains("[chat] Successfully reset quest slayMobs for 1 familiars"), all);
        assertTrue(all.contains("[chat] Grand unlock completed! Unlocked 2 familiars and 6 ability slots"), all);
        assertTrue(all.contains("[chat] Successfully locked slot 2 for familiar " + EMBER), all);

        // A new session loads the save where slot 2 was locked after grand_unlock, so
        // unlock_all_slots finds exactly one slot to open.
        String again = new Session(run).type("tick 30", CHEAT + "unlock_all_slots", CHEAT + "relock_all");
        assertTrue(again.contains("[chat] Successfully unlocked 1 ability slots for Player"), again);
        assertTrue(again.contains("[chat] Successfully relocked 2 familiars for Player"), again);
    }

    @Test
    void cheatsAnswerUnknownNamesAndBadSlotsWithTheirOwnErrors() {
        Session session = new Session(run);
        String errors = session.type("tick 30", CHEAT + "unlock_familiar familiarsexample:nope",
                CHEAT + "unlock_slot " + EMBER + " 3", CHEAT + "lock_slot " + EMBER + " 1",
                CHEAT + "reset_quest nope");
        assertTrue(errors.contains("Familiar does not exist: familiarsexample:nope"), errors);
        // Slot 3 is past the argument's maximum of 2; lock_slot 1 then fails because nothing is
        // unlocked in this fresh world.
        assertTrue(errors.contains("Integer must not be more than 2, found 3"), errors);
        assertTrue(errors.contains("Familiar is not unlocked: " + EMBER), errors);
        assertTrue(errors.contains("No familiars found with quest: nope"), errors);
        // None of the four commands may report success.
        assertFalse(errors.contains("Successfully"), errors);
    }

    @Test
    void clientMenuCommandSetsScaleAndOffsetWithinBoundsAndSuggestsFamiliars() {
        Session session = new Session(run);
        String client = "/familiarsreimaginedapi_client menu ";
        String set = session.type(client + EMBER + " menu_scale 2.5", client + EMBER + " menu_scale 3",
                client + EMBER + " menu_yoffset -20", client + EMBER + " menu_yoffset 7");
        // The first change prints the new value and a registration hint; the second prints the old
        // and the new value.
        assertTrue(set.contains("[chat] New scale: 2.5F\n[chat] Use this in registration: scale=2.5F"), set);
        assertTrue(set.contains("[chat] Old scale: 2.5F\n[chat] New scale: 3.0F"), set);
        assertTrue(set.contains("[chat] Old y-offset: -20\n[chat] New y-offset: 7"), set);

        // A scale below 1.0, a y-offset over 100 and an unknown familiar are each refused, so no
        // "New " line appears.
        String bad = session.type(client + EMBER + " menu_scale 0.5", client + EMBER + " menu_yoffset 101",
                client + "familiarsexample:nope menu_scale 2");
        assertTrue(bad.contains("Float must not be less than 1.0, found 0.5"), bad);
        assertTrue(bad.contains("Integer must not be more than 100, found 101"), bad);
        assertTrue(bad.contains("Familiar not found!"), bad);
        assertFalse(bad.contains("New "), bad);

        // After the command root the suggestions are familiar ids; after a familiar, the two
        // setting names.
        String offered = session.type("suggest " + client.trim(), "suggest " + client + EMBER);
        assertTrue(offered.contains("[suggestions] familiarsexample:tide_wisp familiarsexample:ember_sprite"), offered);
        assertTrue(offered.contains("[suggestions] menu_scale menu_yoffset"), offered);
    }
}

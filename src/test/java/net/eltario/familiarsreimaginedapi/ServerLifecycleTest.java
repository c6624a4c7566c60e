/*
 * Each test starts one or more Sessions on a world folder under the temporary run directory, types
 * commands into them, and checks both what is printed and what ends up under saves/world. Settings
 * change through the packet the admin menu sends, so the server applies and saves them as it would
 * in play. Each session is ended with "quit" before the next one starts in the same JVM. Later
 * sessions on the same world must see the saved state, and a session on a different world must
 * not.
 */
package net.eltario.familiarsreimaginedapi;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.eltario.familiarsreimaginedapi.network.ModNetworking;
import net.eltario.familiarsreimaginedapi.network.server.general.QuickSwapSetSlotPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.FamiliarXpSyncPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.LogicalSide;
import standin.Host;

/** Server starts and stops, player sessions and what they save; each Session is another start in this JVM. */
class ServerLifecycleTest {
    /**
     * A forged familiar entry wrapping the creeper. One test also appends a copy with the id
     * renamed to broken and the rarity to SHINY, and expects the start to report broken as failed
     * while sparky still unlocks.
     */
    private static final String SPARKY = "[forged_familiars.sparky]\nentity_type = \"minecraft:creeper\"\ndisplay_name = \"Sparky\"\n"
            + "rarity = \"RARE\"\nscale = 0.5\ny_offset = 0\ndescription = \"\"\ncaptured_texture = \"a:b.png\"\nis_geckolib = false\n";
    /**
     * Folder in the world save that holds each mod's settings TOML and the forged familiars TOML.
     * Stopping the server writes a .bak beside each of them.
     */
    private static final String SETTINGS = "familiars_server_settings/";
    private static final String UNLOCK_SPARKY = "/cheats familiarsreimaginedapi unlock_familiar familiarsreimaginedapi:sparky";

    /**
     * A fresh directory for each test; the worlds "a", "b" and "w" are subfolders of it.
     */
    @TempDir
    Path run;

    /**
     * Resolves to run/<world>/saves/world/<path>, the save that a Session started on run/<world>
     * writes into.
     */
    private Path file(String world, String path) {
        return run.resolve(world + "/saves/world/" + path);
    }

    /**
     * The Session constructor points System.out at a new buffer, so the new session returns only
     * text printed after it starts.
     */
    private Session start(String world) {
        return new Session(run.resolve(world));
    }

    /** What the server settings menu sends when an admin sets the XP the ember sprite needs. */
    private static void setUnlockXp(int levels) {
        // The levels passed here show up as "unlock_xp = levels" in the familiarsexample TOML and
        // as "Unlock with levels" in the familiars menu.
        send(new FamiliarXpSyncPacket(new UUID(0, 0), new ResourceLocation("familiarsexample:ember_sprite"), levels, "", false));
    }

    private static void send(Object packet) {
        // Runs on the client logical side so the packet travels client to server, as it does when
        // sent from the menu.
        Host.runAs(LogicalSide.CLIENT, () -> ModNetworking.INSTANCE.sendToServer(packet));
    }

    /**
     * Leaves the ember sprite unlocked and summoned, with the session still open for the caller to
     * keep typing.
     */
    private Session equipEmber(String world) {
        Session session = start(world);
        session.type("tick 21", "/cheats familiarsreimaginedapi unlock_familiar familiarsexample:ember_sprite",
                "inventory", "click 462 200", "click Summon", "esc");
        return session;
    }

    @Test
    void secondStartBeginsClean() throws Exception {
        // The forged familiars file exists in world "a" before its first start, so sparky is
        // registered and can be unlocked.
        Files.createDirectories(file("a", SETTINGS + "forged_familiars"));
        Files.writeString(file("a", SETTINGS + "forged_familiars/forged_familiars.toml"), SPARKY);
        Session first = start("a");
        assertTrue(first.type(UNLOCK_SPARKY).contains("Successfully unlocked"));
        setUnlockXp(9);
        first.type("quit");
        // World "b" gets a new save; if state from "a" carried over, sparky would exist there and
        // unlock_xp would read 9 instead of the default 5.
        Session second = start("b");
        assertTrue(second.type("tick 21", UNLOCK_SPARKY).contains("Familiar does not exist"));
        assertTrue(second.type("inventory", "click 462 200", "screen", "esc", "quit").contains("Unlock with 5"));
    }

    @Test
    void editedWorldTomlAndForgedFamiliarsLoadAtStart() throws Exception {
        Session first = start("w");
        setUnlockXp(7);
        first.type("quit");
        Path toml = file("w", SETTINGS + "familiarsexample/familiarsexample.toml");
        // Edited between two starts, so "Unlock with 3" below proves the file is read again at
        // start.
        Files.writeString(toml, Files.readString(toml).replace("unlock_xp = 7", "unlock_xp = 3"));
        Files.writeString(file("w", SETTINGS + "forged_familiars/forged_familiars.toml"),
                SPARKY + SPARKY.replace("sparky", "broken").replace("RARE", "SHINY"));
        Session second = start("w");
        // The entry with the bad rarity is reported by name, but it does not stop sparky, in the
        // same file, from loading.
        assertTrue(second.type("tick 21").contains("Failed to load forged familiar: broken"));
        assertTrue(second.type("inventory", "click 462 200", "screen", "esc").contains("Unlock with 3"));
        assertTrue(second.type(UNLOCK_SPARKY, "quit").contains("Successfully unlocked"));
    }

    @Test
    void changedCustomizationsAreWrittenDebouncedAndAtLogout() throws Exception {
        Session session = start("w");
        session.type("tick 21");
        setUnlockXp(7);
        session.type("inventory", "click 462 200", "esc");
        // Real time passes here because the save is delayed by a wall-clock debounce; the ticks
        // that follow give the pending write a chance to run before the file is read.
        Thread.sleep(2100);
        session.type("tick 41");
        Path toml = file("w", SETTINGS + "familiarsexample/familiarsexample.toml");
        assertTrue(Files.readString(toml).contains("unlock_xp = 7"));
        // Set just before quit with no wait, so "unlock_xp = 8" can only come from the write done
        // at logout.
        setUnlockXp(8);
        session.type("quit");
        assertTrue(Files.readString(toml).contains("unlock_xp = 8"));
    }

    @Test
    void stoppingSavesOnlinePlayersAndWritesBackups() {
        Session first = start("w");
        setUnlockXp(7);
        first.type("quit");
        // The second start has an online player to save when it stops, so the message names
        // Player.
        assertTrue(start("w").type("quit").contains("Emergency save completed for: Player"));
        assertTrue(Files.exists(file("w", SETTINGS + "familiarsexample/familiarsexample.toml.bak")));
        assertTrue(Files.exists(file("w", SETTINGS + "forged_familiars/forged_familiars.toml.bak")));
    }

    @Test
    void loginLoadsTheFileAndSyncsTheClientOverTheFirstTicks() {
        // Two poppies in the inventory and 30 ticks let the Gather Flowers quest count them before
        // the save at quit.
        equipEmber("w").type("/give minecraft:poppy 2", "tick 30", "quit");
        Session second = start("w");
        // Quest progress already reaches the client within five ticks of the new start.
        assertTrue(second.type("tick 5").contains("Gather Flowers: 2/5"));
        // The familiar is still absent at tick 19 after the start and present by tick 21, so it is
        // sent again after the first ticks of the session.
        assertFalse(second.type("tick 14", "entities").contains("ember_sprite"));
        assertTrue(second.type("tick 2", "entities", "quit").contains("ember_sprite"));
    }

    @Test
    void logoutWritesTheFileAndTheNextLoginRestoresIt() {
        Session first = equipEmber("w");
        first.type("/cheats familiarsreimaginedapi unlock_familiar familiarsexample:tide_wisp",
                "/cheats familiarsreimaginedapi unlock_slot familiarsexample:ember_sprite 0", "key hotkey_ability", "tick 40");
        // Places the tide wisp in quickswap slot 0, the same packet a right click in the menu
        // sends.
        send(new QuickSwapSetSlotPacket(new ResourceLocation("familiarsexample:tide_wisp"), 0)); // the menu's right click
        first.type("quit");
        // The file name is the offline-mode UUID derived from the player name, followed by
        // .familiar.nbt.
        assertTrue(Files.exists(file("w", "playerdata/familiar_data/"
                + UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes()) + ".familiar.nbt")));
        Session second = start("w");
        assertTrue(second.type("tick 21", "entities").contains("ember_sprite"));
        // The cooldown started before quit is still running after 40 ticks before the quit and 21
        // after the login. It has run out after 45 more.
        assertTrue(second.type("key hotkey_ability").contains("This ability is on cooldown!"));
        assertTrue(second.type("tick 45", "key hotkey_ability").contains("The ember sprite's glow mends your wounds."));
        // quickswap_next summons from the slot set by the packet, which shows the slot survived
        // the logout.
        assertTrue(second.type("key quickswap_next", "tick 2", "entities", "quit").contains("tide_wisp"));
    }

    @Test
    void theFamiliarComesBackAfterDeathAndDimensionChange() {
        Session session = equipEmber("w");
        // After /kill the familiar is gone at once and comes back within two ticks.
        assertFalse(session.type("/kill", "entities").contains("ember_sprite"));
        assertTrue(session.type("tick 2", "entities").contains("ember_sprite"));
        // A dimension change keeps it away for nine ticks; it is back on the tenth.
        assertFalse(session.type("dimension", "tick 9", "entities").contains("ember_sprite"));
        assertTrue(session.type("tick 1", "entities", "quit").contains("ember_sprite"));
    }

    @Test
    void menuButtonSettingIsSavedInTheWorldAcrossRestarts() {
        Session first = start("w");
        // The menu subcommand accepts only enable and disable.
        assertTrue(first.type("tick 1", "/familiarsreimaginedapi menu hide").contains("Incorrect argument"));
        first.type("/familiarsreimaginedapi menu disable", "quit");
        assertTrue(Files.exists(file("w", "data/familiars_server_config.dat")));
        Session second = start("w");
        // "size 8x8" is part of the familiars menu's screen dump, so its absence means the
        // disabled setting was read back from familiars_server_config.dat.
        assertFalse(second.type("tick 1", "inventory", "screen", "esc").contains("size 8x8"));
        assertTrue(second.type("/familiarsreimaginedapi menu enable", "inventory", "screen", "quit").contains("size 8x8"));
    }
}

/*
 * Checks the client's menu state file across two sessions in one folder. The file is written
 * before any session starts, named after the UUID of the offline player Player; test 1 reads it
 * and writes it again on quit, and test 2 sees its overlay position applied at login. Test 2 uses
 * the file as test 1 left it, so the order must stay.
 */
package net.eltario.familiarsreimaginedapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import net.eltario.familiarsreimaginedapi.familiars.ability.client.ClientAbilityMetadataHandler;
import net.eltario.familiarsreimaginedapi.screen.cooldownbaroverlay.CooldownBarRenderer;
import net.eltario.familiarsreimaginedapi.screen.quickswapoverlay.QuickSwapHudOverlay;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/** The client's side of a session, from a menu state file an earlier game left in the game folder. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientSessionTest {
    @TempDir
    static Path run;
    private static File state;

    @BeforeAll
    static void earlierGame() throws Exception {
        // The name uses the name-based UUID of "OfflinePlayer:Player", the id an offline player
        // named Player gets.
        state = run.resolve("familiarsreimaginedapi/client/"
                + UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes()) + "_menu_state.dat").toFile();
        state.getParentFile().mkdirs();
        CompoundTag saved = new CompoundTag();
        // TOP_RIGHT here is where test 2's expected positions come from.
        saved.m_128359_("lastSortState", "O");
        saved.m_128359_("currentOverlayPosition", "TOP_RIGHT");
        NbtIo.m_128944_(saved, state);
    }

    /** First: the file is read once per game client, and a logout puts the sort back to its default. */
    @Test
    @Order(1)
    void menuStateFileIsReadBackAndWritten() throws Exception {
        Session session = new Session(run);
        // No familiar is unlocked in this fresh world, so the menu shows the empty notice.
        assertTrue(session.type("tick 5", "inventory", "click 462 200", "screen").contains("No Familiars Found"));
        session.type("click 210 150", "esc", "quit");
        // The click at 210,150 changes the sort, and quitting saves it as "X".
        assertEquals("X", NbtIo.m_128937_(state).m_128461_("lastSortState"));
    }

    @Test
    @Order(2)
    void loginAppliesTheSavedOverlayPositionAndLogoutClearsTheCaches() {
        Session session = new Session(run);
        session.type("tick 5");
        assertEquals(250, QuickSwapHudOverlay.getPositionX());
        assertEquals(-170, QuickSwapHudOverlay.getPositionY());
        // The cooldown bar sits 30 px below the quick-swap row: -170 + 30 = -140.
        assertEquals(-140, CooldownBarRenderer.getPositionY());
        assertNotNull(ClientAbilityMetadataHandler.getAbilityMetadata("emberGlow"));
        session.type("quit");
        // Quitting empties the ability metadata cache that login filled.
        assertNull(ClientAbilityMetadataHandler.getAbilityMetadata("emberGlow"));
    }
}

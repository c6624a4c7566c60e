/*
 * Starts one session and checks the mod statistics printed during startup. It then grand-unlocks
 * both example familiars and, after quit, checks that at least one .familiar.nbt file was saved
 * for the player.
 */
package net.eltario.familiarsreimaginedapi;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartupTest {
    @TempDir
    Path run;

    @Test
    void startShowsStatisticsAndLogoutSavesThePlayer() throws Exception {
        Session session = new Session(run);
        // Typing no lines returns only what was printed while the session started.
        String start = session.type();
        assertTrue(start.contains("familiarsexample: 3 classes"), start);
        assertTrue(start.contains("Familiars: 2"), start);
        assertTrue(start.contains("Familiar Abilities: 2"), start);
        assertTrue(start.contains("Familiar Quests: 2"), start);
        assertTrue(start.contains("Total: 0 familiars"), start);

        String unlock = session.type("/cheats familiarsreimaginedapi grand_unlock");
        assertTrue(unlock.contains("[chat] Grand unlock completed! Unlocked 2 familiars"), unlock);

        session.type("quit");
        // Files.list holds a directory stream open, so try-with-resources closes it once the match
        // has been checked.
        try (var files = Files.list(run.resolve("saves/world/playerdata/familiar_data"))) {
            assertTrue(files.anyMatch(f -> f.getFileName().toString().endsWith(".familiar.nbt")));
        }
    }
}

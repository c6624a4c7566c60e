/*
 * Starts the game twice on one run directory. The first start uses a copy of the example's
 * definitions with tide_wisp disabled and unlocked, and checks the reference text and TOML
 * generated from it. The second start uses a hand-edited TOML, and checks the warnings and that
 * the valid edit takes effect. The class loader swap lasts only for the first start.
 */
package net.eltario.familiarsreimaginedapi;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The global TOML and reference file: written at the first start from the definitions, edited, read at the next. */
class GlobalConfigTest {
    @TempDir
    Path run;

    @Test
    void editedTomlTakesEffectAtTheNextStartAndBadValuesAreWarnedAbout() throws Exception {
        Path pack = run.resolve("config/familiarsreimaginedapi/example_familiars");
        // The example's definitions, with Tide Wisp disabled and unlocked by default
        String name = "data/familiarsexample/familiars/familiars_definition.json";
        ClassLoader game = Thread.currentThread().getContextClassLoader();
        String definitions = new String(game.getResourceAsStream(name).readAllBytes(), StandardCharsets.UTF_8);
        Files.createDirectories(run.resolve("mod").resolve(name).getParent());
        // The pattern allows any whitespace between the three fields. If they are not laid out in
        // that order, nothing is replaced and the TOML check below fails.
        Files.writeString(run.resolve("mod").resolve(name), definitions.replaceFirst(
                "\"tide_wisp\",\\s*\"disable\": false,\\s*\"isUnlocked\": false", "\"tide_wisp\", \"disable\": true, \"isUnlocked\": true"));
        // findResource looks in the copy's folder first and falls back to the game loader only
        // when nothing is found there. This reverses the usual parent-first order, so the copy
        // wins.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {run.resolve("mod").toUri().toURL()}, game) {
            @Override
            public URL getResource(String resource) {
                URL own = findResource(resource);
                return own != null ? own : super.getResource(resource);
            }
        });
        new Session(run).type("quit");
        // Restored after the first start, so later starts read the packaged definitions and only
        // the TOML carries the flags.
        Thread.currentThread().setContextClassLoader(game);
        String reference = Files.readString(pack.resolve("Example Familiars - Quests and Abilities.txt"));
        assertTrue(reference.contains("  1. emberGlow\n  2. tideBreath\n"), reference);
        assertTrue(reference.contains("  1. gatherFlowers\n  2. slayMobs\n"), reference);

        Path toml = pack.resolve("familiarsexample.toml");
        String written = Files.readString(toml).replaceAll("\\s*#.*", "").replaceAll("\\s+", " ");
        assertTrue(written.contains("[familiars.tide_wisp] disabled = true unlocked_by_default = true"), written);
        // Each edit feeds one assertion below. Changing 5 to 8 stays in range and shows in the
        // menu, while 20000 is out of range. tideBreth names no ability, the first disabled
        // becomes a string, and the ghost table names an unregistered familiar.
        String text = Files.readString(toml).replace("unlock_xp = 5", "unlock_xp = 8")
                .replace("unlock_xp = 0", "unlock_xp = 20000")
                .replace("ability_slot1 = \"tideBreath\"", "ability_slot1 = \"tideBreth\"")
                .replaceFirst("disabled = false", "disabled = \"no\"")
                + "\t[familiars.ghost]\n\t\tdisabled = false\n";
        Files.writeString(toml, text);

        Session session = new Session(run);
        String start = session.type("tick 5");
        assertTrue(start.contains("[CONFIG WARNING] Value 20000 for 'unlock_xp' in familiarsexample:tide_wisp out of range"), start);
        assertTrue(start.contains("[CONFIG WARNING] Ability 'tideBreth' in familiarsexample:tide_wisp config does not exist"), start);
        assertTrue(start.contains("[CONFIG WARNING] Invalid boolean for 'disabled' in familiarsexample:ember_sprite"), start);
        assertTrue(start.contains("[CONFIG ERROR] Familiar 'familiarsexample:ghost' in config but not registered"), start);
        assertTrue(start.contains("[host] Player logged in"), start);
        String menu = session.type("inventory", "click 462 200", "screen");
        assertTrue(menu.contains("Ember Sprite | Locked | Unlock with 8 | levels"), menu);
        String unlock = session.type("/cheats familiarsreimaginedapi unlock_familiar familiarsexample:tide_wisp");
        // The disabled flag read from the TOML holds: even the cheat cannot unlock a disabled
        // familiar.
        assertTrue(unlock.contains("Familiar is disabled: familiarsexample:tide_wisp"), unlock);
        session.type("quit");
    }
}

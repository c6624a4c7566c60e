/*
 * Forges familiars through the creation screen and checks what follows, in a fixed order that
 * later tests depend on. The first test makes Boomer and Shelly, checks the TOML written on quit
 * and starts again. The other tests summon the familiars by their menu position and read the
 * entity list. All tests share one static run directory and one static session, which is replaced
 * after every quit, so a test always types into the newest one. The helpers turn menu work into
 * typed command lines and use regular expressions to pull ids, health and TOML sections out of the
 * returned text.
 */
package net.eltario.familiarsreimaginedapi;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.fml.LogicalSide;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/**
 * Forged familiars, made as a player at 960x540 from the creation screen (the "+" of the server
 * settings menu): the list's "+" at 237 198 opens the entity dropdown (search 270 180, first match
 * 270 200); name box 424 162, description 623 162; mode S/D 423 377, rarity 407 377, scale 439 377;
 * the stat column from 629 217, the toggles at x 696, 716 and 736 (20 apart from y 217).
 * Boomer: a creeper, own AI, tall enough to ride; Shelly: a shulker small enough to perch.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ForgedFamiliarsTest {
    /**
     * Static so every test in the class sees the same world save, since the familiars forged first
     * are the ones the later tests summon.
     */
    @TempDir
    static Path run;
    static Session session;

    @BeforeAll
    static void start() {
        session = new Session(run);
        session.type("tick 25");
    }

    /** Picks the first entity type matching the search, names it, sets the options, clicks Create and goes back. */
    private static String forge(String search, String name, String... options) {
        // The fixed prefix reaches the creation screen and opens the entity dropdown. Seven delete
        // presses clear the name box before the name is typed, so an empty name types nothing
        // after them.
        List<String> lines = new ArrayList<>(List.of("inventory", "click 462 200", "click 758 156", "click 758 156",
                "click 237 198", "click 270 180", "type " + search, "click 270 200", "click 424 162", "press delete 7", "type " + name));
        // Options are clicked after the name and before Create, so they act on the form being
        // filled.
        Collections.addAll(lines, options);
        // Backing out with << and esc leaves no screen open, so the next helper can start again
        // from the inventory key.
        Collections.addAll(lines, "click Create", "click <<", "esc");
        return session.type(lines.toArray(String[]::new));
    }

    private static String toml() throws Exception {
        // Cuts comments from # to the end of each line and collapses every run of whitespace to
        // one space, so a table reads as one line of key = value pairs. For example, "health =
        // 21.0", a newline and "fall_damage" become "health = 21.0 fall_damage".
        return Files.readString(run.resolve("saves/world/familiars_server_settings/forged_familiars/forged_familiars.toml"))
                .replaceAll("\\s*#.*", "").replaceAll("\\s+", " ");
    }

    private static String section(String toml, String name) {
        // Splits at each [forged_familiars. header and keeps the first piece that holds the quoted
        // name. With no such piece it returns an empty string, so a contains check fails instead
        // of throwing.
        return Arrays.stream(toml.split("\\[forged_familiars\\.")).filter(part -> part.contains("\"" + name + "\"")).findFirst().orElse("");
    }

    /** Summons the familiar at the grid position of the familiars menu; returns the entity list after a few ticks. */
    private static String summon(String position) {
        // grand_unlock comes first because a new forged familiar is shown as Locked in the menu,
        // as the first test sees for Boomer.
        return session.type("/cheats familiarsreimaginedapi grand_unlock", "inventory", "click 462 200", "click " + position,
                "click Summon", "esc", "tick 3", "entities");
    }

    private static String id(String entities, String name) {
        // Takes the first [entity] line with that quoted name; a missing familiar fails here, with
        // the whole list as the message.
        Matcher m = Pattern.compile("\\[entity\\] (\\d+) \\S+ \"" + name + "\"").matcher(entities);
        assertTrue(m.find(), entities);
        return m.group(1);
    }

    @Test
    @Order(1)
    void createWithOptionsRefuseAnEmptyNameEditAndDelete() throws Exception {
        // An empty name must be refused, with the bass sound and no creation line, even though an
        // option was changed.
        String refused = forge("cre", "", "click 423 377");
        assertTrue(refused.contains("[sound] minecraft:block.note_block.bass") && !refused.contains("Created forged"), refused);
        // Boomer's clicks follow the columns in the class comment: mode, rarity, stat column and
        // toggles. The TOML check expects the one rarity click to give UNCOMMON and the first stat
        // click to give health 21.0.
        List<String> boomer = new ArrayList<>(List.of("click 423 377", "click 407 377", "click 629 217", "click 696 237",
                "click 629 257", "click 629 257", "click 629 257", "click 629 257", "click 696 277", "click 716 237", "click 716 237",
                "click 716 237", "click 736 257", "click 716 257", "click 736 277"));
        // Thirteen left clicks on scale: the summon test expects a 0.81x2.29 box, which is a
        // creeper's 0.6x1.7 times 1.35.
        boomer.addAll(Collections.nCopies(13, "click 439 377"));
        assertTrue(forge("cre", "Boomer", boomer.toArray(String[]::new)).contains("[sound] minecraft:entity.player.levelup"));
        // Shelly gets right clicks on scale instead. Her description box is cleared with fourteen
        // deletes before the new text is typed.
        forge("shu", "Shelly", "click 423 377", "click 439 377 right", "click 439 377 right", "click 439 377 right",
                "click 439 377 right", "click 439 377 right", "click 623 162", "press delete 14", "type A boxy friend");
        // edit: Shelly gets an inventory; a third one is made and deleted (X twice, the deletion runs off the server thread)
        session.type("inventory", "click 462 200", "click 758 156", "click 758 156", "click 317 198", "click 736 277", "click Save");
        session.type("click 237 198", "click 270 180", "type shu", "click 270 200", "click 424 162", "press delete 7", "type Temp", "click Create");
        String deleted = session.type("click 237 238", "click 569 164", "click 569 164");
        // Polls up to 100 times, sleeping 20 ms and ticking once each round, because the deletion
        // finishes off the server thread. If the log line never shows, the loop simply ends and
        // the assertion below prints what was seen.
        for (int i = 0; i < 100 && !deleted.contains("[DeleteForgedFamiliar] Deleted"); i++) {
            Thread.sleep(20);
            deleted += session.type("tick");
        }
        // After Temp is deleted, the settings screen must show four enabled and none disabled.
        assertTrue(session.type("click <<", "screen", "esc").contains("Enabled:  | 4 | Disabled:  | 0"), deleted);
        // A freshly made familiar starts locked: Boomer shows Locked at 317 198 until grand_unlock
        // is typed.
        assertTrue(session.type("inventory", "click 462 200", "click 317 198", "screen", "esc").contains("[text] Boomer | Locked"));
        session.type("quit");
        // The TOML is read only after quit. The session is then replaced, because the old one has
        // ended and the later tests need a running world.
        String toml = toml();
        assertTrue(toml.contains("entity_type = \"minecraft:creeper\" display_name = \"Boomer\" rarity = \"UNCOMMON\""), toml);
        assertTrue(toml.contains("use_position_sync = false show_name_tag = true health = 21.0")
                && toml.contains("fall_damage = 1.0 invulnerable = 0.0 fire_immunity = 1.0")
                && toml.contains("aggression_level = \"AGGRESSIVE\" selected_attack_goal = \"FORCED_RANGED\"")
                && toml.contains("is_rideable = true"), toml);
        // Boomer keeps the inventory chosen at its creation, Shelly has the one given by the edit
        assertTrue(section(toml, "Boomer").contains("has_inventory = true inventory_size = 9"), toml);
        // For Shelly only the flag is checked, since her inventory came from the edit rather than
        // from the creation options.
        assertTrue(section(toml, "Shelly").contains("has_inventory = true"), toml);
        // Temp must be gone from the file, not only from the screen.
        assertTrue(toml.contains("description = \"A boxy friend\"") && toml.contains("is_pickable = true") && !toml.contains("Temp"), toml);
        session = new Session(run);
        session.type("tick 25");
    }

    @Test
    @Order(2)
    void summonSpawnsTheRealMobWithItsStatsNameTagAndScaledHitbox() {
        // Boomer, now unlocked, spawns as a real creeper with the health and the scaled box set at
        // creation.
        String boomer = summon("317 198");
        assertTrue(boomer.contains("minecraft:creeper \"Boomer\" at -1.5 64.0 -1.5 health 21.0 size 0.81x2.29"), boomer);
        // Wisp is forged with no options. Without the mode click it spawns as the mod's simple
        // familiar, and summoning it leaves Boomer out of the list. Wisp takes the 317 198 spot,
        // so Boomer is at 237 238 from here on.
        forge("shu", "Wisp");
        String wisp = summon("317 198");
        assertTrue(wisp.contains("familiarsreimaginedapi:simple_familiar \"Familiar\"") && !wisp.contains("Boomer"), wisp);
    }

    @Test
    @Order(3)
    void followsAndAggressiveFightsPassiveKeepsOut() {
        String boomer = id(summon("237 238"), "Boomer");
        // The player jumps 40 blocks along x and waits 80 ticks; Boomer's x past 10 shows that it
        // followed. The player is then sent back so the next steps start near the spawn.
        String followed = session.type("/tp 40 64 0.5", "tick 80", "entities", "/tp 0.5 64 0.5");
        Matcher x = Pattern.compile("\\[entity\\] " + boomer + " \\S+ \"Boomer\" at (\\S+)").matcher(followed);
        assertTrue(x.find() && Double.parseDouble(x.group(1)) > 10, followed);
        summon("237 238");
        // The (?s) pattern keeps only the number from "(entity N)" in the summon output; the
        // greedy .* on each side drops everything else.
        String wild = session.type("/summon minecraft:creeper").replaceAll("(?s).*\\(entity (\\d+)\\).*", "$1");
        // A vanilla creeper has 20 health, so anything lower after 40 ticks means Boomer fought
        // it.
        double fought = health(session.type("tick 40", "entities"), wild);
        assertTrue(fought < 20.0, "Boomer is aggressive");
        summon("277 198");
        // With Shelly out instead, the player's bare-hand hit for 1 is the only damage, so health
        // must drop by exactly 1 from the value it had after the fight.
        assertTrue(health(session.type("attack " + wild, "tick 40", "entities"), wild) == fought - 1, "Shelly is passive");
    }

    @Test
    @Order(4)
    void rideFlyUpWithJumpGetOffWithSneakJumpAndNoFallOrFireDamage() {
        String boomer = id(summon("237 238"), "Boomer");
        // Interacting mounts Boomer and ten ticks of jump lift it. The pattern wants the player at
        // y 67 to 79 and Boomer at y 65 to 69.
        String up = session.type("interact " + boomer, "hold jump", "tick 10", "release jump", "hold sneak", "tick 2", "entities");
        assertTrue(up.matches("(?s).*Player\" at \\S+ (6[7-9]|7\\d)\\.\\d .*\"Boomer\" at \\S+ 6[5-9]\\..*"), up);
        // Sneak plus jump gets the player off. After 40 ticks both stand at 64.0: the player is
        // hurt to 10-19 by the fall, while Boomer is still at 21.0.
        String off = session.type("hold jump", "tick 2", "release jump", "release sneak", "tick 40", "entities");
        assertTrue(off.matches("(?s).*Player\" at \\S+ 64.0 \\S+ health 1\\d.*\"Boomer\" at \\S+ 64.0 \\S+ health 21.0.*"), off);
        // Looks up the live server entity by the parsed id, so the next calls act on it directly
        // rather than through typed commands.
        LivingEntity mob = (LivingEntity) Host.server.m_129783_().m_6815_(Integer.parseInt(boomer));
        // runAs runs both calls on the server side. Afterwards Boomer's health must still be 21.0
        // and m_6060_ must be false.
        Host.runAs(LogicalSide.SERVER, () -> {
            mob.m_20254_(5);
            mob.m_6469_(DamageSource.f_19307_, 4.0F);
        });
        assertTrue(health(session.type("tick", "entities"), boomer) == 21.0 && !mob.m_6060_());
        // A mount that is removed under its rider lets the rider go.
        session.type("interact " + boomer, "tick");
        Host.runAs(LogicalSide.SERVER, mob::m_146870_);
        assertFalse(Host.player.m_20159_(), "still riding a removed mount");
    }

    @Test
    @Order(5)
    void perchBySneakInteractDownBySneakJumpAndKeptOverLogout() {
        String shelly = id(summon("277 198"), "Shelly");
        // Sneak-interact perches Shelly, which takes her out of the entity list; a jump alone does
        // not bring her down.
        assertFalse(session.type("interact " + shelly + " sneak", "key jump", "tick 20", "entities").contains("Shelly"));
        // Sneak with jump brings her down as a new entity, so her id is read again.
        String down = session.type("hold sneak", "key jump", "release sneak", "tick 5", "entities");
        shelly = id(down, "Shelly");
        // She is perched again before quitting. After the next login she must still be perched and
        // absent from the world, and the same keys bring her down.
        session.type("interact " + shelly + " sneak", "quit");
        session = new Session(run);
        assertFalse(session.type("tick 25", "entities").contains("Shelly"));
        id(session.type("hold sneak", "key jump", "release sneak", "tick 5", "entities"), "Shelly");
    }

    @Test
    @Order(6)
    void inventoryKeyOpensItAndItKeepsItsItemsOrItsEmptinessOverLogout() {
        summon("237 238");
        // The click at 405 336 moves the five poppies into Boomer's inventory, which shows as the
        // 5 in the screen text.
        String open = session.type("/give minecraft:poppy 5", "tick", "key open_forged_inventory", "click 405 336", "screen");
        assertTrue(open.contains("ForgedFamiliarInventoryScreen \"Boomer\"") && open.contains("[text] 5 | Boomer | Inventory"), open);
        // The three extra poppies stay with the player, so after the relog the screen shows both
        // the 5 and the 3.
        session.type("esc", "/give minecraft:poppy 3", "quit");
        session = new Session(run);
        String kept = session.type("tick 25", "key open_forged_inventory", "screen");
        assertTrue(kept.contains("[text] 5 | 3 | Boomer | Inventory"), kept);
        // Emptied, it stays empty: the items taken out do not come back with the next login.
        session.type("click 459 210", "esc", "quit");
        session = new Session(run);
        String emptied = session.type("tick 25", "key open_forged_inventory", "screen");
        // Taking the 5 out merges them with the player's 3, so only an 8 shows and the familiar's
        // 5 does not return.
        assertTrue(emptied.contains("[text] 8 | Boomer | Inventory"), emptied);
    }

    private static double health(String entities, String id) {
        // A space follows the id, so id 2 does not match 23. Because . stops at line ends, the
        // value is taken from that entity's own line.
        Matcher m = Pattern.compile("\\[entity\\] " + id + " .* health (\\S+) size").matcher(entities);
        assertTrue(m.find(), entities);
        return Double.parseDouble(m.group(1));
    }
}

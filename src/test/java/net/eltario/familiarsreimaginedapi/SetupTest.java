/*
 * Checks client setup registrations, the simple familiar's attributes, and the settings generated
 * from the example's JSON definition. A single Session, started once for the class and quit after
 * all tests, is shared by every test. They therefore share one world and player, and each call to
 * type returns only what that call printed. Tests read the printed text and also query game
 * objects through Host and Minecraft directly.
 */
package net.eltario.familiarsreimaginedapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.eltario.familiarsreimaginedapi.particle.ModParticles;
import net.eltario.familiarsreimaginedapi.particle.custom.RotatingCubeParticle;
import net.eltario.familiarsreimaginedapi.particle.custom.SummonIndicatorParticle;
import net.eltario.familiarsreimaginedapi.screen.ModMenuTypes;
import net.eltario.familiarsreimaginedapi.screen.forgedfamiliarinventorymenu.ForgedFamiliarInventoryMenu;
import net.eltario.familiarsreimaginedapi.screen.forgedfamiliarinventorymenu.ForgedFamiliarInventoryScreen;
import standin.Host;

/** Client setup and the example's JSON definition in the server template. */
class SetupTest {
    /**
     * Static because the single shared session is built in a static BeforeAll.
     */
    @TempDir
    static Path run;
    static Session session;

    @BeforeAll
    static void start() {
        session = new Session(run);
        session.type("tick 5");
    }

    @AfterAll
    static void quit() {
        session.type("quit");
    }

    @Test
    void clientSetupRegistersKeysRenderersParticlesAndTheForgedScreen() {
        // "setup" prints each registration with a [key] or [renderer] tag; the summon then prints
        // a [chat] line.
        String setup = session.type("setup", "/summon familiarsreimaginedapi:simple_familiar");
        for (String key : new String[] {"hotkey_ability", "ultimate_ability", "quickswap_next", "quickswap_prev", "open_forged_inventory"}) {
            assertTrue(setup.contains("[key] key.familiarsreimaginedapi." + key), setup);
        }
        assertTrue(setup.contains("[renderer] familiarsreimaginedapi:simple_familiar SimpleFamiliarRenderer"), setup);
        assertTrue(setup.contains("[renderer] minecraft:creeper ForgedCreeperRenderer"), setup);
        assertTrue(setup.contains("[renderer] minecraft:ender_dragon ForgedEnderDragonRenderer"), setup);
        assertTrue(setup.contains("[renderer] minecraft:shulker ForgedShulkerRenderer"), setup);
        assertTrue(setup.contains("[chat] Summoned new familiarsreimaginedapi:simple_familiar"), setup);

        // Building one particle of each mod type shows that the client particle engine has a
        // provider registered for it.
        var particles = Minecraft.m_91087_().f_91061_;
        assertInstanceOf(SummonIndicatorParticle.class, particles.m_107370_(ModParticles.SUMMON_INDICATOR.get(), 0, 64, 0, 0, 0, 0));
        assertInstanceOf(RotatingCubeParticle.class, particles.m_107370_(ModParticles.ROTATING_CUBE.get(), 0, 64, 0, 0, 0, 0));
        var inventory = Host.player.m_150109_();
        // A 15-slot container with a familiarsexample:none id is enough to build the menu;
        // MenuScreens.create must then return the forged screen, which proves the screen factory
        // is registered for this menu type.
        var menu = new ForgedFamiliarInventoryMenu(1, inventory, new ResourceLocation("familiarsexample", "none"), new SimpleContainer(15));
        assertInstanceOf(ForgedFamiliarInventoryScreen.class,
                MenuScreens.create(ModMenuTypes.FORGED_FAMILIAR_INVENTORY_MENU.get(), menu, inventory, new TextComponent("")));
    }

    /** The simple familiar's type is given BaseFamiliarEntity.setAttributes(): max health is the attribute's default, 20. */
    @Test
    void simpleFamiliarSpawnsWithTheFamiliarAttributes() {
        // The regex keeps the number from "(entity N)" in the summon output; (?s) lets .* run
        // across lines. If nothing matches, the whole text stays and parseInt fails.
        String id = session.type("/summon familiarsreimaginedapi:simple_familiar").replaceAll("(?s).*\\(entity (\\d+)\\).*", "$1");
        String entities = session.type("entities");
        // The id prefix makes sure that the health read is the one just summoned.
        assertTrue(Pattern.compile(id + " familiarsreimaginedapi:simple_familiar .* health 20\\.0 ").matcher(entities).find(), entities);
        // Looks the entity up by its numeric id on the server level, to read an attribute value
        // that the printed listing does not show.
        LivingEntity familiar = (LivingEntity) Host.server.m_129783_().m_6815_(Integer.parseInt(id));
        assertEquals(1.0, familiar.m_21133_(Attributes.f_22279_));
    }

    @Test
    void jsonDefinitionGivesTheTemplateItsCostsQuestsAndSlots() throws Exception {
        String ember = session.type("inventory", "click 462 200", "screen");
        assertTrue(ember.contains("Ember Sprite | Locked | Unlock with 5 | levels | Gather Flowers | 0/5 Flowers"), ember);
        // The menu opens on the Ember Sprite; the click at 275 200 moves to Tide Wisp.
        String tide = session.type("click 275 200", "screen", "esc");
        assertTrue(tide.contains("Tide Wisp | Slay Mobs | 0/3 Mobs slain | Tide Breath"), tide);

        // Written at startup from the JSON definition under config; the lines checked come from
        // both familiars.
        String toml = Files.readString(run.resolve("config/familiarsreimaginedapi/example_familiars/familiarsexample.toml"));
        for (String line : new String[] {"unlock_xp = 5", "unlock_quest = \"slayMobs\"", "ability_slot1 = \"emberGlow\"",
                "quest_slot1 = \"gatherFlowers\"", "ability_slot1 = \"tideBreath\"", "unlocked_slot1 = true", "disabled = false"}) {
            assertTrue(toml.contains(line), line + " in\n" + toml);
        }
    }
}

package net.eltario.familiarsreimaginedapi;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Entity rendering and menu previews, followed through what the code hands the stand-in renderer: the dispatcher keeps
 * each entity drawn in a frame with the pose it was drawn with (model and name plate), the buffers the render types
 * asked for. Two creepers are forged in the creation screen (gear 758 156, then +, the dropdown's Creeper): Pebble
 * position-synced, Rex as the real mob (mode button 415 369); both get the default scale 0.7 and menu scale 5.
 * In the grids Ember Sprite is at 237 198, Pebble 277 198, Rex 317 198, Tide Wisp 237 238.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RenderingTest {
    private static final ByteArrayOutputStream err = new ByteArrayOutputStream();
    @TempDir
    static Path run;
    static Session session;
    static String seen = "";

    @BeforeAll
    static void start() {
        // Everything printed to standard error is captured so nothingFailed can search it for
        // exceptions.
        System.setErr(new PrintStream(err, true));
        session = new Session(run);
        // This forges Pebble and then Rex as the class comment describes, then steps back out of
        // the creation screen.
        type("tick 20", "inventory", "click 462 200", "click 758 156", "click 758 156",
                "click 235 200", "click 260 200", "click 480 162", "type Pebble", "click Create", "tick 2",
                "click 235 200", "click 260 200", "click 415 369", "click 480 162", "type Rex", "click Create", "tick 2",
                "click <<", "click <<", "esc");
    }

    private static String type(String... lines) {
        String out = session.type(lines);
        seen += out;
        return out;
    }

    /** What the last frame drew: "renderer entity modelScale/nameplateScale" per entity, then the render types. */
    private static String drawn(String... lines) {
        type(lines);
        Minecraft minecraft = Minecraft.m_91087_();
        // Index 5 of each pose is what is reported as the model scale and the name plate scale.
        return minecraft.m_91290_().drawnThisFrame().stream().map(d -> d.renderer().getClass().getSimpleName() + " "
                + ForgeRegistries.ENTITIES.getKey(d.entity().m_6095_()) + " " + d.pose()[5] + "/" + d.nameplatePose()[5])
                .collect(Collectors.joining(" | ")) + " " + minecraft.m_91269_().m_110104_().drawnThisFrame();
    }

    /** Unlocked (or locked) by default in the server settings, which applies to the online player at once. */
    private static void toggleDefaultUnlock(String familiar) {
        // The same click flips the default, so two calls in a row restore it.
        type("inventory", "click 462 200", "click 758 156", familiar, "click 738 181", "esc");
    }

    @AfterEach
    void nothingFailed() {
        // seen and err build up across all tests, so one exception makes every later test fail as
        // well.
        assertFalse((seen + err).contains("Exception"), seen + err);
    }

    @Test
    @Order(1)
    void positionSyncedForgedFamiliarIsDrawnAsItsWrappedEntityAtItsScaleOrLocked() {
        toggleDefaultUnlock("click 277 198");
        String unlocked = drawn("inventory", "click 462 200", "click 277 198", "click Summon", "esc", "tick");
        assertTrue(unlocked.equals("ForgedCreeperRenderer minecraft:creeper 0.7/0.7 [entity_cutout_no_cull[minecraft:textures/entity/creeper.png]]"),
                unlocked);
        // The toggle locks Pebble again. It is then drawn with the locked texture but keeps its
        // 0.7 scale.
        toggleDefaultUnlock("click 277 198");
        String locked = drawn("tick");
        assertTrue(locked.endsWith(" 0.7/0.7 [entity_cutout_no_cull[familiarsreimaginedapi:textures/entity/familiars/familiar_locked.png]]"),
                locked);
        String frame = type("frame");
        assertTrue(frame.contains(" ForgedCreeperRenderer scale 0.70 [entity_cutout_no_cull[familiarsreimaginedapi:textures/entity/familiars/familiar_locked.png]]"), frame);
        // the server settings menu is admin mode, which shows it unlocked
        String admin = drawn("inventory", "click 462 200", "click 758 156", "tick");
        assertTrue(admin.startsWith("ForgedCreeperRenderer minecraft:creeper 0.7/0.7 | ")
                && admin.contains(" [entity_cutout_no_cull[minecraft:textures/entity/creeper.png], "), admin);
        type("esc");
    }

    @Test
    @Order(2)
    void menusDrawTheSelectedFamiliarsPreview() {
        // The leading space is an empty renderer name: getSimpleName returns "" for an anonymous
        // class.
        assertTrue(drawn("inventory", "click 462 200", "click 237 198", "screen").startsWith(" familiarsexample:ember_sprite 12.0/12.0"));
        // A forged preview is drawn at 60.0 against the built-in 12.0, which is 12.0 × the forged
        // menu scale of 5.
        assertTrue(drawn("click 277 198", "screen").startsWith("ForgedCreeperRenderer minecraft:creeper 60.0/60.0"));
        assertTrue(drawn("click 758 156", "click 237 238", "screen").startsWith(" familiarsexample:tide_wisp 12.0/12.0"));
        assertTrue(drawn("click 277 198", "screen").startsWith("ForgedCreeperRenderer minecraft:creeper 60.0/60.0"));
        assertTrue(drawn("click 758 156", "click 275 200", "screen").startsWith("ForgedCreeperRenderer minecraft:creeper 60.0/60.0"));
        String shulker = drawn("click 235 200", "click 260 240", "screen");
        assertTrue(shulker.startsWith("ForgedShulkerRenderer minecraft:shulker 60.0/60.0"), shulker);
        type("esc");
    }

    @Test
    @Order(3)
    void forgedSummonIsScaledOnceAndItsNameplateKeepsItsSize() {
        toggleDefaultUnlock("click 317 198");
        String frame = drawn("inventory", "click 462 200", "click 317 198", "click Summon", "esc", "/summon minecraft:creeper", "tick");
        // Rex runs as the real mob. Its model is scaled to 0.7 once while its name plate stays
        // 1.0. The plain summoned creeper is 1.0/1.0.
        assertTrue(frame.contains("ForgedCreeperRenderer minecraft:creeper 0.7/1.0"), frame);
        assertTrue(frame.contains("ForgedCreeperRenderer minecraft:creeper 1.0/1.0"), frame);
    }
}

package net.eltario.familiarsreimaginedapi;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.eltario.familiarsreimaginedapi.entity.client.render.overrides.ForgedEnderDragonRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Forged ender dragons: Drake with its own AI follows its owner through the mod's dragon phase, swapped in by
 * reflection; Wyrm, position-synced, is drawn as its wrapped dragon. Both are made in the creation screen (the
 * dropdown's search "ender", mode 423 377); in the familiars menu Drake is at 277 198, Wyrm at 317 198.
 */
class ForgedDragonTest {
    @TempDir
    static Path run;

    @Test
    void ownAiDragonFliesAfterItsOwnerAndThePositionSyncedOneIsDrawnAsADragon() {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Stderr is captured because failures in the reflective phase swap or the renderer may
        // only be logged. The last assertion looks for "Exception" in it.
        System.setErr(new PrintStream(err, true));
        Session session = new Session(run);
        // Drake gets the mode click at 423 377 and Wyrm does not, so the two are made with
        // different modes.
        String seen = session.type("tick 25", "inventory", "click 462 200", "click 758 156", "click 758 156",
                "click 237 198", "click 270 180", "type ender", "click 270 200", "click 424 162", "press delete 7", "type Drake",
                "click 423 377", "click Create", "click 237 198", "click 270 180", "type ender", "click 270 200", "click 424 162",
                "press delete 7", "type Wyrm", "click Create", "click <<", "esc", "/cheats familiarsreimaginedapi grand_unlock");
        String followed = session.type("inventory", "click 462 200", "click 277 198", "click Summon", "esc", "tick 3",
                "/tp 40 64 0.5", "tick 40", "entities");
        Matcher x = Pattern.compile("minecraft:ender_dragon \"Drake\" at (\\S+)").matcher(followed);
        // After the owner moves to x 40, Drake's x must have passed 8.
        assertTrue(x.find() && Double.parseDouble(x.group(1)) > 8, followed);
        String synced = session.type("inventory", "click 462 200", "click 317 198", "click Summon", "esc", "tick", "entities");
        List<EntityRenderDispatcher.Drawn> drawn = Minecraft.m_91087_().m_91290_().drawnThisFrame();
        // Wyrm exists as a simple_familiar, never as an ender dragon entity, yet exactly one thing
        // is drawn, and by the dragon renderer.
        assertTrue(synced.contains("familiarsreimaginedapi:simple_familiar") && !synced.contains("minecraft:ender_dragon")
                && drawn.size() == 1 && drawn.get(0).renderer() instanceof ForgedEnderDragonRenderer, synced + drawn);
        seen += followed + synced;
        assertFalse((seen + err).contains("Exception"), seen + err);
    }
}

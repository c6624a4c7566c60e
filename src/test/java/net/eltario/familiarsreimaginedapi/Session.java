package net.eltario.familiarsreimaginedapi;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraftforge.eventbus.api.IEventBus;
import standin.Host;
import standin.Launcher;

/**
 * Drives the stand-in host the way the README's start command does: the launcher's own input
 * handling, with what the player sees (and the mod's log) captured.
 */
final class Session {
    private final ByteArrayOutputStream seen = new ByteArrayOutputStream();
    private final Launcher launcher = new Launcher();
    private int read;

    Session(Path runDir) {
        PrintStream out = new PrintStream(seen, true, StandardCharsets.UTF_8);
        // Standard output is redirected for the whole JVM and never restored; each new Session
        // redirects it again.
        System.setOut(out);
        Host.out = out;
        Host.runDir = runDir;
        launcher.start();
    }

    /** A loaded mod's event bus, as its mod container holds it. */
    IEventBus modBus(String modId) {
        return launcher.modBus(modId);
    }

    /** Types the lines and returns everything printed since the last call. */
    String type(String... lines) {
        for (String line : lines) {
            // Once handle returns false, the rest of the lines are not typed.
            if (!launcher.handle(line)) {
                break;
            }
        }
        String all = seen.toString(StandardCharsets.UTF_8);
        String since = all.substring(read);
        // The next call returns only output printed after this offset.
        read = all.length();
        return since;
    }
}

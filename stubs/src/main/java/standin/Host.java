// Stand-in host state (not a Minecraft or Forge class): what the launcher sets up and the stand-in classes share.
package standin;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.LogicalSide;

import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class Host {
    /** The Forge bus: gameplay, lifecycle and client events; @Mod.EventBusSubscriber(bus = FORGE) classes. */
    public static final IEventBus FORGE_BUS = new EventBus();
    /** Where what the player sees is printed: chat, action bar, sounds, screens. */
    public static PrintStream out = System.out;
    /** The run folder: config/, saves/ and the client's files live under it. */
    public static Path runDir = Paths.get(System.getProperty("standin.run", "run"));
    /** The logical side of the code running now (server tick, commands and server packets run as SERVER). */
    public static LogicalSide side = LogicalSide.CLIENT;
    public static MinecraftServer server;
    /** The one player of the single-player world, on the server side. */
    public static ServerPlayer player;
    public static Minecraft minecraft;

    private Host() {
    }

    /** Prints one line of what the player sees, e.g. say("chat", "Hello"). */
    public static void say(String channel, String text) {
        out.println("[" + channel + "] " + text);
    }

    /** Runs a task as the given logical side and restores the previous side afterwards. */
    public static void runAs(LogicalSide as, Runnable task) {
        LogicalSide previous = side;
        side = as;
        try {
            task.run();
        } finally {
            side = previous;
        }
    }
}

// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package net.minecraft.server;


/** A task for a server tick; the host runs tasks at once, so the tick is not kept. */
public class TickTask implements Runnable {
    private final Runnable task;

    public TickTask(int p0, Runnable p1) {
        task = p1;
    }

    public void run() {
        task.run();
    }
}

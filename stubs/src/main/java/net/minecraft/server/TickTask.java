// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package net.minecraft.server;

/** A task for a later server tick: the host's server runs it that many ticks after it is queued. */
public class TickTask implements Runnable {
    /**
     * Minecraft reads this as a tick number, not a delay.
     */
    private final int tick;
    private final Runnable task;

    public TickTask(int p0, Runnable p1) {
        tick = p0;
        task = p1;
    }

    /** Host-side: how many server ticks after queueing the task runs. */
    public int getTick() {
        return tick;
    }

    public void run() {
        task.run();
    }
}

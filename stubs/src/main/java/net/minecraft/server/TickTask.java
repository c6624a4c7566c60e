// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package net.minecraft.server;


public class TickTask implements Runnable {
    protected TickTask() {
    }

    private Runnable task;

    public TickTask(int p0, Runnable p1) {
        task = p1;
    }

    public void run() {
        task.run();
    }
}

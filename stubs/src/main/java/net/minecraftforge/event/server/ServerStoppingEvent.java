// Stand-in for Forge (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraftforge.event.server;


public class ServerStoppingEvent extends ServerLifecycleEvent {
    protected ServerStoppingEvent() {
    }
}

// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;
import java.util.concurrent.CompletableFuture;

public class ParallelDispatchEvent extends Event implements IModBusEvent {
    protected ParallelDispatchEvent() {
    }

    /** The host has one thread: the work runs at once. */
    public CompletableFuture<Void> enqueueWork(Runnable p0) {
        // Forge runs this later on the main thread, after the event's dispatch.
        p0.run();
        return CompletableFuture.completedFuture(null);
    }
}

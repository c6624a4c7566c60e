// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.fml.event.IModBusEvent;

public class FMLClientSetupEvent extends ParallelDispatchEvent implements IModBusEvent {
    /** Host-side: fired by the launcher on each mod bus after common setup. */
    public FMLClientSetupEvent() {
    }
}

// Stand-in for Forge (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/** Mods register their particle providers with the client's particle engine. */
public class ParticleFactoryRegisterEvent extends Event implements IModBusEvent {
    /** Host-side: the registration round. */
    public ParticleFactoryRegisterEvent() {
    }
}

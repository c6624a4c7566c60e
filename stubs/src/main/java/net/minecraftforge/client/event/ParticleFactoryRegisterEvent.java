// Stand-in for Forge (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class ParticleFactoryRegisterEvent extends Event implements IModBusEvent {
    protected ParticleFactoryRegisterEvent() {
    }
}

// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.fml.event;


public interface IModBusEvent {
}

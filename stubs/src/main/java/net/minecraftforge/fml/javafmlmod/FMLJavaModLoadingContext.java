// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;

public class FMLJavaModLoadingContext {
    protected FMLJavaModLoadingContext() {
    }

    public static FMLJavaModLoadingContext get() {
        return null;
    }

    public IEventBus getModEventBus() {
        return null;
    }
}

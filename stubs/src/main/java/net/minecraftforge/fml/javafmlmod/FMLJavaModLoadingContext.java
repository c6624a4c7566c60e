// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;

public class FMLJavaModLoadingContext {
    private static final FMLJavaModLoadingContext INSTANCE = new FMLJavaModLoadingContext();
    private static IEventBus modEventBus;

    protected FMLJavaModLoadingContext() {
    }

    public static FMLJavaModLoadingContext get() {
        return INSTANCE;
    }

    /** The bus of the mod being loaded now, as the launcher set it. */
    public IEventBus getModEventBus() {
        return modEventBus;
    }

    /** Host-side: the launcher sets the mod's bus before it constructs the mod or fires its events. */
    public static void setModEventBus(IEventBus bus) {
        modEventBus = bus;
    }
}

// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.IEventBus;
import java.util.function.Supplier;

public class DeferredRegister<T> {
    protected DeferredRegister() {
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> p0, String p1) {
        return null;
    }

    public <I extends T> RegistryObject<I> register(String p0, Supplier<? extends I> p1) {
        return null;
    }

    public void register(IEventBus p0) {
    }
}

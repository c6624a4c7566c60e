// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;
import standin.HostRegistry;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class DeferredRegister<T> {
    /** The registers attached to a mod bus, in the order attached: resolveAll creates their entries. */
    private static final List<DeferredRegister<?>> ATTACHED = new ArrayList<>();

    private final IForgeRegistry<T> registry;
    private final String modid;
    private final Map<RegistryObject<? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private final List<RegistryObject<? extends T>> created = new ArrayList<>();

    private DeferredRegister(IForgeRegistry<T> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> p0, String p1) {
        return new DeferredRegister<>(p0, p1);
    }

    /** An entry modid:name, created by its supplier when the host fires registration. */
    public <I extends T> RegistryObject<I> register(String p0, Supplier<? extends I> p1) {
        // Forge throws on a repeated name or once registration has fired; this stub checks
        // neither, and the next resolveAll creates late entries.
        RegistryObject<I> object = new RegistryObject<>(new ResourceLocation(modid, p0), registry, null);
        entries.put(object, p1);
        return object;
    }

    /** Attaches this register to the mod bus: its entries are created at registration. */
    public void register(IEventBus p0) {
        if (!ATTACHED.contains(this)) {
            ATTACHED.add(this);
        }
    }

    /**
     * Host-side: registration. Creates every entry of every attached register not created yet and
     * puts it into its registry under modid:name. A supplier that throws is reported on stderr.
     */
    public static void resolveAll() {
        for (DeferredRegister<?> register : new ArrayList<>(ATTACHED)) {
            register.resolve();
        }
    }

    private void resolve() {
        entries.forEach((object, supplier) -> {
            if (!created.contains(object)) {
                created.add(object);
                try {
                    create(object, supplier);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private <I extends T> void create(RegistryObject<I> object, Supplier<? extends T> supplier) {
        I value = (I) supplier.get();
        if (registry instanceof HostRegistry<T> table) {
            table.register(object.getId(), value);
        }
        object.set(value);
    }
}

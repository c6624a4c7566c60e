/*
 * Declares two particle types, summon_indicator and rotating_cube, in the familiarsreimaginedapi
 * namespace and queues them in one deferred register. register attaches that register to an event
 * bus so Forge creates both types when particle types are registered.
 */
package net.eltario.familiarsreimaginedapi.particle;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModParticles {
    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES = 
            DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "familiarsreimaginedapi");
    
    public static final RegistryObject<SimpleParticleType> SUMMON_INDICATOR = 
            PARTICLE_TYPES.register("summon_indicator", () -> new SimpleParticleType(false));
    
    public static final RegistryObject<SimpleParticleType> ROTATING_CUBE =
            PARTICLE_TYPES.register("rotating_cube", () -> new SimpleParticleType(false));
    
    /**
     * Call once on the mod event bus during setup; until the registry event fires, the
     * RegistryObject fields hold no value.
     */
    public static void register(IEventBus eventBus) {
        PARTICLE_TYPES.register(eventBus);
    }
}

// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import standin.HostRegistry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;

public class ForgeRegistries {
    protected ForgeRegistries() {
    }

    public static final IForgeRegistry<MenuType<?>> CONTAINERS = new HostRegistry<>();

    public static final IForgeRegistry<Enchantment> ENCHANTMENTS = new HostRegistry<>();

    public static final IForgeRegistry<EntityType<?>> ENTITIES = new HostRegistry<>();

    public static final IForgeRegistry<Item> ITEMS = new HostRegistry<>();

    /** The effects registry, where content mods register their effects; the same table as Registry.f_122823_. */
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = (IForgeRegistry<MobEffect>) Registry.f_122823_;

    @SuppressWarnings("unchecked")
    public static final IForgeRegistry<ParticleType<?>> PARTICLE_TYPES = (IForgeRegistry<ParticleType<?>>) (Object) Registry.f_122829_;

    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = new HostRegistry<>();
}

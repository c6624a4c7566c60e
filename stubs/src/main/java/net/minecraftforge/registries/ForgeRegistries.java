// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.registries;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;

public class ForgeRegistries {
    protected ForgeRegistries() {
    }

    public static IForgeRegistry<MenuType<?>> CONTAINERS;

    public static IForgeRegistry<Enchantment> ENCHANTMENTS;

    public static IForgeRegistry<EntityType<?>> ENTITIES;

    public static IForgeRegistry<Item> ITEMS;

    public static IForgeRegistry<ParticleType<?>> PARTICLE_TYPES;

    public static IForgeRegistry<SoundEvent> SOUND_EVENTS;
}

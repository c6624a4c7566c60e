// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import standin.HostRegistry;

/** The vanilla sounds the mod names, registered in ForgeRegistries.SOUND_EVENTS under their vanilla ids. */
public class SoundEvents {
    public static final SoundEvent f_11668_ = register("block.anvil.land");

    public static final SoundEvent f_11677_ = register("item.armor.equip_iron");

    public static final SoundEvent f_11693_ = register("item.bone_meal.use");

    public static final SoundEvent f_11736_ = register("block.beacon.power_select");

    public static final SoundEvent f_11871_ = register("entity.experience_orb.pickup");

    public static final SoundEvent f_11874_ = register("item.firecharge.use");

    public static final SoundEvent f_11887_ = register("block.enchantment_table.use");

    public static final SoundEvent f_11907_ = register("block.furnace.fire_crackle");

    public static final SoundEvent f_11910_ = register("entity.generic.death");

    public static final SoundEvent f_11913_ = register("entity.generic.explode");

    public static final SoundEvent f_11915_ = register("entity.generic.hurt");

    public static final SoundEvent f_11937_ = register("block.fire.extinguish");

    public static final SoundEvent f_11983_ = register("block.glass.break");

    public static final SoundEvent f_12018_ = register("entity.item.break");

    public static final SoundEvent f_12019_ = register("entity.item.pickup");

    public static final SoundEvent f_12209_ = register("block.note_block.bass");

    public static final SoundEvent f_12275_ = register("entity.player.levelup");

    public static final SoundEvent f_12316_ = register("entity.player.breath");

    public static final SoundEvent f_12321_ = register("entity.player.burp");

    public static final SoundEvent f_12389_ = register("item.honey_bottle.drink");

    public static final SoundEvent f_12392_ = register("block.slime_block.hit");

    public static final SoundEvent f_12418_ = register("entity.shulker.close");

    public static final SoundEvent f_12434_ = register("entity.spider.ambient");

    public static final SoundEvent f_12441_ = register("entity.squid.squirt");

    public static final SoundEvent f_12474_ = register("block.snow.break");

    public static final SoundEvent f_12490_ = register("ui.button.click");

    public static final SoundEvent f_12551_ = register("entity.witch.ambient");

    public static final SoundEvent f_12554_ = register("entity.wolf.ambient");

    public static final SoundEvent f_12555_ = register("entity.wither.death");

    public static final SoundEvent f_12558_ = register("entity.wither.shoot");

    public static final SoundEvent f_12639_ = register("block.wool.fall");

    public static final SoundEvent f_144243_ = register("block.amethyst_block.chime");

    protected SoundEvents() {
    }

    /**
     * The game registers each sound in the vanilla sound registry and has many more of them; this
     * stub creates only the ones listed, putting each in the Forge sound registry cast to the
     * host's registry type.
     */
    private static SoundEvent register(String id) {
        ResourceLocation location = new ResourceLocation("minecraft", id);
        return ((HostRegistry<SoundEvent>) ForgeRegistries.SOUND_EVENTS).register(location, new SoundEvent(location));
    }
}

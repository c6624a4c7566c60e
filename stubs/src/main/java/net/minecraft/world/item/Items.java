// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;
import standin.HostRegistry;
import java.util.Objects;

/**
 * The items the mod names, registered in the item registry under vanilla ids (the flowers as the item form of
 * their blocks). The ids are read from where the mod uses them (air, the flowers of its flower quest), not from
 * Minecraft.
 */
public class Items {
    protected Items() {
    }

    public static final Item f_41852_ = register("air", new Item());

    public static final Item f_41939_ = blockItem("dandelion");

    public static final Item f_41940_ = blockItem("poppy");

    public static final Item f_41941_ = blockItem("blue_orchid");

    public static final Item f_41942_ = blockItem("allium");

    public static final Item f_41943_ = blockItem("azure_bluet");

    public static final Item f_41944_ = blockItem("red_tulip");

    public static final Item f_41945_ = blockItem("orange_tulip");

    public static final Item f_41946_ = blockItem("white_tulip");

    public static final Item f_41947_ = blockItem("pink_tulip");

    public static final Item f_41948_ = blockItem("oxeye_daisy");

    public static final Item f_41949_ = blockItem("cornflower");

    public static final Item f_41950_ = blockItem("lily_of_the_valley");

    public static final Item f_41951_ = blockItem("wither_rose");

    public static final Item f_42127_ = register("barrier", new Item());

    public static final Item f_42206_ = blockItem("sunflower");

    public static final Item f_42207_ = blockItem("lilac");

    public static final Item f_42208_ = blockItem("rose_bush");

    public static final Item f_42209_ = blockItem("peony");

    private static Item register(String id, Item item) {
        return ((HostRegistry<Item>) ForgeRegistries.ITEMS).register("minecraft:" + id, item);
    }

    /** The item form of a block registered (by Blocks) under the same id. */
    private static Item blockItem(String id) {
        // Reading a Blocks constant makes sure the blocks are registered before the lookup.
        Objects.requireNonNull(Blocks.f_50440_);
        return register(id, new BlockItem(Registry.f_122824_.m_7745_(new ResourceLocation("minecraft:" + id))));
    }
}

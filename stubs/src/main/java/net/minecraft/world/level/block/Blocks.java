// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import standin.HostRegistry;

/**
 * The blocks the mod names, registered in the block registry under vanilla ids. The ids are read from where the
 * mod uses them (the plants its growth aura leaves out, the block of its landing particles), not from Minecraft.
 */
public class Blocks {
    protected Blocks() {
    }

    /**
     * Spore blossom is a plain non-solid Block in this stub, where Minecraft uses its own
     * SporeBlossomBlock.
     */
    public static final Block f_152475_ = register("spore_blossom", new Block(false));

    public static final Block f_152543_ = register("flowering_azalea", new BushBlock());

    public static final Block f_152544_ = register("azalea", new BushBlock());

    public static final Block f_50034_ = register("grass", new TallGrassBlock());

    public static final Block f_50035_ = register("fern", new TallGrassBlock());

    public static final Block f_50037_ = register("seagrass", new SeagrassBlock());

    /**
     * Tall seagrass is a SeagrassBlock in this stub, while in Minecraft it is a TallSeagrassBlock,
     * a two-block-high plant.
     */
    public static final Block f_50038_ = register("tall_seagrass", new SeagrassBlock());

    public static final Block f_50041_ = register("white_wool", new Block());

    public static final Block f_50071_ = register("lily_of_the_valley", new BushBlock());

    public static final Block f_50072_ = register("brown_mushroom", new MushroomBlock());

    public static final Block f_50073_ = register("red_mushroom", new MushroomBlock());

    /**
     * The flowers here are plain BushBlocks; in Minecraft they are FlowerBlocks, which also carry
     * a suspicious stew effect.
     */
    public static final Block f_50111_ = register("dandelion", new BushBlock());

    public static final Block f_50112_ = register("poppy", new BushBlock());

    public static final Block f_50113_ = register("blue_orchid", new BushBlock());

    public static final Block f_50114_ = register("allium", new BushBlock());

    public static final Block f_50115_ = register("azure_bluet", new BushBlock());

    public static final Block f_50116_ = register("red_tulip", new BushBlock());

    public static final Block f_50117_ = register("orange_tulip", new BushBlock());

    public static final Block f_50118_ = register("white_tulip", new BushBlock());

    public static final Block f_50119_ = register("pink_tulip", new BushBlock());

    public static final Block f_50120_ = register("oxeye_daisy", new BushBlock());

    public static final Block f_50121_ = register("cornflower", new BushBlock());

    public static final Block f_50191_ = register("vine", new VineBlock());

    public static final Block f_50355_ = register("sunflower", new DoublePlantBlock());

    public static final Block f_50356_ = register("lilac", new DoublePlantBlock());

    public static final Block f_50357_ = register("rose_bush", new DoublePlantBlock());

    public static final Block f_50358_ = register("peony", new DoublePlantBlock());

    public static final Block f_50359_ = register("tall_grass", new DoublePlantBlock());

    public static final Block f_50360_ = register("large_fern", new DoublePlantBlock());

    public static final Block f_50440_ = register("grass_block", new Block());

    public static final Block f_50567_ = register("sea_pickle", new BushBlock());

    public static final Block f_50575_ = register("kelp", new KelpBlock());

    /**
     * kelp_plant is a KelpBlock in this stub, unlike Minecraft, which gives it a separate
     * KelpPlantBlock.
     */
    public static final Block f_50576_ = register("kelp_plant", new KelpBlock());

    public static final Block f_50653_ = register("weeping_vines", new Block(false));

    public static final Block f_50654_ = register("twisting_vines", new Block(false));

    public static final Block f_50691_ = register("warped_fungus", new BushBlock());

    public static final Block f_50693_ = register("crimson_nylium", new Block());

    public static final Block f_50694_ = register("warped_nylium", new Block());

    public static final Block f_50700_ = register("crimson_fungus", new BushBlock());

    public static final Block f_50702_ = register("crimson_roots", new BushBlock());

    public static final Block f_50703_ = register("warped_roots", new BushBlock());

    public static final Block f_50704_ = register("nether_sprouts", new BushBlock());

    /** Host-side: the block of a flower item the mod names whose block it does not name. */
    private static final Block WITHER_ROSE = register("wither_rose", new BushBlock());

    private static Block register(String id, Block block) {
        return ((HostRegistry<Block>) Registry.f_122824_).register("minecraft:" + id, block);
    }
}

// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world.level.block;


public class Blocks {
    protected Blocks() {
    }

    public static Block f_152475_;

    public static Block f_152543_;

    public static Block f_152544_;

    public static Block f_50034_;

    public static Block f_50035_;

    public static Block f_50037_;

    public static Block f_50038_;

    public static Block f_50041_;

    public static Block f_50071_;

    public static Block f_50072_;

    public static Block f_50073_;

    public static Block f_50111_;

    public static Block f_50112_;

    public static Block f_50113_;

    public static Block f_50114_;

    public static Block f_50115_;

    public static Block f_50116_;

    public static Block f_50117_;

    public static Block f_50118_;

    public static Block f_50119_;

    public static Block f_50120_;

    public static Block f_50121_;

    public static Block f_50191_;

    public static Block f_50355_;

    public static Block f_50356_;

    public static Block f_50357_;

    public static Block f_50358_;

    public static Block f_50359_;

    public static Block f_50360_;

    public static Block f_50440_;

    public static Block f_50567_;

    public static Block f_50575_;

    public static Block f_50576_;

    public static Block f_50653_;

    public static Block f_50654_;

    public static Block f_50691_;

    public static Block f_50693_;

    public static Block f_50694_;

    public static Block f_50700_;

    public static Block f_50702_;

    public static Block f_50703_;

    public static Block f_50704_;
}

// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world.item;


public class Items {
    protected Items() {
    }

    public static Item f_41852_;

    public static Item f_41939_;

    public static Item f_41940_;

    public static Item f_41941_;

    public static Item f_41942_;

    public static Item f_41943_;

    public static Item f_41944_;

    public static Item f_41945_;

    public static Item f_41946_;

    public static Item f_41947_;

    public static Item f_41948_;

    public static Item f_41949_;

    public static Item f_41950_;

    public static Item f_41951_;

    public static Item f_42127_;

    public static Item f_42206_;

    public static Item f_42207_;

    public static Item f_42208_;

    public static Item f_42209_;
}

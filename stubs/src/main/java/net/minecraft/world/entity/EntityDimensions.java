// Stand-in for Minecraft 1.18.2 (entities, area B): written from how this mod calls it.
package net.minecraft.world.entity;


public class EntityDimensions {
    protected EntityDimensions() {
    }

    public float f_20377_;

    public float f_20378_;

    public static EntityDimensions m_20395_(float p0, float p1) {
        return null;
    }
}

// Stand-in for Minecraft 1.18.2 (entities, area B): written from how this mod calls it.
package net.minecraft.world.entity;


public class EntityDimensions {
    public final float f_20377_;

    public final float f_20378_;

    protected EntityDimensions(float width, float height) {
        this.f_20377_ = width;
        this.f_20378_ = height;
    }

    public static EntityDimensions m_20395_(float p0, float p1) {
        return new EntityDimensions(p0, p1);
    }

    @Override
    public String toString() {
        return "EntityDimensions w=" + f_20377_ + ", h=" + f_20378_;
    }
}

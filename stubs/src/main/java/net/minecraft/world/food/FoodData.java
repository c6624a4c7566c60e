// Stand-in for Minecraft 1.18.2 (entities, area B): written from how this mod calls it.
package net.minecraft.world.food;


public class FoodData {
    protected FoodData() {
    }

    public float m_38702_() {
        return 0.0F;
    }

    public void m_38717_(float p0) {
    }

    public float m_38722_() {
        return 0.0F;
    }
}

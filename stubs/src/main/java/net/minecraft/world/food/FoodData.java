// Stand-in for Minecraft 1.18.2 (entities, area B): written from how this mod calls it.
package net.minecraft.world.food;


public class FoodData {
    /**
     * Fixed at 20 in this stub; in Minecraft the food level drops and refills.
     */
    private final int foodLevel = 20;
    private float saturationLevel = 5.0F;

    /** Host-side: a full food bar, as a new player has. */
    public FoodData() {
    }

    public int m_38702_() {
        return foodLevel;
    }

    public void m_38717_(float p0) {
        saturationLevel = p0;
    }

    public float m_38722_() {
        return saturationLevel;
    }
}

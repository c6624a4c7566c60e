// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world.level.material;


public class Material {
    private final boolean solid;

    /** Host-side: a material that blocks movement (stone, grass) or not (air, plants). */
    public Material(boolean solid) {
        this.solid = solid;
    }

    public boolean m_76333_() {
        return solid;
    }
}

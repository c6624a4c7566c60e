// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.world.entity.boss.enderdragon.phases;


public class EnderDragonPhase<T extends DragonPhaseInstance> {
    /** The hovering phase. */
    public static final EnderDragonPhase<? extends AbstractDragonPhaseInstance> f_31387_ = new EnderDragonPhase<AbstractDragonPhaseInstance>(10, "Hover");

    private final int id;
    private final String name;

    private EnderDragonPhase(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return name + " (#" + id + ")";
    }
}

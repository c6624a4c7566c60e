// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.world.entity.boss.enderdragon.phases;


public class EnderDragonPhase<T extends DragonPhaseInstance> {
    protected EnderDragonPhase() {
    }

    public static EnderDragonPhase<? extends AbstractDragonPhaseInstance> f_31387_;
}

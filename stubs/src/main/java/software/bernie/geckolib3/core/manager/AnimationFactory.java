// Stand-in for GeckoLib 3 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package software.bernie.geckolib3.core.manager;

import net.minecraft.world.entity.TamableAnimal;

public class AnimationFactory {
    protected AnimationFactory() {
    }

    public AnimationFactory(TamableAnimal p0) {
    }
}

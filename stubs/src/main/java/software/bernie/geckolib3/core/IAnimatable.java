// Stand-in for GeckoLib 3 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package software.bernie.geckolib3.core;

import software.bernie.geckolib3.core.manager.AnimationData;
import software.bernie.geckolib3.core.manager.AnimationFactory;

public interface IAnimatable {

    AnimationFactory getFactory();

    void registerControllers(AnimationData data);
}

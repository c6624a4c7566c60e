// Stand-in for GeckoLib 3 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package software.bernie.geckolib3.core.manager;

import software.bernie.geckolib3.core.IAnimatable;

/** Holds the animation data of one animatable; its controllers are registered on first use. */
public class AnimationFactory {
    private final IAnimatable animatable;
    private AnimationData animationData;

    public AnimationFactory(IAnimatable animatable) {
        this.animatable = animatable;
    }

    /** Host-side: the animatable's data, made on the first call by asking it to register its controllers. */
    public AnimationData getOrCreateAnimationData() {
        // Takes no id; GeckoLib's keys data by one.
        if (animationData == null) {
            animationData = new AnimationData();
            animatable.registerControllers(animationData);
        }
        return animationData;
    }
}

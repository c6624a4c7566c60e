// Stand-in for GeckoLib 3 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package software.bernie.geckolib3.core.controller;

import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.core.PlayState;
import software.bernie.geckolib3.core.builder.AnimationBuilder;
import software.bernie.geckolib3.core.event.predicate.AnimationEvent;

public class AnimationController<T extends IAnimatable> {
    protected AnimationController() {
    }

    public AnimationController(T p0, String p1, float p2, AnimationController.IAnimationPredicate<T> p3) {
    }

    public void setAnimation(AnimationBuilder p0) {
    }

    public interface IAnimationPredicate<P extends IAnimatable> {

        <E extends IAnimatable> PlayState test(AnimationEvent<E> p0);
    }
}

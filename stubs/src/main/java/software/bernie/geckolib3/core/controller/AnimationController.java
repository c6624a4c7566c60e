// Stand-in for GeckoLib 3 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package software.bernie.geckolib3.core.controller;

import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.core.PlayState;
import software.bernie.geckolib3.core.builder.AnimationBuilder;
import software.bernie.geckolib3.core.event.predicate.AnimationEvent;

/** Picks the animatable's animation: each frame its predicate sets the animation and says whether to keep playing. */
public class AnimationController<T extends IAnimatable> {
    private final T animatable;
    private final String name;
    private final float transitionLengthTicks;
    private final AnimationController.IAnimationPredicate<T> predicate;
    private AnimationBuilder currentAnimation;

    public AnimationController(T animatable, String name, float transitionLengthTicks, AnimationController.IAnimationPredicate<T> predicate) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLengthTicks = transitionLengthTicks;
        this.predicate = predicate;
    }

    /**
     * Only stores it; GeckoLib also queues the animations, restarting only when they differ.
     */
    public void setAnimation(AnimationBuilder builder) {
        this.currentAnimation = builder;
    }

    /** Host-side: the controller's name. */
    public String getName() {
        return name;
    }

    /** Host-side: one frame: asks the predicate, telling it whether the animatable moves. */
    public PlayState process(boolean moving) {
        return predicate.test(new AnimationEvent<>(animatable, moving, this));
    }

    public interface IAnimationPredicate<P extends IAnimatable> {

        <E extends IAnimatable> PlayState test(AnimationEvent<E> event);
    }
}

// Stand-in for GeckoLib 3 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package software.bernie.geckolib3.core.event.predicate;

import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.core.controller.AnimationController;

/** What a controller's predicate sees in one frame. */
public class AnimationEvent<T extends IAnimatable> {
    private final T animatable;
    private final boolean moving;
    private final AnimationController<T> controller;

    /** Host-side: made by AnimationController.process. */
    public AnimationEvent(T animatable, boolean moving, AnimationController<T> controller) {
        this.animatable = animatable;
        this.moving = moving;
        this.controller = controller;
    }

    public AnimationController<T> getController() {
        return controller;
    }

    public boolean isMoving() {
        return moving;
    }
}

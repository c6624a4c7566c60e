// Stand-in for GeckoLib 3 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package software.bernie.geckolib3.core.event.predicate;

import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.core.controller.AnimationController;

public class AnimationEvent<T extends IAnimatable> {
    protected AnimationEvent() {
    }

    public AnimationController<T> getController() {
        return null;
    }

    public boolean isMoving() {
        return false;
    }
}

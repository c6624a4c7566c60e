// Stand-in for GeckoLib 3 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package software.bernie.geckolib3.core.manager;

import software.bernie.geckolib3.core.controller.AnimationController;

import java.util.LinkedHashMap;
import java.util.Map;

/** The animation controllers of one animatable, by name. */
public class AnimationData {
    private final Map<String, AnimationController<?>> controllers = new LinkedHashMap<>();

    /** Host-side: made by AnimationFactory. */
    public AnimationData() {
    }

    public void addAnimationController(AnimationController<?> controller) {
        controllers.put(controller.getName(), controller);
    }
}

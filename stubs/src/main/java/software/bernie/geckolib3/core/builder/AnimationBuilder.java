// Stand-in for GeckoLib 3 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package software.bernie.geckolib3.core.builder;

import java.util.ArrayList;
import java.util.List;

/** A queue of animations by name, each played once or looped. */
public class AnimationBuilder {
    private final List<String> animations = new ArrayList<>();
    private final List<Boolean> loops = new ArrayList<>();

    public AnimationBuilder() {
    }

    public AnimationBuilder addAnimation(String animationName, boolean loop) {
        animations.add(animationName);
        loops.add(loop);
        return this;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < animations.size(); i++) {
            text.append(i > 0 ? ", " : "").append(animations.get(i)).append(loops.get(i) ? " (loop)" : "");
        }
        return text.toString();
    }
}

// Stand-in for GeckoLib 3 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package software.bernie.geckolib3.core.builder;


public class AnimationBuilder {

    public AnimationBuilder() {
    }

    public AnimationBuilder addAnimation(String p0, boolean p1) {
        return null;
    }
}

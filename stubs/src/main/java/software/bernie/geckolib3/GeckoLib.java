// Stand-in for GeckoLib 3 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package software.bernie.geckolib3;


public class GeckoLib {
    protected GeckoLib() {
    }

    public static void initialize() {
    }
}

// Stand-in for GeckoLib 3 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package software.bernie.geckolib3;


public class GeckoLib {
    private static boolean initialized;

    protected GeckoLib() {
    }

    /** Starts GeckoLib once; later calls do nothing. */
    public static void initialize() {
        initialized = true;
    }

    /** Host-side: whether initialize() ran. */
    public static boolean isInitialized() {
        return initialized;
    }
}

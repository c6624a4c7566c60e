// Stand-in for Mixin (platform and data, area A): written from how this mod calls it.
package org.spongepowered.asm.mixin.injection.callback;


/** Handed to an @Inject handler; nothing applies mixins in the host, so it carries nothing. */
public class CallbackInfo {
    /** Host-side: for calling a mixin handler directly. */
    public CallbackInfo() {
    }
}

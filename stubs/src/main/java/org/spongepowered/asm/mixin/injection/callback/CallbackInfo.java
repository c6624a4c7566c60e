// Stand-in for Mixin (platform and data, area A): written from how this mod calls it.
package org.spongepowered.asm.mixin.injection.callback;


public class CallbackInfo {
    protected CallbackInfo() {
    }
}

// Stand-in for Mixin's CallbackInfoReturnable: a CallbackInfo that carries the target's return value.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfoReturnable<R> extends CallbackInfo {
    private R returnValue;

    public CallbackInfoReturnable(String name) {
        super(name);
    }

    public CallbackInfoReturnable(String name, R returnValue) {
        super(name);
        this.returnValue = returnValue;
    }

    public R getReturnValue() {
        return returnValue;
    }

    public void setReturnValue(R returnValue) {
        this.returnValue = returnValue;
    }
}

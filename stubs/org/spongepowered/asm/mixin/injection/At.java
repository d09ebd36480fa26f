// Stand-in for Mixin's @At: where in the target method a handler runs.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface At {
    String value();

    String target() default "";

    Shift shift() default Shift.NONE;

    /**
     * Mixin adds BY.
     */
    enum Shift { NONE, BEFORE, AFTER }
}

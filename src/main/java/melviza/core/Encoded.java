/*
 * Runtime-retained annotation with one boolean flag, encoded, false by default.
 */
package melviza.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Encoded {
    public boolean encoded() default false;
}

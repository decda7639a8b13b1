/*
 * Runtime-retained annotation that names one or more SanitizationType values for a field.
 */
package io.tcell.events;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Sanitization {
    SanitizationType[] value();
}

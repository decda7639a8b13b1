/*
 * Runtime-retained marker annotation with no members, so it can be read by reflection on event
 * classes.
 */
package io.tcell.events;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Flush {
}

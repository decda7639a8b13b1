/*
 * Kinds of sanitization that a Sanitization annotation can name on event fields.
 */
package io.tcell.events;

public enum SanitizationType {
    HMAC,
    METRICS_SESSIONS,
    STRIP_URI,
    EVENT_SOURCE,
}

/*
 * Walks an event object graph in place and rewrites the fields marked with the Sanitization
 * annotation. It HMAC-hashes strings with the application key, strips URIs through the native
 * library, nulls event sources when they are disabled, and descends into session metric maps.
 * sanitize does the traversal and hands each annotated field to sanitizeFieldValue, which may call
 * back into sanitize.
 */
package io.tcell;

import io.tcell.appsensor.LibTCellAgent;
import io.tcell.configuration.AgentConfig;
import io.tcell.events.Sanitization;
import io.tcell.events.SanitizationType;
import io.tcell.util.SanitizerUtils;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class EventSanitizer {
    private static final Logger LOGGER = Logger.getLogger(EventSanitizer.class);

    final boolean     enableEventSources;
    final byte[]      hmacKey;

    private final LibTCellAgent libTCellAgent;

    public EventSanitizer(AgentConfig conf, LibTCellAgent libTCellAgent){
        // The HMAC key is the configured application key encoded as UTF-8 bytes.
        this(libTCellAgent, conf.getApplication().hmac_key.getBytes(StandardCharsets.UTF_8), conf.jvm_config.enable_event_sources);
    }

    public EventSanitizer(LibTCellAgent libTCellAgent, byte[] hmacKey, boolean enableEventSources){
        this.libTCellAgent = Objects.requireNonNull(libTCellAgent);
        this.hmacKey = hmacKey;
        this.enableEventSources   = enableEventSources;
    }

    /**
     * Sanitize the given object.
     *
     * This method recursively walks arrays, iterables, maps and the public fields
     * of io.tcell classes, sanitizing fields annotated with {@literal @}{@link Sanitization}
     * according to the given set of {@link SanitizationType} values.
     *
     * @param o the object to sanitize
     */
    public void sanitize(Object o) {
        if(o == null) {
            return;
        }
        Class clazz = o.getClass();
        // Primitive arrays cannot hold io.tcell objects and are left alone; object arrays are
        // walked element by element.
        if (clazz.isArray() && !clazz.getComponentType().isPrimitive()) {
            /* if array, iterate through the elements */
            for (Object elem : (Object[]) o) {
                sanitize(elem);
            }
        } else if (Iterable.class.isAssignableFrom(clazz)) {
            /* if iterable, iterate through the entries */
            for (Object elem : ((Iterable) o)) {
                sanitize(elem);
            }
        } else if (Map.class.isAssignableFrom(clazz)) {
            /* if map, iterate through the entrySet */
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) o).entrySet()) {
                // Map keys are walked as well as values, since either may be an io.tcell object.
                sanitize(entry.getKey());
                sanitize(entry.getValue());
            }
        } else if (clazz.getName().startsWith("io.tcell")) {
            // getFields returns only public fields, inherited ones included, so non-public fields
            // are never visited or sanitized.
            for (Field f : o.getClass().getFields()) {
                try {
                    Object value = f.get(o);
                    if (value != null) {
                        Sanitization s = f.getAnnotation(Sanitization.class);
                        // An annotated field's value is handled only by its sanitization types and
                        // is not walked further, except under METRICS_SESSIONS.
                        if (s != null) {
                            sanitizeFieldValue(s.value(), f, o, value);
                        } else {
                            sanitize(value);
                        }
                    }
                } catch (IllegalAccessException e) {
                    LOGGER.error("Exception during event sanitization: " + e.getMessage(), e);
                }
            }
        }
    }

    private void sanitizeFieldValue(SanitizationType[] sanitizations, Field f, Object obj, Object value) throws IllegalAccessException {
        for (SanitizationType t : sanitizations) {
            if(value == null) {
                continue;
            }
            switch (t) {
                case EVENT_SOURCE:
                    if(!this.enableEventSources) {
                        // Nulls the field when event sources are disabled; otherwise the value is
                        // kept as is.
                        f.set(obj, null);
                    }
                    break;
                case HMAC:
                    f.set(obj, SanitizerUtils.sanitizeString((String)value, hmacKey));
                    break;
                case STRIP_URI:
                    f.set(obj, stripUri((String) value));
                    break;
                case METRICS_SESSIONS:
                    final Map<String, Object> sessionIdToMetrics = (Map<String, Object>)value;
                    // Entries are snapshotted before clear so the loop does not iterate a map it
                    // is changing. Each value is sanitized and put back under the same,
                    // unsanitized key.
                    Map.Entry<String, Object>[] entries = sessionIdToMetrics.entrySet().toArray(new Map.Entry[0]);
                    sessionIdToMetrics.clear();
                    for(Map.Entry<String, Object> e : entries) {
                        sanitize(e.getValue());
                        sessionIdToMetrics.put(e.getKey(), e.getValue());
                    }
                    break;
                default:
                    LOGGER.error("Unsupported event sanitization type: " + t);
                    break;
            }
        }
    }

    public String stripUri(String sensitiveUriString) {
        if(sensitiveUriString == null){
            return null;
        }
        String sanitized = LibTCellAgent.sanitizeUri(sensitiveUriString);
        if (sanitized == null) {
            LOGGER.error("Native library returned null for URI sanitization");
            // Fallback when the native call yields null: the query is cut at the first '?', so
            // /a/b?x=1 becomes /a/b. A URI with no '?' is returned whole, fragment included.
            int n = sensitiveUriString.indexOf("?");
            if (n < 0) {
                // If URI does not contain query parameters,
                // there is no need for copy on write.
                return sensitiveUriString;
            } else {
                return sensitiveUriString.substring(0, n);
            }
        }
        return sanitized;
    }
}

/*
 * Event of type metrics that carries route metrics keyed by string, plus lists of session metrics
 * per key. The sessions map carries a METRICS_SESSIONS sanitization marker.
 */
package io.tcell.events;

import java.util.List;
import java.util.Map;

public class MetricsEvent extends Event {

    public MetricsEvent() {
        super("metrics");
    }

    public Map<String, RouteMetric> rct;
    @Sanitization(SanitizationType.METRICS_SESSIONS)
    public Map<String, List<SessionIdMetric>> sessions;

    public static class RouteMetric {
        public long c;
        public long t;
        public long mn;
        public long mx;
    }

    public static class SessionIdMetric {
        public String uid;
        public List<List<Object>> track;
    }
}

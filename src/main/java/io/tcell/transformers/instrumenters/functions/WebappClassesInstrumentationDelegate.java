/*
 * Fixed-answer static hooks: an empty protected-data map, a reporting call that does nothing with
 * its arguments, and response body inspection reported as off for every route.
 */
package io.tcell.transformers.instrumenters.functions;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class WebappClassesInstrumentationDelegate {

    public static Map<String, List<Object>> getProtectedData() {
        return Collections.emptyMap();
    }

    public static void reportDataExposed(String location, Object protection) {
        // intentionally empty
    }

    public static boolean isResponseBodyInspectionEnabledForRoute() {
        return false;
    }

}

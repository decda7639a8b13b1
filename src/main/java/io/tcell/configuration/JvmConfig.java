/*
 * JVM-specific agent options. The disabled_class_instrumentation set starts empty and ignores
 * duplicate entries, while the other options stay null until assigned.
 */
package io.tcell.configuration;

import java.util.HashSet;
import java.util.Set;

public class JvmConfig {

    public Set<String> disabled_class_instrumentation = new HashSet<>();
    public Boolean enable_event_sources;
    public Long package_tracker_interval_ms;
    public Boolean servlet_filter_diag;
    public Boolean servlet_partial_pages;
    public Boolean tomcat_specific_redirects;
}

/*
 * Logging options: an on/off flag, a Level, a destination of standard out or file, and the file's
 * directory, name and size limit in megabytes.
 */
package io.tcell.configuration;

import io.tcell.log.Level;

public class LogConfig {

    public enum LogDestination {
        StdOut, File
    }

    public Boolean enabled;

    public Level level;

    public LogDestination destination;

    public String dir;
    public String filename;
    public Integer max_file_size_mb;

}

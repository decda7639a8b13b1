package io.tcell.transformers.instrumenters.functions;

/**
 * Target of the log calls that LogSourceGen puts into instrumented code, one method per
 * io.tcell.log.Level. Each forwards to the native agent's log under the level's constant name.
 */
public class LogService {
    private final NativeAgentAccess nativeAgentAccess;

    public LogService(NativeAgentAccess nativeAgentAccess) {
        this.nativeAgentAccess = nativeAgentAccess;
    }

    public void trace(String message) {
        nativeAgentAccess.log("TRACE", message);
    }

    public void debug(String message) {
        nativeAgentAccess.log("DEBUG", message);
    }

    public void info(String message) {
        nativeAgentAccess.log("INFO", message);
    }

    public void warn(String message) {
        nativeAgentAccess.log("WARN", message);
    }

    public void error(String message) {
        nativeAgentAccess.log("ERROR", message);
    }

    public interface NativeAgentAccess {
        void log(String level, String message);
    }
}

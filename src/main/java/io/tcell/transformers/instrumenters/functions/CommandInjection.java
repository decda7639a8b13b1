package io.tcell.transformers.instrumenters.functions;

import io.tcell.AgentBackend;
import io.tcell.util.RouteUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CommandInjection {

    /**
     * Policy action levels. INVALID carries Integer.MIN_VALUE, which is below every valid level.
     */
    public enum Action
    {
        IGNORE("ignore", 0),
        REPORT("report", 1),
        BLOCK("block", 2),
        INVALID("invalid", Integer.MIN_VALUE);

        public final String name;
        public final int value;

        Action(String name, int value) {
            this.value = value;
            this.name = name;
        }

        /**
         * Matches exactly and is case-sensitive, so "Block" yields INVALID. A null argument throws
         * NullPointerException, because a switch on a null String does.
         */
        static public Action convert(String action) {
            switch (action) {
                case "ignore":
                    return IGNORE;
                case "block":
                    return BLOCK;
                case "report":
                    return REPORT;
            }

            return INVALID;
        }
    }

    /**
     * The interface that allows native detection of command injection
     */
    public interface NativeAgentAccess {

        /**
         * This will attempt to the detect command injection of the command line passed to it.
         * @param cmdline
         * @param method
         * @param uriPath
         * @return an opaque object that can be passed to isBlocked and getDecomposedMatches
         */
        Object getCommandInjectionMatches(String cmdline, String method, String uriPath);
        boolean isBlocked(Object opaque);
        String[] getCommands(Object opaque);
        int[] getArgCounts(Object opaque);
        String[][] getDecomposedMatches(Object opaque);
        String getFullCommandline(Object opaque);

    }
    private final AgentBackend agentBackend;
    /**
     * The native agent access method
     */
    private final NativeAgentAccess nativeAgentAccess;
    /**
     * Unboxed each time a match is reported, so it must be non-null. When false, the full command
     * line is never sent with an event.
     */
    private final Boolean allowPayloads;

    /**
     * A hint if command injection is turned on
     */
    private volatile AtomicBoolean enablementHint = new AtomicBoolean(false);


    public CommandInjection(AgentBackend agentBackend,
                            NativeAgentAccess nativeAgentAccess,
                            Boolean allowPayloads) {
        this.agentBackend = agentBackend;
        this.nativeAgentAccess = nativeAgentAccess;
        this.allowPayloads = allowPayloads;

    }

    /**
     * This method is called by the instrumentation with the AtomicBoolean used
     * to hint that this functionality is enabled
     * The active boolean is fetched locally for fast evaluation at runtime.
     *
     * @param sharedHint AtomicBoolean indicating if this is enabled
     *                   the instrumentation will keep this up to date
     */
    public void injectEnablementHint(AtomicBoolean sharedHint) {
        // Replaces the default false hint. From now on, updates made by the instrumentation to the
        // shared instance take effect on the next check.
        this.enablementHint = sharedHint;
    }

    /**
     * This method is called (injected) at the start of ProcessBuilder.start
     * after the command and the args are set.
     * At this time we call out to native to see if this results in command injection.
     * The return value is based on the result of that call.
     *
     * @param pb The ProcessBuilder that is starting up.
     * @return true if this is to be blocked
     */

    public boolean processBuilderStart(ProcessBuilder pb) {
        // Returning false lets the process start, so a disabled hook leaves ProcessBuilder
        // behaviour unchanged.
        if (!enablementHint.get()) {
            return false;
        }

        List<String> cmdAndArgs = pb.command();
        if (cmdAndArgs == null || cmdAndArgs.size() == 0) {
            // shouldn't get this condition
            return false;
        }

        // Only the executable loses its directory, e.g. "/bin/sh" becomes "sh". Arguments are kept
        // as given.
        String cmd = CommandInjection.getCommandWithoutPath(cmdAndArgs.get(0));

        if (cmd == null) {
            return false;
        }

        // The context is dereferenced without a null check, so a request context must be bound to
        // the current thread.
        TCellRequestContext requestContext = RequestStateRepo.getTCellRequestContext();
        String routeId = RouteUtils.buildRouteId(requestContext.method,
                requestContext.routeUrl, requestContext.servlet, null);

        // Joins the command and its arguments with single spaces, e.g. ["/bin/sh", "-c", "ls"]
        // gives "sh -c ls". Arguments containing spaces are not quoted.
        StringBuilder cmdStr = new StringBuilder(cmd);
        for (int i = 1; i < cmdAndArgs.size(); i++) {
            cmdStr.append(" ");
            cmdStr.append(cmdAndArgs.get(i));

        }

        Object results = nativeAgentAccess.getCommandInjectionMatches(cmdStr.toString(),
                requestContext.method,
                requestContext.uriPath);

        String[][] decomposedMatches = null;
        boolean blocked = false;
        if (results != null) {
            blocked = nativeAgentAccess.isBlocked(results);

            //this should be the case, but just being safe
            decomposedMatches = nativeAgentAccess.getDecomposedMatches(results);
        }

        // An event fires only when native reports at least one match. A block decision with no
        // matches is returned without an event.
        if (decomposedMatches != null && decomposedMatches.length > 0) {
            String[] cmds = nativeAgentAccess.getCommands(results);
            int[] argCounts = nativeAgentAccess.getArgCounts(results);

            String fullCommandline = (allowPayloads) ? nativeAgentAccess.getFullCommandline(results) : null;

            fireInjectionEvent(requestContext, cmds, fullCommandline, argCounts, routeId, blocked, decomposedMatches);

        }

        // true tells the injected code not to start the process.
        return blocked;
    }

    private void fireInjectionEvent(TCellRequestContext requestContext, String[] commands,
                                    String fullCmd, int[] argCounts, String rid, boolean blocked,
                                    String[][] decomposedMatches) {

        // The client IP is resolved under the reverse proxy rules in CommonFunctions.getClientIp.
        agentBackend.addInjectionEvent(commands, argCounts, fullCmd,
                CommonFunctions.getClientIp(requestContext.reverseProxyHeader, requestContext.remoteAddr),
                rid, requestContext.sessionId,
                requestContext.userId, requestContext.uri,
                requestContext.method, blocked, decomposedMatches);
    }

    /**
     * Strips the path from a command using the platform's file name rules.
     *
     * @param cmd The cmd to be stripped
     * @return The last name element of the command, or null if the command is null.
     */
    private static String getCommandWithoutPath(String cmd) {
        if (cmd != null) {
            return new File(cmd).getName();
        }
        return null;
    }

}

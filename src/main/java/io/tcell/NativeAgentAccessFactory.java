/*
 * Builds dynamic proxies that let instrumented code call into the native security agent through
 * small callback interfaces. Each create method loads a nested NativeAgentAccess interface by name
 * through the system class loader. It then returns a java.lang.reflect.Proxy whose handler
 * switches on the invoked method's name, casts the positional Object[] arguments, and forwards
 * them to the shared NativeAgent, the EventSanitizer or a PackageTracker. Agent results are
 * returned unchanged, reduced to primitives and arrays, or only logged. A method name a handler
 * does not recognise is logged at ERROR level and answered with null, so callers must match the
 * names and argument order used here exactly.
 */
package io.tcell;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.tcell.appsensor.LibTCellAgent;
import io.tcell.appsensor.NativeAgent;
import io.tcell.events.AppSensorEvent;
import io.tcell.events.Event;
import io.tcell.events.LoginEvent;
import io.tcell.log.Level;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the agent and sanitizer shared by every proxy built here; each create call returns a new
 * proxy with a new handler.
 */
public class NativeAgentAccessFactory {

    /**
     * Applied only to events built by the backend proxy's sendEvent, just before they are sent.
     */
    final EventSanitizer sanitizer;
    /**
     * Handlers read this field each time they are invoked, so every proxy from one factory
     * forwards to the same agent instance.
     */
    final NativeAgent nativeAgent;

    /**
     * Both collaborators are stored as given and are not checked here.
     */
    public NativeAgentAccessFactory(NativeAgent nativeAgent, EventSanitizer sanitizer) {
        this.nativeAgent = nativeAgent;
        this.sanitizer = sanitizer;
    }

    public Object createCommandInjectionNativeAccess() throws Exception {
        // The interface is looked up by its binary name (Outer$Nested), and the proxy is defined
        // in that same loader; if the interface is not visible there, loadClass throws
        // ClassNotFoundException out of this method.
        Object nativeAgentAccess = Proxy.newProxyInstance(ClassLoader.getSystemClassLoader(),
                new Class[] {ClassLoader.getSystemClassLoader().loadClass("io.tcell.transformers.instrumenters.functions.CommandInjection$NativeAgentAccess")},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // Dispatch uses the simple method name only, so overloads of one name on
                        // the interface would reach the same case.
                        switch (method.getName()) {
                            case "getCommandInjectionMatches": {
                                String command, httpMethod, path;
                                command = (String) args[0];
                                httpMethod = (String) args[1];
                                path = (String) args[2];
                                // The returned match object is opaque to the caller, which hands
                                // it back as args[0] to isBlocked, getCommands, getArgCounts,
                                // getDecomposedMatches and getFullCommandline to read its fields.
                                return nativeAgent.getCommandInjectionMatches(command, httpMethod, path);
                            }
                            case "isBlocked":
                                return isBlocked(args[0]);
                            case "getCommands":
                                return getCommands(args[0]);
                            case "getArgCounts":
                                return getArgCounts(args[0]);
                            case "getDecomposedMatches":
                                return getDecomposedMatches(args[0]);
                            case "getFullCommandline":
                                return getFullCommandline(args[0]);
                            default:
                                nativeAgent.logMessage(Level.ERROR, "Unhandled call to native accessor for method: " + method.getName(), null);
                                break;
                        }
                        return null;
                    }

                    // Anything that is not a CommandInjectionApplyResults, null included, counts
                    // as not blocked.
                    public boolean isBlocked(Object matchObj) {
                        if (matchObj instanceof LibTCellAgent.CommandInjectionApplyResults) {
                            return ((LibTCellAgent.CommandInjectionApplyResults) matchObj).blocked;
                        }
                        return false;
                    }

                    // Copies the command text of each parsed command in list order; a foreign or
                    // null object yields an empty array rather than null.
                    public String[] getCommands(Object matchObj) {
                        if (matchObj instanceof LibTCellAgent.CommandInjectionApplyResults) {
                            LibTCellAgent.CommandInjectionApplyResults matches = (LibTCellAgent.CommandInjectionApplyResults) matchObj;
                            String[] commands = new String[matches.commands.size()];
                            for (int i = 0; i < commands.length; i++) {
                                commands[i] = matches.commands.get(i).command;
                            }
                            return commands;
                        }
                        return new String[0];
                    }

                    // Parallel to getCommands: index i here is the argument count of the command
                    // at index i there, because both walk matches.commands in the same order.
                    public int[] getArgCounts(Object matchObj) {
                        if (matchObj instanceof LibTCellAgent.CommandInjectionApplyResults) {
                            LibTCellAgent.CommandInjectionApplyResults matches = (LibTCellAgent.CommandInjectionApplyResults) matchObj;
                            int[] argCounts = new int[matches.commands.size()];
                            for (int i = 0; i < argCounts.length; i++) {
                                argCounts[i] = matches.commands.get(i).arg_count;
                            }
                            return argCounts;
                        }
                        return new int[0];
                    }

                    public String[][] getDecomposedMatches(Object matchObj) {
                        if (matchObj instanceof LibTCellAgent.CommandInjectionApplyResults) {
                            LibTCellAgent.CommandInjectionApplyResults matches = (LibTCellAgent.CommandInjectionApplyResults) matchObj;
                            // Each row holds rule_id, command and three null slots, giving callers
                            // a fixed five-column shape; the inner arrays allocated here are
                            // replaced row by row. For two matches the result is {{r1, c1, null,
                            // null, null}, {r2, c2, null, null, null}}.
                            String[][] result = new String[matches.matches.size()][5];
                            for (int i = 0; i < matches.matches.size(); i++) {
                                LibTCellAgent.CommandInjectionMatch match = matches.matches.get(i);
                                result[i] = new String[]{match.rule_id, match.command, null, null, null};
                            }
                            return result;
                        }
                        return new String[0][];
                    }

                    // Returns null both for an object of another type and for results without a
                    // full command line, so callers cannot tell the two cases apart.
                    public String getFullCommandline(Object matchObj) {
                        if (matchObj instanceof LibTCellAgent.CommandInjectionApplyResults) {
                            LibTCellAgent.CommandInjectionApplyResults matches = (LibTCellAgent.CommandInjectionApplyResults) matchObj;
                            return matches.full_commandline;
                        }
                        return null;
                    }
                });
        return nativeAgentAccess;
    }

    public Object createHeadersNativeAccess() throws Exception {
        Object nativeAgentAccess = Proxy.newProxyInstance(ClassLoader.getSystemClassLoader(),
                new Class[] {ClassLoader.getSystemClassLoader().loadClass("io.tcell.transformers.instrumenters.functions.Headers$NativeAgentAccess")},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        switch (method.getName()) {
                            case "getHeaders":
                                // All four arguments are cast to String, and the agent's answer is
                                // returned unchanged.
                                return nativeAgent.getHeaders((String) args[0], (String) args[1], (String) args[2], (String) args[3]);
                            default:
                                nativeAgent.logMessage(Level.ERROR, "Unhandled call to native accessor for method: " + method.getName(), null);
                                break;
                        }
                        return null;
                    }
                });
        return nativeAgentAccess;
    }

    public Object createMetricsNativeAccess() throws Exception {
        Object nativeAgentAccess = Proxy.newProxyInstance(ClassLoader.getSystemClassLoader(),
                new Class[] {ClassLoader.getSystemClassLoader().loadClass("io.tcell.transformers.instrumenters.functions.MetricsHook$NativeAgentAccess")},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        switch (method.getName()) {
                            case "reportRouteTiming":
                                // Casting to Long means the caller must pass a boxed long; a boxed
                                // Integer here would fail with ClassCastException. Both metric
                                // calls only report and return null.
                                nativeAgent.reportRouteTiming((String) args[0], (Long) args[1]);
                                break;
                            case "reportSessionMetric":
                                nativeAgent.reportSessionMetric((String) args[0], (String) args[1], (String) args[2], (String) args[3]);
                                break;
                            default:
                                nativeAgent.logMessage(Level.ERROR, "Unhandled call to native accessor for method: " + method.getName(), null);
                                break;
                        }
                        return null;
                    }
                });
        return nativeAgentAccess;
    }

    public Object createAppSensorNativeAccess() throws Exception {
        // Neither inspection path returns a value to the caller; both only report to the agent and
        // log problems.
        Object nativeAgentAccess = Proxy.newProxyInstance(ClassLoader.getSystemClassLoader(),
                new Class[] {ClassLoader.getSystemClassLoader().loadClass("io.tcell.transformers.instrumenters.functions.AppSensorFunctions$NativeAgentAccess")},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        switch (method.getName()) {
                            case "inspectRequestResponse": {
                                // Positions 15 to 17 carry the status code and the two body
                                // lengths as boxed Integers; the lengths are unboxed and widened
                                // to long so they can become null below.
                                int statusCode = (Integer) args[15];
                                long reqLen = (Integer) args[16];
                                long rspLen = (Integer) args[17];
                                LibTCellAgent.RequestResponse rr = new LibTCellAgent.RequestResponse();
                                // A non-String body, null included, leaves request_body null; a
                                // string body is trimmed of surrounding whitespace.
                                rr.request_body = args[1] instanceof String ? ((String) args[1]).trim() : null;
                                // These casts are unchecked, so a map of the wrong shape is not
                                // detected here and fails only when its contents are read.
                                rr.post_params = (Map<String, List<String>>) args[2];
                                rr.query_params = (Map<String, List<String>>) args[3];
                                rr.path_params = (Map<String, List<String>>) args[4];
                                rr.cookies = (Map<String, List<String>>) args[5];
                                rr.headers = (Map<String, List<String>>) args[6];
                                rr.user_agent = (String) args[7];
                                rr.remote_addr = (String) args[8];
                                rr.full_uri = (String) args[9];
                                rr.method = (String) args[10];
                                rr.route_id = (String) args[11];
                                rr.user_id = (String) args[12];
                                rr.session_id = (String) args[13];

                                rr.status_code = statusCode;
                                // negative lengths mean unknown
                                rr.request_bytes_length = reqLen < 0 ? null : reqLen;
                                // For example a reqLen of -1 gives a null request_bytes_length,
                                // while 512 gives 512.
                                rr.response_bytes_length = rspLen < 0 ? null : rspLen;
                                if (rr.headers != null) {
                                    // Header names are compared case-insensitively; only the first
                                    // value of a matching header is kept, an empty value list
                                    // gives null, and if several keys differ only by case, the
                                    // last one visited wins.
                                    for (Map.Entry<String, List<String>> e: rr.headers.entrySet()) {
                                        if ("content-type".equalsIgnoreCase(e.getKey())) {
                                            rr.content_type = (e.getValue().size() > 0 ? e.getValue().get(0) : null);
                                        }
                                    }
                                }
                                if (rr.full_uri != null) {
                                    // Only the path part of the URL is kept, without query or
                                    // fragment; a full_uri that is not an absolute URL makes the
                                    // constructor throw MalformedURLException, which leaves invoke
                                    // before the firewall is applied.
                                    URL url = new URL(rr.full_uri);
                                    rr.path = url.getPath();
                                } else {
                                    nativeAgent.logMessage(Level.WARN, "Request URL missing from App Sensor Request/Response info, could not parse path", null);
                                }

                                // No exception is caught on this path, unlike the error and
                                // database path below; an error carried in the response is only
                                // logged.
                                LibTCellAgent.CheckAppFirewallRsp rsp = nativeAgent.applyAppFirewallOnRequestResponse(rr);
                                if (rsp.error != null) {
                                    nativeAgent.logMessage(Level.ERROR, "Error when performing request inspection: " + rsp.error, null);
                                }
                                break;
                            }
                            case "inspectErrorOrDatabaseSensor": {
                                // The twelve string arguments go positionally to AppSensorEvent,
                                // whose dp field then selects which sensor data is filled in
                                // below.
                                AppSensorEvent event = new AppSensorEvent(
                                        (String) args[0],
                                        (String) args[1],
                                        (String) args[2],
                                        (String) args[3],
                                        (String) args[4],
                                        (String) args[5],
                                        (String) args[6],
                                        (String) args[7],
                                        (String) args[8],
                                        (String) args[9],
                                        (String) args[10],
                                        (String) args[11]
                                );
                                LibTCellAgent.ErrorsAndDatabaseSensor sensor = new LibTCellAgent.ErrorsAndDatabaseSensor();
                                LibTCellAgent.ExceptionInfo csrfException = null, sqlException = null;
                                Integer dbRows = null;
                                // At most one of these three branches applies to a given dp value;
                                // any other dp still sends a sensor with its request context set
                                // and all three payload fields null.
                                if (event.dp.equals("excsrf")) {
                                    csrfException = new LibTCellAgent.ExceptionInfo();
                                    csrfException.exception_name = event.param;
                                    csrfException.exception_payload = event.payload;
                                }
                                if (event.dp.equals("exsql")) {
                                    sqlException = new LibTCellAgent.ExceptionInfo();
                                    sqlException.exception_name = event.param;
                                    sqlException.exception_payload = event.payload;
                                }
                                if (event.dp.equals("dbmaxrows")) {
                                    try {
                                        // dbmaxrows carries the row count as text in data, so
                                        // "1500" becomes the singleton list [1500]; text that does
                                        // not parse as an int makes the handler return null
                                        // without reporting anything.
                                        dbRows = Integer.parseInt(event.data);
                                    } catch (NumberFormatException e) {
                                    /* ignore */
                                    return null;
                                    }
                                }

                                sensor.csrf_exception = csrfException;
                                // Both fields are lists, so a single value is wrapped in an
                                // immutable singleton list, and the field is left null when there
                                // is no value.
                                sensor.sql_exceptions = sqlException != null ? Collections.singletonList(sqlException) : null;
                                sensor.database_result_sizes = dbRows != null ? Collections.singletonList(dbRows) : null;
                                sensor.full_uri = event.full_uri;
                                sensor.path = event.uri;
                                sensor.method = event.m;
                                sensor.route_id = event.rid;
                                sensor.remote_addr = event.remote_addr;
                                sensor.session_id = event.sid;
                                sensor.user_id = event.uid;
                                // An IOException from the agent call is caught and logged, so it
                                // does not leave invoke.
                                try {
                                    LibTCellAgent.CheckAppFirewallRsp rsp = nativeAgent.applyAppFirewallOnErrorsAndDatabaseSensor(sensor);
                                    // A null response and a response carrying an error are logged
                                    // as separate cases, both at ERROR level.
                                    if (rsp != null && rsp.error != null) {
                                        nativeAgent.logMessage(Level.ERROR, "Error performing error and database inspection: " + rsp.error, null);
                                    } else if (rsp == null) {
                                        nativeAgent.logMessage(Level.ERROR, "Native agent panicked or returned no response", null);
                                    }
                                } catch (IOException e) {
                                    nativeAgent.logMessage(Level.ERROR, "Error communicating with native appfirewall", e);
                                }
                                break;
                            }
                            default:
                                nativeAgent.logMessage(Level.ERROR, "Unhandled call to native accessor for method: " + method.getName(), null);
                                break;
                        }
                        return null;
                    }
                });
        return nativeAgentAccess;
    }

    public Object createBackendNativeAgentAccess() throws Exception {
        // Apart from sendEvent, the cases here only route strings and exceptions into the agent's
        // logs.
        Object nativeAgentAccess = Proxy.newProxyInstance(ClassLoader.getSystemClassLoader(),
                new Class[] {ClassLoader.getSystemClassLoader().loadClass("io.tcell.NativeAgentBackend$NativeAgentAccess")},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        switch (method.getName()) {
                            case "sendEvent":
                                Class c;
                                Object[] params;
                                // sendEvent expects exactly two arguments: the fully qualified
                                // event class name and an Object[] of constructor arguments.
                                if (args.length != 2) {
                                    nativeAgent.logMessage(Level.ERROR, "Wrong number of arguments in native agent access call to sendEvent", null);
                                    return null;
                                }
                                try {
                                    // Class.forName resolves the name through the loader of this
                                    // handler class; an unknown name, or a second argument that is
                                    // not an Object[], is logged and the event dropped.
                                    c = Class.forName((String) args[0]);
                                    params = (Object[]) args[1];
                                } catch (Exception e) {
                                    nativeAgent.logMessage(Level.ERROR, "Bad input to native agent access call to sendEvent: " + e.getMessage(), e);
                                    return null;
                                }
                                // The first public constructor whose parameter count equals the
                                // number of arguments is used, and parameter types are not
                                // compared. getConstructors returns constructors in no fixed
                                // order, so with two same-arity constructors the one tried is not
                                // fixed. A type mismatch, or a class that is not an Event, throws
                                // out of invoke.
                                Constructor[] constructors = c.getConstructors();
                                for (Constructor co : constructors) {
                                    Class<?>[] parmtypes = co.getParameterTypes();
                                    if (parmtypes.length == params.length) {
                                        Event ev = (Event) co.newInstance(params);
                                        // Each event is sanitized before it reaches the agent and
                                        // is sent as a one-element list.
                                        sanitizer.sanitize(ev);
                                        nativeAgent.sendSanitizedEvents(Collections.singletonList(ev));
                                        return null;
                                    }
                                }
                                // Reached only when no public constructor has the right arity; the
                                // event is dropped after this log line.
                                nativeAgent.logMessage(Level.ERROR, "Failed to find a matching constructor for " + c.getName() + " with " + params.length + " arguments", null);
                                break;
                            case "reportDiagnostic":
                                nativeAgent.logDiagnostic((String) args[0]);
                                break;
                            case "reportWarning":
                                nativeAgent.logMessage(Level.WARN, (String) args[0], null);
                                break;
                            case "reportException":
                                // The exception is passed with an empty message text.
                                nativeAgent.logMessage(Level.ERROR, "", (Exception) args[0]);
                                break;
                            default:
                                nativeAgent.logMessage(Level.ERROR, "Unhandled call to native accessor for method: " + method.getName(), null);
                                break;
                        }
                        return null;
                    }
                });
        return nativeAgentAccess;
    }

    /**
     * The tracker is captured by the anonymous handler, so the proxy uses the instance given here
     * for its whole life.
     */
    public Object createServerAgentNativeAccess(PackageTracker tracker) throws Exception {
        Object nativeAgentAccess = Proxy.newProxyInstance(ClassLoader.getSystemClassLoader(),
                new Class[] {ClassLoader.getSystemClassLoader().loadClass("io.tcell.transformers.instrumenters.functions.ServerAgent$NativeAgentAccess")},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        switch (method.getName()) {
                            case "registerPackage":
                                // args[0] must be a URL; each call forwards one package location
                                // to the tracker and returns nothing.
                                tracker.registerPackageLocation((URL)args[0]);
                                break;
                            default:
                                nativeAgent.logMessage(Level.ERROR, "Unhandled call to native accessor for method: " + method.getName(), null);
                                break;
                        }
                        return null;
                    }
                });
        return nativeAgentAccess;
    }

    public Object createHttpRedirectNativeAccess() throws Exception {
        Object nativeAgentAccess = Proxy.newProxyInstance(ClassLoader.getSystemClassLoader(),
                new Class[] {ClassLoader.getSystemClassLoader().loadClass("io.tcell.transformers.instrumenters.functions.HTTPRedirect$NativeAgentAccess")},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        switch (method.getName()) {
                            case "isRedirectBlocked":
                                // Nine strings and a boxed Integer last are forwarded
                                // positionally, and the agent's verdict is returned unchanged, so
                                // the caller's argument order must match this list.
                                return nativeAgent.isRedirectBlocked((String)args[0], (String)args[1], (String)args[2], (String)args[3],
                                        (String)args[4], (String)args[5], (String)args[6], (String)args[7], (String)args[8], (Integer)args[9]);
                            default:
                                nativeAgent.logMessage(Level.ERROR, "Unhandled call to native accessor for method: " + method.getName(), null);
                                break;
                        }
                        return null;
                    }
                });
        return nativeAgentAccess;
    }

    public Object createFileAccessNativeAccess() throws Exception {
        ClassLoader systemCL = ClassLoader.getSystemClassLoader();
        Class [] loaded = { systemCL.loadClass("io.tcell.transformers.instrumenters.functions.FileAccess$NativeAgentAccess") };
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // This handler uses an if-chain instead of a switch; an unmatched name falls
                // through to the error log at the end.
                if ("onOpen".equals(method.getName())) {
                    // The eleven string arguments are passed positionally into the request, so the
                    // caller's order must match the constructor's.
                    LibTCellAgent.FileAccessRequest r = new LibTCellAgent.FileAccessRequest(
                            (String)args[0],
                            (String)args[1],
                            (String)args[2],
                            (String)args[3],
                            (String)args[4],
                            (String)args[5],
                            (String)args[6],
                            (String)args[7],
                            (String)args[8],
                            (String)args[9],
                            (String)args[10]
                    );
                    LibTCellAgent.FileAccessApplyResponse results = nativeAgent.fileAccessOnOpen(r);
                    if (results != null) {
                        if (results.error != null) {
                            nativeAgent.logMessage(Level.ERROR, "LFI error = " + results.error, null);
                        }
                        // The return value means "allowed": a blocked result gives false and
                        // anything else true; an error is logged, but the blocked flag is still
                        // honoured.
                        return !results.blocked;
                    }
                    // With no response from the agent, the open is allowed.
                    return true;
                }
                if ("startPathDiscovery".equals(method.getName())) {
                    nativeAgent.startPathDiscovery();
                    return null;
                }
                // toString is answered directly, so printing the proxy does not reach the error
                // log.
                if ("toString".equals(method.getName())) {
                    return "native FileAccess handler";
                }
                nativeAgent.logMessage(Level.ERROR, "Unhandled call to native accessor for method: " + method.getName(), null);
                return null;
            }
        };

        // The proxy is defined in the same system loader that supplied the interface.
        return Proxy.newProxyInstance(systemCL, loaded, handler);
    }

    /**
     * Declares only ClassNotFoundException, the checked exception that loading the interface by
     * name can raise here.
     */
    public Object createLogServiceNativeAccess() throws ClassNotFoundException {
        ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();
        Class[] nativeAccessClass = { systemClassLoader.loadClass("io.tcell.transformers.instrumenters.functions.LogService$NativeAgentAccess") };
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if ("log".equals(method.getName())) {
                    // The level arrives as its name and is converted with Level.valueOf before
                    // logging.
                    Level level = Level.valueOf((String)args[0]);
                    // Uses the two-argument logMessage overload, with no exception slot, unlike
                    // the error paths in this class.
                    nativeAgent.logMessage(level, (String)args[1]);
                } else {
                    nativeAgent.logMessage(Level.ERROR, "Unhandled call to native accessor for method: " + method.getName(), null);
                }
                return null;
            }
        };
        return Proxy.newProxyInstance(systemClassLoader, nativeAccessClass, handler);
    }

    public Object createLoginServiceNativeAccess() throws ClassNotFoundException {
        ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();
        Class[] nativeAccessClass = { systemClassLoader.loadClass("io.tcell.transformers.instrumenters.functions.LoginService$NativeAgentAccess") };
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws JsonProcessingException {
                if ("reportLogin".equals(method.getName())) {
                    // The event is built with a fluent chain from ten positional arguments;
                    // args[4] must be a String[] of header keys, and args[0] and args[8] must be
                    // boxed Booleans.
                    LoginEvent event =
                            new LoginEvent((Boolean) args[0])
                                .userAgent((String) args[1])
                                .referrer((String) args[2])
                                .remoteAddr((String) args[3])
                                .headerKeys((String []) args[4])
                                .userId((String) args[5])
                                .requestUri((String) args[6])
                                .session((String) args[7])
                                .userValid((Boolean) args[8])
                                .password((String) args[9]);
                    // invoke declares only JsonProcessingException, so that is the one checked
                    // exception this handler can let out.
                    nativeAgent.reportLogin(event);
                } else {
                    nativeAgent.logMessage(Level.ERROR, "Unhandled call to native accessor for method: " + method.getName(), null);
                }
                return null;
            }
        };
        return Proxy.newProxyInstance(systemClassLoader, nativeAccessClass, handler);
    }

    public Object createRouteInfoNativeAccess() throws ClassNotFoundException {
        ClassLoader systemCL = ClassLoader.getSystemClassLoader();
        Class[] nativeAccessClass = { systemCL.loadClass("io.tcell.transformers.instrumenters.functions.AppRoutes$NativeAgentAccess") };
        InvocationHandler handler = new InvocationHandler() {
            @SuppressWarnings("unchecked")
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                // The arguments are cast to wildcard Set and Map types, which are not unchecked;
                // only the cast of metadata to Map<Object, Object> is unchecked, and that is what
                // the suppression on this method covers.
                if ("reportRouteInfo".equals(method.getName())) {
                    String destination = (String)args[0];
                    String controllerMethod = (String)args[1];
                    Set<?> httpMethods = (Set<?>)args[2];
                    Set<?> uris = (Set<?>)args[3];
                    Map<?, ?> pathVariableTypes = (Map<?, ?>) args[4];
                    Map<?, ?> requestParameterTypes = (Map<?, ?>) args[5];
                    Map<?, ?> requestParamRequireds = (Map<?, ?>) args[6];
                    Set<?> requestContentType = (Set<?>) args[7];
                    Map<Object, Object> metadata = (Map<Object, Object>)args[8];

                    // The agent's return value goes back to the caller unchanged.
                    return nativeAgent.reportRouteInfo(destination, controllerMethod,
                        httpMethods, uris, pathVariableTypes, requestParameterTypes, requestParamRequireds, requestContentType,metadata);
                }
                else if ("toString".equals(method.getName())) {
                    // toString is answered directly, so printing the proxy does not reach the
                    // error log.
                    return "native RouteInfo handler";
                }
                else {
                  // Unlike the other handlers, the logged method name is prefixed with
                  // AppRoutes$NativeAgentAccess.
                  nativeAgent.logMessage(Level.ERROR, "Unhandled call to native accessor for method: " + "AppRoutes$NativeAgentAccess." + method.getName(), null);
                  return null;
                }
            }
        };
        return Proxy.newProxyInstance(systemCL, nativeAccessClass, handler);
    }
}

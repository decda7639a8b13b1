/*
 * Produces Javassist source strings that wrap a servlet call's response argument on entry and
 * flush it on exit, for the JS agent script hook. The entry code and both exit payloads pass the
 * same key to the chain hook, so the wrap recorded on entry can be found again by clearIfLast. The
 * exit code flushes only when that call returns a non-null response.
 */
package io.tcell.transformers.instrumenters;

public class AddJsAgentScriptInjections {

    /**
     * The escaped quotes make the key a string literal inside the generated code, and entry and
     * exit payloads must share it.
     */
    private static final String jsagentInjectKey="\"jsagent inject\"";

    /**
     * In this code $1 and $2 are the method's first two arguments. URIs ending in .js, in any
     * letter case, are skipped, and $2 is replaced only when a web app loader is found.
     * setWrappedResponse runs only if the wrapper is a different object from the original
     * response.
     */
    private static final String requestInspectionPayload =
    "if (!((javax.servlet.http.HttpServletRequest) $1).getRequestURI().toLowerCase().endsWith(\".js\")) {" +
    "  String method = ((javax.servlet.http.HttpServletRequest) $1).getMethod();" +
    "  String path = ((javax.servlet.http.HttpServletRequest) $1).getRequestURI();" +
    "  Object prevRsp = $2;" +
    "  Object diagnosticsInstance = " + Hook.Diagnostics.invoke("getDiagnosticsInstance") +
    "  ClassLoader tcellWebAppLoader = (ClassLoader) "+Hook.ClassLoader.invoke("getWebAppClassLoader",   "getClass().getClassLoader()")+
    "  if (tcellWebAppLoader != null) {" +
    "    $2 = " + Hook.AddJsAgentScript.invoke("wrapHttpServletResponse",  "tcellWebAppLoader",  "method",   "path",  "$2",  "diagnosticsInstance",  "((javax.servlet.http.HttpServletRequest) $1).getRequestURI()") +
    "    if (prevRsp != $2) {" +
    Hook.ServletChainHook.invoke("setWrappedResponse", jsagentInjectKey, "$2") +
    "    }" +
    "  }" +
    "}";


    /**
     * Nothing runs unless $1 is an HttpServletRequest and shouldWrapResponse returns true for the
     * key and this ($0).
     */
    public static CodeInjection beforeInjection =
            CodeInjection.Builder.withPayload("if ($1 instanceof javax.servlet.http.HttpServletRequest) {" +
                                              "if (" + Hook.ServletChainHook.invokeReturnBoolean("shouldWrapResponse", jsagentInjectKey, "$0") + ") {" +
                                                    requestInspectionPayload +
                                              "  }" +
                                              "}")
            .wrapInExceptionHandler()
            .build();

    public static CodeInjection finallyServletInjection = CodeInjection.Builder.withPayload("Object clearedResponse = " +  Hook.ServletChainHook.invoke("clearIfLast", jsagentInjectKey, "$0") +
                    "if (clearedResponse != null) {" +
                         Hook.AddJsAgentScript.invoke("ensureInternalsFlushed", "clearedResponse") +
                    "}")
            .wrapInExceptionHandler()
            .build();

    /**
     * Same payload as finallyServletInjection.
     */
    public static CodeInjection finallyInjection = CodeInjection.Builder.withPayload("Object clearedResponse = " +  Hook.ServletChainHook.invoke("clearIfLast", jsagentInjectKey, "$0") +
            "if (clearedResponse != null) {" +
                 Hook.AddJsAgentScript.invoke("ensureInternalsFlushed", "clearedResponse") +
            "}")
    .wrapInExceptionHandler()
    .build();

    /**
     * Wraps a chunk of code so that it only runs when the settings are active for servlet filter instrumentation
     * @param payload the code to wrap in an if-statement
     * @return the resulting code that runs the payload when servlet filter instrumentation is active
     */
    public static String wrapInServletFilterDisablementCheck(String payload) {
        // Instrumentation is skipped only when the instrumented class implements
        // javax.servlet.Filter and the repository flag is true. Any other class runs the payload
        // whatever the flag says.
        return "boolean skipInstrumentation = javax.servlet.Filter.class.isAssignableFrom(getClass()) && ((Boolean) " +
                SourceGen.invokeStaticNoSemicolon( "io.tcell.TCellAgentRepository", "getDisableServletFilterInstrumentation", "", "") +
                ").booleanValue();" +
                "if (!skipInstrumentation) {" + payload+"}";
    }

}

/*
 * Wraps a servlet response, by reflection, in a wrapper class loaded from a caller-supplied class
 * loader, but only when the tag provider returns a script tag for the request's method and path.
 * Later, ensureInternalsFlushed calls the wrapper's flush method, also by reflection.
 * ensureInternalsFlushed can be handed any response, because it acts only on objects whose class
 * name matches the wrapper. Errors in either step are reported through
 * InstrumentationExceptionHook and are not rethrown, so request handling goes on with the original
 * response.
 */
package io.tcell.transformers.instrumenters.functions;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AddJsAgentScriptFunctions {
    public static interface JsAgentInjectionTagProvider {
        String getScriptTagToInject(String method, String path);
    }

    public final JsAgentInjectionTagProvider tagProvider;

    public AddJsAgentScriptFunctions(final JsAgentInjectionTagProvider tagProvider) {
        this.tagProvider = tagProvider;

    }

    public Object wrapHttpServletResponse(ClassLoader wrapperClassLoader, String method, String path, Object response, Object diagnosticsInstance, String requestUri) {
        String tagToInject = tagProvider.getScriptTagToInject(method, path);
        // A null tag means this request gets no injection, and the original response object is
        // passed through unchanged.
        if (tagToInject != null) {
            try {
                Class<?> wrapperClass = wrapperClassLoader.loadClass("io.tcell.webapp.AddJsAgentScriptServletResponseWrapper");
                Constructor<?>[] constructors = wrapperClass.getConstructors();
                // Takes the first public constructor and passes four arguments to it, so that
                // constructor must accept (response, tag, diagnostics, requestUri) in that order.
                Constructor<?> c = constructors[0];
                return c.newInstance(response, tagToInject, diagnosticsInstance, requestUri);
            } catch (Exception e) {
                InstrumentationExceptionHook.reportException(new Exception("Failed to wrap response for JS Agent injection", e));
            }
        }

        return response;
    }


    public void ensureInternalsFlushed(Object response) {
        Class<?> responseClass = response.getClass();
        // The class is matched by name because the wrapper is loaded through a separate class
        // loader. Responses of any other type are left alone.
        if ("io.tcell.webapp.AddJsAgentScriptServletResponseWrapper".equals(responseClass.getName())) {
            try {

                Method m = responseClass.getMethod("ensureInternalsFlushed");
                m.invoke(response);
            } catch (InvocationTargetException e) {
                // Reports the exception thrown inside the wrapper's own method, so the message is
                // the real cause. If there is none, the reflection exception itself is reported.
                Throwable t = (e.getTargetException() != null) ? e.getTargetException() : e;
                InstrumentationExceptionHook.reportException(new Exception("Failed to flush internals on JS Agent response wrapper: " + t.getMessage(), t));
            } catch (Exception e) {
                InstrumentationExceptionHook.reportException(new Exception("Failed to flush internals on JS Agent response wrapper: " + e.getMessage(), e));
            }
        }
    }

    static class InternalScriptTagConfig {
        public final boolean enabled;
        public final String scriptTag;

        public InternalScriptTagConfig(boolean enabled, String scriptTag) {
            this.enabled = enabled;
            this.scriptTag = scriptTag;
        }
    }
}

package io.tcell.transformers.instrumenters.functions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The ServletChainHook looks at a chain of servlets and filters as they are being processed and determines how they should
 * respond in that chain. There are three responses:
 * 1. shouldWrapResponse - returns true if the response should be wrapped on this filter/servlet.
 * 2. setWrappedResponse - registers the wrapper as the current one and disables the previously registered wrapper.
 * 3. clearIfLast - returns the wrapper, if this is the last servlet/filter it should be.
 */
public class ServletChainHook  {

    /**
     * Matching is by exact class name of the previous insertion point, so subclasses of these
     * filters do not match.
     */
    private static final Collection<String> compressionFilterClasses = Arrays.asList(
            "org.kohsuke.stapler.compression.CompressionFilter",
            "org.eclipse.jetty.servlets.GzipFilter",
            "io.dropwizard.jetty.BiDiGzipFilter");

    /**
     * State is kept per instance, per thread and per caller key, so concurrent requests on
     * different threads keep separate traversals.
     */
    private final ThreadLocal<Map<String, FilterChainTraversal>> filterChainTraversal = new ThreadLocal<Map<String, FilterChainTraversal>>() {
        @Override
        protected Map<String, FilterChainTraversal> initialValue() {
            return new HashMap<>();
        }
    };
    /**
     * When true, only the first filter or servlet in a chain is wrapped.
     */
    private final boolean onlyInjectBeforeOutermostFilterOrServlet;

    public ServletChainHook(boolean servletsProducePartialPages) {
        this.onlyInjectBeforeOutermostFilterOrServlet = servletsProducePartialPages;
    }

    private FilterChainTraversal getTraversal(String key) {
        Map<String, FilterChainTraversal> traversals = filterChainTraversal.get();
        FilterChainTraversal traversal = traversals.get(key);
        if (traversal == null) {
            traversal = new FilterChainTraversal();
            traversals.put(key, traversal);
        }
        return traversal;
    }

    /**
     * Returns true if the response should be wrapped directly after the current filter or servlet
     * 1. The first filter or servlet in the chain is always wrapped.
     * 2. After that it returns false if onlyInjectBeforeOutermostFilterOrServlet is true.
     * 3. Otherwise it returns true if the previous insertion point was a compression filter, or if the current
     *    one is a servlet directly following a filter.
     */
    public boolean shouldWrapResponse(String key, Object currentFilterOrServletClass) {
        FilterChainTraversal traversal = getTraversal(key);
        InsertionPoint previousInsertion = traversal.previousWrapperInsertion;
        boolean isServlet = isServletClass(currentFilterOrServletClass);
        // The current point is recorded before deciding, even when false is returned, so the next
        // call compares against this one.
        traversal.previousWrapperInsertion = new InsertionPoint(isServlet, currentFilterOrServletClass.getClass().getName());
        // No previous insertion means the start of a chain, or the first call after clearIfLast.
        // That element is remembered so clearIfLast can recognise it by identity.
        if (previousInsertion == null) {
            traversal.firstFilterOrServlet = currentFilterOrServletClass;
            return true;
        }
        if (this.onlyInjectBeforeOutermostFilterOrServlet) {
            return false;
        }
        if (!previousInsertion.isServlet && compressionFilterClasses.contains(previousInsertion.className)) return true;
        boolean isOutermostServlet = isServlet && !previousInsertion.isServlet;
        return isOutermostServlet;
    }

    private boolean isServletClass(Object currentFilterOrServletClass) {
        try {
            // Servlet is loaded through the object's own class loader, so the check matches the
            // interface that class actually sees. If loading fails, the failure is reported and
            // the object is treated as a filter.
            final Class servletClass = Class.forName("javax.servlet.Servlet", true, currentFilterOrServletClass.getClass().getClassLoader());
            return servletClass.isAssignableFrom(currentFilterOrServletClass.getClass());
        } catch (Exception e) {
            Exception ex = new Exception("Failed to load servlet class in classloader for class " +
                    currentFilterOrServletClass.getClass().getName());
            ex.initCause(e);
            InstrumentationExceptionHook.reportException(ex);
            return false;
        }
    }

    /**
     * Registers that we're wrapping the response with the responseWrapper. The previously registered wrapper is disabled.
     */
    public void setWrappedResponse(String key, Object responseWrapper) throws Exception{
        FilterChainTraversal traversal = getTraversal(key);
        if (traversal.lastTcellResponseWrapper != null) {
            try {
                // The wrapper is held as Object, so it must expose a public no-argument disable
                // method found by reflection. On failure the exception is thrown and the new
                // wrapper is not recorded.
                Method m = traversal.lastTcellResponseWrapper.getClass().getMethod("disable");
                m.invoke(traversal.lastTcellResponseWrapper);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                throw new Exception("Failed to disable outer response wrapper of class " +
                        traversal.lastTcellResponseWrapper.getClass().getName(), e);
            }
        }
        traversal.lastTcellResponseWrapper = responseWrapper;
    }

    /**
     * Returns the wrapper if the current filterOrClass is the last wrappering filter / servlet in the chain. It resets the service chain traversal and the wrapper.
     */
    public Object clearIfLast(String key, Object currentFilterOrClass) {
        FilterChainTraversal traversal = getTraversal(key);
        // A non-null result needs either the same object that started the chain, or, when every
        // servlet may be wrapped, any servlet. Otherwise null is returned and the traversal is
        // kept.
        if (!(traversal.firstFilterOrServlet == currentFilterOrClass) &&
                (onlyInjectBeforeOutermostFilterOrServlet || !isServletClass(currentFilterOrClass)))
            return null;
        Object responseWrapper = traversal.lastTcellResponseWrapper;
        // Clearing lets the next chain on this thread start again as "first" in
        // shouldWrapResponse.
        traversal.clear();
        return responseWrapper;
    }

    /**
     * clear() resets all three fields together, so a traversal never keeps part of a finished
     * chain.
     */
    static class FilterChainTraversal {
        Object firstFilterOrServlet;
        InsertionPoint previousWrapperInsertion;
        Object lastTcellResponseWrapper;
        public void clear() {
            firstFilterOrServlet = null; previousWrapperInsertion = null; lastTcellResponseWrapper = null;
        }
    }

    static class InsertionPoint {
        public final boolean isServlet;
        public final String className;
        public InsertionPoint(boolean isServlet, String cls) {
            this.isServlet = isServlet; this.className = cls;
        }
    }
}

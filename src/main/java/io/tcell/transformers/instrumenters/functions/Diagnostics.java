package io.tcell.transformers.instrumenters.functions;

import io.tcell.AgentBackend;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Class :
 * <p>
 * The Class provides method to help diagnose specific issues such as
 * little returned content flagged as not-html.
 * <p>
 */
public class Diagnostics {

    private final AtomicInteger disabledContentSampleCount = new AtomicInteger();
    /**
     * Tree of processor keys. Each value is the map of that node's children.
     */
    private final Map<ProcessorKey, Map<ProcessorKey, ?>> requestProcessingRoots =
            new ConcurrentHashMap<ProcessorKey, Map<ProcessorKey, ?>>();
    private final Map<String, String> disabledContentTypes = new ConcurrentHashMap<String, String>();

    private final AgentBackend agentBackend;

    /**
     * At most one thread at a time is the request-handling thread. It is claimed by
     * compare-and-set and released only by the same thread in done().
     */
    private final AtomicReference<Thread> activeThread = new AtomicReference<Thread>();

    private final AtomicReference<Map<ProcessorKey, Map<ProcessorKey, ?>>> lastProcessorBranch =
            new AtomicReference<Map<ProcessorKey, Map<ProcessorKey, ?>>>();
    private final AtomicBoolean changed = new AtomicBoolean();


    public Diagnostics(AgentBackend agentBackend) {
        this.agentBackend = agentBackend;
    }

    /**
     * If there's no active thread, tries to make this the request-handling thread
     */

    public void tryToBecomeActive() {
        // Does nothing if another thread already holds the slot.
        activeThread.compareAndSet(null, Thread.currentThread());
    }

    /**
     * Is the current thread the request-handling thread?
     */
    public boolean isActive() {
        return Thread.currentThread() == activeThread.get();
    }

    /**
     * Get an instance to be injected into the request scope.
     * For simplicity, we use the methods on this class as an instance.
     */
    public Object getDiagnosticsInstance() {
        return this;
    }


    /**
     * Called the first time we disable JSAgent injection for certain type of content
     */
    public void jsagentInjectionDisabledByContentType(String contentType) {
        // The map is used as a set, so each content type is written to diagnostics once.
        if (disabledContentTypes.putIfAbsent(contentType, contentType) == null) {
            agentBackend.writeDiagnostics("JSAgent injection disabled for content type: " + contentType);
        }
    }

    /**
     * Called when JSAgent injection is skipped; dumps a sample of the response's content
     * together with a stack trace.
     */
    public void jsagentInjectionDisabledContentSample(String requestUrl, String characterEncoding, Integer contentLength,
                                                      String resetDiagnostics, byte[] sample) {
        // Only print out the first 100 samples and every 1000th after that
        int count = disabledContentSampleCount.getAndIncrement();
        // getAndIncrement gives each call its own count. Counts 0-99 are logged, 100-999 are
        // skipped, then 1000, 2000 and so on are logged.
        if (count < 100 || count % 1000 == 0) {
            StringWriter w = new StringWriter();
            // The exception only captures the current stack and is never thrown.
            new Exception("Stack Trace").printStackTrace(new PrintWriter(w));
            String stackTrace = w.toString();
            // The sample is decoded with the platform default charset. characterEncoding is only
            // printed.
            agentBackend.writeDiagnostics(
                    String.format("Request URL: %s - %s\n%s\nJSAgent response contents sample (%s, length %s):\n%s",
                            requestUrl, resetDiagnostics, stackTrace,
                            characterEncoding, contentLength, new String(sample)));

        }
    }


    /**
     * Called at the end of a request
     */
    public void done() {
        // Clears the branch so the next request's first traversal starts at the roots.
        lastProcessorBranch.set(null);
        boolean wasChanged = changed.get();
        changed.set(false);
        // The tree is logged only when this request added a new node.
        if (wasChanged) {
            logProcessingTree();
        }
        activeThread.compareAndSet(Thread.currentThread(), null);
    }

    /**
     * Records a processor operating on the request as a child of the previously recorded
     * processor, building a tree of request processing stacks. A new branch marks the
     * tree as changed so it is logged when the request is done.
     */
    public void traverseRequestStack(Class processorClass, Class responseClass, String requestUri) {
        // ** NOT THREAD SAFE **

        Map<ProcessorKey, Map<ProcessorKey, ?>> descendentMap = (lastProcessorBranch.get() == null) ?
                requestProcessingRoots : lastProcessorBranch.get();

        // Nodes match on processor and response class names only. requestUri is kept for printing,
        // so the URI of the request that created a node is the one logged.
        ProcessorKey key = new ProcessorKey(processorClass.getName(), responseClass.getName(), requestUri);
        Map<ProcessorKey, Map<ProcessorKey, ?>> nextDescendents =
                (Map<ProcessorKey, Map<ProcessorKey, ?>>) descendentMap.get(key);
        if (nextDescendents == null) {
            changed.set(true);
            nextDescendents = new ConcurrentHashMap<ProcessorKey, Map<ProcessorKey, ?>>();
            descendentMap.put(key, nextDescendents);
        }

        // The next call descends one level below this node.
        lastProcessorBranch.set(nextDescendents);
    }

    /**
     * Traverses the tree depth first, appending one line per processor with its depth,
     * and its response class when it differs from the parent's.
     */
    private void depthFirstPrint(int levelNum, String lastResponseClassName,
                                 Map<ProcessorKey, Map<ProcessorKey, ?>> map, StringBuilder sb) {
        for (Map.Entry<ProcessorKey, Map<ProcessorKey, ?>> e : map.entrySet()) {
            sb.append(levelNum).append("\t").append(e.getKey().processorClassName);
            // A child whose response class equals its parent's prints only depth and processor,
            // e.g. "2\tSomeFilter".
            if (!e.getKey().responseClassName.equals(lastResponseClassName))
                sb.append("\t").append(e.getKey().responseClassName);
            if (e.getKey().requestUri != null)
                sb.append("\t").append(e.getKey().requestUri);
            sb.append("\n");
            depthFirstPrint(levelNum + 1, e.getKey().responseClassName,
                    (Map<ProcessorKey, Map<ProcessorKey, ?>>) e.getValue(), sb);
        }
    }

    private void logProcessingTree() {
        StringBuilder sb = new StringBuilder();
        sb.append("Request processing stacks:\n");
        // Depth starts at 1. A null parent class means every root prints its response class.
        depthFirstPrint(1, null, requestProcessingRoots, sb);
        sb.append("\n");
        agentBackend.writeDiagnostics(sb.toString());
    }

    static class ProcessorKey {
        public final String processorClassName;
        public final String responseClassName;
        public final String requestUri;

        public ProcessorKey(String processorClassName, String responseClassName, String requestUri) {
            this.processorClassName = processorClassName;
            this.responseClassName = responseClassName;
            this.requestUri = requestUri;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ProcessorKey that = (ProcessorKey) o;

            if (processorClassName != null ?
                    !processorClassName.equals(that.processorClassName) :
                    that.processorClassName != null)
                return false;
            return responseClassName != null ?
                    responseClassName.equals(that.responseClassName) :
                    that.responseClassName == null;
        }

        @Override
        public int hashCode() {
            int result = (processorClassName != null ? processorClassName.hashCode() : 0);
            result = 31 * result + (responseClassName != null ? responseClassName.hashCode() : 0);
            return result;
        }
    } // class ProcessorKey
}

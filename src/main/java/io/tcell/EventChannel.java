/*
 * Gives every copy of this class, whichever class loader defined it, the same bounded event queue
 * and exception listener by deferring to the copy defined by the system class loader. getQueue
 * lazily adopts that copy's queue through reflection. reportException forwards to that copy, where
 * the registered listener receives the report.
 */
package io.tcell;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

public class EventChannel {

    /* eventQueue should only be directly accessed by getQueue() */
    static AtomicReference<BlockingQueue<Object>> eventQueue = new AtomicReference<>();
    static volatile ExceptionListener exceptionListener;

    public static BlockingQueue<Object> getQueue() {
        if(eventQueue.get() == null) {
            /* value is null, try to pull from system ClassLoader */
            Class sysClass;
            try {
                // When this is the system-loaded copy, sysClass is this very class, so the
                // reflective field read below is eventQueue itself.
                sysClass = Class.forName(EventChannel.class.getName(), true, ClassLoader.getSystemClassLoader());
                // The field is package-private, and another loader's copy is in another runtime
                // package, so it is made accessible first.
                java.lang.reflect.Field queueField = sysClass.getDeclaredField("eventQueue");
                queueField.setAccessible(true);
                AtomicReference<BlockingQueue<Object>> systemQueue = (AtomicReference<BlockingQueue<Object>>)queueField.get(null);
                // compareAndSet makes racing threads from any loader agree on one queue, and each
                // thread then copies whichever queue won.
                if(systemQueue.get() == null) {
                    /* not set in system CL, create it there */
                    systemQueue.compareAndSet(null, new LinkedBlockingQueue<>(1000));
                }
                /* use global anyway */
                eventQueue.set(systemQueue.get());
            } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException x) {
                x.printStackTrace();
                /* no shared queue: this copy keeps its own */
                eventQueue.compareAndSet(null, new LinkedBlockingQueue<>(1000));
            }
        }
        return eventQueue.get();
    }

    static void addEvent(Object sensorEvent) {
        // offer does not block. Once 1000 events are waiting, new events are dropped without
        // notice.
        getQueue().offer(sensorEvent);
    }

    public static void reportException(Exception e) {
        Throwable cause = e.getCause();
        reportException(e.getMessage(), e.getStackTrace(), cause == null ? null : cause.getMessage(), cause == null ? null : cause.getStackTrace());
    }

    public static void reportException(String message, StackTraceElement[] stackTrace, String causeMessage, StackTraceElement[] causeTrace) {
        // The parameters are JDK types, which all loaders share, so the same method signature
        // resolves in the system-loaded copy.
        if(!ClassLoader.getSystemClassLoader().equals(EventChannel.class.getClassLoader())){
            try {
                Class.forName(EventChannel.class.getName(), true, ClassLoader.getSystemClassLoader())
                        .getMethod("reportException", String.class, StackTraceElement[].class, String.class, StackTraceElement[].class)
                        .invoke(null, message, stackTrace, causeMessage, causeTrace);
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException | ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            // Read once into a local so a concurrent setExceptionListener cannot null it between
            // the check and the call. With no listener the report is dropped.
            ExceptionListener l = exceptionListener;
            if (l != null) {
                l.exceptionThrown(message, stackTrace, causeMessage, causeTrace);
            }
        }
    }

    public static void setExceptionListener(ExceptionListener l) {
        exceptionListener = l;
    }

    public interface ExceptionListener {
        /* callback for logging asynchronous exceptions outside of agent */
        void exceptionThrown(String message, StackTraceElement[] stackTrace, String causeMessage, StackTraceElement[] causeTrace);
    }

}

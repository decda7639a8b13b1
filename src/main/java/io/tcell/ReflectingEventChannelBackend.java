/*
 * Moves events through a blocking queue and rebuilds queued items into timestamped messages.
 * internalDispatch wraps a message with the current time in milliseconds and offers it to the
 * queue. poll accepts either an already wrapped item or a three-element array of creation time,
 * class name and constructor arguments. For the array form it builds the object reflectively,
 * reusing constructors cached by class name and argument count, and wraps AppSensorEvent results
 * in AppSensorPack. Anything else is logged, and null is returned.
 */
package io.tcell;

import io.tcell.events.AppSensorEvent;
import io.tcell.sensors.AppSensorPack;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class ReflectingEventChannelBackend implements EventChannelBackend {

    private static final Logger logger = Logger.getLogger(ReflectingEventChannelBackend.class);

    private final BlockingQueue<Object> queue;
    /**
     * Keyed as class name, colon, argument count, e.g. "x.Y:2"; only the parameter count is
     * matched, so the first public constructor with that count is cached.
     */
    private final HashMap<String, Constructor<?>> constructors;

    public ReflectingEventChannelBackend(BlockingQueue<Object> eventQueue) {
        queue = eventQueue;
        constructors = new HashMap<>();
    }

    @Override
    public void internalDispatch(Object message) {
        // offer does not block, and returns false when a bounded queue is full; that result is
        // ignored here.
        queue.offer(new Timestamped<Object>(System.currentTimeMillis(), message));
    }

    @Override
    @SuppressWarnings("unchecked")
    public Timestamped<Object> poll(long timeout, TimeUnit timeUnit) throws InterruptedException {
        // A timeout yields null, which reaches the final return without logging.
        Object data = this.queue.poll(timeout, timeUnit);
        if (data instanceof Timestamped) {
            return (Timestamped<Object>) data;
        }

        if (data instanceof Object[]) {
            Object[] arr = (Object[]) data;
            if (arr.length == 3) {
                String className = null;
                try {
                    // A wrong element type throws ClassCastException, caught and logged below.
                    Long creationTime = (Long) arr[0];
                    className = (String) arr[1];
                    Object[] args = (Object[]) arr[2];
                    String key = className + ":" + args.length;
                    Constructor<?> c = constructors.get(key);
                    if (c == null) {
                        for (Constructor<?> co : Class.forName(className).getConstructors()) {
                            if (args.length == co.getParameterTypes().length) {
                                constructors.put(key, co);
                                c = co;
                                break;
                            }
                        }
                        if (c == null) {
                            // Thrown so the shared catch logs it like any other decode failure.
                            throw new Exception(String.format("No constructor for class %s with %s arguments", className, args.length));
                        }
                    }
                    Object event = c.newInstance(args);
                    if (event instanceof AppSensorEvent) {
                        event = new AppSensorPack((AppSensorEvent) event);
                    }
                    return new Timestamped<Object>(creationTime, event);
                } catch (Exception e) {
                    // className is still null here if reading the second element failed.
                    logger.error("Failed to decode message of class " + className, e);
                }
            } else {
                logger.error("Unexpected array of length " + arr.length + " on decoder queue.");
            }
        } else if (data != null) {
            logger.error("Unexpected object of type " + data.getClass().getName() + " on decoder queue.");
        }
        return null;
    }

}

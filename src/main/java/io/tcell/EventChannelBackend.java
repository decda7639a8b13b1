/*
 * Declares dispatch of an object and timed polling for timestamped events.
 */
package io.tcell;

import java.util.concurrent.TimeUnit;

public interface EventChannelBackend {

    void internalDispatch(Object obj);

    Timestamped poll(long timeout, TimeUnit unit) throws InterruptedException;

}

/*
 * Lets exactly one caller perform a one-time load while the others wait for it. The first call
 * wins the shared latch and gets a Runnable to release it; every later call blocks until that
 * Runnable has run, then returns null.
 */
package io.tcell;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class NativeLibraryLoadedTracker implements Callable<Runnable> {

    private final static AtomicReference<CountDownLatch> loadTracker = new AtomicReference<CountDownLatch>(null);

    public Runnable call() throws Exception {
        final CountDownLatch latch = new CountDownLatch(1);

        // compareAndSet picks one winner even under concurrent calls; a losing thread's fresh
        // latch is simply discarded.
        if (loadTracker.compareAndSet(null, latch)) {
            return new Runnable() {
                public void run() {
                    latch.countDown();
                }
            };
        } else {
            loadTracker.get().await();
            return null;
        }
    }
}

/*
 * One-shot flush signal: awaitFlush blocks until signalFlushDone is called or the timeout passes,
 * and returns false on timeout; once signalled, it stays open for later waits.
 */
package app.jalmetra.html5.savesync;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class OpfsFlushController {
    private final CountDownLatch latch = new CountDownLatch(1);

    public final void signalFlushDone() {
        this.latch.countDown();
    }

    public final boolean awaitFlush(long timeoutMillis) throws InterruptedException {
        return this.latch.await(timeoutMillis, TimeUnit.MILLISECONDS);
    }
}

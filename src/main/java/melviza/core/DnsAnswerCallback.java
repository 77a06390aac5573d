/*
 * Passes a single Android DnsResolver outcome on to an ExchangeContext. A raw answer goes to
 * rawSuccess, and any error is reported as ETIMEDOUT. A shared done flag lets only the first
 * outcome through, while every call still counts the latch down.
 */
package melviza.core;

import android.net.DnsResolver;
import android.system.OsConstants;

import io.nekohasekai.libbox.ExchangeContext;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DnsAnswerCallback implements DnsResolver.Callback {
    public final ExchangeContext context;

    public final CountDownLatch latch;

    /**
     * Shared with the caller, so compareAndSet lets the first of answer or error win and drops the
     * later one.
     */
    public final AtomicBoolean done;

    public DnsAnswerCallback(AtomicBoolean done, ExchangeContext cont, CountDownLatch latch) {
        this.done = done;
        this.context = cont;
        this.latch = latch;
    }

    public final void onAnswer(Object answer, int i) {
        // The answer is cast to raw bytes, and the second argument is not consulted.
        byte[] answer2 = (byte[]) answer;
        try {
            if (done.compareAndSet(false, true)) {
                this.context.rawSuccess(answer2);
            }
        } finally {
            // Runs in finally so a waiting thread is released even if rawSuccess throws.
            this.latch.countDown();
        }
    }

    public final void onError(DnsResolver.DnsException error) {
        try {
            if (done.compareAndSet(false, true)) {
                this.context.errnoCode(OsConstants.ETIMEDOUT);
            }
        } finally {
            this.latch.countDown();
        }
    }
}

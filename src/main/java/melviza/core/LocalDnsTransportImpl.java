/*
 * Answers each libbox DNS query by sending the raw message through Android's DnsResolver on the
 * network the service waits for. The calling thread then blocks until an answer, a cancel or a
 * ten-second timeout. With no network, the context gets ENETUNREACH. On timeout, the query is
 * cancelled and ETIMEDOUT is reported.
 */
package melviza.core;

import android.net.DnsResolver;
import android.net.Network;
import android.os.CancellationSignal;
import android.system.OsConstants;

import cc.melviza.app.singbox.SingBoxVpnService;

import io.nekohasekai.libbox.ExchangeContext;
import io.nekohasekai.libbox.LocalDNSTransport;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Sends libbox's DNS queries through Android's resolver on the uplink network. */
public final class LocalDnsTransportImpl implements LocalDNSTransport {
    public final SingBoxVpnService service;

    public LocalDnsTransportImpl(SingBoxVpnService service) {
        this.service = service;
    }

    @Override
    public void exchange(ExchangeContext ctx, byte[] message) throws InterruptedException {
        final Network network = SingBoxVpnService.awaitNetwork(service);
        if (network == null) {
            ctx.errnoCode(OsConstants.ENETUNREACH);
            return;
        }
        final CancellationSignal signal = new CancellationSignal();
        // A cancel from libbox cancels the query.
        ctx.onCancel(new ObjectWrapper(signal));
        final AtomicBoolean done = new AtomicBoolean(false);
        final CountDownLatch latch = new CountDownLatch(1);
        DnsResolver.getInstance().rawQuery(network, message, DnsResolver.FLAG_EMPTY, service.cachedExecutor,
                signal, new DnsAnswerCallback(done, ctx, latch));
        // The same done flag is handed to DnsAnswerCallback, so compareAndSet lets the timeout
        // path report only while that flag is still false.
        if (!latch.await(10, TimeUnit.SECONDS) && done.compareAndSet(false, true)) {
            signal.cancel();
            ctx.errnoCode(OsConstants.ETIMEDOUT);
        }
    }
}

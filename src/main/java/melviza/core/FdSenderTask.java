package melviza.core;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import cc.melviza.app.tunnel.MelvizaTunnelService;

import java.io.FileDescriptor;

/**
 * Hands the TUN fd to tun2socks over its unix socket. tun2socks listens only some time after it
 * starts, so the connect is tried up to maxTries times with a doubling wait; an interrupt (stop or
 * a newer sender) ends it quietly.
 */
public final class FdSenderTask implements Runnable {
    public final MelvizaTunnelService service;
    public final String sockPath;
    public final FileDescriptor tunFd;
    public final int maxTries;

    public FdSenderTask(MelvizaTunnelService service, String sockPath, FileDescriptor tunFd, int maxTries) {
        this.service = service;
        this.sockPath = sockPath;
        this.tunFd = tunFd;
        this.maxTries = maxTries;
    }

    @Override
    public final void run() {
        // Read once, so the error report names the backend the send began for.
        BackendType backend = service.backend;
        for (int i = 0; i < maxTries; i++) {
            try {
                // The wait comes before each try, the first one included: 100, 200, 400, 800 ms.
                // With maxTries 5 the waits sum to 3100 ms.
                Thread.sleep(100L << i);
            } catch (InterruptedException e) {
                // An interrupt ends the task with no error report.
                return;
            }
            // A new socket for each try. The finally closes it after a success too.
            LocalSocket socket = new LocalSocket();
            try {
                socket.connect(new LocalSocketAddress(sockPath, LocalSocketAddress.Namespace.FILESYSTEM));
                // The fd travels with the next write, so one byte must be written.
                socket.setFileDescriptorsForSend(new FileDescriptor[]{tunFd});
                socket.getOutputStream().write(42);
                Log.i("MelvizaTunnel", "TUN fd sent to tun2socks (attempt " + (i + 1) + ")");
                return;
            } catch (Exception e) {
                Log.w("MelvizaTunnel", "sendFd attempt " + (i + 1) + " failed: " + e.getMessage());
            } finally {
                // Close failures are ignored so they cannot end the retries.
                try { socket.close(); } catch (Exception ignored) {}
            }
        }
        // Reached only when every try failed. A maxTries of 0 comes straight here.
        if (!Thread.currentThread().isInterrupted()) {
            service.reportError(backend, "could not hand the TUN fd to tun2socks", null);
        }
    }
}

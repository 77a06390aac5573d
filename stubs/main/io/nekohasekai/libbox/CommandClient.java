// Stand-in for the sing-box engine binding (libbox): the status client. Once connected to the started
// command server it reports the box's speeds and totals to its handler every interval, until
// disconnected or the server closes.
package io.nekohasekai.libbox;

import java.io.IOException;

public final class CommandClient {
    private final CommandClientHandler handler;
    private final long intervalMillis;
    private volatile Thread reporter;

    public CommandClient(CommandClientHandler handler, long statusIntervalMillis) {
        this.handler = handler;
        this.intervalMillis = statusIntervalMillis;
    }

    public void connect() throws IOException {
        CommandServer server = CommandServer.started;
        if (server == null) throw new IOException("command server is not running");
        Thread t = new Thread(() -> {
            long lastUp = server.uplinkTotal, lastDown = server.downlinkTotal;
            try {
                while (reporter == Thread.currentThread() && CommandServer.started == server) {
                    Thread.sleep(intervalMillis);
                    long up = server.uplinkTotal, down = server.downlinkTotal;
                    handler.writeStatus(new StatusMessage((up - lastUp) * 1000 / intervalMillis,
                            (down - lastDown) * 1000 / intervalMillis, up, down));
                    lastUp = up;
                    lastDown = down;
                }
            } catch (InterruptedException ignored) {
            }
        }, "libbox-status");
        t.setDaemon(true);
        reporter = t;
        t.start();
    }

    public void disconnect() {
        Thread t = reporter;
        reporter = null;
        if (t != null) t.interrupt();
    }
}

package melviza.core;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import cc.melviza.app.singbox.SingBoxVpnService;

import io.nekohasekai.libbox.CommandClient;
import io.nekohasekai.libbox.CommandClientHandler;
import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.StatusMessage;

/**
 * Runs on the service's serial executor: mode 1 starts the box (libbox setup, command server, config,
 * status client), mode 0 reloads the running one with a new config. As the status client's handler
 * it passes traffic to the channel as message 3.
 */
public final class StartBoxTask implements Runnable, CommandClientHandler {
    public final int generation;
    public final SingBoxVpnService service;
    public final String config;
    public final int mode;

    public StartBoxTask(int generation, SingBoxVpnService service, String config, int mode) {
        this.generation = generation;
        this.service = service;
        this.config = config;
        this.mode = mode;
    }

    @Override
    public final void run() {
        final SingBoxVpnService s = service;
        // A newer start or a stop came after this one was queued.
        if (generation != s.generation) return;
        try {
            if (mode == 0) {
                // Mode 0 uses the commandServer stored by an earlier mode-1 run.
                s.commandServer.startOrReloadService(config);
                return;
            }
            s.setupLibbox();
            final CommandServer server = new CommandServer(s, s);
            server.start();
            // Stored only after start() succeeds, so a failed start leaves the field as it was.
            s.commandServer = server;
            server.startOrReloadService(config);
            final CommandClient client = new CommandClient(this, 1000L);
            s.commandClient = client;
            // Handed to the cached executor so the serial executor is free for the next queued
            // task.
            s.cachedExecutor.execute(new TaskRunner(23, client));
        } catch (Exception e) {
            // A failure from a superseded start is dropped, so it can't stop a newer box.
            if (generation != s.generation) return;
            ChannelLog.logError("start failed: ", e.getMessage(), "SingBoxVpnService");
            s.stopBox("start failed");
            // String.valueOf turns a null message into "null" instead of passing null on.
            s.updateState(SingBoxVpnService.STATE_DISCONNECTED, String.valueOf(e.getMessage()));
        }
    }

    /** While paused (app in the background) only every 10th report is sent. */
    @Override
    public final void writeStatus(StatusMessage status) {
        final SingBoxVpnService s = service;
        // While paused, reports 1 to 9 are dropped and the 10th is sent. When not paused, the
        // counter is not incremented, every report is sent and the count resets.
        if (s.paused && ++s.counter < 10) return;
        s.counter = 0;
        // Read once into a local, so the check and the send use the same Messenger.
        final Messenger client = s.clientMessenger;
        if (client == null) return;
        final Message msg = Message.obtain(null, 3);
        final Bundle data = new Bundle();
        data.putLong("up", status.getUplink());
        data.putLong("down", status.getDownlink());
        data.putLong("totalUp", status.getUplinkTotal());
        data.putLong("totalDown", status.getDownlinkTotal());
        msg.setData(data);
        try {
            client.send(msg);
        } catch (RemoteException e) {
            // A dead client is dropped, and no status is sent until a new Messenger is set.
            s.clientMessenger = null;
        }
    }
}

// Stand-in for the sing-box engine binding (libbox): the command server that runs a config. Running
// reads the config (an unreadable one throws) and, for its tun inbound, calls the platform's openTun;
// nothing is proxied. A status client in this process connects to the started server.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CommandServer {
    static volatile CommandServer started;

    private final PlatformInterface platform;

    /** Bytes the running box carried (the stand-in carries none itself); the status client reads them. */
    public volatile long uplinkTotal, downlinkTotal;

    public volatile boolean serviceRunning;

    public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.platform = platform;
    }

    public void start() {
        if (Libbox.options == null) throw new IllegalStateException("libbox is not set up");
        started = this;
    }

    /** Runs the config, replacing a running one (a reload). */
    public void startOrReloadService(String config) throws Exception {
        JSONObject root = new JSONObject(config);
        closeService();
        JSONArray inbounds = root.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject in = inbounds.getJSONObject(i);
            if ("tun".equals(in.optString("type"))) platform.openTun(new TunOptions(in));
        }
        serviceRunning = true;
    }

    public void closeService() {
        serviceRunning = false;
    }

    public void close() {
        closeService();
        if (started == this) started = null;
    }
}

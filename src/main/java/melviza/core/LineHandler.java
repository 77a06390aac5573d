package melviza.core;

import android.util.Log;

import cc.melviza.app.tunnel.MelvizaTunnelService;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Reads one stdout line of a child process, chosen by kind: 0 logs tun2socks' output, 1 parses a
 * core's output. A core prints one command per line, words split by spaces:
 * {@code AUTH <user> <password>} and {@code DNSGW <address>} (optional, before the port),
 * {@code PORT <local SOCKS5 port>} (once, when it listens), {@code TRAFFIC <tx bytes> <rx bytes>}
 * (totals so far). Any other line is logged.
 */
public final class LineHandler implements Function1<String, Unit> {
    /**
     * 0 only logs and 1 parses core commands; any other value makes invoke do nothing.
     */
    public final int kind;
    public BackendType core;
    public ParseCursor port;
    public MelvizaTunnelService service;
    public BooleanRef tunnelRequested;
    public ArrayList dnsServers;
    public boolean killSwitch;
    public boolean blockLan;
    public List excludedRoutes;

    /**
     * Leaves the parsing fields null, so kind 1 needs the other constructor.
     */
    public LineHandler(int kind) {
        this.kind = kind;
    }

    public LineHandler(BackendType core, ParseCursor port, MelvizaTunnelService service, BooleanRef tunnelRequested, ArrayList dnsServers, boolean killSwitch, boolean blockLan, List excludedRoutes) {
        this.kind = 1;
        this.core = core;
        this.port = port;
        this.service = service;
        this.tunnelRequested = tunnelRequested;
        this.dnsServers = dnsServers;
        this.killSwitch = killSwitch;
        this.blockLan = blockLan;
        this.excludedRoutes = excludedRoutes;
    }

    @Override
    public final Unit invoke(String line) {
        switch (this.kind) {
            case 0:
                Log.i("MelvizaTunnel", "tun2socks: " + line);
                return Unit.INSTANCE;
            case 1:
                // Trimming first keeps leading spaces from making an empty first word: "  PORT
                // 1080 " splits to [PORT, 1080]. An empty line gives one empty word and is logged.
                if (!handleCoreLine(line.trim().split(" +"))) {
                    // Unrecognised and malformed lines are logged as received, untrimmed.
                    Log.i("MelvizaTunnel", MelvizaTunnelService.libraryNameOf(core) + ": " + line);
                }
                return Unit.INSTANCE;
            default:
                return Unit.INSTANCE;
        }
    }

    /** Returns false for a line that is not one of the commands, or is malformed. */
    private boolean handleCoreLine(String[] words) {
        try {
            // Word counts must match exactly; "PORT 1080 x" is not a command and is logged.
            if (words[0].equals("PORT") && words.length == 2) {
                // A non-numeric port throws NumberFormatException, which is caught below, and the
                // line is then logged.
                int p = Integer.parseInt(words[1]);
                // Only the first port line sets the tunnel up.
                if (tunnelRequested.element) return false;
                // No range check: any int, even 0 or 99999, goes on to setupTunnel.
                port.element = p;
                // Any later PORT line is then logged instead of starting a second tunnel.
                tunnelRequested.element = true;
                Log.i("MelvizaTunnel", core.name() + " listening on SOCKS5 port " + p);
                service.setupTunnel(core, p, dnsServers, killSwitch, blockLan, excludedRoutes);
                return true;
            }
            // AUTH and DNSGW only store values on the service and start nothing.
            if (words[0].equals("AUTH") && words.length == 3) {
                // A user or password containing a space splits into extra words, so the line is
                // rejected.
                service.username = words[1];
                service.password = words[2];
                return true;
            }
            if (words[0].equals("DNSGW") && words.length == 2) {
                service.dnsGateway = words[1];
                return true;
            }
            if (words[0].equals("TRAFFIC") && words.length == 3) {
                // Both numbers are parsed before either is stored, so a bad number leaves the old
                // totals in place.
                long tx = Long.parseLong(words[1]);
                long rx = Long.parseLong(words[2]);
                // These totals are static, so the last core to report overwrites the values of the
                // others.
                MelvizaTunnelService.txBytes = tx;
                MelvizaTunnelService.rxBytes = rx;
                // Any core other than HY2 and NAIVE gets the Mieru callback.
                Function2 cb = core == BackendType.HY2 ? MelvizaTunnelService.hy2TrafficCallback
                        : core == BackendType.NAIVE ? MelvizaTunnelService.naiveTrafficCallback
                        : MelvizaTunnelService.mieruTrafficCallback;
                // A callback that is not set is skipped; the totals are still stored.
                if (cb != null) cb.invoke(tx, rx);
                return true;
            }
        } catch (NumberFormatException e) {
            // Only number parse failures are caught; any other exception leaves invoke.
            return false;
        }
        return false;
    }
}

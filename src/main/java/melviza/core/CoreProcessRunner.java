/*
 * Launches the native tunnel core chosen by the backend type as a child process and watches it
 * until its stdout ends. The runner builds the argument list, starts the process and stores it on
 * the service. It drains stderr on a separate thread and feeds each stdout line to a LineHandler
 * along with the DNS, kill-switch, LAN and route settings. When stdout closes, it checks the
 * service's running flag for this core. If the core never became ready, no teardown was requested
 * and the service still uses this backend, the runner respawns itself under a new generation
 * number. After three failed respawns, or in any other case, it reports an error to the service.
 */
package melviza.core;

import android.util.Log;

import cc.melviza.app.tunnel.MelvizaTunnelService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class CoreProcessRunner implements Runnable {
    public final MelvizaTunnelService $this_spawnCore;

    public final List $excludedRoutes;

    public final BackendType $core;

    public final String $serverName;

    /**
     * Generation this runner was started under. A respawn goes ahead only while the service's
     * generation counter still equals this value.
     */
    public final int $thisGeneration;

    public final boolean $killSwitch;

    public final String $configUrl;

    public final boolean $blockLan;

    public final ArrayList $dnsServers;

    public final String $dohUrl;

    public final String $aclRules;

    public final String $dohServerIp;

    @Override
    public final void run() {
        MelvizaTunnelService this_spawnCore = $this_spawnCore;
        BackendType core = $core;
        try {
            // Directory where the app's packaged native .so binaries are installed; the core is
            // run straight from there.
            String nativeLibraryDir = this_spawnCore.getApplicationInfo().nativeLibraryDir;
            // hysteria2 is the default core binary
            String libraryName = "libhysteria2.so";
            // NAIVE picks naive and MIERU picks mieru; every other backend, including NONE, runs
            // hysteria2.
            if (core == BackendType.NAIVE) {
                libraryName = "libnaive.so";
            } else if (core == BackendType.MIERU) {
                libraryName = "libmieru.so";
            }

            String libpath = new File(nativeLibraryDir, libraryName).getAbsolutePath();
            Log.i("MelvizaTunnel", "Starting " + MelvizaTunnelService.libraryNameOf(core) + ": " + libpath + ", dohConfigured=" + ($dohUrl.length() > 0));
            // Arguments are positional: binary, config URL, DoH URL, DoH server IP, then ACL
            // rules only when non-empty. Empty strings hold the DoH slots, so the child always
            // gets 4 or 5 arguments.
            ArrayList arrayList2 = ListUtil.toArrayList(new String[]{libpath, $configUrl});
            if ($dohUrl.length() > 0) {
                arrayList2.add($dohUrl);
                arrayList2.add($dohServerIp);
            } else {
                arrayList2.add("");
                arrayList2.add("");
            }
            if ($aclRules.length() > 0) {
                arrayList2.add($aclRules);
                Log.i("MelvizaTunnel", "ACL rules passed to " + MelvizaTunnelService.libraryNameOf(core) + " (" + $aclRules.length() + " chars)");
            }
            ProcessBuilder builder = new ProcessBuilder(arrayList2);
            // Stderr stays separate so its own thread can read it, instead of mixing it into the
            // stdout lines parsed below.
            builder.redirectErrorStream(false);
            Map<String, String> environment = builder.environment();
            // Points the child's TLS code at the system CA certificate directory.
            environment.put("SSL_CERT_DIR", "/system/etc/security/cacerts");
            this_spawnCore.backendProcess = builder.start();
            Log.i("MelvizaTunnel", MelvizaTunnelService.libraryNameOf(core) + " spawned: pid=" + MelvizaTunnelService.pidOf(this_spawnCore.backendProcess));
            Process backendProcess = this_spawnCore.backendProcess;
            if (backendProcess == null) {
                return;
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(backendProcess.getInputStream()));
            InputStream errorStream = backendProcess.getErrorStream();
            InputStreamReader inputStreamReader = new InputStreamReader(errorStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            // Draining stderr on its own thread keeps that pipe from filling up and blocking the
            // child while this thread reads stdout.
            MainThreadTask mainThreadTask = new MainThreadTask(7, bufferedReader, core);
            String str = "Melviza_Stderr_" + core.name();
            new Thread(mainThreadTask, str).start();
            ParseCursor parseCursor = new ParseCursor();
            parseCursor.element = -1;
            BooleanRef tunnelRequested = new BooleanRef();
            // Blocks until stdout reaches end of stream. Each line goes to the LineHandler, which
            // also gets the service, the shared cursor and the tunnelRequested flag.
            TomlStrings.forEachLine(br, new LineHandler(core, parseCursor, this_spawnCore, tunnelRequested, $dnsServers, $killSwitch, $blockLan, $excludedRoutes));
            Integer exitCode = null;
            try {
                // exitValue throws while the process is still running, which leaves exitCode null
                // in the log line below.
                exitCode = backendProcess.exitValue();
            } catch (Exception ignored) {
            }
            Log.w("MelvizaTunnel", MelvizaTunnelService.libraryNameOf(core) + " stdout EOF, exitCode=" + exitCode);
            boolean ready;
            // Any other backend counts as not ready.
            switch (core) {
                case HY2:
                    ready = MelvizaTunnelService.hy2Running;
                    break;
                case NAIVE:
                    ready = MelvizaTunnelService.naiveRunning;
                    break;
                case MIERU:
                    ready = MelvizaTunnelService.mieruRunning;
                    break;
                default:
                    ready = false;
                    break;
            }

            // A core that exits before reporting its port is respawned a few times
            if (!ready && !this_spawnCore.teardownRequested.get() && this_spawnCore.backend == core) {
                // The counter lives on the service and is not reset here, so failures add up
                // across respawns. For example, the fourth early death in a row gives up.
                int attempt = this_spawnCore.attemptCount.incrementAndGet();
                if (attempt > 3) {
                    Log.e("MelvizaTunnel", core.name() + " exceeded start retries (3) — giving up");
                } else {
                    Log.w("MelvizaTunnel", core.name() + " core died before PORT — respawn " + attempt + "/3");
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException ignored) {
                    }
                    // After the one-second pause, a changed generation means another start has
                    // taken over, so this runner quits without reporting an error.
                    if ($thisGeneration != this_spawnCore.generation.get()) {
                        return;
                    }
                    if (!this_spawnCore.teardownRequested.get() && this_spawnCore.backend == core) {
                        // Bumping the generation before spawning makes any older runner that is
                        // still waiting see a mismatch.
                        int nextGeneration = this_spawnCore.generation.incrementAndGet();
                        new Thread(new CoreProcessRunner(this_spawnCore, core, $dohUrl, $configUrl, $dohServerIp, $aclRules, nextGeneration, $serverName, $dnsServers, $killSwitch, $blockLan, $excludedRoutes)).start();
                        return;
                    }
                }
            }
            // Reached when the core had become ready, when retries ran out, or when a teardown or
            // backend change stopped the respawn.
            this_spawnCore.reportError(core, core.name() + " stdout ended (exit=" + exitCode + ")", null);

        } catch (Exception exception) {
            // Failures from starting the process or reading its output are logged and reported the
            // same way as a normal end of stdout.
            Log.e("MelvizaTunnel", MelvizaTunnelService.libraryNameOf(core) + " reader thread crashed", exception);
            this_spawnCore.reportError(core, core.name() + " reader error: " + exception.getMessage(), exception);
        }

    }

    public CoreProcessRunner(MelvizaTunnelService service, BackendType core, String dohUrl, String configUrl, String dohServerIp, String aclRules, int thisGeneration, String serverName, ArrayList dnsServers, boolean killSwitch, boolean blockLan, List excludedRoutes) {
        this.$this_spawnCore = service;
        this.$core = core;
        this.$dohUrl = dohUrl;
        this.$configUrl = configUrl;
        this.$dohServerIp = dohServerIp;
        this.$aclRules = aclRules;
        this.$thisGeneration = thisGeneration;
        this.$serverName = serverName;
        this.$dnsServers = dnsServers;
        this.$killSwitch = killSwitch;
        this.$blockLan = blockLan;
        this.$excludedRoutes = excludedRoutes;
    }
}

/*
 * Runs one action on target, chosen by id. Id 13 feeds a process's output to a line handler, 23
 * retries connecting a libbox status client, 24 shuts down a command server, and 25 stops the VPN
 * service. The target must have the type its id expects, or the cast throws ClassCastException.
 * Any other id does nothing.
 */
package melviza.core;

import android.util.Log;

import cc.melviza.app.singbox.SingBoxVpnService;

import io.nekohasekai.libbox.CommandClient;
import io.nekohasekai.libbox.CommandServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/** Runs one of several small tasks, chosen by id, on the given target. */
public final class TaskRunner implements Runnable {
    public final int id;
    public final Object target;

    public TaskRunner(int id, Object target) {
        this.id = id;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.id) {
            case 13: {
                var proc = (Process) this.target;
                try {
                    // Each line of the process's standard output goes to LineHandler(0). Any
                    // exception is dropped and the task simply ends.
                    TomlStrings.forEachLine(new BufferedReader(new InputStreamReader(proc.getInputStream())), new LineHandler(0));
                } catch (Exception e) {
                    /* IGNORED */
                }
                return;
            }
            case 23: {
                CommandClient client = (CommandClient) this.target;
                int i;
                // There are up to 10 attempts with 500 ms between them, about 5 seconds of waiting
                // in all. The logged attempt number starts at 0.
                for (i = 0; i < 10; i++) {
                    try {
                        client.connect();
                        Log.i("SingBoxVpnService", "status client connected (attempt " + i + ")");
                        return;
                    } catch (Exception e2) {
                        try {
                            Thread.sleep(500L);
                        } catch (InterruptedException interrupted) {
                            // An interrupt during the wait is rethrown unchecked and ends the
                            // retries, unlike connect failures, which are swallowed.
                            throw sneakyThrow(interrupted);
                        }
                    }
                }
                Log.w("SingBoxVpnService", "status client failed to connect");
                return;
            }
            case 24: {
                CommandServer server = (CommandServer) this.target;
                // closeService runs before close, and each has its own guard, so a failure in the
                // first still lets the second run. A null target is skipped.
                if (server != null) {
                    try {
                        server.closeService();
                    } catch (Exception e3) {
                        /* ignored */
                    }
                }
                if (server != null) {
                    try {
                        server.close();
                    } catch (Exception e4) {
                        /* ignored */
                    }
                }
                return;
            }
            case 25: {
                SingBoxVpnService service = (SingBoxVpnService) this.target;
                service.stopBox("serviceStop from libbox");
                service.stopSelf();
                return;
            }
            default:
                return;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception propagates unchanged.
        // The RuntimeException return type only lets callers write "throw".
        throw (T) thrown;
    }
}

// Stand-in for the native cores libhysteria2.so, libnaive.so and libmieru.so (installed by
// NativeLibs). Like a core it takes <config url> <doh url> <doh server ip> [acl rules] and checks
// its config url: one without a host ends it with an error before its port line. Then it serves a
// real local SOCKS5 port: each client is greeted with "no authentication" and what it sends is
// echoed, every byte counted. stdout: "args: ..." (logged by the app), "PORT <port>", then
// "TRAFFIC <tx> <rx>" every 500 ms. It exits on "STOP" on stdin, on the end of stdin, or when ended.
package standin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.atomic.AtomicLong;

public final class CoreStandIn {
    static final AtomicLong tx = new AtomicLong();
    static final AtomicLong rx = new AtomicLong();

    public static void main(String[] args) throws Exception {
        say("args: " + String.join(" | ", args));
        String host = null;
        try {
            host = new URI(args[0]).getHost();
        } catch (Exception ignored) {
        }
        if (host == null) {
            System.err.println("invalid config url: " + (args.length > 0 ? args[0] : ""));
            System.exit(2);
        }
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                Socket client = server.accept();
                daemon(() -> serve(client));
            }
        });
        say("PORT " + server.getLocalPort());
        daemon(() -> {
            while (true) {
                Thread.sleep(500);
                say("TRAFFIC " + tx.get() + " " + rx.get());
            }
        });
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("STOP")) {
        }
        System.exit(0);
    }

    static void serve(Socket client) throws Exception {
        try (client) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            // SOCKS5 greeting: version, number of methods, methods.
            in.read();
            int methods = in.read();
            tx.addAndGet(2 + in.readNBytes(methods).length);
            out.write(new byte[]{5, 0});
            rx.addAndGet(2);
            byte[] buf = new byte[8192];
            int n;
            // Everything after the greeting is echoed, the SOCKS5 request included; a SOCKS5
            // server answers the request with a reply before relaying.
            while ((n = in.read(buf)) > 0) {
                tx.addAndGet(n);
                out.write(buf, 0, n);
                rx.addAndGet(n);
            }
        }
    }

    static synchronized void say(String line) {
        System.out.println(line);
        System.out.flush();
    }

    interface Task {
        void run() throws Exception;
    }

    static void daemon(Task task) {
        Thread t = new Thread(() -> {
            try {
                task.run();
            } catch (Exception ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
    }
}

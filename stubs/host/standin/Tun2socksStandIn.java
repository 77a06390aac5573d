// Stand-in for libtun2socks.so (installed by NativeLibs). It takes tun2socks' arguments, listens on
// the unix socket --sock-path (relative to its working directory) and takes the TUN fd from the
// first connection: the JDK cannot receive SCM_RIGHTS, so the fd comes as the line
// "/proc/<pid>/fd/<n>" that ShadowLocalSocket sends in its place, and is opened from there. Then,
// as a flow would, it opens one SOCKS5 connection to --socks-server-addr and relays what it reads
// from the TUN. stdout lines are logged by the app. It runs until ended or until stdin ends.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public final class Tun2socksStandIn {

    public static void main(String[] args) throws Exception {
        Thread stdin = new Thread(() -> {
            try {
                while (System.in.read() >= 0) {
                }
            } catch (Exception ignored) {
            }
            System.exit(0);
        });
        stdin.setDaemon(true);
        stdin.start();
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            boolean hasValue = i + 1 < args.length && !args[i + 1].startsWith("--");
            opt.put(args[i], hasValue ? args[++i] : "");
        }
        Path sock = Path.of(opt.get("--sock-path"));
        Files.deleteIfExists(sock);
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(sock));
        say("listening on " + sock + ", SOCKS5 server " + opt.get("--socks-server-addr"));
        try (SocketChannel conn = server.accept()) {
            String fdPath = new BufferedReader(new InputStreamReader(Channels.newInputStream(conn))).readLine();
            RandomAccessFile tun = new RandomAccessFile(fdPath, "rw");
            say("TUN fd received: " + fdPath);
            String[] hostPort = opt.get("--socks-server-addr").split(":");
            Socket socks = new Socket(hostPort[0], Integer.parseInt(hostPort[1]));
            socks.getOutputStream().write(new byte[]{5, 1, 0});
            byte[] reply = socks.getInputStream().readNBytes(2);
            say("SOCKS5 server chose method " + reply[1]);
            byte[] buf = new byte[1500];
            int n;
            while ((n = tun.read(buf)) > 0) {
                socks.getOutputStream().write(buf, 0, n);
            }
        }
        stdin.join();
    }

    static void say(String line) {
        System.out.println(line);
        System.out.flush();
    }
}

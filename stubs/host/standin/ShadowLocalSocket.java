// Robolectric shadow of android.net.LocalSocket (tests only): connects to a filesystem unix socket
// through the JDK. The JDK cannot pass descriptors (SCM_RIGHTS), so each descriptor set for sending
// goes as the text line "/proc/<pid>/fd/<n>" ahead of the data; the receiver opens that path and
// gets the same file (see Tun2socksStandIn). Robolectric's data folders lie deeper than a device's:
// a path past the 107 bytes a unix socket address holds is reached through a short symlink.
package standin;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private SocketChannel channel;
    private FileDescriptor[] fds;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        // The namespace is ignored and the name is taken as a filesystem path; on Android an
        // address built from a name alone is in the abstract namespace.
        Path path = Path.of(endpoint.getName());
        Path link = null;
        if (endpoint.getName().length() > 100) {
            link = Path.of(System.getProperty("java.io.tmpdir"), "sock" + System.nanoTime());
            Files.createSymbolicLink(link, path);
        }
        try {
            channel = SocketChannel.open(StandardProtocolFamily.UNIX);
            channel.connect(UnixDomainSocketAddress.of(link != null ? link : path));
        } finally {
            if (link != null) Files.delete(link);
        }
    }

    @Implementation
    protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
        this.fds = fds;
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        if (channel == null) throw new IOException("not connected");
        OutputStream out = Channels.newOutputStream(channel);
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (fds != null) {
                    for (FileDescriptor fd : fds) {
                        int n = ReflectionHelpers.getField(fd, "fd");
                        out.write(("/proc/" + ProcessHandle.current().pid() + "/fd/" + n + "\n").getBytes(StandardCharsets.UTF_8));
                    }
                    fds = null;
                }
                out.write(b, off, len);
            }
        };
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) channel.close();
    }
}

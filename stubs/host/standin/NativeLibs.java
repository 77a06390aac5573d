// Installs the native stand-ins into the app's nativeLibraryDir, as an installer would:
// libhysteria2.so, libnaive.so and libmieru.so run CoreStandIn, libtun2socks.so runs
// Tun2socksStandIn; each is a small sh executable that starts its program from the test classes
// with this JVM's java.
package standin;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.nio.file.Files;

public final class NativeLibs {

    public static void install(Context context) throws Exception {
        ApplicationInfo info = context.getApplicationInfo();
        if (info.nativeLibraryDir == null) {
            info.nativeLibraryDir = new File(context.getFilesDir().getParentFile(), "lib").getPath();
        }
        File dir = new File(info.nativeLibraryDir);
        dir.mkdirs();
        String self = ClassLoader.getSystemResource("standin/CoreStandIn.class").getPath();
        String classes = self.substring(0, self.length() - "/standin/CoreStandIn.class".length());
        String java = System.getProperty("java.home") + "/bin/java";
        String[][] libs = {{"libhysteria2.so", "CoreStandIn"}, {"libnaive.so", "CoreStandIn"},
                {"libmieru.so", "CoreStandIn"}, {"libtun2socks.so", "Tun2socksStandIn"}};
        for (String[] lib : libs) {
            File f = new File(dir, lib[0]);
            Files.writeString(f.toPath(), "#!/bin/sh\nexec '" + java + "' -cp '" + classes + "' standin." + lib[1] + " \"$@\"\n");
            f.setExecutable(true);
        }
    }
}

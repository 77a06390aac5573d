// Stand-in for the sing-box engine binding (libbox): process-wide setup; setup must come before a command server starts.
package io.nekohasekai.libbox;

public final class Libbox {
    static volatile SetupOptions options;

    public static void setup(SetupOptions setupOptions) {
        options = setupOptions;
    }
}

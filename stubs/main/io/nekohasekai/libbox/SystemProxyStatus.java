// Stand-in for the sing-box engine binding (libbox): a value type the platform hands back (no members are read here).
package io.nekohasekai.libbox;

public final class SystemProxyStatus {
}

// Stand-in for the sing-box engine binding (libbox): DNS through the platform's resolver.
package io.nekohasekai.libbox;

public interface LocalDNSTransport {
    void exchange(ExchangeContext ctx, byte[] message) throws Exception;
}

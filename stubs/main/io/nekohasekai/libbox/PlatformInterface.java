// Stand-in for the sing-box engine binding (libbox): the platform the engine runs on (VPN host).
package io.nekohasekai.libbox;

public interface PlatformInterface {
    void autoDetectInterfaceControl(int fd) throws Exception;

    int openTun(TunOptions options) throws Exception;

    boolean useProcFS();

    boolean usePlatformAutoDetectInterfaceControl();

    ConnectionOwner findConnectionOwner(int ipProtocol, String srcAddr, int srcPort, String dstAddr, int dstPort) throws Exception;

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    NetworkInterfaceIterator getInterfaces() throws Exception;

    boolean underNetworkExtension();

    boolean includeAllNetworks();

    void clearDNSCache();

    void sendNotification(Notification notification) throws Exception;

    WIFIState readWIFIState();

    LocalDNSTransport localDNSTransport();

    StringIterator systemCertificates();
}

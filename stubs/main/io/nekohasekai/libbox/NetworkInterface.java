// Stand-in for the sing-box engine binding (libbox): a network interface as the platform reports it.
package io.nekohasekai.libbox;

public final class NetworkInterface {
    public String name;
    public int index, mtu, flags;
    public StringIterator addresses;

    public void setName(String v) { name = v; }

    public void setIndex(int v) { index = v; }

    public void setMTU(int v) { mtu = v; }

    public void setFlags(int v) { flags = v; }

    public void setAddresses(StringIterator v) { addresses = v; }
}

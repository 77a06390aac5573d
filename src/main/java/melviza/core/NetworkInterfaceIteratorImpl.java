/*
 * Adapts a list of libbox NetworkInterface objects to libbox's iterator type by forwarding hasNext
 * and next to the list's own iterator, which is created once in the constructor.
 */
package melviza.core;

import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;

import java.util.Iterator;
import java.util.List;

/** Hands the device's interfaces to libbox. */
public final class NetworkInterfaceIteratorImpl implements NetworkInterfaceIterator {
    public final Iterator<NetworkInterface> it;

    public NetworkInterfaceIteratorImpl(List<NetworkInterface> list) {
        this.it = list.iterator();
    }

    @Override
    public boolean hasNext() {
        return it.hasNext();
    }

    @Override
    public NetworkInterface next() {
        return it.next();
    }
}

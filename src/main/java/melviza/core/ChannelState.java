/*
 * Holds the state of one channel as plain public fields: the endpoint, MTU and secure flag are
 * fixed at construction, while the flags, counters, ratio and other endpoints are read and written
 * directly by other code.
 */
package melviza.core;

import java.util.ArrayList;

public final class ChannelState {

    public final Endpoint endpoint;

    public final int mtu;

    public final boolean secure;

    public boolean connected;

    public boolean closing;

    public boolean ready;

    public boolean failed;

    public Endpoint fallback;

    public float ratio = 0.0f;

    public Endpoint handshake;

    public Endpoint keepalive;

    /**
     * Starts as null, since the constructor does not allocate it.
     */
    public ArrayList pendingFrames;

    public int readCount;

    public Endpoint control;

    public Endpoint inbound;

    public Endpoint outbound;

    public int writeCount;

    public ChannelState(Endpoint endpoint, int mtu, boolean secure) {
        this.endpoint = endpoint;
        this.mtu = mtu;
        this.secure = secure;
    }
}

// Stand-in for the AmneziaWG library (its backend, config and crypto are not available here).
package org.amnezia.awg.backend;

/** Stand-in for the AmneziaWG backend's tunnel identity: a name and a state callback. */
public interface Tunnel {
    String getName();

    void onStateChange(State newState);

    /**
     * This enum has no TOGGLE, unlike the library's DOWN, TOGGLE, UP.
     */
    enum State {
        DOWN,
        UP
    }
}

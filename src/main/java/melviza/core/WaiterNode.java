package melviza.core;

/** A thread waiting for a completion, linked to the next waiter. */
public final class WaiterNode {
    public Thread thread;

    public WaiterNode next;
}

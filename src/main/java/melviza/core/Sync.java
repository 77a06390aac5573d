package melviza.core;

/** The state a completion's helper updates: its listeners, value and waiters. */
public final class Sync {
    public ListenerNode listeners;

    public Object value;

    public WaiterNode waiters;
}

package melviza.core;

/** The context events are logged under. */
public final class EventContext {
    /**
     * Matched against contexts.name in the event store.
     */
    public final String name;

    public EventContext(String name) {
        this.name = name;
    }
}

/*
 * Abstract set of operations over map entries, entry registries and byte sinks. It holds no state,
 * so concrete subclasses must supply every method.
 */
package melviza.core;

import java.util.Map;

public abstract class KeyMetaHandler {
    public abstract int entryWeight(Map.Entry entry);
    public abstract void visitEntry(EntryRegistry entryRegistry, ByteSink byteSink, int i);
    public abstract EntryNode getSize(Object obj);
    public abstract EntryNode getEntry(Object obj);
    public abstract boolean isEmpty(ByteSink byteSink);
    public abstract void remove(Object obj);
    public abstract void releaseEntry(Map.Entry entry);
}

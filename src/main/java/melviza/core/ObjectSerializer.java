/*
 * Serializes one fixed object instance. deserialize reads a structure with no elements and returns
 * that same instance. The descriptor is built lazily on the first getDescriptor call.
 */
package melviza.core;

public final class ObjectSerializer implements ValueSerializer {

    public final Object descriptor;

    public final Object instance;

    public final ObjectKind kind;

    public ObjectSerializer(Object objectInstance) {
        this.instance = objectInstance;
        this.kind = ObjectKind.INSTANCE;
        this.descriptor = LazyFactory.lazy(LazyThreadSafetyMode.PUBLICATION, new ServiceBridge(4, this));
    }

    @Override
    public final Object deserialize(ValueDecoder decoder) {
        ValueDecoder structure = decoder.beginStructure(getDescriptor());
        int i = structure.decodeElementIndex(getDescriptor());
        // -1 means the structure has no elements; any real element index, for example 0, fails
        // with DecodingException.
        if (i == -1) {
            structure.endStructure(getDescriptor());
            return this.instance;
        }
        throw new DecodingException(StringHelper.concat(i, "Unexpected index "));
    }

    @Override
    public final TypeDescriptor getDescriptor() {
        return (TypeDescriptor) ((Lazy) this.descriptor).getValue();
    }
}

/*
 * Base for the factories of one key type: subclasses check a format, make a key from it, parse
 * serialized keys and give named templates. The subclass passes keyFormatClass in.
 */
package melviza.core;

import java.security.InvalidAlgorithmParameterException;
import java.util.Map;

/** Makes keys of one type from their formats. */
public abstract class KeyFormatFactory {
    public final Object keyFormatClass;

    public KeyFormatFactory(Object keyFormatClass) {
        this.keyFormatClass = keyFormatClass;
    }

    public abstract ProtoMessage createKey(ProtoMessage format);

    public abstract Map keyTemplates();

    public abstract ProtoMessage parseKey(ByteData data) throws ProtoParseException;

    /**
     * Throws when the format's parameters are not allowed.
     */
    public abstract void validateKey(ProtoMessage format) throws InvalidAlgorithmParameterException;
}

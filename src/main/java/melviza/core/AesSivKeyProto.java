/*
 * Holds an AES-SIV key's bytes and version; the static helpers fill an instance such as the one
 * newBuilder wraps.
 */
package melviza.core;

/** An AES-SIV key: its bytes and version. */
public final class AesSivKeyProto implements ProtoMessage {
    public ByteArrayData keyValue;

    public int version;

    public static MessageBuilder newBuilder() {
        return new MessageBuilder(new AesSivKeyProto());
    }

    public static void setKeyValue(AesSivKeyProto key, ByteArrayData value) {
        key.keyValue = value;
    }

    /**
     * The default version is 0.
     */
    public static void setDefaultVersion(AesSivKeyProto key) {
        key.version = 0;
    }
}

package melviza.core;

/** The format of an AES-SIV key: its size in bytes, field 1 of the encoded form. */
public final class AesSivKeyFormatProto implements ProtoMessage {
    public int keySize;

    public int getKeySize() {
        return this.keySize;
    }

    public static MessageBuilder newBuilder() {
        return new MessageBuilder(new AesSivKeyFormatProto());
    }

    /** 64 bytes: two AES-256 keys. */
    public static void setDefaultKeySize(AesSivKeyFormatProto format) {
        format.keySize = 64;
    }

    /** Reads varint field 1; any other field is an error. */
    public static AesSivKeyFormatProto parseFrom(ByteData data, ExtensionRegistry registry) throws ProtoParseException {
        // Only ByteArrayData is read; any other ByteData fails the cast.
        byte[] bytes = ((ByteArrayData) data).bytes;
        AesSivKeyFormatProto format = new AesSivKeyFormatProto();
        int i = 0;
        while (i < bytes.length) {
            // 8 is field 1 with wire type 0 (varint): (1 << 3) | 0.
            if (bytes[i++] != 8) {
                throw new ProtoParseException("Protocol message contained an invalid tag.");
            }
            int value = 0;
            int shift = 0;
            byte b;
            do {
                if (i >= bytes.length) {
                    throw new ProtoParseException("While parsing a protocol message, the input ended unexpectedly.");
                }
                b = bytes[i++];
                // Seven bits per byte, low group first: bytes 0xAC 0x02 give 44 + (2 << 7) = 300.
                value |= (b & 127) << shift;
                shift += 7;
            } while (b < 0);
            // A repeated field keeps the last value. Empty input leaves keySize at 0.
            format.keySize = value;
        }
        return format;
    }
}

/*
 * Makes and checks AES-SIV keys from their key formats. createKey fills a new key with as many
 * random bytes as the format's key size and sets the default version. keyTemplates builds two
 * named formats with the default key size. parseKey reads a format from bytes, and validateKey
 * accepts a format only if its size is 64 bytes.
 */
package melviza.core;

import java.security.InvalidAlgorithmParameterException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class AesSivKeyFactory extends KeyFormatFactory {
    @Override
    public final ProtoMessage createKey(ProtoMessage message) {
        final AesSivKeyFormatProto format = (AesSivKeyFormatProto) message;
        MessageBuilder builder = AesSivKeyProto.newBuilder();
        // The key length comes straight from the format and is not checked here; the 64-byte rule
        // lives only in validateKey.
        byte[] randBytes = RandomBytes.generate(format.getKeySize());
        ByteArrayData copyFrom = ByteData.copyFrom(randBytes, 0, randBytes.length);
        builder.copyOnWrite();
        AesSivKeyProto.setKeyValue((AesSivKeyProto) builder.generatedMessageLite, copyFrom);
        builder.copyOnWrite();
        AesSivKeyProto.setDefaultVersion((AesSivKeyProto) builder.generatedMessageLite);

        return (AesSivKeyProto) builder.build();
    }

    @Override
    public final Map keyTemplates() {
        HashMap hashMap = new HashMap();
        MessageBuilder builder = AesSivKeyFormatProto.newBuilder();
        builder.copyOnWrite();
        AesSivKeyFormatProto.setDefaultKeySize((AesSivKeyFormatProto) builder.generatedMessageLite);

        AesSivKeyFormatProto format = (AesSivKeyFormatProto) builder.build();
        // Both templates are built the same way with the default key size and differ only in their
        // name and the number passed to KeyFormatEntry.
        hashMap.put("", new KeyFormatEntry(format, 1));

        MessageBuilder rawBuilder = AesSivKeyFormatProto.newBuilder();
        rawBuilder.copyOnWrite();
        AesSivKeyFormatProto.setDefaultKeySize((AesSivKeyFormatProto) rawBuilder.generatedMessageLite);

        AesSivKeyFormatProto rawFormat = (AesSivKeyFormatProto) rawBuilder.build();
        hashMap.put("AES256_SIV_RAW", new KeyFormatEntry(rawFormat, 3));

        // The map is read-only, so callers can't add or replace templates.
        return Collections.unmodifiableMap(hashMap);
    }

    @Override
    public final ProtoMessage parseKey(ByteData data) throws ProtoParseException {
        // With an empty extension registry, no proto extensions are recognized while parsing.
        return AesSivKeyFormatProto.parseFrom(data, ExtensionRegistry.getEmptyRegistry());
    }

    @Override
    public final void validateKey(ProtoMessage message) throws InvalidAlgorithmParameterException {
        AesSivKeyFormatProto format = (AesSivKeyFormatProto) message;
        // Only exactly 64 passes: a 32-byte format throws with "invalid key size: 32".
        if (format.getKeySize() != 64) {
            throw new InvalidAlgorithmParameterException("invalid key size: " + format.getKeySize() + ". Valid keys must have 64 bytes.");
        }
    }

    public AesSivKeyFactory(Object o) {
        super(o);
    }
}

/*
 * Holds a message, its info string and an object array, and decodes an int of flags from the
 * leading chars of the info string; syntaxKind maps those flags to 1, 2 or 3.
 */
package melviza.core;

public final class EncodedMessageInfo {
    public final MessageType message;
    public final String info;
    public final Object[] objects;
    public final int flags;

    public EncodedMessageInfo(MessageInstance messageInstance, String info, Object[] objects) {
        this.message = messageInstance;
        this.info = info;
        this.objects = objects;
        // info must be non-empty, or charAt(0) throws.
        char first = info.charAt(0);
        if (first < 55296) {
            this.flags = first;
            return;
        }
        // Values of 0xD800 and above carry 13 bits each, continuing into the next char.
        int value = first & 8191;
        int shift = 13;
        int index = 1;
        char current;
        while (true) {
            int next = index + 1;
            current = info.charAt(index);
            if (current < 55296) {
                break;
            }
            value |= (current & 8191) << shift;
            shift += 13;
            index = next;
        }
        // For example, info starting 0xD805, 0x0002 gives value = 0xD805 & 8191 = 6149, then flags
        // = (2 << 13) | 6149 = 22533.
        this.flags = (current << shift) | value;
    }

    public final int syntaxKind() {
        int flags = this.flags;
        // Bit 0 wins over bit 2: flags 5 gives 1, flags 4 gives 3 and flags 0 gives 2.
        if ((flags & 1) != 0) {
            return 1;
        }
        return (flags & 4) == 4 ? 3 : 2;
    }
}

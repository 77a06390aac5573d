/*
 * Computes a 16-byte tag from a 32-byte key: the first 16 key bytes give the clamped multiplier r,
 * and the last 16 give a value s that is added at the end. Data is taken in 16-byte blocks. Each
 * block, with a 1 byte appended, is added to the accumulator, which is then multiplied by r. After
 * the last block the accumulator is fully reduced, s is added modulo 2^128, and the result is
 * written little-endian.
 */
package melviza.core;

import java.util.Arrays;

// One-time polynomial MAC modulo 2^130 - 5, computed on 26-bit limbs.
public class Poly1305 {
    private Poly1305() {
    }

    public static byte[] computeMac(byte[] key, byte[] data) {
        if (key.length != 32) {
            throw new IllegalArgumentException("The key length in bytes must be 32.");
        }
        // Each r limb takes 26 bits starting at bit 26*k from the four-byte window that holds
        // them; the masks also clear the bits the Poly1305 clamp requires to be zero.
        long r0 = readUInt32LE(key, 0) & 0x3ffffffL;
        long r1 = (readUInt32LE(key, 3) >> 2) & 0x3ffff03L;
        long r2 = (readUInt32LE(key, 6) >> 4) & 0x3ffc0ffL;
        long r3 = (readUInt32LE(key, 9) >> 6) & 0x3f03fffL;
        long r4 = (readUInt32LE(key, 12) >> 8) & 0xfffffL;
        // Because 2^130 is congruent to 5 modulo the prime, terms above limb 4 are folded back
        // using 5 times r.
        long s1 = r1 * 5;
        long s2 = r2 * 5;
        long s3 = r3 * 5;
        long s4 = r4 * 5;
        // 17 bytes: 16 data bytes plus the appended 1, so a short final block differs from one
        // padded with zeros.
        byte[] block = new byte[17];
        long h0 = 0;
        long h1 = 0;
        long h2 = 0;
        long h3 = 0;
        long h4 = 0;
        int offset = 0;
        while (offset < data.length) {
            // A final partial block takes the remaining bytes. Empty data skips the loop, the
            // accumulator stays zero, and the tag is just s.
            int min = Math.min(16, data.length - offset);
            System.arraycopy(data, offset, block, 0, min);
            block[min] = 1;
            if (min != 16) {
                // Clears the bytes after the marker so bytes left from the previous block do not
                // enter this one.
                Arrays.fill(block, min + 1, 17, (byte) 0);
            }
            long t0 = h0 + (readUInt32LE(block, 0) & 0x3ffffffL);
            long t1 = h1 + ((readUInt32LE(block, 3) >> 2) & 0x3ffffffL);
            long t2 = h2 + ((readUInt32LE(block, 6) >> 4) & 0x3ffffffL);
            long t3 = h3 + ((readUInt32LE(block, 9) >> 6) & 0x3ffffffL);
            // block[16] is 1 only for a full block, which adds 2^128 through bit 24 of the top
            // limb (104 + 24); for a short block the marker already lies within the first 16
            // bytes.
            long t4 = h4 + (((readUInt32LE(block, 12) >> 8) & 0x3ffffffL) | (block[16] << 24));
            // Schoolbook product of the sum and r, using the s limbs where the limb index wraps
            // past 4; each d also absorbs the carry from the previous one.
            long d0 = (t4 * s1) + (t3 * s2) + (t2 * s3) + (t1 * s4) + (t0 * r0);
            long d1 = (t4 * s2) + (t3 * s3) + (t2 * s4) + (t1 * r0) + (t0 * r1) + (d0 >> 26);
            long d2 = (t4 * s3) + (t3 * s4) + (t2 * r0) + (t1 * r1) + (t0 * r2) + (d1 >> 26);
            long d3 = (t4 * s4) + (t3 * r0) + (t2 * r1) + (t1 * r2) + (t0 * r3) + (d2 >> 26);
            long d4 = (t4 * r0) + (t3 * r1) + (t2 * r2) + (t1 * r3) + (t0 * r4) + (d3 >> 26);
            h4 = d4 & 0x3ffffffL;
            // The carry out of the top limb is multiplied by 5 and added back at the bottom.
            long carry = ((d4 >> 26) * 5) + (d0 & 0x3ffffffL);
            offset += 16;
            h2 = d2 & 0x3ffffffL;
            h3 = d3 & 0x3ffffffL;
            h0 = carry & 0x3ffffffL;
            h1 = (d1 & 0x3ffffffL) + (carry >> 26);
        }
        // One more carry pass so that every limb fits in 26 bits.
        long c2 = h2 + (h1 >> 26);
        long f2 = c2 & 0x3ffffffL;
        long c3 = h3 + (c2 >> 26);
        long f3 = c3 & 0x3ffffffL;
        long c4 = h4 + (c3 >> 26);
        long f4 = c4 & 0x3ffffffL;
        long c0 = ((c4 >> 26) * 5) + h0;
        long f0 = c0 & 0x3ffffffL;
        long f1 = (h1 & 0x3ffffffL) + (c0 >> 26);
        // g = h + 5 - 2^130, since 67108864 is 2^26 in limb 4; g4 goes negative exactly when h is
        // below the prime, so its sign picks h or g without a branch.
        long g0 = f0 + 5;
        long g1 = f1 + (g0 >> 26);
        long g2 = f2 + (g1 >> 26);
        long g3 = f3 + (g2 >> 26);
        long g4 = f4 + (g3 >> 26) - 67108864L;
        // All ones when the accumulator is already below the modulus.
        long keepMask = g4 >> 63;
        long takeMask = ~keepMask;
        long m1 = (f1 & keepMask) | (g1 & 0x3ffffffL & takeMask);
        long m2 = (f2 & keepMask) | (g2 & 0x3ffffffL & takeMask);
        long m3 = (f3 & keepMask) | (g3 & 0x3ffffffL & takeMask);
        // The chosen 130-bit value is repacked into four 32-bit words while s from key bytes 16 to
        // 31 is added, with carries running from w0 to w3; the carry out of w3 is dropped, which
        // gives the sum modulo 2^128.
        long w0 = readUInt32LE(key, 16)
                + (((f0 & keepMask) | (g0 & 0x3ffffffL & takeMask) | (m1 << 26)) & 0xffffffffL);
        long w1 = readUInt32LE(key, 20) + (((m1 >> 6) | (m2 << 20)) & 0xffffffffL) + (w0 >> 32);
        long w2 = readUInt32LE(key, 24) + (((m2 >> 12) | (m3 << 14)) & 0xffffffffL) + (w1 >> 32);
        long w3 = (readUInt32LE(key, 28)
                + (((m3 >> 18) | (((f4 & keepMask) | (g4 & takeMask)) << 8)) & 0xffffffffL)
                + (w2 >> 32)) & 0xffffffffL;
        byte[] mac = new byte[16];
        writeUInt32LE(mac, w0 & 0xffffffffL, 0);
        writeUInt32LE(mac, w1 & 0xffffffffL, 4);
        writeUInt32LE(mac, w2 & 0xffffffffL, 8);
        writeUInt32LE(mac, w3, 12);
        return mac;
    }

    /**
     * Reads four bytes little-endian into a non-negative long; offset + 3 must lie inside the
     * buffer.
     */
    public static long readUInt32LE(byte[] buffer, int offset) {
        int low = (buffer[offset] & 255) | ((buffer[offset + 1] & 255) << 8) | ((buffer[offset + 2] & 255) << 16);
        return (((buffer[offset + 3] & 255) << 24) | low) & 0xffffffffL;
    }

    /**
     * Writes the low 32 bits of value little-endian starting at offset; higher bits are ignored.
     */
    public static void writeUInt32LE(byte[] buffer, long value, int offset) {
        int i = 0;
        while (i < 4) {
            buffer[offset + i] = (byte) (value & 255);
            i++;
            value >>= 8;
        }
    }
}

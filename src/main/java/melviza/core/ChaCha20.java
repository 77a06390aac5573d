/*
 * Implements the ChaCha20 permutation on a 16-word int state. quarterRound mixes four words with
 * add, xor and rotate, and doubleRounds applies it in column and then diagonal order.
 * littleEndianToInts turns bytes into the words that make up such a state.
 */
package melviza.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * ChaCha20 round functions.
 */
public final class ChaCha20 {
  /**
   * Decoding zero bytes yields a zero-length array.
   */
  public static final int[] EMPTY_STATE = littleEndianToInts(new byte[] {});

  private ChaCha20() {
  }

  /**
   * Each step feeds in the word updated just before it, so the four add-xor-rotate steps and their
   * rotation amounts of 16, 12, 8 and 7 must stay in this order.
   */
  public static void quarterRound(final int a, final int b, final int c, final int d,
      final int[] chachaState) {
    chachaState[a] += chachaState[b];
    chachaState[d] = Integer.rotateLeft(chachaState[d] ^ chachaState[a], 16);

    chachaState[c] += chachaState[d];
    chachaState[b] = Integer.rotateLeft(chachaState[b] ^ chachaState[c], 12);

    chachaState[a] += chachaState[b];
    chachaState[d] = Integer.rotateLeft(chachaState[d] ^ chachaState[a], 8);

    chachaState[c] += chachaState[d];
    chachaState[b] = Integer.rotateLeft(chachaState[b] ^ chachaState[c], 7);
  }

  public static void doubleRounds(final int[] state) {
    // Ten passes of one column round and one diagonal round give 20 rounds in all; the state is
    // changed in place and the input state is not added back here.
    for (int i = 0; i < 10; i++) {
      quarterRound(0, 4, 8, 12, state);
      quarterRound(1, 5, 9, 13, state);
      quarterRound(2, 6, 10, 14, state);
      quarterRound(3, 7, 11, 15, state);
      quarterRound(0, 5, 10, 15, state);
      quarterRound(1, 6, 11, 12, state);
      quarterRound(2, 7, 8, 13, state);
      quarterRound(3, 4, 9, 14, state);
    }
  }

  public static int[] littleEndianToInts(final byte[] input) {
    final ByteBuffer buffer = ByteBuffer.wrap(input).order(ByteOrder.LITTLE_ENDIAN);
    final IntBuffer ints = buffer.asIntBuffer();
    // The int view holds length divided by 4, so trailing bytes are dropped: 10 bytes give 2 ints.
    final int[] ret = new int[ints.remaining()];
    ints.get(ret);
    return ret;
  }
}

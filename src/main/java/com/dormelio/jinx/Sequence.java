package com.dormelio.jinx;

/**
 * Tools for handling wrapping sequence numbers in the range 1 to
 * FULL_SEQUENCE.
 */
public class Sequence
{
  /** The maximum number the full sequence can hold. */
  public static final int FULL_SEQUENCE = Byte.MAX_VALUE; // = 127

  /** The maximum distance between sending and acknowledge. */
  public static final int HALF_SEQUENCE = 64;

  /**
   * Returns the sequence number following the given one, wrapping from
   * FULL_SEQUENCE back to 1.
   *
   * @param seq the sequence byte starting from which the next byte is
   *            requested.
   * @return byte the next byte to be used within a sequence
   */
  static byte next(byte seq)
  {
    // 0 and negative values are never produced; 127 wraps to 1.
    return (byte) (seq == FULL_SEQUENCE ? 1 : ++seq);
  }

  /**
   * This one is complementary to the next method, wrapping from 1 back to
   * FULL_SEQUENCE.
   *
   * @param seq the sequence byte starting from which the previous byte is
   *            requested.
   * @return byte the previous byte to be used within a sequence
   */
  static byte prev(byte seq)
  {
    return (byte) (seq == 1 ? FULL_SEQUENCE : --seq);
  }

  /**
   * Checks whether a sequence number lies inside the range defined by 'from'
   * and 'to', taking wrap-around into account.
   *
   * @param seq  number to test
   * @param from starting number of the range
   * @param to   end of the range
   * @return TRUE if the number fits in the range as defined above
   */
  static boolean inRange(byte seq, byte from, byte to)
  {
    int range = compare(from, to);
    int target = compare(from, seq);

    // Inclusive at both ends. With from 120 and to 5, the range distance is 12; seq 2 is at 9, so
    // it is in range.
    return (range >= 0 && target >= 0 && range >= target) ||
            (range < 0 && target <= 0 && target >= range);
  }

  /**
   * Compares two sequence numbers, taking wrap-around into account.
   *
   * @param from first number to be compared
   * @param to   second number compared to from
   * @return the signed distance from 'from' to 'to'.  Greater than zero if
   *         'to' follows 'from', less than zero if it precedes it, zero if
   *         both are equal.
   */
  static int compare(byte from, byte to)
  {
    // Example: from 125 to 3 gives -122, corrected to 5, so 3 follows 125.
    int delta = to - from; // integer

    // Any gap over 64 is read as a wrap the other way, so unacknowledged numbers must stay within
    // HALF_SEQUENCE.
    if (delta < -HALF_SEQUENCE)
      return delta + FULL_SEQUENCE;
    else if (delta > HALF_SEQUENCE)
      return delta - FULL_SEQUENCE;
    else
      return delta;
  }
}

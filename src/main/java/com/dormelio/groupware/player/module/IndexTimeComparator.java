package com.dormelio.groupware.player.module;

import java.util.Comparator;

/**
 * This simple comparator knows how to properly sort index time entries.
 * It makes sure "unknown" (-1) is treated as being larger
 * than any known value (so "unknown" times appear at the bottom of a
 * sorted index list).
 */
public class IndexTimeComparator
  implements Comparator<Object>
{
  /**
   * Only exactly -1 counts as unknown. Other negative values still sort before zero.
   */
  private static final Long NEGITIVE_ONE = new Long(-1L);
  private static final Long MAX_VALUE = new Long(Long.MAX_VALUE);

  /**
   * Compares a pair of index times.
   *
   * @param objA the first index time
   * @param objB the second index time
   *
   * @return negative if a < b, zero if a == b, positive if a > b
   */
  @Override
  public int compare(Object objA, Object objB)
  {
    // Values must be Long: other types throw ClassCastException, and a null throws
    // NullPointerException at compareTo.
    Long valueA = convertUnknownToMax((Long)objA);
    Long valueB = convertUnknownToMax((Long)objB);

    return valueA.compareTo(valueB);
  }

  /**
   * If a LONG is marked as unknown (-1), convert to MAX_VALUE.
   *
   * @param value the Long instance to possibly convert
   *
   * @return the result Long instance
   */
  private Long convertUnknownToMax(Long value)
  {
    if (NEGITIVE_ONE.equals(value))
    {
      return MAX_VALUE;
    }

    return value;
  }
}

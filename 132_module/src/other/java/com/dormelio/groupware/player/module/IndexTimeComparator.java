package com.dormelio.groupware.player.module;

import java.util.Comparator;

/**
 * Compares index time values for use by the index table. Internally, the index
 * provider uses a value of <code>-1</code> to represent a blank time column
 * cell. This class forces blank time column cells to be the max possible value,
 * thereby placing them the end of the index map during sorting.
 */
public class IndexTimeComparator implements Comparator
{
    private static final Long NEGITIVE_ONE=new Long(-1L);
    private static final Long MAX_VALUE=new Long(Long.MAX_VALUE);
    
    public int compare(Object objA, Object objB)
    {
        // Fix up values of -1 that tell us the time was unspecified.
        Long valueA=convertUnknownToMax((Long)objA);
        Long valueB=convertUnknownToMax((Long)objB);
        return valueA.compareTo(valueB);
    }   // compare()
    
    private Long convertUnknownToMax(Long value)
    {
        // Only exactly -1 counts as unknown and sorts last. Other negative times still sort before
        // zero, and non-Long values fail the cast.
        if (NEGITIVE_ONE.equals(value)) return MAX_VALUE;
        return value;
    }   // convertUnknownToMax()
}   // class IndexTimeComparator

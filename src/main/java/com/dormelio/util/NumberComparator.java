package com.dormelio.util;

import java.util.Comparator;

/**
 * A class for comparing Number-derived objects. Note that not all NumberS can be
 * compared. The underlying comparison is based on comparing the double values.
 *
 */
public class NumberComparator implements Comparator
{
    boolean allowNull = false;
    boolean reverse = false;

    /**
     * Construct a strict Comparator that does not allow null objects into
     * the comparison.
     */
    public NumberComparator()
    {
        this(false, false);
    }

    /**
     * Construct a Comparator that optionally allows null objects into
     * the comparison.
     *
     * @param nullOK
     *            whether to allow null objects into the comparison (sort null forward)
     */
    public NumberComparator(boolean nullOK)
    {
        this(nullOK, false);
    }

    /**
     * Construct a Comparator that optionally allows null objects into
     * the comparison and optionally reverses the order.
     *
     * @param nullOK
     *            whether to allow null objects into the comparison (sort null forward)
     * @param reverse
     *            whether to switch the order of the comparison
     */
    public NumberComparator(boolean nullOK, boolean reverse)
    {
        allowNull = nullOK;
        this.reverse = reverse;
    }

    /**
     * Compare the objects in <I>o1</I> and <I>o2</I> and return a value
     * consistent with the Comparator contract.
     */
    public int compare(Object o1, Object o2)
    {
        if (allowNull)
        {
            // Nulls sort first, and this return comes before the reverse step, so nulls stay first
            // in reverse order too. Without allowNull, a null throws a NullPointerException at
            // doubleValue.
            if (o1 == null && o2 == null)
                return 0;
            else if (o1 == null)
                return -1;
            else if (o2 == null)
                return 1;
        }

        Number n1 = (Number) o1;
        Number n2 = (Number) o2;
        int value = 0;

        // Values are compared as doubles. NaN against any value gives 0, and longs above 2^53 can
        // tie, for example 9007199254740992 and 9007199254740993.
        if (n1.doubleValue() < n2.doubleValue())
            value = -1;
        if (n1.doubleValue() > n2.doubleValue())
            value = 1;

        if (reverse)
            value = -value;

        return value;
    }
}

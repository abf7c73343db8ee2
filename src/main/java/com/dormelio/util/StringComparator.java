package com.dormelio.util;

import java.text.Collator;
import java.util.Comparator;

/**
 * Compares the strings of objects (their <code>toString()</code> text), either
 * character by character or, for text shown to the user, through the
 * locale's collation. Null sorts before any string.
 */
public class StringComparator implements Comparator
{
    /** Whether upper and lower case letters differ. */
    private boolean caseSensitive;

    /** The locale's collator, or null to compare characters. */
    private Collator collator = null;

    /**
     * Construct a case-insensitive comparator of characters.
     */
    public StringComparator()
    {
        this(false);
    }

    /**
     * Construct a comparator of characters.
     *
     * @param caseSensitive whether upper and lower case letters differ
     */
    public StringComparator(boolean caseSensitive)
    {
        this.caseSensitive = caseSensitive;
    }

    /**
     * Construct a comparator that optionally follows the locale's collation.
     *
     * @param caseSensitive whether upper and lower case letters differ
     * @param localized     whether to compare through the locale's collation
     */
    public StringComparator(boolean caseSensitive, boolean localized)
    {
        this(caseSensitive);
        if (localized)
        {
            collator = Collator.getInstance();
        }
    }

    /**
     * Construct a comparator that follows the locale's collation at the given
     * strength.
     *
     * @param caseSensitive whether upper and lower case letters differ
     * @param strength      the <code>Collator</code> strength, such as
     *                      <code>Collator.SECONDARY</code>
     */
    public StringComparator(boolean caseSensitive, int strength)
    {
        this(caseSensitive, true);
        collator.setStrength(strength);
    }

    public int compare(Object o1, Object o2)
    {
        if (o1 == null || o2 == null)
        {
            return (o1 == null ? 0 : 1) - (o2 == null ? 0 : 1);
        }

        String s1 = o1.toString();
        String s2 = o2.toString();

        if (!caseSensitive)
        {
            s1 = s1.toLowerCase();
            s2 = s2.toLowerCase();
        }

        return (collator != null) ? collator.compare(s1, s2) : s1.compareTo(s2);
    }
}

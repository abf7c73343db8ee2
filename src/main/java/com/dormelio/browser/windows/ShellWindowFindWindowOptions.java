/*
 * Wraps an int option code in a typed object, with shared named constants for 1, 2 and 4.
 * intToEnumeratedValue returns the matching constant for those three codes and a new instance for
 * any other value. equals compares only the stored code.
 */
package com.dormelio.browser.windows;

public class ShellWindowFindWindowOptions
{

    protected ShellWindowFindWindowOptions(int __n)
    {
        __Ezj_value = __n;
    }

    public int getEnumeratedIntValue()
    {
        return __Ezj_value;
    }

    public boolean equals(Object __obj)
    {
        return (__obj instanceof ShellWindowFindWindowOptions) && __obj != null && ((ShellWindowFindWindowOptions)__obj).getEnumeratedIntValue() == __Ezj_value;
    }

    /**
     * Only exact matches return a shared constant. A combined value such as 3 (1 plus 2), 0, or 7
     * falls through to a new instance that keeps the raw number, which getEnumeratedIntValue still
     * returns intact.
     */
    public static ShellWindowFindWindowOptions intToEnumeratedValue(int __n)
    {
        switch(__n)
        {
        case 1:
            return SWFO_NEEDDISPATCH;

        case 2:
            return SWFO_INCLUDEPENDING;

        case 4:
            return SWFO_COOKIEPASSED;
        }
        return new ShellWindowFindWindowOptions(__n);
    }

    public static ShellWindowFindWindowOptions SWFO_NEEDDISPATCH = new ShellWindowFindWindowOptions(1);
    public static ShellWindowFindWindowOptions SWFO_INCLUDEPENDING = new ShellWindowFindWindowOptions(2);
    public static ShellWindowFindWindowOptions SWFO_COOKIEPASSED = new ShellWindowFindWindowOptions(4);
    /**
     * Set only by the constructor and package-private.
     */
    int __Ezj_value;
}

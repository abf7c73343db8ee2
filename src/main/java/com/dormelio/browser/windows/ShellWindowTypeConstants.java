/*
 * Wraps an int type code in a typed object, with shared named constants for 0, 1, 2 and 4.
 * intToEnumeratedValue returns the matching constant for those codes and builds a new instance for
 * any other value. Equality depends only on the stored code.
 */
package com.dormelio.browser.windows;

public class ShellWindowTypeConstants
{

    protected ShellWindowTypeConstants(int __n)
    {
        __Ezj_value = __n;
    }

    public int getEnumeratedIntValue()
    {
        return __Ezj_value;
    }

    public boolean equals(Object __obj)
    {
        return (__obj instanceof ShellWindowTypeConstants) && __obj != null && ((ShellWindowTypeConstants)__obj).getEnumeratedIntValue() == __Ezj_value;
    }

    /**
     * Code 3 is not listed and, like 5 or -1, produces a new instance rather than a named
     * constant. For example, intToEnumeratedValue(2) == SWC_3RDPARTY holds, while two lookups of 3
     * give distinct objects that are only equal by equals.
     */
    public static ShellWindowTypeConstants intToEnumeratedValue(int __n)
    {
        switch(__n)
        {
        case 0:
            return SWC_EXPLORER;

        case 1:
            return SWC_BROWSER;

        case 2:
            return SWC_3RDPARTY;

        case 4:
            return SWC_CALLBACK;
        }
        return new ShellWindowTypeConstants(__n);
    }

    public static ShellWindowTypeConstants SWC_EXPLORER = new ShellWindowTypeConstants(0);
    public static ShellWindowTypeConstants SWC_BROWSER = new ShellWindowTypeConstants(1);
    public static ShellWindowTypeConstants SWC_3RDPARTY = new ShellWindowTypeConstants(2);
    public static ShellWindowTypeConstants SWC_CALLBACK = new ShellWindowTypeConstants(4);
    /**
     * Set only by the constructor and package-private.
     */
    int __Ezj_value;
}

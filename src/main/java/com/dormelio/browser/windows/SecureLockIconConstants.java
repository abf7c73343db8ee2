/*
 * Wraps an int code from 0 through 6 in a typed object, with one shared named constant for each
 * code. intToEnumeratedValue returns the matching constant for 0 to 6 and a new instance for any
 * other value. equals compares only the stored code, and getEnumeratedIntValue returns it.
 */
package com.dormelio.browser.windows;

public class SecureLockIconConstants
{

    protected SecureLockIconConstants(int __n)
    {
        __Ezj_value = __n;
    }

    public int getEnumeratedIntValue()
    {
        return __Ezj_value;
    }

    public boolean equals(Object __obj)
    {
        // Matches on the code alone, so intToEnumeratedValue(7) called twice gives two distinct
        // objects that still compare equal; null or another class gives false.
        return (__obj instanceof SecureLockIconConstants) && __obj != null && ((SecureLockIconConstants)__obj).getEnumeratedIntValue() == __Ezj_value;
    }

    /**
     * For example, 4 returns the shared secureLockIconSecure56Bit, so == works. A value like 7 or
     * -1 falls through to a new instance that equals only other instances holding the same number.
     */
    public static SecureLockIconConstants intToEnumeratedValue(int __n)
    {
        switch(__n)
        {
        case 0:
            return secureLockIconUnsecure;

        case 1:
            return secureLockIconMixed;

        case 2:
            return secureLockIconSecureUnknownBits;

        case 3:
            return secureLockIconSecure40Bit;

        case 4:
            return secureLockIconSecure56Bit;

        case 5:
            return secureLockIconSecureFortezza;

        case 6:
            return secureLockIconSecure128Bit;
        }
        // Unlisted codes keep their raw value but match none of the named constants.
        return new SecureLockIconConstants(__n);
    }

    public static SecureLockIconConstants secureLockIconUnsecure = new SecureLockIconConstants(0);
    public static SecureLockIconConstants secureLockIconMixed = new SecureLockIconConstants(1);
    public static SecureLockIconConstants secureLockIconSecureUnknownBits = new SecureLockIconConstants(2);
    public static SecureLockIconConstants secureLockIconSecure40Bit = new SecureLockIconConstants(3);
    public static SecureLockIconConstants secureLockIconSecure56Bit = new SecureLockIconConstants(4);
    public static SecureLockIconConstants secureLockIconSecureFortezza = new SecureLockIconConstants(5);
    public static SecureLockIconConstants secureLockIconSecure128Bit = new SecureLockIconConstants(6);
    /**
     * Set once by the constructor and package-private, so other classes in this package can read
     * it directly.
     */
    int __Ezj_value;
}

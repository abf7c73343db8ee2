package com.dormelio.util;

import java.util.regex.Pattern;

/**
 * Checks of the values a teleconference is set up with: telephone numbers, PINs and SIP URIs.
 */
public class TelephonyUtils
{
    /** The characters a telephone number may be written with. */
    private static final Pattern TELEPHONE_CHARACTERS = Pattern.compile("[0-9 ()+.\\-]*");

    /**
     * A formatted telephone number: an optional leading +, then digits in groups separated by a
     * space, hyphen or dot, a group optionally in parentheses.
     */
    private static final Pattern TELEPHONE_FORMAT =
        Pattern.compile("\\+?(\\([0-9]+\\)|[0-9]++)([ .\\-]?(\\([0-9]+\\)|[0-9]++))*+");

    /** Fewest and most digits of a formatted telephone number. */
    private static final int MIN_DIGITS = 7;
    private static final int MAX_DIGITS = 15;

    /** A PIN: up to 16 digits, possibly none. */
    private static final Pattern PIN = Pattern.compile("[0-9]{0,16}");

    /** A SIP URI: sip: or sips:, an optional user part, a host and an optional port. */
    private static final Pattern SIP_URI =
        Pattern.compile("sips?:([^@\\s:;]+(:[^@\\s]*)?@)?[A-Za-z0-9]([A-Za-z0-9.\\-]*[A-Za-z0-9])?(:[0-9]{1,5})?(;\\S*)?",
            Pattern.CASE_INSENSITIVE);

    /**
     * Checks that a value is a formatted telephone number.
     *
     * @param value the value
     * @param required whether an empty value is refused
     * @return whether the value is a telephone number (or empty and not required)
     */
    public static boolean isStringATelephoneNumber(String value, boolean required)
    {
        if (value == null || value.trim().length() == 0)
        {
            return !required;
        }
        String number = value.trim();
        if (!TELEPHONE_FORMAT.matcher(number).matches())
        {
            return false;
        }
        int digits = number.replaceAll("[^0-9]", "").length();
        return digits >= MIN_DIGITS && digits <= MAX_DIGITS;
    }

    /**
     * Checks that a value holds only the characters a telephone number is written with; an
     * empty value passes.
     *
     * @param value the value
     * @return whether the value holds only telephone number characters
     */
    public static boolean checkTelephonyNumberIsATelephoneNumber(String value)
    {
        return value != null && TELEPHONE_CHARACTERS.matcher(value).matches();
    }

    /**
     * Checks that a value is a PIN: digits only, an empty value passes.
     *
     * @param value the value
     * @return whether the value is a PIN
     */
    public static boolean isStringAPin(String value)
    {
        return value != null && PIN.matcher(value.trim()).matches();
    }

    /**
     * Checks that a value is a SIP URI.
     *
     * @param value the value
     * @return whether the value is a SIP URI
     */
    public static boolean isStringAValidSipURI(String value)
    {
        return value != null && SIP_URI.matcher(value.trim()).matches();
    }
}

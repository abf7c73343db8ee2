package com.dormelio.util.crypto;

/**
 * Hexadecimal renderings of bytes, two upper-case digits each (as quoted-printable
 * text wants them).
 */
public final class Hex
{
    private Hex()
    {
    }

    /** Renders one byte, e.g. 10 as "0A". */
    public static String toString(byte b)
    {
        return ("" + Character.forDigit((b >> 4) & 0xF, 16) + Character.forDigit(b & 0xF, 16)).toUpperCase();
    }

    /** Renders the bytes one after another, e.g. {1, -1} as "01FF". */
    public static String toString(byte[] data)
    {
        StringBuffer buf = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++)
        {
            buf.append(toString(data[i]));
        }
        return buf.toString();
    }
}

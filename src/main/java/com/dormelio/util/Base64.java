package com.dormelio.util;

/**
 * Provides simplified Base64 encoding/decoding. A 6-bit character set is
 * used consisting of 2^6 or 64 alphanumeric characters.
 */
public class Base64
{
    /**
     * Base64 alphabet for encoding/decoding
     */
    private final static char[] BASE64 =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    /**
     * A private constructor because this class provides only static utility
     * methods.
     */
    private Base64()
    {
    }

    /**
     * Decodes a Base64 string back to a byte array.
     *
     * @param encoded the BASE64 encoded character string
     * @return the raw bytes that were previously encoded into the character string
     * @throws com.dormelio.util.EncodingException
     *          if an invalid character or group size is encountered during
     *          decoding
     */
    public static byte[] decode(String encoded)
        throws EncodingException
    {
        // First pass counts the non-whitespace characters to size the output. It must skip exactly
        // the same whitespace set as the decoding pass.
        int nChars = encoded.length();
        int nBase64 = 0;
        for (int ndx = 0; ndx < nChars; ndx++)
        {
            char c;

            switch (c = encoded.charAt(ndx))
            {
                case ' ': // whitespace is ignored
                case '\t':
                case '\r':
                case '\n':
                    break;
                default:
                    nBase64++;
            }
        }
        // The message reports the raw length, whitespace included, not the count that failed the
        // check.
        if (nBase64 % 4 != 0)
        {
            throw new EncodingException("Invalid length of BASE64 " +
                "encoded value: " + nChars);
        }

        // Each group of 4 characters gives 3 bytes, less one per trailing '='. For example, "TWE="
        // gives 3 - 1 = 2 bytes.
        int nBytes = (nBase64 / 4) * 3;
        int nWritten = 0;
        int block = 0;
        int blockLen = 0;

        final String tail = encoded.replaceAll("[ \t\r\n]+$", "");
        if (tail.endsWith("=="))
        {
            nBytes -= 2;
        }
        else if (tail.endsWith("="))
        {
            nBytes -= 1;
        }
        final byte[] raw = new byte[nBytes];

        for (int ndx = 0; ndx < nChars; ndx++)
        {
            char c;
            int v = 0;

            switch (c = encoded.charAt(ndx))
            {
                case ' ': // whitespace is ignored
                case '\t':
                case '\r':
                case '\n':
                    continue;
                default:
                    if (c >= 'A' && c <= 'Z')
                    {
                        v = c - 'A';
                    }
                    else if (c >= 'a' && c <= 'z')
                    {
                        v = c - 'a' + 26;
                    }
                    else if (c >= '0' && c <= '9')
                    {
                        v = c - '0' + 52;
                    }
                    else if (c == '+')
                    {
                        v = 62;
                    }
                    else if (c == '/')
                    {
                        v = 63;
                    }
                    else if (c == '=' && nWritten == nBytes)
                    {
                        // we're done
                        return raw;
                    }
                    else
                    {
                        // Also reached for an '=' that appears before all expected bytes have been
                        // written.
                        throw new EncodingException(
                            "Invalid character '" + c + "' in BASE64 encoded value.");
                    }
            }

            // Each 6-bit value fills the 24-bit block from the top, at shifts 18, 12, 6 and 0. A
            // byte is emitted as soon as it is complete, so "TWFu" yields 0x4D, 0x61, 0x6E.
            block |= v << ((8 - 2) * (3 - blockLen++));
            switch (blockLen)
            {
                case 2:
                    raw[nWritten++] = (byte)((block >> 16) & 0xFF);
                    break;
                case 3:
                    raw[nWritten++] = (byte)((block >> 8) & 0xFF);
                    break;
                case 4:
                    // The group is finished; the next character starts a fresh block.
                    blockLen = 0;
                    raw[nWritten++] = (byte)(block & 0xFF);
                    block = 0;
                    break;
                default:
                    break;
            }
        }
    
        // Reached when there is no padding, or for empty or all-whitespace input, which gives an
        // empty array.
        return raw;
    }

    /**
     * Encodes raw bytes into a Base64 string.
     *
     * @param raw the raw bytes to be BASE64 encoded
     * @return the BASE64 encoded bytes that can be transmitted/stored as an
     *         "alphanumeric" character string
     */
    public static String encode(byte[] raw)
    {
        StringBuffer encoded = new StringBuffer();
        encode(raw, encoded);
        return encoded.toString();
    }

    /**
     * Encodes raw bytes into a wrapped Base64 string.
     *
     * @param raw     the raw bytes to be BASE64 encoded
     * @param nvpWrap character wrap count
     * @return the BASE64 encoded bytes that can be transmitted/stored as an
     *         "alphanumeric" character string
     */
    public static String encode(byte[] raw, int nvpWrap)
    {
        StringBuffer encoded = new StringBuffer();
        encode(raw, nvpWrap, encoded);
        return encoded.toString();
    }

    /**
     * Encodes raw bytes into a Base64 string buffer.
     *
     * @param raw     the raw bytes to be BASE64 encoded
     * @param encoded the resulting BASE64 encoded bytes in a string buffer
     */
    public static void encode(byte[] raw, StringBuffer encoded)
    {
        // A wrap of -1 disables line breaks.
        encode(raw, -1, encoded);
    }

    /**
     * Encodes raw bytes into a Base64 string buffer.
     *
     * @param raw     the raw bytes to be BASE64 encoded
     * @param nvpWrap character wrap count
     * @param encoded the resulting BASE64 encoded bytes in a string buffer
     */
    public static void encode(byte[] raw, int nvpWrap, StringBuffer encoded)
    {
        int lindex = 0;
        for (int ndx = 0; ndx < raw.length; ndx += 3)
        {
            final int left = Math.min(raw.length - ndx, 3);
            int block = 0;
            for (int c = 0; c < left; c++)
            {
                int mask = raw[ndx + c] & 0xFF;
                // Bytes are packed big-endian into 24 bits, with a short final group left-aligned.
                // A single 0x4D becomes 0x4D0000 and encodes as "TQ==".
                block |= mask << ((3 - 1 - c) * 8);
            }

            switch (left)
            {
                case 1:
                    encoded.append(BASE64[(block >> 18) & 0x3F]);
                    encoded.append(BASE64[(block >> 12) & 0x3F]);
                    encoded.append("==");
                    break;

                case 2:
                    encoded.append(BASE64[(block >> 18) & 0x3F]);
                    encoded.append(BASE64[(block >> 12) & 0x3F]);
                    encoded.append(BASE64[(block >> 6) & 0x3F]);
                    encoded.append("=");
                    break;

                default:
                    encoded.append(BASE64[(block >> 18) & 0x3F]);
                    encoded.append(BASE64[(block >> 12) & 0x3F]);
                    encoded.append(BASE64[(block >> 6) & 0x3F]);
                    encoded.append(BASE64[block & 0x3F]);
                    break;
            }

            // The line length grows in steps of 4, so a break falls after the first group that
            // reaches nvpWrap. A wrap of 10 breaks every 12 characters. Non-positive values never
            // break, and a break may end the output.
            lindex += 4;
            if (lindex >= nvpWrap && nvpWrap > 0)
            {
                // insert line endings
                encoded.append('\n');
                lindex = 0;
            }
        }
    }
}

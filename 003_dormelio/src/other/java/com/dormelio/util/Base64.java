package com.dormelio.util;

/**
 * This class provides methods to encode/decode data using a base 64 encoding scheme.
 */
public class Base64
{
    private Base64()
    {
    }   // default constructor

    /**
     * The base 64 alphabet, indexed by the 6-bit value of each encoded character.
     */
    private final static char [ ] BASE64 =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    /**
     * Decodes a byte array from base64 format.
     *
     * @param encoded a Base64-encoded String.
     * @return a byte array containing binary data.
     * @exception EncodingException if encoded not a valid Base64 string.
     */
    public static byte [ ] decode(String encoded) throws EncodingException
    {
        int nChars = encoded.length();
        int nBase64 = 0;
        for (int i = 0; i < nChars; ++i) {
            char c = encoded.charAt(i);
            switch (c) {
                case 0x09: // whitespace
                case 0x0a:
                case 0x0d:
                case 0x20:
                    break;
                default:
                    ++nBase64;
                    break;
            }   // end switch ( c)
        }   // end for ( ...)
        // Tab, LF, CR and space are skipped when counting, so wrapped output still decodes. The
        // remaining characters must form whole 4-character groups.
        if (nBase64 % 4 != 0) throw new EncodingException("Invalid length of BASE64 encoded value: " + nChars);

        //
        //  Every four characters encode three bytes; each trailing padding character
        // ('=') reduces the number of decoded bytes by one.
        //
        int nBytes = (nBase64 / 4) * 3;
        int nWritten = 0;
        int block = 0;
        int blockLen = 0;
        // Trimmed so that trailing whitespace after the padding does not hide it. For "TWE=", four
        // characters give 3 bytes, less one for the '=', so 2 bytes.
        String trimmed = encoded.trim();
        if (trimmed.endsWith("==")) {
            nBytes -= 2;
        } else if (trimmed.endsWith("=")) {
            --nBytes;
        }
        byte [ ] raw = new byte [nBytes];
        for (int i = 0; i < nChars; ++i) {
            char c = encoded.charAt(i);
            int v = 0;
            if ((c == 0x20) || (c == 0x09) || (c == 0x0a) || (c == 0x0d)) {
                continue;
            } else if ((c >= 0x41) && (c <= 0x5a)) {
                v = c - 0x41;
            } else if ((c >= 0x61) && (c <= 0x7a)) {
                v = c - 0x61 + 26;
            } else if ((c >= 0x30) && (c <= 0x39)) {
                v = c - 0x30 + 52;
            } else if (c == '+') {
                v = 62;
            } else if (c == '/') {
                v = 63;
            } else if ((c == '=') && (nWritten == nBytes)) {
                return raw;
            } else {
                throw new EncodingException("Invalid character '" + c + "' in BASE64 encoded value.");
            }   // end if...elseif...else...
            // Each character fills the next 6 bits from the top of a 24-bit block, at shifts 18,
            // 12, 6 and 0.
            block |= v << (6 * (3 - blockLen++));
            // A byte is emitted as soon as its 8 bits are complete: the top byte after 2
            // characters, the middle after 3, the low byte after 4, and then the block restarts.
            // For "TWE", T=19 and W=22 yield 77, then E=4 yields 97.
            switch (blockLen) {
                case 4 :
                    raw [nWritten++] = (byte) (block & 0xff);
                    blockLen = 0;
                    block = 0;
                    break;
                case 3 :
                    raw [nWritten++] = (byte) ((block >> 8) & 0xff);
                    break;
                case 2 :
                    raw [nWritten++] = (byte) ((block >> 16) & 0xff);
                    break;
                default :
                // noop
            }   // end switch ( blockLen)
        }   // end for ( i...)
        return raw;
    }   // end method decode(String)

    /**
     * Encodes a byte array in base 64 format, without line breaks.
     *
     * @param raw the byte array to be encoded.
     * @return a Base64-encoded String.
     */
    public static String encode(byte [ ] raw)
    {
        StringBuffer encoded = new StringBuffer();
        encode(raw, encoded);
        return encoded.toString();
    }   // end method encode(byte[])

    /**
     * Encodes a byte array in base 64 format, appending a newline whenever a line reaches the
     * given number of characters.
     *
     * @param raw the byte array to be encoded.
     * @param length the line length triggering a line break; &lt;= 0 disables line-wrap.
     * @return a Base64-encoded String.
     */
    public static String encode(byte [ ] raw, int length)
    {
        StringBuffer encoded = new StringBuffer();
        encode(raw, length, encoded);
        return encoded.toString();
    }   // end method encode(byte[])

    /**
     * Appends the encoded form of a byte array in base 64 format to the given StringBuffer,
     * without line breaks.
     *
     * @param raw the byte array to be encoded.
     * @param encoded the destination of the base 64 String.
     */
    public static void encode(byte [ ] raw, StringBuffer encoded)
    {
        encode(raw, -1, encoded);
    }   // end method encode(byte[], StringBuffer)

    /**
     * Appends the encoded form of a byte array in base 64 format to the given StringBuffer,
     * appending a newline whenever a line reaches the given number of characters.
     *
     * @param raw the byte array to be encoded.
     * @param length the line length triggering a line break; &lt;= 0 disables line-wrap.
     * @param encoded the destination of the base 64 String.
     */
    public static void encode(byte [ ] raw, int length, StringBuffer encoded)
    {
        int left, c, mask, block;
        int line = 0;
        for (int i = 0; i < raw.length; i += 3) {
            left = Math.min(raw.length - i, 3);
            block = 0;
            for (c = 0; c < left; ++c) {
                mask = raw [i + c] & 0xff;
                // Bytes are packed big-endian into 24 bits. Missing trailing bytes stay zero,
                // which the padded cases rely on.
                block |= mask << (8 * (2 - c));
            }   // end for ( c...)
            // A final group of 2 bytes gives 3 characters plus "=", and 1 byte gives 2 characters
            // plus "==". The output length is therefore always a multiple of 4.
            switch (left) {
                case 3 :
                    encoded.append(BASE64 [(block >> 18) & 0x3f]);
                    encoded.append(BASE64 [(block >> 12) & 0x3f]);
                    encoded.append(BASE64 [(block >> 6) & 0x3f]);
                    encoded.append(BASE64 [block & 0x3f]);
                    break;
                case 2 :
                    encoded.append(BASE64 [(block >> 18) & 0x3f]);
                    encoded.append(BASE64 [(block >> 12) & 0x3f]);
                    encoded.append(BASE64 [(block >> 6) & 0x3f]);
                    encoded.append("=");
                    break;
                case 1 :
                    encoded.append(BASE64 [(block >> 18) & 0x3f]);
                    encoded.append(BASE64 [(block >> 12) & 0x3f]);
                    encoded.append("==");
                    break;
            }   // end switch ( left)
            // Line length is counted in whole 4-character groups, so a length of 10 breaks after
            // 12 characters. A break may also follow the last group.
            line += 4;
            if ((line >= length) && (length > 0)) {
                encoded.append('\n');
                line = 0;
            }   // end if ( length ...)
        }   // end for ( i...)
    }   // end method encode(byte[], int, StringBuffer)
}   // end class Base64

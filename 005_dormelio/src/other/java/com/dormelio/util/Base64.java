package com.dormelio.util;

import com.dormelio.net.httpCommon.EncodingException;

/**
 * This class provides utility methods for encoding and decoding binary data in
 * BASE64 format. Specified in RFC 2045, section "6.8  Base64 Content-Transfer-Encoding".
 */
public class Base64
{
    /* Characters to be used for BASE64's 64 characters */
    private static final char[] BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    
    /**
     * Hidden constructor for static only class.
     */
    private Base64()
    {
    }
    
    /**
     * Decodes a BASE64 encoded String into its byte array.
     * 
     * @param base64Str the source BASE64 encoded String
     * @return the decoded byte array
     * @throws EncodingException if BASE64 encoding is invalid
     */
    public static byte[] decode(String base64Str) throws EncodingException
    {
        int nChars = base64Str.length();
        
        // Only whole four-character groups are accepted, so unpadded or line-wrapped input throws.
        // A null string throws NullPointerException.
        if (nChars % 4 != 0)
        {
            throw new EncodingException("Invalid length of BASE64 encoded value: " + nChars);
        }
        
        // Each group gives three bytes, less one per trailing '='. Example: "TWFu" gives 3 bytes,
        // "TWE=" gives 2, "TQ==" gives 1, and an empty string gives an empty array.
        int nBytes = (nChars / 4) * 3;
        int nWritten = 0;
        int block = 0;
        int blockLen = 0;
        
        if (base64Str.endsWith("=="))
        {
            nBytes -= 2;
        }
        else if (base64Str.endsWith("="))
        {
            nBytes -= 1;
        }
        
        byte[] raw = new byte[nBytes];
        
        for (int i = 0; i < nChars; ++i)
        {
            char c = base64Str.charAt(i);
            int v = 0;
            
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
                // '=' is accepted only once every expected byte is written. Earlier, like any
                // other character outside the alphabet, it throws.
                break;
            }
            else
            {
                throw new EncodingException("Invalid character '" + c + "' in BASE64 encoded value.");
            }
            
            // The first character of a group fills bits 18-23 and the fourth fills bits 0-5, so
            // the 24-bit group is big-endian.
            block |= (v << (6 * (3 - blockLen++)));
            
            // Each byte is stored as soon as its 8 bits are complete, which happens after the
            // second, third and fourth characters.
            switch (blockLen)
            {
                case 2:
                    raw[nWritten++] = (byte)((block >> 16) & 0xff);
                    break;
                    
                case 3:
                    raw[nWritten++] = (byte)((block >> 8) & 0xff);
                    break;
                    
                case 4:
                    blockLen = 0;
                    raw[nWritten++] = (byte)(block & 0xff);
                    block = 0;
                    break;
            }
        }
        
        return raw;
    }
    
    /**
     * Encodes the given byte array into its BASE64 representation.
     * 
     * @param raw the source bytes to encode
     * @return the BASE64 encoded String
     */
    public static String encode(byte[] raw)
    {
        StringBuffer buffer = new StringBuffer();
        
        encode(raw, buffer);
        
        return buffer.toString();
    }
    
    /**
     * Encodes the given byte array into its BASE64 representation and stores it in the given
     * StringBuffer.
     * 
     * @param raw the source bytes to encode
     * @param buffer the StringBuffer to store the encoded bytes in
     */
    public static void encode(byte[] raw, StringBuffer buffer)
    {
        for (int i = 0; i < raw.length; i += 3)
        {
            int left = Math.min(raw.length - i, 3);
            int block = 0;
            
            for (int c = 0; c < left; ++c)
            {
                // The mask keeps a negative byte from sign-extending into the higher bits of
                // block.
                block |= (raw[i + c] & 0xff) << (8 * (2 - c));
            }
            
            // A final group of 1 or 2 bytes is padded to four characters with "==" or "=". For
            // example, "Ma" encodes to "TWE=".
            switch (left)
            {
                case 3:
                    buffer.append(BASE64[(block >> 18) & 0x3f]);
                    buffer.append(BASE64[(block >> 12) & 0x3f]);
                    buffer.append(BASE64[(block >> 6) & 0x3f]);
                    buffer.append(BASE64[block & 0x3f]);
                    break;
                    
                case 2:
                    buffer.append(BASE64[(block >> 18) & 0x3f]);
                    buffer.append(BASE64[(block >> 12) & 0x3f]);
                    buffer.append(BASE64[(block >> 6) & 0x3f]);
                    buffer.append("=");
                    break;
                    
                case 1:
                    buffer.append(BASE64[(block >> 18) & 0x3f]);
                    buffer.append(BASE64[(block >> 12) & 0x3f]);
                    buffer.append("==");
                    break;
            }
        }
    }
}

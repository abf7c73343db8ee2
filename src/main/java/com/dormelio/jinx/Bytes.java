package com.dormelio.jinx;

/**
 * This class provides quick access to bytes.
 */
public class Bytes
{
    static Byte[] list = new Byte[256];

    static
    {
        for (int i = 0; i < 256; ++i)
        {
            // Index i holds the value i - 128, so list[0] is -128 and list[255] is 127.
            list[i] = new Byte((byte) (i - 128));
        }
    }

    private Bytes()
    {
    }

    /**
     * Gets the shared Byte instance for a byte value.
     *
     * @param b the byte value
     *
     * @return the Byte instance
     */
    public static Byte get(byte b)
    {
        // Adding 128 maps the byte range -128..127 onto indices 0..255.
        return list[b + 128];
    }
}

/*
 * Enciphers or deciphers single 8-byte blocks through the Java runtime's DES cipher in ECB mode
 * with no padding. init must be called before processBlock, and each call builds a new Cipher for
 * the given direction. processBlock passes exactly 8 bytes to update and copies the 8-byte result
 * to the output offset.
 */
package com.dormelio.util.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The DES block cipher (64-bit blocks, 8-byte keys, one block at a time as
 * in ECB mode), through the Java runtime's cipher provider.
 */
public class DES
    implements BlkCipher
{
    private Cipher cipher = null;

    public DES()
    {
    }

    public String getName()
    {
        return "DES";
    }

    public int getKeyLength()
    {
        // DES keys are 8 bytes with one parity bit in each byte, so 64 bits give 56 key bits.
        return 56;
    }

    public int getKeyByteLength()
    {
        return 8;
    }

    public int getBlockLength()
    {
        return 64;
    }

    public int getBlockByteLength()
    {
        return 8;
    }

    public void init(byte[] key, boolean encipher)
    {
        try
        {
            cipher = Cipher.getInstance("DES/ECB/NoPadding");
            // Only key bytes 0 to 7 are used, and any bytes after them are ignored.
            cipher.init(encipher ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"));
        }
        catch (GeneralSecurityException ex)
        {
            throw new IllegalArgumentException("Cannot initialize DES: " + ex);
        }
    }

    public void processBlock(byte[] in, int inOff, byte[] out, int outOff)
    {
        try
        {
            // update returns a new array, so the input and output blocks may be the same bytes.
            byte[] block = cipher.update(in, inOff, 8);
            System.arraycopy(block, 0, out, outOff, 8);
        }
        catch (IllegalStateException ex)
        {
            throw new IllegalStateException("DES used before init");
        }
    }

    public void processBlock(byte[] data, int off)
    {
        processBlock(data, off, data, off);
    }
}

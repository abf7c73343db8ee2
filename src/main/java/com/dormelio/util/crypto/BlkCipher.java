package com.dormelio.util.crypto;

/**
 * A block cipher, such as {@link DES} or {@link ThreeDES}: initialized with a
 * key for one direction, it enciphers or deciphers one block at a time.
 */
public interface BlkCipher
{
    /** Returns the algorithm name, e.g. "DES". */
    public String getName();

    /** Returns the key length in bits. */
    public int getKeyLength();

    /** Returns the key length in bytes. */
    public int getKeyByteLength();

    /** Returns the block length in bits. */
    public int getBlockLength();

    /** Returns the block length in bytes. */
    public int getBlockByteLength();

    /**
     * Sets the key and the direction.
     *
     * @param key      the key bytes
     * @param encipher true to encipher, false to decipher
     */
    public void init(byte[] key, boolean encipher);

    /**
     * Processes the block at <code>inOff</code> of <code>in</code> into
     * <code>out</code> at <code>outOff</code>; the two may be the same place.
     */
    public void processBlock(byte[] in, int inOff, byte[] out, int outOff);

    /** Processes the block at <code>off</code> of <code>data</code> in place. */
    public void processBlock(byte[] data, int off);
}

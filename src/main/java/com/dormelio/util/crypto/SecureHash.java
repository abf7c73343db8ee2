package com.dormelio.util.crypto;

/**
 * A message digest, such as {@link SHA256}: feed it bytes, then take the hash.
 */
public interface SecureHash
{
    /** Returns the algorithm name, e.g. "SHA256". */
    public String getName();

    /** Returns the length of the hash in bytes. */
    public int hashByteLength();

    /** Returns the length of the hash in bits. */
    public int hashBitLength();

    /** Starts a new hash. */
    public void reset();

    /** Adds all the bytes of the buffer to the hash. */
    public void process(byte[] buf);

    /** Adds <code>len</code> bytes of the buffer, from <code>off</code> on, to the hash. */
    public void process(byte[] in, int off, int len);

    /** Completes the hash and returns it. */
    public byte[] hash();
}

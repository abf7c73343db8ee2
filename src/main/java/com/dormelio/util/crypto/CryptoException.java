package com.dormelio.util.crypto;

/**
 * Thrown when a hash or cipher cannot be found or built.
 */
public class CryptoException extends Exception
{
    public CryptoException(String message)
    {
        super(message);
    }
}

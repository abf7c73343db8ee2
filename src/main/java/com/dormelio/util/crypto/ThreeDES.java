/*
 * Chains three DES instances into one block cipher. init() splits a 24-byte key into three 8-byte
 * subkeys and sets each pass's direction, then processBlock() runs pass1, pass2 and pass3 in turn
 * over the same 8 bytes. Encryption encrypts, decrypts, then encrypts, using subkeys in the order
 * 1, 2, 3. Decryption reverses both the subkey order and each direction, so it undoes encryption.
 * init() must be called before processBlock().
 */
package com.dormelio.util.crypto;

/**
 * Implementation of 3DES, a secret key block algorithm.
 */
public class ThreeDES
    implements BlkCipher

{
    // -- Private data items --

    private DES pass1 = new DES();
    private DES pass2 = new DES();
    private DES pass3 = new DES();

    // -- Construction --

    /**
     * Constructor for ThreeDES.
     */
    public ThreeDES()
    {
    }

    // -- Methods --

    /** {@inheritDoc} */
    public String getName()
    {
        return "ThreeDES";
    }


    /** {@inheritDoc} */
    public int getKeyLength()
    {
        // Three times the length reported by the single DES pass.
        return 3*pass1.getKeyLength();
    }


    /** {@inheritDoc} */
    public int getKeyByteLength()
    {
        return 3*pass1.getKeyByteLength();
    }


    /** {@inheritDoc} */
    public int getBlockLength()
    {
        return pass1.getBlockLength();
    }


    /** {@inheritDoc} */
    public int getBlockByteLength()
    {
        return pass1.getBlockByteLength();
    }

    /** {@inheritDoc} */
    public void init(byte[] key, boolean encipher)
    {
        // key must hold at least 24 bytes, or System.arraycopy throws.
        byte subkey[] = new byte[8];
        int  offset, delta;

        // Decryption uses the subkeys in reverse order
        if(encipher)
        {
            offset = 0;
            delta  = 8;
        } else
        {
            // Decryption trace: the offsets run 16, 8, 0, so pass1 decrypts with bytes 16..23,
            // pass2 encrypts with bytes 8..15 and pass3 decrypts with bytes 0..7.
            offset = 16;
            delta  = -8;
        }
        System.arraycopy(key,offset,subkey,0,8);
        pass1.init(subkey,encipher);
        offset += delta; // Move to the next subkey
        System.arraycopy(key,offset,subkey,0,8);
        // The middle pass always runs in the opposite direction to the outer two.
        pass2.init(subkey,!encipher);
        offset += delta; // Move to the next subkey
        System.arraycopy(key,offset,subkey,0,8);
        pass3.init(subkey,encipher);
    }

    /** {@inheritDoc} */
    public void processBlock(byte[] plain, int plainOff, byte[] cipher, int cipherOff)
    {
        // Copying first lets the three passes work in place on the output, leaving plain unchanged
        // when the arrays differ.
        System.arraycopy(plain,plainOff,cipher,cipherOff,8);
        pass1.processBlock(cipher,cipherOff);
        pass2.processBlock(cipher,cipherOff);
        pass3.processBlock(cipher,cipherOff);
    }

    /** {@inheritDoc} */
    public void processBlock(byte[] data, int off)
    {
        pass1.processBlock(data,off);
        pass2.processBlock(data,off);
        pass3.processBlock(data,off);
    }

    // -- Test methods --

    public static void main(String args[])
    {
        byte key[] = new byte[24]; // placeholder key
        byte plain[] = { 0x01,0x23,0x45,0x67,(byte)0x89,(byte)0xAB,(byte)0xCD,(byte)0xE7 };
        byte cipher[] = new byte[8];
        byte decode[] = new byte[8];
        ThreeDES des = new ThreeDES();

        // Encrypts one block, re-initialises for decryption with the same key, and prints input,
        // ciphertext and decoded block.
        des.init(key,true);
        des.processBlock(plain,0,cipher,0);
        des.init(key,false);
        des.processBlock(cipher,0,decode,0);
        System.out.println(Hex.toString(plain) + " -> "
                + Hex.toString(cipher) + " -> "
                + Hex.toString(decode));
    }
}

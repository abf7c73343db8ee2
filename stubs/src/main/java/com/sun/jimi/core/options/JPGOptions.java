/*
 * Stand-in for the Jimi image library (com.sun.jimi), which no registry serves: only the
 * members the project calls, reading and writing through javax.imageio.
 */
package com.sun.jimi.core.options;

public class JPGOptions
{
    private int quality = 75;

    /** Sets the JPEG quality, 0 (smallest) to 100 (best). */
    public void setQuality(int quality) throws OptionException
    {
        if (quality < 0 || quality > 100)
        {
            throw new OptionException("JPEG quality out of range 0..100: " + quality);
        }
        this.quality = quality;
    }

    public int getQuality()
    {
        return quality;
    }
}

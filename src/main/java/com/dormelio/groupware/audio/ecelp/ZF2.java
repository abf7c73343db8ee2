package com.dormelio.groupware.audio.ecelp;

/**
 * Second-order zero filter.
 */
public class ZF2 extends Filter
{
    /**
     * Instantiate a second-order zero filter.
     */
    public ZF2()
    {
        super(2);
    }

    /**
     * Second-order zero filter.
     *
     * @param   dataCnt
     *          Number of data samples contained within <code>data</code>.
     * @param   data
     *          Array containing data to filter.  Filter <i>is</i>
     *          performed in-place!
     */
    @Override
    public void filter(int dataCnt, float[] data)
    {
        for (int dataIdx = 0; dataIdx < dataCnt; dataIdx++) {
            memory[0] = data[dataIdx];
            // y[n] = coeffs[2] * x[n-2] + coeffs[1] * x[n-1] + coeffs[0] * x[n]. Left-to-right
            // evaluation reads each memory slot before the next term overwrites it.
            data[dataIdx] = memory[2] * coeffs[2]
                          + (memory[2] = memory[1]) * coeffs[1]
                          + (memory[1] = memory[0]) * coeffs[0];
        }
    }
}

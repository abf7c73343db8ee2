package com.dormelio.groupware.audio.ecelp;

/**
 * Order-1 zero filter.
 */
public class ZF1 extends Filter
{
    /**
     * Instantiate a first-order zero filter.
     */
    public ZF1()
    {
        super(1);
    }

    /**
     * First-order zero filter.
     *
     * @param   dataCnt
     *          Number of data samples contained within <code>data</code>.
     * @param   data
     *          Array containing data to filter.  Filter is in-place.
     */
    @Override
    public void filter(int dataCnt, float[] data)
    {
        for (int dataIdx = 0; dataIdx < dataCnt; dataIdx++) {
            memory[0] = data[dataIdx];
            // y[n] = coeffs[1] * x[n-1] + coeffs[0] * x[n]. Left-to-right evaluation reads
            // memory[1] before it is overwritten with x[n].
            data[dataIdx] = memory[1] * coeffs[1]
                          + (memory[1] = memory[0]) * coeffs[0];
        }
    }
}

package com.dormelio.groupware.audio.ecelp;

/**
 * Two-pole predictor filter.
 */
public class PF2 extends Filter
{
    /**
     * Instantiate a second-order predictor filter.
     */
    public PF2()
    {
        super(2);
    }

    /**
     * Second-order all-pole filter, applied in place.
     *
     * @param   dataCnt
     *          Number of data samples contained within <code>data</code>.
     * @param   data
     *          Array containing data to filter.
     */
    @Override
    public void filter(int dataCnt, float[] data)
    {
        // Java evaluates left to right, so coeffs[2] * memory[2] reads y[n-2] before memory[2]
        // takes y[n-1]. Swapping the terms changes the result.
        for (int dataIdx = 0; dataIdx < dataCnt; dataIdx++)
            memory[1] = data[dataIdx] += - coeffs[2] * memory[2]
                                         - coeffs[1] * (memory[2] = memory[1]);
    }
}

package com.dormelio.groupware.audio.ecelp;

/**
 * Zero filter.
 */
public class ZF extends Filter
{
    /**
     * Instantiate a 10th-order zero filter.
     */
    public ZF()
    {
        super(10);
    }

    /**
     * Apply the {@link #coeffs} to the given array.
     * <p>
     * The first filter coefficient applies to the current data point.
     *
     * @param   dataCnt
     *          Number of data samples contained within <code>data</code>.
     * @param   data
     *          Array containing data to filter.  The results of the filtering
     *          are returned in place.
     */
    @Override
    public void filter(int dataCnt, float[] data)
    {
        for (int dataIdx = 0; dataIdx < dataCnt; dataIdx++) {
            // y[n] is coeffs[k] * x[n-k] summed over k = 0..order, with memory[k] holding x[n-k].
            // The oldest term is read before the shift below overwrites memory[order].
            memory[0] = data[dataIdx];
            float f = memory[order] * coeffs[order];
            for (int j = order;
                --j >= 0;
                /**/)
            {
                float mj = memory[j];
                float cj = coeffs[j];

                memory[j + 1] = mj;
                f += mj * cj;
            }
            data[dataIdx] = f;
        }
    }
}

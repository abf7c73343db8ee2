package com.dormelio.groupware.audio.ecelp;

/**
 * Predictor filter.
 */
public class PF extends Filter
{
    public PF()
    {
        super(10);
    }

    /**
     * Tenth-order all-pole filter, applied in place.
     *
     * @param   dataCnt
     *          Number of data samples contained within <code>data</code>.
     * @param   data
     *          Array containing data to filter.
     */
    @Override
    public void filter(int dataCnt, float[] data)
    {
        for (int dataIdx = 0; dataIdx < dataCnt; dataIdx++) {
            // y[n] = x[n] minus coeffs[k] * y[n-k] summed over k = 1..order, with memory[k]
            // holding y[n-k]. The oldest term is read first because the shift overwrites it.
            float f = data[dataIdx] - (coeffs[order] * memory[order]);
            for ( int j = order
                ; --j > 0
                ;)
            {
                float fcj = coeffs[j];
                float mj = memory[j];

                memory[j + 1] = mj;
                f -= fcj * mj;
            }
            // coeffs[0] and memory[0] are never read.
            data[dataIdx] = memory[1] = f;
        }
    }
}

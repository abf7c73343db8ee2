package com.dormelio.groupware.audio.ecelp;

/**
 * Utility class to implement a filter of arbitrary order.
 */
public abstract class Filter
{
    /**
     * Filter coefficients - the zero index corresponds to the feed-forward
     * coefficient (if any).
     */
    protected float[] coeffs;

    /**
     * Filter working memory space - <code>order + 1</code> length
     */
    protected float[] memory;

    /**
     * Filter order.
     */
    protected int order;

    /**
     * Instantiate a filter of the specified order.
     *
     * @param   order
     *          The order of the filter.
     */
    protected Filter(int order) {
        this.order = order;
        // Both arrays hold order + 1 entries. The pole filters never read coeffs[0] or memory[0];
        // the zero filters use memory[0] for the current input.
        coeffs = new float[order + 1];
        memory = new float[order + 1];
    }

    /**
     * Equivalent to <code>filter(data.length, data)</code>.  Filter operates
     * in place.
     *
     * @param   data
     *          The data to be filtered.  This array will be filtered
     *          in-place.
     */
    public void filter(float[] data)
    {
        // Filters the whole array.
        filter(data.length, data);
    }

    /**
     * Filter the first <code>dataCnt</code> points of <code>data</code>.
     * Filter operates in place.
     *
     * @param   dataCnt
     *          Number of data points within <code>data[]</code> to filter.
     * @param   data
     *          Input data to be filtered.
     */
    public abstract void filter(int dataCnt, float[] data);

    /**
     * Returns the <code>coefficients</code> used by this filter.  The
     * coefficient array is of length <code>order + 1</code>, where
     * <code>coeffs[0]</code> represents the "z^0" coefficient and
     * <code>coeffs[order]</code> represents the "z^order" coefficient.
     *
     * @return  The coefficients used by this filter.  The returned array is
     *          live.
     */
    public float[] getCoeffs()
    {
        // Callers may write through the returned array; the encoder fills pwpf's coefficients this
        // way.
        return coeffs;
    }

    /**
     * Returns the working memory used by this filter.  The
     * memory array is of length <code>order + 1</code>, where
     * <code>memory[0]</code> represents the <i>current</i> data point and
     * <code>memory[order]</code> represents the <i>oldest</i> data point.
     *
     * @return  The working memory used by this filter.  The returned array
     *          is live.
     */
    public float[] getMemory()
    {
        // Callers wanting a snapshot must copy it, as the encoder does before its searches.
        return memory;
    }

    /**
     * Return the filter's order.
     *
     * @return  The order of the filter.
     */
    public int getOrder()
    {
        return order;
    }

    /**
     * Set the filter's coefficients.
     *
     * @param   newCoeffs
     *          New coefficients to be used - must be of length
     *          <code>order + 1</code>.
     */
    public void setCoeffs(float[] newCoeffs)
    {
        // Copies exactly order + 1 values. A longer array is accepted, a shorter one throws
        // ArrayIndexOutOfBoundsException. The caller's array is not kept.
        System.arraycopy(newCoeffs, 0, coeffs, 0, order + 1);
    }

    /**
     * Set the filter's working memory to a specified memory state.
     *
     * @param   newMemory
     *          New memory values - must be of length <code>order + 1</code>.
     */
    public void setMemory(float[] newMemory)
    {
        // Copies, so the source array stays unchanged as the filter runs on.
        System.arraycopy(newMemory, 0, memory, 0, order + 1);
    }

    /**
     * Zero the filter coefficients.
     */
    public void zeroCoeffs()
    {
        for (int idx = 0; idx <= order; idx++)
            coeffs[idx] = (float)0.0;
    }

    /**
     * Zero the filter's working memory.
     */
    public void zeroMemory()
    {
        for (int idx = 0; idx <= order; idx++)
            memory[idx] = (float)0.0;
    }
}

package com.dormelio.groupware.audio.resampler;

/**
 * Converter class for 16-bit PCM data from one sampling frequency
 * to another.
 * 
 */
public class Resampler {

    /** 
     * The fixed-length portion of the chunkBuf. 
     */
    private static final int CHUNK_SIZE = 2000;

    /**
     * A buffer which holds the current source data.  The buffer will have
     * delayCnt samples of padding at both the front and back ends of the
     * array corresponding to the historical samples that bookend the main
     * part of the data.
     */
    private short[] chunkBuf;

    /**
     * The cumulative number of samples successfully resampled since the last
     * reset.
     */
    private long cumSrcCnt;
    
    /**
     * Because the interpolator is symmetrical about the current sample, it
     * introduces a delay of delayCnt samples to capture the output samples
     * corresponding to an input chunk.
     */
    private int delayCnt;

    /** 
     * The butterworth lowpass filter object.  
     */
    private ButterworthLPF lowpassFilter;

    /**
     * The sampling rate for the current state.
     */
    private int srcRate;

    /** The quarter-sample values of x smod sinc (x) for this resampler. */
    private float[] xSincOfXTbl;

    /**
     * Constructs a resampler.
     *
     * @param      srcRate              the sampling rate (Hz) of the source
     *                                  sample data.  The source rate can
     *                                  change more or less dynamically.
     * @param      delayCnt             the number of zero samples for which the
     *                                  resampler compensates for filter delay.
     *
     * @exception  IllegalArgumentException
     *                                  thrown on invalid parameter values.
     */
    public Resampler (int srcRate, int delayCnt) {
	// delayCnt starts at -1 so that reset always takes the allocation branch. Otherwise it would
	// try to clear a null chunkBuf.
	lowpassFilter = null;
	cumSrcCnt = 0;
	this.delayCnt = -1;
	xSincOfXTbl = null;
	reset (srcRate, delayCnt);
    }

    /**
     * Returns a midband equivalent of a buffer of input signals, applying
     * the antialiasing filter when downsampling.
     *
     * @param      srcBuf               the input signal buffer.
     * @param      srcOff               the starting point in the buffer.
     * @param      srcCnt               the number of source samples.
     * @param      resRate              the rate for the desired output signal.
     * @param      resBuf               the output signal buffer.
     * @param      resOff               the starting point in the buffer.
     *
     * @exception  IllegalArgumentException
     *                                  thrown on invalid parameter values.
     *
     * @return     the number of resampled samples.
     */
    public int resample (short[] srcBuf, int srcOff, int srcCnt,
	int resRate, short[] resBuf, int resOff) {
	return resample (srcBuf, srcOff, srcCnt, resRate, resBuf,
	    resOff, true);
    }
    
    /**
     * Returns a midband equivalent of a buffer of input signals.  If
     * antialias = true and the output rate is lower than the source rate,
     * the source is lowpass filtered first.  If antialias = false, this
     * method will not apply the antialiasing filter.
     *
     * @param      srcBuf               the input signal buffer.
     * @param      srcOff               the starting point in the buffer.
     * @param      srcCnt               the number of source samples.
     * @param      resRate              the rate for the desired output signal.
     * @param      resBuf               the output signal buffer.
     * @param      resOff               the starting point in the buffer.
     * @param      antialias            whether or not to apply the filter.
     *
     * @exception  IllegalArgumentException
     *                                  thrown on invalid parameter values.
     *
     * @return     the number of resampled samples.
     */    
    public int resample (short[] srcBuf, int srcOff, int srcCnt,
	int resRate, short[] resBuf, int resOff, boolean antialias) {

	// Bomb if incompatible arguments are specified.
	if (srcBuf == null) {
	    throw new IllegalArgumentException ("srcBuf = null");
	}
	if (srcOff < 0) {
	    throw new IllegalArgumentException ("srcOff (" + srcOff +
		") < 0");
	}
	if (srcOff >= srcBuf.length) {
	    throw new IllegalArgumentException ("srcOff (" + srcOff +
		") >= srcBuf.length (" + srcBuf.length + ")");
	}
	if (srcCnt < 1) {
	    throw new IllegalArgumentException ("srcCnt (" + srcCnt +
		") < 1");
	}
	if (srcOff + srcCnt > srcBuf.length) {
	    throw new IllegalArgumentException ("srcOff (" + srcOff +
		") + srcCnt (" + srcCnt + ") > srcBuf.length (" +
		srcBuf.length + ")");
	}
	if (resRate < 1) {
	    throw new IllegalArgumentException ("resRate (" + resRate +
		") < 1");
	}
	if (resBuf == null) {
	    throw new IllegalArgumentException ("resBuf = null");
	}
	if (resOff < 0) {
	    throw new IllegalArgumentException ("resOff (" + resOff +
		") < 0");
	}

	// Make sure that the output buffer contains enough space for the
	// current output stream.
	int resCnt = (int) (((srcCnt + cumSrcCnt) * resRate +
	    srcRate - 1L) / srcRate - (cumSrcCnt * resRate + srcRate - 1L) /
	    srcRate);
	// Checked before cumSrcCnt advances, so a rejected call consumes no input. For example, one
	// sample at half rate right after an even count yields 0 and throws.
	if (resCnt < 1) {
	    throw new IllegalArgumentException ("resCnt (" + resCnt +
		") < 1");
	}	
	if (resOff + resCnt > resBuf.length) {
	    throw new IllegalArgumentException ("resOff (" + resOff +
		") + resCnt (" + resCnt + ") > resBuf.length (" + 
		resBuf.length + ")");
	}

	// Resample chunks of source data as long as more source data remains.
	int chunkCnt = CHUNK_SIZE;
	int origResOff = resOff;
	while (srcCnt > 0) {

	    // Determine the length of the current chunk.
	    if (srcCnt < CHUNK_SIZE) {
		chunkCnt = srcCnt;
	    }

	    // Lowpass-filter the source.
	    if (resRate < srcRate && antialias) {
		if (lowpassFilter == null) {
		    // The order-6 filter is created once and reused, so its history carries across calls
		    // and chunks.
		    lowpassFilter = new ButterworthLPF (6);
		}
		// A cutoff of 49% of the output rate passes designFilter's check, because resRate <
		// srcRate. For 8000 Hz it is 3920 Hz. New data always lands after the 2 * delayCnt history
		// slots.
		lowpassFilter.applyFilter (srcRate, 49 * resRate / 100,
		    srcBuf, srcOff, chunkCnt, chunkBuf, 2 * delayCnt);
	    }
	    else {
		System.arraycopy (srcBuf, srcOff, chunkBuf, 2 * delayCnt,
		    chunkCnt);
	    }

	    // Resample the lowpass-filtered input samples.
	    resOff += resampleChunk (chunkCnt, resRate, resBuf, resOff);

	    // Shift the chunk buffer in order to save the delay samples
	    // for the next chunk.
	    System.arraycopy (chunkBuf, chunkCnt, chunkBuf, 0, 2 * delayCnt);
	    // Advanced only after resampleChunk, which uses cumSrcCnt as the start position of this
	    // chunk.
	    cumSrcCnt += chunkCnt;
	    srcCnt -= chunkCnt;
	    srcOff += chunkCnt;
	}

	// Return the total number of samples in the resampled stream.
	return resOff - origResOff;
    }

    /**
     * Returns the equivalent of a buffer of input signals without 
     * applying any antialias filter (decimation may introduce
     * additional noise).
     *
     * @param      srcBuf               the input signal buffer.
     * @param      srcOff               the starting point in the buffer.
     * @param      srcCnt               the number of source samples.
     * @param      resRate              the rate for the desired output signal.
     * @param      resBuf               the output signal buffer.
     * @param      resOff               the starting point in the buffer.
     *
     * @exception  IllegalArgumentException
     *                                  thrown on invalid parameter values.
     *
     * @return     the number of resampled samples.
     */
    public int resampleWithoutFiltering (short[] srcBuf, int srcOff,
	int srcCnt, int resRate, short[] resBuf, int resOff) {
	return resample (srcBuf, srcOff, srcCnt, resRate, resBuf,
	    resOff, false);
    }
    
    /**
     * Resamples the current chunk buffer to resRate Hz.  This method does
     * no additional postfiltering.
     *
     * @param      chunkCnt             the number of samples in the current
     *                                  chunk.
     * @param      resRate              the rate for the desired output signal.
     * @param      resBuf               the output signal buffer.
     * @param      resOff               the starting point in the buffer.
     *
     * @return     the number of resampled samples.
     */
    private int resampleChunk (int chunkCnt, int resRate,
	short[] resBuf, int resOff) {

	// Find the first and last destination samples that correspond to
	// source samples in the current chunk, so that there are no gaps or
	// overlaps at chunk boundaries.
	long resFirst = (cumSrcCnt * resRate + srcRate - 1) / srcRate;
	long resLimit = ((cumSrcCnt + chunkCnt) * resRate + srcRate - 1) /
	    srcRate;

	// If the rates match, then no interpolation is necessary;
	// copy the chunk directly into the output buffer.
	int resChunkCnt = (int) (resLimit - resFirst);
	// The copy from delayCnt keeps the same delay as the interpolated path.
	if (resRate == srcRate) {
	    System.arraycopy (chunkBuf, delayCnt, resBuf, resOff, chunkCnt);
	    return chunkCnt;
	}
	
	// Resample by sampling the surrounding source samples with appropriate
	// weighting factors.
	for (int resIdx = 0; resIdx < resChunkCnt; resIdx++) {

	    // Find the current fractional offset into the chunk buffer.
	    long temp = (resFirst + resIdx) * srcRate;
	    // The output sample maps to source position temp / resRate. xFloor is the integer part and
	    // iFract / resRate is the fraction.
	    long xFloor = temp / resRate;
	    int iFract = (int) (temp % resRate);
	    float xFract = (float) iFract / resRate;

	    // Use the previous sample as the basis for interpolation,
	    // offset by the delay.
	    int chunkIdx = (int) (xFloor - cumSrcCnt) + delayCnt;

	    // Interpolate unless xFract is 0.
	    if (iFract != 0) {
		float sum = 0f;
		// This evaluates sinc interpolation with sin(π(x - i)) factored out as ±sin(πx). i
		// advances twice per pass to alternate the signs, which covers 2 * delayCnt + 1 taps.
		for (int i = -delayCnt; i <= delayCnt; i++) {
		    sum += chunkBuf[chunkIdx + i] / (xFract - i);
		    if (++i > delayCnt) {
			break;
		    }
		    sum -= chunkBuf[chunkIdx + i] / (xFract - i);
		}

		// Clamp the result to 16 bits before storing it.
		float y = sum * xSincOfX (iFract, resRate);
		// The first tap is i = -delayCnt, whose true sign is (-1)^delayCnt, so the sum is negated
		// when delayCnt is odd.
		if ((delayCnt & 1) != 0) {
		    y = -y;
		}
		int yInt = (int) y;
		int clipper = Short.MIN_VALUE - yInt;
		clipper &= ~ (clipper >> 31);
		yInt += clipper;
		clipper = Short.MAX_VALUE - yInt;
		clipper &= clipper >> 31;
		yInt += clipper;
		resBuf[resIdx + resOff] = (short) yInt;
	    }
	    else {
		// With no fractional part, the output falls exactly on a source sample.
		resBuf[resIdx + resOff] = chunkBuf[chunkIdx];
	    }
	}
	return resChunkCnt;
    }

    /**
     * Resets the resampler.  This includes clearing the lowpass prefilter
     * buffer, correcting for a new sampling rate, and reallocating the chunk
     * buffer to accommodate a new zero-padding factor.
     *
     * @param      srcRate              the sampling rate (Hz) of the source
     *                                  sample data.
     * @param      delayCnt             the number of zero samples for which the
     *                                  resampler compensates for filter delay.
     *
     * @exception  IllegalArgumentException
     *                                  thrown on invalid parameter values.
     */
    public void reset (int srcRate, int delayCnt) {		

	// Bomb if the zero-padding is negative or if the source rate is not
	// positive.
	if (srcRate < 1) {
	    throw new IllegalArgumentException ("srcRate (" + srcRate +
		") < 1");
	}
	if (delayCnt < 0) {
	    throw new IllegalArgumentException ("delayCnt (" + delayCnt +
		") < 0");
	}

	// Update the sampling rate and set up the chunk buffer.
	this.srcRate = srcRate;
	// The buffer is reallocated when the padding changes and zeroed otherwise, so stale history
	// never reaches a fresh stream.
	if (delayCnt != this.delayCnt) {

	    // Reallocate a buffer of the correct length for resampling input
	    // buffers.  There are delayCnt extra slots at the front and back
	    // of the buffer.
	    this.delayCnt = delayCnt;
	    chunkBuf = new short[delayCnt + CHUNK_SIZE + delayCnt];
	}
	else {

	    // Clear the array.
	    for (int i = 0; i < chunkBuf.length; i++ )
		chunkBuf[i] = 0;
	}
	// Restarts the ceiling arithmetic at zero, so output positions count from the reset.
	cumSrcCnt = 0;

	// Clear the lowpass filter.
	if (lowpassFilter != null) {
	    lowpassFilter.reset();
	}
    }

    /**
     * Returns x smod sinc (x), interpolated from a table of quarter-sample
     * values.
     *
     * @param      xNumer             the numerator of x (the use of ints here
     *                                avoids roundoff error in the call).
     * @param      xDenom             the denominator of x.
     *
     * @return     x smod sinc (x).
     */    
    private float xSincOfX (int xNumer, int xDenom) {

	// Entry k holds sin(4πk / xDenom) / π. The length covers index xNumerDiv4 + 1 for any xNumer
	// up to xDenom - 1. For example, xDenom 8000 gives 2001 entries.
	int xSincOfXTblLen = ((xDenom - 1) >> 2) + 2;
	if (xSincOfXTbl == null || xSincOfXTbl.length != xSincOfXTblLen) {
	    xSincOfXTbl = new float[xSincOfXTblLen];

	    // Rebuild the table whenever the denominator changes its length.
	    for (int i = 0; i < xSincOfXTblLen; i++) {
		xSincOfXTbl[i] = (float) (Math.sin (4.0 * Math.PI * i /
		    xDenom) / Math.PI);
	    }
	}
	int xNumerDiv4 = xNumer >> 2;
	int xNumerMod4 = xNumer & 3;
	if (xNumerMod4 == 0) {
	    return xSincOfXTbl[xNumerDiv4];
	}
	// Linear interpolation between neighbouring entries, weighted by the remainder of xNumer after
	// division by 4.
	return .25f * ((4 - xNumerMod4) * xSincOfXTbl[xNumerDiv4] +
	    xNumerMod4 * xSincOfXTbl[xNumerDiv4 + 1]);
    }
}

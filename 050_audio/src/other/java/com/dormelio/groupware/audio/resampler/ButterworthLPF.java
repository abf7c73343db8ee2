package com.dormelio.groupware.audio.resampler;

/**---------------------------------------------------------------------------*
 * This class provides a digital Butterworth lowpass filter.  This class
 * supports only unidirectional filtering (i.e., the filter is applied in one
 * direction only).  Filter state is carried over from one
 * {@link #applyFilter applyFilter} call to another under the assumption that
 * the caller is filtering a long sequence of digital samples in
 * producer-consumer fashion.  If this is not the case or if the filter state
 * is for some reason suspect, {@link #reset reset} can be called to clear it.
 *-----------------------------------------------------------------------------
 */
public class ButterworthLPF
{
	//--------------------------------------------------------------------------
	// Instance variables
	//--------------------------------------------------------------------------

	/*
	 * The following variables contain the filter parameters, which are set when
	 * designFilter() is called.
	 */
	private int cutoffFreq = -1;

	/**
	 * Gain of the unnormalised filter at DC; each input sample is divided by it so a constant
	 * input passes at unity gain. It is zero until designFilter runs, and applyFilter always
	 * designs first because sampFreq starts at -1 and any valid rate differs from that.
	 */
	private float dcGain = 0.0F;

	private int order;

	private int sampFreq = -1;

	/**
	 * Analog prototype poles on the unit circle, fixed by order; designFilter maps them to the
	 * z-plane for each rate pair.
	 */
	private Complex[] sPoles;

	private float[] xCoeffs;

	private float[] yCoeffs;

	/*
	 * The following variables contain transient filter state.  Resetting the
	 * filter resets all of the variables.  Note that IIR filtering requires
	 * external storage for the filter outputs, not just the filter inputs.
	 */
	private float[] x;

	private float[] y;

	/**---------------------------------------------------------------------*
	 * Create a new Butterworth lowpass filter of the given <CODE>order</CODE>.
	 *
	 * @param       order the filter design order.
	 *
	 * @exception   java.lang.IllegalArgumentException if <CODE>order</CODE> is
	 *              less than one.
	 *----------------------------------------------------------------------*/

	public ButterworthLPF(int order)
	{
		if (order < 1)
		{
			throw new IllegalArgumentException(
					"order (" + order + ") < 1");
		}

		this.order = order;
		sPoles = new Complex[order];
		// x and y hold the last order+1 inputs and outputs, oldest at index 0 and the current
		// sample at index order.
		x = new float[order + 1];
		xCoeffs = new float[order + 1];
		y = new float[order + 1];
		// One fewer feedback coefficient: y[order] is the output being computed, with an implied
		// coefficient of one.
		yCoeffs = new float[order];
		for (int n = 0; n < order; n++)
		{
			// Left-half-plane poles spaced pi/order apart, symmetric about the negative real axis,
			// so they come in conjugate pairs; odd orders add a real pole at -1. For order 2 the
			// angles are 135 and 225 degrees.
			double theta = (n + 0.5 * (order + 1)) * Math.PI / order;
			sPoles[n] = new Complex(Math.cos(theta), Math.sin(theta));
		}
		// Numerator coefficients are the binomials C(order, k), i.e. (1 + z^-1)^order, so every
		// zero sits at Nyquist. For order 6 they are 1, 6, 15, 20, 15, 6, 1.
		for (int k = 0; k <= order; k++)
		{
			xCoeffs[k] = 1.0F;
			for (int n = 0; n < k; n++)
			{
				// Multiply order*(order-1)*...*(order-k+1) first, then divide by k!; for order 6
				// and k 2 that is 30 / 2 = 15.
				xCoeffs[k] *= (order - n);
			}
			for (int n = 2; n <= k; n++)
			{
				xCoeffs[k] /= n;
			}
		}

	}

	//--------------------------------------------------------------------------
	// Public methods
	//--------------------------------------------------------------------------

	/**---------------------------------------------------------------------*
	 * Apply this Butterworth lowpass filter to a block of data found in the
	 * buffer <CODE>srcBuf</CODE>, filling the buffer <CODE>resBuf</CODE> with
	 * the filtered data.  The block of data to be filtered starts at offset
	 * <CODE>srcOff</CODE> in the buffer <CODE>srcBuf</CODE>, and is
	 * <CODE>srcCnt</CODE> samples long.  The filtered data will replace the
	 * data between offset <CODE>resOff</CODE> and
	 * <CODE>resOff+srcCnt-1</CODE>, inclusive, in the buffer
	 * <CODE>resBuf</CODE>.  The filter will be designed for the given
	 * <CODE>sampFreq</CODE> and <CODE>cutoffFreq</CODE>.  Note that the same
	 * buffer can be used for both the source and the result (in which case
	 * the original data will be overwritten), or separate source and result
	 * buffers can be used (the source data will remain intact in this case).
	 * If filter state must be preserved across filtering of other data in the
	 * buffer <CODE>resBuf</CODE>, the source buffer must be different from the
	 * result buffer.
	 *
	 * @param       sampFreq the sample frequency of the signal to be
	 *              filtered.
	 * @param       cutoffFreq the low-pass cutoff frequency.
	 * @param       srcBuf the data buffer for the signal to be filtered.
	 * @param       srcOff the offset in the data buffer for the beginning of
	 *              the signal to be filtered.
	 * @param       srcCnt the number of samples to be filtered.  I.e., the
	 *              length of the signal to be filtered.
	 * @param       resBuf the data buffer for the filtered signal.
	 * @param       resOff the offset in the data buffer for the beginning of
	 *              the signal result.
	 *
	 * @exception   java.lang.IllegalArgumentException if <CODE>srcOff</CODE>
	 *              and/or <CODE>srcCnt</CODE> are such that
	 *              <CODE>srcOff</CODE> or <CODE>srcOff + srcCnt</CODE> are
	 *              not in the range <CODE>(0, srcBuf.length - 1)</CODE>,
	 *              and/or if <CODE>resOff</CODE> is such that
	 *              <CODE>resOff</CODE> or <CODE>resOff + srcCnt</CODE> are
	 *              not in the range <CODE>(0, resBuf.length - 1)</CODE>.
	 *
	 * @see         #designFilter
	 *----------------------------------------------------------------------*/

	public void applyFilter(int sampFreq, int cutoffFreq, short[] srcBuf,
			int srcOff, int srcCnt,
			short[] resBuf, int resOff)
	{
		//
		// Validate parameters
		//

		if (srcBuf == null)
		{
			throw new IllegalArgumentException("srcBuf = null");
		}

		if (srcOff < 0)
		{
			throw new IllegalArgumentException("srcOff (" + srcOff + ") < 0");
		}

		if (srcCnt < 0)
		{
			throw new IllegalArgumentException("srcCnt (" + srcCnt + ") < 0");
		}

		if (srcOff + srcCnt > srcBuf.length)
		{
			throw new IllegalArgumentException("srcOff (" + srcOff + ") + "
					+ "srcCnt (" + srcCnt + ") > "
					+ "srcBuf.length (" + srcBuf.length + ")");
		}

		if (resOff < 0)
		{
			throw new IllegalArgumentException("resOff (" + resOff + ") < 0");
		}

		if (resOff + srcCnt > resBuf.length)
		{
			throw new IllegalArgumentException("resOff (" + resOff + ") + "
					+ "srcCnt (" + srcCnt + ") > "
					+ "resBuf.length (" + resBuf.length + ")");
		}

		//
		// Design the filter if necessary
		//

		if (sampFreq != this.sampFreq || cutoffFreq != this.cutoffFreq)
		{
			// Redesigning also resets x and y, so changing either frequency between calls discards
			// the carried-over state.
			designFilter(sampFreq, cutoffFreq);
		}

		//
		// Filter the data
		//

		for (int n = 0; n < srcCnt; n++)
		{
			// Shift both histories one place toward index 0, dropping the oldest sample.
			System.arraycopy(x, 1, x, 0, order);
			// The source sample is read before the result at the same index is written, so srcBuf
			// and resBuf may be one array with one offset.
			x[order] = (float) srcBuf[srcOff + n] / dcGain;
			System.arraycopy(y, 1, y, 0, order);
			float sum = 0.0F;
			for (int k = 0; k < order; k++)
			{
				// Stops before index order: after the shift y[order] holds a stale value, which is
				// overwritten below.
				sum += ((yCoeffs[k] * y[k]) + (xCoeffs[k] * x[k]));
			}
			sum += xCoeffs[order] * x[order];
			y[order] = sum;
			// The cast truncates toward zero; the two masked adds clamp to the short range without
			// branching. The first lifts anything below -32768 to -32768, the second lowers
			// anything above 32767 to 32767, e.g. 40000 gives jval -7233 and ival 32767.
			int ival = (int) sum;
			int jval;
			jval = -32768 - ival;
			ival += jval & ~(jval >> 31);
			jval = 32767 - ival;
			ival += jval & (jval >> 31);
			resBuf[resOff + n] = (short) ival;
		}
	}

	/**---------------------------------------------------------------------*
	 * Design the filter for the given <CODE>sampFreq</CODE> and
	 * <CODE>cutoffFreq</CODE>, and initialize the filter.  To prevent
	 * transients, this method should be called before calling
	 * <CODE>applyFilter</CODE> in order to design the filter for the correct
	 * sample and cutoff frequencies.
	 *
	 * @param       sampFreq the sample frequency of the signal to be
	 *              filtered.
	 * @param       cutoffFreq the low-pass cutoff frequency.
	 *
	 * @exception   java.lang.IllegalArgumentException if either
	 *              <CODE>sampFreq</CODE> or <CODE>cutoffFreq</CODE> is less
	 *              than one or if <CODE>cutoffFreq</CODE> does not satisfy
	 *              the Nyquist criterion.
	 *----------------------------------------------------------------------*/

	public void designFilter(int sampFreq, int cutoffFreq)
	{
		//
		// Validate parameters
		//

		if (sampFreq < 1)
		{
			throw new IllegalArgumentException("Sample frequency ("
					+ sampFreq + ") < 1");
		}

		if (cutoffFreq < 1)
		{
			throw new IllegalArgumentException("Cutoff frequency ("
					+ cutoffFreq + ") < 1");
		}

		// The cutoff must be strictly below Nyquist: at cutoffFreq = sampFreq/2 the cotangent
		// below is zero and every pole lands at z = -1 on the unit circle.
		if (2 * cutoffFreq >= sampFreq)
		{
			throw new IllegalArgumentException("Cutoff frequency ("
					+ cutoffFreq + ") * 2 >= "
					+ "sample frequency (" + sampFreq + ")");
		}

		// Stored only after validation, so a rejected call leaves the previous design in place.
		this.sampFreq = sampFreq;
		this.cutoffFreq = cutoffFreq;

		//
		// Design the filter
		//

		double c = 1.0 / Math.tan(Math.PI * cutoffFreq / sampFreq);
		Complex[] zPoles = new Complex[order];
		for (int n = 0; n < order; n++)
		{
			// z = (c + s) / (c - s); with c > 0 each left-half-plane pole maps inside the unit
			// circle.
			zPoles[n] = new Complex(c);
			zPoles[n].add(sPoles[n]);
			Complex cplx = new Complex(c);
			cplx.sub(sPoles[n]);
			zPoles[n].div(cplx);
		}
		Complex[] botCoeffs = new Complex[order + 1];
		Complex cmplx = new Complex();
		botCoeffs[0] = new Complex(1.0);
		for (int n = 1; n <= order; n++)
		{
			botCoeffs[n] = new Complex(0.0);
		}
		// Expand prod(z - zPole) in place; botCoeffs[l] is the z^l coefficient, and sweeping l
		// from high to low lets each step read botCoeffs[l-1] before it is overwritten. The result
		// is monic, with botCoeffs[order] equal to 1.
		for (int n = 0; n < order; n++)
		{
			for (int l = order; l > 0; l--)
			{
				cmplx.set(zPoles[n]);
				cmplx.mul(botCoeffs[l]);
				botCoeffs[l].set(botCoeffs[l - 1]);
				botCoeffs[l].sub(cmplx);
			}
			cmplx.set(zPoles[n]);
			cmplx.mul(botCoeffs[0]);
			botCoeffs[0].set(0.0);
			botCoeffs[0].sub(cmplx);
		}
		//
		// Compute the DC gain
		//

		double xSum = 0.0;
		double ySum = 0.0;
		// Gain at z = 1: the numerator sums to 2^order (64 for order 6) and the denominator is the
		// monic polynomial evaluated at 1.
		for (int n = 0; n <= order; n++)
		{
			xSum += xCoeffs[n];
			ySum += botCoeffs[n].real();
		}
		dcGain = (float) (xSum / ySum);
		// Only real parts are kept, since conjugate pole pairs make the coefficients real apart
		// from rounding. They are negated so applyFilter can add the feedback terms.
		for (int n = 0; n < order; n++)
		{
			yCoeffs[n] = -(float) botCoeffs[n].real();
		}

		//
		// Initialize the filter
		//

		reset();
	}

	/**---------------------------------------------------------------------*
	 * Reset filter state to the initial condition.
	 *----------------------------------------------------------------------*/

	public void reset()
	{
		for (int n = 0; n <= order; n++)
		{
			x[n] = y[n] = 0.0F;
		}
	}

	/**---------------------------------------------------------------------*
	 * Returns a string representation of the filter object.
	 *
	 * @return      a string representation of the filter object.
	 *----------------------------------------------------------------------*/

	public String toString()
	{
		String s = "order = " + order + "; "
				+ "sampFreq = " + sampFreq + "; "
				+ "cutoffFreq = " + cutoffFreq + "; "
				+ "dcGain = " + dcGain + "; "
				+ "xCoeffs = {" + xCoeffs[0];
		for (int k = 1; k <= order; k++)
			s = s + ", " + xCoeffs[k];
		s = s + "}; yCoeffs = {" + yCoeffs[0];
		for (int k = 1; k < order; k++)
			s = s + ", " + yCoeffs[k];
		s = s + "};";
		return s;
	}
}

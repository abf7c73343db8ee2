package com.dormelio.groupware.audio.resampler;

/**
 * @class     ButterworthLPF
 *
 * Driver class for a Butterworth lowpass transfer function.
 *
 */

public class ButterworthLPF {
  
    /**
     * The lowpass cutoff frequency (-3 dB) specified in the last designFilter call.
     */
    private int cutoffFreq = -1;

    /** The DC gain computed in the last designFilter call. */
    private float dcGain = 0f;

    /** The order of the filter. */
    private int order;

    /**
     * The sample frequency specified in the last designFilter call.
     */
    private int sampFreq = -1;

    /** The s-plane poles of the current Butterworth LPF. */
    private Complex[] sPoles;

    /** The order + 1 most recent inputs. x[order] is the most recent input. */
    private float[] x;

    /** The coefficients for the non-recursive ("x") side of the filter. */
    private float[] xCoeffs;

    /**
     * The order + 1 most recent outputs.  y[order] is the most recent output.
     */
    private float[] y;

    /** The coefficients for the recursive ("y") side of the filter. */
    private float[] yCoeffs;

    /**
     * Constructs a filter.
     *
     * @param      order                the filter order.
     */
    public ButterworthLPF (int order) {

	// Bomb if incompatible arguments are specified.
	if (order < 1) {
	    // Arrays are sized from order and the pole angles divide by it, so order must be at least
	    // 1.
	    throw new IllegalArgumentException ("order (" + order +
		") < 1");
	}

	this.order = order;
	sPoles = new Complex[order];
	x = new float[order + 1];
	xCoeffs = new float[order + 1];
	y = new float[order + 1];
	// Only order y coefficients are stored, because the newest output's coefficient is implicitly
	// 1.
	yCoeffs = new float[order];

	// Calculate the s-plane poles of the filter, evenly spaced on the
	// left half of the unit circle.
	for (int i = 0; i < order; i++) {
	    // For order 2 the angles are 3π/4 and 5π/4. Both have negative cosines, so every pole lies
	    // in the left half-plane.
	    double angle = (i + 0.5 * (order + 1)) * Math.PI / order;
	    sPoles[i] = new Complex (Math.cos (angle), Math.sin (angle));
	}

	// Initialize the x coefficients to a simple, binomial expansion.
	// These values are independent of the filter design.
	for (int i = 0; i <= order; i++) {
	    // xCoeffs[i] becomes C(order, i). For order 6 that is 1, 6, 15, 20, 15, 6, 1, which sums
	    // to 64.
	    xCoeffs[i] = 1f;
	    for (int j = 0; j < i; j++) {
		xCoeffs[i] *= order - j;	// numerator
	    }
	    for (int j = 2; j <= i; j++) {
		xCoeffs[i] /= j;		// denominator
	    }
	}
    }

    /**
     * Returns the lowpass filtered equivalent of a buffer of input signals.
     *
     * @param      sampFreq             the frequency, in Hz, at which input
     *				    samples are assumed to have been acquired.
     * @param      cutoffFreq           the -3 dB lowpass frequency.
     * @param      srcBuf               the input signal buffer.
     * @param      srcOff               the starting point in the buffer.
     * @param      srcCnt               the number of source samples.
     * @param      resBuf               the output signal buffer.
     * @param      resOff               the starting point in the buffer.
     *
     * @exception  IllegalArgumentException
     *                                  thrown on invalid parameter values.
     */
    public void applyFilter (int sampFreq,
	int cutoffFreq, short[] srcBuf, int srcOff, int srcCnt,
	short[] resBuf, int resOff) {

	// Bomb if incompatible arguments are specified.
	if (srcBuf == null) {
	    throw new IllegalArgumentException ("srcBuf = null");
	}
	if (srcOff < 0) {
	    throw new IllegalArgumentException ("srcOff (" + srcOff +
		") < 0");
	}
	if (srcCnt < 0) {
	    throw new IllegalArgumentException ("srcCnt (" + srcCnt +
		") < 0");
	}
	if (srcOff + srcCnt > srcBuf.length) {
	    throw new IllegalArgumentException ("srcOff (" + srcOff +
		") + srcCnt (" + srcCnt + ") > srcBuf.length (" +
		srcBuf.length + ")");
	}
	if (resOff < 0) {
	    throw new IllegalArgumentException ("resOff (" + resOff +
		") < 0");
	}
	if (resOff + srcCnt > resBuf.length) {
	    throw new IllegalArgumentException ("resOff (" + resOff +
		") + srcCnt (" + srcCnt + ") > resBuf.length (" +
		resBuf.length + ")");
	}

	// Redesign the filter if we haven't designed one for the same sample
	// and cutoff frequencies.
	if (sampFreq != this.sampFreq || cutoffFreq != this.cutoffFreq) {
	    // The cached rates start at -1 and designFilter rejects values below 1, so the first call
	    // always designs and dcGain is never 0 here. A redesign also clears the filter history.
	    designFilter (sampFreq, cutoffFreq);
	}

	// Apply the filter.  This amounts to generating an output sample by
	// shifting the most recent input sample into the input array, shifting
	// the most recent output value into the output array, calculating the
	// new output value, and then storing it.
	for (int i = 0; i < srcCnt; i++) {

	    // Handle the input side of the filter:  Scoot the existing
	    // inputs toward the older side of the buffer, and move the new
	    // input in where the last element of the buffer used to be.
	    System.arraycopy (x, 1, x, 0, order);
	    // Scaling each input by 1/dcGain gives the whole filter unity gain at DC.
	    x[order] = srcBuf[srcOff + i] / dcGain;

	    // Handle the output side of the filter:  Scoot the existing
	    // outputs toward the older side of the buffer, leaving a hole in
	    // where the last element of the buffer used to be.
	    System.arraycopy (y, 1, y, 0, order);
	    float sum = 0f;

	    // Skip y[order], because its coefficient is implicitly 1.
	    for (int j = 0; j < order; j++) {
		// This is the difference equation: a weighted sum of past outputs plus weighted current
		// and past inputs.
		sum += yCoeffs[j] * y[j] + xCoeffs[j] * x[j];
	    }

	    // Pick up the last of the sum-of-products ...
	    sum += xCoeffs[order] * x[order];

	    // ... and associate it with the last element of the y buffer.
	    y[order] = sum;
	    
	    // Clamp this value to 16 bits before storing it in the output
	    // buffer.
	    int iSum = (int) sum;
	    // This is a branchless clamp to 16 bits. Each clipper is kept only when its sign shows the
	    // value is out of range. For example, -40000 gets +7232 and becomes -32768, and 40000 gets
	    // -7233 and becomes 32767.
	    int clipper = Short.MIN_VALUE - iSum;
	    clipper &= ~ (clipper >> 31);
	    iSum += clipper;
	    clipper = Short.MAX_VALUE - iSum;
	    clipper &= clipper >> 31;
	    iSum += clipper;
	    resBuf[resOff + i] = (short) iSum;
	}
    }

    /**
     * Design the lowpass filter.
     *
     * @param      sampFreq             the sampling frequency.
     * @param      cutoffFreq           the lowpass cutoff frequency.
     *
     * @exception  IllegalArgumentException
     *                                  thrown on invalid parameter values.
     */
    public void designFilter (int sampFreq, int cutoffFreq) {

	// Bomb if incompatible arguments are specified.
	if (sampFreq < 1) {
	    throw new IllegalArgumentException ("Sample frequency (" +
		sampFreq + ") < 1" );
	}
	if (cutoffFreq < 1) {
	    throw new IllegalArgumentException (
		"Cutoff frequency (" + cutoffFreq + ") < 1");
	}
	// The cutoff must be below half the sample rate. This keeps the tan argument under π/2, so c
	// is positive and finite.
	if (2 * cutoffFreq >= sampFreq) {
	    throw new IllegalArgumentException (
		"Cutoff frequency (" + cutoffFreq + ") * 2 >= sample " +
		"frequency (" + sampFreq + ")");
	}
	this.sampFreq = sampFreq;
	this.cutoffFreq = cutoffFreq;

	// Perform the s-to-z conversion of the poles, using the cotangent
	// of pi * cutoffFreq / sampFreq as the prewarping factor.
	double c = 1.0 / Math.tan (Math.PI * cutoffFreq / sampFreq);
	Complex[] zPoles = new Complex[order];
	for (int i = 0; i < order; i++) {
	    // The bilinear transform maps each pole p to (c + p) / (c - p).
	    zPoles[i] = new Complex (c);
	    zPoles[i].add (sPoles[i]);
	    Complex z = new Complex (c);
	    z.sub (sPoles[i]);
	    zPoles[i].div (z);
	}

	// Calculate the coefficients of the denominator polynomial.  An
	// obvious assumption is that the imaginary component of all of these
	// coefficients times the relevant power of z should be zero.
	Complex[] botCoeffs = new Complex[order + 1];
	Complex z = new Complex();
	botCoeffs[0] = new Complex (1.0);
	for (int i = 1; i <= order; i++) {
	    botCoeffs[i] = new Complex();
	}

	// Generate the coefficient array by adding one root to the
	// transfer function's denominator at each iteration, working from
	// botCoeffs[order] toward botCoeffs[0].
	for (int i = 0; i < order; i++) {
	    // Multiplies the polynomial by (z - p). j runs downward so that botCoeffs[j - 1] is still
	    // the old value when it is read. botCoeffs[order] stays 1.
	    for (int j = order; j > 0; j--) {
		z.set (zPoles[i]);
		z.mul (botCoeffs[j]);
		botCoeffs[j].set (botCoeffs[j - 1]);
		botCoeffs[j].sub (z);
	    }
	    z.set (zPoles[i]);
	    z.mul (botCoeffs[0]);
	    botCoeffs[0].set (0.0);
	    botCoeffs[0].sub (z);
	}

	// Calculate the DC gain by dividing the sum of the upper set of
	// coefficients by the sum of the lower set.
	double xSum = 0.0;
	double ySum = 0.0;
	for (int i = 0; i <= order; i++) {
	    xSum += xCoeffs[i];
	    // These sums evaluate the numerator and denominator at z = 1. For order 6, xSum is 64.
	    ySum += botCoeffs[i].real();
	}
	dcGain = (float) (xSum / ySum);

	// Store the negated coefficient array.
	for (int i = 0; i < order; i++) {
	    // The sign is negated to move past outputs to the right-hand side. Only real parts are
	    // kept, because the poles come in conjugate pairs.
	    yCoeffs[i] = (float) -botCoeffs[i].real();
	}

	// Clear the input and output arrays and prepare for data.
	reset();
    }

    /** Initializes the input and output arrays. */
    public void reset() {
	for (int i = 0; i <= order; i++) {
	    // Clears history only. Coefficients and cached rates are kept.
	    y[i] = x[i] = 0f;
	}
    }

    /**
     * @returns a human-readable description of the current state of the
     *     filter for debugging.
     */
    public String toString() {
	String desc = "order = " + order +
	    "; sampFreq = " + sampFreq +
	    "; cutoffFreq = " + cutoffFreq +
	    "; dcGain = " + dcGain +
	    "; xCoeffs = {" + xCoeffs[0];
	for (int i = 1; i <= order; i++) {
	    desc += ", " + xCoeffs[i];
	}
	desc += "}; yCoeffs = {" + yCoeffs[0];
	for (int i = 1; i < order; i++) {
	    desc += ", " + yCoeffs[i];
	}
	desc += "};";

	return desc;
    }
}

package com.dormelio.groupware.audio.resampler;

/**
 * A simple class to make complex, Butterworth LPF filter-prototype
 * expansion easier to implement.
 * 
 */
public class Complex {
  
    /** The real part. */
    private double re;   

    /** The imaginary part. */
    private double im;

    /** Constructor. */
    public Complex() { this (0.0, 0.0); }

    /**
     * Constructor.
     *
     * @param      r                    the real part.
     */
    public Complex (double r) { this (r, 0.0); }

    /**
     * Constructor.
     *
     * @param      r                    the real part.
     * @param      i                    the imaginary part.
     */
    public Complex (double r, double i) {
	re = r;
	im = i;
    }

    /**
     * Adds the argument to the current value.
     *
     * @param      addend               the addend.
     */
    public void add (Complex addend) {
	// Every operation mutates this object and returns nothing, so callers copy into a scratch
	// value first, as designFilter does with z.
	re += addend.re;
	im += addend.im;
    }    
    
    /**
     * Divides the current value by the argument.
     *
     * @param      divisor              the divisor.
     */
    public void div (Complex divisor) {

	// A zero divisor yields NaN or infinite parts; no exception is thrown.
	double scale = divisor.re * divisor.re + divisor.im * divisor.im;
	// Multiplies by the conjugate of the divisor. For example, (1 + i) / (1 - i) gives scale 2, qr
	// 0 and qi 1, so the result is i.
	double qr = (re * divisor.re + im * divisor.im) / scale;
	double qi = (im * divisor.re - re * divisor.im) / scale;
	re = qr;
	im = qi;
    }    

    /**
     * Returns the imaginary part.
     *
     * @return     the imaginary part.
     */
    public double imag() { return im; }

    /**
     * Multiplies the current value by the argument.
     *
     * @param      multiplier           the multiplier.
     */
    public void mul (Complex multiplier) {

	// The temporaries let z.mul(z) work, because both parts are computed before either field
	// changes.
	double pr = re * multiplier.re - im * multiplier.im;
	double pi = re * multiplier.im + im * multiplier.re;

	re = pr;
	im = pi;
    }

    /**
     * Returns the real part.
     *
     * @return     the real part.
     */
    public double real() { return re; }

    /**
     * Sets the current value to the argument.
     *
     * @param      r                    the new real value.
     */
    public void set (double r) {
	// Setting from a real value also clears the imaginary part.
	re = r;
	im = 0.0;
    }

    /**
     * Sets the current value to the argument.
     *
     * @param      r                    the new real value.
     * @param      i                    the new imaginary value.
     */
    public void set (double r, double i) {
	re = r;
	im = i;
    }    

    /**
     * Sets the current value to the argument.
     *
     * @param      z                    the new complex value.
     */
    public void set (Complex z) {
	re = z.re;
	im = z.im;
    }
    
    /**
     * Subtracts the subtrahend from the current value.
     *
     * @param      subtrahend           the subtrahend.
     */
    public void sub (Complex subtrahend) {

	re -= subtrahend.re;
	im -= subtrahend.im;
    }
}

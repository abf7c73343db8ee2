package com.dormelio.util;

/**
 * A double read as a fraction of two whole numbers, where it is one: 0.2 reads as 1/5 and
 * 1.0 / 3 as 1/3. The fraction is found by continued fractions, with a denominator of at most
 * {@link #MAX_DENOMINATOR}; a value that no such fraction matches closely is not rational.
 */
public class Rational
{
    /**
     * The largest denominator tried.
     */
    public static final long MAX_DENOMINATOR = 10000;

    /**
     * How close the fraction must come to the value, relative to the value.
     */
    private static final double TOLERANCE = 1e-9;

    private long numerator = 0;
    private long denominator = 1;
    private boolean rational = false;

    /**
     * Reads a value as a fraction.
     *
     * @param value the value
     */
    public Rational(double value)
    {
        if (Double.isNaN(value) || Double.isInfinite(value))
        {
            return;
        }

        // Convergents h/k of the continued fraction of the value, each closer than the last.
        long h0 = 1, h1 = 0, k0 = 0, k1 = 1;
        double rest = value;

        while (true)
        {
            double whole = Math.floor(rest);
            long h = (long) whole * h0 + h1;
            long k = (long) whole * k0 + k1;

            if (k > MAX_DENOMINATOR)
            {
                return;
            }

            h1 = h0;
            h0 = h;
            k1 = k0;
            k0 = k;

            if (Math.abs(value - (double) h / k) <= TOLERANCE * Math.max(1, Math.abs(value)))
            {
                numerator = h;
                denominator = k;
                rational = true;
                return;
            }

            rest = 1 / (rest - whole);
        }
    }

    /**
     * @return whether the value reads as a fraction
     */
    public boolean isRational()
    {
        return rational;
    }

    /**
     * @return the fraction's numerator, with the value's sign
     */
    public long getNumerator()
    {
        return numerator;
    }

    /**
     * @return the fraction's denominator, always positive
     */
    public long getDenominator()
    {
        return denominator;
    }
}

/*
 * Single-argument term giving the arc sine in radians, from -pi/2 to pi/2, and NaN outside -1 to
 * 1.
 */
package com.dormelio.groupware.calculator.builtin;

import com.dormelio.groupware.calculator.MonadicOperatorTerm;

public class AsinBuiltin extends MonadicOperatorTerm
{
    public AsinBuiltin()
    {
        super(5);
    }

    public double eval(double arg)
    {
        return Math.asin(arg);
    }
}

/*
 * Single-argument term giving the arc tangent of its argument in radians, between -pi/2 and pi/2.
 */
package com.dormelio.groupware.calculator.builtin;

import com.dormelio.groupware.calculator.MonadicOperatorTerm;

public class AtanBuiltin extends MonadicOperatorTerm
{
    public AtanBuiltin()
    {
        super(5);
    }

    public double eval(double arg)
    {
        return Math.atan(arg);
    }
}

/*
 * Single-argument term giving the arc cosine in radians; inputs outside -1 to 1 yield NaN.
 */
package com.dormelio.groupware.calculator.builtin;

import com.dormelio.groupware.calculator.MonadicOperatorTerm;

public class AcosBuiltin extends MonadicOperatorTerm
{
    public AcosBuiltin()
    {
        super(5);
    }

    public double eval(double arg)
    {
        return Math.acos(arg);
    }
}

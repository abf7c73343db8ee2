/*
 * Cotangent computed as the reciprocal of the tangent; at zero, 1/0.0 gives positive infinity
 * instead of throwing.
 */
package com.dormelio.groupware.calculator.builtin;

import com.dormelio.groupware.calculator.MonadicOperatorTerm;

public class CotBuiltin extends MonadicOperatorTerm
{
    public CotBuiltin()
    {
        super(5);
    }

    public double eval(double arg)
    {
        return 1 / Math.tan(arg);
    }
}

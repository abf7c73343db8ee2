/*
 * Cosecant computed as the reciprocal of the sine; at zero, 1/0.0 yields infinity instead of
 * throwing.
 */
package com.dormelio.groupware.calculator.builtin;

import com.dormelio.groupware.calculator.MonadicOperatorTerm;

public class CscBuiltin extends MonadicOperatorTerm
{
    public CscBuiltin()
    {
        super(5);
    }

    public double eval(double arg)
    {
        return 1 / Math.sin(arg);
    }
}

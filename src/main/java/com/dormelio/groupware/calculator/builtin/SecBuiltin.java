/*
 * Secant computed as the reciprocal of the cosine; at pi/2 the result is very large, not infinite.
 */
package com.dormelio.groupware.calculator.builtin;

import com.dormelio.groupware.calculator.MonadicOperatorTerm;

public class SecBuiltin extends MonadicOperatorTerm
{
    public SecBuiltin()
    {
        super(5);
    }

    public double eval(double arg)
    {
        return 1 / Math.cos(arg);
    }
}

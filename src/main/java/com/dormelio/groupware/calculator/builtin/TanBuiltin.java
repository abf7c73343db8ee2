/*
 * Tangent of an argument in radians; arguments near pi/2 produce results of very large magnitude.
 */
package com.dormelio.groupware.calculator.builtin;

import com.dormelio.groupware.calculator.MonadicOperatorTerm;

public class TanBuiltin extends MonadicOperatorTerm
{
    public TanBuiltin()
    {
        super(5);
    }

    public double eval(double arg)
    {
        return Math.tan(arg);
    }
}

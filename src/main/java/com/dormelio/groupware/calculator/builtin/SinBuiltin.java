/*
 * Single-argument term giving the sine of its argument, with the argument measured in radians.
 */
package com.dormelio.groupware.calculator.builtin;

import com.dormelio.groupware.calculator.MonadicOperatorTerm;

public class SinBuiltin extends MonadicOperatorTerm
{
    public SinBuiltin()
    {
        super(5);
    }

    public double eval(double arg)
    {
        return Math.sin(arg);
    }
}

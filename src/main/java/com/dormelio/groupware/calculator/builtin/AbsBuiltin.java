/*
 * Single-argument term that yields the absolute value of its argument, so -2.5 gives 2.5.
 */
package com.dormelio.groupware.calculator.builtin;

import com.dormelio.groupware.calculator.MonadicOperatorTerm;

public class AbsBuiltin extends MonadicOperatorTerm
{
    public AbsBuiltin()
    {
        super(5);
    }

    public double eval(double arg)
    {
        return Math.abs(arg);
    }
}

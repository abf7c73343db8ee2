/*
 * Square-root term; negative arguments such as -4 give NaN rather than raising an exception.
 */
package com.dormelio.groupware.calculator.builtin;

import com.dormelio.groupware.calculator.MonadicOperatorTerm;

public class SqrtBuiltin extends MonadicOperatorTerm
{
    public SqrtBuiltin()
    {
        super(5);
    }

    public double eval(double arg)
    {
        return Math.sqrt(arg);
    }
}

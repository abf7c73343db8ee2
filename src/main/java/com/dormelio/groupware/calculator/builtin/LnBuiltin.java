/*
 * Natural logarithm term; zero gives negative infinity and negative arguments give NaN instead of
 * throwing.
 */
package com.dormelio.groupware.calculator.builtin;

import com.dormelio.groupware.calculator.MonadicOperatorTerm;

public class LnBuiltin extends MonadicOperatorTerm
{
    public LnBuiltin()
    {
        super(5);
    }

    public double eval(double arg)
    {
        return Math.log(arg);
    }
}

/*
 * Converts degrees to radians by multiplying by pi, then dividing by 180, so 180 gives pi.
 */
package com.dormelio.groupware.calculator.builtin;

import com.dormelio.groupware.calculator.MonadicOperatorTerm;

public class RadBuiltin extends MonadicOperatorTerm
{
    public RadBuiltin()
    {
        super(5);
    }

    public double eval(double arg)
    {
        return (arg * Math.PI) / 180;
    }
}

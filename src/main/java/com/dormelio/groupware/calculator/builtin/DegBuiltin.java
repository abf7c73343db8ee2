/*
 * Converts radians to degrees by dividing by pi, then scaling by 180, so pi gives 180.
 */
package com.dormelio.groupware.calculator.builtin;

import com.dormelio.groupware.calculator.MonadicOperatorTerm;

public class DegBuiltin extends MonadicOperatorTerm
{
    public DegBuiltin()
    {
        super(5);
    }

    public double eval(double arg)
    {
        return (arg / Math.PI) * 180;
    }
}

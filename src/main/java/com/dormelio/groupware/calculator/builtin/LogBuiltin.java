/*
 * Base-10 logarithm formed as ln(arg)/ln(10), so 100 gives about 2, within rounding error.
 */
package com.dormelio.groupware.calculator.builtin;

import com.dormelio.groupware.calculator.MonadicOperatorTerm;

public class LogBuiltin extends MonadicOperatorTerm
{
    public LogBuiltin()
    {
        super(5);
    }

    public double eval(double arg)
    {
        return Math.log(arg) / Math.log(10);
    }
}

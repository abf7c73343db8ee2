/*
 * Checks the calculator's Function parser. eval declares x, e and pi, binds both constants and
 * then x, and returns the double that the last setVariable call gives back. refused declares x
 * alone and requires a ParseException with an exact message and error offset. The cases cover
 * operator grouping, implied multiplication, named functions, real powers of negative bases and
 * malformed input.
 */
package com.dormelio.groupware.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.ParseException;

import org.junit.Test;

/**
 * The calculator's expression parser, as the calculator's contexts build functions of x with the
 * constants e and pi.
 */
public class FunctionTest
{
    private static double eval(String expression, double x) throws ParseException
    {
        // Only the names given here are known, so any other identifier, such as foo below, is
        // refused.
        Function f = new Function(expression, new String[] {"x", "e", "pi"});
        f.setVariable("e", Math.E);
        f.setVariable("pi", Math.PI);
        // The value that setVariable returns is taken as the function's value, so x is bound last,
        // after both constants.
        return f.setVariable("x", x);
    }

    private static void refused(String expression, String message, int offset)
    {
        try
        {
            new Function(expression, new String[] {"x"});
            // Reaching this line means the expression was accepted, and the test fails with the
            // expression as its message.
            fail(expression + " parsed");
        }
        catch (ParseException e)
        {
            assertEquals(expression, message, e.getMessage());
            assertEquals(expression, offset, e.getErrorOffset());
        }
    }

    @Test
    public void operatorsGroupAsWrittenAndNeighboursMultiply() throws Exception
    {
        assertEquals(14, eval("2+3*4", 0), 0);
        // 64 is (2^3)^2 = 8^2, not 2^9 = 512.
        assertEquals("exponents group left to right", 64, eval("2^3^2", 0), 0);
        // The minus applies after the power: -(2^2) = -4.
        assertEquals(-4, eval("-2^2", 0), 0);
        // A value next to a parenthesis or a variable multiplies it: with x = 2, 3(x+1) = 3*3 = 9.
        assertEquals(9, eval("3(x+1)", 2), 0);
        assertEquals(6, eval("2x", 3), 0);
        assertEquals(1, eval("sin(pi/2)", 0), 1e-12);
        assertEquals(1, eval("ln(e)", 0), 1e-12);
        // LOG in capitals is accepted, and log is base 10: 100 gives 2.
        assertEquals(2, eval("LOG(100)", 0), 1e-12);
        assertEquals(180, eval("deg(pi)", 0), 1e-9);
    }

    @Test
    public void negativeBaseHasARealPowerOnlyForAnOddRoot() throws Exception
    {
        // With x = -8 the cube root is -2, so (-8)^(2/3) = (-2)^2 = 4 and (-8)^(5/3) = (-2)^5 =
        // -32.
        assertEquals(-2, eval("x^(1/3)", -8), 1e-9);
        assertEquals(4, eval("x^(2/3)", -8), 1e-9);
        assertEquals(-32, eval("x^(5/3)", -8), 1e-9);
        assertTrue("an even root has none", Double.isNaN(eval("x^0.5", -8)));
        assertTrue("nor an irrational power", Double.isNaN(eval("x^pi", -8)));
    }

    @Test
    public void malformedExpressionsAreRefusedWithTheirReason()
    {
        // Offsets point into the text: 5 is the end of 2*(x+, 1 the stray parenthesis, and 3 the
        // space after sin. A dangling operator and an empty text report 0.
        refused("2*(x+", "The parentheses do not match.", 5);
        refused("2)", "The parentheses do not match.", 1);
        refused("foo(2)", "Unknown function or variable: foo", 0);
        refused("sin x", "A function name must be followed by an opening parenthesis.", 3);
        refused("*3", "A * sign is not expected here.", 0);
        refused("3+", "An operator or function is missing a value.", 0);
        refused("", "The expression is empty.", 0);
        refused("2#", "The character # is not allowed in an expression.", 1);
    }
}

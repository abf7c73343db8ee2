/*
 * Two-operand node: eval() evaluates operands[0] and operands[1] and combines both values through
 * the subclass's eval(l, r).
 */
package com.dormelio.groupware.calculator;

public abstract class DyadicOperatorTerm extends Term
{
  public DyadicOperatorTerm(int precedence)
  {
    super(2, precedence);
  }

  public double eval()
  {
    return eval(operands[0].eval(), operands[1].eval());
  }

  public abstract double eval(double l, double r);
}

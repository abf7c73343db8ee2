/*
 * One-operand node: eval() evaluates operands[0] and hands that value to the subclass's eval(arg).
 */
package com.dormelio.groupware.calculator;

public abstract class MonadicOperatorTerm extends Term
{
  public MonadicOperatorTerm(int precedence)
  {
    super(1, precedence);
  }

  public double eval()
  {
    return eval(operands[0].eval());
  }

  public abstract double eval(double arg);
}

/*
 * Constant leaf with no operands; eval() always returns the value given at construction.
 */
package com.dormelio.groupware.calculator;

public class LiteralTerm extends Term
{
  private double value = 0;

  public LiteralTerm(double value)
  {
    super(0, 0);

    this.value = value;
  }

  public double eval()
  {
    return value;
  }
}

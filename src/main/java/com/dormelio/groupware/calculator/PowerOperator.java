package com.dormelio.groupware.calculator;

import com.dormelio.util.Rational;

// Raise a number to a power. Math.pow returns NaN for a negative base with a
// non-integer power; if the power is a rational with an odd denominator, a
// real result exists and is computed from the absolute value of the base.

public class PowerOperator extends DyadicOperatorTerm
{
  double lastDouble = 0;
  Rational lastRational = null;
  
	public PowerOperator()
	{
		super(4);
	}

  public double eval(double l, double r)
  {
  	double result = Math.pow(l, r);
  	
  	if (Double.isNaN(result) && l < 0)
  	{
  	  // The Rational is rebuilt only when the exponent changes.
  	  if (lastRational == null || lastDouble != r)
  	  {
  	    lastRational = new Rational(r);
  	    lastDouble = r;
      }
    
  	  // An odd denominator gives a real root: if r reads as 1/3, then (-8)^r is -2.
  	  if (lastRational.isRational() && (lastRational.getDenominator() & 1) == 1)
  	  {
  	    result = Math.pow(Math.abs(l), r);
  	    
  	    // An odd numerator keeps the sign of the negative base
  	    if ((lastRational.getNumerator() & 1) == 1)
  	      result = -result;
  	  }
  	}
  	
  	return result;
  }
}

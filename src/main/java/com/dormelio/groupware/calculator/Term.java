/*
 * Abstract base for expression tree nodes, each with a fixed number of operand slots and a
 * precedence; subclasses compute their value in eval.
 */
package com.dormelio.groupware.calculator;

public abstract class Term
{
   protected Term[] operands = null;
   private int precedence = 0;

   public Term(int n, int p)
   {
      operands = new Term[n];
      precedence = p;
   }

   /**
    * Fills slots from the last one backward, so for two operands the first call sets operands[1]
    * and the next operands[0]; further calls, or any call on a term with zero slots, throw
    * IllegalStateException.
    */
   public void setOperand(Term t)
   {
      if (operands != null)
      {
         for (int i = operands.length - 1; i >= 0; i--)
         {
            if (operands[i] == null)
            {
               operands[i] = t;
               return;
            }
         }
      }
      throw new IllegalStateException("Too many operands set on operator.");
   }

   abstract public double eval();

   public int getOperandCount()
   {
      return operands.length;
   }

   public int getPrecedence()
   {
      return precedence;
   }
}

package com.dormelio.groupware.calculator;

import com.dormelio.util.I18n;

import java.text.ParseException;
import java.util.LinkedList;

// Each node in the tree consists of a term with some number of operands. The
// operands can be fully evaluated at any given point, but the operator can be
// evaluated only under certain conditions (determined by precedence and pending
// operands). In order to track this, a context is used to hold the pending
// operands and operators in the tree.

// The tree is constructed by evaluating terms and then stacking them on the
// running context. When an operator comes up, it needs to have all operands.
// One reality of the way operators are handled is that they take one or more
// operands to their left. When a new operator comes up, it can only take
// evaluated operands, so its precedence must be lower than the current operator
// (or equal, which is effectively lower) in order to do so. If an operator is
// at a lower precedence, then the current precedence must be collapsed.
//

class FunctionContext
{
	/** Source of internationalized strings */
	private I18n i18n = new I18n(this);

	/** Stack of pending operators */
	private LinkedList operators = new LinkedList();

	/** Stack of pending operands */
	private LinkedList operands = new LinkedList();

	/**
	 * Collapse the context (ignoring precedence) and return the first, and only,
	 * term on the stack. The stack of operands should now hold exactly one term,
	 * and the stack of pending operators should be empty.
	 *
	 * @return the only operand left on the stack at the end of processing
	 * @throws ParseException thrown to indicate that there was an internal error
	 *                      collapsing the form
	 */
	public Term getTree() throws ParseException
	{
		// -1 is below every operator precedence Function uses (1 to 4), so every pending operator
		// is collapsed.
		collapse(-1);

		if (!operators.isEmpty())
		{
			throw new ParseException(i18n.getString("Function.missingOperator"), 0);
		}

		if (operands.size() == 0)
		{
			throw new ParseException(i18n.getString("Function.nullExpression"), 0);
		}

		// More than one operand left means two operands were never joined by an operator.
		if (operands.size() > 1)
		{
			throw new ParseException(i18n.getString("Function.operatorMissing"), 0);
		}

		return (Term) operands.getLast();
	}

	/**
	 * Push an operand onto the stack to be used as part of some operator's
	 * invocation.
	 *
	 * @param term the operand to push onto the stack.
	 */
	public void pushOperand(Term term)
	{
		operands.addLast(term);
	}

	/**
	 * Push an operator onto the stack. All pending operators of greater or
	 * equal precedence will be collapsed to form operator trees (as defined by
	 * the number of operands for each operator).
	 *
	 * @param term the operator to push onto the stack
	 * @throws ParseException thrown to indicate that there was an internal error
	 *                      collapsing the form
	 */
	public void pushOperator(Term term) throws ParseException
	{
		// Using <= makes equal precedence group to the left: "8-3-2" is (8-3)-2 = 3 and "8/4/2" is
		// (8/4)/2 = 1.
		if (!operators.isEmpty() && (term.getPrecedence() <= getTopPrecedence()))
		{
			// Pending operators of equal or higher precedence are finished first, so in "2*3+1"
			// the product is built before + is stacked.
			collapse(term.getPrecedence());
		}

		operators.addLast(term);
	}

	/**
	 * Collapse any operators on the stack that have a precedence greater than
	 * or equal to p.
	 *
	 * @param p the precedence to which the tree should be collapsed
	 * @throws ParseException thrown to indicate that there was an internal error
	 *                      collapsing the form
	 */
	private void collapse(int p) throws ParseException
	{
		while (!operators.isEmpty() && (getTopPrecedence() >= p))
		{
			Term op = (Term) operators.removeLast();

			int nArgs = op.getOperandCount();

			// A trailing operator, as in "2+", leaves too few operands and ends here.
			if (operands.size() < nArgs)
			{
				throw new ParseException(i18n.getString("Function.notEnoughArgs"), 0);
			}

			for (int i = 0; i < nArgs; i++)
			{
				// Operands are handed over from the top of the stack, so the right-most one is set
				// first.
				op.setOperand((Term) operands.removeLast());
			}

			// The finished operator becomes a single operand for whatever collapses next.
			operands.addLast(op);
		}
	}

	/**
	 * Return the precedence of the operator on top of the stack. If the stack
	 * is empty, the precedence returned is -1.
	 *
	 * @return the precedence of the operator on top of the stack
	 * @throws ParseException thrown to indicate that there was an internal error
	 *                      collapsing the form
	 */
	private int getTopPrecedence() throws ParseException
	{
		if (operators.isEmpty())
		{
			return -1;
		}

		return ((Term) operators.getLast()).getPrecedence();
	}
}

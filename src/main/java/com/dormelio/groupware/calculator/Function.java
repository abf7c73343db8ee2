package com.dormelio.groupware.calculator;

import com.dormelio.util.I18n;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * This class holds a calculator function expression and variable settings.
 * When the function is created, the formula is converted to an internal
 * formula tree. Later evaluations reevaluate the internal formula tree using
 * the current variable values. The tree is built from the following nodes:
 * <UL>
 *   <LI>Variables</LI>
 *   <LI>Literals</LI>
 *   <LI>Dyadic operators</LI>
 *   <LI>Monadic operators</LI>
 *   <LI>Builtin functions</LI>
 * </UL>
 * Each node implements the <I>eval()</I> method to return the value of the node.
 * <P>
 * In order to build this tree, each operator is associated with a precedence.
 * Higher numbers indicate higher precedences:
 * <UL>
 * <LI>dyadic operators (+,-: 1; *,/: 2; ^: 4)</LI>
 * <LI>monadic operator (unary minus: 3)</LI>
 * </UL>
 * Parenthesized expressions are built in their own context and then used as
 * a single operand of the enclosing expression.
 */
public class Function
{
  /** Source of internationalized strings */
  I18n i18n = new I18n(this);

  /** The builtin factory to use in this function */
  BuiltinFactory builtinFactory = null;

  /** The variables in this function */
  HashMap vars = new HashMap();

  /** The root used to evaluate the formula tree */
  Term root = null;

  /** The user entered formula string */
  String formula = null;

  /** The formatting symbols in use for number parsing */
  DecimalFormatSymbols symbols = new DecimalFormatSymbols();

  /** The number format in use in parsing numbers */
  NumberFormat format = DecimalFormat.getNumberInstance();

  /** Cached separator character used for speedup. */
  char decimal = symbols.getDecimalSeparator();

  /** <P>Create a new function object for the expression given by newExpression.</p>
   * The newVars array is used to set the names of all variables which
   * should be respected by this function. The initial values for all the
   * variables are set to 0.
   * <p>
   * A ParseException will be thrown if the expression can't be parsed (for
   * example because of unmatched parentheses or an unknown function).
   *
   * @param newExpression the expression to parse
   * @param newVars the variables in the expression
   * @throws ParseException if a problem is encountered while parsing the expression
   */
  public Function(String newExpression, String[] newVars)
    throws ParseException
  {
    // Each function built this way gets its own factory, holding only the standard prefix.
    this(newExpression, newVars, new BuiltinFactory());
  }

  /** <P>Create a new function object for the expression given by newExpression
   * using builtinFactory to create references to any builtin functions that
   * are encountered while parsing.</p>
   * The newVars array is used to set the names of all variables which
   * should be respected by this function. The initial values for all the
   * variables are set to 0.
   * <p>
   * A ParseException will be thrown if the expression can't be parsed (for
   * example because of unmatched parentheses or an unknown function).
   *
   * @param newExpression the expression to parse
   * @param newVars the variables in the expression
   * @param builtinFactory the factory used to create builtins
   * @throws ParseException if a problem is encountered while parsing the expression
   */
  public Function(String newExpression, String[] newVars, BuiltinFactory
    builtinFactory) throws ParseException
  {
    // Parser state used to decide what the next token may be.
    boolean operatorExpected = false;
    // signOK allows a leading + or - at the start, after an operator, or after '('.
    boolean signOK = true;
    // parenExpected is set after a builtin, so that only '(' may follow it.
    boolean parenExpected = false;

    // Used to keep track of the position of the token
    int where = 0;

    // The current context being built
    FunctionContext context = new FunctionContext();

    // Context stack used to track and handle the parens
    LinkedList stack = new LinkedList();

    // Remember the builtin factory to work with
    this.builtinFactory = builtinFactory;

    // Use expression and newVars to properly initialize the variables of the
    // function. Each variable is initialized to 0, and linked to the variable
    // name given in vars.
    formula = newExpression;

    // Every listed name starts at 0, and a repeated name keeps a single entry.
    for (int i = 0 ; i < newVars.length ; ++i)
    {
      // Use the inited variables
      vars.put(newVars[i], new Double(0));
    }

    // Go through the expression, tokenizing it for processing.
    FunctionTokenizer t = new FunctionTokenizer(newExpression);

    // hasMoreTokens skips trailing spaces, so nextToken never returns null inside this loop and
    // charAt(0) always has a character.
    while (t.hasMoreTokens())
    {
      // The current token under consideration
      String token = t.nextToken();

      // The associated term
      Term term;

      // Classify the character at the token to determine what steps need to
      // be taken to handle this token
      char first = token.charAt(0);

      switch (first)
      {
        case '(':
          // If an operator is expected, assume that this is an implied
          // multiply operator. Then put the current context onto the stack
          // and create a new context.
          if (operatorExpected)
          {
            // Implied multiply: "2(3+1)" is 2*(3+1) = 8 and "(1)(2)" is 1*2 = 2.
            context.pushOperator(
              new DyadicOperatorTerm(2)
              {
                public double eval(double l, double r)
                {
                  return l * r;
                }
              }
            );

            operatorExpected = false;
          }

          // The outer context is parked here and ')' restores it. After a builtin,
          // operatorExpected is false, so the builtin stays waiting in the outer context for the
          // parenthesized result.
          stack.addLast(context);

          context = new FunctionContext();

          // Reset the state machine
          term = null;
          signOK = true;
          parenExpected = false;
          break;

        case ')':
          // The current context is finished. Take it off the stack and pass
          // the current context up as an operand.
          if (parenExpected)
            throw new ParseException(i18n.getString("Function.parenReqd"), where);

          // An empty stack means a ')' with no matching '('.
          if (stack.isEmpty())
            throw new ParseException(i18n.getString("Function.mismatchedParens"), where);

          // An empty pair "()" fails here with nullExpression.
          Term term1 = context.getTree();

          context = (FunctionContext)stack.removeLast();
          // operatorExpected is still true from the last operand inside, so "(2)3" becomes (2)*3 =
          // 6.
          context.pushOperand(term1);

          term = null;
          break;

        case '+':
          if (operatorExpected)
          {
            term = new DyadicOperatorTerm(1)
              {
                public double eval(double l, double r)
                {
                  return l + r;
                }
              }
              ;

              operatorExpected = false;
              signOK = true;
          }
          else
          {
            // A plus is a sign only once: "+5" is 5, but "+-5", "-+5" and "--5" all throw.
            if (signOK)
            {
              // A leading plus is taken as a sign and ignored.
              signOK = false;
              term = null;
            }
            else
              throw new ParseException(i18n.getString("Function.unexpectedPlus"), where);
          }
          break;

        case '-':
          if (operatorExpected)
          {
            term = new DyadicOperatorTerm(1)
              {
                public double eval(double l, double r)
                {
                  return l - r;
                }
              }
              ;

              operatorExpected = false;
              signOK = true;
          }
          else
          {
            if (signOK)
            {
              // Unary minus binds tighter than + - * / but looser than ^, so "-2^2" is -(2^2) = -4
              // and "2*-3" is -6.
              term = new MonadicOperatorTerm(3)
              {
                public double eval(double arg)
                {
                  return -arg;
                }
              }
              ;

              signOK = false;
            }
            else
              throw new ParseException(i18n.getString("Function.unexpectedMinus"), where);
          }
          break;

        case '*':
          if (operatorExpected)
          {
            term = new DyadicOperatorTerm(2)
              {
                public double eval(double l, double r)
                {
                  return l * r;
                }
              }
              ;

              operatorExpected = false;
              signOK = true;
          }
          else
            throw new ParseException(i18n.getString("Function.unexpectedTimes"), where);
          break;

        case '/':
          if (operatorExpected)
          {
            term = new DyadicOperatorTerm(2)
              {
                public double eval(double l, double r)
                {
                  return l / r;
                }
              }
              ;

              operatorExpected = false;
              signOK = true;
          }
          else
            throw new ParseException(i18n.getString("Function.unexpectedDivide"), where);
          break;

        case '^':
          if (operatorExpected)
          {
            // Exponents group left to right like the other operators: "2^3^2" is (2^3)^2 = 64.
            term = new PowerOperator();
            operatorExpected = false;
            signOK = true;
          }
          else
            throw new ParseException(i18n.getString("Function.unexpectedExp"), where);
          break;

        default:
          // The character isn't an operator or a parenthesis, so it must be a
          // variable, a literal, or an illegal character. Classify it further
          // to determine what it is and if it is OK. If it is another term,
          // create it, if it isn't one of those, raise an exception.

          if (parenExpected) 
            throw new ParseException(i18n.getString("Function.parenReqd"), where);

          // A digit or a leading separator means a literal. Letters mean a variable, which hides
          // any builtin of the same name, and otherwise a builtin looked up in any case.
          if (Character.isDigit(first) || (first == decimal))
          {
            // Handle literals, possibly in the form "." or "10."
            try
            {
              // Uses the default locale's number format, matching the separator the tokenizer
              // collects. Grouping characters never reach it, and "10." parses as 10.
              Double d = new Double(format.parse(token).doubleValue());

              term = new LiteralTerm(d.doubleValue());
            }
            catch (Exception ex)
            {
              throw new ParseException(i18n.getString("Function.invalidNumber",
                token, newExpression), where);
            }
          }
          else if (Character.isLetter(first))
          {
            // The token is a variable or a builtin function.
            if (vars.containsKey(token))
              term = new VariableTerm(vars, token);
            else
              term = this.builtinFactory.createInstance(token);
          }
          else
          {
            // Illegal character in the expression
            throw new ParseException(i18n.getString("Function.invalidCharacter",
              newExpression), where);
          }

          // Handle an implied multiply between two operands if an operator was
          // expected.
          if (operatorExpected)
          {
            // An operand directly after an operand multiplies, so "2x" is 2*x. A run of letters is
            // one token, so "xy" is one name, not x*y.
            context.pushOperator(
              new DyadicOperatorTerm(2)
              {
                public double eval(double l, double r)
                {
                  return l * r;
                }
              }
            );
          }

          // Builtins take operands and wait for '(', while literals and variables take none and
          // wait for an operator.
          if (term.getOperandCount() > 0)
          {
            // This was a builtin function, so an open paren must follow.
            parenExpected = true;
            operatorExpected = false;
            signOK = true;
          }
          else
          {
            // An operator must follow the term.
            operatorExpected = true;
            signOK = false;
          }
          break;
      }

      // If a term was created, push it as an operand if it doesn't take any
      // operands (literal or variable) or as an operator if it does.
      if (term != null)
      {
        // Builtins and unary minus go on the operator stack, where precedence decides when they
        // take their operands.
        if (term.getOperandCount() > 0)
          context.pushOperator(term);
        else
          context.pushOperand(term);
      }

      // Jump to the next token.
      where += token.length();
    }

    // Make sure the parens were legit. Collapse the remaining tree and
    // reference it as the root for all further evaluations.
    if (!stack.isEmpty())
      throw new ParseException(i18n.getString("Function.mismatchedParens"), where);

    // An empty or all-space expression fails here with nullExpression. A trailing operator such as
    // "2+" fails with notEnoughArgs.
    root = context.getTree();
  }

  /** <P>Set the value of the variable named newVar to newValue.</p>
   * If newVar isn't a variable in this function, an IllegalArgumentException
   * is thrown.
   *
   * @param newVar the variable name to set
   * @param newValue the value to which the variable should be set
   * @return the new evaluated value
   * @throws IllegalArgumentException if the variable name is illegal
   */
  public double setVariable(String newVar, double newValue)
  {
    if (vars.containsKey(newVar))
    {
      // Only existing entries are replaced, so the set of names stays as given to the constructor.
      vars.put(newVar, new Double(newValue));

      return eval();
    }
    else
      throw new IllegalArgumentException(i18n.getString("Function.undefVariable", newVar));
  }

  /** <P>Returns the current value of the function.</p>
   * If the value is not a number, is infinite, or the evaluation fails, NaN
   * is returned.
   *
   * @return the function value
   */
  public double eval()
  {
    double value;

    try
    {
      // An exception from any term, for example a builtin, becomes NaN instead of propagating.
      value = root.eval();
    }
    catch (Exception ex)
    {
      value = Double.NaN;
    }

    // Infinity is folded into NaN, so 1/0 and an overflow such as 10^400 both return NaN.
    if (Double.isInfinite(value) || Double.isNaN(value))
      return Double.NaN;

    return value;
  }

  /** <P>Return a String representation of this function.</p>
   * @return a string representing this function
   */
  public String toString()
  {
    // Returns the text exactly as given, spaces included, not a form rebuilt from the tree.
    return formula;
  }

}

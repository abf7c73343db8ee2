/*
 * Enumerates the calculator's message keys. Each constant carries a dotted key string, a class
 * name followed by a message id, and propName returns that string through the PropertiesEnum
 * interface. The index comments number the constants in declaration order.
 */
package com.dormelio.groupware.calculator;

import com.dormelio.util.PropertiesEnum;

public enum StringsProperties implements PropertiesEnum
{
   /*  0 */BUILTINFACTORY_UNKNOWNBUILTIN               ("BuiltinFactory.unknownBuiltin"),
   /*  1 */FUNCTION_UNEXPECTEDPLUS                     ("Function.unexpectedPlus"),
   /*  2 */FUNCTION_UNEXPECTEDMINUS                    ("Function.unexpectedMinus"),
   /*  3 */FUNCTION_UNEXPECTEDTIMES                    ("Function.unexpectedTimes"),
   /*  4 */FUNCTION_UNEXPECTEDDIVIDE                   ("Function.unexpectedDivide"),
   /*  5 */FUNCTION_UNEXPECTEDEXP                      ("Function.unexpectedExp"),
   /*  6 */FUNCTION_PARENREQD                          ("Function.parenReqd"),
   /*  7 */FUNCTION_INVALIDNUMBER                      ("Function.invalidNumber"),
   /*  8 */FUNCTION_INVALIDCHARACTER                   ("Function.invalidCharacter"),
   /*  9 */FUNCTION_MISMATCHEDPARENS                   ("Function.mismatchedParens"),
   /* 10 */FUNCTION_MISSINGOPERATOR                    ("Function.missingOperator"),
   /* 11 */FUNCTION_UNDEFVARIABLE                      ("Function.undefVariable"),
   /* 12 */FUNCTION_NULLEXPRESSION                     ("Function.nullExpression"),
   /* 13 */FUNCTION_OPERATORMISSING                    ("Function.operatorMissing"),
   /* 14 */FUNCTION_NOTENOUGHARGS                      ("Function.notEnoughArgs"),
   /* 15 */FUNCTIONTOKENIZER_BADCHAR                   ("FunctionTokenizer.badChar"),
   /* 16 */GRAPH_TOOLTIP                               ("Graph.toolTip"),
   /* 17 */CALCULATORRESPONDER_INDEXICON               ("CalculatorResponder.indexIcon"),
   /* 18 */CALCULATORRESPONDER_SHOWINDEXTYPE           ("CalculatorResponder.showIndexType"),
   /* 19 */CALCULATORRESPONDER_HIDEINDEXTYPE           ("CalculatorResponder.hideIndexType"),

   /**
    * This semicolon ends the constant list; add new constants above it with the next index.
    */
   ;

   /**
    * Null only for constants built with the no-argument constructor, which none of the listed
    * constants use.
    */
   private String propertyName;

   /**
    * A constant declared without a key string gets a null key, so propName falls back to its enum
    * name.
    */
   StringsProperties()
   {
   }

   StringsProperties(String propName)
   {
      this.propertyName = propName;
   }

   /**
    * For example, FUNCTION_PARENREQD returns "Function.parenReqd", and a constant with no key
    * returns its own name.
    */
   public String propName()
   {
      if (propertyName == null)
      {
         return name();
      }
      else
      {
         return propertyName;
      }
   }
}

package com.dormelio.browser.windows;

/**
 * This class is used to encapsulate the enumerated type "tagREADYSTATE".
 */
public class  tagREADYSTATE
{
 
public static tagREADYSTATE 
READYSTATE_UNINITIALIZED = 
     new tagREADYSTATE(0);
public static tagREADYSTATE 
READYSTATE_LOADING = 
     new tagREADYSTATE(1);
public static tagREADYSTATE 
READYSTATE_LOADED = 
     new tagREADYSTATE(2);
public static tagREADYSTATE 
READYSTATE_INTERACTIVE = 
     new tagREADYSTATE(3);
public static tagREADYSTATE 
READYSTATE_COMPLETE = 
     new tagREADYSTATE(4);
 
 int __Ezj_value;
 
 protected  tagREADYSTATE(int value)
  {
  __Ezj_value = value;
 }
 
 public int getEnumeratedIntValue()
  {
  return __Ezj_value;
 }
 
 public boolean equals(Object obj)
 {
    return (obj instanceof tagREADYSTATE)
       && (obj != null)
       && (((tagREADYSTATE) obj).getEnumeratedIntValue() == __Ezj_value);
 }
 
 /**
  * Converts an integer value to an enumerated value.
  * @param enumVal the enumerated value as an integer
  * @return the enumerated value
  */
 public static tagREADYSTATE intToEnumeratedValue(int enumVal)
  {
  switch(enumVal) {
 case 0:
     return READYSTATE_UNINITIALIZED;
 case 1:
     return READYSTATE_LOADING;
 case 2:
     return READYSTATE_LOADED;
 case 3:
     return READYSTATE_INTERACTIVE;
 case 4:
     return READYSTATE_COMPLETE;
 default:
     return new tagREADYSTATE(enumVal);
 }
 }
}

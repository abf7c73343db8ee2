/*
 * Represents an enumerated int as objects, with four shared constants for the values 0 to 3 and
 * intToEnumeratedValue to map an int back to one of them.
 */
package com.dormelio.browser.windows;

public class OLECMDEXECOPT {
  public static OLECMDEXECOPT OLECMDEXECOPT_DODEFAULT = new OLECMDEXECOPT(0);
  public static OLECMDEXECOPT OLECMDEXECOPT_PROMPTUSER = new OLECMDEXECOPT(1);
  public static OLECMDEXECOPT OLECMDEXECOPT_DONTPROMPTUSER = new OLECMDEXECOPT(
      2);
  public static OLECMDEXECOPT OLECMDEXECOPT_SHOWHELP = new OLECMDEXECOPT(3);

  int __Ezj_value;
  protected OLECMDEXECOPT(int val) {
    __Ezj_value = val;
  }
  public int getEnumeratedIntValue() {
    return __Ezj_value;
  }
  /**
   * Equality is by int value only, so a constant and a separately built object with the same value
   * compare equal.
   */
  public boolean equals(Object o) {
    return (o instanceof OLECMDEXECOPT && o != null &&
            ((OLECMDEXECOPT)o).getEnumeratedIntValue() == __Ezj_value);
  }
  public static OLECMDEXECOPT intToEnumeratedValue(int val) {
    switch(val) {
      case 0:
        return OLECMDEXECOPT_DODEFAULT;
      case 1:
        return OLECMDEXECOPT_PROMPTUSER;
      case 2:
        return OLECMDEXECOPT_DONTPROMPTUSER;
      case 3:
        return OLECMDEXECOPT_SHOWHELP;
      default:
        // Any other value, such as 7, gets a new object on every call. Two results for 7 are
        // therefore equal by equals but not by ==.
        return new OLECMDEXECOPT(val);
    }
  }
}

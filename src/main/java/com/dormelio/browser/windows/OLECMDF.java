/*
 * Same pattern as OLECMDEXECOPT, but the six constants hold the single-bit values 1, 2, 4, 8, 16
 * and 32.
 */
package com.dormelio.browser.windows;

public class OLECMDF {
  public static OLECMDF OLECMDF_SUPPORTED = new OLECMDF(1);
  public static OLECMDF OLECMDF_ENABLED = new OLECMDF(2);
  public static OLECMDF OLECMDF_LATCHED = new OLECMDF(4);
  public static OLECMDF OLECMDF_NINCHED = new OLECMDF(8);
  public static OLECMDF OLECMDF_INVISIBLE = new OLECMDF(16);
  public static OLECMDF OLECMDF_DEFHIDEONCTXTMENU = new OLECMDF(32);

  int __Ezj_value;
  protected OLECMDF(int val) {
    __Ezj_value = val;
  }
  public int getEnumeratedIntValue() {
    return __Ezj_value;
  }
  public boolean equals(Object o) {
    return (o instanceof OLECMDF && o != null &&
            ((OLECMDF)o).getEnumeratedIntValue() == __Ezj_value);
  }
  /**
   * Only exact single-bit values map to constants. A combined value such as 3 (1 | 2) falls to the
   * default branch and comes back as a new OLECMDF holding 3. That object equals neither
   * OLECMDF_SUPPORTED nor OLECMDF_ENABLED, so test individual bits with getEnumeratedIntValue() &
   * 1 and the like instead.
   */
  public static OLECMDF intToEnumeratedValue(int val) {
    switch(val) {
      case 1:
        return OLECMDF_SUPPORTED;
      case 2:
        return OLECMDF_ENABLED;
      case 4:
        return OLECMDF_LATCHED;
      case 8:
        return OLECMDF_NINCHED;
      case 16:
        return OLECMDF_INVISIBLE;
      case 32:
        return OLECMDF_DEFHIDEONCTXTMENU;
      default:
        return new OLECMDF(val);
    }
  }
}

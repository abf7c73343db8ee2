/*
 * Event carrying a view mode and whether moving to the previous and next modes is possible, with
 * all three set once in the constructor; equality and hashing compare all three fields and allow
 * nulls.
 */
package com.dormelio.groupware.imps;

import com.dormelio.groupware.imps.view.ViewMode;

/**
 * Payload object sent out to indicate ability to move between view modes.
 */
public class ModeSwitchingEnabledEvent {

  /**
   * Boolean objects rather than primitives, so each flag may be null; the null-tolerant helpers
   * below handle that case.
   */
  private Boolean prev;
  private Boolean next;
  private ViewMode mode;

  public ModeSwitchingEnabledEvent(ViewMode mode, Boolean prev, Boolean next) {
    this.mode = mode;
    this.prev = prev;
    this.next = next;
  }

  @Override
  public boolean equals(Object arg) {
    if (!(arg instanceof ModeSwitchingEnabledEvent)) {
      return false;
    }
    ModeSwitchingEnabledEvent evt = (ModeSwitchingEnabledEvent) arg;
    return (equals(prev, evt.prev) &&
            equals(next, evt.next) &&
            equals(mode, evt.mode));
  }

  @Override
  public int hashCode() {
    return hashCode(prev) + hashCode(next) + hashCode(mode);
  }

  /**
   * Maps null to 0, so a missing field adds nothing to the summed hash.
   */
  private int hashCode(Object obj) {
    if (obj == null) {
      return 0;
    }
    return obj.hashCode();
  }

  /**
   * Two nulls match and one null never matches; otherwise it defers to the first object's equals.
   */
  private boolean equals(Object objA, Object objB) {
    if (objA == objB) {
      return true;
    }
    if (objA == null || objB == null) {
      return false;
    }
    return objA.equals(objB);
  }

  public Boolean getPrev() {
    return prev;
  }

  public Boolean getNext() {
    return next;
  }

  public ViewMode getMode() {
    return mode;
  }
}

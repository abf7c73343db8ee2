package com.dormelio.gui;

import javax.accessibility.Accessible;

/**
 * An injectable handle on {@link AccessibilityUtils}, for classes that take
 * their helpers as constructor arguments.
 */
public class AccessibilityUtil
{
    /**
     * @see AccessibilityUtils#setAccessibleValues(Accessible, AccessibilityUtils.AccessibleValues)
     */
    public void setAccessibleValues(Accessible item, AccessibilityUtils.AccessibleValues values)
    {
        AccessibilityUtils.setAccessibleValues(item, values);
    }
}

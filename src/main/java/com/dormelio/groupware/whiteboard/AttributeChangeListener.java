package com.dormelio.groupware.whiteboard;

import com.dormelio.groupware.whiteboard.attributes.AbstractAttribute;

/**
 * Told when an attribute of a whiteboard object changes.
 */
public interface AttributeChangeListener
{
    void onAttributeChange(AbstractAttribute attribute);
}

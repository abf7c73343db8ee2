package com.dormelio.groupware.whiteboard.attributes;

/**
 * Told the text attributes at the text editor's caret, so that an editor shows them.
 */
public interface AttributeSetListener
{
    void onAttributeSetChange(AttributeSetEvent e);
}

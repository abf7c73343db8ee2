package com.dormelio.groupware.whiteboard.attributes;

import javax.swing.text.AttributeSet;

/**
 * Carries the text attributes at the text editor's caret.
 */
public class AttributeSetEvent
{
    private AttributeSet data;

    public AttributeSetEvent(AttributeSet data)
    {
        this.data = data;
    }

    public AttributeSet getData()
    {
        return data;
    }
}

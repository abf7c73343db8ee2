/*
 * Holds one smiley match found in text as public fields: its start position, the matched pattern,
 * its attribute set and a context string.
 */
package com.dormelio.gui.textparser.helper;

import com.dormelio.gui.textparser.attributeset.SmileyAttributeSet;

public class SmileyPosition
{
    public SmileyAttributeSet attr;

    /**
     * -1 means no start position until the constructor sets one.
     */
    public int smileyStartPosition = -1;

    public String smileyPattern;

    public String context;

    public SmileyPosition(int startPosition, String aSmileyPattern, SmileyAttributeSet anAttr, String aContext)
    {
        this.attr = anAttr;
        this.smileyStartPosition = startPosition;
        this.context = aContext;
        this.smileyPattern = aSmileyPattern;
    }
}

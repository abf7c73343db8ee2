package com.dormelio.gui.textparser.attributeset;

import java.awt.Color;

import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

/**
 * HyperlinkAttributeSet is a specialized <code>AttributeSet</code> class used to provide document styling
 * information for hyperlinked text. Use this class with the {@link ParseTextPane} class when you want
 * to provide hyperlink styled text to your document. This helper class takes care of all the messy
 * programming details of keeping track of what the underlying non-hyperlinked text style was.
 * 
 * For a code example on how this class can be used please look at the {@link ParseTextPane} class documentation.
 * 
 */
public class HyperlinkAttributeSet extends ParsedTextAttributeSet
{
    /** Color to use for a selected <code>HyperlinkAttributeSet</code> when the hyper text is clicked on */
    public static final Color SELECTED_COLOR = new Color(0, 64, 128);
    /** Default color to use for unselected <code>HyperlinkAttributeSet</code>s */
    public static final Color UNSELECTED_COLOR = Color.blue;
    
    //----------------------------------------------------------------------------------------------------------------
    /**
     * Basic constructor that initializes the hyperlink <code>AttributeSet</code> to have blue underlined text.
     * 
     * @param defaultAttributeSet the default style information to preserve (text color, underline, size, etc).
     */
    public HyperlinkAttributeSet(AttributeSet defaultAttributeSet)
    {
        // Kept exactly as given. It may be null, and then no default color or underline entry is
        // recorded.
        this.defaultAttributeSet = defaultAttributeSet;
        
        // Set the hyperlink's underline and foreground color
        StyleConstants.setUnderline(this, true);
        // These are set on this set itself, so they override the foreground and underline of the
        // replaced style.
        StyleConstants.setForeground(this, UNSELECTED_COLOR);

        // Set all the parsed text basic attributes
        this.addAttribute(TEXT_TYPE_ATTRIBUTE_NAME, new Integer(PARSED_TYPE_HYPERLINK));

        // If we have a default attribute let's remember some of it's useful attributes
        if (defaultAttributeSet != null)
        {
            // StyleConstants returns its own default (black, or not underlined) when the replaced
            // set has none, so both entries are always stored once a default set is given.
            this.addAttribute(DEFAULT_COLOR_ATTRIBUTE_NAME, StyleConstants.getForeground(defaultAttributeSet));
            this.addAttribute(DEFAULT_UNDERLINE_ATTRIBUTE_NAME, new Boolean(StyleConstants.isUnderline(defaultAttributeSet)));
        }
    }
    
    //----------------------------------------------------------------------------------------------------------------
    public ParsedTextAttributeSet copy(AttributeSet defaultAttributeSet)
    {
        // Only the hyperlink styling is carried over; the new instance records the new default's
        // color and underline.
        return new HyperlinkAttributeSet(defaultAttributeSet);
    }

    //----------------------------------------------------------------------------------------------------------------
    public int getParsedType()
    {
        // Fixed value, matching the one stored under TEXT_TYPE_ATTRIBUTE_NAME in the constructor.
        return PARSED_TYPE_HYPERLINK;
    }
}

package com.dormelio.gui.textparser.attributeset;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

/**
 * SmileyAttributeSet is a specialized <code>AttributeSet</code> class used to provide document styling
 * information for smileys or emoticons. Use this class with the {@link ParseTextPane} class when you want
 * to provide text smiley/emoticon styled text to your document. This helper class takes care of all the
 * messy programming details of keeping track of what the underlying non-smiley text style was.
 * 
 * For a code example on how this class can be used please look at the {@link ParseTextPane} class
 * documentation.
 * 
 */
public class SmileyAttributeSet extends ParsedTextAttributeSet
{
    /** Name of the attribute that holds the current smiley's pattern */
    public static final String SMILEY_PATTERN_ATTRIBUTE_NAME = "SmileyAttributeSet_Pattern";

    /** Store the current smiley's pattern */ 
    private String smileyTextPattern;

    /** Store the smiley's image */ 
    private ImageIcon image;

    //----------------------------------------------------------------------------------------------------------------
    /**
     * Basic constructor that initializes the smiley <code>AttributeSet</code> for a given smiley pattern.
     * 
     * @param aSmileyPattern  the smiley's text pattern as you would type it into text
     * @param anImage the smiley's image
     * @param defaultAttributeSet the default style information to preserve (text color, underline, size,
     *        etc).
     */
    public SmileyAttributeSet(String aSmileyPattern, ImageIcon anImage, AttributeSet defaultAttributeSet)
    {
        // Pattern and image are held in fields as well, so copy can rebuild a peer with the same
        // smiley.
        smileyTextPattern = aSmileyPattern;
        image = anImage;
        this.defaultAttributeSet = defaultAttributeSet;

        // Set the image attribute
        StyleConstants.setIcon(this, anImage);

        // Set all the parsed text basic attributes
        this.addAttribute(TEXT_TYPE_ATTRIBUTE_NAME, new Integer(PARSED_TYPE_SMILEY));
        // Also stored as an attribute, so the pattern can be read from the document's attributes
        // alone.
        this.addAttribute(SMILEY_PATTERN_ATTRIBUTE_NAME, aSmileyPattern);

        // If we have a default attribute let's remember some of it's useful attributes
        if (defaultAttributeSet != null)
        {
            // Icon of the style this smiley replaces, if any.
            Object icon = StyleConstants.getIcon(defaultAttributeSet);

            // Without a replaced icon the set holds no DEFAULT_ICON entry. The same is true when
            // no default set is given at all.
            if (icon != null)
                this.addAttribute(DEFAULT_ICON_ATTRIBUTE_NAME, (Icon) icon);
            else
                this.removeAttribute(DEFAULT_ICON_ATTRIBUTE_NAME);
        }
    }
    
    //----------------------------------------------------------------------------------------------------------------
    /**
     * Retrieve the smiley pattern attribute.
     * 
     * @return returns the smiley's pattern as you would type it.
     */
    public String getTextPattern()
    {
        return smileyTextPattern;
    }

    //----------------------------------------------------------------------------------------------------------------
    public ParsedTextAttributeSet copy(AttributeSet peerAttr)
    {
        // Same pattern and image; only the replaced style differs.
        return new SmileyAttributeSet(smileyTextPattern, image, peerAttr);
    }

    //----------------------------------------------------------------------------------------------------------------
    public int getParsedType()
    {
        // Fixed value, matching the one stored under TEXT_TYPE_ATTRIBUTE_NAME in the constructor.
        return PARSED_TYPE_SMILEY;
    }
}

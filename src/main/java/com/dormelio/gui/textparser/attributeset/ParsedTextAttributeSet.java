package com.dormelio.gui.textparser.attributeset;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;

/**
 * This class is designed to provide a copy interface to subclasses for reproducing the categorical attributes
 * of one of its peers with differing attribute values. So, if you subclass this class then you must
 * implement the copy method that is used internally by the
 * {@link com.dormelio.gui.textparser.ParseTextPane} class.
 */
public abstract class ParsedTextAttributeSet extends SimpleAttributeSet
{
    /** Identifies a <code>ParsedTextAttributeSet</code> as a hyperlink */
    public static final int PARSED_TYPE_HYPERLINK = 1;

    /** Identifies a <code>ParsedTextAttributeSet</code> as a smiley */
    public static final int PARSED_TYPE_SMILEY = 2;

    /** Use this {@link SimpleAttributeSet} member name to identify to a <code>ParsedTextAttributeSet</code> */
    public static final String TEXT_TYPE_ATTRIBUTE_NAME = "ParsedTextAttributeSet_TextType";

    /** AttributeSet that this parsed text attribute replaced */
    protected AttributeSet defaultAttributeSet;

    /** Stores the original color of the parsed text that this attribute replaced */
    public static final String DEFAULT_COLOR_ATTRIBUTE_NAME = "ParsedTextAttributeSet_Default_Color";

    /** Stores the original underline setting of the parsed text that this attribute replaced */
    public static final String DEFAULT_UNDERLINE_ATTRIBUTE_NAME = "ParsedTextAttributeSet_Default_Underline";

    /** Stores the original icon of the parsed text that this attribute replaced */
    public static final String DEFAULT_ICON_ATTRIBUTE_NAME = "ParsedTextAttributeSet_Default_Icon";

    //----------------------------------------------------------------------------------------------------------------
    // Abstract methods of ParsedTextAttributeSet
    //----------------------------------------------------------------------------------------------------------------
    /**
     * Gets the type of text that the <code>AttributeSet</code> identifies
     * 
     * @return the parsed type identifier of this <code>AttributeSet</code>
     */
    public abstract int getParsedType();

    /**
     * Each subclass must provide a copy factory method to recreate their peers with differing
     * peer defaults
     * 
     * @param peerAttr the peer <code>AttributeSet</code> to apply formatting to
     * @return new instance of a <code>ParsedTextAttributeSet</code> subclass with the given peer default
     *         <code>AttributeSet</code>
     */
    public abstract ParsedTextAttributeSet copy(AttributeSet peerAttr);

    //----------------------------------------------------------------------------------------------------------------
    // Get the <code>AttributeSet</code> that was replaced by this value
    //----------------------------------------------------------------------------------------------------------------
    public AttributeSet getDefaultAttributeSet()
    {
        // Returns whatever the subclass constructor assigned, which may be null. Subclasses set
        // this field themselves and also tag the set under TEXT_TYPE_ATTRIBUTE_NAME with the value
        // getParsedType returns.
        return defaultAttributeSet;
    }
}

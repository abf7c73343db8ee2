/*
 * Keeps the current font settings of a text editor tool and a registry of each distinct font
 * applied, stored as a FontSubAttribute under a CompatibleFont key and under a numeric id. setFont
 * is the entry point: it returns early unless the parent tool accepts changes, copies the font
 * into the four fields, registers it through setAttribute, then hands it to the tool.
 * attributeKeyFactory rebuilds a CompatibleFont key from a stored entry, reversing setAttribute's
 * copy.
 */
package com.dormelio.groupware.whiteboard.attributes;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.subattributes.AbstractSubAttribute;
import com.dormelio.groupware.whiteboard.attributes.subattributes.FontSubAttribute;
import com.dormelio.groupware.whiteboard.compatibility.CompatibleFont;
import com.dormelio.groupware.whiteboard.tools.TextEditorToolModel;

/**
 * Font Attribute
 */
public class ToolFontList extends AbstractAttributeMap implements ToolFontInterface
{
    private static final String toolName = "FONTLIST";

    /**
     * Defaults returned by getFont until setFont or the setters change them.
     */
    private int fontSize = 20;
    private int fontStyle = 0;
    private boolean fontUnderline = false;
    private String fontName = "Serif";

    public ToolFontList(WhiteboardContext context)
    {
        super(context, toolName);
        editorUIName = "com.dormelio.groupware.whiteboard.module.ui.attributeEditors.ToolFontEditorUI";
    }

    public void setFont(CompatibleFont font)
    {
        if (parent == null)
            return;

        // The parent must be a TextEditorToolModel; any other parent type fails this cast.
        TextEditorToolModel tool = (TextEditorToolModel) parent;
        // When the tool ignores attribute changes or its UI component is inactive, nothing is
        // copied, registered or forwarded.
        if (tool.isIgnoreAttrChange() || !tool.isUiComponentActive())
            return;

        fontSize = font.getSize();
        fontStyle = font.getStyle();
        fontName = font.getFamily();
        fontUnderline = font.isUnderline();
        setAttribute(font);


        ((TextEditorToolModel)parent).setFont(font);
    }

    // subclass implementation of AttributeMap methods
    public void setAttribute(Object attributeKey)
    {
        if (attributeKey instanceof CompatibleFont) {
            // A font already used as a key is not registered again, so repeating an equal font
            // adds no entry, takes no new id and fires no notifications.
            if (!attributeMap.containsKey(attributeKey)) {
                CompatibleFont font = (CompatibleFont) attributeKey;
                // attributeFactory always returns a FontSubAttribute, so this cast holds.
                FontSubAttribute sa = (FontSubAttribute) attributeFactory();
                sa.setSaId(getNextId());
                sa.setFontName(font.getFamily());
                sa.setFontSize(font.getSize());
                sa.setFontStyle(font.getStyle());
                sa.setUnderline(font.isUnderline());
                attributeMap.put(attributeKey, sa);
                // Indexed by font and by id so the entry can be found either way.
                getAttributeIdMap().put(new Integer(sa.getSaId()), sa);

                notifyVisibleChange();
                setAttributeChanged();
                notifySizingChange();
                notifyAttributeChange();
            }
        }
    }

    public AbstractSubAttribute getAttribute(Object attributeKey)
    {
        return (FontSubAttribute) attributeMap.get(attributeKey);
    }

    public Object attributeKeyFactory(AbstractSubAttribute sa)
    {
        // create a new CompatibleFont for the attribute map key
        if (sa instanceof FontSubAttribute) {
            FontSubAttribute fsa = (FontSubAttribute) sa;
            CompatibleFont font = new CompatibleFont(fsa.getFontName(), fsa.getFontStyle(),
                fsa.getFontSize(), fsa.isUnderline());

            return font;
        }
        // Any other sub-attribute type yields no key.
        return null;
    }

    public AbstractSubAttribute attributeFactory()
    {
        return new FontSubAttribute(context);
    }

    /**
     * The setters only change the current fields; they neither register a font nor notify
     * listeners.
     */
    public void setFontSize(int fontSize)
    {
        this.fontSize = fontSize;
    }

    public void setFontStyle(int fontStyle)
    {
        this.fontStyle = fontStyle;
    }

    public void setFontName(String fontName)
    {
        this.fontName = fontName;
    }

    public void setUnderline(boolean fontUnderline)
    {
        this.fontUnderline = fontUnderline;
    }

    public CompatibleFont getFont()
    {
        // Builds a new CompatibleFont from the current fields on each call.
        return new CompatibleFont(fontName, fontStyle, fontSize, fontUnderline);
    }

    public String getFontName()
    {
        return fontName;
    }

    public int getFontStyle()
    {
        return fontStyle;
    }

    public int getFontSize()
    {
        return fontSize;
    }

    public boolean isUnderline()
    {
        return fontUnderline;
    }


}

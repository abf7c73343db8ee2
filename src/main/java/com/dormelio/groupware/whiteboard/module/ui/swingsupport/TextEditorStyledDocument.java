/*
 * Styled document for the whiteboard text editor. Before inserts reach the
 * TextParserStyledDocument superclass, it caps the text at 10000 characters and replaces unknown
 * font families with "Serif". insertString truncates oversized input and shows a warning dialog.
 * superInsertString applies only the font check, and superRemove just delegates.
 */
package com.dormelio.groupware.whiteboard.module.ui.swingsupport;

import com.dormelio.gui.GuiUtils;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.textparser.TextParserStyledDocument;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * The purpose of this is to handle applying a set of attributes to text which
 * cannot be interpreted as valid font families.
 */

public class TextEditorStyledDocument extends TextParserStyledDocument
{
    protected static final I18n I18N = I18n.create(TextEditorStyledDocument.class);

    int ignored = 0;

    public TextEditorStyledDocument(boolean clresEnabled)
    {
        super(clresEnabled);
    }

    public void insertString(int offset, String str, AttributeSet a)
        throws BadLocationException
    {
        if (getRawText().length() + str.length() >
            10000)
        {
            // Only what fits is kept. With 9990 characters present and 25 inserted, allowed is 10
            // and ignored is 15. If the text already exceeds the limit, allowed is clamped to 0
            // and the whole string is dropped.
            int allowed =
                10000 - getRawText().length();
            if (allowed < 0)
                allowed = 0;
            ignored = str.length() - allowed;
            str = str.substring(0, allowed);
            // The warning reads ignored when the Runnable runs, not when it is created. The
            // truncated insert goes ahead regardless.
            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    ModalDialog.showMessageDialog(null,
                        I18N.getString("doc.charsOverLimit",
                            new Long(10000L),
                                new Integer(ignored)),
                        I18N.getString("doc.charsOverLimitTitle"),
                            JOptionPane.WARNING_MESSAGE);
                }
            });
        }

        super.insertString(offset, str, validateFont(a));
    }

    public void superInsertString(int offset, String str, AttributeSet a)
        throws BadLocationException
    {
        super.superInsertString(offset, str, validateFont(a));
    }

    public void superRemove(int offs, int len) throws BadLocationException
    {
        super.superRemove(offs, len);
    }

    /**
     * Works on a copy of the attributes, so the caller's set is left unchanged. A family that is
     * not in GuiUtils.getFontNames() is replaced with "Serif", and all other attributes are kept.
     */
    private AttributeSet validateFont(AttributeSet a)
    {
        String currentFont = StyleConstants.getFontFamily(a);
        List fontFamilies = Arrays.asList(GuiUtils.getFontNames());
        MutableAttributeSet tempAttr = new SimpleAttributeSet();
        tempAttr.addAttributes(a);

        if(!fontFamilies.contains(currentFont))
        {
            StyleConstants.setFontFamily(tempAttr, "Serif");
        }
        return tempAttr;
    }

    protected int getSmileySpacePadding(String pattern)
    {
        // For a three-character pattern such as ":-)", this returns 2.
        return pattern.length() - 1;
    }
}

package com.dormelio.groupware.whiteboard.module.ui.swingsupport;

import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * The editor kit of the whiteboard's text editor: RTF text in a {@link TextEditorStyledDocument}
 * (which limits the text's length and shows smileys), drawn at the zoom of the whiteboard (the
 * document's {@link WBTextPane#SCALE_FACTOR}) by a {@link ScaledView} at its root.
 */
public class TextEditorRTFEditorKit extends RTFEditorKit
{
    public Document createDefaultDocument()
    {
        return new TextEditorStyledDocument(true);
    }

    public ViewFactory getViewFactory()
    {
        final ViewFactory factory = super.getViewFactory();
        return new ViewFactory()
        {
            public View create(Element elem)
            {
                if ("section".equals(elem.getName()))
                    return new ScaledView(elem, View.Y_AXIS);
                return factory.create(elem);
            }
        };
    }
}

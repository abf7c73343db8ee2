/*
 * Holds the text string of a whiteboard text attribute and moves it between memory, the binary
 * conference stream and an XML element. setText and merge change the text with the visible, sizing
 * and attribute notifications around the change, and merge wraps setText in notification
 * suppression. streamToObject reads the string after the base attribute data, in the same order
 * objectToStream writes it. The XML pair stores the text as the body of a child element named
 * Text.
 */
package com.dormelio.groupware.whiteboard.attributes;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import com.dormelio.util.Debug;

import java.io.DataInputStream;
import java.io.IOException;

public class ToolText extends AbstractAttribute implements Cloneable
{
    protected String text     = "";

    private static final String toolName = "Text";

    public ToolText (WhiteboardContext context)
    {
        this(context, toolName);
    }

    public ToolText (WhiteboardContext context, String name)
    {
        super (context, name);
    }

    public ToolText (WhiteboardContext context, WBElement element,
                     ProgressUpdate progress)
    {
        this(context);
    }

    public ToolText (WhiteboardContext context, DataInputStream istr)
    {
        this(context);
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    @Override
    public void delete()
    {
        // The text is cleared before the base delete runs; afterwards getText returns null, which
        // toString prints as empty.
        text = null;
        super.delete();
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        // Equal non-null strings return early with no notifications. Any change involving null
        // goes through, including null replaced by null.
        if (this.text != null && text != null && this.text.equals(text))
        {
            return;
        }

        // This call comes before the text changes, while the old value is still in place; the
        // other notifications follow once the new value is stored.
        notifyVisibleChange();

        this.text = text;
        setAttributeChanged();
        notifySizingChange();
        notifyAttributeChange();
    }

    public void merge (AbstractAttribute newAttribute)
    {
        if (newAttribute instanceof ToolText)
        {
            setAttributeNotificationSuppression();
            ToolText newText = (ToolText) newAttribute;
            // Because setText is used, merging an identical string fires no change notifications.
            setText(newText.getText());
            clearAttributeNotificationSuppression( true );
        }
    }

    public RegisteredTemplate streamToObject (WBInputStream istr) throws Exception
    {
        super.streamToObject(istr);
        notifyVisibleChange();
        // The text is assigned directly rather than through setText, so it is stored even when it
        // equals the old value; a null result is logged and kept.
        text = WBInputStream.readUTF(istr);
        if (text == null)
        {
            Debug.error("Null Text in streamToObject.");
        }
        notifySizingChange();
        notifyAttributeChange();
        return null;
    }

    public String streamToString(WBInputStream istr)
    {
        try
        {
            // Only the string is read, so the stream must be positioned at the text. A read
            // failure is reported in the returned string.
            return "Text=" + istr.readUTF();
        }
        catch (IOException ioe)
        {
            return getName() + " IOException: " + ioe.getMessage();
        }
    }

    public void objectToStream(WBOutputStream ostr) throws Exception
    {
        super.objectToStream(ostr);
        // The text is written after the base data, in the order streamToObject reads it.
        ostr.writeUTF(text);
    }

    public RegisteredTemplate elementToObject(WBElement element, ProgressUpdate progress)
            throws Exception
    {
        // Missing text becomes the empty string. The field is set directly, so no change
        // notifications fire.
        text = element.getText();
        if (text == null)
        {
            text = "";
        }
        return null;
    }

    public WBElement objectToElement(WBElement parent, ProgressUpdate progress)
    {
        // A null text writes no child element and only logs an error.
        if (text != null)
        {
            WBElement textElement = new WBElement("Text");
            textElement.setText(text);
            parent.addContent(textElement);
        }
        else
        {
            Debug.error("Null Text in objectToElement.");
        }
        return null;
    }

    @Override
    public String toString()
    {
        return getName() + ": " + (text != null ? text : "");
    }

}

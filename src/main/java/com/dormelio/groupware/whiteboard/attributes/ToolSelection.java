package com.dormelio.groupware.whiteboard.attributes;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.xml.WBElement;

import java.io.DataInputStream;

/**
 * ToolSelection has the starting and ending positions of a selected
 * text block.
 */
public class ToolSelection extends AbstractAttribute
{
    static final String toolName = "ToolSelection";
    private int startPosition;
    private int endPosition;

    /**
     * Constructor
     *
     * @param context WhiteboardContext
     */
    public ToolSelection(WhiteboardContext context)
    {
        this(context, toolName);
    }

    /**
     * Constructor
     *
     * @param context WhiteboardContext
     * @param name String
     */
    public ToolSelection(WhiteboardContext context, String name)
    {
        super(context, name);
    }

    /**
     * Constructor
     *
     * @param context WhiteboardContext
     * @param istr DataInputStream
     */
    public ToolSelection(WhiteboardContext context, DataInputStream istr)
    {
        this(context);
    }

    /**
     * The selection is not stored in XML.
     *
     * @param element WBElement
     * @param progress ProgressUpdate
     * @throws Exception
     * @return RegisteredTemplate
     */
    public RegisteredTemplate elementToObject(WBElement element, ProgressUpdate progress)
            throws Exception
    {
        return (null);
    }

    /**
     * Sets the selection start and end position.
     *
     * @param startPosition int
     * @param endPosition int
     */
    public void setSelection(int startPosition, int endPosition)
    {
        if(this.startPosition != startPosition || this.endPosition != endPosition)
        {
            notifyVisibleChange();
            this.startPosition = startPosition;
            this.endPosition = endPosition;
             setAttributeChanged();
            notifyAttributeChange();
        }
    }

    /**
     * merge
     *
     * @param newAttribute AbstractAttribute
     */
    public void merge(AbstractAttribute newAttribute)
    {
        // Throws ClassCastException if newAttribute is not a ToolSelection. The setters used here
        // neither notify nor mark the attribute changed, so any notice comes from clearing the
        // suppression.
        setAttributeNotificationSuppression();
        setStartPosition(((ToolSelection)newAttribute).getStartPosition());
        setEndPosition(((ToolSelection)newAttribute).getEndPosition());
        clearAttributeNotificationSuppression(true);
    }

    /**
     * The selection is not stored in XML.
     *
     * @param parent WBElement
     * @param progress ProgressUpdate
     * @throws Exception
     * @return WBElement
     */
    public WBElement objectToElement(WBElement parent, ProgressUpdate progress) throws
            Exception
    {
        return (null);
    }

    /**
     * setStartPosition
     *
     * @param startPosition int
     */
    public void setStartPosition(int startPosition)
    {
        this.startPosition = startPosition;
    }

    /**
     * setEndPosition
     *
     * @param endPosition int
     */
    public void setEndPosition(int endPosition)
    {
        this.endPosition = endPosition;
    }

    /**
     * getStartPosition
     *
     * @return int
     */
    public int getStartPosition()
    {
        return (startPosition);
    }

    /**
     * getEndPosition
     *
     * @return int
     */
    public int getEndPosition()
    {
        return (endPosition);
    }

    /**
     * streamToObject
     *
     * @param istr WBInputStream
     * @throws Exception
     * @return RegisteredTemplate
     */
    public RegisteredTemplate streamToObject(WBInputStream istr) throws Exception
    {
        // The read order must match objectToStream: start, then end. Notifications are sent even
        // when the values are unchanged, and the attribute is not marked changed.
        super.streamToObject(istr);
        notifyVisibleChange();
        startPosition = istr.readInt();
        endPosition = istr.readInt();
        notifyAttributeChange();
        return(null);
    }


    /**
     * objectToStream
     *
     * @param ostr WBOutputStream
     * @throws Exception
     */
    public void  objectToStream(WBOutputStream ostr) throws Exception
    {
        super.objectToStream(ostr);
        ostr.writeInt(startPosition);
        ostr.writeInt(endPosition);
    }
}

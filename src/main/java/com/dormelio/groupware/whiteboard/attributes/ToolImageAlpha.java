package com.dormelio.groupware.whiteboard.attributes;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.tools.ImageToolModel;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import com.dormelio.util.Debug;

import java.io.DataInputStream;

/**
 * Image Alpha Attribute
 */
public class ToolImageAlpha extends AbstractAttribute implements Cloneable
{
    private static final String toolName = "Alpha";
    private boolean showFrame = false;

    /**
     * Create image alpha attribute
     */
    public ToolImageAlpha(WhiteboardContext context)
    {
        this(context, toolName);
    }

    public ToolImageAlpha(WhiteboardContext context, String name)
    {
        super(context, name);
        // Image alpha attributes are optional
        setOptional(true);
        editorUIName = "com.dormelio.groupware.whiteboard.module.ui.attributeEditors.ToolImageAlphaEditorUI";
    }

    public ToolImageAlpha(WhiteboardContext context, WBElement element, ProgressUpdate progress)
    {
        this(context);
    }

    public ToolImageAlpha(WhiteboardContext context, DataInputStream istr)
    {
        this(context);
    }

    /**
     * Clone this attribute
     *
     * @return the new attribute
     *
     * @throws CloneNotSupportedException if error
     */
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    public Object getColor()
    {
        return ((ImageToolModel)getParent()).getColor().getColor();
    }

    public void setColor(Object rgbaObject, int alpha)
    {
        ((ImageToolModel)getParent()).getColor().setColor(rgbaObject, alpha);
    }

    public int getAlpha()
    {
        if (getParent() != null && ((ImageToolModel)getParent()).getColor() != null)
            return ((ImageToolModel)getParent()).getColor().getAlpha();
        return 0;
    }

    public void setAlpha(int alpha)
    {
        ((ImageToolModel)getParent()).getColor().setAlpha(alpha);
    }

    public boolean isFrameVisible()
    {
        return showFrame;
    }

    public void setFrameVisible(boolean showFrame)
    {
        if (showFrame != this.showFrame)
            setAttributeChanged();
        else
            clearAttributeChanged();

        this.showFrame = showFrame;
        ((ImageToolModel)getParent()).setFrameVisible(showFrame);
        if (isAttributeChanged())
            notifyAttributeChange();
    }

    /**
     * Merge the changes from this attribute with the current attribute.
     *
     * @param newAttribute new attribute to use
     */
    public void merge(AbstractAttribute newAttribute)
    {
        setFrameVisible(((ToolImageAlpha)newAttribute).isFrameVisible());
    }

    /**
     * Stream in input stream and convert it to object attributes
     *
     * @param istr input stream
     *
     * @return the template to register
     *
     * @throws Exception if error
     */
    public RegisteredTemplate streamToObject(WBInputStream istr) throws Exception
    {
        super.streamToObject(istr);
        setFrameVisible(WBUtils.readBoolean(istr, "ToolImageAlpha reads hasBorder"));
        return null;
    }

    /**
     * Read in stream and convert it to a string representation
     *
     * @param istr input stream
     *
     * @return the string
     */
    public String streamToString(WBInputStream istr)
    {
        return "hasBorder: " + showFrame;
    }

    /**
     * Write object to stream
     *
     * @param ostr output stream
     *
     * @throws Exception if error
     */
    public void objectToStream(WBOutputStream ostr) throws Exception
    {
        super.objectToStream(ostr);
        ostr.writeBoolean(showFrame);
    }

    /**
     * Elements to object and register template if needed
     *
     * @param element root element
     * @param progress progress update
     *
     * @return the template to register
     */
    public RegisteredTemplate elementToObject(WBElement element, ProgressUpdate progress)
    {
        if (parent instanceof ImageToolModel) {
            ImageToolModel iTool = (ImageToolModel)parent;
            String borderString = element.getAttributeValue("BORDER");
            if (borderString != null && !borderString.equals("")) {
                showFrame = borderString.equalsIgnoreCase("true");
                iTool.setFrameVisible(showFrame);
            }
            String alphaString = element.getAttributeValue("A");
            if (alphaString != null && !alphaString.equals("")) {
                try {
                    iTool.setFillAlpha(Integer.parseInt(alphaString));
                } catch (Exception ex) {
                    Debug.exception(this, "elementToObject", ex, true);
                }
            }
        }
        return null;
    }

    /**
     * Object to element
     *
     * @param parent parent (base) element
     * @param progress progress update
     *
     * @return the element that was added to the parent
     */
    public WBElement objectToElement(WBElement parent, ProgressUpdate progress)
    {
        return null;
    }

    public String toString()
    {
        return getName() + ": alpha: " + getAlpha() + ", color: " + getColor();
    }
}

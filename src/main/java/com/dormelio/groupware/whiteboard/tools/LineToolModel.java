/*
 * Models a straight line drawn by press, drag and release, with colour and stroke marked as quick
 * attributes. toolFactory clones this template, clears initialized and shrinks the rectangle to
 * 0.5 by 0.5. creationMouseEvent then anchors the location on press, sets the size to the signed
 * drag offset, snapping it when shift is held, and reports completion on release. An orientation
 * byte is written after the base fields in the stream form and read back in the same order; the
 * XML form holds only the base fields.
 */
package com.dormelio.groupware.whiteboard.tools;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import com.dormelio.util.Debug;

import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;

public class LineToolModel extends AbstractToolModel implements Cloneable
{
    static final String WBD_NAME = "LineTool";

    static final String LINE_UI_CLASS = "com.dormelio.groupware.whiteboard.compatibility.module.ui.LineUI";

    /**
     * Written to and read from the stream as a single byte after the base fields; it starts at 1.
     */
    protected byte orientation = 1;

    public LineToolModel(WhiteboardContext context)
    {
        this(context, WBD_NAME);
    }

    public LineToolModel(WhiteboardContext context, String name) {
        super(context, name);

        // The colour is also known under the alternate name "BorderColor".
        color.setAlternateName("BorderColor");
        color.setQuickAttribute(true);
        stroke.setQuickAttribute(true);
        registerIfClass("LineToolModel");
    }

    public LineToolModel(WhiteboardContext context, WBElement element,
        ProgressUpdate update)
    {
        this(context);

        try
        {
            elementToObject(element, update);
        }
        catch (Exception e)
        {
            Debug.exception(this, "LineToolModel", e, true);
        }
    }

    public LineToolModel(WhiteboardContext context, WBInputStream istr)
    {
        this(context);

        try
        {
            streamToObject(istr);
        }
        catch (Exception e)
        {
            Debug.exception(this, "LineToolModel", e, true);
        }
    }

    public AbstractToolModel toolFactory(ScreenModel screen,
        WBNode container, ActionEvent e, boolean reciprocal)
    {
        try
        {
            LineToolModel lineToolModel = (LineToolModel) clone();
            // The copy is not initialized until the first mouse press, which sets the flag and
            // re-anchors the line.
            lineToolModel.initialized = false;
            lineToolModel.toolRect.setSize(0.5, 0.5, false);

            return (lineToolModel);
        }
        catch (CloneNotSupportedException ex)
        {
            Debug.exception(this, "toolFactory", ex, true);

            return (new LineToolModel(context));
        }
    }

    public AbstractToolModel toolFactory(ScreenModel screen,
        WBNode container, boolean reciprocal, AbstractToolModel ancestor)
    {
        // Returns null for every ancestor, so no line is created by copying an ancestor this way.
        return (null);
    }

    public Object clone() throws CloneNotSupportedException
    {
        LineToolModel lineToolModel = (LineToolModel) super.clone();
        lineToolModel.registerIfClass("LineToolModel");

        return (lineToolModel);
    }

    protected void registerAttributes()
    {
        super.registerAttributes();
    }

    public boolean createOnlyToScreen() {
        return false;
    }

    public int creationMouseEvent(MouseEvent e)
    {
        int response = 0;

        switch (e.getID())
        {
        case MouseEvent.MOUSE_PRESSED:
            // Pressing anchors the line at the pointer and resets the size, so each drag starts
            // from this point.
            initialized = true;
            toolRect.setSize(0.5, 0.5, false);
            setLocation(e.getX(), e.getY());

            break;

        case MouseEvent.MOUSE_DRAGGED: {
                // The offset from the anchor is signed, so dragging up or left gives a negative
                // size.
                int x = e.getX() - getLocation().getIntLocation().x;
                int y = e.getY() - getLocation().getIntLocation().y;

                // With shift held, snap to horizontal, vertical or diagonal.
                if (e.isShiftDown())
                {
                    int absX = Math.abs(x);
                    int absY = Math.abs(y);
                    int max = Math.max(absX, absY);

                    // For example, offset (10,-4) gives 8 < 10, so it snaps horizontal to (10,0);
                    // offset (3,-10) snaps vertical to (0,-10); offset (6,-5) fits neither, so it
                    // becomes the diagonal (6,-6). A zero component maps to -max.
                    if (((2 * absY) < absX))
                    {
                        x = ((x <= 0) ? ((0 - max)) : (max));
                        y = 0;
                    }
                    else if (((2 * absX) < absY))
                    {
                        y = ((y <= 0) ? ((0 - max)) : (max));
                        x = 0;
                    }
                    else
                    {
                        x = ((x <= 0) ? ((0 - max)) : (max));
                        y = ((y <= 0) ? ((0 - max)) : (max));
                    }
                }

                setSize(x, y);

                break;
            }

        case MouseEvent.MOUSE_RELEASED:
            // Release returns 2; every other event returns 0.
            response = 2;

            break;

        default:
            break;
        }

        return (response);
    }

    public int creationKeyEvent(KeyEvent event)
    {
        // Escape has no special meaning here; only key releases are forwarded, and only when a
        // controller exists.
        if ((event.getID() == KeyEvent.KEY_RELEASED) &&
                (context.getController() != null))
        {
            context.getController().processNavKey(event);
        }

        return (0);
    }

    public AbstractUI getUI()
    {
        // Without a controller no UI is created, and this returns null.
        if ((toolUI == null) && (context.getController() != null))
        {
            toolUI = toolUIFactory("com.dormelio.groupware.whiteboard.compatibility.module.ui.LineUI");
        }

        return (toolUI);
    }

    public RegisteredTemplate streamToObject(WBInputStream istr)
        throws Exception
    {
        super.streamToObject(istr);
        // The orientation byte is read last, matching objectToStream, which writes it after the
        // base fields; changing one order without the other would misread the stream.
        orientation = istr.readByte();

        return (this);
    }

    public String streamToString(WBInputStream istr) {
        try {
            // The orientation byte is read so the stream moves past it; an IOException is turned
            // into a message string instead of being thrown.
            return (super.streamToString(istr) +
                ", Orientation=" + istr.readByte());
        } catch (IOException ioe) {
            return (getName() + " IOException: " + ioe.getMessage());
        }
    }

    public void objectToStream(WBOutputStream ostr) throws Exception {
        super.objectToStream(ostr);

        ostr.writeByte(orientation);
    }

    public WBElement objectToElement(WBElement parent, ProgressUpdate progress)
        throws Exception
    {
        WBElement element = new WBElement(getName());
        super.objectToElement(element, progress);

        return (element);
    }

    public void makeShape() {
        switch (orientation) {
        case 1:
            double x1 = toolRect.getLocation().getX();
            double x2;
            double y1 = toolRect.getLocation().getY();
            double y2;
            x2 = toolRect.getSize().getWidth() + x1;
            y2 = toolRect.getSize().getHeight() + y1;

            break;

        case 2:
            x1 = toolRect.getLocation().getX();
            y2 = toolRect.getLocation().getY();
            x2 = toolRect.getSize().getWidth() + x1;
            y1 = toolRect.getSize().getHeight() + y2;

            break;

        case 3:
            x2 = toolRect.getLocation().getX();
            y1 = toolRect.getLocation().getY();
            x1 = toolRect.getSize().getWidth() + x2;
            y2 = toolRect.getSize().getHeight() + y1;

            break;

        default:
            x2 = toolRect.getLocation().getX();
            y2 = toolRect.getLocation().getY();
            x1 = toolRect.getSize().getWidth() + x2;
            y1 = toolRect.getSize().getHeight() + y2;

            break;
        }

        // Bounds are evaluated first, so the sizing notification reports the updated extent.
        evaluateBounds();
        notifySizingChange();
    }

    public void render(Graphics g)
    {
        ((LineUIInterface) getUI()).draw(g, this);
    }

    public void setColor(Object col)
    {
        color.setColor(col);
        notifyVisibleChange();
    }

    public void setStroke(Object str)
    {
        // The visible change is sent before the stroke changes and the sizing change after it, so
        // both the old and the new extent are covered.
        notifyVisibleChange();
        stroke.setStroke(str);
        notifySizingChange();
    }
}

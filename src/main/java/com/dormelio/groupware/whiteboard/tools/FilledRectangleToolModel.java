/*
 * A rectangle tool model whose shapes are drawn filled. The constructor chain relabels the color
 * attribute for filled shapes, moves it to the filled-shape panel, clears the stroke's panel key
 * and sets fillColor to null. New shapes come from toolFactory, which clones this template at unit
 * size. Saved shapes come from the XML and stream constructors, which build defaults and then read
 * stored state over them. Clone, toolFactory and both read methods set the filled flag.
 */
package com.dormelio.groupware.whiteboard.tools;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.ToolColor;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import com.dormelio.util.Debug;

import java.awt.event.ActionEvent;

public class FilledRectangleToolModel extends RectangleToolModel
{
    static final String FILLED_WBD_NAME = "FilledRectangleTool";

    public FilledRectangleToolModel(WhiteboardContext context)
    {
        this(context, FILLED_WBD_NAME);
    }

    public FilledRectangleToolModel(WhiteboardContext context, String recordName)
    {
        super(context, recordName);
        color.setDisplayName(I18N.getString(StringsProperties.FILLEDSHAPE_COLORNAME));
        color.setPanelKey("filledShapeProperties");
        stroke.setPanelKey(null);
        fillColor = null;
        registerIfClass("FilledRectangleToolModel");
    }

    public FilledRectangleToolModel(WhiteboardContext context, WBElement parentElement, ProgressUpdate update)
    {
        this(context);
        try
        {
            // A read failure is logged and not rethrown, so the object keeps whatever state it
            // held when the read stopped.
            elementToObject(parentElement, update);
        }
        catch(Exception ex)
        {
            Debug.exception(this, "JDOM constructor", ex, true);
        }
    }

    public FilledRectangleToolModel(WhiteboardContext context, WBInputStream istr)
    {
        this(context);
        try
        {
            streamToObject(istr);
        }
        catch(Exception ex)
        {
            Debug.exception(this, "stream constructor", ex, true);
        }
    }

    public boolean hasReciprocalAction()
    {
        return false;
    }

    public AbstractToolModel toolFactory(ScreenModel screen, WBNode container, ActionEvent e, boolean reciprocal)
    {
        FilledRectangleToolModel t;
        try
        {
            // If cloning fails, a fresh default model stands in and loses this template's
            // settings. Either way the result is reset to a 1.0 by 1.0 size and marked filled.
            t = (FilledRectangleToolModel) clone();
        }
        catch(CloneNotSupportedException ex)
        {
            Debug.exception(this, "toolFactory", ex, true);
            t = new FilledRectangleToolModel(context);
        }
        t.setSize(1.0, 1.0);
        t.setFilled(true);
        return t;
    }

    public AbstractToolModel toolFactory(ScreenModel screen, WBNode container, boolean reciprocal, AbstractToolModel ancestor)
    {
        return null;
    }

    public Object clone() throws CloneNotSupportedException
    {
        FilledRectangleToolModel ft = (FilledRectangleToolModel) super.clone();
        // fillColor starts as null from the constructor, so it is cloned only if it was set later.
        if(fillColor != null)
            ft.fillColor = (ToolColor) fillColor.clone();
        ft.registerIfClass("FilledRectangleToolModel");
        ft.setFilled(true);
        return ft;
    }

    public RegisteredTemplate streamToObject(WBInputStream istr) throws Exception
    {
        FilledRectangleToolModel t = (FilledRectangleToolModel) super.streamToObject(istr);
        // The flag is set after the parent read, so the returned model is filled whatever the
        // stream held.
        t.setFilled(true);
        return t;
    }

    public RegisteredTemplate elementToObject(WBElement parentElement, ProgressUpdate progress) throws Exception
    {
        FilledRectangleToolModel t = (FilledRectangleToolModel) super.elementToObject(parentElement, progress);
        // The flag is set after the parent read, so this model is filled whatever the element
        // held.
        setFilled(true);
        return t;
    }
}

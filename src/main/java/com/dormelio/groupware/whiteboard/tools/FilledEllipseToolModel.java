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

public class FilledEllipseToolModel extends EllipseToolModel
{
  static final String FILLED_WBD_NAME = "FilledEllipseTool";

  public FilledEllipseToolModel(WhiteboardContext context)
  {
    this(context, FILLED_WBD_NAME);
  }

  /**
   * fillColor is nulled after the superclass creates it, so EllipseToolModel's null checks skip it
   * in clone, registerAttributes and setFillColor. The single color attribute is relabelled for
   * the filled-shape panel.
   */
  public FilledEllipseToolModel(WhiteboardContext context, String name)
  {
    super(context, name);

    // Tweak attribute names and UI for the filled shape properties.
    color.setDisplayName(I18N.getString("filledshape.colorName"));
    color.setPanelKey("filledShapeProperties");
    stroke.setPanelKey(null);

    // Drop the slave color that's present in our superclass EllipseToolModel.
    fillColor = null;

    registerIfClass("FilledEllipseToolModel");
  }

  public FilledEllipseToolModel(WhiteboardContext context, WBElement wbele, ProgressUpdate progress)
  {
    this(context);

    try {
      this.elementToObject(wbele, progress);
    } catch (Exception e) {
      Debug.exception(this, "elementToObject constructor", e, true);
    }
  }

  public FilledEllipseToolModel(WhiteboardContext context, WBInputStream istr)
  {
    this(context);

    try {
      this.streamToObject(istr);
    } catch (Exception e) {
      Debug.exception(this, "streamToObject constructor", e, true);
    }
  }

  public boolean hasReciprocalAction()
  {
    return false;
  }

  @Override
  public AbstractToolModel toolFactory(ScreenModel screen, WBNode parent, ActionEvent ae,
                                        boolean hasReciprocalAction)
  {
    FilledEllipseToolModel featfm;
    try {
      featfm = (FilledEllipseToolModel) clone();
    } catch (CloneNotSupportedException e) {
      Debug.exception(this, "toolFactory", e, true);
      featfm = new FilledEllipseToolModel(context);
    }

    featfm.initialized = false; // gets a new FilledPath when moved.
    featfm.setSize(1.0, 1.0);
    // The filled flag is set again after every clone, stream load and element load, because
    // EllipseToolModel never sets it itself.
    featfm.setFilled(true);

    return featfm;
  }

  /** @see com.dormelio.groupware.whiteboard.tools.AbstractToolModel#toolFactory(com.dormelio.groupware.whiteboard.dataModel.ScreenModel, com.dormelio.groupware.whiteboard.dataModel.WBNode,
   *      boolean, com.dormelio.groupware.whiteboard.tools.AbstractToolModel) */
  @Override
  public AbstractToolModel toolFactory(ScreenModel screen, WBNode parent, boolean hasReciprocalAction,
      AbstractToolModel toolNeedingSoul)
  {
    return null;
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    FilledEllipseToolModel featfm = (FilledEllipseToolModel) super.clone(); // in super copies attributes/fields
    // The constructor nulls fillColor, so this copy runs only if a fill color was set afterwards.
    if (fillColor != null)
      featfm.fillColor = (ToolColor) fillColor.clone();
    featfm.registerIfClass("FilledEllipseToolModel");
    featfm.setFilled(true);
    return featfm;
  }

  @Override
  public RegisteredTemplate streamToObject(WBInputStream istr) throws Exception
  {
    // Attributes will be set by the superclass streamToObject method.
    super.streamToObject(istr);

    // The superclass EllipseToolModel *doesn't* call setFilled(), because it
    // might be a superclass of unfilled shapes!
    setFilled(true);

    return this;
  }

  /**
   * Read tool-defined Attributes from an XML element and mark the shape as filled.
   */
  @Override
  public RegisteredTemplate elementToObject(WBElement wbele, ProgressUpdate progress) throws Exception
  {
    // The cast accepts null or a FilledEllipseToolModel. Any other result from the superclass
    // throws ClassCastException.
    FilledEllipseToolModel tool = (FilledEllipseToolModel) super.elementToObject(wbele, progress);

    // The superclass EllipseToolModel *doesn't* call setFilled(), because it
    // might be a superclass of unfilled shapes!
    setFilled(true);

    return tool;
  }
}

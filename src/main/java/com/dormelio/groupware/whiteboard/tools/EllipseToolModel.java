package com.dormelio.groupware.whiteboard.tools;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.ToolColor;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import com.dormelio.util.Debug;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

public class EllipseToolModel extends AbstractToolModel implements Cloneable
{
  static final String WBD_NAME = "EllipseTool";
  static final String ELLIPSE_UI_CLASS = "com.dormelio.groupware.whiteboard.compatibility.module.ui.EllipseUI";

  //optional Ellipse/Circle color fillColor (null means none)
  protected ToolColor fillColor;
  protected boolean filled;

  public EllipseToolModel(WhiteboardContext context)
  {
    this(context, WBD_NAME);
  }

  /**
   * Border color and stroke become quick attributes. The fill color gets its own attribute,
   * starting white, and belongs to the shape properties panel.
   */
  public EllipseToolModel(WhiteboardContext context, String name)
  {
    super(context, name);
    fillColor = null;
    filled = false;

    // Rename various attributes to sensible names and set UI hints.
    color.setAlternateName("BorderColor");
    fillColor = new ToolColor(context, "FillColor");
    fillColor.setDisplayName(I18N.getString("tool.fillColor"));
    fillColor.setPanelKey("shapeProperties");
    fillColor.setColor(Color.white, 0);

    color.setQuickAttribute(true);
    stroke.setQuickAttribute(true);

    registerIfClass("EllipseToolModel");
  }

  public EllipseToolModel(WhiteboardContext context, WBElement wbele, ProgressUpdate progress)
  {
    this(context);

    try {
      this.elementToObject(wbele, progress);
    } catch (Exception e) {
      Debug.exception(this, "elementToObject constructor", e, true);
    }
  }

  public EllipseToolModel(WhiteboardContext context, WBInputStream istr)
  {
    this(context);

    try {
      this.streamToObject(istr);
    } catch (Exception e) {
      Debug.exception(this, "StreamToObject constructor", e, true);
    }
  }

  /**
   * An ellipse has no reciprocal action.
   */
  public boolean hasReciprocalAction()
  {
    return false;
  }

  @Override
  public AbstractToolModel toolFactory(ScreenModel screen, WBNode parent, ActionEvent ae, boolean hasReciprocalAction)
  {
    EllipseToolModel et;
    try {
      // If cloning fails, a fresh tool from the context is used, without this template's attribute
      // values.
      et = (EllipseToolModel) clone();
    } catch (CloneNotSupportedException e) {
      Debug.exception(this, "toolFactory", e, true);
      et = new EllipseToolModel(context);
    }

    // The copy starts as an unplaced 1x1 ellipse, and the first mouse press positions it.
    et.initialized = false; // gets a new Ellipse when moved.
    et.toolRect.setSize(1.0, 1.0);
    return et;
  }

  /** @see com.dormelio.groupware.whiteboard.tools.AbstractToolModel#toolFactory(com.dormelio.groupware.whiteboard.dataModel.ScreenModel, com.dormelio.groupware.whiteboard.dataModel.WBNode,
   *      boolean, com.dormelio.groupware.whiteboard.tools.AbstractToolModel) */
  @Override
  public AbstractToolModel toolFactory(ScreenModel screen, WBNode parent, boolean hasReciprocalAction,
      AbstractToolModel toolNeedingSoul)
  {
    // This variant never creates a tool.
    return null;
  }

  // A filled ellipse takes its fill color from the border color.
  protected void setFilled(boolean b)
  {
    filled = b;
    if (fillColor != null) {
      if (b)
        fillColor.setMasterColor(color);
      else
        fillColor.setMasterColor(fillColor);
    }
  }

  public boolean createOnlyToScreen()
  {
    return false;
  }

  /**
   * A press places a 1x1 ellipse at the pointer. A drag sizes it from that corner, so sizes go
   * negative when dragging up or left. A release returns 2, and every other event returns 0.
   */
  public int creationMouseEvent(MouseEvent e)
  {
    int rv = 0;

    switch(e.getID()) {
    case MouseEvent.MOUSE_PRESSED:
      toolRect.setSize(1.,1.,false);
      initialized = true;
      setLocation(e.getX(), e.getY());
      break;

    case MouseEvent.MOUSE_RELEASED:
      rv = 2;
      break;

    case MouseEvent.MOUSE_DRAGGED:
      int nx = e.getX() - getLocation().getIntLocation().x;
      int ny = e.getY() - getLocation().getIntLocation().y;

      // Shift forces a circle: both sides take the larger magnitude, each keeping its own sign.
      // For example, a drag of (30, -12) becomes (30, -30). A zero offset takes the negative sign.
      if (e.isShiftDown()){
        int ab = Math.max(Math.abs(nx), Math.abs(ny));
        nx = nx >0 ? ab:-ab;
        ny = ny >0 ? ab:-ab;
      }
      setSize(nx,ny);
      break;
    }
    return rv;
  }

  public int creationKeyEvent(KeyEvent e)
  {
    if (e.getID() == KeyEvent.KEY_RELEASED) {
      if (context.getController() != null) {
        context.getController().processNavKey(e);
      }
    }
    // Unlike the mouse path, key events never end creation. They always return 0.
    return 0;
  }

  @Override
  public AbstractUI getUI() {
    // The UI is built by class name on first use and then reused.
    if (toolUI == null)
      toolUI = toolUIFactory(ELLIPSE_UI_CLASS);
    return (toolUI);
  }

  /**
   * Creates & returns a clone copy of this tool. This method is an extended
   * version of the clone method in super, because it clones instance variables
   * not in the super attributes list.
   *
   * @return an shiny new clone of this ellipse
   */
  @Override
  public Object clone() throws CloneNotSupportedException
  {
    // fillColor is copied separately so the clone's fill can change without touching this
    // template.
    EllipseToolModel et = (EllipseToolModel) super.clone(); // shallow copy
    if (fillColor != null)
      et.fillColor = (ToolColor) fillColor.clone();
    et.registerIfClass("EllipseToolModel");
    return et;
  }

  @Override
  protected void registerAttributes()
  {
    super.registerAttributes();
    // fillColor is registered only when present, so subclasses that drop it add no null attribute.
    if (fillColor != null)
      addAttribute(fillColor);
  }

  @Override
  public void delete()
  {
    fillColor = null;
    super.delete();
  }

  /** Stream defined values into this tool's template */
  @Override
  public RegisteredTemplate streamToObject(WBInputStream istr) throws Exception
  {
    // Attributes will be set by the superclass streamToObject method.
    super.streamToObject(istr);
    return this;
  }

  /**
   * @return value of stream
   */
  public String streamToString(WBInputStream istr)
  {
    return super.streamToString(istr);
  }

  /** Stream out various tool attributes; sent between clients. */
  @Override
  public void objectToStream(WBOutputStream ostr) throws Exception
  {
    super.objectToStream(ostr);
  }

  /**
   * Transmit tool-defined Attributes into an XML element. The wbEle type is
   * defined within the base class objectToElement
   */
  @Override
  public WBElement objectToElement(WBElement parent, ProgressUpdate progress) throws Exception
  {
    WBElement enableable = new WBElement(getName());
    super.objectToElement(enableable, progress);
    return enableable;
  }

  /**
   * Draws this ellipse through its UI.
   */
  @Override
  public void render(Graphics g)
  {
    ((EllipseUIInterface) getUI()).draw(g,this);
  }

  /** @return current fillColor of this EllipseTool */
  public ToolColor getFillColor()
  {
    return fillColor;
  }

  /**
   * Set the fill color attribute and notify of the visible change. Used by
   * controller UI.
   */
  public void setFillColor(Object c)
  {
    // Does nothing when fillColor is null, as in the filled subclass.
    if (fillColor != null) {
      fillColor.setColor(c);
      notifyVisibleChange();
    }
  }
}

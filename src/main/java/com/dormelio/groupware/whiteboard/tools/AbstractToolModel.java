package com.dormelio.groupware.whiteboard.tools;

import com.dormelio.compatibility.Compatibility;
import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardBeanInterface;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.AbstractAttribute;
import com.dormelio.groupware.whiteboard.attributes.AttributePlaceholder;
import com.dormelio.groupware.whiteboard.attributes.ToolColor;
import com.dormelio.groupware.whiteboard.attributes.ToolRectangle;
import com.dormelio.groupware.whiteboard.attributes.ToolStroke;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.dataModel.DDimension;
import com.dormelio.groupware.whiteboard.dataModel.DPoint;
import com.dormelio.groupware.whiteboard.dataModel.DisplayModel;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.ObjectUID;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.TemplateClassLoader;
import com.dormelio.groupware.whiteboard.dataModel.Validator;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.dataModel.WBNodeProxy;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.interfaces.VisibleNotifyObject;
import com.dormelio.groupware.whiteboard.interfaces.VisibleObject;
import com.dormelio.groupware.whiteboard.listeners.VisibleAttributeChangeListener;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import com.dormelio.util.Debug;
import com.dormelio.util.ExternalDataBean;
import com.dormelio.util.I18n;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.jdom.Attribute;

public abstract class AbstractToolModel extends WBNode
      implements Cloneable, VisibleObject, VisibleNotifyObject
{
	protected final static I18n I18N = I18n.create(new Object(){});

	/* Z-Order Definitions */

	public static final int ZORDER_ANY = -4;
	public static final int ZORDER_FIRST = -3;
	public static final int ZORDER_LAST = -2;
	public static final int ZORDER_BACKGROUND = -1;


	/**
	 * Continue with the tool
	 */
	public static final int RESPOND_CONTINUE = 0;
	/**
	 * The tools install is complete
	 */
	public static final int RESPOND_INSTALL_DONE = 1;
	/**
	 * A new tool has been selected and a new install is required
	 */
	public static final int RESPOND_INSTALL_NEW = 2;
	/**
	 * The tool is to be aborted
	 */
	public static final int RESPOND_ABORT = 3;
	/**
	 * Release the keyboard
	 */
	public static final int RESPOND_RELEASE_KEYBOARD = 4;
	/**
	 * Acquire the keyboard
	 */
	public static final int RESPOND_ACQUIRE_KEYBOARD = 5;
	/**
	 * Install the tool
	 */
	public static final int RESPOND_INSTALL = 6;
	/**
	 * Go create a new tool
	 */
	public static final int RESPOND_NEW = 7;
	/**
	* This tool needs to be installed, once we have a valid UI then regenerate
	*/
	public static final int RESPOND_INSTALL_REGENERATE = 8;

	/**
	 * Shared by every tool instance for the life of the class.
	 */
	private static HashMap cursorMap = new HashMap();
	private static TemplateClassLoader loader = null;

	/** A few basic tools that any class that subclasses AbstractTool should have */
	protected AttributePlaceholder coordinates = null;

	/** Bounds where this tool lives relative to its parent */
	protected ToolRectangle toolRect = null;
	protected ToolRectangle editStartRect = null;

	/** Real, tightly-bounding rectangle where to tool displays on the canvas */
	protected Rectangle visibleBounds = new Rectangle();

	protected ToolStroke stroke = null;
	protected ToolColor color = null;
	protected AbstractUI toolUI = null;
	protected Object uiData = null;
	protected boolean hasFrame = true;
	protected boolean invalidUI = true;
	/** True if the tool is selectied on the search display */
	protected boolean selected = false;
	protected boolean editing = false;
	private boolean beingCreated = false;
	protected boolean wantMouse = false;
	protected boolean wantKeyboard = false;
	protected boolean deselectOnDelete = false;

	/** Have all substructures been allocated? */
	protected boolean initialized = false;
	protected Cursor cursor = null;
	protected int zOrder = ZORDER_ANY;
	/**
	 * Whether this Template is exposed in the controller surface pane
	 */
	protected boolean controllerPaneSelectable = true;
	/**
	 * Whether this Template is exposed in the object explorer tree
	 */
	protected boolean objectExplorerSelectable = true;
	protected String actionName = null;
	protected String displayName;
	// Does the Tool permit ink over the tool (ie display in foreground?)
	protected boolean toolNeedsInking = false;
	private Color selectionRectangleColor = Color.black;
	/**
	 * MIME type of a tool to be saved to an external file.
	 */
	private String contentType;

	/**
	 * Constructor for AbstractToolModel.
	 * @param context The WhiteboardContext for this instance of the WB.
	 * @param name The name of this object.
	 */
	public AbstractToolModel(WhiteboardContext context, String name)
	{
	   super(context);
	   coordinates = new AttributePlaceholder(context, "coordinates");
	   toolRect = new ToolRectangle(context, true);
	   stroke = new ToolStroke(context, "ToolStroke");
	   stroke.setDisplayName(I18N.getString("tool.stroke"));
	   stroke.setPanelKey("shapeProperties");
	   color = new ToolColor(context, "ToolColor");
	   color.setDisplayName(I18N.getString("tool.strokeColor"));
	   color.setPanelKey("shapeProperties");

	   // This is always a tool
	   setAsTool(true);

	   // Set up name
	   this.setName(name);
	   // If no localized display name exists, the raw name is used instead.
	   try
	   {
	      this.setDisplayName(I18N.getString(getName() + ".displayName"));
	   }
	   catch (Exception ex)
	   {
	      System.out.println("Cannot find display name for: " + getName());
	      this.setDisplayName(getName());
	   }

	   // If you add any new attributes be sure to register them here, hence
	   // all subclases which are classes will work correctly.  This last parameter
	   // occurs only for Classes derived directly off the topmost strict base
	   // class OR the most generic base class which must be used for clearing.
	   registerIfClass("AbstractToolModel");
	}

	/**
	 * The clone gets its own UI state, bounds and attribute copies instead of sharing them. It
	 * also gets a new originator, and no display peer, so createPeer builds a fresh one.
	 */
	public Object clone() throws CloneNotSupportedException
	{
	   AbstractToolModel abstractTool = (AbstractToolModel) super.clone();
	   abstractTool.toolUI = null;
	   abstractTool.uiData = null;
	   abstractTool.invalidUI = true;
	   abstractTool.visibleBounds = new Rectangle(visibleBounds);
	   abstractTool.toolRect = (ToolRectangle) toolRect.clone();
	   abstractTool.stroke = (stroke == null) ? null : (ToolStroke) stroke.clone();
	   abstractTool.color = (color == null) ? null : (ToolColor) color.clone();
	   abstractTool.coordinates = (coordinates == null) ? null : (AttributePlaceholder) coordinates.clone();
	   abstractTool.setOriginator(); // if it gets edited replace it and include that information
	   abstractTool.setDisplayPeer(null);
	   return abstractTool;
	}

	/**
	 * Registers the attributes only when the runtime class is the given class.
	 */
	protected void registerIfClass(String currentClass)
	{
	   // Registration runs only for the class whose simple name matches the runtime class. Each
	   // constructor in the chain calls this with its own name, so registerAttributes runs once,
	   // from the most-derived constructor, after all attribute fields exist.
	   if (getClass().getName().endsWith("." + currentClass))
	   {
	      registerAttributes();
	   }
	}

	public boolean canSizeTool()
	{
	   return true;
	}

	/**
	 * Whether we draw an border at all.
	 */
	public boolean visibleBorder()
	{
	   // A border counts only when a stroke exists, the frame is on, and the color is not fully
	   // transparent.
	   return stroke != null && color != null && hasFrame && color.getAlpha() > 0;
	}

	protected void registerAttributes()
	{
	   setContext(context);

	   // toolRect is always registered. The other attributes are registered only when a subclass
	   // has not set them to null.
	   addAttribute(toolRect);
	   if (coordinates != null)
	   {
	      addAttribute(coordinates);
	   }
	   if (stroke != null)
	   {
	      addAttribute(stroke);
	   }
	   if (color != null)
	   {
	      addAttribute(color);
	   }
	}

	public void setUIData(Object data)
	{
		uiData = data;
	}

	public Object getUIData()
	{
		return uiData;
	}

	public boolean isUIInvalid()
	{
	   return invalidUI;
	}

	public void setUIInvalid(boolean invalid)
	{
	   invalidUI = invalid;
	}

	public boolean doesToolNeedInking()
	{
	   return toolNeedsInking;
	}

	/**
	 * Should the tool be de selected?
	 */
	public boolean deselectOnDelete()
	{
	   return deselectOnDelete;
	}

	public void createPeer()
	{
	   createPeer(this);
	}

	public void createPeer(WBNode node)
	{
	   DisplayNode previousPeer = null;
	   DisplayNode parentPeer;
	   ScreenModel parentScreen = node.findScreenParent();

	   // Without a screen or a tool tree model no peer is built, and the node stays out of the
	   // tree.
	   if (parentScreen == null || parentScreen.getToolTreeModel() == null)
	   {
	      return;
	   }

	   // Does the parent of this tool have a valid peer, does it have a parent displaymodel, if not then we most
	   // likely haven't loaded the toolbook yet!


	   if (node.getParent() instanceof ScreenModel && ((ScreenModel) node.getParent()).isConferenceNode())
	   {
	      if (parentScreen.getToolTreeModel() == null)
	      {
	         return;
	      }
	      parentPeer = (DisplayNode) parentScreen.getToolTreeModel().getRoot();
	   }
	   else
	   {
	      parentPeer = node.getParent().getDisplayPeer();
	   }

	   if (parentPeer == null)
	   {
	      // Ok, since tools are created top down this can only occur if this is a
	      // document being loaded and hence part of the tool tree will be subdivided
	      return;
	   }

	   DisplayModel toolDisplayModel = parentScreen.getToolTreeModel();

	   // Where to put 'this'?
	   int index;

	   // Run backwards up the list trying to find another tool in this
	   // screen to insert 'this' after...
	   index = node.getIndex() - 1;

	   // We can only eliminate the case if we're greater than (0)

	   while ((previousPeer == null) && (index >= 0))
	   {
	      // Inside a group, siblings come from getChildAt. Under a screen they come from
	      // getToolAt.
	      if (node.getParent() instanceof GroupToolModel)
	      {
	         previousPeer = node.getParent().getChildAt(index).getDisplayPeer();
	      }
	      else
	      {
	         previousPeer = ((WBNode) ((ScreenModel) node.getParent()).getToolAt(index)).getDisplayPeer();
	      }
	      index--;
	   }

	   if (node.getDisplayPeer() == null)
	   {
	      node.setDisplayPeer(new DisplayNode(node));
	   }
	   else
	   {
	      node.getDisplayPeer().setUserObject(node);
	   }

	   // What if the node is being added to the tree again (like after a clear)?
	   if (node.getDisplayPeer().getParent() == null)
	   {
	      if (previousPeer != null)
	      {
	         index = parentPeer.getIndex(previousPeer) + 1;
	      }
	      else
	      {
	         index = 0;
	      }
	      // The new peer goes just after the previous sibling's peer, or first if no earlier
	      // sibling has one.
	      toolDisplayModel.insertNodeInto(node.getDisplayPeer(), parentPeer, index);

	      // Alright, we're in here, so this has just been re-added, better take
	      // care of YOU're children.

	      for (Iterator iter = node.iterateTools(); iter.hasNext();)
	      {
	         Object object = iter.next();

	         // Don't want to create a peer for a proxy!
	         if (!(object instanceof WBNodeProxy))
	         {
					  createPeer((WBNode) object);
	         }
	      }
	   }
	}

	/**
	 * Tool models do not accept children through these calls; any call throws.
	 */
	public void add(WBNode node)
	{
	   throw(new RuntimeException("AbstractToolModel.add: not permitted"));
	}

	public void add(WBNode node, Object oldNode)
	{
	   throw(new RuntimeException("AbstractToolModel.add: not permitted"));
	}

	public void insert(WBNode node, int index)
	{
	   throw(new RuntimeException("AbstractToolModel.insert: not permitted"));
	}

	public void remove(WBNode node)
	{
	   throw(new RuntimeException("AbstractToolModel.remove: not permitted"));
	}

	/**
	 * Order matters here. notifyVisibleChange must run before super.delete(), because
	 * isInitialized() turns false once the node is deleted, and the notification would then be
	 * skipped.
	 */
	public void delete()
	{
	   if (context.getController() != null)
	   {
	      context.getController().unsetToolSlipTool(this);
	   }

	   notifyVisibleChange();
	   super.delete();
	   uiData = null;
	}

	public Rectangle getBounds()
	{
	   return toolRect.getBounds();
	}

	/**
	 * @return the horizontal position of the tool on its screen
	 */
	public int getToolXOffset()
	{
	   return getBounds().x;
	}

	/**
	 * @return the vertical position of the tool on its screen
	 */
	public int getToolYOffset()
	{
	   return getBounds().y;
	}

	/**
	 * Bounds are recomputed only while the UI is marked invalid. This call does not clear that
	 * flag.
	 */
	public Rectangle getVBounds()
	{
	   if (invalidUI)
	   {
	      evaluateBounds();
	   }
	   return visibleBounds;
	}

	public void setActionName(String actionName)
	{
	   this.actionName = actionName;
	   // The cursor name depends on the action, so the cached cursor is dropped and rebuilt on the
	   // next getCursor.
	   this.cursor = null;
	}

	public void setBounds(Rectangle rect)
	{
	   toolRect.setBounds(rect);
	}

	public DDimension getSize()
	{
	   return toolRect.getSize();
	}

	public Dimension getIntSize()
	{
	   return toolRect.getSize().getIntSize();
	}

	public void setSize(DDimension d)
	{
	   toolRect.setSize(d);
	}

	public void setSize(double width, double height)
	{
	   toolRect.setSize(width, height);
	}

	public DPoint getCentroid()
	{
	   return toolRect.getCentroid();
	}

	public DPoint getLocation()
	{
	   return toolRect.getLocation();
	}

	public DPoint getNormalLocation()
	{
	   return toolRect.getNormalLocation();
	}

	public DDimension getNormalSize()
	{
	   return toolRect.getNormalSize();
	}


	/**
	 * Set the location
	 */
	public void setLocation(double x, double y)
	{
	   toolRect.setLocation(x, y);
	}

	/**
	 * Set the location
	 */
	public void setLocation(DPoint lo)
	{
	   toolRect.setLocation(lo);
	}

	/**
	 * The rectangle takes this tool's originator before its location changes. The location is set
	 * first, then the size.
	 */
	public void setRect(double x, double y, double w, double h)
	{
	   // since this can include location as well...
	   toolRect.setOriginator(getOriginator());
	   toolRect.setLocation(x, y, false);
	   setSize(w, h);
	}

	public ToolRectangle getRect()
	{
	   return toolRect;
	}

	/**
	 * Will this tool take over the mouse?
	 */
	public boolean wantsMouse(MouseEvent e)
	{
	   return wantMouse;
	}

	/**
	 * Returns the cursor for this tool, creating and caching it on first use.
	 */
	public Cursor getCursor()
	{
	   // The cursor is keyed by the name, or by "name.action" when an action is set. Any failure
	   // (missing icon, missing or malformed hotspot) ends in the crosshair, and that fallback is
	   // cached too.
	   if (cursor == null)
	   {
	      String cursorName = getName();
	      if (actionName instanceof String)
	      {
	         cursorName = cursorName + "." + actionName;
	      }

	      // Look up cursors and reuse them
	      cursor = (Cursor) cursorMap.get(cursorName);
	      if (cursor != null)
	      {
	         return (cursor);
	      }

	      try
	      {
	         Dimension csize = Compatibility.getBestCursorSize(32, 32);
	         // When the platform's best cursor size is 16x16, the "16" resource variants are used.
	         if (csize.width == 16 && csize.height == 16)
	         {
	            cursorName += "16";
	         }

	         ImageIcon cursorIcon = I18N.getIcon(cursorName + ".cursorIcon");
	         if (cursorIcon != null)
	         {
	            String hotspotString = I18N.getString(cursorName + ".cursorHotSpot");
	            StringTokenizer tokenizer = new StringTokenizer(hotspotString);
	            // Passing "," to nextToken makes the comma the delimiter for both tokens, so "7,7"
	            // gives the point (7,7). Text like "7, 7" leaves " 7", which fails to parse and
	            // falls back to the crosshair.
	            int x = Integer.parseInt(tokenizer.nextToken(","));
	            int y = Integer.parseInt(tokenizer.nextToken());
	            Point hotspot = new Point(x, y);
	            cursor = Compatibility.createCustomCursor(cursorIcon.getImage(),
						hotspot, I18N.getString(cursorName + ".cursorName"));
	         }
	      }
	      catch (Exception ex)
	      {
	      }

	      if (cursor == null)
	      {
	         cursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
	      }

	      cursorMap.put(cursorName, cursor);
	   }

	   return (cursor);
	}

	public int receivedClick(MouseEvent e)
	{
	   return RESPOND_CONTINUE;
	}

	/**
	 * Do something with a mouse event
	 */
	public void mouseEvent(MouseEvent e, Component component)
	{
	}

	/**
	 * Does the tool want keyboard control?
	 */
	public boolean wantsKeyboard()
	{
	   return wantKeyboard;
	}

	/**
	 * Do something with a key event
	 */
	public int keyEvent(KeyEvent e, Component componeent)
	{
	   return RESPOND_CONTINUE;
	}

	/**
	 * What to do if evented and other requested...
	 */
	public int continuedResponse()
	{
	   return RESPOND_ABORT;
	}

	public java.awt.Point streamToPoint(DataInputStream istr)
	{
	   try
	   {
	      // Reads x then y, matching pointToStream. Returns null if the read fails.
	      int x = WBUtils.readShort(istr, "Point x");
	      int y = WBUtils.readShort(istr, "Point y");
	      return new java.awt.Point(x, y);
	   }
	   catch (IOException ioe)
	   {
	      Debug.exception(this, "streamToPoint", ioe, true);
	      return null;
	   }
	}

	public void pointToStream(java.awt.Point point, DataOutputStream ostr)
	{
	   try
	   {
	      // writeShort keeps only the low 16 bits, so coordinates outside the short range wrap.
	      // For example, 70000 is written as 4464.
	      ostr.writeShort(point.x);
	      ostr.writeShort(point.y);
	   }
	   catch (IOException ioe)
	   {
	      Debug.exception(this, "pointToStream", ioe, true);
	   }
	}

	public java.awt.Dimension streamToDimension(DataInputStream istr)
	{
	   try
	   {
	      int width = WBUtils.readShort(istr, "Dimension width");
	      int height = WBUtils.readShort(istr, "Dimension height");
	      return new java.awt.Dimension(width, height);
	   }
	   catch (IOException ioe)
	   {
	      Debug.exception(this, "streamToDimension", ioe, true);
	      return null;
	   }
	}

	public void dimensionToStream(java.awt.Dimension dim, DataOutputStream ostr)
	{
	   try
	   {
	      ostr.writeShort(dim.width);
	      ostr.writeShort(dim.height);
	   }
	   catch (IOException ioe)
	   {
	      Debug.exception(this, "dimensionToStream", ioe, true);
	   }
	}

	// WBNode
	public RegisteredTemplate streamToObject(WBInputStream istr)
	      throws Exception
	{
	   // Attribute notifications stay off while loading. The read order (parent data, then
	   // toolRect) must match objectToStream.
	   setSuppressAttributeNotification();

	   // tell our parent...
	   super.streamToObject(istr);

	   toolRect.streamToObject(istr);

	   initialized = true;

	   evaluateBounds();

	   clearSuppressAttributeNotification();

	   return this;
	}

	/**
	 * Must consume the stream in the same order that objectToStream writes it.
	 */
	public String streamToString(WBInputStream istr)
	{
	   StringBuffer msg = new StringBuffer();

	   msg.append(super.streamToString(istr));
	   msg.append(toolRect.streamToString(istr));

	   return msg.toString();
	}

	public void objectToStream(WBOutputStream ostr)
	      throws Exception
	{
	   super.objectToStream(ostr);
	   toolRect.objectToStream(ostr);
	}

	public RegisteredTemplate elementToObject(WBElement element, ProgressUpdate progress)
		throws Exception
	{
	   setSuppressAttributeNotification();
	   super.elementToObject(element, progress);

	   initialized = true;

	   // clear Atts cleared those notification flags, so set them again
	   clearSuppressAttributeNotification();
	   // The bounds are computed only after the attributes are fully loaded.
	   evaluateBounds();

	   // placed in a map in case I get asked for later by my proxy
	   context.getObjectManager().setObjectInMap(this);

	   return this; // rare example where the object is already returned
	}

	public WBElement objectToElement(WBElement parent, ProgressUpdate progress)
		throws Exception
	{
	   // The id attribute goes onto the parent element before the parent class adds the rest of
	   // the object.
	   parent.setAttribute(new Attribute("id", Integer.toString(ObjectUID.decodeSequence(getObjectID()))));
	   super.objectToElement(parent, progress);
	   return null; // since parent already has been added to (added to stream if in IStream)
	}

	public void scaleTool(double scalex, double scaley)
	{
	   // A scale of 1.0 on both axes changes nothing, so no notifications are sent.
	   if (scalex == 1.0 && scaley == 1.0)
	   {
	      return;
	   }

	   // Notifying before and after the change covers both the old and the new area. Only the size
	   // is scaled; the location is unchanged.
	   notifyVisibleChange();

	   toolRect.getSize().scale(scalex, scaley);
	   evaluateBounds();
	   notifySizingChange();
	}

	public void moveTool(double dx, double dy)
	{
	   // A zero move sends no notifications.
	   if (dx == 0.0 && dy == 0.0)
	   {
	      return;
	   }

	   notifyVisibleChange();

	   setLocation(getLocation().getX() + dx, getLocation().getY() + dy);
	   notifySizingChange();
	}

	public Icon getIcon()
	{
	   return getIcon(false);
	}

	public String getToolTip()
	{
	   return getToolTip(false);
	}

	public boolean hasReciprocalAction()
	{
	   return false;
	}

	/**
	 * Falls back from the tool's own icon to the shared default icon, and then to null.
	 */
	public Icon getIcon(boolean reciprocal)
	{
	   try
	   {
	      if (reciprocal)
	      {
	         return I18N.getIcon(getName() + ".reciprocal.icon");
	      }
	      else
	      {
	         return I18N.getIcon(getName() + ".icon");
	      }
	   }
	   catch (Exception ex)
	   {
	      try
	      {
	         return I18N.getIcon("AbstractToolModel.defaultIcon");
	      }
	      catch (Exception ex1)
	      {
	         return null;
	      }
	   }
	}

	public String getToolTip(boolean reciprocal)
	{
	   try
	   {
	      if (reciprocal)
	      {
	         return I18N.getString(getName() + ".reciprocal.toolTip");
	      }
	      else
	      {
	         return I18N.getString(getName() + ".toolTip");
	      }
	   }
	   catch (Exception e)
	   {
	      return null;
	   }
	}

	public String getToolTip(String action, boolean reciprocal)
	{
	   try
	   {
	      if (reciprocal)
	      {
	         return I18N.getString(getName() + "." + action + ".reciprocal.toolTip");
	      }
	      else
	      {
	         return I18N.getString(getName() + "." + action + ".toolTip");
	      }
	   }
	   catch (Exception e)
	   {
	      // With no action-specific tooltip, the tool's general tooltip is used.
	      return getToolTip(reciprocal);
	   }
	}

	public Icon getButtonIcon(String action, boolean reciprocal)
	{
	   try
	   {
	      if (reciprocal)
	      {
	         return I18N.getIcon(getName() + "." + action + ".reciprocal.icon");
	      }
	      else
	      {
	         return I18N.getIcon(getName() + "." + action + ".icon");
	      }
	   }
	   catch (Exception ex)
	   {
	      // With no action-specific icon, the tool's general icon is used.
	      return getIcon(reciprocal);
	   }
	}

	/**
	 * Get the drawing cursor for the tool
	 */
	public Cursor getDrawingCursor()
	{
	   return getCursor();
	}

	public String getActionName()
	{
	   return actionName;
	}

	/**
	 * Get the behaviour cursor for a tool (applies to grip tools)
	 */
	public Cursor getBehaviourCursor(MouseEvent e)
	{
	   return (null);
	}

	public String getDisplayName()
	{
	   return displayName;
	}

	public void setDisplayName(String displayName)
	{
	   this.displayName = displayName;
	}

	public abstract AbstractToolModel toolFactory(ScreenModel screen, WBNode parent, ActionEvent action,
	      boolean reciprocal);

	public abstract AbstractToolModel toolFactory(ScreenModel screen, WBNode parent,
	      boolean reciprocal, AbstractToolModel template);

	/**
	 * Get an instance of this tool from cut and paste data
	 */
	public AbstractToolModel toolFactory(ExternalDataBean toolData, ScreenModel screen, WBNode parent,
	                                         boolean reciprocal)
	{
	   return (null);
	}

	/**
	 * Can the tool be created so it exists only on the ScreenModel itself?
	 */
	public abstract boolean createOnlyToScreen();

	/**
	 * Should this tool be de-selected automatically upon completion of creation - typically this is only FALSE
	 * for the TextTool.
	 */
	public boolean unselectOnCreation()
	{
	   return true;
	}

	public abstract int creationMouseEvent(MouseEvent e);

	public abstract int creationKeyEvent(KeyEvent e);

	/**
	 * A finished tool starts at revision 0 with a new originator.
	 */
	public void endCreating()
	{
	   setRevision((short) 0);

	   setOriginator();

	   beingCreated = false;
	}

	/**
	 * Called when the tool was created and ended, and when a group was created as well.  Can be implemented by
	 * a tool to get some additional work done.
	 */
	public void toolComplete()
	{
	}

	/**
	 * Called to clean up a tool once it has been replaced by a revised one.
	 */
	public void quiesceTool()
	{
	}

	public boolean isCreating()
	{
	   return beingCreated;
	}

	public void setCreating(boolean creating)
	{
	   beingCreated = creating;
	}

	public boolean isInitialized()
	{
	   // While we're being reloaded we're only partially complete.
	   return initialized && !isDeleted();
	}

	/**
	 * Every visible change marks the document as changed. A parent that listens for attribute
	 * changes handles the change itself; otherwise the controller repaints this tool.
	 */
	protected void fireAttributeChange()
	{
	   if (isAttributeNotificationSuppressed())
	   {
	      return ;
	   }

	   // st the modified flag everytime our stroke changes
	   if (context.getBean() != null)
	   {
	      ((WhiteboardBeanInterface) context.getBean()).setDocumentChanged(true);
	   }

	   if ((context != null) && (context.getController() != null))
	   {
		   if (parent != null && parent instanceof VisibleAttributeChangeListener)
			{
				((VisibleAttributeChangeListener)parent).onVisibleAttributeChange(this);
			}
		   else
			{
				context.getController().repaint(this);
			}
	   }
	}

	public void notifyVisibleChange()
	{

	   // Changes made while loading (neither initialized nor creating) fire nothing.
	   if (!(isInitialized() || isCreating()))
	   {
	      // if the tool is being loaded don't want to fire for each and every change
	      return ;
	   }

	   // If it's displayed in the tree model, let the TreePeer determine what other
	   // notifactions need to be sent
	   if (getDisplayPeer() != null)
	   {
	      getDisplayPeer().getDisplayModel().nodeChanged(getDisplayPeer());
	   }

		fireAttributeChange();
	}

	/**
	 * The UI is invalidated and the bounds recomputed even while notifications are suppressed.
	 * Only the event firing is skipped.
	 */
	public void notifySizingChange()
	{

	   if (!(isInitialized() || isCreating()))
	   {
	      // if the tool is being loaded don't want to fire for each and every change
	      return ;
	   }

	   setUIInvalid(true);
	   evaluateBounds();

	   if (isAttributeNotificationSuppressed())
	   {
	      return ;
	   }

		fireAttributeChange();
	}

	public int getZOrder()
	{
	   return zOrder;
	}

	public void setZOrder(int zOrder)
	{
	   this.zOrder = zOrder;
	}

	/**
	 * Computes the on-canvas extent from toolRect. Negative sizes are normalized, so location
	 * (10,10) with width -4 gives x 6 and width 4.
	 */
	protected void evaluateBounds()
	{

	   if (!visibleBorder())
	   {
	      visibleBounds.x = java.lang.Math.min(getBounds().x, getBounds().x + getBounds().width);
	      visibleBounds.y = java.lang.Math.min(getBounds().y, getBounds().y + getBounds().height);
	      visibleBounds.width = java.lang.Math.abs(getBounds().width);
	      visibleBounds.height = java.lang.Math.abs(getBounds().height);
	   }
	   else
	   {
	      // With a visible border, the stroke extends past the rectangle on every side, so the
	      // bounds grow by delta on each side.
	      double x = java.lang.Math.min(toolRect.getLocation().getX(), toolRect.getLocation().getX() + toolRect.getSize().getWidth());
	      double y = java.lang.Math.min(toolRect.getLocation().getY(), toolRect.getLocation().getY() + toolRect.getSize().getHeight());
	      double width = java.lang.Math.abs(toolRect.getSize().getWidth());
	      double height = java.lang.Math.abs(toolRect.getSize().getHeight());

	      // now get the stroke's thickness
	      double lineWidth = stroke.getWidth();

	      // this holds the adjustment needed
	      double delta = lineWidth / 2;

	      // For square ends, the ends will stick out by roughly the adjustment
	      switch (stroke.getCap())
	      {
		      // Square caps push the extent out further. For a line width of 4, delta is 2 * 1.5 =
		      // 3, so rect (10,10,20,20) becomes (7,7,26,26).
		      case BasicStroke.CAP_SQUARE:
		         delta *= 1.5;
		         break;
	      }

	      // and for miters...   if the two segements are perpindicular (90 deg)
	      // OK, not the best we could do, but we tried
	      if (stroke.getLineJoin() == BasicStroke.JOIN_MITER)
	      {
	         // With mitered joins, delta is raised to at least the miter limit. A miter limit of
	         // 10 turns rect (10,10,20,20) into (0,0,40,40).
	         delta = Math.max(delta, stroke.getMiterLimit());
	      }

	      // The int casts truncate toward zero, so fractional edges are dropped rather than
	      // rounded.
	      visibleBounds.x = (int) (x - delta);
	      visibleBounds.y = (int) (y - delta);
	      visibleBounds.width = (int) (width + (2.0 * delta));
	      visibleBounds.height = (int) (height + (2.0 * delta));
	   }
	}

	public abstract AbstractUI getUI();

	/**
	 * Returns the selectionRectangleColor.
	 * @return Color
	 */
	public Color getSelectionRectangleColor()
	{
	   return selectionRectangleColor;
	}

	/**
	 * Returns the active attributes.
	 * @return List
	 */
	public List getActiveAttributes()
	{
		ArrayList attributes = new ArrayList();

		Iterator it = this.attributeList.iterator();
		while (it.hasNext())
		{
			AbstractAttribute attribute = (AbstractAttribute)it.next();
			if (attribute.isDisplayEditorOnActivation())
			{
				attributes.add(attribute);
			}
		}

		return attributes;
	}

	/**
	 * Sets the selectionRectangleColor.
	 * @param selectionRectangleColor The selectionRectangleColor to set
	 */
	public void setSelectionRectangleColor(Color selectionRectangleColor)
	{
	   // Listeners are notified only when the color actually changes.
	   if (!this.selectionRectangleColor.equals(selectionRectangleColor))
	   {
	      this.selectionRectangleColor = selectionRectangleColor;
	      notifyVisibleChange();
	   }
	}


	/**
	 * The class loader is created on first use and shared by all tools. Every failure path ends in
	 * a RuntimeException, including a loaded class that is not an AbstractUI; in that case the
	 * message is null.
	 */
	public AbstractUI toolUIFactory(String source)
	{
	   String message = null;

	   try
	   {
	      if (loader == null)
	      {
	         loader = new TemplateClassLoader();
	      }

	      Class myClass = loader.loadClass(source, true);
	      Object object = myClass.newInstance();
	      if (object instanceof AbstractUI)
	      {
	         return (AbstractUI) object;
	      }
	   }
	   catch (ClassNotFoundException ex)
	   {
	      message = ex.getMessage();
	      Debug.exception(this, "toolUIFactory", ex, true);
	   }
	   catch (IllegalAccessException ex)
	   {
	      message = ex.getMessage();
	      Debug.exception(this, "toolUIFactory", ex, true);
	   }
	   catch (InstantiationException ex)
	   {
	      message = ex.getMessage();
	      Debug.exception(this, "toolUIFactory", ex, true);
	   }

	   throw(new RuntimeException("Cannot intantiate UI class: " + source + "\n\t" + message));
	}

	public ToolColor getColor()
	{
	   return color;
	}

	public void setColor(Object color)
	{
	   this.color.setColor(color);
	   notifyVisibleChange();
	}

	public ToolStroke getStroke()
	{
	   return stroke;
	}

	public void setStroke(Object source)
	{
	   // The first notification covers the old extent. The sizing change after the stroke change
	   // covers the new, possibly larger, one.
	   notifyVisibleChange();
	   stroke.setStroke(source);
	   notifySizingChange();
	}

	public void render(Graphics g, Graphics unmodifiedG)
	{
	   render(g);
	}

	public boolean isEditing()
	{
	   return editing;
	}

	private boolean uiComponentActive = false;

	/**
	 * Returns true if the tool is editable
	 */
	public boolean isEditable()
	{
	   return false;
	}

	/**
	 * Often equivalent to selected, but one can be selected, but not editing, as in the case of a textbox
	 */
	public void setEditing(boolean editing)
	{
	   // Starting an edit snapshots toolRect into editStartRect and holds back its notifications.
	   // Ending the edit restores notifications and drops the snapshot. If the clone fails,
	   // editStartRect keeps its previous value.
	   this.editing = editing;

	   if (toolRect != null)
	   {
	      if (editing)
	      {
	         setOriginator();
	         toolRect.clearAttributeChanged();
	         toolRect.setAttributeNotificationSuppression();

	         try
	         {
	            editStartRect = (ToolRectangle) toolRect.clone();
	         }
	         catch (Exception e)
	         {
	         }
	      }
	      else
	      {
	         toolRect.clearAttributeNotificationSuppression(false);
	         editStartRect = null;
	      }
	   }
	   else
	   {
	      Debug.error(this, "setEditing", "Null toolRect for: " + this);
	   }

	}

	public ToolRectangle getEditStartRect()
	{
	   return editStartRect;
	}

	public boolean isSelected()
	{
	   return selected;
	}

	/**
	 * Sets the selected.
	 * @param selected The selected to set
	 */
	public void setSelected(boolean selected)
	{
	   this.selected = selected;
	}

	/**
	 * Sets the uiComponentActive.
	 * @param uiComponentActive The value to set
	 */
	public void setUiComponentActive(boolean uiComponentActive)
	{
	   this.uiComponentActive = uiComponentActive;
	}

	/**
	 * Sets the contentType.
	 * @param contentType The MIME type to set
	 */
	public void setContentType(String contentType)
	{
	   this.contentType = contentType;
	}

	/**
	 * Returns the controllerPaneSelectable.
	 * @return boolean
	 */
	public boolean isControllerPaneSelectable()
	{
	   return controllerPaneSelectable;
	}

	/**
	 * Returns the objectExplorerSelectable.
	 * @return boolean
	 */
	public boolean isObjectExplorerSelectable()
	{
	   return objectExplorerSelectable;
	}

	/**
	 * Returns the uiComponentActive.
	 * @return boolean
	 */
	public boolean isUiComponentActive()
	{
	   return uiComponentActive;
	}

	/**
	 * Returns the contentType.
	 * @return String
	 */
	public String getContentType()
	{
	   return contentType;
	}

	/**
	 * Returns true if the tool is selectable from the controller pane or the
	 * object explorer panel.
	 * @return boolean
	 */
	public boolean isSelectable()
	{
	   return objectExplorerSelectable || controllerPaneSelectable;
	}

	/**
	 * Tests to see if this tool or any of its parents is a BackgroundTool.
	 * @return boolean true if one of the tool's parents is a Background Tool.
	 */
	public boolean isInBackground()
	{
	   WBNode toolParent = this;

	   // The climb stops at the first ScreenModel. A tool outside any background tool, or with no
	   // ancestors, yields false.
	   while (toolParent != null &&
		    !(toolParent instanceof BackgroundTool) &&
			!(toolParent instanceof ScreenModel))
	   {
	      toolParent = toolParent.getParent();
	   }

	   return toolParent instanceof BackgroundTool;
	}

	/**
	 * Override WBNode::validate for testing
	 *
	 * @param parent This object's parent
	 *
	 * @return True if valid
	 */
	public boolean validate(WBNode parent)
	{
	   // The checks are combined with a non-short-circuit &, so every check runs and logs even
	   // after one fails.
	   boolean valid = true;

	   if (getParent() != parent)
	   {
	      Validator.log(getName() + " has getParent() != real parent: '" +
				WBUtils.objectName(getParent()) + "' != '" + WBUtils.objectName(parent));
	      valid = Validator.setValid(valid, false);
	   }

	   // Children are validated against this tool as their expected parent.
	   if (iterateTools() != null)
	   {
	      valid &= validateChildren(this, iterateTools());
	   }

	   return valid & super.validate();
	}

	public String toString()
	{
	   String moreData = super.toString();

	   moreData += "location (" +
			getLocation().getX() + ", " + getLocation().getY() + "), " + "size( " +
			getSize().getWidth() + ", " + getSize().getHeight() + ")";

	   return moreData;
	}

	/**
	 * Recurse down, calling validate for each node below us
	 *
	 * @param parent The parent whose children are to be validated
	 * @param iter The children to validate
	 *
	 * @return True if none of the children are invalid
	 */
	private static boolean validateChildren(AbstractToolModel parent, Iterator iter)
	{
	   boolean valid = true;

	   while (iter.hasNext())
	   {
	      Object object = iter.next();

	      // Children that are not tool models are skipped.
	      if (object instanceof AbstractToolModel)
	      {
	         AbstractToolModel tool = (AbstractToolModel) object;

	         valid &= tool.validate(parent);
	      }
	   }
	   return valid;
	}
}

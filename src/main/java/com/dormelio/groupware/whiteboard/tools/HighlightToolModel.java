package com.dormelio.groupware.whiteboard.tools;

import com.dormelio.compatibility.CompatibleColor;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import com.dormelio.util.Debug;

import java.awt.event.ActionEvent;

/**
 * This will implement a highlighter tool. It is actually very similar to the
 * pen tool, except that it will have a special translucent color.
 * 
 */
public class HighlightToolModel extends PenToolModel implements Cloneable
{
   static final String TOOL_NAME = "HighlightTool";
   /**
    * This is a percentage, converted to an alpha of 0 to 255 below. For example, 40 gives
    * (int)(0.4 * 255) = 102.
    */
   private static final float DEFAULT_OPACITY = 40.0f;
   
   /** Creates a HighlightToolModel, with default values. */
   public HighlightToolModel(WhiteboardContext context)
   {
      this(context, TOOL_NAME);
   }

   /** Creates a HighlightToolModel, with supplied values. */
   public HighlightToolModel(WhiteboardContext context, String toolName)
   {
      super(context, toolName);
      
      // Set the defaults for fields in the superclass.
      stroke.setName("HighlightStroke");
      stroke.setAlternateName("ToolStroke");
      stroke.setStroke(10f, 2, 2, 0f, null, 0f);
      
      color.setName("HighlightColor");
      // The highlighter's translucency comes only from this alpha on the default yellow.
      color.setColor(CompatibleColor.yellow, (int)((DEFAULT_OPACITY/100) * 255));
      color.setQuickAttribute(true);
      stroke.setQuickAttribute(true);
      
      registerIfClass("HighlightToolModel");      
   }
   
   /**
    * Element constructor. Creates a new instance with the given context.
    *
    * @param context The shared context for this whiteboard.
    * @param we The element from which to initialize this node.
    * @param update Handle on which to report progress of object traversal.
    */
   public HighlightToolModel(WhiteboardContext context, WBElement we, ProgressUpdate update) 
   {
      this(context, TOOL_NAME);
      try { elementToObject(we, update); } 
      catch (Exception ex) { Debug.exception(this, "elementToObject constructor", ex, true); }
   }
   
   /**
    * Stream constructor. Creates a new instance with the given context.
    *
    * @param context The shared context for this whiteboard.
    * @param istr Stream from which to extract the contents of this object.
    */
   public HighlightToolModel(WhiteboardContext context, WBInputStream istr) 
   {
      this(context);
      try { streamToObject(istr); } 
      catch (Exception ex) { Debug.exception(this, "streamToObject constructor", ex, true); }
   }

   /** Fills the superclass method. */
   public AbstractToolModel toolFactory(ScreenModel screen, WBNode container, ActionEvent e, 
                                        boolean reciprocal)
   {
   	// Returns a clone of this tool. If cloning fails, a new tool with default values is returned
   	// instead.
   	try {return (HighlightToolModel) clone(); }
   	catch (CloneNotSupportedException ex) { Debug.exception(this, "toolFactory", ex, true); }
      return new HighlightToolModel(context);
   }
   
   /** Fills the superclass method. */
   public AbstractToolModel toolFactory(ScreenModel screen, WBNode container, boolean reciprocal)
   { return new HighlightToolModel(context); }

   /** Fill the clone contract with a clone object. */   
   public Object clone() throws CloneNotSupportedException 
   {
      HighlightToolModel highlightToolModel = (HighlightToolModel)super.clone();
      highlightToolModel.registerIfClass("HighlightToolModel");
      return highlightToolModel;
   }
   
   /** Overrides attribute dictionary for HighlightToolModel. */
   protected void registerAttributes()
   { super.registerAttributes(); }

   /** 
    * The highlighter does create a Wbd, and so cannot be just to screen.
    * 
    * @return false - we do go to the conference
    */
   public boolean createOnlyToScreen()
   { return false; }
}

package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.acl.ACLEntry;
import com.dormelio.groupware.whiteboard.acl.ACLTerm;
import com.dormelio.groupware.whiteboard.attributes.ScreenName;
import com.dormelio.groupware.whiteboard.attributes.ScreenSize;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.interfaces.ACLList;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.interfaces.ToolSelectionListener;
import com.dormelio.groupware.whiteboard.interfaces.VisibleNotifyObject;
import com.dormelio.groupware.whiteboard.interfaces.VisibleObject;
import com.dormelio.groupware.whiteboard.interfaces.WBNodeInterface;
import com.dormelio.groupware.whiteboard.listeners.ScreenChangeListener;
import com.dormelio.groupware.whiteboard.listeners.VisibleAttributeChangeListener;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.BackgroundTool;
import com.dormelio.groupware.whiteboard.tools.GroupToolModel;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;

/**
 * This is a container for storing all the data model information for a
 * particular screen. Each whiteboard node object represents a logical unit
 * within the conference and is considered a potential transferable piece of
 * information.
 * <p>
 *
 * The container references all the tools that reside on the screen and handles
 * things like selection of those tools as well as provides the main functional
 * API for performing the different types of tool types.
 * <p>
 *
 * The container is a lightweight counterpart to the Controller. This means that
 * this object can be used externally without causing any undo issues between
 * screens for example. All tool specific interactions (such as append, edits
 * and rotates) can be performed through this object though it will send back
 * results (such as for an undo) to the controller rather than back to this
 * screen counterpart. When changes are made to a non-viewing screen then in
 * fact a message is sent to the server to update all peers of the change
 * rather than to any controller directly.
 * <p>
 *
 * Persistence: All attributes are automatically persisted. To add attributes
 * (that default to having to be persisted) see the constructor, clone, and
 * registerAttributes.
 *
 */
public class ScreenModel extends WBNode implements ACLList, Cloneable,
        Comparable, ScreenResolver, WBNodeContainer,
        VisibleAttributeChangeListener, VisibleNotifyObject
{
   private static I18n i18n = I18n.create(new Object() {});

   /** ACLTerm name for visible attribute */
   public final static String VISIBLE_ACL        = "visible";
   /** ACLTerm name for distribution attribute */
   public final static String DISTRIBUTION_ACL   = "disribution";
   /** ACLTerm name for set access attribute */
   public final static String SET_ACCESS_ACL     = "set access";
   /** ACLTerm name for screen creation attribute */
   public final static String CREATE_ACL         = "create";
   /** ACLTerm name for screen deletion attribute */
   public final static String DELETE_ACL         = "delete";
   /** ACLTerm name for screen copying attribute */
   public final static String COPY_ACL           = "copy";
   /** ACLTerm name for screen saving attribute */
   public final static String SAVE_ACL           = "save";
   /** ACLTerm name for printing attribute */
   public final static String PRINT_ACL          = "print";
   /** ACLTerm name for delete others tools attribute */
   public final static String DELETE_OTHERS_TOOLS_ACL = "delete others' tools";
   /** ACLTerm name for accessing tools attribute */
   public final static String ACCESS_TOOLS_ACL   = "access tools";
   /** ACLTerm name for access own tools attribute */
   public final static String DELETE_OWN_TOOLS_ACL = "delete own tools";
   /** ACLTerm name for access background attribute */
   public final static String EDIT_BACKGROUND_ACL= "edit background";
   /** ACLTerm name for whether the screen is accessible at all */
   public final static String ACCESSIBLE_ACL     = "accessible";

   private final static String WBD_NAME           = "Screen";

   // these set the slop for hit detection. Basically any object within the
   // slop should be hit detected
   private static final int SLOP_WIDTH = 4;
   private static final int SLOP_HEIGHT = 4;

   // registered attributes
   private ScreenName screenName = null;
   private ScreenSize screenSize = null;
   /**
    * Empty until the first evaluation. The flag below starts set so the first getDistribution()
    * builds the list.
    */
   private Short[] distributionList = new Short[0];
   private boolean evaluateDistributionList = true;

   // the list of interested parties for updating the UI and ACL state
   private LinkedList screenChangeListeners = new LinkedList();
   // reference to the peer structure in the DisplayModel
   private DisplayModel displayModel = null;
   // maintains all the methods and lists for interacting with a particular
   // subset of tools from this screen
   private SelectionManager selectionManager;
   // reference to all the interested selection listeners of the tools
   private LinkedList selectionListeners = new LinkedList();

   /* cached icon for getIcon() */
   protected Icon icon = null;

   // ACLTerm handlers for each action type
   protected ACLTerm accessibleACL = null;
   protected ACLTerm copyACL = null;
   protected ACLTerm createACL = null;
   protected ACLTerm accessToolsACL = null;
   protected ACLTerm deleteACL = null;
   protected ACLTerm deleteOthersToolsACL = null;
   protected ACLTerm deleteOwnToolsACL = null;
   protected ACLTerm distributionACL = null;
   protected ACLTerm editBackgroundACL = null;
   protected ACLTerm printACL = null;
   protected ACLTerm saveACL = null;
   protected ACLTerm setAccessACL = null;
   protected ACLTerm visibleACL = null;
   // a collection that allows for other classes (such as the ACLForm) to
   // be updated when individual ACLs change.
   private LinkedList aclChangeListeners = new LinkedList();

   // local variables
   private boolean editable = true;
   private boolean deletable = true;
   private boolean privateFlag = false;
   private double pasteOffset = 0.0d;
   /**
    * The clipboard generation at which pasteOffset was last set.
    */
   private int pasteGeneration = 0;

   /* used to hold the number of tools sitting in the background */
   private int backgroundCount = 0;
   /* used to hold the number of tools sitting in the foreground */
   private int foregroundCount = 0;

   /**
    * Constructs a new Screen object with a default template name.
    * @param context the context holding this screen.
    */
   public ScreenModel(WhiteboardContext context)
   {
      this(context, WBD_NAME);
   }


   /**
    * Constructs a new object model for a screen.
    * @param context context holding this screen.
    * @param templateName the name of the screen template to create.
    */
   public ScreenModel(WhiteboardContext context, String templateName)
   {
      super(context);
      // Not a tool, so getIndex and insertProxy look in the screen list for this node.
      setAsTool(false);
      nodeIsContainer = true;
      screenName = new ScreenName(context);
      screenSize = new ScreenSize(context, true);
      toolList = new com.dormelio.groupware.whiteboard.dataModel.NodeList(
            this, 0);
      screenList = new com.dormelio.groupware.whiteboard.dataModel.NodeList(
            this, 0);
      // Child nodes of a screen are its child screens; tools are kept apart in toolList.
      childList = screenList;
      setName(templateName);
      setACLs();
      // create the selection manager that controls tool selection and handles
      // notification for the views.
      selectionManager = new SelectionManager(context, this);

      // The default size for a new screen. The element and stream constructors may replace it with
      // the loaded size.
      screenSize.setSize(651, 551);

      // Registration happens here only for the exact class, so a subclass can register after its
      // own attributes exist.
      registerIfClass("ScreenModel");

      // Must come after setACLs(), which creates distributionACL.
      distributionACL.setDenySelf(true);

      // children of the screen are deleted when the screen is
      autoDeleteChildren = true;
   }


   /**
    * Constructs a new ScreenModel object.
    * @param screenName the name of the screen to create.
    * @param context the context holding this screen.
    */
   public ScreenModel(String screenName, WhiteboardContext context)
   {
      this(context);
      // The originator is set before the name so the name change is flagged as local.
      this.screenName.setOriginator();
      this.screenName.setScreenName(screenName);
   }


   /**
    * Constructs a new screen object model from an Element. Note the screen
    * fully populates itself from the element supplied.
    * @param context context available for the screen.
    * @param element the element in XML form.
    * @param progress for loading the models stored in the element
    */
   public ScreenModel(WhiteboardContext context, WBElement element,
         ProgressUpdate progress)
   {
      this(context);
      try
      {
         // A load failure is logged and swallowed. The caller gets a screen holding whatever was
         // read before the error, with defaults for the rest.
         elementToObject(element, progress);
      }
      catch(Exception e)
      {
         Debug.exception(this, "ScreenModel", e, true);
      }
   }


   /**
    * Constructs a new screen object model from an input stream. This
    * constructor will populate the screen based on what is contained in the
    * stream.
    * @param context the context for this screen to use
    * @param istr the screen stream
    */
   public ScreenModel(WhiteboardContext context, WBInputStream istr)
   {
      this(context);
      try
      {
         // A read failure is logged and swallowed, leaving the screen partly populated.
         streamToObject(istr);
      }
      catch(Exception e)
      {
         Debug.exception(this, "ScreenModel", e, true);
      }
   }


   /**
    * Returns a clone of the screen. All of the tools, properties, and other
    * respective information is cloned with this screen. However, this method
    * explicitly resets many attributes itself clean, such as: Created a new
    * selection manager, unique identifier, selected tool list, <B>new origin
    * and creator ids </b> and several others. The identifier and creator is
    * re-created since this is in fact a new screen and cannot contain the
    * same id.
    *
    * @return the clone object.
    * @exception CloneNotSupportedException Will be thrown if the clone does
    *            not work.
    */
   public Object clone()
         throws CloneNotSupportedException
   {
      // The display model is held aside and the field cleared across super.clone(), so the copy is
      // made while this screen has no display model. The original's reference is put back straight
      // after.
      DisplayModel cacheTree = displayModel;

      displayModel = null;
      ScreenModel screenModel = (ScreenModel)super.clone();

      displayModel = cacheTree;
      // The name and size attributes are cloned so the copy does not share them with the original.
      screenModel.screenName = (ScreenName)screenName.clone();
      screenModel.screenSize = (ScreenSize)screenSize.clone();

      // re-evaluate the acl terms
      screenModel.reEvaluateACLs();
      
      // create the selection manager that controls tool selection and handles
      // notification for the views.
      screenModel.displayModel = null;
      // The copy gets its own selection manager and listener lists, so selections and listeners
      // stay with the original.
      screenModel.selectionManager = new SelectionManager(context, screenModel);
      screenModel.screenChangeListeners = new LinkedList();
      screenModel.selectionListeners = new LinkedList();
      screenModel.aclChangeListeners = new LinkedList();

      // Registers the copy's own name and size attributes.
      screenModel.registerIfClass("ScreenModel");
      screenModel.setOriginator();
      // Must follow the shallow clone. Without it, the copy would share ACL terms with the
      // original, and permission changes on either screen would reach both.
      screenModel.cloneACLs(this);
      // The copy starts pasting with no offset.
      screenModel.pasteOffset = 0.0f;

      return screenModel;
   }
   
   /**
    * This will return a copy of this screen where only the selected tools
    * are pushed into the tool list. The save ACL is changed so that all
    * clients can save it.
    * @return a copied screen with proxied selected tools, or null on failure.
    */
   public ScreenModel proxySelectedTools()
   {
      try
      {
         // This constructor sets the screen name from the template name. The next line replaces it
         // with this screen's name.
         ScreenModel clone = new ScreenModel(this.getName(), this.context);
         clone.setScreenNameLocal(this.getScreenName());
         clone.setScreenSize(this.getScreenSize());
         // Puts the copy into the object map before the tools are added.
         this.context.getObjectManager().setObjectInMap(clone);
         // The tools go straight into the list rather than through addTool. They keep their
         // current parent, no peers are created, and the copy's background and foreground counts
         // stay at zero.
         clone.toolList.addAll(getSelectedToolList());

         // get the new save ACL so that all participants can save the
         // resulting screen.
         ACLTerm saveACL = clone.getACLTerm(ScreenModel.SAVE_ACL);
         // Replaces every existing entry of the copy's save term with a single entry covering all
         // clients, groups and roles.
         saveACL.clearAll();
         saveACL.addDefiningEntry(new ACLEntry(context,
               ACLEntry.ALL_CLIENTS,
               ACLEntry.ALL_GROUPS,
               null,
               ACLEntry.ALL_ROLES));

         return clone;
      }
      catch(Exception ex)
      {
         Debug.exception(this, "proxySelectedTools()", ex, true);
      }

      return null;
   }
   /**
    * Registers the attributes of this object only when the runtime class
    * name ends with the supplied class name, so that subclasses can register
    * their own attributes themselves.
    * @param currentClass the class name to match.
    */
   protected void registerIfClass(String currentClass)
   {
      // Compares against the end of the runtime class name. A plain ScreenModel registers here, as
      // does any subclass whose name also ends with the given text.
      if(getClass().getName().endsWith(currentClass))
      {
         registerAttributes();
      }
   }


   /** Stub method for subclasses. */
   public void setScreenACLs()
   {
   }


   /** Registers all attributes for the object model. This method is
    *  called when the model is created or cloned.
    */
   protected void registerAttributes()
   {
      setContext(context);
      addAttribute(screenSize);
      addAttribute(screenName);
   }


   /**
    * Creates the ACL terms of the screen, one for each action type, each
    * notifying this screen when its permission changes.
    */
   private void setACLs()
   {
      accessibleACL = new ScreenModel$2(this, ScreenModel.ACCESSIBLE_ACL, this, context, true);
      copyACL = new ScreenModel$3(this, ScreenModel.COPY_ACL, this, context, true);
      createACL = new ScreenModel$4(this, ScreenModel.CREATE_ACL, this, context, true);
      deleteACL = new ScreenModel$5(this, ScreenModel.DELETE_ACL, this, context, true);
      accessToolsACL = new ScreenModel$6(this, ScreenModel.ACCESS_TOOLS_ACL, this, context, true);
      deleteOthersToolsACL = new ScreenModel$7(this, ScreenModel.DELETE_OTHERS_TOOLS_ACL, this, context, false);
      deleteOwnToolsACL = new ScreenModel$8(this, ScreenModel.DELETE_OWN_TOOLS_ACL, this, context, true);
      distributionACL = new ScreenModel$9(this, ScreenModel.DISTRIBUTION_ACL, this, context, false);
      editBackgroundACL = new ScreenModel$10(this, ScreenModel.EDIT_BACKGROUND_ACL, this, context, false);
      printACL = new ScreenModel$11(this, ScreenModel.PRINT_ACL, this, context, true);
      saveACL = new ScreenModel$12(this, ScreenModel.SAVE_ACL, this, context, true);
      setAccessACL = new ScreenModel$13(this, ScreenModel.SET_ACCESS_ACL, this, context, false);
      visibleACL = new ScreenModel$14(this, ScreenModel.VISIBLE_ACL, this, context, true);
   }

   /**
    * Gives this screen its own set of terms, then copies each one's setting from the matching term
    * of the old screen. setACLs must run first: the clone shares the old screen's term objects,
    * and their notifyACLChange() callbacks notify the old screen.
    */
   private void cloneACLs(ScreenModel oldScreen)
   {
      setACLs();

      accessibleACL.setTerm(oldScreen.accessibleACL);
      copyACL.setTerm(oldScreen.copyACL);
      createACL.setTerm(oldScreen.createACL);
      accessToolsACL.setTerm(oldScreen.accessToolsACL);
      deleteACL.setTerm(oldScreen.deleteACL);
      deleteOthersToolsACL.setTerm(oldScreen.deleteOthersToolsACL);
      deleteOwnToolsACL.setTerm(oldScreen.deleteOwnToolsACL);
      distributionACL.setTerm(oldScreen.distributionACL);
      editBackgroundACL.setTerm(oldScreen.editBackgroundACL);
      printACL.setTerm(oldScreen.printACL);
      saveACL.setTerm(oldScreen.saveACL);
      setAccessACL.setTerm(oldScreen.setAccessACL);
      visibleACL.setTerm(oldScreen.visibleACL);
   }


   /**
    * Returns the name of the screen as a text string.
    * @return the name of the screen.
    */
   public String toString()
   {
      return screenName.getScreenName()+": "+super.toString();
   }


   /**
    * Returns the paste-offset value for this screen. The offset is reset
    * to zero when the tool clipboard generation has changed since it was
    * last set.
    *
    * @return the offset value for this screen.
    */
   public double getPasteOffset()
   {
      // The offset is valid only for the clipboard generation it was set in. For example, if the
      // offset is set to 10 at generation 3, this returns 0 once the generation becomes 4.
      if(pasteGeneration != context.getToolClipboardGeneration())
      {
         this.pasteOffset = 0.0f;
      }

      return pasteOffset;
   }


   /**
    * Sets the paste-offset value and remembers the current tool clipboard
    * generation.
    * @param pasteOffset the new offset value for this screen.
    */
   public void setPasteOffset(double pasteOffset)
   {
      // The generation is stored alongside the offset so getPasteOffset can tell when the offset
      // is stale.
      this.pasteOffset = pasteOffset;
      pasteGeneration = context.getToolClipboardGeneration();
   }


   /**
    * Returns the Screen for this object, in this case 'this' since are are
    * of the same object.
    * @return the screen that contains this node.
    */
   public ScreenModel getScreen()
   {
      return this;
   }

   /**
    * Returns the first screen in this container. If there are no screens,
    * null is returned.
    * @return the first screen in this list.
    */
   public ScreenModel getFirstScreen()
   {
      for(int i=0; i < screenList.size(); i++)
      {
         Object object = screenList.get(i);

         if(object instanceof ScreenModel)
         {
            return (ScreenModel)object;
         }
      }

      return null;
   }

   /**
    * Returns the last screen in this container. If there are no screens,
    * null is returned.
    * @return the last screen in this list.
    */
   public ScreenModel getLastScreen()
   {
      for(int i=screenList.size()-1; i >= 0; i--)
      {
         Object object = screenList.get(i);

         if(object instanceof ScreenModel)
         {
            return (ScreenModel)object;
         }
      }

      return null;
   }


   /**
    * Support for the comparable interface to this object model.
    * @param o the object to compare with.
    * @return result of compare
    */
   public int compareTo(Object o)
   {
      // Orders by toString() ignoring case: the screen name, then ": " and the base text. Two
      // screens with the same name are ordered by the base text. A non-screen argument throws
      // ClassCastException.
      if(o instanceof ScreenModel)
      {
         return toString().compareToIgnoreCase(o.toString());
      }
      else
      {
         throw new ClassCastException("Cannot compare ScreenModel to: " + o);
      }
   }


   /**
    * Returns the name of the screen stored in the attribute.
    * @return the name of the screen.
    */
   public String getScreenName()
   {
      return screenName.getScreenName();
   }


   /**
    * Returns the screen name attribute.
    * @return the screen name attribute.
    */
   public ScreenName getScreenNameAttribute()
   {
      return screenName;
   }


   /**
    * Sets the name of the screen and flags the attribute for local distribution.
    * @param name the name of this screen.
    */
   public void setScreenNameLocal(String name)
   {
      screenName.setOriginator();
      setScreenName(name);
   }


   /**
    * Sets the name of the screen in the attribute and notifies any peers
    * of the attribute change if there is a change in value.
    * @param name the name of this screen.
    */
   public void setScreenName(String name)
   {
      // The controller is told only when it is viewing this screen. The display tree is updated
      // whenever a display model is set.
      screenName.setScreenName(name);

      // only notify the controller if we are viewing
      if(context.getController() != null)
      {
         if(context.getController().getScreen() == this)
         {
            context.getController().screenNameChanged(this);
         }
      }
      // notify the peer objects.
      notifyDisplayNodeChange();

      // The root peer's user object is updated to the new name, and the tree is told that node
      // changed.
      if(displayModel != null)
      {
         DisplayNode peer = displayModel.getDisplayRoot();
         peer.setUserObject(name);
         displayModel.nodeChanged(peer);
      }
   }


   /**
    * Returns true if the screen can be removed from the data model.
    * @return true if deletable.
    */
   public boolean getDeletable()
   {
      return deletable;
   }


   /**
    * Sets whether this screen can be removed.
    * @param deletable the state of deletability for this screen.
    */
   public void setDeletable(boolean deletable)
   {
      this.deletable = deletable;
   }


   /**
    * Returns true if the local client is authorized to copy the screen, and
    * returns false otherwise.
    * @return boolean true if the local client is authorized to copy the
    * screen, and returns false otherwise.
    */
   public boolean canCopy()
   {
      return copyACL.allows();
   }


   /**
    * Returns true if the local client is authorized to create screens, and
    * returns false otherwise.
    * @return boolean true if the local client is authorized to create
    * screens, and returns false otherwise.
    */
   public boolean canCreate()
   {
      return createACL.allows();
   }


   /**
    * Returns true if the screen is deletable and the local client is
    * authorized to delete it, and returns false otherwise.
    * @return boolean true if the screen can be deleted by the local client.
    */
   public boolean canDelete()
   {
      // Requires both the local deletable flag and the delete term.
      return deletable && deleteACL.allows();
   }


   /**
    * Returns true if the local client is authorized to delete tools of
    * others on this screen, and returns false otherwise.
    * @return boolean true if deleting others' tools is allowed.
    */
   public boolean canDeleteOthersTools()
   {
      return deleteOthersToolsACL.allows();
   }


   /**
    * Returns true if this object is authorized to access tools on this
    * screen locally as defined by that client's role.
    * @return true if the allowed access tools.
    */
   public boolean canAccessTools()
   {
      return accessToolsACL.allows();
   }


   /**
    * Returns true if the local client is authorized to delete its own tools
    * on this screen, and returns false otherwise.
    * @return boolean true if deleting own tools is allowed.
    */
   public boolean canDeleteOwnTools()
   {
      return deleteOwnToolsACL.allows();
   }


   /**
    * Returns true if the local client is authorized to print the screen, and
    * returns false otherwise.
    * @return boolean true if the local client is authorized to print the
    * screen, and returns false otherwise.
    */
   public boolean canPrint()
   {
      return printACL.allows();
   }


   /**
    * Returns true if the local client is authorized to save the screen, and
    * returns false otherwise.
    * @return boolean true if the local client is authorized to save the
    * screen, and returns false otherwise.
    */
   public boolean canSave()
   {
      return saveACL.allows();
   }


   /**
    * Returns true if the local client is authorized to set the access
    * permissions for the screen, and returns false otherwise.
    * @return boolean true if the local client is authorized to set the
    * access permissions for the screen, and returns false otherwise.
    */
   public boolean canSetAccess()
   {
      return setAccessACL.allows();
   }


   /**
    * Returns true if the local client is authorized to set the
    * background for the screen, and returns false otherwise.
    * @return boolean true if the local client is authorized to edit
    * background tools, and returns false otherwise.
    */
   public boolean canEditBackground()
   {
      return editBackgroundACL.allows();
   }


   /**
    * Returns true if this screen is currently accessible for adding tools to
    * it.
    * @return true if the screen is accessible.
    */
   public boolean isAccessible()
   {
      return accessibleACL.allows();
   }


   /**
    * Returns whether the local client may load a screen; always true.
    * @return boolean always true.
    */
   public boolean canLoad()
   {
      return true;
   }


   /**
    * Returns true if the display of this screen is permitted and false
    * otherwise. It is the responsibility of the view to perform the
    * authorization but the model keeps track of the state and evaluating
    * it, if necessary.
    * @return boolean the state of the visibility ACL.
    */
   public boolean isVisible()
   {
      return visibleACL.allows();
   }


   /**
    * Returns true if the screen can be edited by the local user and
    * returns false if those screen elements cannot be altered.
    * @return true if the local user can edit elements of this screen,
    * false otherwise.
    */
   public boolean isEditable()
   {
      // should only take into account if the screen is viewing elements
      // which is tied to the ability to delete the screen.
      return (editable && canDelete());
   }


   /**
    * Sets the editable state of the screen to the value of boolean
    * <b>editable</b>.
    * @param editable the state of the editablity.
    */
   public void setEditable(boolean editable)
   {
      this.editable = editable;
   }


   /**
    * Returns true if the screen is a private screen and returns false
    * otherwise.
    * @return boolean true if the screen is private and false otherwise.
    */
   public boolean isPrivate()
   {
      // Reads the root's flag, not this screen's own. A screen with no root always reports
      // private.
      if(getRoot() == null)
      {
         return true;
      }

      return getRoot().privateFlag;
   }


   /**
    * Sets the screens private attribute to the state in <b>privateFlag</b>.
    * @param privateFlag whether or not this screen is private to the
    * current person viewing it.
    */
   public void setPrivate(boolean privateFlag)
   {
      this.privateFlag = privateFlag;
   }


   /**
    * Returns the current size of the screen.
    * @return Size the current size of the screen.
    */
   public Dimension getScreenSize()
   {
      return screenSize.getSize();
   }


   /**
    * Sets the size of the screen to the specified width and height and sets the
    * originator flag to true since this is the local machine notifying the
    * world of a change in this screen.
    * @param size the size of the screen.
    */
   public void setScreenSizeLocal(Dimension size)
   {
      screenSize.setOriginator();
      setScreenSize(size);
   }


   /**
    * Sets the size of the screen to the specified width and height.
    * @param size the size of the screen.
    */
   public void setScreenSize(Dimension size)
   {
      setScreenSize(size.width, size.height);
   }


   /**
    * Sets the size of the screen to the specified width and height.
    * @param width the width of the screen.
    * @param height the height of the screen.
    */
   public void setScreenSize(int width, int height)
   {
      screenSize.setSize(width, height);
   }


   /**
    * Returns a delegate that is used to resolve screen specific
    * translations; for a screen this is the screen itself.
    * @return ScreenModel this screen.
    */
   public ScreenModel getScreenDelegate()
   {
      return this;
   }


   /**
    * Returns the root screen of this screen, or this screen itself if it
    * has no root.
    * @return the root screen if any, otherwise this screen.
    */
   public ScreenModel getScreenGroup()
   {
      return getRoot() == null ? this : getRoot();
   }


   /**
    * The group id in which this screen belongs.
    * @return short the group id to which this screen belongs.
    */
   public short getGroupID()
   {
      Short groupId = context.getIDProcessor().getGroupId(getCreator());

      // A creator with no known group reports group 0.
      return groupId == null ? 0 : groupId.shortValue();
   }


   /**
    * Returns the short client id of the client that the screen was created on.
    * @return short the creator id.
    */
   public Short getCreator()
   {
      // The creator is the client id held inside this screen's object id.
      return new Short(ObjectUID.decodeClientId(getObjectID()));
   }


   /**
    * Returns the list of the known people to distribute and permit screen
    * changes to.
    * @return Short the list of known people.
    */
   public Short[] getDistribution()
   {
      // The list is cached and rebuilt only after notifyDistributionACL sets the flag again. While
      // offline, the flag stays set and the cached list is returned, so evaluation happens on the
      // first call once online.
      if(evaluateDistributionList && context.isOnline())
      {
         Short[] distribution = null;

         // only evaluate the distribution list if this is not a playback object
         if(context.isClient())
         {
            if(context.isPlayback())
            {
               distribution = WhiteboardContext.NO_CLIENTS;
            }
            else
            {
               // A client never distributes to peers directly. If any other client is allowed, the
               // result is the server alone, and otherwise no one. Playback always yields no
               // clients.
               distribution = distributionACL.getOtherValidClients();
               // if we receive some distribution locations then we still
               // safely want to send to the server but we do not need to
               // actually evaluate what to distribute to the clients
               if(distribution.length > 0)
               {
                  distribution = WhiteboardContext.SERVER_CLIENT;
               }
               else
               {
                  distribution = WhiteboardContext.NO_CLIENTS;
               }
            }
         }
         // conference always has recipients and will properly distribute nodes
         else
         {
            // force as forced by the ACL settings
            distribution = distributionACL.getOtherValidClients();
         }

         evaluateDistributionList = false;

         if(distributionList.length == 0)
         {
            if(distribution.length > 0)
            {
            }
         }
         distributionList = distribution;
      }

      return distributionList;
   }


   /**
    * Does a linear search through the distribution list (already cached) to
    * determine if the supplied client id is in the distribution list. This
    * is useful for remote client distribution evaluation.
    * @param clientId the client id to check if this screen copy should be
    * distributed to.
    * @return true if the client are distributed to that client, false otherwise.
    */
   public boolean canDistributeTo(short clientId)
   {
      // This may trigger a fresh evaluation of the distribution list.
      Short[] distribution = getDistribution();

      if(distribution != null)
      {
         for(int i=0; i < distribution.length; i++)
         {
            if(clientId == distribution[i].shortValue())
            {
               return true;
            }
         }
      }

      return false;
   }


   /**
    * Returns the number of background tools that the screen has.
    * @return the number of background tools on this screen.
    */
   public int getBackgroundToolCount()
   {
      return backgroundCount;
   }


   /**
    * Returns the number of foreground tools that the screen has.
    * @return the number of foreground tools on this screen.
    */
   public int getForegroundToolCount()
   {
      return foregroundCount;
   }


   /**
    * Returns whether or not this screen has at least one background tool.
    * @return the whether or not this screen has at least one background tool.
    */
   public boolean hasBackgroundTools()
   {
      return (getBackgroundToolCount() > 0);
   }


   /**
    * Returns whether or not this screen has at least one foreground tool.
    * @return the whether or not this screen has at least one foreground tools.
    */
   public boolean hasForegroundTools()
   {
      return (getForegroundToolCount() > 0);
   }


   /**
    * Returns the first foreground tool on the screen or null if none exist.
    * @return the first foreground tool on the screen or null if none exist.
    */
   public AbstractToolModel getFirstForegroundTool()
   {
      if(toolList != null)
      {
         Iterator iter = toolList.iterator();

         while(iter.hasNext())
         {
            WBNode node = (WBNode)iter.next();

            if(node instanceof AbstractToolModel)
            {
               if(!(node instanceof BackgroundTool))
               {
                  return (AbstractToolModel)node;
               }
            }
         }
      }

      return null;
   }


   /**
    * Returns the last foreground tool on the screen or null if none exist.
    * @return the last foreground tool on the screen or null if none exist.
    */
   public AbstractToolModel getLastForegroundTool()
   {
      if(isDeleted())
      {
      }
      for(int index=toolList.size()-1; index >= 0; index--)
      {
         WBNode node = (WBNode)toolList.get(index);

         if(node instanceof AbstractToolModel)
         {
            if(!(node instanceof BackgroundTool))
            {
               return (AbstractToolModel)node;
            }
         }
      }

      return null;
   }


   /**
    * Moves the indicated tool to the specified position in the tool list. This
    * determines the order of tool painting and therefore the zorder.
    * @param tool the tool to reorder.
    * @param index the index to which to move the tool.
    */
   public void setZOrder(AbstractToolModel tool, int index)
   {
      // Synchronized on the data model, so the tool list is not changed by another thread during
      // the move.
      synchronized(context.getDataModel())
      {
         // The index may equal the list size.
         if(index < 0 || index > toolList.size())
         {
            throw new RuntimeException("setZorder to index out-of-range");
         }

         // If the tool is already at that position, no visible change is signalled.
         if(toolList.indexOf(tool) == index)
         {
            return;
         }

         toolList.remove(tool);
         toolList.add(Math.min(index, toolList.size()), tool);

         // notify the container that some objects' Z-ordering has changed.
         tool.notifyVisibleChange();
      }
   }


   /**
    * Returns the title of the screen.
    * Overrides method defined in WBNode.
    * @return java.lang.String
    */
   public String getTitle()
   {
      return screenName.getScreenName();
   }


   /**
    * Sets the parent of the screen and re-evaluates the ACLs when the new
    * parent is not null.
    * @param object the new parent node.
    */
   public void setParent(com.dormelio.groupware.whiteboard.dataModel.WBNode
         object)
   {
      super.setParent(object);

      // Terms are re-evaluated only when the screen is attached. Detaching leaves them as they
      // are.
      if(object != null)
      {
         reEvaluateACLs();
      }
   }


   /**
    * Returns the DisplayModel that controls how screens are presented
    * visually, or null if none is set.
    * @return the tree model
    */
   public DisplayModel getToolTreeModel()
   {
      return displayModel;
   }


   /**
    * Sets the root TreeModel
    * @param displayModel the tree model
    */
   public void setToolTreeModel(DisplayModel displayModel)
   {
      this.displayModel = displayModel;
   }


   /**
    * Returns the Icon currently associated with this node
    * @return Icon the icon that is shown representing this node.
    */
   public Icon getIcon()
   {
      return icon;
   }


   /**
    * Sets the Icon associated with this WBNode
    * @param icon the icon for this node
    */
   public void setIcon(Icon icon)
   {
      this.icon = icon;
   }


   /**
    * Allows the object model to control its display name.
    * @return this objects displayable name.
    */
   public String getDisplayName()
   {
      return getScreenName();
   }


   /**
    * Returns the default icon for this class.
    * @return the default icon for this class.
    */
   public static Icon getStaticIcon()
   {
      return i18n.getIcon("ScreenModel.icon");
   }


   /**
    * Notify the access to the screen that the accessible ACL has been ammected
    * for this screen.
    * @param state whether or not the access to the ACL is allowed.
    */
   public void notifyAccessibleACL(Boolean state)
   {
      notifyACLChildren(accessibleACL, state);
   }


   /**
    * Notify the access to the screen that the copy ACL has been ammected
    * for this screen.
    * @param state whether or not the access to the ACL is allowed.
    */
   public void notifyCopyACL(Boolean state)
   {
      notifyACLChildren(copyACL, state);
   }


   /**
    * Notify the parties that the create ACL has been ammected for this screen.
    * @param state whether or not the access to the ACL is allowed.
    */
   public void notifyCreateACL(Boolean state)
   {
      notifyACLChildren(createACL, state);
   }


   /**
    * Notify the parties that the access tools ACL has been ammected for this screen.
    * @param state whether or not the access to the ACL is allowed.
    */
   public void notifyAccessToolsACL(Boolean state)
   {
      notifyACLChildren(accessToolsACL, state);
   }


   /**
    * Notify the parties that the distribution ACL has been ammected for this screen.
    * @param distribution whether or not the access to the ACL is allowed.
    */
   public void notifyDistributionACL(Boolean distribution)
   {
      // flag the distribution to be re-evaluated the next time we need to
      // evaluate the distribution list
      evaluateDistributionList = true;
      // The list is only flagged here. The costly evaluation is deferred to the next
      // getDistribution().
      notifyACLChildren(distributionACL, distribution);
   }


   /**
    * Notify the parties that the delete ACL has been ammected for this screen.
    * @param delete whether or not the access to the ACL is allowed.
    */
   public void notifyDeleteACL(Boolean delete)
   {
      notifyACLChildren(deleteACL, delete);
   }


   /**
    * Notify the parties that the delete others ACL has been ammected for this
    * screen.
    * @param delete whether or not the access to the ACL is allowed.
    */
   public void notifyDeleteOthersToolsACL(Boolean delete)
   {
      notifyACLChildren(deleteOthersToolsACL, delete);
   }


   /**
    * Notify the parties that the delete own ACL has been ammected for this screen.
    * @param delete whether or not the access to the ACL is allowed.
    */
   public void notifyDeleteOwnToolsACL(Boolean delete)
   {
      notifyACLChildren(deleteOwnToolsACL, delete);
   }


   /**
    * Notify the parties that the set background ACL has been ammected for this
    * screen.
    * @param set whether or not the access to the ACL is allowed.
    */
   public void notifyEditBackgroundACL(Boolean set)
   {
      notifyACLChildren(editBackgroundACL, set);

      // with editing background capabilities off, we
      // want to immediately de select any background tools from the selected
      // set that are currently selected. Do so by grabbing a copy of the
      // selected array and enumerating it.
      if(!selectedToolListIsEmpty() && !canEditBackground())
      {
         AbstractToolModel[] tools = new AbstractToolModel[this.getSelectedToolCount()];
         tools = (AbstractToolModel[])this.getSelectedToolList().toArray(tools);
         for(int i=0; i < tools.length; i++)
         {
            if(tools[i].isInBackground())
            {
               selectionManager.deSelectTool(tools[i]);
            }
         }
      }
   }


   /**
    * Notify the parties that the Print ACL has been ammected for this screen.
    * @param print whether or not the access to the ACL is allowed.
    */
   public void notifyPrintACL(Boolean print)
   {
      notifyACLChildren(printACL, print);
   }


   /**
    * Notify the parties that the save ACL has been ammected for this screen.
    * @param save whether or not the access to the ACL is allowed.
    */
   public void notifySaveACL(Boolean save)
   {
      notifyACLChildren(saveACL, save);
   }


   /**
    * Notify the parties that the set ACLs ACL has been ammected for this screen.
    * @param setAccess whether or not the access to the ACL is allowed.
    */
   public void notifySetAccessACL(Boolean setAccess)
   {
      notifyACLChildren(setAccessACL, setAccess);
   }


   /**
    * Notify the parties that the visible ACL has been ammected for this screen.
    * @param visible whether or not the access to the ACL is allowed.
    */
   public void notifyVisibleACL(Boolean visible)
   {
      // The peer is removed only when the screen is neither visible nor has settable access. In
      // every other case a missing peer is recreated, so users who can set access still see the
      // screen.
      notifyACLChildren(visibleACL, visible);

      // when the screen is neither visible nor its access settable, its
      // display peer is removed; otherwise a missing peer is created again
      // so that the screen and its permissions can be shown.
      if(!isVisible() && !canSetAccess())
      {
         if(getDisplayPeer() != null)
         {
            removePeer();
         }
      }
      else if(getDisplayPeer() == null)
      {
         createPeer();
      }
   }


   /** Notifies all the child screens that the ACL values have been changed.
    * @param aclTerm the ACL that denotes which class of notification will occur.
    * @param state the state of the ACL permission.
    */
   public void notifyACLChildren(ACLTerm aclTerm, Boolean state)
   {
      if(screenList == null)
      {
         // Nothing is propagated or fired when there is no screen list.
         return;
      }

      Iterator iter = screenList.realIterator();

      while(iter.hasNext())
      {
         ScreenModel screen = (ScreenModel)iter.next();

         if(!screen.isDeleted())
         {
            ACLTerm childACLTerm = screen.getACLTerm(aclTerm.getName());

            // if the child acl term is empty, then we allow full transfer of
            // the permissions. If it is not blank then we don't transfer.
            if(childACLTerm != null && childACLTerm.isEmpty())
            {
               childACLTerm.reEvaluateTerm(state);
            }
            else if(childACLTerm == null)
            {
               Debug.error(this,
                           "notifyACLChildren",
                           "notifyACLChildren: term: '" + aclTerm.getName() +
                           "', finds screen: " + WBUtils.objectName(this) +
                           ", with child screens without: " +
                           aclTerm.getName());
               Thread.dumpStack();
            }
         }
         else
         {
            Debug.error(this, "notifyACLChildren",
               "Acting on a deleted node, still in screenList: " +
               Validator.validate("ScreenModel.notifyACLChildren",
               context));
         }
      }
      // now fireup the change to any listeners too.
      fireACLChangeListeners(aclTerm);
   }


   /**
    * Adds a listener that is notified when an ACL of this screen changes.
    * @param l the listener to add.
    */
   public void addACLChangeListener(ACLChangeListener l)
   {
      if(!aclChangeListeners.contains(l))
      {
         aclChangeListeners.add(l);
      }
   }


   /**
    * Method that will allow the removal of a particular acl change listener.
    * @param l the listener actually watching this acl.
    */
   public void removeACLChangeListener(ACLChangeListener l)
   {
      aclChangeListeners.remove(l);
   }


   /**
    * This method forces a a notification to all of the listeners of the
    * change in the term also supplied.
    * @param aclTerm the change that has just occurred.
    */
   private void fireACLChangeListeners(ACLTerm aclTerm)
   {
      // Works on a snapshot so that a listener may add or remove listeners while being notified.
      // An exception from one listener is swallowed so the rest are still called.
      ACLChangeListener[] listeners = new ACLChangeListener[
         aclChangeListeners.size()];

      listeners = (ACLChangeListener[])aclChangeListeners.toArray(listeners);

      for(int i=0; i < listeners.length; i++)
      {
         try
         {
            listeners[i].onACLChange(aclTerm);
         }
         catch(Exception ex)
         {
            // if one of the listeners screwed up it shouldn't prevent the other
            // from hearing their fate.
         }
      }
   }


   /**
    * Adds a new child node to this node unless this screen is deleted.
    * @param node WBNode the node to add as a child.
    */
   public void add(WBNode node)
   {
      if(!isDeleted())
      {
         insert(node, -1);
      }
   }


   /**
    * Appends a new child while specifying a UID target for the purpose of
    * replacement in situations where an exact replacement is desired (such
    * as reeplacing a proxy). An exact replacement can occur even if the
    * object does NOT appear in the data model's hashmap.
    * @param node the node to add to the tree.
    * @param oldNode the old node that is to be replaced.
    */
   public void add(WBNode node, Object oldNode)
   {
      if(isDeleted())
      {
      }
      
      int index = -1;
      // A proxy that still has an index is replaced in place, with the node flagged as replacing a
      // proxy. If the replacement throws, the method returns without inserting the node. Any other
      // old node only gets a log message, and the new node is appended.
      if(oldNode instanceof WBNodeProxy)
      {
         index = ((WBNodeProxy)oldNode).getIndex();
         if(index >= 0)
         {
            try
            {
               // isTool() decides whether the tool list or the screen list receives the
               // replacement.
               node.setNodeReplacingProxy(true);

               if(node.isTool())
               {
                  replaceTool((AbstractToolModel)node, index);
               }
               else
               {
                  replaceScreen((ScreenModel)node, index);
               }
            }
            catch(Exception ex)
            {
               return;
            }
            return;
         }
         else
         {
            Validator.logAlways("ScreenModel.add(new, old): proxy node cannot be " +
               "found: " + WBUtils.objectName(oldNode));
         }
      }
      else if(oldNode != null)
      {
         Validator.logAlways("ScreenModel.add: oldNode is not a proxy: " +
               WBUtils.objectName(oldNode) + "\n     newNode: " +
               WBUtils.objectName(node));
      }
      // The index is always -1 here, which appends the node.
      insert(node, index);
      node.setNodeReplacingProxy(false);
   }


   /**
    * Inserts a node into the container.
    * @param node the node to add to the tree.
    * @param index the index that the child is added in the child list.
    */
   public void insert(WBNode node, int index)
   {
      // Proxies go straight into the list and take this screen's root. Screens and tools are given
      // an object id if they have none. Any other type throws.
      if(node instanceof WBNodeProxy)
      {
         insertProxy(node, index);
         node.setRoot(getRoot());
      }
      else if(node instanceof ScreenModel)
      {
         ScreenModel screen = (ScreenModel)node;
         if(screen.getObjectID() == null)
         {
            context.getObjectManager().setObjectInMap(screen);
         }
         addScreen(screen, index);
      }
      else if(node instanceof AbstractToolModel)
      {
         AbstractToolModel tool = (AbstractToolModel)node;
         if(tool.getObjectID() == null)
         {
            context.getObjectManager().setObjectInMap(tool);
         }
         addTool(tool);
      }
      else
      {
         throw new RuntimeException("ScreenModel.add: supplied " +
            "node is wrong type: " + node);
      }
   }


   private void insertProxy(WBNode node, int index)
   {
      NodeList list;

      if(node.isTool())
      {
         list = toolList;
      }
      else
      {
         list = screenList;
      }

      // An index that is negative or at or beyond the end appends the proxy.
      if(index >= 0 && index < list.size())
      {
         list.add(index, node);
      }
      else
      {
         list.add(node);
      }

      node.setParent(this);
   }


   /**
    * Removes a node from the child list. This will delete all nodes associated
    * with nodes beneath this node.
    * @param node the node to remove.
    */
   public void remove(WBNode node)
   {
      // Transit references are removed before the screen itself. fireDeletion runs after every
      // supported type, but never for an unsupported one, which throws first.
      if(node instanceof ScreenModel)
      {
         context.getDataExporter().removeTransitRefs(node.getObjectID());
         removeScreen((ScreenModel)node);
      }
      else if(node instanceof AbstractToolModel)
      {
         removeTool((AbstractToolModel)node);
      }
      else if(node instanceof WBNodeProxy)
      {
         removeProxy((WBNodeProxy)node);
      }
      else
      {
         throw new RuntimeException("ScreenModel.remove: supplied " +
            "node is wrong type: " + node);
      }

      context.fireDeletion(node.getObjectID());
   }


   /**
    * Deletes all the objects contained in this screen.
    * @see WBNodeInterface#delete
    */
   public void delete()
   {
      // After the base delete, each ACL term is deleted and the map is emptied. toolList and the
      // listener list become null. Methods such as addTool, getIndex and removeScreenUIListener
      // check for those nulls.
      super.delete();

      Iterator iter = aclMap.values().iterator();

      while(iter.hasNext())
      {
         ACLTerm term = (ACLTerm)iter.next();

         term.delete();
      }

      aclMap.clear();
      toolList = null;
      screenChangeListeners = null;
      displayModel = null;
   }


   /**
    * Returns the index of the node contained in this container or -1 if this
    * is not in the container.
    * @param node the node for which to lookup an index.
    * @return the index of this node or -1 if the node is not in this container.
    */
   public int getIndex(WBNode node)
   {
      if(isDeleted())
      {
      }
      if(node.isTool())
      {
         if(toolList == null)
         {
            return -1;
         }

         return toolList.indexOf(node);
      }
      else
      {
         if(screenList == null)
         {
            return -1;
         }

         return screenList.indexOf(node);
      }
   }


   /**
    * Adds a screen to the screen list, at the indicated index if it is
    * within range and at the end otherwise.
    */
   private void addScreen(ScreenModel screen, int index)
   {
      // determine if the screen will get re-parented or not. If it is
      // re-parenting then we want to undetermine it from its original parent.
      screen.determineNodeReparenting();

      // if the screen is re-parenting then remove it from the prior parent.
      if(screen.isReparenting() && screen.getParent() != null)
      {
         screen.getBoardParent().remove(screen);
      }

      // The shared empty sentinel list must not be modified, so a real list is created before the
      // first screen is added.
      if(screenList == WhiteboardContext.EMPTY_ARRAYLIST)
      {
         // The new list replaces the sentinel before anything is added to it.
         screenList = new NodeList(this);
      }

      // newly added nodes should always have their objectID set into the
      // object store for this screen.
      if(screen.getObjectID() == null)
      {
         // Every added screen must have an object id in the store.
         context.getObjectManager().setObjectInMap(screen);
      }

     // An index that is negative or at or beyond the end appends.
     if(index >= 0 && index < screenList.size())
     {
        screenList.add(index, screen);
     }
     else
     {
        screenList.add(screen);
     }

     // The parent must be set before createPeer(), which returns without doing anything when there
     // is no parent.
     screen.setParent(this);
     screen.setNodeReparenting(false);
     screen.createPeer();

     // only notify the controller of a new screen if it is a real screen
     // not one that could be part of the history listing
     if(screen.isConferenceNode() && context != null &&
        context.getController() != null)
     {
        context.getController().evaluateScreenChange();
     }
   }


   /**
    * Removes a screen from the list of screens.
    */
   private void removeScreen(ScreenModel screen)
   {
      // The index is taken before removal so fireNodeRemoved can report the former position. It
      // stays -1 if the lookup throws.
      int index = -1;

      try
      {
         index = screenList.indexOf(screen);
      }
      catch(Exception ex)
      {
         Validator.log("ScreenModel.removeScreen cannot index: "+screen);
      }

      if(screen.isConferenceNode())
      {
         context.getDataExporter().removeFromConference(screen);
      }

      screenList.remove(screen);
      screen.setParent(null);
      // The child's peer is removed only when this screen's own peer is attached to a display
      // model.
      if(getDisplayPeer() != null && getDisplayPeer().getDisplayModel() != null)
      {
         screen.removePeer();
      }
      context.getDataModel().fireNodeRemoved(screen, index, this);
      // The root is cleared last, after listeners have been told of the removal.
      screen.setRoot(null);
   }


   /**
    * Replaces the screen entry at the given index in the child list with the
    * supplied screen, or appends the screen when the index is beyond the end.
    * @param screen the screen to replace the old screen with.
    * @param index the index at which to replace the screen.
    */
   private void replaceScreen(ScreenModel screen, int index)
   {
     // An index past the end appends the screen instead of replacing one.
     if(index >= screenList.size())
     {
        Thread.dumpStack();
        screenList.add(screen);
     }
     else
     {
        WBNode oldScreen = (WBNode)screenList.get(index);
        // replace the TOC entry of the old screen.
        oldScreen.setParent(null);
        if(getDisplayPeer() != null && getDisplayPeer().getDisplayModel() != null)
        {
           oldScreen.removePeer();
        }

        screenList.set(index, screen);
     }

     screen.setParent(this);
     // The root is copied from this screen after the parent is set and before the peer is created.
     screen.setRoot(getRoot());
     screen.createPeer();
   }


   /**
    * Creates a peer node linking this node to the corresponding entry within
    * the GUI data model.
    */
   public void createPeer()
   {
      DisplayNode sibling = null;

      if(getParent() == null)
      {
         return;
      }

      DisplayNode parent = getParent().getDisplayPeer();

      // A peer is created only when the parent already has one and the screen is either visible or
      // its access can be set. This matches the removal rule in notifyVisibleACL.
      if(parent != null && (isVisible() || canSetAccess()))
      {
         int i = -1;

         // Walks backwards from the slot before this node to find the nearest preceding child of
         // either kind that has a peer. Children without peers are skipped. Suppose this node is
         // child 4, child 3 has no peer, and child 2's peer sits at index 5 in the parent peer.
         // The new peer then goes in at 6.
         for(i = (getIndex()-1); sibling == null && i >= 0; i--)
         {
            // get the preceding sibling to this node.
            // the previous sibling can be any type of node (tool or
            // screen) and the non-null peer found searching backwards should
            // be used for spacing reference.
            sibling = getParent().getChildAt(i).getDisplayPeer();
         }

         // now create the child peer that "holds" this node.
         if(getDisplayPeer() == null)
         {
            // create the new peer node
            setDisplayPeer(new DisplayNode(this));
         }

         // Only a peer that is not yet in the tree is inserted. Child peers are built after this
         // one so they have a parent to attach to.
         if(getDisplayPeer().getParent() == null)
         {
              int siblingIndex;
              // insert after the preceding sibling's peer, or first if
              // there is none.
              if(sibling != null)
              {
                 // index of this peer in parent peer's jtree node.
                 siblingIndex = parent.getIndex(sibling) + 1;
              }
              else
              {
                 siblingIndex = 0;
              }

              parent.getDisplayModel().insertNodeInto(
                    getDisplayPeer(), parent, siblingIndex);

            // Child peers are created after this node's own peer is in the tree.
            createChildPeers(iterateScreens());
            createChildPeers(iterateTools());

            // after the peer is created we also need to inform the observer
            // that the peer has been created.
            context.getController().createdPeer(this);
         }
      }
   }


   /** Returns a breadth first enumeration of this screen and its child
    * screens.
    * @return Enumeration the enumeration of the node list.
    */
   public Enumeration breadthFirstEnumeration()
   {
      return new BreadthFirstEnumeration(this);
   }


   /**
    * Enumerates a node and its child screens in breadth first order.
    */
   final class BreadthFirstEnumeration implements Enumeration
   {
      LinkedList linkedList = new LinkedList();

      public BreadthFirstEnumeration(WBNode rootNode)
      {
         linkedList.add(rootNode);
      }

      public boolean hasMoreElements()
      {
         return !(linkedList.isEmpty());
      }

      /**
       * Returns the next queued node and queues its child screens.
       */
      public Object nextElement()
      {
         // Removes the head of the queue and queues that node's child screens, so the order is
         // level by level. Tools are not enumerated. Calling this on an empty queue throws
         // NoSuchElementException.
         WBNode node = (WBNode)linkedList.getFirst();
         linkedList.remove(0);

         Iterator iter = node.iterateScreens();

         while(iter.hasNext())
         {
            linkedList.add((WBNodeInterface)iter.next());
         }

         return node;
      }
   }


   /**
    * Adds the actual class model entry to the screen.
    * @param tool the tool to add to the list.
    */
   private void addTool(AbstractToolModel tool)
   {
      // Does nothing on a screen whose tool list was cleared by delete().
      if(toolList == null)
      {
         return;
      }

      // determine if the tool will get re-parented or not. If it is
      // re-parenting then we want to undetermine it from its original parent.
      tool.determineNodeReparenting();

      // if the tool is re-parenting then remove it from the prior parent.
      if(tool.isReparenting() && tool.getParent() != null)
      {
         tool.getBoardParent().remove(tool);
      }

      // set the z-order of the new tool
      int zOrder = tool.getZOrder();

      // Negative z-orders select a placement rule rather than a position. After the rule runs, any
      // value above the tool count is clamped to the top.
      if(zOrder < 0)
      {
         // negative values select a placement rule
         switch(zOrder)
         {
            case -3:
               zOrder = firstNonBackground(getToolCount());
               break;

            // Places the tool straight after the run of background tools at the bottom of the
            // stack. For a list [background, background, foreground] this gives 2.
            case -1:
               // directly after the leading background tools
               zOrder = 0;

               Iterator iter = toolList.iterator();

               while(iter.hasNext() && iter.next() instanceof BackgroundTool)
               {
                  zOrder++;
               }
               break;

            default:
               // top is the end of the list
               zOrder = getToolCount();
               break;
         }
      }

      // Clamps to the top of the stack. With 5 tools, a z-order of 9 becomes 5, so the tool is
      // appended.
      if(zOrder > getToolCount())
      {
         zOrder = getToolCount(); // top of stack;
      }

      // Every added tool must have an object id before it enters the list.
      if(tool.getObjectID() == null)
      {
         context.getObjectManager().setObjectInMap(tool);
      }

      // now add the tool transferrable object
      toolList.add(zOrder, tool);

      // and finally, create the model object for it.
      tool.setParent(this);
      // The reparenting flag is cleared once the tool has its new parent.
      tool.setNodeReparenting(false);
      tool.createPeer();

      if(tool instanceof VisibleObject)
      {
         noteScreenModified((VisibleObject)tool);
      }

      // These counts are kept only by addTool, removeTool and replaceTool. Proxies and tools
      // placed in the list directly are not counted.
      if(tool instanceof BackgroundTool)
      {
         backgroundCount++;
      }
      else
      {
         foregroundCount++;
      }
   }


   /**
    * Removes a tool from the list.
    * @param tool the tool to remove from this screen.
    */
   private void removeTool(AbstractToolModel tool)
   {
      // The visible change is signalled while the tool is still on the screen, so its area is
      // repainted. Deselection also happens before the tool leaves the list.
      tool.notifyVisibleChange();

      if(tool.isSelected())
      {
         deSelectTool(tool);
      }

      if(tool.isConferenceNode())
      {
         context.getDataExporter().removeFromConference(tool,
               tool.getOriginator());
      }

      // The position is captured before removal so the removal event can report it.
      int index = toolList.indexOf(tool);

      // The counts are adjusted only after the tool has left the list.
      toolList.remove(tool);

      if(tool instanceof BackgroundTool)
      {
         backgroundCount--;
      }
      else
      {
         foregroundCount--;
      }
      tool.setParent(null);
      tool.setRoot(null);
      tool.removePeer();
      // Listeners receive the index the tool had before removal.
      context.getDataModel().fireNodeRemoved(tool, index, this);
   }


   /**
    * Replaces an existing tool at the specified index with this tool.
    * @param tool the new tool to replace the old tool.
    * @param index the index in which to replace the old tool.
    */
   private void replaceTool(AbstractToolModel tool, int index)
   {
      // A proxy being replaced changes neither count, because only tool models are counted.
      // Replacing a proxy with a foreground tool therefore raises foregroundCount by one.
      WBNode oldTool = (WBNode)toolList.get(index);

      if(!(oldTool instanceof WBNodeProxy))
      {
         Debug.error(this, "replaceTool",
            "replaceTool: oldTool is not a proxy: " + oldTool +
            ", newTool: " + tool);
      }

      // The old node is detached and its peer removed before the new tool takes its slot.
      oldTool.setParent(null);
      oldTool.setRoot(null);
      oldTool.removePeer();

      // shouldnt get here because we use addScreen for screen replacement.
      if(oldTool instanceof BackgroundTool)
      {
         backgroundCount--;
      }
      else if(oldTool instanceof AbstractToolModel)
      {
         foregroundCount--;
      }

      // The new tool takes the exact slot, so the z-order of all other tools is unchanged.
      toolList.set(index, tool);

      if(tool instanceof BackgroundTool)
      {
         backgroundCount++;
      }
      else
      {
         foregroundCount++;
      }
      tool.setParent(this);
      tool.createPeer();

      if(tool instanceof VisibleObject)
      {
         noteScreenModified((VisibleObject)tool);
      }
   }


   /**
    * Removes a proxy from the screen.
    * @param proxy the proxy to remove.
    */
   private void removeProxy(WBNodeProxy proxy)
   {
      if(proxy.isConferenceNode())
      {
         context.getDataExporter().removeFromConference(proxy,
            proxy.getOriginator());
      }

      // now remove it from the host list.
      if(!screenList.remove(proxy))
      {
         toolList.remove(proxy);
      }
   }


   /**
    * Returns the list of tools on this screen.
    * @return The list of tools.
    */
   public com.dormelio.groupware.whiteboard.dataModel.NodeList getTools()
   {
      return toolList;
   }


   /**
    * Called whenever anything visible is added to the screen; fires a
    * screen change event when this screen has a root.
    * @param object the visible object that changed.
    */
   private void noteScreenModified(VisibleObject object)
   {
      // Screens without a root fire no change events for added objects.
      if(getRoot() != null)
      {
         fireChangeListeners(new ScreenChangeEvent(this, object));
      }
   }


   public void notifyVisibleChange()
   {
   }


   public void notifySizingChange()
   {
      // tell the controller to reset its size when it is viewing this screen.
      if(context.getController() != null)
      {
         // The controller resizes only when it is viewing this screen.
         if(context.getController().getScreen() == this)
         {
            context.getController().setSize();
         }
      }
   }

  /**
    * Fires a change event for all of the listeners interested in this board.
    * @param sce the screen change event to be broadcast.
    */
   private void fireChangeListeners(ScreenChangeEvent sce)
   {
      if(screenChangeListeners == null)
      {
         return;
      }

      // thread safe-wrt to reentrant modification. walk from the end to
      // the beginning and work backwards.
      Object[] l = screenChangeListeners.toArray();

      for(int i=l.length-1; i>=0; i--)
      {
         ((ScreenChangeListener)l[i]).onScreenChange(sce);
      }
   }


   /**
    * Adds an interested party to this board's list of screen UI change listeners.
    * @param l the listener to add to the list.
    */
   public void addScreenUIListener(ScreenChangeListener l)
   {
      if(!screenChangeListeners.contains(l))
      {
         screenChangeListeners.add(l);
      }
   }


   /**
    * Removes a listener from the  list of screen UI change listeners.
    * @param l the listener to remove from the list.
    */
   public void removeScreenUIListener(ScreenChangeListener l)
   {
      // in the case of board destruction, this can be null.
      if(screenChangeListeners == null)
      {
         return;
      }

      screenChangeListeners.remove(l);
   }


   /**
    * Reads a serialized class from the data stream.
    * @param istr the stream from which to reconstruct the object.
    * @return this object.
    * @exception Exception if there is a problem reading the data.
    * @see ScreenModel
    */
   public RegisteredTemplate streamToObject(WBInputStream istr)
         throws Exception
   {
      // Notifications are held back while attributes are read from the stream. The three flags
      // below must be read in the order objectToStream writes them.
      setSuppressAttributeNotification();

      // read the superclass
      super.streamToObject(istr);

      // The order is privateFlag, editable, deletable, matching objectToStream.
      privateFlag = WBUtils.readBoolean(istr, "ScreenModel reads privateFlag");
      editable = WBUtils.readBoolean(istr, "ScreenModel reads editable");
      deletable = WBUtils.readBoolean(istr, "ScreenModel reads deletable");

      clearSuppressAttributeNotification();

      return this;
   }


   /**
    * Reads the same data as streamToObject and returns a readable
    * description of it.
    * @param istr the stream to read from
    * @return the description of the stream content.
    */
   public String streamToString(WBInputStream istr)
   {
      // This reads the same fields in the same order as streamToObject so the stream stays
      // aligned.
      StringBuffer msg = new StringBuffer();
      try
      {
         msg.append(super.streamToString(istr)+", ScreenName: ");
         msg.append(
               ", Private: "+
               WBUtils.readBoolean(istr, "ScreenModel reads privateFlag"));
         msg.append(
               ", Editable: "+
               WBUtils.readBoolean(istr, "ScreenModel reads editable"));
         msg.append(
               ", Deletable: "+
               WBUtils.readBoolean(istr, "ScreenModel reads deletable"));

         return msg.toString();
      }
      catch (IOException ioe)
      {
         Debug.exception(this, "StreamToString", ioe, true);
         return getName()+" IOException: "+
                ioe.getMessage()+"\n"+msg.toString();
      }
   }


   /**
    * Constructs a stream consisting of this boards various object attributes.
    * @param ostr the stream to which this object will be written.
    * @exception Exception if there is a problem writing the stream.
    */
   public void objectToStream(WBOutputStream ostr)
         throws Exception
   {
      super.objectToStream(ostr);

      // Written after the base data, in the order streamToObject reads them.
      ostr.writeBoolean(privateFlag);
      ostr.writeBoolean(editable);
      ostr.writeBoolean(deletable);
   }


   /**
    * Reconstructust the object model by parsing the xml element data.
    * @param element the element that defines this object.
    * @return the object loaded from the element.
    */
   public RegisteredTemplate elementToObject(
         WBElement element,
         ProgressUpdate progress)
         throws Exception
   {
      super.elementToObject(element, progress);

      return this;
   }


   /**
    * Constructs a new XML WBElement from this object
    * @return WBElement
    */
   public WBElement objectToElement(
         WBElement parent,
         ProgressUpdate progress)
         throws Exception
   {
      WBElement element = new WBElement(getName());

      super.objectToElement(element, progress);

      // Only tools are written as child elements. Tools that return no element are skipped.
      Iterator iter = toolList.realIterator();

      while(iter.hasNext())
      {
         AbstractToolModel tool = (AbstractToolModel)iter.next();

         WBElement toolElement = tool.objectToElement(element, progress);

         if(toolElement != null)
         {
            element.addContent(toolElement);
         }
      }

      return element;
   }


   /**
    * Indicates that the state of a Visible Object has changed. A change is
    * fired immediately to the screen change listeners, and an additional one
    * for the selection area if the object is a selected tool.
    * @param object the object that has changed.
    */
   public void onVisibleAttributeChange(VisibleObject object)
   {
      fireChangeListeners(new ScreenChangeEvent(this, object));

      // if the object is a selected tool, fire an additional change
      // for its selection area.
      if(object instanceof AbstractToolModel)
      {
         AbstractToolModel tool = (AbstractToolModel)object;

         // A selected tool with an object id gets a second event covering its selection area.
         if(tool.getObjectID() != null && selectionManager.getSelectedToolList()
               .contains(tool))
         {
            fireChangeListeners(new ScreenChangeEvent(this,
                  ToolSelectionEntry.calculateRectangle(tool, null)));
         }
      }
   }


   /**
    * Returns the list of tools that are currently selected.
    * @return the list of tools currently selected in the canvas.
    */
   public ArrayList getSelectedToolList()
   {
      return selectionManager.getSelectedToolList();
   }


   /**
    * Returns true if the tool list is currently empty and returns false
    * otherwise.
    * @return boolean true if tool list is empty and returns false otherwise.
    */
   public boolean selectedToolListIsEmpty()
   {
      return selectionManager.isEmpty();
   }


   /**
    * Returns the count of tools that are currently selected on this screen.
    * @return the count of tools that are currently selected on this screen.
    */
   public int getSelectedToolCount()
   {
      return selectionManager.getSelectedToolCount();
   }


   /**
    * Returns an iterator of the tools that are currently selected.
    * @return Iterator over the currently selected tool list.
    */
   public Iterator getSelectedToolListIterator()
   {
      return selectionManager.iterator();
   }


   /**
    * Sets the desired tool as selected sending out the modifications for
    * which tools that are selected and which ones are not.
    * @param tool the tool to be selected.
    * @return true if the tool is selected.
    */
   public boolean selectTool(AbstractToolModel tool)
   {
      context.setSelectMode();
      return selectionManager.selectTool(tool);
   }


   /**
    * Sets the tool as de-selected sending out the modifications for
    * which tools that are selected and which ones are not.
    * @param tool the tool to deselect.
    * @return true if the tool was previously selected and is now no longer.
    */
   public boolean deSelectTool(AbstractToolModel tool)
   {
      context.setSelectMode();
      return selectionManager.deSelectTool(tool);
   }


   /**
    * Removes all tool selections from this screen.
    */
   public void deSelectAllTools()
   {
      selectionManager.deSelectAllTools();
   }


   /**
    * Adds all available tools into the selected list.
    * @param selectInBackground whether or not to add background tools or not.
    */
   public void selectAllTools(boolean selectInBackground)
   {
      selectionManager.selectAllTools(selectInBackground);
   }


   /**
    * Returns the state of whether or not the tool is currently selected.
    * @param tool the tool to inspect for selection.
    * @return true if tool is selected.
    */
   public boolean isSelected(AbstractToolModel tool)
   {
      return selectionManager.isSelected(tool);
   }


   /**
    * Returns the tools whose area overlaps with a small area centred on
    * the point where the mouse was clicked.
    * @param point the point at which to find tools.
    * @return the list of tools intersecting with the point supplied.
    */
   public AbstractToolModel[] findTools(
         Point point)
   {
      // Builds a box of slop size centred on the point. For the point (100, 50) this is the
      // rectangle (98, 48, 4, 4).
      return findTools(new Rectangle(point.x - SLOP_WIDTH / 2,
                                     point.y - SLOP_HEIGHT / 2,
                                     SLOP_WIDTH,
                                     SLOP_HEIGHT));
   }


   /**
    * Returns the tools whose rectangular area overlaps with
    * the screen area supplied.
    * @param rectangle the dimensional area of intersection for these tools.
    * @return the list of tools intersecting with the area supplied.
    */
   public AbstractToolModel[] findTools(
         Rectangle rectangle)
   {
      List list = findToolSet(rectangle);
      AbstractToolModel[] tools = new AbstractToolModel[list.size()];

      if(list.size() > 0)
      {
         tools = (AbstractToolModel[])list.toArray(tools);
      }

      // The list is a fresh one from findToolSet, so clearing it affects no one else. An empty
      // result is a zero-length array.
      list.clear();

      return tools;
   }


   /** Returns the tools that intersect with a small area centred on the
    * supplied point.
    * @param point the screen point within the entire screen space.
    * @return the list of tools that overlap this point region.
    */
   public List findToolSet(Point point)
   {

      return findToolSet(new Rectangle(point.x - SLOP_WIDTH / 2,
                                       point.y - SLOP_HEIGHT / 2,
                                       SLOP_WIDTH,
                                       SLOP_HEIGHT));
   }


   /** Returns the tools that intersect with the supplied area.
    * @param rectangle the area to test for object intersection. This area
    * maps to an area in which the object must intersect with.
    * @return the list of tools that overlap this region.
    */
   public List findToolSet(Rectangle rectangle)
   {
      ArrayList list = new ArrayList();
      Iterator iter = iterateTools();

      while(iter.hasNext())
      {
         Object object = iter.next();

         // Only tool models are hit-tested. Other entries in the tool list, such as proxies, are
         // skipped.
         if(object instanceof AbstractToolModel)
         {
            AbstractToolModel tool = (AbstractToolModel)object;

            if(GeometryUtils.intersects(rectangle, tool.getVBounds()))
            {
               list.add(tool);
            }
         }
      }

      return list;
   }


   /**
    * Notifies any views of the current selection state of the tool referenced
    * as the first parameter.
    * @param tool that is being selected.
    * @param select whether the tool is selected or deselected.
    */
   public void notifySelectionChange(
         AbstractToolModel tool,
         boolean select)
   {
      ToolSelectionListener[] listener;

      if(selectionListeners.isEmpty() == false)
      {
         // make a clone of the stack of listeners so that it can be iterated over without
         // concern to modification. This means all actions taken by the listeners may
         // alter the listening array.
         listener = new ToolSelectionListener[selectionListeners.size()];
         // Works on a snapshot, so listeners may change the listener list while it is being
         // walked.
         listener = (ToolSelectionListener[])selectionListeners.toArray(listener);

         for(int i=0; i < listener.length; i++)
         {
            if(select)
            {
               listener[i].onSelectTool(tool);
            }
            else
            {
               listener[i].onDeSelectTool(tool);
            }
         }
      }

      // fire a change for the selection area whether or not there are
      // selection listeners.
      fireChangeListeners(new ScreenChangeEvent(
            this,
            ToolSelectionEntry.calculateRectangle(tool, null)));
   }


   /**
    * Adds another listener to the list to this board.
    * @param l the listener to add to the list.
    */
   public void addToolSelectionListener(
         ToolSelectionListener l)
   {
      if(selectionListeners.contains(l) == false)
      {
         selectionListeners.add(l);
      }
   }


   /**
    * Removes another listener to the list to this selection broadcaster. This
    * will stop selection updates.
    * @param l the listener to remove
    */
   public void removeToolSelectionListener(
         ToolSelectionListener l)
   {
      selectionListeners.remove(l);
   }


   /**
    * Returns the total number of tools in this screen and its child screens.
    * @param screen the screen on which tools are counted.
    * @return int the count of the tools on this whole screen.
    */
   public static int toolCount(ScreenModel screen)
   {
      // Adds this screen's tools to those of every child screen, recursively. Children that are
      // not screens are skipped.
      int count = screen.getToolCount();

      Iterator iter = screen.iterateScreens();

      while(iter.hasNext())
      {
         Object child = iter.next();

         if(child instanceof ScreenModel)
         {
            count += toolCount((ScreenModel)child);
         }
      }

      return count;
   }


   /**
    * Counts the tools of the iterator, including the tools inside groups.
    * @param iter an iterator for all of the tools in this screen.
    * @return the number of tools on this screen.
    */
   private static int countTools(Iterator iter)
   {
      int count = 0;

      while(iter.hasNext())
      {
         count++;

         Object thisTool = iter.next();

         if(thisTool instanceof GroupToolModel)
         {
            count += countTools(((GroupToolModel)thisTool).iterateTools());
         }
      }

      return count;
   }


   /**
    * Returns whether this screen is published to the given client; always
    * true.
    * @param clientId the client id to check.
    * @return always true.
    */
   public boolean isPublishedTo(short clientId)
   {
      return true;
   }


   public boolean validate()
   {
      boolean valid = true;

      if(screenName == null)
      {
         Validator.log("ScreenModel has no ScreenName: " +
                            WBUtils.objectName(this));
         valid = Validator.setValid(valid, false);
      }

      if(screenSize == null)
      {
         Validator.log("ScreenModel has no ScreenSize: " +
                            WBUtils.objectName(this));
         valid = Validator.setValid(valid, false);
      }

      if(toolList == null)
      {
         Validator.log("ScreenModel has no ToolList: " +
                            WBUtils.objectName(this));
         valid = Validator.setValid(valid, false);
      }

      if(distributionList == null)
      {
         Validator.log("ScreenModel has no distributionList: " +
                            WBUtils.objectName(this));
         valid = Validator.setValid(valid, false);
      }

      // if this is the controlling screen, then it MUST have a list of
      // change listeners
      if(screenChangeListeners == null && context.getController() != null)
      {
         if(context.getController().getScreen() == this)
         {
            Validator.log("ScreenModel is viewed by controller but has " +
                               "no listeners: " + WBUtils.objectName(this));
            valid = Validator.setValid(valid, false);
         }
      }

      int toolIndex = 0;
      Iterator toolIterator = iterateTools();

      while(toolIterator.hasNext())
      {
         WBNode tool = (WBNode)toolIterator.next();

         // ensure the indexing is correct for the boards tools.
         if(tool.getIndex() != toolIndex)
         {
            Validator.log("ToolChild: " + tool.getIndex() +
                               ", should have index: " + toolIndex);
            valid = Validator.setValid(valid, false);
         }

         toolIndex++;

         if(tool instanceof AbstractToolModel)
         {
            valid &= ((AbstractToolModel)tool).validate(this);
         }
         else
         {
            valid &= tool.validate();
         }
      }

      // Uses & rather than &&, so every check, including the base check, runs and logs even after
      // a failure.
      return valid & super.validate();
   }


   /**
    * Display the parameters of this screen model
    */
   public String display(String indent)
   {
      StringBuffer buf = new StringBuffer();
      buf.append(indent+getScreenName()+"\n");
      buf.append(super.display(indent)+"\n");

      return buf.toString();
   }
}

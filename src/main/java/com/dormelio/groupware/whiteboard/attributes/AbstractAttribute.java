package com.dormelio.groupware.whiteboard.attributes;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.conference.ClientIdentification;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.dataModel.ActivityDisplay;
import com.dormelio.groupware.whiteboard.dataModel.ModifiedByInformation;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.dataModel.TemplateClassLoader;
import com.dormelio.groupware.whiteboard.dataModel.Validator;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.interfaces.AttributeList;
import com.dormelio.groupware.whiteboard.interfaces.JDOMTransferrable;
import com.dormelio.groupware.whiteboard.interfaces.VisibleNotifyObject;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import javax.swing.Icon;

/**
 * Superclass for all attributes.
 */
public abstract class AbstractAttribute extends RegisteredTemplate
    implements Cloneable,
               JDOMTransferrable,
               ModifiedByInformation {

  //~ Instance fields --------------------------------------------------------------------------------------------------

  /**
   * <code>I18n</code> resource bundle for tab properties
   */
  protected static I18n i18n = null;
  //Alternate name for this attribute - used as a way to get the same attribute
  //to behave differently on a per component basis.
  private String alternateName = null;
  /**
   * name to display for this attribute in the UI
   */
  private String displayName = "";

  /**
   * property key for tab attributes
   */
  private String panelKey = null;

  /**
   * tab icon; <code>panelKey</code> + 'tabIcon'
   */
  private Icon panelIcon = null;

  /**
   * null tab icon; set to false after first try with this key
   */
  private boolean firstIconTry = true;

  /**
   * tab name; <code>panelKey</code> + 'tabName'
   */
  private String tabName = "";

  /**
   * null tab name; set to false after first try with this key
   */
  private boolean firstNameTry = true;

  /**
   * tag tool tip; <code>panelKey</code> + 'tabTip'
   */
  private String tabToolTip = "";

  /**
   * null tab tool tip; set to false after first try with this key
   */
  private boolean firstTipTry = true;

  /**
   * If an attribute is optional then we can assume a default state and only transmit the state of the attribute if it
   * is being turned on (actually it has a non-default state) or off(it changed from an non-default state to the default
   * state) The attribute writer will ask if an attribute is 'optional' If it is then it writes a byte value to the
   * socket that indicates if the next attribute is 'on' (1) or 'off' (0) and only sends the next attribute if the state
   * is 'on' If the state is 'off', then a default attribute will be created and added to the container before processing
   * the new state of the attribute
   */
  private boolean optional = false;

  /**
   * Suppresses the notification of attributes to the parents of changes that occur. This is needed to prevent attributes
   * from firing off multiple change notifications (all of which will cause lots of redundant screen repainting) while
   * they are "being built"
   */
  private boolean suppressAttributeNotify = false;

  /**
   * Indicates if the attribute has been changed since the last time we notified all of the attribute listeners.
   */
  private boolean attributeChanged = false;

  /**
   * id of client who made the most recent modification to this attribute.
   */
  private Short modifiedById = ClientIdentification.CLIENT_LOCAL;

  protected WBNode parent = null;    //the owner of this attribute

  //Reference to the Class Loader
  private static TemplateClassLoader loader = null;

  //Editor for this attribute.
  private AttributeEditorInterface editorUI = null;

  //Optional default name for the editorUI associated with this object.
  protected String editorUIName = null;

  //Are we a quick attribute of the container, the other known type
  //would be a component attribute.
  private boolean quickAttribute = false;

  //Suppress the UI for this attribute. This only applies to the attribute
  //itself, not to any inherited attributes from superclasses. Setting this flag
  //inhibits the ui for the attribute at this level, but still allows other
  //attributes to get UI's through the inheritance mechanism.
  private boolean suppressUI = false;

  //Some widgets may not ever need editing UI's. Use this to suppress the
  //editors when their parent has no UI.
  private boolean needEditor = true;

  //If this is true, then activating the parent WBContainer. shold automatically
  //bring up the ui for editing this item.
  private boolean displayEditorOnActivation = false;

  //~ Constructors -----------------------------------------------------------------------------------------------------

  /**
   * Creates a new AbstractAttribute object.
   *
   * @param   context  reference to local data object
   * @param   name     object name
   */
  public AbstractAttribute(WhiteboardContext context, String name) {

    // The context is stored before anything else so that later setup in this and subclass
    // constructors can reach it.
    setContext(context);
    setName(name);
    // Until setDisplayName is called, the user-facing name is the same as the registered name.
    setDisplayName(name); //Default display name of the object is the name of the object.

    // Starting at NULL_CLIENT lets the first setAttributeChanged call stamp the originator.
    setOriginator(ClientIdentification.NULL_CLIENT);
    //create a <code>I18n</code> instance for panelKey
    if (i18n == null) {
      // The resource bundle is static and built from the first instance constructed, so every
      // later attribute shares it.
      i18n = I18n.create(this);
    }

  }

  //~ Methods ----------------------------------------------------------------------------------------------------------

  /**
   * Copies this attribute; the copy has no parent.
   *
   * @return                             the copy
   * @exception  CloneNotSupportedException  if cloning is not supported
   */
  public Object clone() throws CloneNotSupportedException {
    AbstractAttribute attribute = (AbstractAttribute)super.clone();
    // Apart from the parent, the copy shares field values with the original; the caller must
    // attach it to a parent itself.
    attribute.parent = null;
    return attribute;
  }

  /**
   * clear object body
   */
  public void delete() {

    alternateName = null;
    parent = null;

    super.delete();

  }

  /**
   * retrieve the ID of the client who most recently modified this attribute
   *
   * @return   client ID
   */
  public Short getModfiedById() {
    return modifiedById;
  }

  /**
   * set the ID of the client who most recently modified this attribute
   *
   * @param  modifiedById  new client ID
   */
  public void setModifiedById(Short modifiedById) {
    this.modifiedById = modifiedById;

    // Activity is reported only when both a controller and a bean exist; the bean must be an
    // ActivityDisplay or the cast fails.
    if (
      context.getController() != null
      && context.getBean() != null
    ) {
      ((ActivityDisplay)context.getBean()).noteActivity(
        modifiedById,
        getParent());
    }
  }

  public boolean needsEditor() {
    return needEditor;
  }

  public void setNeedsEditor(boolean needsEditor) {
    needEditor = needsEditor;
  }

  /**
   * Method getParent.
   *
   * @return   WBNode
   */
  public WBNode getParent() {
    return parent;
  }

  /**
   * Method setParent.
   *
   * @param  parent
   */
  public void setParent(WBNode parent) {
    this.parent = parent;
  }

  /**
   * retrieve the display name of the object to be shown to the user. That is the name to use in error messages and
   * warning dialogs that will make sense to the user. This may be empty but should not be null
   *
   * @return   display name
   */
  public String getDisplayName() {
    return displayName;
  }

  /**
   * set the display name of the object to be shown to the user. That is the name to use in error messages and warning
   * dialogs that will make sense to the user. This should not be null.
   *
   * @param  displayName  new object display name
   */
  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  /**
   * retrieve the key used for getting name, icon and tool tip for tab panels created by this attribute
   *
   * @return   property key
   */
  public String getPanelKey() {
    return panelKey;
  }

  /**
   * retrieve the name for tab panels created by this attribute
   *
   * @return   tab name
   */
  public String getTabName() {

    if (
      firstNameTry
      && (panelKey != null)
    ) {

      try {
        // The lookup runs at most once. firstNameTry is cleared even when panelKey is null, so a
        // key set after the first call is never looked up.
        tabName = i18n.getString(panelKey + ".tabName");
      } catch (Exception e) {
        //no tab name
      }
    }

    firstNameTry = false;
    // If the bundle returned null, the panel key is shown as the tab name. If the lookup threw,
    // the field keeps its initial value.
    return (tabName == null
      ? panelKey
      : tabName);
  }

  /**
   * set key to property entries containing tool tip and name for tab panels created by this attribute
   *
   * @param  panelKey  key prefix
   */
  public void setPanelKey(String panelKey) {
    this.panelKey = panelKey;
  }

  /**
   * retrieve the icon for tab panels created by this attribute
   *
   * @return   tab icon or <code>null</code> if no panel key set or no icon is defined for the panel key
   */
  public Icon getTabIcon() {

    if (
      firstIconTry
      && (panelKey != null)
    ) {

      try {
        // Like the name, the icon lookup is tried only once. Null comes back if there is no key or
        // no icon.
        panelIcon = i18n.getIcon(panelKey + ".tabIcon");
      } catch (Exception e) {
        //no icon
      }
    }

    firstIconTry = false;
    return panelIcon;
  }

  /**
   * retrieve the tool tip for tab panels created by this attribute
   *
   * @return   tool tip
   */
  public String getTabToolTip() {

    if (
      firstTipTry
      && (panelKey != null)
    ) {

      try {
        // This lookup is also attempted once only. The tool tip keeps its initial value when the
        // lookup throws.
        tabToolTip = i18n.getString(panelKey + ".tabTip");
      } catch (Exception e) {
        //no tool tip
      }
    }

    firstTipTry = false;
    return tabToolTip;
  }

  public boolean isQuickAttribute() {
    return quickAttribute;
  }

  public void setQuickAttribute(boolean quickAttribute) {
    this.quickAttribute = quickAttribute;
  }

  /**
   * Notify the Object's parent that something changed that will effect just it's appearance, margins, or paint
   * background, but will not impact melt calculations. This protects the melt from having to be rerun and lets it just
   * be repainted.
   */
  public void notifyVisibleChange() {
    if (parent instanceof VisibleNotifyObject) {
      ((VisibleNotifyObject)parent).notifyVisibleChange();
    }
  }

  /**
   * Notify the Object's parent that something changed that will effect just it's size, margins, or paint background,
   * but will not impact melt calculations, except for those melt calculations which are doing text box size
   * calculations. This protects the melt from having to be rerun and lets it just be repainted.
   */
  public void notifySizingChange() {
    if (parent instanceof VisibleNotifyObject) {
      ((VisibleNotifyObject)parent).notifySizingChange();
    }
  }

  /**
   * Make whatever server side request you need to take the attributeList out of the conference.
   */
  public void removeFromConference() {
  }

  public boolean isSuppressUI() {
    return suppressUI;
  }

  /**
   * Prevent this attribute from having a UI. The prevention happens on a per level basis. The call only affects the
   * suppression at the attribute level, the attributes parents have their own suppression levels.
   */
  public void setSuppressUI(boolean suppressUI) {
    this.suppressUI = suppressUI;
    if (suppressUI) {
      // The cached editor is dropped here, and getEditorUI will not build another while
      // suppression is on.
      editorUI = null;
    }
  }

  /**
   * Allow sub classes to override the editorUIFactory so they can build their own ui's.
   */
  public AttributeEditorInterface editorUIFactory(String uiName) {
    String message = null;
    try {
      if (loader == null) {
        // One class loader is created lazily and shared by all attributes.
        loader = new TemplateClassLoader();
      }
      Class myClass = loader.loadClass(uiName, true);

      Object object = myClass.newInstance();
      // A class that loads but does not implement AttributeEditorInterface falls through to the
      // RuntimeException below, with a null message.
      if (object instanceof AttributeEditorInterface) {
        ((AttributeEditorInterface)object).setContext(context);
        return (AttributeEditorInterface)object;
      }
    } catch (ClassNotFoundException ex) {
      message = ex.getMessage();
      Debug.exception(this, "editorUIFactory", ex, true);
    } catch (IllegalAccessException ex) {
      message = ex.getMessage();
      Debug.exception(this, "editorUIFactory", ex, true);
    } catch (InstantiationException ex) {
      message = ex.getMessage();
      Debug.exception(this, "editorUIFactory", ex, true);
    }

    //If we got here, then things didn't work out.
    throw new RuntimeException(
      "Cannot intantiate editor UI class: " + uiName + "\n\t" + message);
  }

  /**
   * return an editor UI for this attribute; assumes that we want to keep the same UI around as long as this attribute
   * exists.
   */
  public AttributeEditorInterface getEditorUI() {

    // The editor is built once and cached. It is never built while the UI is suppressed, when
    // there is no controller, or when no editor name is set.
    if (
      !suppressUI
      && (editorUI == null)
      && context.getController() != null
      && editorUIName != null
    ) {

      try {
        editorUI = editorUIFactory(editorUIName);
      } catch (Exception e) {
        Debug.error(this, "constructor",
          "Cannot find editor UI: " + editorUIName);
        // Clearing the name stops repeated failed builds, so from now on this returns null.
        editorUIName = null;
      }
    }

    return editorUI;
  }

  /**
   * Allow the attribute to notify others if the attribute has been changed. This will notify listeners if the
   * attribute has been changed.
   */
  public void notifyAttributeChange() {
    // A pending change survives suppression: the flag is cleared only after the parent has
    // actually been told.
    if (attributeChanged && !suppressAttributeNotify) {
      if (getParent() != null) {
        getParent().onAttributeChange(this);
      }
      attributeChanged = false;
    }
    // This runs on every call, whether or not a notification went out.
    setOriginator();
  }

  /**
   * Allow the attribute itself to signal that it needs an update notification when notifyAttributeChange() is called.
   */
  public void setAttributeChanged() {
    attributeChanged = true;
    //if no one has yet set the originator then set it on the first attribute change
    if (
      (getOriginator() == null)
      || getOriginator().equals(ClientIdentification.NULL_CLIENT)
    ) {

      setOriginator();
    }
  }

  public boolean isAttributeChanged() {
    return attributeChanged;
  }

  /**
   * Clear the internal indicator that shows that things have been changed.
   */
  public void clearAttributeChanged() {
    attributeChanged = false;
    // Resetting to NULL_CLIENT lets the next change stamp a fresh originator.
    setOriginator(ClientIdentification.NULL_CLIENT);
  }

  /**
   * Set the state of the suppression for attribute change notifications to the objects parents. Once the attribute
   * change notifications to the parents are suppressed, the object must manually call
   * clearAttributeNotificationSuppression() before it will be allowed to send any more attribute change notifications.
   */
  public void setAttributeNotificationSuppression() {
    suppressAttributeNotify = true;
  }

  /**
   * Enable attribute change notifications to be sent to objects again.
   *
   * @param  suppressChangeFlag  If true then we suppress the firing of the change events that were pending
   */
  public void clearAttributeNotificationSuppression(boolean suppressChangeFlag) {
    // The flag must be cleared before notifyAttributeChange is called, because that method does
    // nothing while suppression is on.
    suppressAttributeNotify = false;

    //If we are suppressing change notification, then we also need to cleanup the
    //attributes "attributeChanged" property as well so we don't accidentally fire
    //any more events
    if (suppressChangeFlag) {
      // Pending changes are dropped without any notification.
      this.clearAttributeChanged();
    } else {
      //Figure out if there is anything to notify before calling the
      //notify method, which will fire the event if there is any.
      if (attributeChanged) {
        notifyAttributeChange();
      }
    }
  }

  /**
   * flag to determine if this container attribute will be written to the stream with a header - should only be true if
   * this is actually something that should be written that would otherwise be NULL
   */
  public boolean usesHeader() {
    return false;
  }

  /**
   * If an attribute is optional then we can assume a default state and only transmit the state of the attribute if it
   * is being turned on (actually it has a non-default state) or off(it changed from a non-default state to the default
   * state) The attribute writer will ask if an attribute is 'optional' If it is then it writes a byte value to the
   * socket that indicates if the next attribute is 'on' (1) or 'off' (0) and only sends the next attribute if the state
   * is 'on' If the state is 'off', then a default attribute will be created and added to the container before
   * processing. NOTE: By default if an attribute* is optional then it does not need the attributes of its ancestors to
   * be optional set to true.
   *
   * @return   The optional flag
   */
  public boolean isOptional() {
    return optional;
  }

  /**
   * Set this attribute as an optional attribute. NOTE: By default if an attribute* is optional then it does not need the
   * attributes of its ancestors to be optional set to true.
   *
   * @param  option  The new optional value
   */
  public void setOptional(boolean option) {
    optional = option;
  }

  /**
   * flag to determine if this attribute should actually be visible so it would be selected for cut, copy & paste
   * operations
   */
  public boolean isVisible() {
    return true;
  }

  /**
   * Method addMediaRequest.
   *
   * @param  whoGotTheirHand  ID of client to receive the media
   */
  public void addMediaRequest(Short whoGotTheirHand) {
  }

  /**
   * Merges the ui state of newAttribute into this attribute so that the attribute's ui retains its same state when the
   * attribute is replaced by another one during a setAttribute() operation.
   *
   * @param  newAttribute  The atribute whose ui state is to be copied into this one.
   */
  public abstract void merge(AbstractAttribute newAttribute);

  /**
   * Method determines if this atribute is able to create itself from a stream given the name of the attribute.
   *
   * @return   boolean
   */
  public boolean canFactoryFromName() {
    return false;
  }

  /**
   * Retrieve the alternative name associated with the attribute. This allows a single container type to have
   * different types of uis associated with them based on the component that it is associated with. Basically this
   * allows for more than one instance of a certain type of attribute in a component, but by keeping the same base type,
   * all of the attributes between components can be shared Override this if there is need for sub anmes.
   *
   * @return   alternate name or <code>null</code>
   */
  public String getAlternateName() {
    return alternateName;
  }

  public String getEditorUIName() {
    return editorUIName;
  }

  /**
   * Method isDisplayEditorOnActivation.
   *
   * @return   boolean
   */
  public boolean isDisplayEditorOnActivation() {
    return displayEditorOnActivation;
  }

  /**
   * Sets the alternateName.
   *
   * @param  alternateName  The alternateName to set
   */
  public void setAlternateName(String alternateName) {
    // A null argument throws NullPointerException. Names are always stored in lower case, so
    // "Fill" is stored as "fill".
    this.alternateName = alternateName.toLowerCase();
  }

  /**
   * Sets the displayEditorOnActivation.
   *
   * @param  displayEditorOnActivation  The displayEditorOnActivation to set
   */
  public void setDisplayEditorOnActivation(boolean displayEditorOnActivation) {
    this.displayEditorOnActivation = displayEditorOnActivation;
  }

  /**
   * Reads this attribute from a stream.
   *
   * @param   istr
   *
   * @return  RegisteredTemplate
   *
   * @throws  Exception
   */
  public RegisteredTemplate streamToObject(WBInputStream istr) throws Exception {

    // The stream's originator is set first. setAttributeChanged then keeps it unless it equals
    // NULL_CLIENT.
    setOriginator(istr.getOriginatorId());
    setAttributeChanged();

    return null;
  }

  /**
   * write this object into a <code>WBOutputStream</code>
   *
   * @param   ostr  output stream
   *
   * @throws  Exception  error writing to stream
   */
  public void objectToStream(WBOutputStream ostr) throws Exception {
    // Writing the attribute counts as publishing it, so the change flag and the originator are
    // reset.
    clearAttributeChanged();
  }

  /**
   * Method toString.
   *
   * @return   String
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    // Failures while building the text are folded into the result, so this does not throw for
    // them.
    try {
      buf.append(getName());
      if (getAlternateName() != null) {
        buf.append("(" + getAlternateName() + ")");
      }
      buf.append(": on: " + getParent() + ", ModifiedBy: " + getModfiedById());
    } catch (Exception ex) {
      buf.append("Exception: " + ex.getMessage());
    }
    return buf.toString();
  }

  /**
   * Checks that this attribute belongs to the given parent.
   *
   * @return   true if valid
   */
  public boolean validate(AttributeList parent) {

    boolean valid = true;

    // This compares identity: the attribute must hold the very list it was found in, not an equal
    // one.
    if (parent != getParent()) {
      Validator.log("AbstractAttribute("
        + getRegisteredID() + "): "
        + getName()
        + ", getParent() != parent: '"
        + WBUtils.objectName(getParent())
        + "' != '"
          + WBUtils.objectName(parent)
      );

      valid = Validator.setValid(valid, false);
    }

    // The non-short-circuit & makes the superclass validation run, and log, even when this check
    // already failed.
    return valid & super.validate();
  }
}

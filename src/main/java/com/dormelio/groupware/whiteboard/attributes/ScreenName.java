package com.dormelio.groupware.whiteboard.attributes;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import com.dormelio.util.Debug;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Iterator;

import org.jdom.Attribute;

/**
 * ScreenName Attribute of Whiteboard objects. This object is given in the
 * XML as follows:
 * <pre>
 * ..name="SCREEN_NAME"..
 * SCREEN_NAME:
 *    This is the displayed name of the Whiteboard Screen.
 * </pre>
 * This object describes the displayed name of a Whiteboard Screen.
 */
public class ScreenName extends AbstractAttribute implements Cloneable {
  //============================================================
  // Fields follow here
  //============================================================

  /** The screen's name is stored here */
  private String screenName = "Screen";

  //============================================================
  // Initialization follows here
  //============================================================

  /**
   * Create a new screen name.
   *
   * @param context the whiteboard context
   */
  public ScreenName(WhiteboardContext context) {
    super(context, "ScreenName");
    setOptional(true);
  }

  /**
   * Create a screen name attribute from the XML element parsed from a file.
   *
   * @param context the whiteboard context
   * @param elem the <code>Element</code> being read
   * @param progress the progress updater
   */
  public ScreenName(WhiteboardContext context, WBElement elem, ProgressUpdate progress) {
    this(context);
  }

  /**
   * Construct this object from an input stream and return it.
   *
   * @param context the whiteboard context
   * @param istr the whiteboard input stream
   */
  public ScreenName(WhiteboardContext context, DataInputStream istr) {
    this(context);
  }

  /**
   * A shallow copy suffices because the only field is an immutable String.
   */
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  public void delete() {
    super.delete();
  }

  public boolean usesHeader() {
    return true;
  }

  public boolean isVisible() {
    return false;
  }

  public void merge(AbstractAttribute newAttribute) {
    if (newAttribute instanceof ScreenName) {
      setAttributeNotificationSuppression();
      ScreenName newName = (ScreenName)newAttribute;
      setOriginator(newAttribute.getOriginator());
      setScreenName(newName.getScreenName());
      clearAttributeNotificationSuppression(true);
    }
  }

  //============================================================
  // Action methods follow here
  //============================================================

  /**
   * Get this name's screenName string.
   * @return a String containing the name.
   */
  public String getScreenName() {
    return screenName;
  }

  /**
   * Set this name's screenName string.
   * @param name a String containing this name's screenName
   */
  public void setScreenName(String name) {
    setScreenName(name, true);
  }

  /**
   * Set the screen name, updating the controller's title if this
   * screen is the one being shown.
   *
   * @param screenName the new screenName
   * @param notify controls whether to notify other items of change
   */
  private void setScreenName(String screenName, boolean notify) {
    if ("".equals(screenName)) {
      this.screenName = i18n.getString("ScreenName.defaultBlankName");
    } else if (this.screenName.equals(screenName)) {
      return;
    } else {
      this.screenName = screenName;
    }
    // The title changes only when the parent is a conference node that is the shown screen or its
    // root; it always shows the root's name.
    if (context.getController() != null && parent != null && parent.isConferenceNode()) {
      if (context.getController().getScreen().getRoot() == parent ||
          context.getController().getScreen()  == parent) {
        context.getController().setControllerTitle(parent.getRoot().getScreenName());
      }
    }
    setAttributeChanged();
    if (notify) {
      notifyVisibleChange();
    }
    if (notify) {
      notifyAttributeChange();
    } else {
      clearAttributeChanged();
    }
  }

  /**
   * Recreate this object from the input stream given. Returns the
   * result to the constructor.
   *
   * @param istr the input stream
   * @return the template object that contains this object's descriptor
   * @throws Exception if there is an I/O problem
   */
  public RegisteredTemplate streamToObject(WBInputStream istr) throws Exception {
    super.streamToObject(istr);
    String screenName = WBUtils.readUTF(istr,"ScreenName");
    // With a display peer present, the update goes through the parent, which the cast assumes is a
    // ScreenModel.
    if (getParent() != null && getParent().getDisplayPeer() !=null){
      ((ScreenModel)getParent()).setScreenName(screenName);
    }else{
      setScreenName(screenName);
    }
    return null;
  }

  /**
   * Write this object to the output stream provided in a format
   * suitable for being recreated later.
   *
   * @param ostr the object's output stream
   * @throws Exception if there is an I/O problem
   */
  public void objectToStream(WBOutputStream ostr) throws Exception {
    super.objectToStream(ostr);
    ostr.writeUTF(screenName);
  }

  /**
   * Return the streamToObject() information as a readable string.
   *
   * @param istr a whiteboard input stream to read
   */
  public String streamToString(WBInputStream istr) {
    try {
      // The name is appended directly, with no separator.
      return getName() + WBUtils.readUTF(istr, "ScreenName");
    } catch (IOException ioe) {
      return getName() + " IOException: " + ioe.getMessage();
    }
  }

  /**
   * Recreate this object from the XML data given. Returns the result
   * to the constructor.
   *
   * @param element the XML element containing this item's data
   * @param progress the progress updater, or null
   * @return the template object that contains this object's descriptor
   * @throws Exception if there is an I/O problem
   */
  public RegisteredTemplate elementToObject(WBElement element, ProgressUpdate progress) throws Exception {
    boolean foundName = false;
    boolean foundId = false;
    // This default is never used, since the fallback below needs a found id.
    String id = "1";
    Iterator iter = element.getAttributes().iterator();
    Attribute attrib;
    while (iter.hasNext()) {
      attrib = (Attribute)iter.next();
      try {
        if (attrib.getName().equalsIgnoreCase("name")) {
          setOriginator();
          setScreenName(attrib.getValue().trim());
          foundName = true;
          // Attributes after "name" are not examined; an id is used only when no name is found.
          break;
        } else if (attrib.getName().equalsIgnoreCase("id")) {
          id = attrib.getValue().trim();
          foundId = true;
        }
      }
      catch (Exception e) {
        // The cause's message is kept, but the original exception is not chained.
        throw new Exception(getName() +
        " Invalid data in ScreenName: " +
        e.getMessage());
      }
    }
    if (!foundName && !foundId) {
      // The constructors set optional, so this only reports once optional has been turned off.
      if (!isOptional()) {
         Debug.error("Screen: " + getParent().getName() +
        " has no name, at line: " + element.getInstanceCount());
      }
    } else {
      if (foundId && !foundName) {
        setOriginator();
        // A screen with only id="3" is named "Screen 3".
        setScreenName("Screen " +id);
      }
    }
    return null;
  }

  /**
   * Return the streamToObject() information as an XML structure.
   *
   * @param parent the parent element in the XML sequence
   * @param progress the progress indicator, or null
   * @return null
   */
  public WBElement objectToElement(WBElement parent, ProgressUpdate progress) {
    // Writes into the parent element; there is no child element, hence null.
    parent.setAttribute("name", screenName);
    return null;
  }

  public String toString() {
    return getScreenName();
  }
}

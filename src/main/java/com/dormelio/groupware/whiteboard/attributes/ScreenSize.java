package com.dormelio.groupware.whiteboard.attributes;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import com.dormelio.util.Debug;

import java.awt.Dimension;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * ScreenSize Attribute of Whiteboard objects. This object is given in
 * the XML as follows:
 * <pre>
 * ..size="WIDTH,HEIGHT"..
 *
 * WIDTH, HEIGHT:
 *    These values are the width and height in pixels. They must be
 *    values between 0 and 32767.
 * </pre> This object describes the dimensions of a Whiteboard screen.
 */
public class ScreenSize extends AbstractAttribute implements Cloneable {
  //============================================================
  // Fields follow here
  //============================================================

  /** The screen's size is stored here */
  private Dimension size = new Dimension();

  //============================================================
  // Initialization follows here
  //============================================================

  /**
   * Create a new ScreenSize object.
   *
   * @param context the whiteboard context
   * @param optional true if the attribute should be optional
   */
  public ScreenSize(WhiteboardContext context, boolean optional) {
    super(context, "ScreenSize");
    setOptional(optional);
  }

  /**
   * Create a new ScreenSize object.
   *
   * @param context the whiteboard context
   */
  public ScreenSize(WhiteboardContext context) {
    this(context, false);
  }

  /**
   * Create a ScreenSize from an XML sequence.
   *
   * @param context the whiteboard context
   * @param elem the <code>Element</code> being read
   * @param progress the progress updater
   */
  public ScreenSize(WhiteboardContext context, WBElement elem, ProgressUpdate progress) {
    this(context);
  }

  /**
   * Construct this object from an input stream and return it.
   *
   * @param context the whiteboard context
   * @param istr the whiteboard input stream
   */
  public ScreenSize(WhiteboardContext context, DataInputStream istr) {
    this(context);
  }

  public Object clone() throws CloneNotSupportedException {
    ScreenSize screenSize = (ScreenSize)super.clone();
    // The Dimension is mutable, so the copy gets its own instead of sharing the original's.
    screenSize.size = new Dimension(size);
    return screenSize;
  }

  public void delete() {
    super.delete();
  }

  public boolean usesHeader() {
    return true;
  }

  public void merge(AbstractAttribute newAttribute) {
    if (newAttribute instanceof ScreenSize) {
      setAttributeNotificationSuppression();
      ScreenSize newSize = (ScreenSize)newAttribute;
      setSize(newSize.getSize());
      clearAttributeNotificationSuppression(true);
    }
  }

  //============================================================
  // Action methods follow here
  //============================================================

  /**
   * Get this object's size dimensions.
   *
   * @return a Dimension containing the width and height of this
   * ScreenSize
   */
  public Dimension getSize() {
    // A copy is returned so callers cannot change the size without notification.
    return new Dimension(size);
  }

  /**
   * Set this object's size from width and height values.
   *
   * @param width this ScreenSize's width
   * @param height this ScreenSize's height
   */
  public void setSize(int width, int height) {
    setSize(width, height, true);
  }

  /**
   * Set this object's size from width and height values.
   *
   * @param width this ScreenSize's width
   * @param height this ScreenSize's height
   * @param notify controls whether other objects will be notified
   *               of this change.
   */
  private void setSize(int width, int height, boolean notify) {
    // An equal size triggers no notification at all.
    if ((size.width != width) || (size.height != height)) {
      if (notify) {
        // Fired while the old size is still in place; the sizing and attribute notices follow
        // after the fields change.
        notifyVisibleChange();
      }
      size.width = width;
      size.height = height;
      setAttributeChanged();
      if (notify) {
        notifySizingChange();
        notifyAttributeChange();
        if (getParent() != null && getParent().isConferenceNode()
           && context.getController() != null
           &&  context.getController().getScreen() == getParent()) {
          // A rescale runs only when the resized parent is the screen the controller is showing.
          context.getController().processScaleChange();
        }
      } else {
        // Without notification the changed flag is cleared, so a size loaded from XML is not
        // reported as an edit.
        clearAttributeChanged();
      }
    }
  }

  /**
   * Set this object's size from a Dimension.
   *
   * @param d the new size
   */
  public void setSize(Dimension d) {
    setSize(d.width, d.height);
  }

  /**
   * Set this object's size from a Dimension.
   *
   * @param d the new size
   * @param notify controls whether other objects will be notified
   *               of this change.
   */
  public void setSize(Dimension d, boolean notify) {
    setSize(d.width, d.height, notify);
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
    // Each dimension is read as a short, so sizes must stay within 0 to 32767 as the class comment
    // states.
    int w = WBUtils.readShort(istr, "ScreenSize dimension width");
    int h = WBUtils.readShort(istr, "ScreenSize dimension height");
    setSize(w, h);
    return null;
  }

  /**
   * Write this object to the output stream provided in a format
   * suitable for being recreated later.
   *
   * @param ostr the object's output stream
   * @throws Exception if there is an I/O problem in the streaming
   * operation
   */
  public void objectToStream(WBOutputStream ostr) throws Exception {
    super.objectToStream(ostr);
    // Width comes before height, matching the order streamToObject and streamToString read.
    ostr.writeShort(size.width);
    ostr.writeShort(size.height);
  }

  /**
   * Return the streamToObject() information as a readable string.
   *
   * @param istr a whiteboard input stream to read
   */
  public String streamToString(WBInputStream istr) {
    try {
      // Reads the same two shorts directly, consuming the bytes a later read would expect.
      return (getName() + " ("
        + istr.readShort() + ", "
        + istr.readShort() + ")");
    } catch (IOException ioe) {
      return (getName() + " IOException: " + ioe.getMessage());
    }
  }

  /**
   * Recreate this object from the XML data given. Returns the result
   * to the constructor.
   *
   * @param element the XML element containing this item's data
   * @param progress the progress updater
   * @return the template object that contains this object's descriptor
   */
  public RegisteredTemplate elementToObject(WBElement element, ProgressUpdate progress)
  throws Exception {
    int width, height;
    if (element.getAttribute("size") != null) {
      try {
        // Digits accumulate and commas advance the field; all else is ignored, so "640,480" gives
        // 640 by 480, while "640 x 480" gives width 640480 and height 0.
        char[] rectChars = element.getAttributeValue("size").toCharArray();
        int accumulator = 0;
        int type = 0;
        width = height = 0;
        for (int index = 0; index < rectChars.length; index++) {
          char c = rectChars[index];
          switch (c) {
            case '0' : case '1' : case '2' :
            case '3' : case '4' : case '5' :
            case '6' : case '7' : case '8' :
            // A long run of digits overflows int without any error being raised.
            case '9' : accumulator = (accumulator * 10) + (c - '0');
                       break;
            case ',' : type ++;
                       // Reset on each comma, so "640," yields height 0 and a third field is
                       // ignored.
                       accumulator = 0;
                       break;
            default  :;
          }
          // Runs after every character, so each field holds its last accumulated value.
          switch (type) {
            case 0 : width = accumulator;
                     break;
            case 1 : height = accumulator;
                     break;
            default : ;
          }
        }
        // Loading from XML changes the size without notifying anyone.
        setSize(width, height, false);
      }
      catch (Exception e) {
        throw new Exception(getName() +
        " Invalid digits in size: " + e.getMessage());
      }
    }
    else {
      if (!isOptional()) {
        // Reached only when the attribute was made non-optional; optional sizes are simply left as
        // they are.
        Debug.error("Tool: " + getParent().getName() +
        " has no size, at line: " + element.getInstanceCount());
      }
    }
    return null;
  }

  /**
   * Return the streamToObject() information as an XML structure.
   *
   * @param parent the parent element in the XML sequence
   * @param progress the progress of this operation
   * @return null
   */
  public WBElement objectToElement(WBElement parent, ProgressUpdate progress) {
    // Written as "width,height", which elementToObject parses back.
    parent.setAttribute("size", ""+size.width + "," + size.height);
    return null;
  }

  public String toString() {
    return super.toString()
      + " ("
      + size.width
      + ", " + size.height
      + ")";
  }
}

package com.dormelio.groupware.whiteboard.attributes;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.subattributes.AbstractSubAttribute;
import com.dormelio.groupware.whiteboard.attributes.subattributes.StyleRunSubAttribute;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.xml.WBElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;

/**
 * Superclass used by all list type attribute. In general these attribute handle the list formatting functions for
 * canvas item objects.
 */
public abstract class AbstractAttributeList extends AbstractAttribute {

  //~ Instance fields --------------------------------------------------------------------------------------------------

  private static final String toolName = "ATTRIBUTELIST";
  /**
   * The entries are expected to be AbstractSubAttribute instances. Stream and XML output cast each
   * one.
   */
  protected List attributeList = new ArrayList();

  //~ Constructors -----------------------------------------------------------------------------------------------------

  /**
   * Creates a new AbstractAttributeList object.
   *
   * @param   context  reference to local data object
   */
  public AbstractAttributeList(WhiteboardContext context) {
    super(context, toolName);
  }

  /**
   * Creates a new AbstractAttributeList object.
   *
   * @param   context  reference to local data object
   * @param   toolName object name
   */
  public AbstractAttributeList(WhiteboardContext context, String toolName) {
    super(context, toolName);
  }

  //~ Methods ----------------------------------------------------------------------------------------------------------

  /**
   * Method getAttributeList.
   *
   * @return   List
   */
  public List getAttributeList() {
    return attributeList;
  }

  /**
   * Method setAttributeList.
   *
   * @param  newAttributeList
   */
  public void setAttributeList(List newAttributeList) {
    attributeList = newAttributeList;
  }

  /**
   * Checks whether a value lies within an inclusive range.
   *
   * @param   inRange  value to check
   * @param   rangeA   lower bound
   * @param   rangeB   upper bound
   *
   * @return   true if the value is within the range
   */
  protected boolean isInRange(int inRange, int rangeA, int rangeB) {

    // Both bounds are inclusive. If rangeA is greater than rangeB, the result is always false.
    if (
      (inRange >= rangeA)
      && (inRange <= rangeB)
    ) {
      return true;
    }

    return false;
  }

  /**
   * Copies this attribute along with its list.
   *
   * @return                             the copy
   * @exception  CloneNotSupportedException  if cloning is not supported
   */
  public Object clone() throws CloneNotSupportedException {
    AbstractAttributeList attribute = (AbstractAttributeList)super.clone();
    // The copy gets its own list but shares the same sub attribute objects.
    attribute.attributeList = new ArrayList();
    attribute.attributeList.addAll(attributeList);
    return attribute;
  }

  /**
   * Give the attribute the chance to add data from the parent that has been typed in by the user since the last
   * invocation of notifyAttributeChange(), but is not yet a part of the document.
   *
   * @param  newAttribute  The attribute from which pending changes can be taken
   */
  public void merge(AbstractAttribute newAttribute) {
    if (newAttribute instanceof AbstractAttributeList) {
      AbstractAttributeList newList = (AbstractAttributeList)newAttribute;
      // After this, both attributes refer to the same list object; it is not copied.
      setAttributeList(newList.getAttributeList());
    }
  }

  /**
   * Method getNextId.
   *
   * @return   int
   */
  public int getNextId() {
    int id;
    synchronized (attributeList) {
      id = 1;
      if (attributeList.size() > 0) {
        // The last entry must be a StyleRunSubAttribute or the cast throws. Its id plus one is the
        // result, so a last saId of 7 gives 8, and an empty list gives 1.
        StyleRunSubAttribute sa = (StyleRunSubAttribute)attributeList.get(
          attributeList.size()
          - 1);

        id = sa.getSaId() + 1;
      }
    }

    return id;
  }

  /**
   * Method setAttribute.
   *
   * @param  newAttribute
   */
  public abstract void setAttribute(AbstractSubAttribute newAttribute);

  // creates the sub attribute objects for the entries read into the list
  public abstract AbstractSubAttribute attributeFactory();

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

    super.streamToObject(istr);
    int size = WBUtils.readInt(istr, "attributeList size");
    // A size of zero or less leaves the current entries untouched.
    if (size > 0) {
      AbstractSubAttribute sa;
      // The visible change is signalled before clearing, and the attribute change after refilling.
      // That notice fires because super.streamToObject set the change flag.
      notifyVisibleChange();
      attributeList.clear();
      for (int i = 0; i < size; i++) {
        sa = attributeFactory();
        sa.streamToObject(istr);
        attributeList.add(sa);
      }
      notifyAttributeChange();
    }

    return null;
  }

  /**
   * Describe <code>streamToString</code> method here.
   *
   * @param  istr  a <code>WBInputStream</code> value
   *
   * @return       a <code>String</code> value
   */
  public String streamToString(WBInputStream istr) {

    try {
      // This consumes the size from the stream without reading any of the entries.
      int size = WBUtils.readInt(istr, "attributeList size");
      return getName() + ": Size=" + size;
    } catch (IOException ioe) {
      return getName() + " IOException: " + ioe.getMessage();
    }
  }

  /**
   * Method objectToStream.
   *
   * @param  ostr
   */
  public void objectToStream(WBOutputStream ostr) throws Exception {

    // The superclass call clears the change flag. The count is written before the entries, which
    // matches the order streamToObject reads them in.
    super.objectToStream(ostr);
    Object[] attributes = attributeList.toArray();
    int size = attributes.length;
    ostr.writeInt(size);
    if (size > 0) {
      for (int i = 0; i < size; i++) {
        ((AbstractSubAttribute)attributes[i]).objectToStream(ostr);
      }
    }
  }

  /**
   * Reads the list entries from an XML element.
   *
   * @param   element   source element
   * @param   progress
   *
   * @return   null
   *
   * @exception Exception on read errors
   */
  public RegisteredTemplate
    elementToObject(WBElement element, ProgressUpdate progress)
      throws Exception {
    RegisteredTemplate newContainerAttribute = null;

    List children = element.getChildren();

    // With no child elements the current list is kept. The "size" attribute is not read; the
    // entries are counted from the children.
    if (children.size() > 0) {
      AbstractSubAttribute sa;
      notifyVisibleChange();
      attributeList.clear();
      Iterator it = children.iterator();
      WBElement tf;
      while (it.hasNext()) {
        tf = (WBElement)it.next();
        sa = attributeFactory();
        sa.elementToObject(tf, progress);
        attributeList.add(sa);
      }
      notifyAttributeChange();
    }
    return newContainerAttribute;
  }

  /**
   * Writes the list entries into a new element added to the parent.
   *
   * @param   parent    element to add to
   * @param   progress
   *
   * @return   null
   *
   * @exception Exception on write errors
   */
  public WBElement objectToElement(
    WBElement parent,
    ProgressUpdate progress)
    throws Exception {

    WBElement tf = new WBElement(getName());
    Object[] attributes = attributeList.toArray();
    int size = attributes.length;

    tf.setAttribute(new Attribute("size", Integer.toString(size)));

    if (size > 0) {
      for (int i = 0; i < size; i++) {
        ((AbstractSubAttribute)attributes[i]).objectToElement(
          tf,
          progress);
      }
    }

    // The new element is attached to the parent, and null is returned, not the element.
    parent.addContent(tf);
    return null;
  }

  /**
   * Lists the name and each entry on its own line.
   *
   * @return   text form
   */
  public String toString() {
    String output = getName();
    AbstractSubAttribute sa;

    Iterator it = attributeList.iterator();
    while (it.hasNext()) {
      sa = (AbstractSubAttribute)it.next();
      output += ("\n" + sa.toString());
    }
    return output;
  }
}

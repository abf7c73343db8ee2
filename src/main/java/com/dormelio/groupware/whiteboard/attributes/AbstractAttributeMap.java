package com.dormelio.groupware.whiteboard.attributes;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.subattributes.AbstractSubAttribute;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.xml.WBElement;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Attribute;

/**
 * Superclass used by all map type attribute. In general these attribute handle the list formatting functions for
 * canvas item objects.
 */
public abstract class AbstractAttributeMap extends AbstractAttribute {

  //~ Instance fields --------------------------------------------------------------------------------------------------

  private static final String toolName = "ATTRIBUTELIST";
  /**
   * The same sub attributes are indexed twice: here by attributeKeyFactory's key, and in
   * attributeIdMap by saId. Both maps must be kept in step.
   */
  protected Map attributeMap = new HashMap();
  private Map attributeIdMap = new HashMap();

  //~ Constructors -----------------------------------------------------------------------------------------------------

  /**
   * Creates a new AbstractAttributeMap object.
   *
   * @param   context  reference to local data object
   */
  public AbstractAttributeMap(WhiteboardContext context) {
    // Without a name, the registered name "ATTRIBUTELIST" is used, the same one
    // AbstractAttributeList uses.
    this(context, toolName);
  }

  /**
   * Creates a new AbstractAttributeMap object.
   *
   * @param   context  reference to local data object
   * @param   toolName object name
   */
  public AbstractAttributeMap(WhiteboardContext context, String toolName) {
    super(context, toolName);
  }

  //~ Methods ----------------------------------------------------------------------------------------------------------

  /**
   * Method getAttributeMap.
   *
   * @return   Map
   */
  public Map getAttributeMap() {
    return attributeMap;
  }

  /**
   * Method getAttributeIdMap.
   *
   * @return   Map
   */
  public Map getAttributeIdMap() {
    return attributeIdMap;
  }

  /**
   * Method setAttributeMap.
   *
   * @param  attributeMap
   */
  public void setAttributeMap(Map attributeMap) {
    this.attributeMap = attributeMap;
  }

  /**
   * Method setAttributeIdMap.
   *
   * @param  attributeIdMap
   */
  public void setAttributeIdMap(Map attributeIdMap) {
    this.attributeIdMap = attributeIdMap;
  }

  /**
   * Copies this attribute along with its maps.
   *
   * @return                             the copy
   * @exception  CloneNotSupportedException  if cloning is not supported
   */
  public Object clone() throws CloneNotSupportedException {
    AbstractAttributeMap attribute = (AbstractAttributeMap)super.clone();
    // The copy gets new maps that hold the same sub attribute objects.
    attribute.attributeMap = new HashMap();
    attribute.attributeMap.putAll(attributeMap);

    //create a new attributeId map and populate it from this attribute's id map
    attribute.attributeIdMap = new HashMap();
    attribute.attributeIdMap.putAll(attributeIdMap);
    return attribute;
  }

  /**
   * Give the attribute the chance to add data from the parent that has been typed in by the user since the last
   * invocation of notifyAttributeChange(), but is not yet a part of the document.
   *
   * @param  newAttribute  The attribute from which pending changes can be taken
   */
  public void merge(AbstractAttribute newAttribute) {
    if (newAttribute instanceof AbstractAttributeMap) {
      AbstractAttributeMap newMap = (AbstractAttributeMap)newAttribute;
      // Both maps are shared with newAttribute, not copied, so later changes on either side affect
      // both.
      setAttributeMap(newMap.getAttributeMap());
      setAttributeIdMap(newMap.getAttributeIdMap());
    }
  }

  /**
   * Method getNextId.
   *
   * @return   int
   */
  public int getNextId() {
    int id;

    synchronized (attributeIdMap) {
      Object[] keys = attributeIdMap.keySet().toArray();
      // The result is one more than the largest id, and an empty map gives 1.
      id = 1;
      for (int i = 0; i < keys.length; i++) {
        id = Math.max(id, ((Integer)keys[i]).intValue() + 1);
      }
    }

    return id;
  }

  /**
   * Method setAttribute.
   *
   * @param  newAttribute
   */
  public abstract void setAttribute(Object newAttribute);

  /**
   * Method getAttribute.
   *
   * @param   inRange  lookup key
   *
   * @return   AbstractSubAttribute
   */
  public abstract AbstractSubAttribute getAttribute(Object inRange);

  // creates the sub attribute objects for the entries read into the map
  public abstract AbstractSubAttribute attributeFactory();

  public abstract Object attributeKeyFactory(AbstractSubAttribute sa);

  /**
   * Looks up a sub attribute by its id.
   *
   * @param   offset  sub attribute id
   *
   * @return   AbstractSubAttribute
   */
  public AbstractSubAttribute getAttributeById(int offset) {

    // Null is returned when no entry has this id.
    return (AbstractSubAttribute)(attributeIdMap.get(new Integer(offset)));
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

    super.streamToObject(istr);
    int size = WBUtils.readInt(istr, "attributeMap size");
    // A size of zero or less leaves both maps untouched.
    if (size > 0) {
      AbstractSubAttribute sa;
      Object key;
      notifyVisibleChange();
      attributeMap.clear();
      attributeIdMap.clear();

      for (int i =
        0; i < size; i++) {
        sa = attributeFactory();
        sa.streamToObject(istr);
        key = attributeKeyFactory(sa);
        // If two entries have the same key or saId, the later one replaces the earlier one, so a
        // map can end up smaller than the size that was read.
        attributeMap.put(key, sa);
        attributeIdMap.put(new Integer(sa.getSaId()), sa);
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
      // Only the size is consumed; the entries are left in the stream.
      int size = WBUtils.readInt(istr, "attributeMap size");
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

    super.objectToStream(ostr);
    // Only attributeMap is written, in HashMap iteration order. The reader rebuilds attributeIdMap
    // from each entry's saId.
    Object[] attributes = attributeMap.values().toArray();
    int size = attributes.length;
    ostr.writeInt(size);
    if (size > 0) {
      for (int i =
        0; i < size; i++) {
        ((AbstractSubAttribute)attributes[i]).objectToStream(ostr);
      }
    }
  }

  /**
   * Reads the map entries from an XML element.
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

    List styleRuns = element.getChildren();

    // With no child elements both maps are kept. The "size" attribute is not read; the entries
    // come from the children.
    if (styleRuns.size() > 0) {
      AbstractSubAttribute sa;
      Object key;
      notifyVisibleChange();
      attributeMap.clear();
      attributeIdMap.clear();

      Iterator it = styleRuns.iterator();
      WBElement tf;

      while (it.hasNext()) {
        tf = (WBElement)it.next();
        sa = attributeFactory();
        sa.elementToObject(tf, progress);
        key = attributeKeyFactory(sa);
        attributeMap.put(key, sa);
        attributeIdMap.put(new Integer(sa.getSaId()), sa);
      }

      notifyAttributeChange();
    }

    return newContainerAttribute;
  }

  /**
   * Writes the map entries into a new element added to the parent.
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
    // As with the stream, the entry order follows HashMap iteration, not insertion.
    Object[] attributes = attributeMap.values().toArray();
    int size = attributes.length;

    tf.setAttribute(new Attribute("size", Integer.toString(size)));

    if (size > 0) {
      for (int i =
        0; i < size; i++) {
        ((AbstractSubAttribute)attributes[i]).objectToElement(
          tf,
          progress);
      }
    }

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

    Iterator it = attributeMap.values().iterator();
    while (it.hasNext()) {
      sa = (AbstractSubAttribute)it.next();
      output +=
        ("\n"
        + sa.toString());
    }
    return output;
  }
}

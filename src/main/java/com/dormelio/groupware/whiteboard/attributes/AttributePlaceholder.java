package com.dormelio.groupware.whiteboard.attributes;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.xml.WBElement;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * This class is used to bring in data where no attribute has been programmed to process it. This will be invoked here
 * if there is a missing attribute name in the attribute factory.
 */
public class AttributePlaceholder extends AbstractAttribute
    implements Cloneable {

  //~ Constructors -----------------------------------------------------------------------------------------------------

  /**
   * Creates a new AttributePlaceholder object.
   */
  public AttributePlaceholder() {
    // A placeholder made this way has no context.
    this(null, "AttributePlaceholder");
  }

  /**
   * Creates a new AttributePlaceholder object.
   *
   * @param   context  reference to local data object
   */
  public AttributePlaceholder(WhiteboardContext context) {
    this(context, "AttributePlaceholder");
  }

  /**
   * Creates a new AttributePlaceholder object.
   *
   * @param   context  reference to local data object
   * @param   myName   the RegisteredTemplate name
   */
  public AttributePlaceholder(WhiteboardContext context, String myName) {
    super(context, myName);
  }

  /**
   * Creates a new AttributePlaceholder object; the element is ignored.
   *
   * @param   context  reference to local data object
   * @param   element  source element
   * @param   update   progress listener
   */
  public AttributePlaceholder(
    WhiteboardContext context,
    WBElement element,
    ProgressUpdate update) {
    // The element is not read, so none of its content is kept.
    this(context);
  }

  /**
   * Creates a new AttributePlaceholder object; the stream is ignored.
   *
   * @param   context  reference to local data object
   * @param   istr     source stream
   */
  public AttributePlaceholder(WhiteboardContext context, DataInputStream istr) {
    // The stream is not read; no bytes are consumed here.
    this(context);
  }

  //~ Methods ----------------------------------------------------------------------------------------------------------

  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  /**
   * flag to determine if this container attribute will be written to the stream with a header - should only be true if
   * this is actually something that should be written that would otherwise be NULL
   */
  public boolean usesHeader() {
    // Placeholders always ask for a header when written, unlike the false default.
    return true;
  }

  /**
   * Give the attribute the chance to add data from the parent that has been typed in by the user since the last
   * invocation of notifyAttributeChange(), but is not yet a part of the document.
   *
   * @param  newAttribute  The attribute from which pending changes can be taken
   */
  public void merge(AbstractAttribute newAttribute) {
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
    // Only the originator and the change flag are read. Nothing more of the payload is consumed.
    super.streamToObject(istr);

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

    // The stream is not read.
    return getName();
  }

  /**
   * Method objectToStream.
   *
   * @param  ostr
   */
  public void objectToStream(WBOutputStream ostr) throws Exception {
    // Nothing beyond the superclass output is written, and that call clears the change flag.
    super.objectToStream(ostr);
  }

  /**
   * Not supported for placeholders.
   *
   * @param   parent    source element
   * @param   progress  progress listener
   *
   * @return   never returns
   *
   * @exception Exception always
   */
  public RegisteredTemplate elementToObject(
    WBElement parent,
    ProgressUpdate progress)
    throws Exception {

    // Placeholders cannot be built from XML; this always throws.
    throw new IOException(
      "ElementToObject of AttributePlaceholder: "
      + getName());
  }

  /**
   * Not supported for placeholders.
   *
   * @param   parent    element to add to
   * @param   progress  progress listener
   *
   * @return   never returns
   *
   * @exception Exception always
   */
  public WBElement objectToElement(
    WBElement parent,
    ProgressUpdate progress)
    throws Exception {

    // Placeholders cannot be written to XML either; this always throws.
    throw new IOException(
      "ObjectToElement of AttributePlaceholder: "
      + getName());
  }

  /**
   * Describes this attribute and marks it as a placeholder.
   *
   * @return   text form
   */
  public String toString() {
    return super.toString()
        + " (placeholder)";
  }
}

package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.interfaces.NeedContext;
import com.dormelio.groupware.whiteboard.interfaces.StreamableObject;
import com.dormelio.util.Debug;

/**
 * Superclass for all Whiteboard objects which are derived from well-known templates, and from which new instances can be made.
 */
public abstract class RegisteredTemplate implements Cloneable, NeedContext, StreamableObject {
   /**
    * The originator before any is set. setOriginator() with no usable context stores null, not
    * this value.
    */
   public static final Short NULL_ORIGINATOR = new Short((short)-32767);
   public static final Short BROADCAST_ADDRESS = new Short((short)-2);

   Short originator = NULL_ORIGINATOR;
    /** reference to the real template.  If this is null, then this is the real one */
   protected RegisteredTemplate template = null;
    /** registry id of template */
   protected Short  templateId = null;
    /** name of template */
   protected String templateName = null;
    /** context is needed at various places */
   protected WhiteboardContext context = null;

   /**
    * superclass clone method for RegisteredTemplate. <p>
    *
    * @return clone of RegisteredTemplate
    */
   public Object clone() throws CloneNotSupportedException {
      // The copy is shallow, so template and context are shared. The clone takes this client's id
      // as its originator, not the source's.
      RegisteredTemplate newTemplate = (RegisteredTemplate)super.clone();

      newTemplate.setOriginator();

      return newTemplate;
   }

   /**
    * set all template resources to null. <p>
    */
   public void delete() {
      templateId = null;
      templateName = null;
      template = null;
   }

   public Short getOriginator() {
      return originator;
   }

   /**
    * set up the originator, using the WhiteboardContext.
    */
   public void setOriginator() {
      // Uses the IDProcessor's id only when a client list exists; otherwise the originator becomes
      // null.
      if ((this.context != null) && (this.context.getClientList() != null)) {
         setOriginator(this.context.getIDProcessor().getMyId());
      } else {
         setOriginator(null);
      }
   }

   /**
    * set up the originator. <p>
    *
    * @param id id of the originating client.
    */
   public void setOriginator(Short id) {
      originator = id;
   }

   /**
    * get name of this Object. <p>
    *
    * @return Registry Name of Object
    */
   public String getName() {
      // A derived object always answers with its template's name and id, because setTemplate
      // clears the local copies.
      return (template == null) ? templateName : template.getName();
   }

   /**
    * set name of this Object. <p>
    *
    * @throws RuntimeException this can only be called on the actual template this object is derived from.
    */
   public void setName(String name)
               throws RuntimeException {
      if (template != null) {
         throw new RuntimeException("Attempt to set name of derived RegisteredTemplate: " + template + " to: " + name);
      }

      // Names are stored lower-cased. A null name throws NullPointerException.
      templateName = name.toLowerCase();
   }

   /**
    * get registry id of this Object. <p>
    *
    * @return Registry ID of this object.
    */
   public Short getRegisteredID() {
      return (template == null) ? templateId : template.getRegisteredID();
   }

   /**
    * set registry id of this Object. <p>
    *
    * @throws RuntimeException this can only be called on the actual template this object is derived from.
    */
   public void setRegisteredID(Short id)
                        throws RuntimeException {
      if (template != null) {
         throw new RuntimeException("Attempt to set id of derived RegisteredTemplate: " + template + " to: " + id);
      }

      templateId = id;
   }

   /**
    * get the active template for this Object. <p>
    *
    * @return active template for this object, or null if none.
    */
   public RegisteredTemplate getTemplate() {
      return template;
   }

   /**
    * set new template for this Object. <p>
    *
    * @param newTemplate replacement template.
    */
   public void setTemplate(RegisteredTemplate newTemplate) {
      // Passing null also clears the local name and id, leaving no name or id until they are set
      // again.
      template = newTemplate;
      templateName = null;
      templateId = null;
   }

   /**
    * set new template for this Object, based on registry. <p>
    */
   public void setTemplate(WhiteboardContext client) {
      // Binds only while no template is set, and keeps any context already present. A registry hit
      // on this object itself is ignored, so getName never delegates to itself.
      if ((template == null) && (client != null)) {
         if (context == null) {
            context = client;
         }

         RegisteredTemplate theTemplate = client.getTemplateRegistry()
                                                    .getTemplate(getName());

         if ((theTemplate != null) && (theTemplate != this)) {
            template = theTemplate;
         }
      }
   }

   /**
    * most WBObjects can be factoried. <p>
    *
    * @return true.
    */
   public boolean canFactoryFromName() {
      return true;
   }

   public WhiteboardContext getContext() {
      return context;
   }

   /**
    * set the context into a WBObject.
    */
   public void setContext(WhiteboardContext client) {
      // Unlike setTemplate(WhiteboardContext), this always replaces the context, even with null.
      context = client;

      if ((template == null) && (client != null)) {
         RegisteredTemplate theTemplate = context.getTemplateRegistry()
                                                     .getTemplate(getName());

         if ((theTemplate != null) && (theTemplate != this)) {
            template = theTemplate;
         }
      }
   }

   /**
    * take the originator from the stream. <p>
    *
    * @param str open WBInputStream.
    *
    * @return this object.
    */
   public RegisteredTemplate streamToObject(WBInputStream str)
                                     throws Exception {
      setOriginator(str.getOriginatorId());

      return this;
   }

   /**
    * For Debug output. <p>
    *
    * @return String with ID of the WBNode.
    */
   public String streamToString(WBInputStream str) {
      return "RegisteredID=" + getRegisteredID().longValue();
   }

   /**
    * write the ID of this object to the stream. <p>
    *
    * @param str open WBOutputStream.
    */
   public void objectToStream(WBOutputStream str)
                       throws Exception {
      // A null registered id is logged and then thrown to the caller, and nothing is written for
      // this object.
      try {
         str.writeShort(getRegisteredID().shortValue());
      } catch (Exception ex) {
         Debug.exception(this, "objectToStream", ex, true);
         throw ex;
      }
   }

   /**
    * check for errors in the WBObject. <p>
    *
    * @return true if no errors were found.
    */
   public boolean validate() {
      // Every check runs even after one fails, so all problems get logged. A derived object passes
      // the id and name checks through its template.
      boolean valid = true;

      if (context == null) {
         Validator.log(getClass().getName() + ": has a null WhiteboardContext.");
         valid =
            Validator.setValid(valid,false);
      }

      if ((template == null) && (templateId == null)) {
         Validator.log(getClass().getName() + ": has a null template reference and a null templateId.");
         valid = Validator.setValid(valid,false);
      }

      if ((template == null) && (templateName == null)) {
         Validator.log(getClass().getName() + ": has a null template reference and a null templateName.");
         valid = Validator.setValid(valid,false);
      }

      return valid;
   }
}

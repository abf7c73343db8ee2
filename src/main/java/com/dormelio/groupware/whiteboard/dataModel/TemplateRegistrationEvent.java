package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.comm.AbstractCommContainer;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.util.Debug;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 *  Represents a request to add or delete a RegisteredTemplate from the system.
 *
 */
public class TemplateRegistrationEvent extends AbstractCommContainer {
    private ArrayList registrations = new ArrayList();


    public TemplateRegistrationEvent(WhiteboardContext ctx) {
        super(ctx, "Empty TemplateRegistrationEvent");
    }


    /**
     *  Creates a TemplateRegistrationEvent
     *
     * @param ctx  context
     * @param add  Boolean true=add template, false=delete
     * @param registeredTemplateName Name of template to be registered
     * @param id id to be associated with template, or null (sent as 0)
     * @param obj    Actual template object being registered; its class
     * name is written to the stream.
     */
    public TemplateRegistrationEvent(WhiteboardContext ctx, boolean add,
            String registeredTemplateName,
            Short id,
            RegisteredTemplate obj) {
        super(ctx, "_TemplateRegistrationEvent");
        registrations.add(new RegistrationContainer(add, registeredTemplateName, id, obj));
    }

    /**
     *  Add a registration to be managed by this event.
     */
    public void add(boolean add, String regName, Short id, RegisteredTemplate obj) {
        registrations.add(new RegistrationContainer(add, regName, id, obj));
    }


    /**
     * Reads the registrations from the stream and loads or removes the
     * templates in the registry
     * @param in the stream from which to reconstruct this object
     * @return always null
     */
    public RegisteredTemplate streamToObject(WBInputStream in) throws Exception {
        short id = 0;
        String regTempName = null;
        String regClassName = null;
        boolean add = false;
        try {
            super.streamToObject(in);
            while (in.available() > 0) {
                id = WBUtils.readShort(in, "Temp reg ID");
                regTempName = WBUtils.readUTF(in, "Temp reg name");
                regClassName = WBUtils.readUTF(in, "Temp reg classname");
                add = WBUtils.readBoolean(in, "Temp reg added");
                if (add) {
                    context.getTemplateRegistry().loadTemplate(id, regTempName, regClassName);
                } else {
                    context.getTemplateRegistry().removeTemplate(regTempName);
                }
            }
       } catch (IOException exception) {
           Debug.exception(this, "streamToObject", exception,
                   true, "Id: " + id + ", Name: " +
                   regTempName + ", Class: " +
                   regClassName + ", Added: " + add);
       }
        return null;
    }


    /**
     * Outputs this TemplateRegistrationEvent to the stream
     * @param out the stream to which this object is added
     */
    public void objectToStream(WBOutputStream out) throws Exception {
        RegistrationContainer rc = null;
        try {
            super.objectToStream(out);
            Iterator iter = registrations.iterator();
            while (iter.hasNext()) {
                rc = (RegistrationContainer) iter.next();
                if (rc.id != null) {
                    out.writeShort(rc.id.shortValue());
                } else {
                    out.writeShort(0);
                }
                out.writeUTF(rc.registeredTemplateName);
                out.writeUTF(rc.getClassName());
                out.writeBoolean(rc.added);
            }
        } catch (IOException exception) {
            if (rc == null) {
                Debug.exception(this, "objectToStream", exception,
                                true, "Null rc");
                return;
            }
            Debug.exception(this, "objectToStream", exception,
                            true, "Id: " + rc.id + ", Name: " +
                            rc.registeredTemplateName + ", Class: " +
                            rc.getClassName() + ", Added: " + rc.added);
        }
    }


    /**
     * Returns a String representing the typed objects in the stream, so
     * it may not be identical to what objectToStream puts into the stream;
     * changes made in this method should be reflected in its companion method,
     * objectToStream
     * @param in the stream from which to build a String representation
     *
     * @return a String representation of the data in the stream
     */
    public String streamToString(WBInputStream in) {
        StringBuffer buf = new StringBuffer(super.streamToString(in));
        try {
            while (in.available() > 0) {
                short id = WBUtils.readShort(in, "Temp reg string id");
                String regTempName = WBUtils.readUTF(in, "Temp reg string name");
                String regClassName = WBUtils.readUTF(in, "Temp reg string classname");
                boolean add = WBUtils.readBoolean(in, "Temp reg string added");
                buf.append("TemplateRegistrationEvent: ");
                if (add) {
                    buf.append("add");
                } else {
                    buf.append("remove");
                }
                buf.append(" Template: " + regTempName +
                        ", from class: " + regClassName + " (ID=" + id + ")");
                if (in.available() > 0) {
                    buf.append("\n");
                }
            }
        } catch (Exception ex) {
            Debug.exception(this, "streamToString", ex, true);
            buf.append("\n  Exception: " + ex.getMessage());
        }
        return buf.toString();
    }

    public class RegistrationContainer {
        public boolean added;
        public String registeredTemplateName;
        public Short id;
        public RegisteredTemplate template;

        public RegistrationContainer(boolean add, String regName, Short regId, RegisteredTemplate obj)  {
            added = add;
            registeredTemplateName = regName;
            id = regId;
            template = obj;
        }

        public String getClassName() {
            return template.getClass().getName();
        }
    }
}

/*
 * Batches changed attributes of one whiteboard object into a single message and applies such
 * messages on receipt. addAttribute collects attributes that must share one parent, counting
 * repeat adds instead of storing them. objectToStream writes the header, the entry count, that
 * count of repeats and the target uid, then each attribute's id, value and modifier.
 * streamToObject finds the target by uid, raises its revision by the repeat count, and updates and
 * announces each named attribute. The attribute set is guarded by locking on the set itself.
 */
package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.AbstractAttribute;
import com.dormelio.groupware.whiteboard.comm.AbstractCommContainer;
import com.dormelio.groupware.whiteboard.dataModel.ObjectUID;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.interfaces.AttributeList;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.util.Debug;

import java.util.HashSet;
import java.util.Iterator;

public class AttributeChange extends AbstractCommContainer {
    /**
     * Created lazily on the first add and set back to null when the last attribute is removed, so
     * null and empty both count as empty.
     */
    private HashSet attributes = null;
    /**
     * This uid, not the parent's own id, is written to the stream, and the receiver finds the
     * target object by it.
     */
    private Long toolUID;
    /**
     * Shared parent of all collected attributes; the first add fixes it, and removeAttribute does
     * not clear it.
     */
    private WBNode parent = null;
    /**
     * Counts repeat adds of an attribute already in the set. For example, adding the same
     * attribute three times leaves one entry and a mergeCount of 2. The receiver then raises the
     * node's revision by 2, say from 5 to 7.
     */
    private short mergeCount = 0;

    public AttributeChange(WhiteboardContext context) {
        this(context, (Long) null);
    }

    public AttributeChange(WhiteboardContext context, Long toolUID) {
        super(context, "_AttributeChange");
        this.toolUID = toolUID;
    }

    /**
     * Applies the stream at once; exceptions are logged, not thrown.
     */
    public AttributeChange(WhiteboardContext context, WBInputStream istr) {
        this(context);
        try {
            streamToObject(istr);
        } catch (Exception e) {
            Debug.exception(this, "streamToObject constructor", e, true);
        }
    }

    public void addAttribute(AbstractAttribute attribute) {
        if (this.attributes == null) {
            this.attributes = new HashSet();
        }
        synchronized (this.attributes) {
            if (!this.attributes.contains(attribute)) {
                this.attributes.add(attribute);
            } else {
                this.mergeCount = (short) (this.mergeCount + 1);
            }
            if (this.parent == null) {
                this.parent = attribute.getParent();
            } else if (this.parent != attribute.getParent()) {
                throw new RuntimeException("Attributechange: attributes with different parents.");
            }
        }
    }

    public boolean removeAttribute(AbstractAttribute attribute) {
        // Returns false without taking the lock when nothing is held.
        if (isEmpty()) {
            return false;
        }
        boolean removed;
        synchronized (this.attributes) {
            removed = this.attributes.remove(attribute);
            if (removed && this.attributes.isEmpty()) {
                this.attributes = null;
            }
        }
        return removed;
    }

    public boolean isEmpty() {
        return this.attributes == null || this.attributes.isEmpty();
    }

    public WBNode getParent() {
        return this.parent;
    }

    public Long getToolUID() {
        return this.toolUID;
    }

    public RegisteredTemplate streamToObject(WBInputStream istr) throws Exception {
        try {
            super.streamToObject(istr);
            // Read order: entry count as one byte, mergeCount as a short, the target uid, then for
            // each entry the attribute id, its value and the modifier's client id.
            byte entries = WBUtils.readByte(istr, "AttributeChange EntryCount");
            short mergeCount = WBUtils.readShort(istr, "AttributeChange mergeCount");
            Long objectUID = ObjectUID.objectUIDFromStream(istr);
            RegisteredTemplate uidObject = (RegisteredTemplate) this.context.getObjectManager().getObjectFromMap(objectUID);
            // Changes for a deleted node are dropped with an error, and the rest of the payload is
            // not read.
            if ((uidObject instanceof WBNode) && ((WBNode) uidObject).isDeleted()) {
                Debug.error(this, "streamToObject", "AttributeChange for deleted WBNode: " + uidObject);
                return null;
            }
            // The revision catches up by the number of duplicate changes folded into this message.
            if ((uidObject instanceof WBNode) && mergeCount > 0) {
                ((WBNode) uidObject).setRevision((short) (((WBNode) uidObject).getRevision() + mergeCount));
            }
            if (uidObject instanceof AttributeList) {
                // A selected tool is deselected before its attributes change.
                if (uidObject instanceof AbstractToolModel) {
                    if (((AbstractToolModel) uidObject).isSelected()) {
                        AbstractToolModel tool = (AbstractToolModel) uidObject;
                        tool.getScreenParent().deSelectTool(tool);
                    }
                }
                AttributeList attributeList = (AttributeList) uidObject;
                for (int entry = 0; entry < entries; entry++) {
                    Short attributeId = new Short(WBUtils.readShort(istr, "AttributeChange RegID"));
                    AbstractAttribute attribute = attributeList.getAttribute(attributeId);
                    if (attribute != null) {
                        // A visible attribute change on a tool triggers notifySizingChange before
                        // the new value is read.
                        if ((uidObject instanceof AbstractToolModel) && attribute.isVisible()) {
                            ((AbstractToolModel) uidObject).notifySizingChange();
                        }
                        attribute.streamToObject(istr);
                        Short modifiedById = new Short(WBUtils.readClientId(istr, "AttributeChange reads attribute modifiedById field"));
                        // Only clients keep the modifier id from the payload. Elsewhere it is
                        // replaced by the stream originator, so the recorded modifier is the
                        // sending client.
                        if (!this.context.isClient()) {
                            modifiedById = istr.getOriginatorId();
                        }
                        attribute.setModifiedById(modifiedById);
                        this.context.fireAttributeChange(attribute);
                    } else {
                        // An unknown attribute id stops decoding, because its payload length is
                        // unknown and later entries cannot be located.
                        return null;
                    }
                }
            } else if (!(objectUID == null || uidObject == null)) {
                Debug.error("AttributeChange streamin: Object: " + uidObject + " is not an AttributeList Object." + ", could not find objectUID: " + objectUID);
            }
        } catch (Exception ioe) {
            Debug.exception(this, "streamToObject", ioe, true);
        }
        return null;
    }

    public void objectToStream(WBOutputStream ostr) throws Exception {
        try {
            // With nothing to send, or with a detached, deleted or id-less parent, no bytes are
            // written at all, not even the header.
            if (this.parent == null || isEmpty()) {
                return;
            }
            if (this.parent.isDeleted() || this.parent.getParent() == null || this.parent.getObjectID() == null) {
                Debug.error(this, "objectToStream", "AttributeChange called to emit attributes for a deleted node: " + this.parent);
                return;
            }
            super.objectToStream(ostr);
            // The count is written as one byte, matching readByte on the receiving side.
            ostr.writeByte(this.attributes.size());
            ostr.writeShort(this.mergeCount);
            if (this.toolUID == null) {
                Thread.dumpStack();
            }
            ObjectUID.objectUIDToStream(this.toolUID, ostr);
            Iterator iter = this.attributes.iterator();
            while (iter.hasNext()) {
                AbstractAttribute attribute = (AbstractAttribute) iter.next();
                ostr.writeShort(attribute.getRegisteredID().shortValue());
                attribute.objectToStream(ostr);
                // For each attribute: registered id, value, then modifier id, the order
                // streamToObject reads them.
                ostr.writeShort(attribute.getModfiedById().shortValue());
            }
        } catch (Exception ioe) {
            // Write errors are logged, not thrown to the caller.
            Debug.exception(this, "objectToStream", ioe, true);
        }
    }

    public String streamToString(WBInputStream istr) {
        StringBuffer buf = new StringBuffer(super.streamToString(istr));
        try {
            byte entries = WBUtils.readByte(istr, "AttributeChange EntryCount");
            short mergeCount = WBUtils.readShort(istr, "AttributeChange mergeCount");
            Long objectUID = ObjectUID.objectUIDFromStream(istr);
            RegisteredTemplate uidObject = (RegisteredTemplate) this.context.getObjectManager().getObjectFromMap(objectUID);
            // Decodes for tracing only. It names attributes through the local object map, so the
            // target must already be mapped.
            if (uidObject instanceof AttributeList) {
                AttributeList attributeList = (AttributeList) uidObject;
                for (int entry = 0; entry < entries; entry++) {
                    Short attributeId = new Short(WBUtils.readShort(istr, "AttributeChange RegID"));
                    AbstractAttribute attribute = attributeList.getAttribute(attributeId);
                    buf.append("AttributeChange: " + uidObject.getName() + "." + attribute.getName() + ", mergeCount=" + mergeCount + "\n  ");
                    buf.append(attribute.streamToString(istr));
                    buf.append("\n  Modified by: " + WBUtils.readClientId(istr, "AttributeChange reads attribute modifiedById field"));
                }
            } else {
                Thread.dumpStack();
                Debug.error("AttributeChange streaminToString: Object: " + uidObject + " is not an AttributeList Object." + ", could not find objectUID: " + objectUID);
            }
        } catch (Exception ioe) {
            Debug.exception(this, "streamToString", ioe, true);
            buf.append("\n  Exception: " + ioe.getMessage());
        }
        return buf.toString();
    }

    public String toString() {
        AbstractAttribute attribute = null;
        StringBuffer buf = new StringBuffer();
        buf.append("AttributeChange for: " + getParent() + "\n");
        // Works on a local reference, since removeAttribute can set the field to null once the set
        // empties. The lock is on the same set object that addAttribute and removeAttribute lock.
        HashSet attrs = this.attributes;
        if (attrs != null) {
            synchronized (attrs) {
                Iterator iter = attrs.iterator();
                while (iter.hasNext()) {
                    try {
                        attribute = (AbstractAttribute) iter.next();
                        buf.append(attribute.toString() + "\n");
                    } catch (Exception ex) {
                        StringBuilder append = new StringBuilder().append("Exception processing: ");
                        String name = (attribute == null || attribute.getName() == null) ? " null attribute name" : attribute.getName();
                        buf.append(append.append(name).toString());
                        Thread.dumpStack();
                    }
                }
            }
        } else {
            buf.append("Null attributeList\n");
        }
        return buf.toString();
    }
}

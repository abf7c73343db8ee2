/*
 * Sends whole whiteboard objects to peers and inserts received ones into the local object map and
 * node tree. On the sending side, queued objects get a registered id from the template registry by
 * name. They are then written one after another after a single header. On the receiving side,
 * objects are rebuilt until the stream runs dry. Each rebuilt object is either put in the map and
 * linked under its parent, or merged into a node already mapped under the same id. Proxies and
 * parentless nodes in the map count as free slots.
 */
package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.comm.AbstractCommContainer;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.dataModel.WBNodeProxy;
import com.dormelio.groupware.whiteboard.interfaces.AttributeList;
import com.dormelio.groupware.whiteboard.interfaces.UniqueObjectID;
import com.dormelio.groupware.whiteboard.tools.BackgroundTool;
import com.dormelio.util.Debug;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

public class AddObject extends AbstractCommContainer {
    /**
     * Queued objects in insertion order; objectToStream writes them one after another after a
     * single header.
     */
    private ArrayList objects = new ArrayList();
    /**
     * Cached class used only as the logging source in linkObject; it is filled on the first
     * failure.
     */
    static Class addObjectClass;

    public AddObject(WhiteboardContext context) {
        super(context, "_AddObject");
    }

    public void add(RegisteredTemplate object) {
        if (object instanceof WBNodeProxy) {
            Thread.dumpStack();
        }
        // An object without a registered id takes the id of the registry template with the same
        // name, so the receiver's templateFactory can rebuild it. If there is no such template,
        // the error is only logged and the object is still queued.
        if (object.getRegisteredID() == null) {
            if (object instanceof BackgroundTool) {
                Thread.currentThread();
                Thread.dumpStack();
            }
            RegisteredTemplate rt = context.getTemplateRegistry().getTemplate(object.getName());
            if (rt != null) {
                object.setRegisteredID(rt.getRegisteredID());
            } else {
                Debug.error("AddObject: Cannot getTemplate for: " + object.getName());
            }
        }
        objects.add(object);
    }

    public RegisteredTemplate streamToObject(WBInputStream istr) throws Exception {
        try {
            super.streamToObject(istr);
            // Objects are not counted on the wire. The loop reads until no bytes remain, so each
            // object's streamToObject must consume exactly its own bytes.
            while (istr.available() > 0) {
                processStream(istr);
            }
        } catch (IOException ioe) {
            Debug.exception(this, "streamToObject", ioe, true);
        }
        return null;
    }

    public void processStream(WBInputStream istr) throws Exception {
        RegisteredTemplate template = recoverObject(istr, context);
        addObject(template, istr.getOriginatorId(), context);
    }

    public static RegisteredTemplate recoverObject(WBInputStream istr, WhiteboardContext context) throws Exception {
        RegisteredTemplate template = context.getTemplateRegistry().templateFactory(istr);
        // The originator is stamped on WBNodes so the rebuilt node records which client sent it.
        if (template instanceof WBNode) {
            ((WBNode) template).setOriginator(istr.getOriginatorId());
        }
        return template;
    }

    public static void recoverObjectString(WBInputStream istr, StringBuffer buf) {
        RegisteredTemplate rt = istr.getContext().getTemplateRegistry().templateLocator(istr);
        if (rt != null) {
            buf.append(rt.streamToString(istr));
        }
    }

    public static void addObject(RegisteredTemplate rt, Short originator, WhiteboardContext context) {
        Object oldNode = null;
        if (rt instanceof WBNode) {
            WBNode node = (WBNode) rt;
            try {
                oldNode = context.getObjectManager().getObjectFromMap(node.getObjectID());
                if (oldNode instanceof WBNode) {
                    WBNode oldWBNode = (WBNode) oldNode;
                    // A mapped node with no parent is treated as absent: it is deleted and the
                    // incoming node takes its slot.
                    if (oldWBNode.getParent() == null) {
                        Debug.message("addObject: Attempt of merge with unconnected node: " + oldNode);
                        oldWBNode.delete();
                        oldNode = null;
                    }
                }
            } catch (Exception e) {
            }
            // If the slot is absent or holds a proxy, the incoming node becomes the mapped object.
            // Replacing a proxy passes true to setObjectInMap, while a new entry uses the
            // one-argument form. Otherwise the existing node absorbs the incoming one through
            // merge and stays in the map.
            if (oldNode == null || (oldNode instanceof WBNodeProxy)) {
                if (oldNode != null) {
                    context.getObjectManager().setObjectInMap(node, node.getObjectID(), true);
                } else {
                    context.getObjectManager().setObjectInMap(node);
                }
                // Attribute-list entries that carry their own unique ids are mapped as well, so
                // they can be found by id like the node.
                if (node instanceof AttributeList) {
                    linkAttributeList(node, context);
                }
                linkObject(node, context, oldNode);
            } else {
                ((WBNode) oldNode).merge(node);
            }
            return;
        }
        // Only WBNodes can be added; any other template reaches this throw.
        throw new RuntimeException("Object to add does not implement UniqueObjectID: " + rt);
    }

    public void objectToStream(WBOutputStream ostr) throws Exception {
        // An empty message is refused before anything, including the header, is written.
        if (objects.size() == 0) {
            throw new Exception("AddObject with no object.");
        }
        Iterator itr = objects.iterator();
        super.objectToStream(ostr);
        while (itr.hasNext()) {
            // Each queued object must be a WBNode at this point, although add accepts any
            // RegisteredTemplate.
            WBNode rt = (WBNode) itr.next();
            rt.objectToStream(ostr);
        }
    }

    private static void linkObject(RegisteredTemplate rt, WhiteboardContext context, Object oldNode) {
        try {
            // Screen roots have no parent node. They join the data model as screen groups and then
            // process their deferred proxies.
            if (rt instanceof ScreenRoot) {
                context.getDataModel().addScreenGroup((ScreenRoot) rt);
                ((ScreenRoot) rt).processDeferredProxies();
            } else if (rt instanceof WBNode) {
                WBNode tObj = (WBNode) rt;
                WBNode parent = (WBNode) context.getObjectManager().getObjectFromMap(tObj.getParentUID());
                // The parent link is cleared before parent.add, which receives the replaced proxy,
                // or null, as its second argument.
                tObj.setParent(null);
                // If the parent uid is not mapped, the node cannot be placed, so it is removed
                // from the object map and deleted.
                if (parent == null) {
                    context.getObjectManager().removeObject(tObj);
                    tObj.delete();
                } else {
                    parent.add(tObj, oldNode);
                }
            }
        } catch (Exception ex) {
            // Failures are logged against the AddObject class, loaded by name on first use and
            // cached; exceptions are not passed on.
            Class cls;
            Class cls2 = addObjectClass;
            if (cls2 == null) {
                cls = loadClass("com.dormelio.groupware.whiteboard.conference.AddObject");
                addObjectClass = cls;
            } else {
                cls = cls2;
            }
            Debug.exception(cls, "linkObject", ex, false, WBUtils.objectName(rt));
        }
    }

    private static void linkAttributeList(AttributeList pObj, WhiteboardContext context) {
        ListIterator iter = pObj.getAttributeList().listIterator();
        while (iter.hasNext()) {
            Object obj = iter.next();
            if (obj instanceof UniqueObjectID) {
                context.getObjectManager().setObjectInMap((UniqueObjectID) obj);
            }
        }
    }

    public String streamToString(WBInputStream istr) {
        StringBuffer buf = new StringBuffer(super.streamToString(istr));
        try {
            while (istr.available() > 0) {
                RegisteredTemplate rt = this.context.getTemplateRegistry().templateLocator(istr);
                if (rt == null) {
                    // A null locator result means the remaining bytes cannot be parsed. The
                    // partial text is returned with the count of bytes left, for example
                    // "Out-of-sync with 12 bytes left after: ...".
                    return "Out-of-sync with " + istr.available() + " bytes left after: " + buf.toString();
                }
                buf.append(rt.streamToString(istr));
            }
        } catch (IOException ioe) {
            Debug.exception(this, "streamToString", ioe, true);
            buf.append("\n  Exception: " + ioe.getMessage());
        }
        return buf.toString();
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, an unchecked Error, so callers need
     * no checked handling.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}

/*
 * Carries a list of whiteboard node UIDs together with each node's index under its parent, and
 * reorders the receiving side's nodes to match. add collects UIDs, and objectToStream looks each
 * node up and writes a count followed by UID/index pairs. streamToObject resolves each UID, groups
 * the nodes whose index differs by parent, and re-inserts them in ascending target index. While
 * doing so it marks the server as originator and keeps tool selection and z-order.
 */
package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.comm.AbstractCommContainer;
import com.dormelio.groupware.whiteboard.dataModel.ObjectUID;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.util.Debug;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class ProxyReceipt
        extends AbstractCommContainer
{
    private static final String PROXY_RECEIPT = "_ProxyReceipt";

    private static final boolean DEBUG = false;

    /**
     * UIDs in the order add was called; objectToStream writes them in that order and resolves
     * their indices only at write time.
     */
    private LinkedList uidList = new LinkedList();

    public ProxyReceipt(WhiteboardContext context)
    {
        super(context, PROXY_RECEIPT);
    }

    /**
     * Builds and immediately applies a received receipt; a failure while reading is logged, not
     * thrown.
     */
    public ProxyReceipt(WhiteboardContext context, WBInputStream istr)
    {
        this(context);
        try {
            streamToObject(istr);
        } catch (Exception e) {
            Debug.exception(this, "ProxyReceipt", e, true);
        }
    }

    public void add(WBNode node)
    {
        // Stores only the UID; the node's index is read later, when the receipt is written.
        uidList.add(node.getObjectID());
    }

    /** @see com.dormelio.groupware.whiteboard.comm.AbstractCommContainer#objectToStream(WBOutputStream)
     */
    public void objectToStream(WBOutputStream ostr)
            throws Exception
    {
        super.objectToStream(ostr);
        ostr.writeShort(uidList.size());
        Iterator iter = uidList.iterator();
        while (iter.hasNext()) {
            Long uid = (Long) iter.next();
            // A UID whose node cannot be resolved or indexed is written as a null UID with index
            // -1, so the number of pairs still matches the count written above.
            try {
                WBNode node = (WBNode) context.getObjectManager().getObjectFromMap(uid);
                int index = node.getIndex();
                ObjectUID.objectUIDToStream(uid, ostr);
                ostr.writeShort(index);
            } catch (Exception e) {
                ObjectUID.objectUIDToStream(null, ostr);
                ostr.writeShort(-1);
            }
        }
    }

    /**
     * A node paired with the index it should take, ordered by that index so a parent's entries can
     * be applied lowest first.
     */
    class NodeEntry
            implements Comparable
    {
        WBNode node;
        short index;

        public NodeEntry(WBNode node, short index)
        {
            this.node = node;
            this.index = index;
        }

        public int compareTo(Object o)
        {
            // The difference of two shorts always fits in an int, so this subtraction never
            // overflows.
            return index - ((NodeEntry) o).index;
        }

        public String toString()
        {
            return "Node: " + node + ", index: " + index;
        }
    }


    /** @see com.dormelio.groupware.whiteboard.comm.AbstractCommContainer#streamToObject(WBInputStream)
     */
    public RegisteredTemplate streamToObject(WBInputStream istr)
            throws Exception
    {
        // Maps each parent node to the entries for its children that need moving, so each parent's
        // moves are sorted and applied together.
        HashMap parents = new HashMap();
        super.streamToObject(istr);
        short uidCount = WBUtils.readShort(istr, "ProxyReceipt reads uid count");
        for (int i = 0; i < uidCount; i++) {
            Long uid = ObjectUID.objectUIDFromStream(istr);
            short index = WBUtils.readShort(istr, "ProxyReceipt reads node index");
            try {
                WBNode node = (WBNode) context.getObjectManager().getObjectFromMap(uid);
                // Nodes already at the received index, unresolved nodes and nodes without a parent
                // are left alone.
                if (node != null && node.getIndex() != index) {
                    WBNode parent = node.getParent();
                    if (parent != null) {
                        LinkedList nodeList = (LinkedList) parents.get(parent);
                        if (nodeList == null) {
                            nodeList = new LinkedList();
                            parents.put(parent, nodeList);
                        }
                        NodeEntry entry = new NodeEntry(node, index);
                        nodeList.add(entry);
                    }
                }
            } catch (Exception ex) {
                // Unresolvable uids are skipped.
            }
        }
        Iterator parentIterator = parents.values().iterator();
        while (parentIterator.hasNext()) {
            LinkedList nodeList = (LinkedList) parentIterator.next();
            Collections.sort(nodeList);
            Iterator nodeIterator = nodeList.iterator();
            while (nodeIterator.hasNext()) {
                NodeEntry entry = (NodeEntry) nodeIterator.next();
                boolean wasSelected = false;
                // Every grouped entry is marked as originating from the server, even when its
                // index turns out unchanged below.
                entry.node.setOriginator(ClientIdentification.SERVER_ID);
                // For tool nodes, the selection state is captured before any move, and the z-order
                // is set to the target index.
                if (entry.node.isTool()) {
                    wasSelected = ((AbstractToolModel) entry.node).isSelected();
                    ((AbstractToolModel) entry.node).setZOrder(entry.index);
                }
                // Checked again because setZOrder or an earlier move in the same parent may
                // already have put the node at its target index.
                if (entry.node.getIndex() != entry.index) {
                    entry.node.getParent().insert(entry.node, entry.index);
                    if (wasSelected) {
                        // A tool that was selected before the move is selected again through its
                        // screen parent.
                        entry.node.findScreenParent().selectTool((AbstractToolModel) entry.node);
                    }
                }
            }
        }
        // Returns null; the receipt takes effect through the reordering above.
        return null;
    }

    /** @see com.dormelio.groupware.whiteboard.comm.AbstractCommContainer#streamToString(WBInputStream) */
    public String streamToString(WBInputStream istr)
    {
        // Reads the same count and pairs as streamToObject but only describes them, with no
        // separators between entries; a read failure appends the exception message instead.
        StringBuffer buf = new StringBuffer(super.streamToString(istr));

        try {
            short uidCount = WBUtils.readShort(istr, "ProxyReceipt reads uid count");
            for (int i = 0; i < uidCount; i++) {
                Long uid = ObjectUID.objectUIDFromStream(istr);
                short index = WBUtils.readShort(istr, "ProxyReceipt receipts node index");
                buf.append(getName() + " receipts node: " + WBUtils.objectName(uid, context) + ", at index: " + index);
            }
        } catch (Exception e) {
            buf.append(getName() + " gets Exception: " + e.getMessage());
        }
        return buf.toString();
    }

  /** @see java.lang.Object#toString() */
  public String toString()
  {
    // Resolves each UID when called; a failed lookup prints Cannot Resolve in place of the node
    // and its index.
    StringBuffer buf = new StringBuffer();
    buf.append(getName() + ", entries: " + uidList.size() + "\n");
    for (Iterator iter = uidList.iterator(); iter.hasNext(); ) {
      Long uid = (Long) iter.next();
      try {
        WBNode node = (WBNode) context.getObjectManager().getObjectFromMap(uid);
        buf.append(WBUtils.uniqueIDAsHex(uid) + ", node: " + node + ", index: " + node.getIndex() + "\n");
      } catch (Exception ex) {
        buf.append(WBUtils.uniqueIDAsHex(uid) + ", Cannot Resolve\n");
      }
    }
    return buf.toString();
    }
}

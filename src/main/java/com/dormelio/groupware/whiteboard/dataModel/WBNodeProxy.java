package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.GroupToolModel;
import com.dormelio.util.Debug;

/**
 * Leaf that refers to a registered node by UID. It never holds children, so every structural
 * mutator throws.
 */
public class WBNodeProxy extends WBNode implements Cloneable {
    private static final boolean DEBUG = false;
    
    // Flags for streaming purposes.
    private static final byte SET_AS_TOOL = 0x01;
    private static final byte NODE_REPARENTING = 0x02;
    
    private NodeList parentList = null;

    
    public WBNodeProxy(WhiteboardContext context) {
        super(context);
    }    

    
    /**
     * Copies the UID, revision, originator and flags from node, but not its parent or children.
     */
    public WBNodeProxy(WhiteboardContext context, WBNode node) {
        this(context);
        setObjectID(node.getObjectID());
        setRevision(node.getRevision());
        setOriginator(node.getOriginator());
        setAsTool(node.isTool());
        setNodeReparenting(node.isReparenting());
    }
    
    
    /**
     * The clone keeps the UID and revision but drops the originator.
     */
    public Object clone() throws CloneNotSupportedException {
        WBNodeProxy proxy = (WBNodeProxy)super.clone();
        proxy.setObjectID(getObjectID());
        proxy.setRevision(getRevision());
        proxy.setOriginator(null);
        return proxy;
    }

    
    public NodeList getParentList() {
        return parentList;
    }
    
    
    public void setParentList(NodeList parentList) {
        this.parentList = parentList;
    }

    
    /**
     * Proxies will never have children and should not be targetted
     * for children.  This method will throw an exception.
     *
     * @param node a WBNode.  Will never be added.
     */    
    public void add(WBNode node) {
        throw new RuntimeException("Should not add to WBNodeProxy.");
    }


    /**
     * Proxies will never have children and should not be targetted
     * for children.  This method will throw an exception.
     *
     * @param node a WBNode.  Will never be added.
     * @param referenceNode the referenceNode for this operation.
     */    
    public void add(WBNode node, Object referenceNode) {
        throw new RuntimeException("Should not add to WBNodeProxy.");
    }


    /**
     * Proxies will never have children and should not be targetted
     * for children.  This method will throw an exception.
     *
     * @param node a WBNode.  Will never be added.
     * @param index an int index for where to add the node.
     */    
    public void insert(WBNode node, int index) {
        throw new RuntimeException("Should not insert to WBNodeProxy.");
    }


    /**
     * Proxies will never have children and should not be removed.  This
     * method will throw an exception.
     *
     * @param node a WBNode.  Will never be removed.
     */    
    public void remove(WBNode node) {
        throw new RuntimeException("Should not remove from WBNodeProxy.");
    }


    /**
     * Creating the peer does nothing.
     */    
    public void createPeer() {
        return;
    }
        

    /**
     * Proxies never have children.
     *
     * @return -1;
     */    
    public int getIndex(WBNode node) {
        return -1;
    }

    
    /**
     * All proxies are leaves.
     *
     * @return true;
     */
    public boolean isLeaf() {
        return true;
    }
    
    
    /**
     * Takes the existing node and moves it to a new location.
     *
     * @param parent the WBNode that is the new parent
     * @param reparentingIndex the new index in the parent's list
     * @param proxyCount the number of proxies involved in a reparenting
     *  operation.
     * @return true if the node was handled, false if it is not registered
     *  or is itself a proxy.
     */    
    public boolean proxyReparentsNode(WBNode parent, int reparentingIndex,
      int proxyCount) {
        // Returns false if the UID maps to nothing or to another proxy. A proxy parent is refused
        // with an error but still returns true.
        WBNode node = null;
        try {
            node = (WBNode)context.getObjectManager().getObjectFromMap(getObjectID());
        } catch (Exception ex) {
            Debug.exception(this, "proxyReparentsNode", ex, true);
        }
        
        // If the node has already been removed, then do nothing.
        if ((node == null) || (node instanceof WBNodeProxy)) {
            return false;
        }        
        
        // A WBNodeProxy cannot be the new parent.
        if (parent instanceof WBNodeProxy) {
            Debug.error(this, "proxyReparentsNode", "WBNodeProxy.proxyReparentsNode cannot reparent a WBNodeProxy: " + node);
            Thread.dumpStack();
            return true;
        }
        
        // These states are set on the real node before it is inserted below.
        node.setNodeReparenting(true);
        node.setNodeReplacingProxy(false);
        node.setOriginator(getOriginator());

        // A proxy without a parent moves the node to reparentingIndex. A proxy with a parent
        // places the node at the proxy's position via add(node, this); that branch assumes the
        // node is an AbstractToolModel.
        if (getParent() == null) {
            if (node instanceof AbstractToolModel) {
                if (node.getParent() instanceof GroupToolModel) {
                    // Adjust the index when the whole group is moved within its own parent.
                    if (proxyCount == ((GroupToolModel)node.getParent()).getToolCount()) {
                        if (parent == node.getParent().getParent())
                            if (reparentingIndex > node.getParent().getIndex())
                                reparentingIndex ++;
                    }
                }
                
                ((AbstractToolModel)node).setZOrder(reparentingIndex);
            }
            
            parent.insert(node, reparentingIndex);
        } else {
            AbstractToolModel tool = (AbstractToolModel)node;
            
            // A selected tool is deselected before it is moved.
            if (tool.isSelected())
                tool.getScreenParent().deSelectTool(tool);
            
            parent.add(node, this);
        }
        return true;
    }    
    
    
    /**
     * Returns the object read from the given input stream.
     *
     * @param istr a WBInputStream to read the object from.
     * @return the retrieved Object.
     */
    public RegisteredTemplate streamToObject(WBInputStream istr) throws Exception {        
        // Builds a new proxy; this instance is not used. Reads in the order nodeToStream writes:
        // the flags byte, then the UID. The originator comes from the stream itself, not from the
        // data.
        final String LOG = "WBNodeProxy reads ";
        WBNodeProxy proxy = new WBNodeProxy(istr.getContext());

        proxy.setOriginator(istr.getOriginatorId());
        byte flags = WBUtils.readByte(istr, LOG + "flags");
        proxy.setAsTool((flags & SET_AS_TOOL) != 0);
        proxy.setNodeReparenting((flags & NODE_REPARENTING) != 0);
        proxy.setObjectID(ObjectUID.objectUIDFromStream(istr));

        return proxy;
    }
    
    
    /**
     * Writes the object to the given stream.
     *
     * @param ostr a WBOutputStream to write this object to.
     */
    public void objectToStream(WBOutputStream ostr) throws Exception {
        nodeToStream(ostr, this);
    }
    
    
    public static void nodeToStream(WBOutputStream ostr, WBNode node) throws Exception 
    {
        // Format is one flags byte followed by the UID. Example: a tool being reparented writes
        // 0x03.
        byte flags = (byte)(((node.isTool()) ? SET_AS_TOOL : 0) +
            ((node.isReparenting()) ? NODE_REPARENTING : 0));
        ostr.writeByte(flags);
        ObjectUID.objectUIDToStream(node.getObjectID(), ostr);
    }    
    

    /**
     * Construct a string describing the state of this object.
     *
     * @param istr a WBInputStream from which to read data.
     * @return a String describing this object.
     */
    public String streamToString(WBInputStream istr) {
        // Reads and discards the flags byte to reach the UID. Any error is returned as text rather
        // than thrown.
        try {
            final String LOG = "WBNodeProxy reads ";
            WBUtils.readByte(istr, LOG + "flags");
            Long objectId = ObjectUID.objectUIDFromStream(istr);
            
            return "WBNodeProxy(" + WBUtils.objectName(objectId, istr.getContext()) + ")";                
        } catch (Exception e) {
            return "WBNodeProxy - Exception: " + e.getMessage();
        }
    }
    
    
    public String toString() {
        return "WBNodeProxy: (" + isTool() + ") uid=" + WBUtils.uniqueIDAsHex(getObjectID()) + ", parent: " + getParent();
    }	
}

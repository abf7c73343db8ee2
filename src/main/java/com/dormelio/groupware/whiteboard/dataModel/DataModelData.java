/*
 * Records which screens, tools and proxies exist, keyed by ObjectIDs built from each object's ID
 * and revision, and moves that record over a stream. It is built one of two ways. From the live
 * data model, processModel walks the screen tree and picks nodes by the public and private flags
 * and by whether private screens can be distributed to a target client, leaving out entries
 * already held by an optional filter. From a stream, only the keys are filled in and every map
 * value is null. emitDataModel writes a mode byte and then ID lists in the layout the stream
 * constructor reads back, and getDeleteList compares the live tree against the three maps.
 */
package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.util.Debug;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A class to more easily handle more complex serialized messages containing
 * lists of data model nodes.
 */
public class DataModelData {
    // ========================================================================
    /** DEBUG: Set to true to enable debugging for this class. */
    private static final boolean DEBUG = false;
    // ========================================================================

    private static final int PUBLIC_OBJECTS = 1;
    /**
     * Each flag is a distinct bit, so any mix fits in the one mode byte; public objects with
     * screens and tools gives 1 + 4 + 8 = 13.
     */
    private static final int PRIVATE_OBJECTS = 2;
    private static final int SCREENS = 4;
    private static final int TOOLS = 8;
    private static final int PROXIES = 16;

    private WhiteboardContext context;
    /**
     * Keys are ObjectIDs made of ID and revision. Values are the live nodes when built from the
     * model, or null when read from a stream. Lookups build fresh ObjectIDs, so matching depends
     * on ObjectIDs equality.
     */
    private HashMap screenMap = new HashMap();
    private HashMap toolMap = new HashMap();
    private HashMap proxyMap = new HashMap();
    private boolean publicObjects;
    private boolean privateObjects;
    /**
     * Default true, but the stream constructor overwrites these from the mode byte, and clear()
     * sets them false.
     */
    private boolean screens = true;
    private boolean tools = true;
    private boolean proxies = true;
    /**
     * Set true only by the model-building constructor, after processModel, so it tells callers the
     * maps hold real nodes.
     */
    private boolean values = false;

    /**
     * Create an object from the input stream.
     */
    public DataModelData(WhiteboardContext context, WBInputStream istr) {
        this.context = context;
        // A failure partway through is rethrown, so no partly filled object reaches the caller.
        try {
            // Only the low five bits are tested, so the sign of the byte read does not matter.
            int mode = (int)istr.readByte();
            publicObjects = (mode & PUBLIC_OBJECTS) != 0;
            privateObjects = (mode & PRIVATE_OBJECTS) != 0;
            screens = (mode & SCREENS) != 0;
            tools = (mode & TOOLS) != 0;
            proxies = (mode & PROXIES) != 0;
            // Maps are read in the fixed order screens, tools, proxies, the same order
            // emitDataModel writes them; a map whose bit is clear is absent from the stream.
            if (screens) read(screenMap, istr);
            if (tools) read(toolMap, istr);
            if (proxies) read(proxyMap, istr);
        } catch (Exception e) { throw new RuntimeException("DataModelData: failed to read from stream", e); }
    }

    private void read(HashMap map, WBInputStream istr) throws Exception {
        // Each entry is a UID followed by a short revision. A negative count read from a corrupt
        // stream makes the loop run zero times.
        int count = (int)istr.readShort();
        for (int i = 0; i < count; i++) {
            Long uid = ObjectUID.objectUIDFromStream(istr);
            short revision = WBUtils.readShort(istr, "ScreenUtilities read revision");
            // The revision has already been read for a null UID, so skipping the entry still
            // leaves the stream aligned on the next one.
            if (uid != null) {
                ObjectIDs objectIDs = new ObjectIDs(uid, revision);
                map.put(objectIDs, null);
            } else {
                Debug.error("DataModelData", "read", "DataModelData.read: Null uid read from stream");
                Thread.dumpStack();
            }
        }
    }

    /**
     * Create the data model data from a portion of the data model.
     * @param context the whiteboard context
     * @param publicObjects whether public objects are included
     * @param privateObjects whether private objects are included
     * @param filterData objects already known, left out of the screen and tool sets; may be null
     * @param targetClient the client the private screens must be distributable to
     */
    public DataModelData(WhiteboardContext context, boolean publicObjects, boolean privateObjects, DataModelData filterData, short targetClient) {
        this.context = context;
        this.publicObjects = publicObjects;
        this.privateObjects = privateObjects;
        processModel(filterData, targetClient);
        values = true;
    }

    /**
     * The screens, tools and proxies bits come from the arguments rather than the fields, so a
     * caller can send a subset of what was collected; the public and private bits come from the
     * fields.
     */
    public void emitDataModel(WBOutputStream ostr, boolean screens, boolean tools, boolean proxies) throws Exception {
        int mode = 0;
        // Plain assignment is enough here because this is the first bit set.
        if(publicObjects) mode = PUBLIC_OBJECTS;
        if(privateObjects) mode += PRIVATE_OBJECTS;
        if (screens) mode += SCREENS;
        if (tools) mode += TOOLS;
        if (proxies) mode += PROXIES;
        ostr.writeByte(mode);
        if (screens) emit(screenMap, ostr);
        if (tools) emit(toolMap, ostr);
        if (proxies) emit(proxyMap, ostr);
    }

    private void emit(HashMap map, WBOutputStream ostr) throws Exception {
        // The entry count goes out as a short, the width read back by read().
        ostr.writeShort(map.size());
        Iterator iter = map.values().iterator();
        while (iter.hasNext()) {
            WBNode node = (WBNode)iter.next();
            ObjectUID.objectUIDToStream(node.getObjectID(), ostr);
            ostr.writeShort(node.getRevision());
            ObjectIDs objectIDs = new ObjectIDs(node.getObjectID(), node.getRevision());
        }
    }

    /**
     * Starts from the top-level screen groups; screenSet then handles tools and deeper screens.
     */
    private void processModel(DataModelData filterData, short targetClient) {
        Iterator iter = context.getDataModel().getRoot().iterateScreens();
        while (iter.hasNext()) {
            WBNode node = (WBNode)iter.next();
            boolean accept = false;
            // A screen under the private root is taken only if it can be distributed to
            // targetClient; otherwise acceptance follows publicObjects.
            if (node.getRoot() == context.getDataModel().getPrivateScreens() && privateObjects) {
                accept = ((ScreenModel)node).canDistributeTo(targetClient);
            } else {
                accept |= publicObjects;
            }
            if (accept) {
                ObjectIDs objectIDs = new ObjectIDs(node.getObjectID(), node.getRevision());
                // Proxies are recorded but not descended into, so nothing below a proxy is
                // collected.
                if (node instanceof WBNodeProxy) {
                    proxyMap.put(objectIDs, node);
                } else {
                    // The filter only keeps an already-known screen out of screenMap; the descent
                    // still runs. An unchanged screen holding a new tool therefore still
                    // contributes that tool.
                    if (filterData == null || !filterData.screenMap.containsKey(objectIDs)) screenMap.put(objectIDs, node);
                    screenSet(node, filterData, targetClient);
                }
            }
        }
    }

    /**
     * Tools of a screen are gathered before its child screens, and each child screen is checked
     * with the same rule as top-level screens.
     */
    private void screenSet(WBNode node, DataModelData filterData, short targetClient) {
        Iterator toolIterator = node.iterateTools(); // Add screen tools
        while(toolIterator.hasNext()) {
            WBNode toolNode = (WBNode)toolIterator.next();
            toolSet(toolNode, filterData);
        }            
        Iterator iter = node.iterateScreens(); // Recurse for screens
        while (iter.hasNext()) {
            WBNode nextNode = (WBNode)iter.next();
            boolean accept = false;
            if (nextNode.getRoot() == context.getDataModel().getPrivateScreens() && privateObjects) {
                accept = ((ScreenModel)nextNode).canDistributeTo(targetClient);
            } else {
                accept |= publicObjects;
            }
            if (accept) {
                ObjectIDs objectIDs = new ObjectIDs(nextNode.getObjectID(), nextNode.getRevision());
                if (nextNode instanceof WBNodeProxy) {
                    proxyMap.put(objectIDs, nextNode);
                } else {
                    if (filterData == null || !filterData.screenMap.containsKey(objectIDs)) screenMap.put(objectIDs, nextNode);
                    screenSet(nextNode, filterData, targetClient);
                }
            }
        }
    }

    private void toolSet(WBNode node, DataModelData filterData) {
        boolean accept = false;
        // Private tools are taken without the distribution check used for screens; tools with a
        // null object ID are skipped entirely.
        if (node.getRoot() == context.getDataModel().getPrivateScreens() && privateObjects) {
            accept = true;
        } else {
            accept |= publicObjects;
        }
        if (accept && node.getObjectID() != null){
            ObjectIDs objectIDs = new ObjectIDs(node.getObjectID(), node.getRevision());
            if (node instanceof WBNodeProxy) {
                proxyMap.put(objectIDs, node);
            } else {
                // Nested tools are walked even when this tool was filtered out, mirroring the
                // screen handling.
                if (filterData == null || !filterData.toolMap.containsKey(objectIDs)) toolMap.put(objectIDs, node);
                Iterator toolIterator = node.iterateTools();
                while(toolIterator.hasNext()) {
                    WBNode toolNode = (WBNode)toolIterator.next();
                    toolSet(toolNode, filterData);
                }
            }
        }
    }

    /**
     * Entry values are null when this object was read from a stream.
     */
    public Iterator screenEntryIterator() {
        return screenMap.entrySet().iterator();
    }

    public Iterator toolEntryIterator() {
        return toolMap.entrySet().iterator();
    }

    public Iterator proxyEntryIterator() {
        return proxyMap.entrySet().iterator();
    }

    public boolean hasPublicObjects() {
        return publicObjects;
    }

    public boolean hasPrivateObjects() {
        return privateObjects;
    }

    public boolean hasProxies() {
        return proxies;
    }

    public boolean hasScreens() {
        return screens;
    }

    public boolean hasTools() {
        return tools;
    }

    public boolean hasValues() {
        return values;
    }

    /**
     * Create a list of objects whose IDs do not appear in this model
     */
     public List getDeleteList(boolean publicObjects, boolean privateObjects) {
         // The flags given here, not the object's own fields, decide which branches of the live
         // tree are compared.
         LinkedList deleteList = new LinkedList();
         Iterator iter = context.getDataModel().screenGroups.iterateScreens();
         while (iter.hasNext()) {
             WBNode screenNode = (WBNode)iter.next();
             testNodeDelete(deleteList, screenNode, publicObjects, privateObjects);
         }
         return deleteList;
     }

    private void testNodeDelete(LinkedList deleteList, WBNode node, boolean publicObjects, boolean privateObjects) {
        boolean processNode;
        // A node belongs to the private side when its root is the data model's private root.
        if(node.getRoot() == context.getDataModel().privateRoot) {
            processNode = privateObjects;
        } else {
            processNode = publicObjects;
        }
        if(processNode) {
            ObjectIDs objectID = new ObjectIDs(node.getObjectID(), node.getRevision());
            // A node found in the screen or tool map is kept and its children are checked. A node
            // found only in the proxy map is neither listed nor descended into.
            if (!screenMap.containsKey(objectID) && !toolMap.containsKey(objectID)) {
                if (!proxyMap.containsKey(objectID)) {
                    // The subtree of a missing node is not searched, so only the topmost missing
                    // node is listed. addFirst puts the last-found node at the head of the list.
                    deleteList.addFirst(node);
                }
            } else {
                Iterator iter = node.iterateScreens();
                while (iter.hasNext()) {
                    WBNode childScreen = (WBNode)iter.next();
                    testNodeDelete(deleteList, childScreen, publicObjects, privateObjects);
                }
                iter = node.iterateTools();
                while(iter.hasNext()) {
                    WBNode childTool = (WBNode)iter.next();
                    testNodeDelete(deleteList, childTool, publicObjects, privateObjects);
                }
            }
        }
    }

    /**
     * These are the maps' value views, so for stream-built data every element is null.
     */
    public Collection getScreenCollection() {
        return screenMap.values();
    }

    public Collection getToolCollection(){
        return toolMap.values();
    }

    public Collection getProxyCollection() {
        return proxyMap.values();
    }
    
    /**
     * Clear the sets of data used by this object
     */
    public void clear() {
        screenMap.clear();
        toolMap.clear();
        proxyMap.clear();
        // The flags are cleared too, so the has* methods report nothing after a clear.
        screens = false;
        tools = false;
        proxies = false;
        values = false;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("publicObjects: "+publicObjects+", privateObjects: "+privateObjects+"\n");
        buf.append("Screens: ("+screenMap.size()+"):\n");
        Iterator iter = screenMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            // A node is appended as is, relying on its own text for line breaks, while a bare key
            // gets an explicit newline.
            if (entry.getValue() != null) {
                buf.append("  "+entry.getValue());
            } else {
                buf.append("  "+entry.getKey()+"\n");
            }
        }
        buf.append("Tools: ("+toolMap.size()+"):\n");
        iter = toolMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            if (entry.getValue() != null) {
                buf.append("  "+entry.getValue());
            } else {
                buf.append("  "+entry.getKey()+"\n");
            }
        }

        buf.append("Proxies: ("+proxyMap.size()+"):\n");
        iter = proxyMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            if (entry.getValue() != null) {
                buf.append("  "+entry.getValue());
            } else {
                buf.append("  "+entry.getKey()+"\n");
            }
        }
        return buf.toString();
    }
}

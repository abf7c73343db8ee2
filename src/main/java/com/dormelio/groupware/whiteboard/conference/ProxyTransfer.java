package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.comm.AbstractCommContainer;
import com.dormelio.groupware.whiteboard.dataModel.ObjectUID;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.dataModel.WBNodeProxy;
import com.dormelio.groupware.whiteboard.tools.GroupToolModel;
import com.dormelio.util.Debug;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * This class is used to pass WBNodeProxy objects.  These WBNode
 * descendants are kept as lists associated with their original parents.<br>
 */
public class ProxyTransfer extends AbstractCommContainer
{
    private static final boolean DEBUG = false;

    /**
     * Header flag bits. The top three say which proxy blocks follow, and the blocks always appear
     * in the order screen, tool, group. Writer and reader both depend on that order.
     */
    private static final byte HAVE_SCREEN_PROXIES   = (byte) 0x80;
    private static final byte HAVE_TOOL_PROXIES     = (byte) 0x40;
    private static final byte HAVE_GROUP_PROXIES    = (byte) 0x20;
    /**
     * When this bit is set, the low four bits hold the size of the first block. A list of up to 15
     * entries then needs no separate short count.
     */
    private static final byte COUNT_IN_HEADER       = (byte) 0x10;
    private static final byte COUNT_MASK            = (byte) 0x0f;

    private LinkedList screenProxies                = null;
    private LinkedList toolProxies                  = null;
    /**
     * One LinkedList of NodeHolders for each run of consecutive group tools that share a parent.
     */
    private LinkedList groupToolProxyLists          = null;
    /**
     * Parent UID of the most recently added group tool. It is set whenever groupToolProxyLists is
     * created, so it is never null on the else-if path.
     */
    private Long lastGroupObjectID                  = null;

    /**
     * Built only on the non-client side, and only for the length of one streamToObject call.
     */
    private ProxyReceipt proxyReceipt               = null;

    /**
     * Create a prototype object for serialization purposes.
     *
     * @param context The context which manages this whiteboard GUI
     */
    public ProxyTransfer(WhiteboardContext context)
    {
        super(context, "_ProxyTransfer");
    }

    /**
     * Receive the data from {@code istr} and use it to
     * construct an initialized ProxyTransfer object.
     *
     * @param context The context which manages this whiteboard GUI
     * @param istr the data stream that holds the object's content
     */
    public ProxyTransfer(WhiteboardContext context, WBInputStream istr)
    {
        this(context);
        try {
            // Read failures are only logged, so the caller still gets this object.
            streamToObject(istr);
        } catch (Exception e) {
            Debug.exception(this, "ProxyTransfer", e, true);
        }
    }

    /**
     * Adds a whiteboard item which inherits from the WBNodeProxy class.
     * This is used to tell the exporter that it has to transfer
     * this node to help replace an outgoing WBNodeProxy object with its
     * true parent.
     *
     * @param screenProxy a WBNodeProxy object
     * @param index the current or intending index of this proxy in its parent
     */
    public void addScreen(WBNode screenProxy, Integer index)
    {
        if (screenProxies == null)
            screenProxies = new LinkedList();

        // Only the first entry's parent UID is written for the whole list, so every screen added
        // here is taken to share that parent.
        screenProxies.add(new NodeHolder(screenProxy, index));
    }

    /**
     * Adds a whiteboard item which inherits from the WBNodeProxy class that
     * represents a tool in the WBPage.  This is used to tell the exporter that
     * it has to transfer this node to help replace an outgoing WBNodeProxy
     * object with its true parent.<br><br>
     *
     * This method will look at each tool to see if it belongs to a group
     * model.  If it does, it will be added to a group specific list.  A new
     * group list is started whenever the parent UID differs from the parent
     * UID of the previously added group tool.
     *
     * @param toolProxy a WBNodeProxy object
     * @param index the current or intending index of this proxy in its parent
     */
    public void addTool(WBNode toolProxy, Integer index)
    {
        LinkedList group;
        // Tools whose parent is a GroupToolModel are kept apart, so that each group's proxies are
        // written under their own parent UID.
        if (toolProxy.getParent() instanceof GroupToolModel) {

            if (groupToolProxyLists == null) {
                groupToolProxyLists = new LinkedList();
                group = new LinkedList();
                groupToolProxyLists.add(group);
                lastGroupObjectID = toolProxy.getParentUID();
            } else if (!lastGroupObjectID.equals(toolProxy.getParentUID())) {
                // The objectID is different, so make a new parent list.
                group = new LinkedList();
                groupToolProxyLists.add(group);
                lastGroupObjectID = toolProxy.getParentUID();
            } else {
                // The objectID is the same, so get the last list.
                group = (LinkedList) groupToolProxyLists.getLast();
            }

            group.add(new NodeHolder(toolProxy, index));

        } else {
            if (toolProxies == null)
                toolProxies = new LinkedList();

            // Like screenProxies, plain tools are written under the parent UID of the first entry
            // only.
            toolProxies.add(new NodeHolder(toolProxy, index));
        }
    }

    /**
     * Read the proxies from {@code istr} and insert them into
     * their parents.
     *
     * @param istr the data stream that holds the object's content
     * @return always null
     * @throws Exception  when detail rec'd in the data stream cannot be
     *                    converted into a java object
     */
    public RegisteredTemplate streamToObject(WBInputStream istr) throws Exception
    {
        try {
            // Turn off codec processing while the proxies are read.
            context.getDataExporter().blockCodecs();

            // A receipt is gathered only when this context is not a client.
            if (!context.isClient())
                proxyReceipt = new ProxyReceipt(context);

            super.streamToObject(istr);

            byte flags = WBUtils.readByte(istr, "ProxyTransfer reads flags");
            // -1 tells readProxies to read a short count from the stream.
            int count = -1;

            if ((flags & COUNT_IN_HEADER) != 0)
                count = flags & COUNT_MASK;

            if ((flags & HAVE_SCREEN_PROXIES) != 0) {
                readProxies(istr, false, count);
                // A count packed into the header belongs only to the first block present, so later
                // blocks fall back to reading a short count.
                count = -1;
            }

            if ((flags & HAVE_TOOL_PROXIES) != 0) {
                readProxies(istr, true, count);
                count = -1;
            }

            if ((flags & HAVE_GROUP_PROXIES) != 0)
                readGroupProxies(istr, count);

        } catch (IOException ioe) {
            Debug.exception(this, "streamToObject", ioe, true);
        } finally {
            // Turn codec processing back on
            context.getDataExporter().unblockCodecs();
        }

        // The receipt is handed on only after codecs have been unblocked.
        if (proxyReceipt != null)
            context.getDataExporter().addProxyReceipt(proxyReceipt, istr.getOriginatorId());

        proxyReceipt = null;
        return null;
    }

    /**
     * Stream the collected proxies to the output stream {@code ostr}.
     *
     * @param ostr the data stream where the object's content is to be delivered
     * @throws Exception when there are no proxies to transfer, or the
     *                   proxies cannot be fed into the data stream
     */
    public void objectToStream(WBOutputStream ostr) throws Exception
    {
        byte flags = (byte) 0x00;
        boolean isNextBlock = false;

        // Make sure that there is something to transfer
        if (screenProxies == null && toolProxies == null && groupToolProxyLists == null)
            throw new Exception("ProxyTransfer with no proxies.");

        // The check above throws before anything is written, so an empty transfer puts no bytes on
        // the stream.
        try {
            super.objectToStream(ostr);

            if (screenProxies != null)
                flags |= HAVE_SCREEN_PROXIES;

            if (toolProxies != null)
                flags |= HAVE_TOOL_PROXIES;

            if (groupToolProxyLists != null)
                flags |= HAVE_GROUP_PROXIES;

            // Example: three screen proxies and some plain tools. The header byte becomes
            // 0x80|0x40|0x10|0x03 = 0xD3, and the tool block starts with a short count.
            isNextBlock |= emitProxyList(ostr, screenProxies, flags, isNextBlock);
            // flags is passed by value, so count bits packed by an earlier call never leak into
            // later blocks.
            isNextBlock |= emitProxyList(ostr, toolProxies, flags, isNextBlock);
            isNextBlock |= emitGroupProxyLists(ostr, groupToolProxyLists, flags, isNextBlock);

        } catch (IOException ioe) {
            Debug.exception(this, "objectToStream", ioe, true);
        }
    }

    // This method is used to emit the list of proxies for a single parent.
    // The first list written carries the flags byte; when the list holds
    // at most COUNT_MASK entries, its count is packed into the flags byte,
    // otherwise a short count follows the flags.  Every later list only
    // writes a short count.
    //
    // Layout: [Flags] [Count] | Parent-UID | (Index Proxy)*
    //
    // Returns true when anything was written, so that callers know the
    // flags header has already been emitted.
    private boolean emitProxyList(WBOutputStream ostr, List list,
                                  byte flags, boolean isNextBlock) throws Exception
    {
        if (list != null && !list.isEmpty()) {

            if (isNextBlock) {
                // Just emit the count
                ostr.writeShort(list.size());

            } else if (list.size() <= COUNT_MASK) {
                // Emit the flags with the count packed into them
                flags |= COUNT_IN_HEADER;
                // Safe to OR in because list.size() is at most 15 here, so it fits the low four
                // bits.
                flags |= (byte) list.size();
                ostr.writeByte(flags);

            } else {
                // Emit the flags followed by a short count
                ostr.writeByte(flags);
                ostr.writeShort(list.size());
            }

            boolean emittedParentHeader = false;
            ListIterator iter = list.listIterator();
            while (iter.hasNext()) {
                NodeHolder nodeHolder = (NodeHolder) iter.next();
                WBNode node = nodeHolder.node;

                if (!emittedParentHeader) {
                    // Emit the parent
                    ObjectUID.objectUIDToStream(node.getParentUID(), ostr);
                    emittedParentHeader = true;
                }

                // Emit the original index and then the proxy.
                int index = nodeHolder.index.intValue();

                // The index is written as 16 bits, so it must lie within short range.
                ostr.writeShort(index);
                WBNodeProxy.nodeToStream(ostr, node);
            }

            return true;
        }

        return false;
    }

    // This method reads in a list of proxies for a single
    // parent and inserts them, unless the proxy reparents
    // its node itself.  A negative count means that the
    // count has to be read from the stream.
    private void readProxies(WBInputStream istr, boolean tools, int count) throws Exception
    {
        boolean accept = true;

        if (count < 0)
            count = WBUtils.readShort(istr, "ProxyTransfer reads proxy count");

        Long parentUID = ObjectUID.objectUIDFromStream(istr);
        WBNode parent = (WBNode) istr.getContext().getObjectManager().getObjectFromMap(parentUID);

        // With no parent, the proxies are still read so the stream stays aligned for the blocks
        // that follow. They are then discarded.
        if (parent == null) {
            Debug.error(this, "readProxies", "unknown parent (" +
                    WBUtils.uniqueIDAsHex(parentUID) + ") for proxies: " + WBUtils.uniqueIDAsHex(parentUID));

            accept = false;
        }

        for (int i = 0; i < count; i++) {
            short index = WBUtils.readShort(istr, "ProxyTransfer reads proxy index");

            WBNodeProxy proxy = (WBNodeProxy)
                    istr.getContext().getNodeProxy().streamToObject(istr);

            if (accept) {
                proxy.setOriginator(istr.getOriginatorId());
                proxy.setAsTool(tools);

                // When the proxy places its own node, it is neither mapped nor inserted here.
                if (!proxy.proxyReparentsNode(parent, index, count)) {

                    // The proxy is inserted only when the object map reports a positive result for
                    // adding it.
                    if (istr.getContext().getObjectManager().setObjectInMap(
                            proxy, proxy.getObjectID(), false) > 0)
                        parent.insert(proxy, index);
                    else if (!context.isPlayback())
                        Debug.message(this, "readProxies", "Did not insert");
                }

                // Every accepted proxy goes into the receipt, whether it reparented itself or was
                // inserted.
                if (proxyReceipt != null)
                    proxyReceipt.add(proxy);

            } else {
                Debug.error(this, "readProxies", "reject proxy " + proxy);
            }
        }
    }


    // This method is used to emit the list of proxy lists, which keeps
    // the tools of each group together.  The count of lists is written
    // like the count in emitProxyList, and each list is then written
    // with a short count of its own.
    //
    // Returns true when anything was written, so that callers know the
    // flags header has already been emitted.
    private boolean emitGroupProxyLists(WBOutputStream ostr, List list,
                                        byte flags, boolean isNextBlock) throws Exception
    {
        if (list != null && !list.isEmpty()) {

            if (isNextBlock) {
                // Just emit the count
                ostr.writeShort(list.size());

            } else if (list.size() <= 0x000F) {
                // Emit the flags with the count packed into them
                flags |= (byte) 0x10;
                flags |= (byte) list.size();
                ostr.writeByte(flags);

            } else {
                // Emit the flags followed by a short count
                ostr.writeByte(flags);
                ostr.writeShort(list.size());
            }

            Iterator iter = list.iterator();
            while (iter.hasNext()) {
                List proxyList = (List) iter.next();
                // Inner lists are always written with isNextBlock true. Each one therefore carries
                // its own short count, and the header byte is never repeated.
                emitProxyList(ostr, proxyList, flags, true);
            }

            return true;
        }

        return false;
    }

    // This method reads in a list of proxy lists.  Each list is
    // read by readProxies with its count taken from the stream.
    // A negative count means that the number of lists has to be
    // read from the stream.
    private void readGroupProxies(WBInputStream istr, int count) throws Exception
    {
        if (count < 0)
            count = WBUtils.readShort(istr, "ProxyTransfer reads Group Proxy List count");

        // Inner lists always carry their own short count, so each read must take the count from
        // the stream.
        int dummyCount = -1;
        for (int i = 0; i < count; i++)
            readProxies(istr, true, dummyCount);
    }

    /**
     * A debug convenience method.
     *
     * @param istr the data stream
     * @return a string describing the object streamed from {@code istr}
     */
    public String streamToString(WBInputStream istr)
    {
        StringBuffer buf = new StringBuffer(super.streamToString(istr));
        Long objectUID;
        RegisteredTemplate uidObject;

        try {

            // Treats the rest of the stream as consecutive object UIDs and names the ones found in
            // the object map.
            while (istr.available() > 0) {
                objectUID = ObjectUID.objectUIDFromStream(istr);
                uidObject = (RegisteredTemplate)
                        context.getObjectManager().getObjectFromMap(objectUID);

                if (uidObject != null)
                    buf.append(uidObject.getName());
                else
                    Debug.error("Cannot find object: " + WBUtils.uniqueIDAsHex(objectUID) +
                                " to process name it.\n" +
                                context.getObjectManager().toStaticString());

                if (istr.available() > 0)
                    buf.append(", ");
            }

        } catch (Exception ioe) {
            Debug.exception(this, "streamToString", ioe, true);
            buf.append("\n  Exception: " + ioe.getMessage());
        }

        return buf.toString();
    }


    /**
     * Structure class to help keep the index and node objects together.
     */
    class NodeHolder
    {
        Integer index;
        WBNode node;

        /**
         * A constructor used internally.
         *
         * @param node  A node defined locally
         * @param index The index of the node proxy (i.e. WBNodeProxy class)
         */
        public NodeHolder(WBNode node, Integer index)
        {
            this.node = node;
            this.index = index;
        }
    }
}

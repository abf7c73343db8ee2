/*
 * Accumulates per-client screen changes (leave one screen, join another), nets them into counted
 * leaving→joining viewings, and encodes them for sending. addViewing fills the per-client join and
 * leave maps and cancels a move that undoes an earlier one. On the first objectToStream call,
 * buildOutput pairs those joins with leaves into leaveJoinMap. Each viewing is then written once,
 * followed by its client ids, with consecutive ids compressed into ranges, and the bytes are
 * cached. streamToObject reads blocks of client id plus two screen UIDs, expands the id lists and
 * ranges, and passes the results to the context's data exporter.
 */
package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.comm.AbstractCommContainer;
import com.dormelio.groupware.whiteboard.dataModel.ObjectUID;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.util.Debug;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class NoteScreenViewing
        extends AbstractCommContainer
        implements Cloneable
{
    /**
     * Threshold on istr.available() below which streamToObject stops reading the client id list
     * that follows a viewing block.
     */
    private static final int SINGLE_ENTRY_LENGTH = 2;
    /**
     * Threshold on istr.available() below which streamToObject stops reading further viewing
     * blocks (client id plus leaving and joining UIDs).
     */
    private static final int BLOCK_LENGTH = 8;
    /**
     * Used as the screen UID when addViewing receives null, so a missing screen on either side is
     * keyed and counted as 0.
     */
    private static final Long LONG_ZERO = new Long(0);
    /** Map key: clientId.  Map values: HashMap{joiningScreenUID, ScreenRef} */
    private HashMap clientJoinMap = new HashMap();
    /** Map key: clientId.  Map values: HashMap{leavingScreenUID, ScreenRef} */
    private HashMap clientLeaveMap = new HashMap();

    /**
     * Encoded body built by the first objectToStream call; later calls write these bytes
     * unchanged, even if addViewing has been called since.
     */
    private byte[] compiledOutput = null;

    /** Map(key = Viewing, value = TreeMap<clientId, RefCount>); */
    private HashMap leaveJoinMap = new HashMap();

    public NoteScreenViewing(WhiteboardContext context)
    {
        super(context, "_NoteScreenViewing");
    }

    /**
     * Records that clientId moved from leavingUID to joiningUID by adding one to joiningUID in the
     * client's join map and to leavingUID in its leave map, then cancels against an earlier
     * opposite move. Example: A→B leaves joins {B:1}, leaves {A:1}; a following B→A first raises
     * them to {B:1, A:1} and {A:1, B:1}, then both reverse checks fire, every count drops to 0 and
     * is removed, so the pair nets to nothing.
     */
    public void addViewing(Long leavingUID, Long joiningUID, Short clientId)
    {
        // Copies into new Long objects, with null mapped to LONG_ZERO, so no key used below is
        // null.
        Long leaveUID = (leavingUID == null) ? LONG_ZERO : new Long(leavingUID.longValue());
        Long joinUID = (joiningUID == null) ? LONG_ZERO : new Long(joiningUID.longValue());
        //
        // Weed out any self viewings.
        //
        if (leaveUID.equals(joinUID)) {
            return;
        }
        // Both inner maps are created together on first use, so every client in clientJoinMap also
        // has an entry in clientLeaveMap, which buildOutput depends on.
        HashMap joinMap = get(clientJoinMap, clientId);
        HashMap leaveMap = get(clientLeaveMap, clientId);
        ScreenRef joinRefJoin = incrementRefCount(joinMap, joinUID);
        ScreenRef leaveRefLeave = incrementRefCount(leaveMap, leaveUID);
        //
        // Adjust the reference count in the reverse direction (if any)
        // since a new viewing in one direction kills the back pointer
        // in the other direction.
        //
        ScreenRef joinRefLeave = (ScreenRef) joinMap.get(leaveUID);
        // The client had joined the screen it now leaves: that earlier join and the leave just
        // counted cancel, one count each.
        if (joinRefLeave != null) {
            if (--joinRefLeave.count == 0) {
                joinMap.remove(leaveUID);
            }
            if (--leaveRefLeave.count == 0) {
                leaveMap.remove(leaveUID);
            }
        }
        ScreenRef leaveRefJoin = (ScreenRef) leaveMap.get(joinUID);
        // The client had left the screen it now joins: that earlier leave and the join just
        // counted cancel, one count each.
        if (leaveRefJoin != null) {
            if (--leaveRefJoin.count == 0) {
                leaveMap.remove(joinUID);
            }
            if (--joinRefJoin.count == 0) {
                joinMap.remove(joinUID);
            }
        }
    }

    /**
     * Adds one to the ScreenRef for uid, creating it with count 1 when absent, and returns it so
     * addViewing can take the increment back when it cancels.
     */
    private ScreenRef incrementRefCount(Map map, Long uid)
    {
        ScreenRef ref = (ScreenRef) map.get(uid);
        if (ref == null) {
            ref = new ScreenRef(uid);
            map.put(uid, ref);
        } else {
            ref.count++;
        }
        return ref;
    }

    /**
     * Returns the inner HashMap for key, inserting an empty one first when absent.
     */
    private HashMap get(Map map, Object key)
    {
        HashMap m = (HashMap) map.get(key);
        if (m == null) {
            m = new HashMap();
            map.put(key, m);
        }
        return m;
    }

    /**
     * Turns each client's pending join and leave counts into viewings by pairing joins with leaves
     * in map iteration order, one buildView call per unit of count, until either side runs out.
     * Example: joins {B:2} and leaves {A:1, C:1} yield A→B and C→B. Counts left without a partner
     * are dropped when both maps are cleared at the end, so the pending state is consumed.
     */
    private void buildOutput()
    {
        //
        // Build a list of unidirectional links from viewing
        // of the joining screen by the leaving screen.
        //
        ScreenRef screenJoinRef = null;
        ScreenRef screenLeaveRef = null;
        Iterator clientIter = clientJoinMap.entrySet().iterator();
        while (clientIter.hasNext()) {
            Map.Entry clientJoinEntry = (Map.Entry) clientIter.next();
            Short clientId = (Short) clientJoinEntry.getKey();
            HashMap joinMap = (HashMap) clientJoinEntry.getValue();
            HashMap leaveMap = (HashMap) clientLeaveMap.get(clientJoinEntry.getKey());
            screenJoinRef = null;
            screenLeaveRef = null;
            //
            // Randomly pair up joins and leaves.
            //
            Iterator screenJoinIter = joinMap.values().iterator();
            Iterator screenLeaveIter = leaveMap.values().iterator();
            // A side is exhausted only when its iterator is done and the current ref has no count
            // left; a ref with a count above one is reused for several pairs.
            while ((screenJoinIter.hasNext() || (screenJoinRef != null && screenJoinRef.count > 0))
                    && (screenLeaveIter.hasNext() || (screenLeaveRef != null && screenLeaveRef.count > 0))) {
                if (screenJoinRef == null || screenJoinRef.count == 0) {
                    screenJoinRef = (ScreenRef) screenJoinIter.next();
                }
                if (screenLeaveRef == null || screenLeaveRef.count == 0) {
                    screenLeaveRef = (ScreenRef) screenLeaveIter.next();
                }
                buildView(clientId, screenJoinRef.screenUID, screenLeaveRef.screenUID);
                screenJoinRef.count--;
                if (screenJoinRef.count == 0) {
                    // Removing through the values iterator also removes the ScreenRef from the
                    // client's map.
                    screenJoinIter.remove();
                }
                screenLeaveRef.count--;
                if (screenLeaveRef.count == 0) {
                    screenLeaveIter.remove();
                }
            }
        }
        clientJoinMap.clear();
        clientLeaveMap.clear();
    }

    /**
     * Adds one to clientId's count for the leaveUID→joinUID viewing in leaveJoinMap, creating the
     * Viewing's TreeMap and the RefCount as needed. The TreeMap keeps clients in ascending id
     * order, which emitMapEntry relies on to find consecutive runs.
     */
    private void buildView(Short clientId, Long joinUID, Long leaveUID)
    {
        // A fresh Viewing is the lookup key, so finding an existing entry depends on Viewing's
        // equals and hashCode.
        Viewing viewing = new Viewing(leaveUID, joinUID);
        TreeMap clientRefMap = (TreeMap) leaveJoinMap.get(viewing);
        if (clientRefMap == null) {
            clientRefMap = new TreeMap();
            leaveJoinMap.put(viewing, clientRefMap);
        }
        RefCount refCount = (RefCount) clientRefMap.get(clientId);
        if (refCount == null) {
            refCount = new RefCount(1, clientId);
            clientRefMap.put(clientId, refCount);
        } else {
            refCount.addCount(1);
        }
    }

    /** @see java.lang.Object#clone() */
    public Object clone()
    {
        // Copies only leaveJoinMap, with new TreeMaps and cloned RefCounts, so decrements that
        // emitMapEntry makes on one copy leave the other's counts intact. The Viewing keys are
        // shared, and the pending join/leave maps and compiledOutput are not copied.
        NoteScreenViewing nsv = new NoteScreenViewing(context);
        Iterator leaveJoinMapIter = leaveJoinMap.entrySet().iterator();
        while (leaveJoinMapIter.hasNext()) {
            Map.Entry entry = (Map.Entry) leaveJoinMapIter.next();
            TreeMap tree = new TreeMap();
            Iterator treeIter = ((TreeMap) entry.getValue()).entrySet().iterator();
            while (treeIter.hasNext()) {
                Map.Entry treeEntry = (Map.Entry) treeIter.next();
                tree.put(treeEntry.getKey(), ((RefCount) treeEntry.getValue()).clone());
            }
            nsv.leaveJoinMap.put(entry.getKey(), tree);
        }
        return nsv;
    }

    /** @see com.dormelio.groupware.whiteboard.comm.AbstractCommContainer#isEmpty()
     */
    public boolean isEmpty()
    {
        // Reflects only pending joins not yet built: once objectToStream has run buildOutput, this
        // returns true even though viewings were emitted.
        return clientJoinMap.isEmpty();
    }

    /** @see com.dormelio.groupware.whiteboard.comm.AbstractCommContainer#entryCount()
     */
    public int entryCount()
    {
        // Number of clients with pending joins, not the number of viewings.
        return clientJoinMap.size();
    }

    /** @see com.dormelio.groupware.whiteboard.comm.AbstractCommContainer#streamToObject(WBInputStream)
     */
    public RegisteredTemplate streamToObject(WBInputStream istr)
            throws Exception
    {
        // Viewings for this side are collected here and passed to the data exporter in one call,
        // after the whole body has been read.
        LinkedList viewList = new LinkedList();
        WhiteboardContext context = istr.getContext();
        try {
            super.streamToObject(istr);
            // Each block starts with a client id followed by the leaving and joining UIDs.
            while (istr.available() >= BLOCK_LENGTH) {
                Short clientId = new Short(WBUtils.readClientId(istr, "NoteScreenViewing reads clientId"));
                Long leavingUID = ObjectUID.objectUIDFromStream(istr);
                Long joiningUID = ObjectUID.objectUIDFromStream(istr);
                //
                // On a client, or for our own id, note the viewing together
                // with the client id list that follows it.  On the server,
                // viewings of other clients go to the data exporter.
                //
                if (context.isClient() || context.isMe(clientId.shortValue())) {
                    noteViewing(viewList, leavingUID, joiningUID, clientId);
                    // Reads the id list after the block: a plain id adds a viewing for that
                    // client, LIST_EOL ends the list, and LIST_SPAN is followed by the last id of
                    // an inclusive range. Example: block id 5 followed by LIST_SPAN, 8 notes 5 and
                    // then 6, 7 and 8.
                    while (istr.available() >= SINGLE_ENTRY_LENGTH) {
                        short prevClientId = clientId.shortValue();
                        clientId = new Short(WBUtils.readClientId(istr, "NoteScreenViewing reads clientId List"));
                        if (clientId.equals(ClientIdentification.LIST_EOL)) {
                            break;
                        }
                        if (clientId.equals(ClientIdentification.LIST_SPAN)) {
                            clientId = new Short(WBUtils.readClientId(istr, "NoteScreenViewing reads clientId List Span"));
                            // prevClientId is the id read before the span marker, so the range
                            // starts one past it and that id is not noted twice.
                            prevClientId++;
                            while (prevClientId <= clientId.shortValue()) {
                                noteViewing(viewList, leavingUID, joiningUID, new Short(prevClientId++));
                            }
                        } else {
                            noteViewing(viewList, leavingUID, joiningUID, clientId);
                        }
                    }
                } else {
                    // On the server, a block for another client goes straight to the exporter
                    // without reading an id list.
                    context.getDataExporter().addAggregateScreenViewing(clientId, leavingUID, joiningUID);
                }
            }
            if (!viewList.isEmpty()) {
                context.getDataExporter().processViewList(viewList);
            }
        } catch (IOException ioe) {
            // A read failure is logged, and viewings collected before it are not passed on,
            // because the processViewList call is skipped.
            Debug.exception(this, "streamToObject", ioe, true);
        }
        // Returns null: the decoded data goes to the exporter rather than into a new object.
        return null;
    }

    /**
     * Drops viewings whose client id the ID processor reports as the local client.
     */
    private void noteViewing(List viewList, Long leavingUID, Long joiningUID, Short clientId)
    {
        if (context.getIDProcessor().isLocalClient(clientId)) {
            return;
        }
        viewList.add(new Viewing(leavingUID, joiningUID, clientId));
    }

    /** @see com.dormelio.groupware.whiteboard.comm.AbstractCommContainer#objectToStream(WBOutputStream)
     */
    public void objectToStream(WBOutputStream ostr)
            throws Exception
    {
        super.objectToStream(ostr);
        // The body is built only once, because buildOutput and emitMapEntry consume the pending
        // maps and ref counts while producing it.
        if (compiledOutput == null) {
            ByteArrayOutputStream bostr = new ByteArrayOutputStream();
            DataOutputStream dstr = new DataOutputStream(new BufferedOutputStream(bostr));
            buildOutput();
            Iterator iter = leaveJoinMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry leaveJoinEntry = (Map.Entry) iter.next();
                emitMapEntry(dstr, (Viewing) leaveJoinEntry.getKey(), (TreeMap) leaveJoinEntry.getValue());
                // A -4 short is written between consecutive viewing entries; the last entry gets
                // none, so its id list runs to the end of the body.
                if (iter.hasNext()) {
                    dstr.writeShort(-4);
                }
            }
            dstr.close();
            compiledOutput = bostr.toByteArray();
        }
        ostr.write(compiledOutput);
    }

    /**
     * Writes one viewing: the lowest client id, the leaving and joining UIDs, then the remaining
     * ids in ascending order, writing a run of three or more consecutive ids as -3 and the run's
     * last id. Each id written costs one from its RefCount, and zero counts are removed, so the
     * TreeMap empties as it is written. Example: clients 3, 4, 5, 6, 9 with count 1 give 3, UIDs,
     * -3, 6, 9.
     */
    private static void emitMapEntry(DataOutputStream dstr, Viewing viewing,
                                     TreeMap clientRefMap)
            throws IOException
    {
        short thisId = -4;
        Collection values = clientRefMap.values();
        Iterator iter = values.iterator();
        // The map is non-empty on the first write, since buildView creates each TreeMap with at
        // least one RefCount.
        RefCount refCount = (RefCount) iter.next();
        short lastId = refCount.getCLientId().shortValue();
        dstr.writeShort(lastId);
        ObjectUID.objectUIDToStream(viewing.getLeavingUID(), dstr);
        ObjectUID.objectUIDToStream(viewing.getJoiningUID(), dstr);
        refCount.decCount(1);
        if (refCount.getCount() == 0) {
            iter.remove();
        }
        //
        // Emit a list of ids.  If more than two ids occur in sequence,
        // treat them as an id range.
        //
        while (clientRefMap.size() > 0) {
            int span = 0;
            while (iter.hasNext()) {
                refCount = (RefCount) iter.next();
                refCount.decCount(1);
                if (refCount.getCount() == 0) {
                    iter.remove();
                }
                thisId = refCount.getCLientId().shortValue();
                // span counts the ids that continue the run begun at lastId; for example, lastId 3
                // followed by 4 and 5 gives span 2.
                if (thisId == lastId + span + 1) {
                    span++;
                } else {
                    // A gap closes the current run: emitSpan writes it plus the new id, and that
                    // id starts the next run.
                    lastId = emitSpan(dstr, lastId, thisId, span);
                    span = 0;
                }
            }
            // Flushes a run that reaches the end of the pass, passing -4 so that emitSpan writes
            // no following id.
            if (span > 0 && thisId != -4) {
                lastId = emitSpan(dstr, lastId, (short) -4, span);
            }
            iter = values.iterator();
            if (iter.hasNext()) {
                dstr.writeShort(-4);
            }
        }
    }

    /**
     * Writes the run ending at lastId + span, then thisId unless it is -4, and returns thisId as
     * the next run start. Span 0 writes only thisId, span 1 writes the single follower plainly,
     * and span 2 or more writes -3 before the end id. Example: lastId 3, span 3, thisId 9 writes
     * -3, 6, 9 and returns 9.
     */
    private static short emitSpan(DataOutputStream dstr, short lastId,
                                  short thisId, int span)
            throws IOException
    {
        short result = (short) (lastId + span);
        if (span > 1) {
            dstr.writeShort(-3);
        }
        if (span > 0) {
            dstr.writeShort(result);
        }
        if (thisId != -4) {
            dstr.writeShort(thisId);
        }
        return thisId;
    }

    /** @see com.dormelio.groupware.whiteboard.comm.AbstractCommContainer#streamToString(WBInputStream)
     */
    public String streamToString(WBInputStream istr)
    {
        // Describes only the first block's client id and UIDs; any id list and later blocks are
        // left unread.
        StringBuffer buf = new StringBuffer(super.streamToString(istr));
        try {
            Short clientId = new Short(WBUtils.readShort(istr, "NoteScreenviewing string reads clientId"));
            Long leavingObjectUID = ObjectUID.objectUIDFromStream(istr);
            Long joiningObjectUID = ObjectUID.objectUIDFromStream(istr);
            buf.append(getName() + ": leaving: " + WBUtils.uniqueIDAsHex(leavingObjectUID) + ", joining: " + WBUtils.uniqueIDAsHex(joiningObjectUID) + ", for clientId: " + clientId + "\n");
        } catch (IOException ioe) {
            Debug.exception(this, "streamToString", ioe, true);
            buf.append("\n  Exception: " + ioe.getMessage() + "\n");
        }
        return buf.toString();
    }

    /** @see java.lang.Object#toString() */
    public String toString()
    {
        // Lists pending per-client join and leave counts as uid/count for the union of client ids,
        // in ascending order; viewings already built into leaveJoinMap are not shown.
        StringBuffer buf = new StringBuffer();
        buf.append("NoteScreenViewing: joins: " + clientJoinMap.size() + ", leaves: " + clientLeaveMap.size() + "\n");
        Set joinKeys = clientJoinMap.keySet();
        Set leaveKeys = clientLeaveMap.keySet();
        HashSet clientSet = new HashSet(joinKeys);
        clientSet.addAll(leaveKeys);
        LinkedList clientList = new LinkedList(clientSet);
        Collections.sort(clientList);
        Iterator clientIter = clientList.iterator();
        while (clientIter.hasNext()) {
            Short clientId = (Short) clientIter.next();
            buf.append(clientId.toString() + ": joins: ");
            HashMap joinScreens = (HashMap) clientJoinMap.get(clientId);
            if (joinScreens != null) {
                Iterator iter = joinScreens.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    buf.append("uid: " + WBUtils.uniqueIDAsHex((Long) entry.getKey()) + "/" + ((ScreenRef) entry.getValue()).count);
                    if (iter.hasNext()) {
                        buf.append(", ");
                    }
                }
            }
            buf.append("\n     leaves: ");
            HashMap leaveScreens = (HashMap) clientLeaveMap.get(clientId);
            if (leaveScreens != null) {
                Iterator iter = leaveScreens.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    buf.append("uid: " + WBUtils.uniqueIDAsHex((Long) entry.getKey()) + "/" + ((ScreenRef) entry.getValue()).count);
                    if (iter.hasNext()) {
                        buf.append(", ");
                    }
                }
            }
            buf.append("\n");
        }
        return buf.toString();
    }

    /**
     * Per-client count for one viewing in leaveJoinMap; emitMapEntry decrements it once for each
     * time it writes that client's id.
     */
    class RefCount
            implements Cloneable
    {
        private Short clientId;
        private int count = 0;

        public RefCount(int count, Short clientId)
        {
            this.count = count;
            this.clientId = clientId;
        }

        public void addCount(int add)
        {
            this.count += add;
        }

        public Object clone()
        {
            return new RefCount(count, clientId);
        }

        public void decCount(int dec)
        {
            this.count -= dec;
        }

        public Short getCLientId()
        {
            return clientId;
        }

        public int getCount()
        {
            return count;
        }

        public String toString()
        {
            return "RefCount: " + count + ", clientId: " + clientId;
        }
    }

    /**
     * Per-client count for one screen UID in a join or leave map; it starts at 1 because it is
     * created on the first occurrence.
     */
    class ScreenRef
    {
        Long screenUID;
        int count;

        public ScreenRef(Long screenUID)
        {
            this.screenUID = screenUID;
            this.count = 1;
        }
    }
}

/*
 * Routes whiteboard changes to the other conference clients, keeping one ParticipantData per
 * client id in a shared map. Adds and removes of screens, tools and attributes find the target
 * screen's distribution, block codec work through a counter, update each participant's screen
 * export data and queued deletions, then run each codec and unblock. Media adds, in-transit
 * references, deletion streams and viewed-screen lists go through the same participant lookup.
 * Most of this work holds the data model's monitor. Screen-viewing changes are batched in a
 * NoteScreenViewing under the context's monitor, sent as a directive, and their view lists are
 * replayed into ViewedScreens by a background daemon thread.
 */
package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.compatibility.CThread;
import com.dormelio.groupware.whiteboard.ShutdownListener;
import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.AbstractAttribute;
import com.dormelio.groupware.whiteboard.dataModel.MediaData;
import com.dormelio.groupware.whiteboard.dataModel.MediaEvent;
import com.dormelio.groupware.whiteboard.dataModel.MediaID;
import com.dormelio.groupware.whiteboard.dataModel.MediaItem;
import com.dormelio.groupware.whiteboard.dataModel.MediaListener;
import com.dormelio.groupware.whiteboard.dataModel.MediaListenersListener;
import com.dormelio.groupware.whiteboard.dataModel.ObjectUID;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.dataModel.Validator;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.dataModel.WBNodeContainer;
import com.dormelio.groupware.whiteboard.dataModel.WBNodeProxy;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.Transceiver;
import com.dormelio.util.Debug;
import com.dormelio.util.LightweightTimer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DataExporter optimized allocation to send data to the proper partipant, handle their screen
 * viewing speed, and mediaData requests.
 * 
 */
public class DataExporter implements MediaListener, MediaListenersListener, ViewedScreensListener
{
    /**
     * Ends each screen's client list in the viewed-screens stream; emitViewedScreens writes it and
     * both receive methods stop reading clients when they meet it.
     */
    private final static short END_OF_SCREENLIST_MARKER = -1;
    public static final boolean DEBUG_MEDIA = false;

    /**
     * Created lazily the first time a non-client context aggregates viewings, then reused; its
     * task sends whatever aggregate is pending when it fires.
     */
    private LightweightTimer    aggregationTimer     = null;
    /**
     * The aggregator and viewList are filled together and reset to null together after each send,
     * always while holding the context's monitor.
     */
    private NoteScreenViewing   screenViewingAggregation = null;
    private LinkedList          viewList             = null;

    private HashMap             participants;
    /**
     * Count of blockCodecs calls not yet matched by unblockCodecs; blocked codecs run only when it
     * returns to zero.
     */
    private int                 blocker              = 0;
    /**
     * Codecs that noted themselves while blocking was on; as a set, a codec noted twice is run
     * once when the block lifts.
     */
    private HashSet             blockedCodecs        = new HashSet();
    private ViewedScreens       viewedScreens;
    /**
     * Last pair given to goneToScreen, so a repeated leave or join of the same screen is not sent
     * twice.
     */
    private Long                leavingScreenUID     = null;
    private Long                joiningScreenUID     = null;
    private WhiteboardContext   context;
    /**
     * Started on first use by processViewList; the thread clears this field when it ends, so the
     * next call starts a new one.
     */
    private ViewListProcessor   viewListProcessor;


    /**
     * Registers with the media cache so onMedia sees media events, and with ViewedScreens so
     * viewing changes reach the participants.
     */
    public DataExporter(WhiteboardContext context)
    {
        this.context = context;
        participants = new HashMap();
        viewedScreens = new ViewedScreens(context);
        context.getMediaCache().addMediaListener(this);
        viewedScreens.addViewedListener(this);
    }

    /**
     * Each call must be paired with unblockCodecs; addToConference, removeFromConference and
     * addProxyReceipt do this in a finally block so an exception cannot leave codecs blocked.
     */
    public void blockCodecs()
    {
        Debug.lockEnter(this, "DataExporter.blockCodecs", "DataModel", context.getDataModel());
        synchronized(context.getDataModel()){
            blocker++;
        }
        Debug.lockLeave(this, "DataExporter.blockCodecs", "DataModel", context.getDataModel());
    }

    /**
     * Release the codecs, releasing one blocker. If all blockers are released, let the blocked
     * codecs do their work.
     */
    public void unblockCodecs()
    {
        Debug.lockEnter(this, "DataExporter.unblockCodecs", "DataModel", context.getDataModel());
        synchronized(context.getDataModel()){
	        // A count below zero means more unblocks than blocks; the stack trace is printed and
	        // the count stays negative, so isBlocked still reports true.
	        blocker--;
	        if( blocker<0 ) {
	            Thread.dumpStack();
	        }
	        Iterator iter = blockedCodecs.iterator();
	        // The condition is checked on each pass, so nothing runs while other blockers remain.
	        // With two blocks and one unblock the count is 1 and every noted codec stays queued.
	        while( !isBlocked() && iter.hasNext() ) {
	            DataCodec codec = (DataCodec) iter.next();
	            codec.doWork();
	            // Removing through the iterator is the only way to drop an entry mid-iteration
	            // without a ConcurrentModificationException from the HashSet.
	            iter.remove();
	        }
        }
        Debug.lockLeave(this, "DataExporter.unblockCodecs", "DataModel", context.getDataModel());
    }

    /**
     * Queues a codec to run on the next unblock that brings the count to zero.
     */
    public void noteBlockedCodec( DataCodec codec)
    {
        Debug.lockEnter(this, "DataExporter.noteBlockedCodec", "DataModel", context.getDataModel());
        synchronized(context.getDataModel()){
            blockedCodecs.add(codec);
        }
        Debug.lockLeave(this, "DataExporter.noteBlockedCodec", "DataModel", context.getDataModel());
    }

    public void setChannelSpeed( ConnectionEvent event)
    {
        Debug.lockEnter(this, "DataExporter.setChannelSpeed", "DataModel", context.getDataModel());
        synchronized(context.getDataModel()){
	        Transceiver transceiver = event.getTransceiver();
	        Short clientAddress = new Short( event.getAddress());
	        // The event carries a connection address, not a client id, so it is mapped through the
	        // ID processor first; a client with no entry is ignored.
	        Short clientId = context.getIDProcessor().getClientId( clientAddress);
	        ParticipantData data = getParticipantData( clientId);
	
	        if( data != null ) {
	            data.getDataCodec().evaluateSpeed( transceiver);
	        }
        }
        Debug.lockLeave(this, "DataExporter.setChannelSpeed", "DataModel", context.getDataModel());
    }

    /**
     * Test if any blockers are holding codec operations from proceeding.
     * 
     * @return boolean true if there are any codec blockers on, preventing further action.
     */
    public boolean isBlocked()
    {
        // Read without taking the data model monitor, unlike the writes in blockCodecs and
        // unblockCodecs.
        return blocker != 0;
    }

    /**
     * addParticipant
     * 
     * @param clientId Short
     * @param screens Collection
     * @param tools Collection
     * @param proxySet Collection
     */
    public void addParticipant( Short clientId, Collection screens, Collection tools, Collection proxySet)
    {
        Debug.lockEnter(this, "DataExporter.addParticipant", "DataModel", context.getDataModel());
        synchronized(context.getDataModel()){
            // A known client keeps its ParticipantData and is re-initialized with the new screens,
            // tools and proxies; either way it ends up marked online.
            ParticipantData data = getParticipantData( clientId);

            if( data == null ) {
                data = new ParticipantData(context, screens, tools, proxySet, clientId);
                participants.put( clientId, data);
            }
            else {
                data.initialize( screens, tools, proxySet);
            }
            data.onLine();
        }
        Debug.lockLeave(this, "DataExporter.addParticipant", "DataModel", context.getDataModel());
    }

    /**
     * Only the map lookup holds the data model monitor; the clear itself runs outside it.
     */
    public void clearMediaCounts( Short clientId)
    {
        ParticipantData data = getParticipantData( clientId);

        if( data != null ) data.clearMediaCounts();
    }

    /**
     * set a client as off line.
     * 
     * @param clientAddress Short
     */
    public void offLineParticipant( Short clientAddress)
    {
        Debug.lockEnter(this, "DataExporter.offLineParticipant", "DataModel", context.getDataModel());
        synchronized(context.getDataModel()){
            // The argument is an address and is mapped to a client id; the entry stays in the map
            // and is only marked offline, while removeParticipant deletes it.
            Short clientId = context.getIDProcessor().getClientId( clientAddress);
            ParticipantData data = getParticipantData( clientId);
	        if( data != null ) data.offLine();
	
	        // if this is local client, then reset viewed screens
	        if( clientId != null && clientId.equals( ClientIdentification.CLIENT_LOCAL)) {
	            viewedScreens.clear();
	        }
        }
        Debug.lockLeave(this, "DataExporter.offLineParticipant", "DataModel", context.getDataModel());
    }

    /**
     * removeParticipant
     * 
     * @param clientId Short
     */
    public void removeParticipant( Short clientId)
    {
        Debug.lockEnter(this, "DataExporter.removeParticipant", "DataModel", context.getDataModel());
        synchronized(context.getDataModel()){
            // The data is disposed before it leaves the map, while the monitor is held, so no
            // other locked caller can fetch a disposed entry in between.
            ParticipantData data = getParticipantData( clientId);

            if( data != null ) {
                data.dispose();
                if( participants.remove( clientId) == null ) {
                    Debug.message( this, "removeParticipant", 
                            "client not removed from participants: " + clientId);
                }
            }
        }
        Debug.lockLeave(this, "DataExporter.removeParticipant", "DataModel", context.getDataModel());
    }

    /**
     * Gives the node its root (a ScreenRoot roots itself, any other screen takes its parent's
     * root) and hands it to each online participant. It then walks child screens and tools.
     * createProxy is not read here, and children are always added with false.
     */
    private void addScreen( ParticipantData[] datas, WBNode node, boolean createProxy)
    {
        WBNode parentScreen = node.getParent();

        if( node instanceof ScreenRoot ) {
            node.setRoot( (ScreenRoot) node);
        }
        else {
            node.setRoot( node.getParent().getRoot());
        }
        // Pushes the new root down the subtree before the participants and the recursion below
        // read it.
        node.propagateRooting();

        for( int i = 0; i < datas.length; i++ ) {
            ParticipantData data = datas[i];

            if( data.isOnline() ) {
                if( node instanceof WBNodeContainer ) {
                    // Keyed by object id, so adding the same container again replaces the entry
                    // instead of duplicating it.
                    data.getContainersToSend().put( node.getObjectID(), node);
                }
                // If not ScreenRoot, verify that the parent screen is accessible, then add the
                // screen proxy
                if( !(node instanceof ScreenRoot) && data.isContainerSent( node.getParent()) ) {
                    // A non-root screen gets a proxy only for participants that already have its
                    // parent container; others get just the container entry above.
                    node.setNodeReparenting( false);
                    // if the parent is a ScreenModel, then directly add to the export data
                    // but protect against errors by cleaning up data if it should fail.
                    if( parentScreen instanceof ScreenModel ) {
                        ScreenExportData sExport = data.getScreenExportData( parentScreen, true);

                        // A failed proxy add cleans the export data so no half-filled entry stays
                        // for that participant.
                        if( !sExport.addScreenProxy( node) ) {
                            sExport.cleanExportData();
                        }
                    }
                    else {
                        Validator.logAlways( "Added screen with no parent: "
                            + WBUtils.objectName( node));
                    }
                }
            }
        }
        // Children are visited only when the node is not reparenting; the flag may have been
        // cleared above for a participant whose parent container was sent.
        if( !node.isReparenting() ) {
            Iterator iter = node.iterateScreens();

            while( iter.hasNext() ) {
                WBNode child = (WBNode) iter.next();

                if( child instanceof ScreenModel ) {
                    addScreen( datas, child, false);
                }
            }
            // recursively traverse all tools on this node
            iter = node.iterateTools();
            while( iter.hasNext() ) {
                WBNode child = (WBNode) iter.next();

                if( child instanceof AbstractToolModel ) addTool( datas, child, false);
            }
        }
        // Cleared again so the flag is off whichever branch ran, including for offline-only or
        // empty participant arrays.
        node.setNodeReparenting( false);
    }

    /**
     * Works depth-first: child screens, then child tools, then this node's deletion and proxy
     * removal for every participant, and finally the conference detach. Children are therefore
     * queued for deletion before their parent.
     */
    private void removeScreen( ParticipantData[] datas, WBNode node, Short originatorId,
        boolean supressDelete)
    {
        node.setOriginator();
        // Children see suppression if this node auto-deletes its children or if an ancestor
        // already suppressed; this node's own deletion uses only the incoming flag.
        boolean newSupressDelete = node.autoDeletesChildren() || supressDelete;
        Iterator iter = node.iterateScreens();

        while( iter.hasNext() ) {
            WBNode child = (WBNode) iter.next();

            if( child instanceof ScreenModel ) {
                removeScreen( datas, child, originatorId, newSupressDelete);
            }
        }
        // recursively traverse all tools on this node
        iter = node.iterateTools();
        while( iter.hasNext() ) {
            WBNode child = (WBNode) iter.next();

            if( child instanceof AbstractToolModel ) {
                removeTool( datas, child, originatorId, newSupressDelete);
            }
        }

        for( int i = 0; i < datas.length; i++ ) {
            ParticipantData data = datas[i];

            // No online check here, so offline participants also queue the deletion. originatorId
            // must be non-null, since equals is called on it. The originator's copy is suppressed.
            data.addDeletion( node, originatorId.equals( data.getClientId()) || supressDelete);
            // get the exporter data parent and remove the exported screen,
            // if that screen is initialized.
            ScreenExportData sExport = data.getScreenProxyData( node.getParent());
            if( sExport != null ) {
                sExport.removeScreenProxy( node);
                sExport.removeAttributes( node);
            }
        }
        // Runs after every participant has been updated, so the node is still in the conference
        // while its export data is removed.
        node.removeFromConference();
    }

    /**
     * Needs a screen parent; without one the whole subtree is skipped. For each online participant
     * a reparenting tool is re-added only once its parent container was sent, a proxy gets only
     * its proxy, and any other tool is added whole. Child tools follow with createProxy false.
     */
    private void addTool( ParticipantData[] datas, WBNode tool, boolean createProxy)
    {
        ScreenModel screen = tool.findScreenParent();

        if( screen == null ) {
            Validator.logAlways( "DataExporter.addTool: no screenParent for: "
                + WBUtils.objectName( tool));
            return;
        }
        for( int i = 0; i < datas.length; i++ ) {
            ParticipantData data = datas[i];

            if( data.isOnline() ) {
                if( tool instanceof WBNodeContainer ) {
                    data.getContainersToSend().put( tool.getObjectID(), tool);
                }
                // A tool being moved can be sent only after its new parent container is known to
                // the participant; otherwise it is left for a later add.
                if( tool.isReparenting() ) {
                    // if tool still can't be sent, then clean up the export data
                    // so it is not added to the map.
                    if( data.isContainerSent( tool.getParent()) ) {
                        ScreenExportData screenExportData = data.getScreenExportData( tool, true);
                        // add the rest if we can. If not, clean.
                        if( !screenExportData.addTool( tool, createProxy) ) {
                            screenExportData.cleanExportData();
                        }
                    }
                }
                else if( tool instanceof WBNodeProxy ) {
                    // The parent must be a container the participant already has, or the proxy
                    // would point at something the participant never received.
                    WBNode toolParent = tool.getParent();
                    // only add proxies whose parent container has been sent
                    if( toolParent.isContainer() && data.isContainerSent( toolParent) ) {
                        ScreenExportData screenExportData = data.getScreenExportData( tool, true);
                        // add only the proxy. If not, clean the data
                        if( !screenExportData.addToolProxy( tool) ) {
                            screenExportData.cleanExportData();
                        }
                    }
                }
                else {
                    // Any other tool goes straight into the export data with the caller's
                    // createProxy, which is true only for the top-level add.
                    ScreenExportData screenExportData = data.getScreenExportData( tool, true);
                    tool.isReparenting();

                    if( !screenExportData.addTool( tool, createProxy) ) {
                        screenExportData.cleanExportData();
                    }
                }
            }
        }

        // recursively traverse all tools on this node
        Iterator iter = tool.iterateTools();
        // The recursion checks only AbstractToolModel children; other nodes under a tool are not
        // added.
        while( iter.hasNext() ) {
            WBNode node = (WBNode) iter.next();

            if( node instanceof AbstractToolModel ) {
                addTool( datas, node, false);
            }
        }
    }

    /**
     * Children are removed before the tool itself, then the tool is detached from the conference.
     */
    private void removeTool( ParticipantData[] datas, WBNode tool, Short originatorId,
        boolean supressDelete)
    {
        tool.setOriginator();
        // As in removeScreen, the combined flag covers only the children; this tool's own delete
        // still uses the incoming flag.
        boolean newSupressDelete = tool.autoDeletesChildren() || supressDelete;

        // recursively traverse all tools on this node
        Iterator iter = tool.iterateTools();
        while( iter.hasNext() ) {
            WBNode child = (WBNode) iter.next();

            if( child instanceof AbstractToolModel ) {
                removeTool( datas, child, originatorId, newSupressDelete);
            }
        }

        // Like removeScreen, this loop does not check whether the participant is online.
        for( int i = 0; i < datas.length; i++ ) {
            ParticipantData data = datas[i];
            // first remove the tool from the participant's screen export data
            ScreenExportData sExport = data.getScreenExportData( tool
                .getScreenParent(), false);
            // A participant that never got export data for the tool's screen has nothing to
            // remove, but still queues the deletion.
            if( sExport != null ) {
                sExport.removeTool( tool);
            }
            // save the delete for later send,
            // supressed for the originating client
            data.addDeletion( tool, data.getClientId().equals( originatorId) || supressDelete);
        }
        // Detaches only after all participants have recorded the deletion.
        tool.removeFromConference();
    }

    /**
     * Reached only through addToConference with a non-empty array, which getDistributionDatas
     * builds only when a screen was found, so screen is non-null here.
     */
    private void addAttribute( ParticipantData[] datas, AbstractAttribute attribute)
    {
        WBNode node = attribute.getParent();
        ScreenModel screen = node.findScreenParent();

        // Offline participants are skipped; they pick up state when addParticipant re-initializes
        // them.
        for( int i = 0; i < datas.length; i++ ) {
            ParticipantData data = datas[i];

            if( data.isOnline() ) {
                ScreenExportData screenExportData = data.getScreenExportData( screen, true);
                screenExportData.addAttribute( attribute);
            }
        }
    }

    /**
     * Unlike addAttribute, this runs for every participant in the array, online or not, and never
     * creates export data.
     */
    private void removeAttribute( ParticipantData[] datas, AbstractAttribute attribute)
    {
        WBNode node = attribute.getParent();
        ScreenModel screen = node.findScreenParent();

        Debug.message( this, "removeAttribute", "data exporter removing attribute: " + attribute
            + ", on parent: " + node);
        for( int i = 0; i < datas.length; i++ ) {
            ParticipantData data = datas[i];

            // With false the lookup may return null; a participant without data for the screen has
            // nothing to remove.
            ScreenExportData screenExportData = data.getScreenExportData( screen, false);
            if( screenExportData != null ) {
                screenExportData.removeAttribute( attribute);
            }
        }
    }


    /**
     * Retrieve the participant data for a clientId, null otherwise. Note: For local client, client
     * id = (short) 0.
     */
    public ParticipantData getParticipantData( Short clientId)
    {
        // The monitor is re-entrant, so callers that already hold the data model lock can call
        // this. The finally clause releases the debug lock record even though the return sits
        // inside the block.
        try {
            Debug.lockEnter(this, "DataExporter.getParticipantData", "DataModel", context.getDataModel()
                );
            synchronized(context.getDataModel()){
                return (ParticipantData) participants.get( clientId);
            }
        }
        finally{
            Debug.lockLeave(this, "DataExporter.getParticipantData", "DataModel", context.getDataModel()
                );
        }
    }

    public void receiveData( ChannelDataEvent cde)
    {
        Debug.lockEnter(this, "DataExporter.receiveData", "DataModel", context.getDataModel());
        synchronized(context.getDataModel()){
	        Short clientId = context.getIDProcessor().getClientId( new Short( cde
	            .getSourceAddress()));
	        ParticipantData data = getParticipantData( clientId);
	
	        // The first data from an unknown sender only registers it, with null collections; that
	        // data is not passed to a codec.
	        if( data == null ) {
	            addParticipant( clientId, null, null, null);
	        }
	        else {
	            DataCodec codec = data.getDataCodec();
	
	            codec.processChannelData( cde);
	        }
        }
        Debug.lockLeave(this, "DataExporter.receiveData", "DataModel", context.getDataModel());
    }

    /**
     * toString
     * 
     * @return String
     */
    public String toString()
    {
        // Lists each participant by client id, then appends the viewed-screens dump.
        StringBuffer buf = new StringBuffer();

        buf.append( "\n\nDataExporter:");
        if( participants != null ) {
            Iterator keyIter = participants.keySet().iterator();

            while( keyIter.hasNext() ) {
                Short client = (Short) keyIter.next();

                buf.append( "\n Participant: " + client
                    + (ParticipantData) participants.get( client));
            }
        }
        // The header is already in the buffer, so this newline is always added.
        if( buf.length() > 0 ) buf.append( "\n");
        buf.append( viewedScreens.toString());
        return buf.toString();
    }

    // ************************************************************************
    // ******************* Node add and remove **********************
    // *********************************************************************

    /**
     * Add the template to the conference, using its originator.
     * 
     * @param template RegisteredTemplate
     */
    public void addToConference( RegisteredTemplate template)
    {
        Debug.lockEnter(this, "DataExporter.addToConference1", "DataModel", context.getDataModel());
        synchronized(context.getDataModel()){
	        // ignore adds if the adder is stopped
	        if( context.getClientList() != null ) {
	            // make sure the template has an originator
	            if( template.getOriginator() == null ) template.setOriginator();
	            // setOriginator is called first when the template has none, so the overload below
	            // is never handed a null originator from here.
	            addToConference( template, template.getOriginator());
	        }
        }
        Debug.lockLeave(this, "DataExporter.addToConference1", "DataModel", context.getDataModel());
    }

    public void addToConference( RegisteredTemplate template, Short originatorId)
    {
        // Playback never distributes changes.
        if( context.isPlayback() ) return;
        // The originator is left out. When no participant remains, even the rooting and
        // in-conference propagation below is skipped.
        ParticipantData[] datas = getDistributionDatas( template, originatorId);
        if( datas.length > 0 ) {
            if( template instanceof WBNode ) {
                ((WBNode) template).propagateRooting();
                ((WBNode) template).propagateInConference();
            }
            // Blocking during the update makes codecs that note themselves blocked wait until
            // every participant's export data has been changed.
            blockCodecs();
            try {
                Debug.lockEnter(this, "DataExporter.addToConference2", "DataModel", context.getDataModel());
                synchronized(context.getDataModel()){
                    addToConference( template, datas);
                }
            }
            finally {
                Debug.lockLeave(this, "DataExporter.addToConference2", "DataModel", context.getDataModel());
                // Runs even if the add throws, so each recipient's codec gets a chance to send,
                // then the block is released and any queued codecs run.
                for( int i = 0; i < datas.length; i++ ) {
                    datas[i].getDataCodec().doWork();
                }
                unblockCodecs();
            }
        }
    }

    /**
     * Dispatches by template type: tools and screens go through the recursive add with createProxy
     * true at the top level, attributes through addAttribute, anything else is logged.
     */
    private void addToConference( RegisteredTemplate template, ParticipantData[] datas)
    {
        boolean createProxies = true;
        if( template instanceof WBNode ) {
            WBNode node = (WBNode) template;

            node.setInConference( true);
            node.setOriginator();
            // isTool picks the branch, so a node that is a tool goes through addTool even if it
            // also has screen children.
            if( node.isTool() )
                addTool( datas, node, createProxies);
            else
                addScreen( datas, node, createProxies);
        }
        else if( template instanceof AbstractAttribute ) {
            addAttribute( datas, (AbstractAttribute) template);
        }
        else {
            Validator.logAlways( "DataExporter.addToConference: cannot add: "
                + template.getName());
        }
    }

    /**
     * Finds the screen that governs a template and returns the registered participants in that
     * screen's distribution, leaving out originatorId. Example: distribution {1,2,3}, originator
     * 2, no entry for 3, gives only the data for client 1.
     */
    private ParticipantData[] getDistributionDatas( RegisteredTemplate template,
        Short originatorId)
    {
        ScreenModel screen = null;
        RegisteredTemplate nodeTemplate = template;

        // An attribute is routed by the node it belongs to.
        if( template instanceof AbstractAttribute ) {
            nodeTemplate = ((AbstractAttribute) template).getParent();
        }

        if( nodeTemplate instanceof ScreenModel ) {
            screen = (ScreenModel) nodeTemplate;
        }
        else if( nodeTemplate instanceof AbstractToolModel ) {
            screen = ((AbstractToolModel) nodeTemplate).findScreenParent();
        }
        else if( nodeTemplate instanceof WBNodeProxy ) {
            // A tool proxy searches up for its screen; any other proxy's parent is cast straight
            // to ScreenModel, so it must be one.
            if( ((WBNodeProxy) nodeTemplate).isTool() ) {
                screen = ((WBNodeProxy) nodeTemplate).findScreenParent();
            }
            else {
                screen = (ScreenModel) ((WBNodeProxy) nodeTemplate).getParent();
            }
        }
        if( screen == null ) {
            // only report conference nodes and non-node templates
            if( !(nodeTemplate instanceof WBNode) || ((WBNode) nodeTemplate).isConferenceNode() ) {
                Debug.error( this, "getDistributionDatas", "template: " + template
                    + ", has null screen");
            }
            // No screen means no recipients; callers treat an empty array as nothing to send.
            return new ParticipantData[0];
        }
        // The array is sized for the whole distribution, and entries with no ParticipantData are
        // skipped.
        Short[] participantIds = screen.getDistribution();
        ArrayList participants = new ArrayList( participantIds.length);

        for( int i = 0; i < participantIds.length; i++ ) {
            // only add the template to the nodes in the distribution,
            // which are not the originator of the add.
            if( !participantIds[i].equals( originatorId) ) {
                // removeFromConference passes BROADCAST_ADDRESS as the originator, so only a
                // distribution entry equal to that address would be left out there.
                ParticipantData participantData = getParticipantData( participantIds[i]);

                if( participantData != null ) {
                    participants.add( participantData);
                }
            }
        }
        ParticipantData[] datas = new ParticipantData[participants.size()];

        datas = (ParticipantData[]) participants.toArray( datas);
        return datas;
    }

    /**
     * Stores the receipt while codecs are blocked; the codec is not kicked directly, but the
     * unblock runs any codec noted meanwhile.
     */
    public void addProxyReceipt( ProxyReceipt proxyReceipt, Short clientId)
    {
        blockCodecs();
        try {
            Debug.lockEnter(this, "DataExporter.removeFromConference1", "DataModel", context.getDataModel());
            synchronized(context.getDataModel()){
                ParticipantData data = getParticipantData( clientId);
                if( data != null ) {
                    data.addProxyReceipt( proxyReceipt);
                }
            }
        }
        finally {
            Debug.lockLeave(this, "DataExporter.removeFromConference1", "DataModel", context.getDataModel());
            unblockCodecs();
        }
    }

    public void removeFromConference( RegisteredTemplate template)
    {
        Debug.lockEnter(this, "DataExporter.removeFromConference1", "DataModel", context.getDataModel());
        synchronized(context.getDataModel()){
            
	        // ignore removes if the remover is stopped
	        if( context.getClientList() != null ) {
	            // if the template has an originator, use it, otherwise,
	            // use the local client id.
	            if( template.getOriginator() == null ) template.setOriginator();
	            removeFromConference( template, template.getOriginator());
	        }
        }
        Debug.lockLeave(this, "DataExporter.removeFromConference1", "DataModel", context.getDataModel());
    }

    /**
     * Unlike adds, every distribution member is targeted, and the originator is handled per
     * participant by the delete suppression flag in removeTool and removeScreen.
     */
    public void removeFromConference( RegisteredTemplate template, Short originatorId)
    {
        if( context.isPlayback() ) return;
        // The array is computed before the reparenting check, so an early return still leaves a
        // valid array for the finally block.
        ParticipantData[] datas = getDistributionDatas( template, ScreenModel.BROADCAST_ADDRESS);
        // The early return inside the try still goes through finally, so the block is always
        // released.
        blockCodecs();
        try {
            Debug.lockEnter(this, "DataExporter.removeFromConference2", "DataModel", context.getDataModel());
            synchronized(context.getDataModel()){
                if( template instanceof WBNode ) {
                    WBNode node = (WBNode) template;
                    // basically if not in conference, then no reason to continue code
                    if( node.isReparenting() || !node.isConferenceNode() ) {
                        return;
                    }
                    if( node.isTool() ) {
                        // Starts with no suppression; only the originator's copy and auto-deleted
                        // children are suppressed further down.
                        removeTool( datas, node, originatorId, false);
                    }
                    else {
                        removeScreen( datas, node, originatorId, false);
                    }
                }
                else if( template instanceof AbstractAttribute ) {
                    removeAttribute( datas, (AbstractAttribute) template);
                }
                else {
                    Validator.logAlways( "DataExporter.removeFromConference: "
                        + "Unknown template: " + template.getName());
                }
            }
        }
        finally {
            Debug.lockLeave(this, "DataExporter.removeFromConference2", "DataModel", context.getDataModel());
            // As in addToConference, every targeted codec runs after the change, even when the
            // removal stopped early or threw.
            for( int i = 0; i < datas.length; i++ ) {
                datas[i].getDataCodec().doWork();
            }
            unblockCodecs();
        }
    }

    /**
     * With a client id the reference is noted for that participant only; without one it goes to
     * each screen's distribution, leaving out this client and the originator.
     */
    public void noteDataInTransit( Long mediaID, Short originator, Short clientId,
        ItemData itemData)
    {
        if( context.getStatus() == null ) return;
        if( context.getStatus() == null || mediaID == null ) return;
        // without the high bit set the id is a screen id,
        // so reference that screen directly.
        if( (mediaID.longValue() & 0x8000000000000000L) == 0 ) {
            addScreenReference( mediaID, originator, clientId, itemData);
        }
        else {
            // a media id: reference every screen that holds the media
            MediaID id = new MediaID( mediaID);

            // The cache's in-transit count is raised once per call, however many screens hold the
            // media.
            context.getMediaCache().incrementInTransit( id);
            HashSet screenUIDSet = context.getMediaCache().getScreenUIDSet( mediaID);
            if( screenUIDSet != null ) {
                Iterator iter = screenUIDSet.iterator();
                while( iter.hasNext() ) {
                    Long screenUID = (Long) iter.next();
                    // A media item on several screens is noted once per screen. Example: screens A
                    // and B, each distributed to {me, 1, 2}, originator 1, gives participant 2 two
                    // notes.
                    addScreenReference( screenUID, originator, clientId, itemData);
                }
            }
            else {
                WBUtils.timedLog( "DataExporter", "noteDataInTransit, no screens for mediaItem: "
                    + WBUtils.uniqueLongID( mediaID));
            }
        }
    }

    private void addScreenReference( Long screenUID, Short originator, Short clientId,
        ItemData itemData)
    {
        // A direct client id skips the screen lookup entirely.
        if( clientId != null ) {
            ParticipantData data = getParticipantData( clientId);
            if( data != null ) {
                data.noteDataInTransit( itemData);
            }
        }
        else {
            try {
                // A failed lookup or cast, or a null screen whose getDistribution throws, ends in
                // the empty catch, so nothing is noted.
                ScreenModel screen = (ScreenModel) context.getObjectManager().getObjectFromMap(
                    screenUID);
                Short[] distribution = screen.getDistribution();

                // Both this client's own id and the originator are left out.
                for( int i = 0; i < distribution.length; i++ ) {
                    if( !distribution[i].equals( context.getIDProcessor().getMyId()) ) {
                        if( !distribution[i].equals( originator) ) {
                            ParticipantData data = getParticipantData( distribution[i]);
                            if( data != null ) {
                                data.noteDataInTransit( itemData);
                            }
                        }
                    }
                }
            }
            catch( Exception ex ) {}
        }
    }

    /**
     * doneDataInTransit releases the transit references noted by noteDataInTransit.
     * 
     * @param mediaID Long
     * @param originator Short
     * @param clientId Short
     * @param allRefs boolean
     * @param itemData ItemData
     */
    public void doneDataInTransit( Long mediaID, Short originator, Short clientId, boolean allRefs,
        ItemData itemData)
    {
        if( mediaID == null || context.getStatus() == null ) return;

        // without the high bit set the id is a screen id,
        // so release that screen directly.
        if( (mediaID.longValue() & 0x8000000000000000L) == 0 ) {
            removeScreenReference( mediaID, originator, clientId, allRefs, itemData);
        }
        else {
            MediaID id = new MediaID( mediaID);

            // check if the id is still in transit. If not, return.
            if( !context.getMediaCache().isInTransit( id) ) return;
            // decrement the mediaCache queue
            context.getMediaCache().decrementInTransit( id);
            // Called only after the cache count was lowered once, mirroring the single increment
            // in noteDataInTransit.
            HashSet screenUIDSet = context.getMediaCache().getScreenUIDSet( mediaID);
            // decrement the refCount for each screen in the set
            if( screenUIDSet != null ) {
                Iterator iter = screenUIDSet.iterator();
                while( iter.hasNext() ) {
                    Long screenUID = (Long) iter.next();
                    removeScreenReference( screenUID, originator, clientId, allRefs, itemData);
                }
            }
        }
    }

    public void removeTransitRefs( Long screenUID)
    {
        // Releases the screen for every distribution member first (allRefs true, no item data);
        // only the loop below holds the data model monitor.
        removeScreenReference( screenUID, null, null, true, null);
        synchronized(context.getDataModel()){
	        Iterator iter = participants.values().iterator();
	        
	        while( iter.hasNext() ) {
	            ParticipantData data = (ParticipantData) iter.next();
	            data.removeTransitRefs();
	        }
        }
    }

    /**
     * updateTransitRefs notifies all participants to invalidate their transit entries.
     */
    public void updateTransitRefs()
    {
        // onMedia calls this on every media event, so each participant's transit entries are
        // invalidated before the event is handled.
        synchronized(context.getDataModel()){
	        Iterator iter = participants.values().iterator();
	
	        while( iter.hasNext() ) {
	            ParticipantData data = (ParticipantData) iter.next();
	            data.invalidateTransitEntries();
	        }
        }
    }

    /**
     * removeScreenReference destroy the data reference for this screen
     * 
     * @param screenUID Long
     */
    private void removeScreenReference( Long screenUID, Short originator, Short clientId,
        boolean allRefs, ItemData itemData)
    {
        // With allRefs false the release skips this client and the originator, as the note did.
        // Example: distribution {0,1,2}, own id 0, originator 1: only 2 is released; with allRefs
        // all three are.
        if( clientId != null ) {
            ParticipantData data = getParticipantData( clientId);
            if( data != null ) {
                data.doneDataInTransit( itemData);
            }
        }
        else {
            try {
                ScreenModel screen = (ScreenModel) context.getObjectManager().getObjectFromMap(
                    screenUID);
                Short[] distribution = screen.getDistribution();

                for( int i = 0; i < distribution.length; i++ ) {
                    // allRefs short-circuits both exclusions.
                    if( allRefs
                        || (!distribution[i].equals( context.getIDProcessor().getMyId()) && !distribution[i]
                            .equals( originator)) )
                    {
                        ParticipantData data = getParticipantData( distribution[i]);
                        if( data != null ) {
                            data.doneDataInTransit( itemData);
                        }
                    }
                }
            }
            catch( Exception ex ) {}
        }
    }

    public void onMediaListenersChange( MediaData mediaData, MediaListener l, boolean added)
    {}

    // ********************************************************************
    // ************** Screen Viewing marker methods ******************
    // ********************************************************************
    /**
     * noteClientScreen notifies every participant in the screen's distribution, except the local
     * client and the originator, of a status change.
     * 
     * @param screenUID Long
     * @param originator Short
     */
    void noteClientScreen( Long screenUID, Short originator)
    {
        // A null originator leaves out only this client. Participants with no data are logged, and
        // any exception from the lookup or cast is swallowed.
        try {
            ScreenModel screen = (ScreenModel) context.getObjectManager().getObjectFromMap(
                screenUID);
            Short[] participants = screen.getDistribution();

            for( int i = 0; i < participants.length; i++ ) {
                if( !participants[i].equals( context.getIDProcessor().getMyId()) ) {
                    if( originator == null || !participants[i].equals( originator) ) {
                        ParticipantData data = getParticipantData( participants[i]);
                        if( data != null ) {
                            data.noteStatusChange();
                        }
                        else {
                            WBUtils.timedLog( "DataExporter",
                                "noteClientScreen, bad participant data for client: "
                                    + participants[i]);
                        }
                    }
                }
            }
        }
        catch( Exception ex ) {}
    }

    /**
     * onAddViewedScreensChange Called when a viewed screen entry was changed. All clients need to
     * be notified as to their best screens.
     * 
     * @param screenUID Long
     * @param viewedScreensViewers ScreenViewerList
     * @param clientId Short
     */
    public void onAddViewedScreensChange( Long screenUID,
        ViewedScreens.ScreenViewerList viewedScreensViewers, Short clientId)
    {
        // ignore changes for the server and the local client
        if( clientId.equals( ClientIdentification.SERVER_ID)
            || clientId.equals( ClientIdentification.CLIENT_LOCAL) ) return;
        // Only the client whose viewing changed gets a status change; the server and the local
        // client are filtered out first.
        ParticipantData data = getParticipantData( clientId);
        if( data != null ) {
            data.noteStatusChange();
        }
    }

    /**
     * onRemoveViewedScreensChange Called when a viewed screen entry was changed. All clients need to
     * be notified as to their best screens.
     * 
     * @param screenUID Long
     * @param viewedScreensViewers ScreenViewerList
     * @param clientId Short
     */
    public void onRemoveViewedScreensChange( Long screenUID,
        ViewedScreens.ScreenViewerList viewedScreensViewers, Short clientId)
    {
        // Same filter as onAddViewedScreensChange.
        if( clientId.equals( ClientIdentification.SERVER_ID)
            || clientId.equals( ClientIdentification.CLIENT_LOCAL) ) return;
        ParticipantData data = getParticipantData( clientId);
        if( data != null ) {
            data.noteStatusChange();
        }
    }

    /**
     * onViewedChange - this indicates that an arbitrary number of changes may have occurred.
     */
    public void onViewedChange()
    {
        // Participants are copied under the monitor, and the invalidation runs on the copy without
        // holding it.
        ParticipantData[] partDatas = null;
        synchronized (context.getDataModel() ) {
            partDatas = new ParticipantData[ participants.size() ];
            partDatas = (ParticipantData[]) participants.values().toArray( partDatas );
        }
        // Only online participants are invalidated.
        for(int i = 0; i < partDatas.length; i++)
        {
            ParticipantData data = partDatas[i];
            if( data.isOnline() )
            {
                data.invalidateTransitEntries();
                data.invalidateLastBest(null);
            }
        }
    }
            
            
    public void processViewList( List viewList )
    {
        // Not synchronized; the thread sets this field back to null when it ends, so a later call
        // starts a new processor.
        if( viewListProcessor == null )
        {
            viewListProcessor = new ViewListProcessor( this );
            viewListProcessor.start();
        }
        
        viewListProcessor.addViewList( viewList );
    }        
            
            
            
    /**
     * Reports the local client's move, sending only values that differ from the last call.
     * Example: last (A,B), now (A,C) gives leaving null and joining C; now (B,B) returns at once
     * and keeps the stored pair.
     */
    public void goneToScreen( Long leavingScreenUID, Long joiningScreenUID )
    {
        Long Leaving = null;
        Long Joining = null;
        
        // if both ids are non-null and the same, return immediately,
        // so as to ignore hesitaitons in the same screen.
        // If either id is null, send it regardless, since it is a change.
        if( leavingScreenUID != null && joiningScreenUID != null &&
            leavingScreenUID.equals( joiningScreenUID ) )
        {
            return;
        }
            
        // A null argument is never sent; it still replaces the stored value below.
        if( leavingScreenUID != null && !leavingScreenUID.equals( this.leavingScreenUID ) )
            Leaving = leavingScreenUID;
        
        if( joiningScreenUID != null && !joiningScreenUID.equals( this.joiningScreenUID ) )
            Joining = joiningScreenUID;
        
        // Called even when both values end up null; the aggregator receives that entry as given.
        addAggregateScreenViewing( ClientIdentification.CLIENT_LOCAL, Leaving, Joining );
        
        // Stored after the send, so the next call compares against these raw arguments, including
        // nulls.
        this.leavingScreenUID = leavingScreenUID;
        this.joiningScreenUID = joiningScreenUID;
    }
    
    
    /**
     * addAggregateScreenViewing
     * 
     * @param clientId Short
     * @param Joining ScreenModel
     * @param Leaving ScreenModel
     */
    public void addAggregateScreenViewing( Short clientId, ScreenModel Joining, ScreenModel Leaving )
    {
        // This overload takes joining before leaving, while the Long overload takes leaving first;
        // the call below passes them in that order. Screens not in the conference become null.
        Long LeavingUID = Leaving != null && Leaving.isConferenceNode() ? Leaving.getObjectID() : null;
        Long JoiningUID = Joining != null && Joining.isConferenceNode() ? Joining.getObjectID() : null;

        addAggregateScreenViewing( clientId, LeavingUID, JoiningUID );
    }


    /**
     * Locks the context, not the data model, so the timer task can share the same guard. Offline
     * contexts and viewings by the server are ignored.
     */
    public void addAggregateScreenViewing( Short clientId, Long LeavingUID, Long JoiningUID )
    {
        synchronized(context ){
            if( !context.isOnline() || context.isServer( clientId) ) return;
            
            // use a lazy instantiation of the aggregator
            if( screenViewingAggregation == null )
            {
                // The list of Viewing records is created along with the aggregator; both are null
                // again after every send.
                screenViewingAggregation = new NoteScreenViewing( context );
                viewList = new LinkedList();
            }
            
            screenViewingAggregation.addViewing( LeavingUID, JoiningUID, clientId );
            viewList.add( new Viewing( LeavingUID, JoiningUID, clientId ) );
            
            // send at once when the aggregator grows too large,
            // so a new instance is created for further entries.
            if( screenViewingAggregation.entryCount() > 200 )
            {
                // Once the aggregator holds more than 200 entries it is sent right away; later
                // entries start a new aggregator.
                sendAggregate( screenViewingAggregation, viewList );
                screenViewingAggregation = null;
                viewList = null;
            }
            
            // A client sends every viewing at once. After an overflow send the aggregator is null,
            // and sendAggregate returns on null, so nothing is sent twice.
            if( context.isClient() )
            {
                sendAggregate( screenViewingAggregation, viewList );
                screenViewingAggregation = null;
                viewList = null;
            }
            else
            {
                // Other contexts batch viewings and send them when the timer fires.
                if( aggregationTimer == null )
                {
                    aggregationTimer = new LightweightTimer(
                        new Runnable(){
                        public void run()
                        {
                            // The task takes the same monitor as the method, so it never sends
                            // while an entry is being added.
                            synchronized( context )
                            {
                                sendAggregate( screenViewingAggregation, viewList );
                                screenViewingAggregation = null;
                                viewList = null;
                            }
                        }
                    });
                }
                // Scheduled only when not already pending, so every viewing added before it fires
                // goes out in one send.
                if( !aggregationTimer.isScheduled() )
                {
                    aggregationTimer.scheduleIn( 1000 );
                }
            }
        }
    }

    private void sendAggregate( NoteScreenViewing aggregation, List viewList)
    {
        // Empty or null aggregates are dropped, which makes repeated sends after a reset harmless.
        if( aggregation == null || aggregation.isEmpty() ) return;
        
        // Directive 5 goes to target 0 from a client and to target -2 otherwise.
        if( context.isClient() )
            context.getDataProcessor().sendDirective( (byte) 5, aggregation, (short) 0);
        else
            context.getDataProcessor().sendDirective( (byte) 5, aggregation, (short) -2);
        
        // After the directive goes out, the same viewings are queued for the background processor,
        // which applies them locally.
        if(    viewList != null
            && !viewList.isEmpty() )
        {
            processViewList( viewList );
        }
    }
    
    // ********************************************************************
    // ************** DataCodec distribution methods **************
    // ********************************************************************

    /**
     * addMedia hands the media to every online participant in the target distribution, except the
     * originator.
     * 
     * @param whichClient Short
     * @param originator Short
     * @param screen ScreenModel
     * @param mediaData MediaData
     */
    public void addMedia( Short whichClient, Short originator, ScreenModel screen,
        MediaData mediaData)
    {
        // Broadcast sends to the screen's whole distribution, skipping the originator; otherwise
        // only whichClient gets it. Offline or unknown participants are skipped, and so is
        // playback.
        Debug.lockEnter(this, "DataExporter.addMedia", "DataModel", context.getDataModel());
        try{
            synchronized(context.getDataModel()){
		        if( screen == null ) {
		            Validator.logAlways( "DataExporter.addMedia: no screen for: " + mediaData);
		            return;
		        }
		        Short[] participants;
		
		        if( whichClient.equals( ScreenModel.BROADCAST_ADDRESS) ) {
		            participants = screen.getDistribution();
		        }
		        else {
		            // If the single target is the originator, the originator is cleared so the
		            // target is still served. Example: whichClient 3, originator 3 sends to 3.
		            participants = new Short[1];
		            participants[0] = whichClient;
		            if( originator.equals( whichClient) ) originator = null;
		        }
		        // The comparison uses short values, so equal ids in different Short objects still
		        // match.
		        for( int i = 0; i < participants.length; i++ ) {
		            if( originator == null ||
		                participants[i].shortValue() != originator.shortValue())
		            {
		                ParticipantData data = getParticipantData( participants[i]);
		                if( data != null
		                    && data.isOnline()
		                    && !context.isPlayback())
		                {
		                    // check if inactive, before adding the object
		                    boolean idle = !data.hasMoreWork();
		                    // idle is read before the add; only a codec that had no pending work
		                    // is started here, while busy codecs are not started again.
		                    data.addMedia( screen, mediaData);
		                    if( idle ) data.getDataCodec().doWork();
		                }
		            }
		        }
            }
        }finally{
            Debug.lockLeave(this, "DataExporter.addMedia", "DataModel", context.getDataModel());
        }
    }

    /**
     * incrementMediaReceived counts the media as sent to the client, without sending it.
     * 
     * @param mediaData MediaData
     * @param clientId Short
     */
    public void incrementMediaReceived( MediaData mediaData, Short clientId)
    {
        // The media is recorded as already sent to the client, with null for the second argument,
        // so it is not queued for that client.
        ParticipantData data = getParticipantData( clientId);
        if( data != null ) {
            data.addToMediaSent( mediaData.getMediaID(), null);
        }
    }

    /**
     * mediaReceived marks the media as received by the client.
     * 
     * @param mediaData MediaData
     * @param clientId Short
     */
    public void mediaReceived( MediaData mediaData, Short clientId)
    {
        ParticipantData data = getParticipantData( clientId);
        if( data != null ) data.mediaReceived( mediaData);
    }

    /**
     * Hands the whole media map to the originator's participant; an unknown originator is only
     * logged.
     */
    public void initializeMedia( HashMap mediaMap, Short originatorId)
    {
        Debug.lockEnter(this, "DataExporter.defineMedia", "DataModel", context.getDataModel());
        synchronized(context.getDataModel()){
	        ParticipantData data = getParticipantData( originatorId);
	        if( data != null ) {
	            data.initializeMedia( mediaMap);
	        }
	        else {
	            Debug.error( this, "defineMedia", "DataExporter.initializeMedia: " +
	                "cannot find: " + originatorId);
	        }
        }
        Debug.lockLeave(this, "DataExporter.defineMedia", "DataModel", context.getDataModel());
    }

    public void defineMedia( MediaID mediaID, Short originatorId, boolean forceSent, boolean zeroRefCount)
    {
            Debug.lockEnter(this, "DataExporter.defineMedia", "DataModel", context.getDataModel());
            synchronized(context.getDataModel()){
	            // A missing media item, or one with no data or no loaded media, is ignored without
	            // a message; only an unknown originator is logged.
	            ParticipantData data = getParticipantData( originatorId);
	            if( data != null ) {
	                // only accept media whose data is loaded
	                MediaItem mi = context.getMediaCache().getMediaItem( mediaID);
	                if( mi != null )
	                {
		                MediaData md = mi.getMediaData();
	                    if( md != null && md.getMedia() != null )
	                    {
	                        data.mediaReceived( mediaID, forceSent, zeroRefCount );
	                    }
	                }
	            }
	            else {
	                Debug.error(this, "defineMedia",
	                    "DataExporter.defineMedia: cannot find: " + originatorId+
	                    " for media: "+mediaID);
	            }
            }
            Debug.lockLeave(this, "DataExporter.defineMedia", "DataModel", context.getDataModel());
    }

    /**
     * Every event invalidates transit entries; an event of type 2 also removes the media from all
     * participants. The return value is always false.
     */
    public boolean onMedia( MediaEvent mediaEvent)
    {
        updateTransitRefs();
        if( mediaEvent.getEventType() == 2 ) {
            removeMedia( mediaEvent.getMediaItem().getMediaData());
        }
        return false;
    }

    /**
     * getMediaScreen.
     * 
     * @return ScreenModel - null always, no screen is associated with this listener.
     */
    public ScreenModel getMediaScreen()
    {
        return null;
    }

    public void removeMedia( MediaData mediaData)
    {
        Debug.lockEnter(this, "DataExporter.removeMedia", "DataModel", context.getDataModel());
        try{
            synchronized(context.getDataModel()){
	            Iterator iter =  participants.values().iterator();
	
                while( iter.hasNext() ) {
	                ParticipantData data = (ParticipantData) iter.next();
	                // Each participant forgets that the media was sent, so it can be sent again.
	                data.flushMediaSent( mediaData.getMediaID());
	                // release all transit references held for this media
	                try {
	                    // This runs once per participant. With three participants the media's
	                    // in-transit count can be lowered up to three times, and each call stops
	                    // once isInTransit is false. Exceptions are swallowed so the loop reaches
	                    // every participant.
	                    doneDataInTransit( mediaData.getMediaID().getMediaIDLong(), null, null, true, null);
	                }
	                catch( Exception ex ) {}
	            }
            }
        }finally{
            Debug.lockLeave(this, "DataExporter.removeMedia", "DataModel", context.getDataModel());
        }
    }

    public void flushMedia( Short clientId, MediaID mediaID)
    {
        Debug.lockEnter(this, "DataExporter.flushMedia", "DataModel", context.getDataModel());
        synchronized(context.getDataModel()){
	        ParticipantData data = getParticipantData( clientId);
	
	        if( data != null ) {
	            data.flushMediaSent( mediaID);
	        }
        }
        Debug.lockLeave(this, "DataExporter.flushMedia", "DataModel", context.getDataModel());
    }

    /*-**********************************************
     * Send all delete nodes for the given client.
     **********************************************-*/
    public void emitDeletes( WBOutputStream ostr, Short targetClientId)
    {
        // The map is read directly because the monitor is already held.
        Debug.lockEnter(this, "DataExporter.emitDeletes", "DataModel", context.getDataModel());
        synchronized(context.getDataModel()){
	
	        ParticipantData data = (ParticipantData) participants.get( targetClientId);
	        
	        if( data != null ) {
	            data.sendDeletions( ostr);
	        }
	        else {
	            // An unknown target still gets a deletion block, so the stream has the same layout
	            // either way; receiveDeletes reads such a block with receiveEmptyDeletions.
	            ParticipantData.sendEmptyDeletions( ostr);
	        }
        }
        Debug.lockLeave(this, "DataExporter.emitDeletes", "DataModel", context.getDataModel());
    }

    /*-***********************************************
     * Receive the deletions sent by the stream's originator
     ***********************************************-*/
    public void receiveDeletes( WBInputStream istr, boolean process)
    {
        Debug.lockEnter(this, "DataExporter.receiveDeletes", "DataModel", context.getDataModel());
        synchronized(context.getDataModel()){
	        // The participant is chosen by the stream's originator id. process is passed through
	        // to decide whether the deletions are applied.
	        ParticipantData data = (ParticipantData) participants.get( istr.getOriginatorId());
	        
	        if( data != null )
	            data.receiveDeletions( istr, process);
	        else
	            ParticipantData.receiveEmptyDeletions( istr, process);
        }
        Debug.lockLeave(this, "DataExporter.receiveDeletes", "DataModel", context.getDataModel());
    }

    // ********************************************************************
    // ******************** ViewedScreens methods ************************
    // ********************************************************************
    /**
     * emitMyViewedScreen extract just the local client's viewed screen out and send it to the
     * specified client.
     * 
     * @param ostr WBOutputStream
     */
    public void emitMyViewedScreens( WBOutputStream ostr)
    {
        // Only screens the local client is viewing are written, with their full viewer lists.
        Debug.lockEnter(this, "DataExporter.emitMyViewedScreens", "DataModel", context.getDataModel());
        synchronized(context.getDataModel()){
	        emitClientViewedScreens( ostr, ClientIdentification.CLIENT_LOCAL);
        }
        Debug.lockLeave(this, "DataExporter.emitMyViewedScreens", "DataModel", context.getDataModel());
    }

    /**
     * emitClientViewedScreen extract all the viewed screens for a given client so these viewed
     * screens can be sent to all clients, or a client can send it to any specified client.
     * 
     * @param ostr WBOutputStream
     */
    public void emitClientViewedScreens( WBOutputStream ostr, Short clientId)
    {
        // Writes every screen with all of its viewers, no client left out.
        Debug.lockEnter(this, "DataExporter.emitClientViewedScreens", "DataModel", context.getDataModel());
        synchronized(context.getDataModel()){
	        emitViewedScreens( ostr, clientId, null);
        }
        Debug.lockLeave(this, "DataExporter.emitClientViewedScreens", "DataModel", context.getDataModel());
    }

    /**
     * emitViewedScreens extract all the viewed screens for a given client and send that to a
     * single client.
     * 
     * @param ostr WBOutputStream
     */
    public void emitViewedScreens( WBOutputStream ostr, Short acceptClient, Short omitClient)
    {
        // Stream layout: for each screen, its UID, then its viewer ids as shorts, then the end
        // marker; a null UID ends the list. acceptClient picks screens that client views, and
        // omitClient is left out of each list.
        Debug.lockEnter(this, "DataExporter.emitViewedScreens", "DataModel", context.getDataModel());
        synchronized(context.getDataModel()){
            try {
                List screenList = viewedScreens.getViewedScreens();
                Iterator iter = screenList.iterator();
                
                while( iter.hasNext() ) {
                    ViewedScreens.ScreenViewerList viewerList = (ViewedScreens.ScreenViewerList) iter.next();
                    // if not viewed by the client, then skip, continue outer
                    if( acceptClient != null && !viewerList.contains( acceptClient ) ) continue;
                    // count the clients to include, leaving out the omitted client
                    int includeCount = viewerList.size();
                    // Example: viewers {1,4} with omitClient 4 writes UID, 1, marker; viewers {4}
                    // counts 0, so that screen is not written at all.
                    if( omitClient != null )
                    {
                        Iterator iter2 = viewerList.iterator();
                        includeCount = 0;
                        while( iter2.hasNext() )
                        {
                            if( ((Short) iter2.next()).shortValue() != omitClient.shortValue() ) includeCount++;
                        }
                    }
                    // send the ui and client list if it has any vaid clients to inform
                    if( includeCount > 0 )
                    {
                        // Only screens with at least one remaining viewer are written, so a reader
                        // never sees a UID followed directly by the marker.
                        ObjectUID.objectUIDToStream( viewerList.getUID(), ostr );
                        
                        // write each client in list
                        Iterator iter2 = viewerList.iterator();
                        while( iter2.hasNext() ) {
                            short clientId = ((Short) iter2.next()).shortValue();
                            // omit the sending client from the destination list
                            if( omitClient != null &&
                                clientId == omitClient.shortValue() ) 
                            {
                                continue;
                            }
                            // Viewer ids are written in this client's numbering.
                            ostr.writeShort( clientId );
                        }
                        // write end of clientList marker
                        ostr.writeShort( END_OF_SCREENLIST_MARKER );
                    }
                }
                // Written whether or not any screen qualified, so an empty stream is just this
                // marker.
                ObjectUID.objectUIDToStream( null, ostr ); // end of view list marker
            }
            catch( Exception ex ) {
                Debug.exception( this, "emitViewedScreens", ex, true );
            }
        }
        Debug.lockLeave(this, "DataExporter.emitViewedScreens", "DataModel", context.getDataModel());
    }

    public void receiveViewedScreens( WBInputStream istr)
    {
        // Declared outside the try so the invalidation after it gets the last UID read: null after
        // a full stream, or the UID in progress when parsing threw.
        Long screenUID = null;
        Debug.lockEnter(this, "DataExporter.receiveViewedScreens", "DataModel", context.getDataModel());
        synchronized(context.getDataModel()){
            try {
                screenUID = ObjectUID.objectUIDFromStream( istr );
                while( screenUID != null ) {
                    while( true ) {
                        short clientId = WBUtils.readShort( istr, "DataExporter.receiveViewedScreen: read clientId");
                        if( clientId == END_OF_SCREENLIST_MARKER ) {
                            screenUID = ObjectUID.objectUIDFromStream( istr );
                            break;
                        }
                        // Each sender's conference id is mapped to a local id by the stream's
                        // address.
                        short localClient = context.getIDProcessor().conferenceToLocal( clientId, istr.getAddress() );
                        // A mapped id of 0 is skipped, so the stream never changes the local
                        // client's own viewing.
                        if( 0 != localClient )
                            addViewedScreen( screenUID, localClient );
                    }
                }
            }
            catch( Exception ex ) {
                Debug.exception( this, "receiveViewedScreens", ex, true );
            }
            // invalidate the lastBest entries for all participants
            invalidateBestScreen( screenUID );
        }
        Debug.lockLeave(this, "DataExporter.receiveViewedScreens", "DataModel", context.getDataModel());
    }

    /**
     * Parses the same layout as receiveViewedScreens but changes no state; it appends one text
     * entry per client, with no separator between entries.
     */
    public void receiveViewedScreensString( WBInputStream istr, StringBuffer buf)
    {
        Long screenUID = null;
        Debug.lockEnter(this, "DataExporter.receiveViewedScreensString", "DataModel", context.getDataModel());
        synchronized(context.getDataModel()){
            try {
                screenUID = ObjectUID.objectUIDFromStream( istr );
                while( screenUID != null ) {
                    while( true ) {
                        short clientId = WBUtils.readShort( istr, "DataExporter.receiveViewedScreen: read clientId");
                        if( clientId == END_OF_SCREENLIST_MARKER ) {
                            screenUID = ObjectUID.objectUIDFromStream( istr );
                            break;
                        }
                        buf.append( "DataExport.receiveViewedScreenString: receives screen: " +
                            WBUtils.objectName( screenUID, context )+", clientId: "+clientId );
                    }
                }
            }
            catch( Exception ex ) {
                Debug.exception( this, "receiveViewedScreensString", ex, true );
            }
        }
        Debug.lockLeave(this, "DataExporter.receiveViewedScreensString", "DataModel", context.getDataModel());
    }

    /**
     * addViewedScreen for local client
     * 
     * @param screenUID Long
     */
    public void addViewedScreen( Long screenUID)
    {
        // Local client id 0, the value getParticipantData documents for the local client.
        Debug.lockEnter(this, "DataExporter.addViewedScreen1", "DataModel", context.getDataModel());
        synchronized(context.getDataModel()){
	        // add for local client
	        addViewedScreen( screenUID, (short) 0);
        }
        Debug.lockLeave(this, "DataExporter.addViewedScreen1", "DataModel", context.getDataModel());
    }

    /**
     * addScreenViewed by a client. NOTE!!! the clientId passed in here must be the local clientId
     * (as mapped from the conferenceId if necessary) so that the main master lookup can function
     * properly.
     * 
     * @param screenUID Long
     * @param clientId short
     */
    public void addViewedScreen( Long screenUID, short clientId)
    {
        Debug.lockEnter(this, "DataExporter.addViewedScreen2", "DataModel", context.getDataModel());
        synchronized(context.getDataModel()){
	        // The id must already be local, as the Javadoc above says, so it matches entries added
	        // through receiveViewedScreens.
	        viewedScreens.addViewedScreen( screenUID, new Short( clientId));
	
	        // Every participant's best screen is invalidated after the change.
	        invalidateBestScreen( screenUID);
        }
        Debug.lockLeave(this, "DataExporter.addViewedScreen2", "DataModel", context.getDataModel());
    }

    /**
     * removeViewedScreen for local client
     * 
     * @param screenUID Long
     */
    public void removeViewedScreen( Long screenUID)
    {
        Debug.lockEnter(this, "DataExporter.removeViewedScreen1", "DataModel", context.getDataModel());
        synchronized(context.getDataModel()){
	        // remove for local client
	        removeViewedScreen( screenUID, (short) 0);
        }
        Debug.lockLeave(this, "DataExporter.removeViewedScreen1", "DataModel", context.getDataModel());
    }

    /**
     * removeViewedScreen by a client. The clientId passed in here must be the local clientId (0, or
     * as mapped from the conference Id) so that it coordinates properly with the addViewedScreen
     * call.
     * 
     * @param screenUID Long
     * @param clientId short
     */
    public void removeViewedScreen( Long screenUID, short clientId)
    {
        Debug.lockEnter(this, "DataExporter.removeViewedScreen2", "DataModel", context.getDataModel());
        try{
            synchronized(context.getDataModel()){
                // With nothing viewed there is nothing to remove, and the return also skips the
                // invalidation; finally still releases the debug lock record.
                if( viewedScreens.isEmpty() ) return;
                viewedScreens.removeViewedScreen( screenUID, new Short( clientId));
                // update clients in case they have changed their primary viewing
                invalidateBestScreen( screenUID);
            }
        }finally{
            Debug.lockLeave(this, "DataExporter.removeViewedScreen2", "DataModel", context.getDataModel());
        }
    }

    /**
     * removeViewer from all screens
     * 
     * @param clientId Short
     */
    public void removeViewer( Short clientId)
    {
        Debug.lockEnter(this, "DataExporter.removeViewer", "DataModel", context.getDataModel());
        synchronized(context.getDataModel()){
	        // Drops the client from every screen, then invalidates with null, the same call
	        // receiveViewedScreens makes after a full stream.
	        viewedScreens.removeViewer( clientId);
	        invalidateBestScreen( null);
        }
        Debug.lockLeave(this, "DataExporter.removeViewer", "DataModel", context.getDataModel());
    }

    /**
     * getViewedScreens returns the complete set viewed screens mapped to client lists
     * 
     * @return ViewedScreens
     */
    public ViewedScreens getViewedScreens()
    {
        return viewedScreens;
    }

    public Set getClientsScreens( Short clientId)
    {
        // Reads ViewedScreens without taking the data model monitor.
        return viewedScreens.getScreensForClient( clientId);
    }
    
    /**
     * invalidateBestScreen invalidates the last best screen of every participant for the given
     * screen.
     * 
     * @param screenUID Long
     */
    public void invalidateBestScreen( Long screenUID)
    {
        Debug.lockEnter(this, "DataExporter.invalidateBestScreen", "DataModel", context.getDataModel());
        synchronized(context.getDataModel()){
            try {
                // If the lookup or cast throws, the empty catch means no participant is
                // invalidated.
                ScreenModel selectedScreen = (ScreenModel) context.getObjectManager()
                    .getObjectFromMap( screenUID);

                // for each data (client)
                Iterator iter = participants.values().iterator();
                // Every participant is invalidated, online or not, unlike onViewedChange.
                while( iter.hasNext() ) {
                    ParticipantData data = (ParticipantData) iter.next();
                    data.invalidateLastBest( selectedScreen);
                }
            }
            catch( Exception ex ) {
            }
        }
        Debug.lockLeave(this, "DataExporter.invalidateBestScreen", "DataModel", context.getDataModel());
    }


    public boolean validate()
    {
        // Reports a null map, null keys and null values, then asks each participant to validate
        // itself under its key; any failure makes the result false.
        Debug.lockEnter(this, "DataExporter.validate", "DataModel", context.getDataModel());
        try{
            synchronized(context.getDataModel()){
                boolean valid = true;
                if( participants == null )
                {
                    Validator.logAlways( "DataExport participants is null, should be a HashMap.");
                    valid = Validator.setValid( valid, false );
                }
                else
                {
                    Iterator iter = participants.entrySet().iterator();
                    while( iter.hasNext() )
                    {
                        Map.Entry entry = (Map.Entry) iter.next();
                        if( entry.getKey() == null )
                        {
                            Validator.log( "DataExporter.participants has null key as ParticipantId." );
                            valid = Validator.setValid( valid, false );
                        }
                        if( entry.getValue() == null )
                        {
                            Validator.log( "DataExporter.participants has null value as ParticipantData." );
                            valid = Validator.setValid( valid, false );
                        }
                        else
                        {
                            ParticipantData data = (ParticipantData) entry.getValue();
                            Short participantId = (Short) entry.getKey();
                            // The &= keeps false once any participant has failed.
                            valid &= data.validate( participantId );
                        }
                    }
                }
                return valid;
            }
        }finally{
            Debug.lockLeave(this, "DataExporter.loadTemplate", "DataModel", context.getDataModel());
        }
    }
    
    
    public String exportStatus()
    {
        // Builds a status report of the block count, blocked codecs and each participant's codec
        // and data, then the viewed-screens dump.
        Debug.lockEnter(this, "DataExporter.loadTemplate", "DataModel", context.getDataModel());
        try{
            synchronized(context.getDataModel()){
            	StringBuffer buf = new StringBuffer( "\n DATA EXPORTER: codecBlock count:" +
                    blocker+"\n" );
                Iterator iter = blockedCodecs.iterator();

                while( iter.hasNext() ) {
                    DataCodec codec = ((DataCodec) iter.next());
                    buf.append( "\n Codec blocked for lock for participant: "+
                        codec.getParticipantData().getClientAddress() );
                }
            
                iter = participants.values().iterator();

                while( iter.hasNext() ) {
                    ParticipantData data = (ParticipantData) iter.next();
                    buf.append( data.getDataCodec().toString()
                            +"\nParticipant: "+data.getClientAddress()+
                            ", is blocked: "+data.getDataCodec().isBlocked()+
                            ", has data: "+data.toString() );
                    // Running each codec is a side effect of asking for this report.
                    data.getDataCodec().doWork();
                }
                buf.append( "\n" );
            	buf.append( viewedScreens.toString() );
                return buf.toString();
            }
        }finally{
            Debug.lockLeave(this, "DataExporter.validate", "DataModel", context.getDataModel());
        }
    }

    /**
     * <b>Description:</b> This class has the ability to track reference on the mediaData for a
     * given screen.
     */
    class MediaRef
    {
        /**
         * A null set means no screens recorded: isEmpty is true and the count is 0, yet
         * containsScreen returns true for any UID.
         */
        HashSet screens; // key = ScreenUID
        MediaID mediaID;
        Long mediaIDLong;

        /**
         * Constructor
         * 
         * @param mediaID Long
         */
        public MediaRef( Long mediaID)
        {
            // Keeps the id both as the raw long and as a MediaID; the screen set starts null.
            this.mediaIDLong = mediaID;
            this.mediaID = new MediaID( mediaID);
            screens = null;
        }

        /**
         * isEmpty
         * 
         * @return boolean
         */
        public boolean isEmpty()
        {
            return screens == null || screens.isEmpty();
        }

        /**
         * addRef does nothing.
         */
        public void addRef()
        {}

        /**
         * containsScreen.
         * 
         * @param screenUID Long
         * @return boolean
         */
        public boolean containsScreen( Long screenUID)
        {
            // Example: a fresh MediaRef answers containsScreen(any UID) with true while
            // getRefCount is 0.
            return screens == null || screens.contains( screenUID);
        }

        /**
         * getRefCount
         * 
         * @return int
         */
        public int getRefCount()
        {
            return screens == null ? 0 : screens.size();
        }
    }
    
    /**
     * A worker thread that takes queued view lists one at a time and applies them to the
     * exporter's ViewedScreens; it leaves the exporter's processor field null when it ends.
     */
    static class ViewListProcessor extends CThread implements ShutdownListener {
        
        /**
         * Shared queue; both the producer and the worker lock it, and it is also the object waited
         * on.
         */
        private LinkedList viewChangeList;
        private final DataExporter exporter;
        
        public ViewListProcessor( DataExporter exporter) {
            super( "View List Processor" );
            this.exporter = exporter;
            this.viewChangeList = new LinkedList();
            // A daemon thread, so it does not keep the JVM running, at the lowest priority.
            setDaemon( true );
            setPriority( Thread.MIN_PRIORITY );
        }
        
        public void addViewList( List viewList )
        {
            synchronized( viewChangeList )
            {
                viewChangeList.add( viewList );
                // The worker waits only when the queue is empty, so only the add that makes it
                // non-empty needs to wake it; with a single worker, notify is enough.
                if( viewChangeList.size() == 1) viewChangeList.notify();
            }
        }
        
        public void onShutdown() {
            synchronized( viewChangeList ) {
                // A waiting worker gets InterruptedException and returns; a busy one sees the flag
                // at the top of its loop.
                interrupt();
            }
        }
        
        public void run() {
            
            // Registered from the thread itself, so shutdown can interrupt it; the finally block
            // undoes this.
            exporter.context.addShutdownListener( this );
            
            try {
                // interrupted() also clears the flag, so one interrupt ends the loop once.
                while( !interrupted() ) {
                    List viewList = null;
                
                    synchronized( viewChangeList ) {
                        if( viewChangeList.isEmpty() ) {
                            try {
                                // Waits on the queue's monitor, which releases the lock so
                                // addViewList can enqueue.
                                viewChangeList.wait();
                            }catch( InterruptedException ex ) {
                                return;
                            }
                            // Goes back to recheck the queue after waking, which also handles a
                            // wakeup with nothing queued.
                            continue;
                        }
                        else {
                            // Taken in arrival order.
                            viewList = (List) viewChangeList.removeFirst();
                            
                        }
                    }
                    
                    // Applied outside the queue lock so new lists can be queued while this one is
                    // processed.
                    exporter.viewedScreens.processViewList( viewList );
                }
                
                return;
            }
            finally {
                exporter.context.removeShutdownListener( this );
                // Cleared so the next processViewList call starts a new processor.
                exporter.viewListProcessor = null;
            }
        }
    }
}

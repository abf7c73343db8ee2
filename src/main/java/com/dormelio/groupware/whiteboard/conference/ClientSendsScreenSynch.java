/*
 * Carries a newly connected client's identity, known screens and media to the Server, and drives
 * the Server's reply. On the client, setOnline fills in the id, the previous conference UID and
 * the name, and registers the object in the comm state data. objectToStream then writes those
 * fields, the data model and the defined media while codecs are blocked. On the Server,
 * streamToObject reads the same sequence in order, decides whether the client rejoins, registers
 * it with the ID processor, announces it to the other participants and answers with a
 * ServerSendsScreenSynch.
 */
package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.comm.AbstractCommContainer;
import com.dormelio.groupware.whiteboard.dataModel.DataModelData;
import com.dormelio.groupware.whiteboard.dataModel.DataUtilities;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.util.Debug;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * ClientSendsScreenSynch is used by a newly-connected client to provide the
 * Server with details of screens known to the client.
 */
public class ClientSendsScreenSynch extends AbstractCommContainer
{
    /**
     * Key under which setOnline stores this object in the comm state data.
     */
    static final String DATA_NAME = "clientSynch";
    static final String MEDIA_LIST = "mediaList";

    Short clientId;
    long clientConferenceId;
    String clientName;
    LinkedList clientServedScreens = null;
    LinkedList clientServedTools = null;


    /**
     * Constructor used only by client.
     */
    public ClientSendsScreenSynch( WhiteboardContext context )
    {
        super( context, "_ClientSendsScreenSynch" );
    }


    /**
     * Client initializes the essentials for screen synchronization.
     */
    public void setOnline( Short clientId, long clientConferenceId, String clientName )
    {
        this.clientId = clientId;
        // The Server compares this with its own conference UID, and a mismatch makes the client
        // join as new.
        this.clientConferenceId = clientConferenceId;	// may not be current
        this.clientName = clientName;

    	// In playback the object is not put in the comm state data.
    	if ( ! context.isPlayback() )
    	    context.getCommStateData().put( DATA_NAME, this );
    }


    public LinkedList getClientServedScreens() { return clientServedScreens; }
    public LinkedList getClientServedTools() { return clientServedTools; }


    public void objectToStream( WBOutputStream ostr ) throws Exception
    {
    	// codecs stay blocked while the object set and media list are emitted
    	context.getDataExporter().blockCodecs();
        try
        {
        super.objectToStream( ostr );

        // The field order here must match what streamToObject reads: id, conference UID, name,
        // then the data model and the media.
        ostr.writeShort( clientId.shortValue() );
        ostr.writeLong( clientConferenceId ); // previous ConferenceUID
        ostr.writeUTF( clientName );

        // clientServedScreens
        DataModelData objectSet = new DataModelData( context, true, true, null, (short)1 );
        objectSet.emitDataModel( ostr, true, true, true );
        // Viewed screens are initialized only after the data model has been written, and only when
        // a controller exists.
        if ( context.getController() != null )
            context.getController().initializeViewedScreens();

		context.getMediaCache().emitDefinedMedia( ostr );
        }
        finally
        {
		// Unblocking in finally keeps the codecs from staying blocked if emission throws.
		context.getDataExporter().unblockCodecs();
        }
    }


    /** Server adds reconnecting client, and sets it synch details */
    public RegisteredTemplate streamToObject( WBInputStream istr ) throws Exception
    {
    	boolean clientRejoins;
        try
        {
	    	context.getDataExporter().blockCodecs();
            super.streamToObject( istr );

            // The address comes from the source of the received data, not from the payload, so the
            // id is bound to the sender's actual address.
            Short clientAddress = new Short( istr.getCde().getSourceAddress() );
            Short clientId = new Short( WBUtils.readShort( istr, "ClientSendsScreenSynch reads clientId" ) );
            long clientConferenceId = WBUtils.readLong( istr, "ClientSendsScreenSynch reads previous clientConferenceId" );
            String clientName = WBUtils.readUTF( istr, "ClientSendsScreenSynch reads clientName" );

        	// A rejoin needs equal conference UIDs and an id not held elsewhere. For example, if
        	// id 5 is claimed from address 7 while address 4 still holds 5 and is in the client
        	// list, clientId becomes null and a fresh id is allocated.
        	if ( context.getConferenceUID() != clientConferenceId || isHeldByOtherClient( clientId, clientAddress ) )
        	{
        		clientId = null;
        		clientRejoins = false;
        	}
        	else clientRejoins = true;

            // With a null clientId, addClient allocates a new id, so the bound id is read back
            // through getClientId rather than taken from the local variable.
            context.getIDProcessor().addClient( clientAddress, clientId, clientName );
            RecognizeClient recognize = new RecognizeClient( context );
            recognize.bindID( clientAddress, context.getIDProcessor().getClientId( clientAddress ), clientName );
            // Other participants learn the new binding, and the joining client gets the full maps
            // through sendParticipantData next.
            context.getDataProcessor().sendDirective( (byte)5, recognize, context.participantsExcept( clientAddress.shortValue() ) );
            context.getIDProcessor().sendParticipantData( new short[] { clientAddress.shortValue() } );

            // clientServedScreens
            DataModelData clientObjects = new DataModelData( context, istr );
            // The data model is read from the stream even when it is discarded, so that the media
            // that follows is read from the right position.
            if ( ! clientRejoins ) clientObjects.clear();

        	// Uses the id resolved from the address, which may differ from the id the client
        	// claimed.
        	context.getDataExporter().removeViewer( context.getIDProcessor().getClientId( clientAddress ) );
        	clientId = context.getIDProcessor().getClientId( clientAddress );

            HashMap clientMedia = context.getMediaCache().readDefinedMedia( istr );
        	// As with the screens, media from a client that does not rejoin is read but then
        	// dropped.
        	if ( ! clientRejoins )
        	{
        	    clientMedia.clear();
        	}

            // Compose Server's reply.
            ServerSendsScreenSynch serverSendsSynch = new ServerSendsScreenSynch( context, clientMedia );
            serverSendsSynch.noteClientServedScreens( clientObjects, clientAddress, clientId );
            context.getDataProcessor().sendDirective( (byte)5, serverSendsSynch, clientAddress.shortValue() );
        }
        catch ( IOException ioe ) { Debug.exception( this, "streamToObject", ioe, true ); }
        // Runs after any exception too; an IOException is only logged.
        finally { context.getDataExporter().unblockCodecs(); }

        // Directed push of ClientSendsScreenSynch, nothing to dispatch
        return null;
    }


    /** A clientId may only be taken over when its previous address is no longer connected. */
    private boolean isHeldByOtherClient( Short clientId, Short clientAddress )
    {
        // An unknown id yields null and is free. The same address reclaiming its own id is also
        // free. Without a client list, any other prior holder counts as present.
        Short priorAddress = context.getIDProcessor().getClientAddress( clientId );
        if ( priorAddress == null || priorAddress.equals( clientAddress ) ) return false;
        if ( context.getClientList() == null ) return true;
        return context.getClientList().get( priorAddress.shortValue() ) != null;
    }


    /**
     * Builds a diagnostic text from the stream, reading the header fields, then the object UID
     * lists, deletions and viewed screens. Exceptions are appended to the text rather than thrown.
     */
    public String streamToString( WBInputStream istr )
    {
        StringBuffer buf = new StringBuffer( super.streamToString( istr ) );
        try
        {
            Short clientId = new Short( WBUtils.readShort( istr, "ClientSendsScreenSynch reads clientId" ) );
            long clientConferenceId = WBUtils.readLong( istr, "ClientSendsScreenSynch reads previous clientConferenceId" );
            String clientName = WBUtils.readUTF( istr, "ClientSendsScreenSynch reads clientName" );
            buf.append( ", clientId="+clientId );
            buf.append( ", clientConferenceId="+clientConferenceId );
            buf.append( ", clientName='"+clientName+"'" );

            LinkedList clientServedScreensUID = DataUtilities.readObjectUIDs( istr );
            buf.append( "\n clientServedScreensUID "+DataUtilities.objectIDsToString( context, clientServedScreensUID ) );
            LinkedList clientServedToolsUID = DataUtilities.readObjectUIDs( istr );
            buf.append( "\n clientServedToolsUID "+DataUtilities.objectIDsToString( context, clientServedToolsUID ) );
            boolean clientRejoins = context.getConferenceUID() != clientConferenceId;
            if ( clientRejoins ) buf.append( "\n   CLIENT JOINS FRESH CONFERENCE\n" );
            else buf.append( "\n   CLIENT REJOINS CONFERENCE\n" );
            ParticipantData.receiveDeletionsString( istr, buf );
            context.getDataExporter().receiveViewedScreensString( istr, buf );
        } catch ( Exception e ) { Debug.exception( this, "streamToString", e, true ); buf.append( "\n  Exception: "+e.getMessage() ); }
        return buf.toString();
    }


}

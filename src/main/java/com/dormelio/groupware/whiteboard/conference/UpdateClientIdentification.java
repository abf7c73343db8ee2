/*
 * Sends the client ID, address and name table to other clients and, on receipt, rebuilds the
 * address and name maps and hands both to the ID processor. Writing walks addressByClientMap and
 * looks each name up from the ID processor at that moment. Reading builds fresh maps and leaves
 * the field as it was. Each entry on the wire is an address short, then an ID short, then a UTF
 * name unless the ID is the local client marker.
 */
package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.comm.AbstractCommContainer;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.util.Debug;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**

Carries the address and name of each client, and passes them to the ID processor on receipt.

*
*
*/

public class UpdateClientIdentification extends AbstractCommContainer
{


    // ==============================================================
    // declarations for UpdateClientIdentification
    // ==============================================================

    HashMap addressByClientMap = null;

    /**
       Default constructor.  Just needs the context.  Serves for streaming in.
    */
    public UpdateClientIdentification( WhiteboardContext context )
    {
	// The maps are null here because streamToObject builds its own maps from the stream.
	this( context, null, null );
    }

    public UpdateClientIdentification( WhiteboardContext context, HashMap addressByClientMap, HashMap nameByClientMap )
    {
	super( context, "_UpdateClientIdentification" );
	this.addressByClientMap = addressByClientMap;
    }

    /**
       Describes this container for debugging.
    */
    public String toString()
    {
	StringBuffer result = new StringBuffer();
	result.append( "UpdateClientIdentification: name: " + getName() + ", id: " + getRegisteredID() );
	return result.toString();
    }


    /**
       Write the communication container to a data stream.

       @param ostr
    */
    public void objectToStream( WBOutputStream ostr ) throws Exception
    {
	super.objectToStream( ostr );
	// The count is written as a short, and both readers loop exactly that many times; entry order
	// follows the HashMap's iteration order.
	ostr.writeShort( addressByClientMap.size() );
	String clientName;
	for( Iterator iter = addressByClientMap.entrySet().iterator(); iter.hasNext(); ){
	    Map.Entry entry = (Map.Entry) iter.next();
	    Short clientID = (Short) entry.getKey();
	    Short clientAddress = (Short) entry.getValue();
	    // Address comes before ID, and streamToObject and streamToString read them in that same
	    // order.
	    ostr.writeShort( clientAddress.shortValue() );
	    ostr.writeShort( clientID.shortValue() );
	    // The local client entry is written without a name, so every reader must skip the readUTF
	    // for that ID or the following entries would be read out of step.
	    if( !clientID.equals( ClientIdentification.CLIENT_LOCAL ) ){
		clientName = context.getIDProcessor().getClientName( clientID );
		// A client with no known name is written as an empty string.
		if( clientName == null ) clientName = "";
		ostr.writeUTF( clientName );
	    }
	}
    }


    /**
       Read in the communication container from a data stream.

       @param istr
       @return null
    */
    public RegisteredTemplate streamToObject( WBInputStream istr ) throws Exception
    {
	super.streamToObject( istr );
	short clientCount = WBUtils.readShort( istr, "UpdateClientIdentification reads clientCount" );
	// These locals hide the field of the same name; only they are passed on to the ID processor.
	HashMap addressByClientMap = new HashMap( clientCount );
	HashMap nameByClientMap = new HashMap( clientCount );
	for( int index = 0; index < clientCount; index++ ){
	    Short clientAddress = new Short( WBUtils.readShort( istr, "UpdateClientIdentification reads clientAddress" ) );
	    Short clientID = new Short( WBUtils.readShort( istr, "UpdateClientIdentification reads clientId" ) );
	    String clientName;
	    // The local marker is stored under the server ID and server name, so an entry of address 3
	    // with CLIENT_LOCAL ends up keyed by SERVER_ID.
	    if( clientID.equals( ClientIdentification.CLIENT_LOCAL ) ){
		clientID = ClientIdentification.SERVER_ID;
		clientName = ClientIdentification.SERVER_NAME;
	    }
	    else
		clientName = WBUtils.readUTF( istr, "UpdateClientIdentification reads clientName" );
	    // If an ID appears twice in the stream, the later entry replaces the earlier one.
	    addressByClientMap.put( clientID, clientAddress );
	    nameByClientMap.put( clientID, clientName );
	}
	// The ID processor is updated only after every entry has been read; an IOException part way
	// through leaves it unchanged.
	context.getIDProcessor().updateClientIdentification( addressByClientMap, nameByClientMap );
	return null;
    }

    /**
       Read in the communication container from a data stream.

       @param istr
       @return A string describing the transfer.
    */
    public String streamToString( WBInputStream istr )
    {
	StringBuffer buf = new StringBuffer( super.streamToString( istr ) );
	buf.append( "\n" );
	try{
	    // Reads the same layout as streamToObject but only describes it, with no change to the ID
	    // processor.
	    short participantCount = WBUtils.readShort( istr, "UpdateClientIdentification reads participantCount" );

	    for( int index = 0; index < participantCount; index++ ){
		short clientAddress = WBUtils.readShort( istr, "UpdateClientIdentification reads clientAddress" );
		short clientID = WBUtils.readShort( istr, "UpdateClientIdentification reads clientId" );
		String clientName = "";
		// the local client is written without a name
		if( !new Short( clientID ).equals( ClientIdentification.CLIENT_LOCAL ) )
		    clientName = WBUtils.readUTF( istr, "UpdateClientIdentification reads clientName" );
		buf.append( new StringBuffer( "   client=Id= " ).append( clientID ).append( ", clientAddress= " ).append( clientAddress ).append( ", clientName='" ).append( clientName ).append( "'\n" ).toString() );
	    }
	}
	catch( IOException ioe ){
	    Debug.exception( this, "streamToString", ioe, true );
	    // On a read error the text built so far is kept and the message is appended.
	    buf.append(  new StringBuffer( "\n  Exception: " ).append( ioe.getMessage() ).toString() );
	}
	return buf.toString();
    }
}

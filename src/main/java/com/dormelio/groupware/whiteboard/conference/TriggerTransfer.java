package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.comm.AbstractCommContainer;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.Debug;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

/**

<P>Directive that carries participant status flags (yellow and red) between clients in a conference.
   On receipt, the flags are stored as properties of the matching client.

 *
 */

public class TriggerTransfer extends AbstractCommContainer
{


    // ==============================================================
    // declarations for TriggerTransfer
    // ==============================================================

    // alignment of status flags used in TriggerTransfer and in StatusIndicators
    public static final byte
	FLAG_YELLOW     = 0x01,
	FLAG_YELLOW_ON  = 0x02,
	FLAG_RED        = 0x04,
	FLAG_RED_ON     = 0x08,
	EMPTY_STATUS    = FLAG_YELLOW | FLAG_RED;

    /**
     * This stays null until the first addTrigger(). While it is null, objectToStream() writes
     * nothing at all.
     */
    LinkedList triggers = null;

    /**
       Default constructor.
    */

    public TriggerTransfer( WhiteboardContext context )
    {
	super( context, "_TriggerTransfer" );
    }


    /**
       Constructor used during stream-in.

       @param istr  The input stream.
    */

    public TriggerTransfer( WhiteboardContext context, WBInputStream istr )
    {
	this( context );
	try{
	    streamToObject( istr );
	}
	catch( Exception e ){
	    // A failure while streaming in is logged and not thrown, so the object may hold only part
	    // of the data.
	    Debug.exception( this, "TriggerComm", e, true );
	}
    }

    /**
     * addTrigger adds the status of a client, replacing any earlier one for the same client.
     *
     */
    public void addTrigger( Short clientID, byte status )
    {
	if( triggers == null )
	    triggers = new LinkedList();
	for( Iterator iterTriggers = triggers.iterator(); iterTriggers.hasNext(); ){
	    // Any earlier entry for the client is removed and the new one is added at the end, so each
	    // client appears once and the last status wins.
	    if( ((TriggerHolder) iterTriggers.next()).clientId.equals(clientID) ){
		iterTriggers.remove();
		break;
	    }
	}
	triggers.add( new TriggerHolder( clientID, status ) );
    }

    /**
       Read in the communication container from a data stream.

       @param istr
    */
    public RegisteredTemplate streamToObject( WBInputStream istr ) throws Exception
    {
	try{
	    super.streamToObject( istr );
	    short count = WBUtils.readShort( istr, "TriggerTransfer reads count" );
	    for( int index = 0; index < count; index++ ){
		short clientID = WBUtils.readShort( istr, "TriggerTransfer reads clientId" );
		byte status = WBUtils.readByte( istr, "TriggerTransfer reads flags" );
		// The client id is mapped to an address. Entries for unknown ids or clients are skipped,
		// but their bytes are still read so the following entries stay aligned.
		Short clientAddress = context.getIDProcessor().getClientAddress( new Short( clientID ) );
		if( clientAddress != null ){
		    ClientInfo ci = context.getClientList().get( clientAddress.shortValue() );
		    if( ci != null ){
			// Each colour has a presence bit and an on bit, and a property is set only when its
			// presence bit is set. For example, status 0x0D sets red to true and yellow to false,
			// while 0x00 sets neither.
			if( (status & FLAG_YELLOW) != 0 ){
			    ci.setProperty("whiteboardYellowStatus", (status & FLAG_YELLOW_ON)!=0);
			}
			if( (status & FLAG_RED) != 0 ){
			    ci.setProperty("whiteboardRedStatus", (status & FLAG_RED_ON)!=0);
			}
		    }
		}
	    }
	}
	catch( IOException ioe ){
	    Debug.exception( this, "streamToObject", ioe, true );
	}
	// The effect of reading is the property updates above. No object is returned.
	return null;
    }

    /**
       Write this object to a stream in its proper format.

       @param ostr
    */
    public void objectToStream( WBOutputStream ostr ) throws Exception
    {
	// With no triggers not even the container header is written.
	if( triggers == null ) return;

	try{
	    super.objectToStream( ostr );

	    // The count is written as a short, to match the readShort() in streamToObject().
	    ostr.writeShort( triggers.size() );
	    for( Iterator iterTriggers = triggers.iterator(); iterTriggers.hasNext(); ){
		TriggerHolder triggerHolder = (TriggerHolder) iterTriggers.next();
		ostr.writeShort( triggerHolder.clientId.shortValue() );
		ostr.writeByte( triggerHolder.flags );
	    }
	}
	catch( IOException ioe ){
	    Debug.exception( this, "objectToStream", ioe, true );
	}
    }

    /**
       Read in the communication container from a data stream.

       @param istr
       @return A string describing the transfer.
    */
    public String streamToString( WBInputStream istr )
    {
	StringBuffer buf = new StringBuffer( super.streamToString( istr ) );
	try{
	    short count = WBUtils.readShort( istr, "TriggerTransfer reads count" );
	    for( int index = 0; index < count; index++ ){
		short clientID = WBUtils.readShort( istr, "TriggerTransfer reads clientId" );
	    byte status = WBUtils.readByte( istr, "TriggerTransfer reads flags" );
		buf.append( new StringBuffer(" client: ").append( clientID ).append(", status: ").append( status ).toString() );
	    }
	}
	catch( Exception ioe ){
	    Debug.exception( this, "streamToString", ioe, true );
	    buf.append(  new StringBuffer( "\n  Exception: " ).append( ioe.getMessage() ).toString() );
	}
	return buf.toString();
    }

    class TriggerHolder {
	Short clientId;
	byte flags;

	public TriggerHolder( Short clientId, byte flags )
	{
	    this.clientId = clientId;
	    this.flags = flags;
	}
    }

}

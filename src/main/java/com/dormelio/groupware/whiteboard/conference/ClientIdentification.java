package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.acl.ACLEntry;
import com.dormelio.groupware.whiteboard.listeners.ClientIDListener;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Class <code>ClientIdentification</code> manages identification data
 * associated with identified clients in the current conference.  Identification
 * data consists of a unique clientId for uniquely identifying the client over
 * the lifetime (tentative) of the conference or session (not a user identity),
 * the client's temporary conference address, a client name string, and role
 * information such as chair and server status.
 * <p>
 * There is an ambiguity in the use of "address" as a short (num) and as the
 * data in a Short in this code.
 */
public class ClientIdentification implements ClientListener
{
    /**
     * The anonymous subclass gives I18n this class's package, so the name strings below resolve
     * once, at class load.
     */
    static I18n i18n = I18n.create( new Object(){});
    /** null clientId.  No valid client Identifier can have this value. */
    public static final short NULL_CLIENT_SHORT = (short)-1;
    public static final Short NULL_CLIENT = new Short( NULL_CLIENT_SHORT );
    /** localhost's clientId.  Conferenced clients see local client messages as having this clientId. */
    public static final short CLIENT_LOCAL_SHORT = (short)0;
    public static final Short CLIENT_LOCAL = new Short( CLIENT_LOCAL_SHORT );
    /** localhost address as the Server */
    public static final short SERVER_ID_SHORT = (short)1;
    public static final Short SERVER_ID = new Short( SERVER_ID_SHORT );
    /** Recorder reserved address */
    public static final short RECORDER_ID_SHORT = (short)2;
    public static final Short RECORDER_ID = new Short( RECORDER_ID_SHORT );
    /** Smallest client identifier assignable by the server.  Server reserves IDs BASE_CLIENT ID-3 .. BASE_CLIENT_ID-1. */
    public static final short BASE_CLIENT_ID = (short)3;
    /** Terminus marker for special messages. */
    public static final short START_RESERVED_IDS = -4;
    /** -ve (0xfffc) is first (last used backwards) unassignable client specifier. */
    public static final short LIST_EOL_SHORT = START_RESERVED_IDS;
    public static final Short LIST_EOL = new Short( LIST_EOL_SHORT );
    /** -ve (0xfffd) for disjoint id list terminus marker. */
    public static final short LIST_SPAN_SHORT = (short)-3;
    /** -ve (0xfffd) for disjoint id list terminus marker. */
    public static final Short LIST_SPAN = new Short( LIST_SPAN_SHORT );

    public static final String MY_NAME = i18n.getString( "ClientIdentification.MY_NAME" );
    public static final String SERVER_NAME = i18n.getString( "ClientIdentification.SERVER_NAME" );
    public static final String RECORDER_NAME = i18n.getString( "ClientIdentification.RECORDER_NAME" );

    /**
     * Allocation runs 3..32767, wraps through negative values and restarts at BASE_CLIENT_ID on
     * reaching -4, so -4..2 are never handed out.
     */
    short newClientSequenceNumber = BASE_CLIENT_ID;
    Short localClientId = CLIENT_LOCAL;
    Short localClientAddress = null;
    HashMap clientByAddressMap = new HashMap();	// index is Address, content is ClientId
    HashMap addressByClientMap = new HashMap();	// index is ClientId, content is Address
    HashMap nameByClientMap = new HashMap();	// index is ClientId, content is name
    HashMap groupByClientMap = new HashMap();	// index is ClientId, content is group ID
    HashMap roleByClientMap = new HashMap();	// index is ClientId, content is role info
    /**
     * Addresses 0 and 1 keep their ids: addClient skips old-mapping cleanup for them and
     * removeClient ignores them.
     */
    HashMap reservedAddresses = new HashMap();	// index is Address, content is ClientId. Hack to reserve Recorder address
    private WhiteboardContext context;

    public ClientIdentification( WhiteboardContext context )
    {
        this.context = context;
        // Address 0 always gets SERVER_ID and address 1 always gets RECORDER_ID, whatever id is
        // passed to addClient.
        reservedAddresses.put( new Short( (short)0 ), SERVER_ID );
        reservedAddresses.put( new Short( (short)1 ), RECORDER_ID );
        addClient( new Short( CLIENT_LOCAL_SHORT ), SERVER_ID, SERVER_NAME );
        addClient( new Short( (short)1 ), RECORDER_ID, RECORDER_NAME );
    }


// Client ID map manipulation

    /** Record details of a newly joined client */
    public Short addClient( Short clientAddress, Short clientId, String clientName )
    {
	Short result = clientId;
	// if used clientAddress, then discard old mapping
	Short oldAddress = null;
	boolean reservedAddress = reservedAddresses.containsKey( clientAddress );

	// A reserved address overrides the caller's clientId.
	if ( reservedAddress ) result = (Short)reservedAddresses.get( clientAddress );
	synchronized ( this )
	{
	    // Address 0 on a non-client is this process itself, so its real id moves to localClientId
	    // and the maps key it as CLIENT_LOCAL.
	    if ( clientAddress.shortValue() == CLIENT_LOCAL_SHORT && !context.isClient() )
	    {
	        localClientId = result;
	        result = CLIENT_LOCAL;
	    }
	    else if ( context.getClientList() != null && context.getClientList().getMyAddress() == clientAddress.shortValue() )
	    {
	    	localClientId = result;
		    result = CLIENT_LOCAL;
	    }

	    if ( ! reservedAddress )
	    {
		    // An address reused by a new client drops the previous client's address and name
		    // entries; role and group entries stay.
		    if ( clientByAddressMap.containsKey( clientAddress ) )
		    {
		        Short client = (Short)clientByAddressMap.get( clientAddress );
		        addressByClientMap.remove( client );
		        nameByClientMap.remove( client );
		        clientByAddressMap.remove( clientAddress );
		    }

		    if ( result == null )
		    {
		        // Bounds the search to one pass over the id space before giving up.
		        int count = Short.MAX_VALUE;
		        boolean fail = true;
		        do	// Reallocate next clientId if old one in use
		    	// i.e. gone through list and revisiting one
		    	// which is already used (for some other client)
		        {
		    	    result = new Short( newClientSequenceNumber++ );
		    	    if ( newClientSequenceNumber == START_RESERVED_IDS ) newClientSequenceNumber = BASE_CLIENT_ID;
		    	    Short address = (Short)addressByClientMap.get( result );
		    	    if ( address != null )
		            {
		    	        // An id whose address has left the client list is reused.
		    	        if ( context.getClientList().get(address.shortValue()) == null )
		    	        {
		    	        	fail = false;
		    	        	break;
		    	        }
		            }
		    	    else
		    	    {
		    	        fail = false;
		                break;
		    	    }
		        } while ( --count > 0 );
		        if ( fail )
		        {
		        	throw new RuntimeException( "Full ClientID set. Cannot allocate new clientId." );
		        }
		    }
		    else if ( addressByClientMap.containsKey( result ) )
		    {
		        oldAddress = (Short)addressByClientMap.get( result );
		        if ( clientByAddressMap.remove( oldAddress ) == null )
		            Debug.message( this, "addClient", "clientAddress not removed from clientByAddress(2): "+oldAddress );
		        if ( addressByClientMap.remove( result ) == null )
		            Debug.message( this, "addClient", "client not removed from addressByClient(2): "+result );
		        if ( nameByClientMap.remove( result ) == null )
		            Debug.message( this, "addClient", "client not removed from nameByClient(2): "+result );
		    }
	    }

	    // update maps
	    clientByAddressMap.put( clientAddress, result );
	    addressByClientMap.put( result, clientAddress );
	    nameByClientMap.remove( result );
	    nameByClientMap.put( result, clientName );
	    // Group and role look up the client's address, so both maps must be updated before these
	    // two calls.
	    setGroupId( result );
	    setRole( result );

		if ( context.isOnline() && context.getChairManager() != null )
			context.getChairManager().updateChair();
	}

	// ACL update and listeners run outside the lock; listener type 0 means added.
	context.getACLManager().addClient( clientAddress.shortValue() );
        fireClientIDListeners( 0, result, clientAddress );	// client added
        return result;
    }


    /** Remove client data associated with this clientAddress */
    public void removeClient( Short clientAddress )
    {
    	if ( reservedAddresses.containsKey( clientAddress ) ) return;	// Hack to ensure recorder not evaporated
	    Short client;
	    synchronized ( this )
	    {
	        client = clientOfId( (Short)clientByAddressMap.get( clientAddress ) );

	        if ( client != null )
	        {
		        addressByClientMap.remove( client );
		        nameByClientMap.remove( client );
		        roleByClientMap.remove( client );
	        	clientByAddressMap.remove( clientAddress );
	        }
	    }

        fireClientIDListeners( 1, client, clientAddress );	// client removed
    }

    /** Listeners notified when clients are added to or removed from the identification maps */
    private LinkedList clientListeners = new LinkedList();

    public void addClientIDListener( ClientIDListener l )
    {
        synchronized ( clientListeners )
        {
            if ( ! clientListeners.contains( l ) ) clientListeners.add( l );
        }
    }

    public void removeClientIDListener( ClientIDListener l )
    {
        synchronized ( clientListeners )
        {
            clientListeners.remove( l );
        }
    }

    /**
     * Iterates the live list under its lock, so a listener must not add or remove listeners from
     * within onClientID.
     */
    private void fireClientIDListeners( int type, Short clientId, Short address )
    {
        synchronized ( clientListeners )
        {
            Iterator iter = clientListeners.iterator();
            while ( iter.hasNext() )
            {
                ClientIDListener listener = (ClientIDListener)iter.next();
                listener.onClientID( type, clientId, address );
            }
        }
    }


	// ClientListener methods
    public void onAddClient( ClientEvent e )
    {
    }


    /** ClientList notifies that client has been removed. Check ours for obsolete entry. */
    public void onRemoveClient( ClientEvent e )
    {
        // Maps are left unchanged here; listeners get type 2 with whatever id the address still
        // has, possibly null.
        Short clientAddress = new Short( e.getAddress() );
        fireClientIDListeners( 2, getClientId( clientAddress ), clientAddress );	// client finally removed
    }


    // ClientList methods

    /** Get count of mapped clientIds */
    public int getClientCount()
    {
	    synchronized ( this )
	    {
        	return clientByAddressMap.size();
	    }
    }


    /** Iterator over the mapped clientIds */
    public Iterator getClientIdEntryIterator()
    {
	    // The iterator is returned after the lock is released; callers iterating it must
	    // synchronize on this object. Entries run address to clientId.
	    synchronized ( this )
	    {
	        return clientByAddressMap.entrySet().iterator();
	    }
    }


    /** Map localClientId to location conferenceClientId */
    public short localToConference( short localClientId )
    {
	    short result;

	    // For example, with localClientId 7, 0 becomes 7 and any other id passes through.
	    if ( localClientId == CLIENT_LOCAL_SHORT ) result = this.localClientId.shortValue();
	    else result = localClientId;
	    return result;
    }


    /** Map conferenceClientId to location localClientId, using the address iff clientId == 0 */
    public short conferenceToLocal( short clientId, short clientAddress )
    {
	    synchronized ( this )
	    {
	        // Id 0 from a sender means the sender itself, so its id is resolved by address; an
	        // unknown address throws.
	        if ( clientId == CLIENT_LOCAL_SHORT )
	        {
		    	Short result = (Short)clientByAddressMap.get( new Short( clientAddress ) );
		    	if ( result == null )
			    	throw new RuntimeException( "ClientIdentification.conferenceToLocal: unknown address: "+clientAddress );
		    	return result.shortValue();
	        }
	        else if ( clientId == localClientId.shortValue() )
	    	    return CLIENT_LOCAL_SHORT;
	        else return clientId;
	    }
    }

    /**
     * Construct the list of clients which are known but no longer in the
     * clientList.
     */
    public short[] getDisconnectedclientsArray( ClientList clientList )
    {
	short[] result;

	synchronized ( this )
	{
	    // Result is sorted ascending and is empty, never null, when nothing is found.
	    ArrayList clients = new ArrayList( clientList.size() );

	    Iterator iter = clientByAddressMap.keySet().iterator();
	    while ( iter.hasNext() )
	    {
	        Short address = (Short)iter.next();
	        if ( clientList.get( address.shortValue() ) == null ) clients.add( address );
	    }
    
	    result = new short[ clients.size() ];
	    if ( ! clients.isEmpty() )
	    {
	        Collections.sort( clients );
	        for ( int i = 0; i < result.length; i++ )
	    	    result[i] = ((Short)clients.get( i )).shortValue();
	    }
	}
	return result;
    }


// Client methods

    public Short getMyId()
    {
        return localClientId;
    }


    public boolean isLocalClient( Short clientId )
    {
        if ( clientId == null ) return false;
        // Both the conference-wide id and CLIENT_LOCAL denote this client.
        return clientId.equals( localClientId ) || clientId.equals( CLIENT_LOCAL );
    }


    public Short getMyGroupId()
    {
        // NULL_GROUP when there is no client list or this client is not yet in it.
        if ( context.getClientList() != null )
        {
    	ClientInfo ci = context.getClientList().getMyClient();
    	if ( ci == null ) return ACLEntry.NULL_GROUP;
        else return new Short( ci.getGroupID() );
        }
        else return ACLEntry.NULL_GROUP;
    }


    public Short getMyAddress()
    {
        return localClientAddress;
    }


    public String getMyName()
    {
        return MY_NAME;
    }

    public void setMyAddress( short clientAddress )
    {
        localClientAddress = new Short( clientAddress );
    }

    /** Get the clientId mapped to a client address */
    public Short getClientId( Short clientAddress )
    {
        synchronized ( this )
        {
    	if ( clientAddress == null ) return null;
    	return clientOfId( (Short)clientByAddressMap.get( clientAddress ) );
        }
    }


    public Short getGroupId( Short clientId )
    {
        synchronized ( this )
        {
            if ( clientId == null )
            {
		        Debug.error( this, "getGroupId", "Null clientId to setGroup" );
		      	return null;
            }

            return (Short)groupByClientMap.get( clientOfId( clientId ) );
        }
    }


    public void setGroupId( Short clientId )
    {
		synchronized ( this )
		{
		    if ( clientId == null ) return;

		    short groupId;
		    Short client = clientOfId( clientId );
		    Short clientAddress = getClientAddress( client );
		    if ( clientAddress == null ) return;

		    // Address 0 or no client list gives NULL_GROUP; a client absent from the list gets
		    // group 0.
		    if ( clientAddress.shortValue() == CLIENT_LOCAL_SHORT || context.getClientList() == null )
		        groupId = ACLEntry.NULL_GROUP;	// local client default group setting
		    else
		    {
				ClientInfo clientInfo = context.getClientList().get( clientAddress.shortValue() );
				if ( clientInfo == null ) groupId = 0;
				else groupId = clientInfo.getGroupID();
		    }
		    groupByClientMap.remove( client );
		    groupByClientMap.put( client, new Short( groupId ) );
	    }
    }


    public void setRole( Short clientId )
    {
		synchronized ( this )
		{
		    if ( clientId == null )
		    {
		    	Thread.dumpStack();
		    	return;
		    }

		    Short client = clientOfId( clientId );
		    Short clientAddress = (Short)addressByClientMap.get( client );
		    // No-op for a client with no mapped address.
		    if ( clientAddress == null ) return;

		    Role role = (Role)roleByClientMap.get( client );
		    if ( role == null )
		    {
		        role = new Role( clientAddress, context );
		        roleByClientMap.put( client, role );
		    }
		    else
		    {
		        role.defineRole( clientAddress, context );
		    }
		}
    }


    public Short getClientAddress( Short clientId )
    {
        synchronized ( this )
        {
            if ( clientId == null )
            {
		        return null;
	        }

	        // Once setMyAddress has run, this client's ids resolve to that address instead of the
	        // mapped one.
	        if ( getMyAddress() != null )
		    	if ( clientId.equals( CLIENT_LOCAL ) || clientId.equals( localClientId ) )
			    	return getMyAddress();

    	    Short address = (Short)addressByClientMap.get( clientOfId( clientId ) );

	        return address;
        }
    }


    public String getClientName( Short clientId )
    {
        synchronized ( this )
        {
	        if ( clientId == null ) return null;
	        return (String)nameByClientMap.get( clientOfId( clientId ) );
	    }
    }


    /**
     * Check if a client ID corrsponds to a client online in the conference.
     * @param clientId the client ID to check.
     * @return <code>true</code> if online, <code>false</code> if offline or unknown.
     */
    public boolean isOnline( Short clientId )
    {
        // check for online client address
        try
        {
            // A null address fails on unboxing and a null client list fails on lookup; both land
            // in the catch and give false.
            short clientAddress = getClientAddress( clientId );
            ClientInfo info = context.getClientList().get( clientAddress );
            return ( info != null && info.getState() == 2 );	// online state
        }
        catch ( Exception ex ) { }
        return false;
    }


    /**
     * sendParticipantData sends identification for clients to clients
     */
    public void sendParticipantData( short[] addresses )
    {
        // Held under the lock so these maps are not changed through this object while the
        // directive is built and sent.
        synchronized ( this )
        {
    	UpdateClientIdentification partId =
    	    new UpdateClientIdentification( context, addressByClientMap, nameByClientMap );
    	context.getDataProcessor().sendDirective( (byte)5, partId, addresses );
        }
    }


    /** Client sets HashMaps from UpdateClientIdentification message from Server */
    public void updateClientIdentification( HashMap addressByClientMap, HashMap nameByClientMap )
    {
	    synchronized ( this )
	    {
        	// Restarts allocation just above the highest id received; for ids 3, 5 and 9 the next
        	// is 10.
        	newClientSequenceNumber = 0;
	        HashMap clientBy = new HashMap( addressByClientMap.size() );
	        HashMap addressBy = new HashMap( addressByClientMap.size() );
	        // Roles are rebuilt from scratch; group entries are kept.
	        roleByClientMap.clear();
	        Iterator iter = addressByClientMap.entrySet().iterator();
	        while ( iter.hasNext() )
	        {
		        Map.Entry entry = (Map.Entry)iter.next();
		        Short clientId = (Short)entry.getKey();
		        Short clientAddress = (Short)entry.getValue();
		        // Our own entry is keyed as CLIENT_LOCAL in clientBy, while addressBy holds our
		        // address under both ids.
		        if ( clientAddress.shortValue() == context.getClientList().getMyAddress() )
		        {	// it's us
		            localClientId = (Short)entry.getKey();
		            clientId = CLIENT_LOCAL;
		            // Writes into the caller's name map, which then becomes this object's map.
		            nameByClientMap.put( clientId, nameByClientMap.get( localClientId ) );
		            addressBy.put( localClientId, clientAddress );
		        }
		        clientBy.put( clientAddress, clientId );
		        addressBy.put( clientId, clientAddress );
		        roleByClientMap.put( clientId, new Role( clientAddress, context ) );
		        if ( clientId.shortValue() >= newClientSequenceNumber )
			    	newClientSequenceNumber = (short)(clientId.shortValue()+1);
	        }

	        this.clientByAddressMap.clear();
	        this.clientByAddressMap = clientBy;
	        this.addressByClientMap.clear();
	        this.addressByClientMap = addressBy;
	        this.nameByClientMap = nameByClientMap;
	    }
    }


    // Provide role information

    public Role getRole( Short clientId )
    {
    	synchronized ( this )
    	{
            if ( clientId == null )
            {
		        Debug.error( this, "getRole", "ClientIdentification.getRole, null clientId" );
		        return null;
            }
	        return (Role)roleByClientMap.get( clientOfId( clientId ) );
	    }
    }


    public boolean isChair( Short clientId )
    {
        boolean result = false;
        Role role = getRole( clientId );
        if ( role != null ) return role.isChair();
        else return result;
    }


    public boolean isServer( Short clientId )
    {
        Short address = getClientAddress( clientId );
        return ( address != null && address.shortValue() == 0 );
    }


    /**
     * Mediate mapping CLIENT_LOCAL to local clientId. This is only important
     * when data is to be used as HashMap key.
     */
    public Short clientOfId( Short clientId )
    {
	    synchronized ( this )
	    {
	        if ( clientId == null ) return null;
	        // The maps key the local client as CLIENT_LOCAL; with localClientId 7, 7 becomes 0.
	        if ( clientId.equals( localClientId ) ) return CLIENT_LOCAL;
	        else return clientId;
	    }
    }


    /**
     * Update chair-related information for all clients.
     * @param chair the client addresses of the new chairs, <code>null</code> or unspecified
     * 		if the local client is the new chair.
     */
    public void setChair( Chair chair )
    {
		synchronized ( this )
		{
		    for ( Iterator iter = roleByClientMap.values().iterator(); iter.hasNext(); )
		    {
		        Role role = (Role)iter.next();
			    if ( chair != null )
			        role.setChair( chair.contains( role.getClientAddress() ) );
			    else
			        role.setChair( context.isChair() && role == roleByClientMap.get( CLIENT_LOCAL ) );
		    }
		}
    }


    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append( "ClientIdentification has entries= "+addressByClientMap.size()+"\n" );
        Iterator iter;
        Map.Entry entry;
        for ( iter = addressByClientMap.entrySet().iterator(); iter.hasNext(); )
        {
	        entry = (Map.Entry)iter.next();
	        buf.append( "  client: "+entry.getKey()+", mapped to address: "+entry.getValue()+"\n" );
        }
        for ( iter = clientByAddressMap.entrySet().iterator(); iter.hasNext(); )
        {
	        entry = (Map.Entry)iter.next();
	        buf.append( "  address: "+entry.getKey()+", mapped to client: "+entry.getValue()+"\n" );
        }
        for ( iter = nameByClientMap.entrySet().iterator(); iter.hasNext(); )
        {
	        entry = (Map.Entry)iter.next();
	        buf.append( "  client: "+entry.getKey()+", has name: "+entry.getValue()+"\n" );
        }
        for ( iter = roleByClientMap.entrySet().iterator(); iter.hasNext(); )
        {
	        entry = (Map.Entry)iter.next();
	        buf.append( "  client: "+entry.getKey()+", has role: "+entry.getValue()+"\n" );
        }
        for ( iter = groupByClientMap.entrySet().iterator(); iter.hasNext(); )
        {
	        entry = (Map.Entry)iter.next();
	        buf.append( " client: "+entry.getKey()+" has groupId: "+entry.getValue()+"\n" );
        }
        return buf.toString();
    }


    public class Role
    {
        boolean chair = false;
        boolean chairOfRecord = false;
        boolean server, recorder;
        Short clientAddress;

        public Role( short clientAddress, WhiteboardContext context )
        {
    	defineRole( clientAddress, context );
        }


        public void defineRole( short clientAddress, WhiteboardContext context )
        {
    	this.clientAddress = new Short( clientAddress );
    	// Address 0 is the server and address 1, the reserved recorder address, is the recorder.
    	server = clientAddress == CLIENT_LOCAL_SHORT;
    	recorder = clientAddress == SERVER_ID_SHORT;;
    	// The server is never checked against the chair lists.
    	if ( server ) this.chair = true;	// Server is always a chair
    	else if ( context != null && context.getClientList() != null )
    	{
            // Check this client is a chair, live or recorder.
            Chair chair = ChairProtocol.getChairOfRecord( context.getClientList() );
            this.chairOfRecord = chair.contains( clientAddress );

            chair = ChairProtocol.getChair( context.getClientList() );
            this.chair = chair.contains( clientAddress );
        }
        }


        public boolean isChair() { return chair; }

        public boolean isChairOfRecord() { return chairOfRecord; }

        public void setChair( boolean chair ) { this.chair = chair; }

        public boolean isServer() { return server; }

        public boolean isRecorder() { return recorder; }

        public Short getClientAddress() { return clientAddress; }

        public String toString() {
    	return "Role: chair="+chair+", server="+server+", recorder="+recorder+", for address: "+clientAddress+"\n";
        }
    }

}

/*
 * Keeps a live model of a session's participants, rooms, permission factories and annotation
 * factories, built on a Jinx connection. Module state changes drive its lifecycle: the "attach"
 * entering state calls start, which takes a connection from the provider, sets the session type
 * and registers listeners on the client list and connection, while the "stop" state only clears
 * the running flag. Participant and room maps are never changed in place; each change builds a
 * copy under one shared lock and swaps the reference. Events are gathered inside the lock and
 * fired after it is released. Permission and annotation listeners can be registered by name before
 * their factory exists, and are attached when that factory registers.
 */
package com.dormelio.framework.session;

import com.dormelio.framework.moduleloading.states.ModulesState;
import com.dormelio.framework.moduleloading.states.ModulesStateListener;
import com.dormelio.framework.moduleloading.states.ModulesStateSrc;
import com.dormelio.framework.session.listener.CRAnnotationChangeListener;
import com.dormelio.framework.session.listener.CRParticipantDebug;
import com.dormelio.framework.session.listener.CRParticipantListener;
import com.dormelio.framework.session.listener.CRPermissionChangeListener;
import com.dormelio.framework.session.listener.CRRoomListener;
import com.dormelio.framework.session.listener.CRRoomListenerImpl;
import com.dormelio.framework.session.listener.event.CRAnnotationChangeEvent;
import com.dormelio.framework.session.listener.event.CRParticipantEvent;
import com.dormelio.framework.session.listener.event.CRParticipantEventType;
import com.dormelio.framework.session.listener.event.CRRoomEvent;
import com.dormelio.framework.session.listener.event.CRRoomEventType;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ConferenceName;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.PropertyAccessAPI;
import com.dormelio.jinx.provider.ConnectionProvider;
import com.dormelio.jinx.provider.UninitializedException;
import com.dormelio.util.DebugFlag;
import com.dormelio.util.event.FiringFunctor;
import com.dormelio.util.event.ListenerRegistry;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class extends the basic permission class so that we have access to the
 * basic permission management functions
 * 
 * It represents the root of the session hierarchy
 * 
 */
public class CRSession extends CRPermissionStore implements ModulesStateListener, PropertyChangeListener
{
	// Basic Session Info
	private CRSessionType type = CRSessionType.NONE;

	// Participant Info
	private CRParticipant me;

	// Room Info
	private CRRoom mainRoom;

	// ClientList from Jinx
	private ClientList clientList;

	// Maps for the various objects that need to be managed
	private Map<Short, CRParticipant> participantById = new HashMap<Short, CRParticipant>();
	/**
	 * Like participantById, this map is replaced by a modified copy under lock on every add or
	 * remove. Getters and iterators therefore read it without locking and see one consistent
	 * snapshot. Keys come from getName() at add time.
	 */
	private Map<String, CRParticipant> participantByName = new HashMap<String, CRParticipant>();

	/**
	 * Room maps follow the same copy-then-swap rule as the participant maps, so getRoomById and
	 * getRoomIterator need no lock.
	 */
	private Map<Short, CRRoom> roomById = new HashMap<Short, CRRoom>();
	private Map<String, CRRoom> roomByName = new HashMap<String, CRRoom>();

	/**
	 * Replaced by a copy on register and deregister. addParticipant and addRoom iterate it to hand
	 * each new holder an instance from every factory of matching scope.
	 */
	private Map<String, CRPermissionFactory> namePermissionFactoryMap = new HashMap<String, CRPermissionFactory>();
	/**
	 * Lists are keyed by annotation name whether or not a factory with that name is registered
	 * yet, so registerAnnotation can attach listeners added earlier. The lists themselves are
	 * changed in place under lock.
	 */
	private Map<String, List<CRAnnotationChangeListener>> nameAnnotationChangeListenerMap = new HashMap<String, List<CRAnnotationChangeListener>>();
	/**
	 * Unlike the permission map, this one is changed in place with put and remove, always under
	 * lock.
	 */
	private Map<String, CRAnnotationFactory> nameAnnotationFactoryMap = new HashMap<String, CRAnnotationFactory>();
	/**
	 * Pending permission listeners by name, kept across deregistration so a later
	 * registerPermission with the same name reattaches them.
	 */
	private Map<String, List<CRPermissionChangeListener>> namePermissionChangeListenerMap = new HashMap<String, List<CRPermissionChangeListener>>();

	// ListenerRegistries
	private ListenerRegistry<CRParticipantListener> participantListenerRegistry;
	/**
	 * Both registries are injected and must be set before start, because initConnection adds
	 * listeners to them and every fire method dispatches through them.
	 */
	private ListenerRegistry<CRRoomListener> roomListenerRegistry;

	// Listeners to Processes in Jinx
	private CRSessionClientListener clientListener;
	/**
	 * These listener fields are created lazily by their getters and then reused, so each getter
	 * returns the same instance every time it is called.
	 */
	private CRSessionGroupListener groupListener;
	private CRParticipantListener partcipantListener;
	private CRRoomListener roomListener;

	// Producers
	private ConnectionProvider connectionProvider;

	// Module states that start and stop the session
	private ModulesState attachingState;
	/**
	 * Stored by initModuleState and compared with equals in moduleStateChanged. Any other state
	 * change is ignored.
	 */
	private ModulesState stoppingState;

	// Annotation Factory Provider
	private Provider<CRAnnotationFactory> annotationFactoryProvider;

	// Mutex
	private Object lock = new Object();

	// Bookkeeping.
	private boolean running = false;

	// Constructor
	public CRSession()
	{}

	/**
	 * Guice calls this after construction. If no provider is set, start marks the session running
	 * without opening a connection.
	 */
	@Inject
	protected void initConnectionProvider(ConnectionProvider connectionProvider)
	{
		this.connectionProvider = connectionProvider;
	}

	/**
	 * registerAnnotation asks this provider for a factory once per annotation name, then
	 * initializes that factory with the name and default value.
	 */
	@Inject
	protected void initAnnotationFactoryProvider(Provider<CRAnnotationFactory> annotationFactoryProvider)
	{
		this.annotationFactoryProvider = annotationFactoryProvider;
	}

	@Inject
	protected void initParticipantListenerRegistry(ListenerRegistry<CRParticipantListener> registry)
	{
		if( CRSessionDebug.INFO.show() )
			LogSupport.message(this, "initParticipantListenerRegistry", registry.toString());

		// Stored as given. addParticipantListener and both participant fire paths dereference it.
		this.participantListenerRegistry = registry;
	}

	@Inject
	protected void initRoomListenerRegistry(ListenerRegistry<CRRoomListener> registry)
	{
		if( CRSessionDebug.INFO.show() )
			LogSupport.message(this, "initRoomListenerRegistry", registry.toString());

		this.roomListenerRegistry = registry;
	}

	/**
	 * Looks up the entering states for "attach" and "stop", then subscribes this session to state
	 * changes. The lookups come first so that any callback compares against states that are
	 * already stored.
	 */
	@Inject
	protected void initModuleState(ModulesStateSrc modulesStateSrc)
	{
		if( CRSessionDebug.INFO.show() )
			LogSupport.message(this, "initModuleState", modulesStateSrc.toString());

		// Get the states we want to look for
		this.attachingState = modulesStateSrc.getState("attach", ModulesState.Status.ENTERING);
		this.stoppingState = modulesStateSrc.getState("stop", ModulesState.Status.ENTERING);
		modulesStateSrc.addStateListener(this);
	}

	void start()
	{
		if( CRSessionDebug.INFO.show() )
			LogSupport.message(this, "start", connectionProvider.toString());

		// With no provider, clientList stays null. getMainRoom then throws UninitializedException,
		// and getSessionName returns an empty string.
		if( connectionProvider != null )
		{
			initConnection(connectionProvider.get());
		}
		// Set only after initConnection returns, so an exception thrown while opening the
		// connection leaves running false.
		running = true;
	}

	/**
	 * Clears the flag only. The connection, listeners, maps and factories are left as they are.
	 */
	void stopping()
	{
		if( CRSessionDebug.INFO.show() )
			LogSupport.message(this, "stopping", connectionProvider.toString());

		running = false;

	}

	public boolean isRunning()
	{
		return running;
	}

	/**
	 * The steps run in a fixed order. The session type is chosen first, and any other connection
	 * type throws before init or any listener registration, so a rejected connection leaves no
	 * listeners attached. After that, the permission store is initialized with the connection
	 * address, and only then are the client list and group listeners hooked up.
	 */
	private void initConnection(Connection connection)
	{
		if( connection == null )
		{
			throw new RuntimeException("Connection is null");
		}

		// set the session Type

		if( connection.getConnectionType().equals(Connection.Type.ONLINE_CLIENT) )
		{
			// ONLINE_CLIENT maps to ONLINE and PLAYBACK_CLIENT maps to PLAYBACK. getPermission
			// relies on PLAYBACK to return null for unregistered permissions instead of throwing.
			setSessionType(CRSessionType.ONLINE);
		}
		else if( connection.getConnectionType().equals(Connection.Type.PLAYBACK_CLIENT) )
		{
			setSessionType(CRSessionType.PLAYBACK);
		}
		else
		{

			throw new RuntimeException("Unknown Connection Type: "
				+ connection.getConnectionType());
		}

		if( CRSessionDebug.INFO.show() )
			LogSupport.message(this, "initConnection", "type " + type + " " + connection);

		// Call the parent init to get this ordered
		init(connection, connection.getAddress(), CRPermissionScope.SESSION);

		// Map the clientlist
		clientList = connection.getClientList();

		// Register the listeners
		clientList.addPropertyChangeListener((byte) 0, this);
		// Three client list property ids are routed to propertyChange, which only logs them.
		clientList.addPropertyChangeListener((byte) 2, this);
		clientList.addPropertyChangeListener((byte) 1, this);
		// Both listeners are built with a reference to this session.
		clientList.addClientListener(getClientListener());
		connection.addClientGroupListener(getGroupListener());

		// Each registry gets its lazily created default listener.
		addParticipantListener(getParticipantListener());
		addRoomListener(getRoomListener());
	}

	/**
	 * Lazily builds a CRParticipantDebug once and returns that same instance on later calls.
	 */
	CRParticipantListener getParticipantListener()
	{

		if( partcipantListener == null )
		{
			partcipantListener = new CRParticipantDebug();
		}

		return partcipantListener;
	}

	/**
	 * Lazily builds a CRRoomListenerImpl once and reuses it.
	 */
	CRRoomListener getRoomListener()
	{
		if( roomListener == null )
		{
			roomListener = new CRRoomListenerImpl();
		}

		return roomListener;
	}

	/**
	 * Returns the client listener for this object used to listen for client
	 * events so it can update participants.
	 * 
	 * It will look to see if the object has been created. If it has it will
	 * return that object. If not the first time it is called it will create a
	 * new one
	 * 
	 * @return the client listener
	 */
	CRSessionClientListener getClientListener()
	{
		if( clientListener == null )
		{
			// Create the client listener
			clientListener = new CRSessionClientListener(this);
		}

		return clientListener;
	}

	/**
	 * Lazily builds the group listener with this session as its argument, then reuses it.
	 */
	CRSessionGroupListener getGroupListener()
	{
		if( groupListener == null )
		{
			// Create the group listener
			groupListener = new CRSessionGroupListener(this);

		}

		return groupListener;
	}

	public void setSessionType(CRSessionType type)
	{
		this.type = type;
	}

	public CRSessionType getSessionType()
	{
		return type;
	}

	public String getSessionName()
	{
		// Walks from the client list to the connection, then the conference name, then the display
		// name. It returns an empty string at the first null, so before start the result is "".
		if( clientList == null )
			return "";
		Connection con = clientList.getConnection();
		if( con == null )
			return "";
		ConferenceName conferenceName = con.getConferenceName();
		if( conferenceName == null )
			return "";
		String sessionName = conferenceName.getDisplayName();
		if( sessionName == null )
			return "";
		return sessionName;
	}

	public PropertyAccessAPI getPropertyStore()
	{
		// Returns the client list itself as the property store. It is null until initConnection
		// has run.
		return clientList;
	}

	// PARTICIPANT ACCESS FUNCTIONS
	public CRParticipant getMe()
	{
		// Null until a participant whose isMe() is true is added, and set back to null when that
		// participant is removed.
		return me;
	}

	public CRParticipant getParticipantById(short id)
	{
		// Reads whichever map reference is current, without locking. This is safe for reads
		// because writers never change a published map.
		return participantById.get(id);
	}

	public CRParticipant getParticipantByName(String name)
	{
		return participantByName.get(name);
	}

	public Iterator<CRParticipant> getParticipantIterator()
	{
		// The iterator walks the snapshot that existed when it was created. Later adds and removes
		// swap in a new map, so this iterator neither sees them nor fails because of them.
		return participantById.values().iterator();
	}

	public int getNumberOfParticipants()
	{
		return participantById.size();
	}

	public boolean isChair(CRParticipant participant)
	{
		// A null participant is never chair. Otherwise the value comes from the "ChairPermission"
		// instance keyed by the participant's id. In an online session that lookup throws if
		// "ChairPermission" has no registered factory.
		return (participant != null)
			&& getPermissionValue("ChairPermission", participant.getID());
	}

	/**
	 * The participant is added to the session first, so its permissions and annotations exist and
	 * ADDED has fired before it enters a room. Example: with roomId 7 not in roomById, the main
	 * room is used instead, and its join event fires last. getMainRoom throws
	 * UninitializedException before start.
	 */
	CRParticipant addParticipant(CRParticipant participant, short roomId)
	{
		CRParticipantEvent joinEvent = null;

		// add the participant to the session.
		addParticipant(participant);

		// add the participant to the room
		CRRoom room = getRoomById(roomId);
		if( room == null )
		{
			// if nothing has been set look for the main room
			room = getMainRoom();
		}
		// A null participant was already ignored by addParticipant(participant); this check keeps
		// it out of the room as well.
		if( (participant != null) && (room != null) )
		{
			// Add and get the event.
			joinEvent = room.addParticipant(participant);
		}

		// Fire the join event
		if( joinEvent != null )
		{
			fireParticipantEvent(joinEvent);
		}

		return participant;
	}

	/**
	 * The work is split around the lock. Inside it, this method records me, attaches
	 * PARTICIPANT-scope permissions, inserts into both maps if the id is new, and attaches every
	 * annotation. Outside it, events fire in a fixed order: ADDED, then ME_ADDED, then each
	 * annotation change. A participant whose id is already present still receives permission and
	 * annotation instances, but the maps are not touched and no ADDED event is raised.
	 */
	void addParticipant(CRParticipant participant)
	{

		if( participant == null )
		{
			return;
		}

		// grab a short of the ID
		short participantId = participant.getID();

		CRParticipantEvent addEvent = null;

		// Holds an annotation change event so it can be fired after the
		// lock has been released.
		class FutureEvent
		{
			CRAnnotation annotation;

			public FutureEvent(CRAnnotation a)
			{
				this.annotation = a;
			}

			/**
			 * Builds the change event for the stored annotation and hands it to that annotation's
			 * own factory to dispatch.
			 */
			public void fire()
			{
				CRAnnotationChangeEvent event = new CRAnnotationChangeEvent(annotation);
				CRAnnotationFactory factory = annotation.getFactory();
				factory.fireAnnotationEvent(event);
			}
		}

		// Annotation events are queued here and fired only after the lock is released, so factory
		// listeners run without holding the session lock.
		List<FutureEvent> annotationEvents = new ArrayList<FutureEvent>();

		boolean meAdded = false;

		// Because these may call downward we have to grab the lock
		synchronized(lock)
		{

			if( participant.isMe() )
			{
				me = participant;
				meAdded = true;
			}

			// we have to add them permissions to the participant
			CRPermissionFactory pFactory = null;
			// Walks the current permission factory snapshot. Only PARTICIPANT-scope factories
			// produce an instance for this participant id.
			Iterator<CRPermissionFactory> itr = getPermissionFactoryIterator();

			while( itr.hasNext() )
			{
				// grab the factory
				pFactory = itr.next();

				// check the level of the factory
				if( pFactory.getScope() == CRPermissionScope.PARTICIPANT )
				{

					// if it is at the participant level get it's instance
					CRPermission permission = pFactory.getPermissionInstance(participantId);

					// and add it to the participant
					participant.addPermission(permission);
				}
			}

			// Check the collision...
			if( getParticipantById(participantId) == null )
			{

				// Java monitors are reentrant, so this thread already holding lock enters again
				// without blocking.
				synchronized(lock)
				{
					// The copy-then-swap is done for both the id map and the name map, so readers
					// never see a map while it is being changed.
					Map<Short, CRParticipant> byIdCopy = new HashMap<Short, CRParticipant>(
						participantById);
					byIdCopy.put(participantId, participant);
					participantById = byIdCopy;

					Map<String, CRParticipant> byNameCopy = new HashMap<String, CRParticipant>(
						participantByName);
					byNameCopy.put(participant.getName(), participant);
					participantByName = byNameCopy;

				}

				// ADDED is created only when the id was not already present.
				addEvent = new CRParticipantEvent(CRParticipantEventType.ADDED,
					participant);

			}

			// we also have to add them annotations
			CRAnnotationFactory aFactory = null;
			// Every registered annotation factory contributes an instance, with no scope check,
			// unlike permissions.
			Iterator<CRAnnotationFactory> itr1 = getAnnotationFactoryIterator();

			while( itr1.hasNext() )
			{
				// grab the next annotation factory

				aFactory = itr1.next();

				// get the instance for the participant
				CRAnnotation annotation = aFactory.getAnnotationInstance(participantId);

				// add the annotation to the participant
				participant.addAnnotation(annotation);

				// Queue the event
				annotationEvents.add(new FutureEvent(annotation));

			}
		}

		// Now we are outside of the lock, that means that we should be good.
		if( addEvent != null )
		{
			// ADDED goes through fireParticipantEvent, which has a branch for that type.
			fireParticipantEvent(addEvent);
		}
		
		if( meAdded )
			{
	        // ME_ADDED is dispatched straight through the registry because fireParticipantEvent
	        // has no branch for it.
	        participantListenerRegistry.fire(new FiringFunctor<CRParticipantListener>()
	               {
	                 public void fire(CRParticipantListener listener)
	                 {
	                    listener.onMeAdded(new CRParticipantEvent(CRParticipantEventType.ME_ADDED,participant));
	                 }
	               });
			}
		

		// Let us annotation fire what ever events happen in their own space
		// Now that we are out of lock
		for( FutureEvent event : annotationEvents )
		{
			event.fire();
		}

	}

	/**
	 * An unknown id yields null, and removeParticipant(participant) returns at once for null.
	 */
	public void removeParticipant(short id)
	{
		// I'm not locking here as any function we call with the lock
		// Will already
		CRParticipant participant = getParticipantById(id);
		removeParticipant(participant);

	}

	/**
	 * Under lock, the participant leaves its room, me is cleared, it is dropped from both maps and
	 * its permissions are removed. After the lock is released, events fire in a fixed order: the
	 * room's leave event, then REMOVED, then ME_REMOVED.
	 */
	private void removeParticipant(CRParticipant participant)
	{
		CRParticipantEvent removeEvent = null;
		CRParticipantEvent leaveEvent = null;

		// Don't do anything if the participant isn't there
		if( participant == null )
		{
			return;
		}

		// However if the participant is there Lock and process
		synchronized(lock)
		{
			// Get the room, route the leave event through the room
			CRRoom room = participant.getRoom();
			// A participant with no room produces no leave event, but is still removed from the
			// session maps.
			if( room != null )
			{
				// Get the leave event
				leaveEvent = room.removeParticipant(participant);
			}

			if( participant.isMe() )
			{
				me = null;
			}

			short participantId = participant.getID();
			// check the collision. I realize this is redundant now but I
			// will leave
			// it for now.
			if( participantById.containsKey(participantId) )
			{
				// Replace the maps with modified copies

				Map<Short, CRParticipant> byIdCopy = new HashMap<Short, CRParticipant>(
					participantById);
				byIdCopy.remove(participantId);
				participantById = byIdCopy;

				Map<String, CRParticipant> byNameCopy = new HashMap<String, CRParticipant>(
					participantByName);
				byNameCopy.remove(participant.getName());
				participantByName = byNameCopy;

				// Permissions are cleared only when the participant was in the id map, at the same
				// point that REMOVED is created.
				participant.removeAllPermissions();
				removeEvent = new CRParticipantEvent(CRParticipantEventType.REMOVED,
					participant);
			}
		}

		if( leaveEvent != null )
		{
			fireParticipantEvent(leaveEvent);
		}

		if( removeEvent != null )
		{
			fireParticipantEvent(removeEvent);
			// Checks the participant's own flag, because me has already been set to null inside
			// the lock.
			if(participant.isMe())
			{
		        participantListenerRegistry.fire(new FiringFunctor<CRParticipantListener>()
	               {
	                 public void fire(CRParticipantListener listener)
	                 {
	                    listener.onMeRemoved(new CRParticipantEvent(CRParticipantEventType.ME_REMOVED,participant));
	                 }
	               });
			}
		}

	}

	public CRRoom getRoomById(short id)
	{
		return roomById.get(id);
	}

	public CRRoom getRoomByName(String name)
	{
		return roomByName.get(name);
	}

	/**
	 * Lazily looks up client group 0 and passes a room built from it to addRoom. mainRoom is
	 * assigned only inside addRoom, and only when that room reports isMain(). Otherwise, or when
	 * the group is absent, this method returns null.
	 */
	public CRRoom getMainRoom()
	{
		if( clientList == null )
		{
			// clientList is set in initConnection, so calling this before start throws.
			throw new UninitializedException("Classroom Session has not been initialized.");
		}

		if( mainRoom == null )
		{
			// check to see if there is a main group
			ClientGroup group = clientList.getClientGroup((short) 0);

			if( group != null )
			{
				CRRoom room = new CRRoom(this, group);

				addRoom(room);
			}
		}

		return mainRoom;
	}

	public int getNumberOfRooms()
	{
		return roomById.size();
	}

	public Iterator<CRRoom> getRoomIterator()
	{
		return roomById.values().iterator();
	}

	/**
	 * Under lock, this method sets mainRoom if the room reports isMain(), adds ROOM-scope
	 * permission instances, and inserts the room into both maps if its id is new. The CREATED
	 * event is fired after the lock is released. A room whose id already exists gets permissions,
	 * and mainRoom may change, but no CREATED event is raised.
	 */
	void addRoom(CRRoom room)
	{
		CRRoomEvent event = null;
		if( room == null )
		{
			return;
		}

		// we are making changes so lock
		synchronized(lock)
		{
			// Add the room
			short roomId = room.getID();

			// This runs before the id collision check.
			if( room.isMain() )
			{
				mainRoom = room;
			}

			// Give it permissions
			CRPermissionFactory factory = null;
			// Only ROOM-scope factories add an instance, keyed by the room id.
			Iterator<CRPermissionFactory> itr = getPermissionFactoryIterator();

			while( itr.hasNext() )
			{
				// grab the factory
				factory = itr.next();

				// check the scope
				if( factory.getScope() == CRPermissionScope.ROOM )
				{
					room.addPermission(factory.getPermissionInstance(roomId));

				}
			}

			// check the collision
			if( getRoomById(roomId) == null )
			{
				// Make the changes
				Map<Short, CRRoom> byIdCopy = new HashMap<Short, CRRoom>(roomById);
				byIdCopy.put(roomId, room);
				roomById = byIdCopy;
				Map<String, CRRoom> byNameCopy = new HashMap<String, CRRoom>(roomByName);
				byNameCopy.put(room.getName(), room);
				roomByName = byNameCopy;

				event = new CRRoomEvent(CRRoomEventType.CREATED, room);
			}
		}

		// Event handling out of the lock
		if( event != null )
		{
			fireRoomEvent(event);
		}

	}

	/**
	 * Under lock, this method removes the room from both maps. If the removed room is not the main
	 * room and a main room exists, its participants are moved into the main room. After the lock
	 * is released, the room's permissions are cleared, the room is disposed, the moved
	 * participants' events fire, and DELETED fires last.
	 */
	void removeRoom(short id)
	{
		CRRoom room = null;
		CRRoomEvent event = null;
		List<CRParticipantEvent> events = null;

		// We are making changes so lock
		synchronized(lock)
		{
			// Work on a copy of the map
			Map<Short, CRRoom> byIdCopy = new HashMap<Short, CRRoom>(roomById);
			// The copy is swapped in only when something was removed, so an unknown id leaves
			// roomById untouched and fires nothing.
			room = byIdCopy.remove(id);

			if( room != null )
			{
				roomById = byIdCopy;

				if( room.isMain() )
				{
					// Removing the main room clears mainRoom without moving anyone. A later
					// getMainRoom call can rebuild it from client group 0.
					mainRoom = null;
				} 
				else if (mainRoom != null)
				{
					// Now we need to move anyone from the room to the main room
					Iterator<CRParticipant> itr = room.getParticipantIterator();

					while (itr.hasNext())
					{
						CRParticipant p = itr.next();

						if (events == null)
						{
							events = new ArrayList<CRParticipantEvent>();
						}

						// Events are collected in pairs per participant: the leave from the old
						// room, then the join to the main room. Example: a room with two
						// participants yields four events, fired in that same order.
						events.add(room.removeParticipant(p));

						events.add(mainRoom.addParticipant(p));
					}
				}

				Map<String, CRRoom> byNameCopy = new HashMap<String, CRRoom>(
					roomByName);
				byNameCopy.remove(room.getName());
				roomByName = byNameCopy;

			}
		}

		if( room != null )
		{
			room.removeAllPermissions();
			room.dispose();

			if( events != null )
			{
				for(CRParticipantEvent e : events)
				{
					fireParticipantEvent(e);
				}
			}

			event = new CRRoomEvent(CRRoomEventType.DELETED, room);
			fireRoomEvent(event);
		}

	}

	// Listener commands.
	public void addParticipantListener(CRParticipantListener listener)
	{
		// The registry is injected, so this must not be called before
		// initParticipantListenerRegistry.
		participantListenerRegistry.add(listener);
	}

	public void removeParticipantListener(CRParticipantListener listener)
	{
		participantListenerRegistry.remove(listener);
	}

	public void addRoomListener(CRRoomListener listener)
	{
		roomListenerRegistry.add(listener);

	}

	public void removeRoomListener(CRRoomListener listener)
	{
		roomListenerRegistry.remove(listener);

	}

	// Internal routines to distribute the events
	void fireParticipantEvent(CRParticipantEvent event)
	{
		FiringFunctor<CRParticipantListener> ff = null;

		if( event.getEventType() == CRParticipantEventType.ADDED )
		{
			ff = new FiringFunctor<CRParticipantListener>()
			{
				public void fire(CRParticipantListener listener)
				{
					listener.onParticipantAdded(event);
				}
			};
		}
		else if( event.getEventType() == CRParticipantEventType.REMOVED )
		{
			ff = new FiringFunctor<CRParticipantListener>()
			{
				public void fire(CRParticipantListener listener)
				{
					listener.onParticipantRemoved(event);
				}
			};
		}
		else if( event.getEventType() == CRParticipantEventType.RENAMED )
		{
			ff = new FiringFunctor<CRParticipantListener>()
			{
				public void fire(CRParticipantListener listener)
				{
					listener.onParticipantRenamed(event);
				}
			};
		}
		else if( event.getEventType() == CRParticipantEventType.JOINED )
		{
			ff = new FiringFunctor<CRParticipantListener>()
			{
				public void fire(CRParticipantListener listener)
				{
					listener.onParticipantJoinedRoom(event);
				}
			};
		}
		else if( event.getEventType() == CRParticipantEventType.LEFT )
		{
			ff = new FiringFunctor<CRParticipantListener>()
			{
				public void fire(CRParticipantListener listener)
				{
					listener.onParticipantLeftRoom(event);
				}
			};
		}

		participantListenerRegistry.fire(ff);
	}

	/**
	 * Maps CREATED, DELETED and RENAMED to the matching room listener callback, then dispatches
	 * through the room registry.
	 */
	void fireRoomEvent(CRRoomEvent event)
	{
		FiringFunctor<CRRoomListener> ff = null;

		if( event.getEventType() == CRRoomEventType.CREATED )
		{
			ff = new FiringFunctor<CRRoomListener>()
			{
				public void fire(CRRoomListener listener)
				{
					listener.onRoomCreated(event);
				}
			};
		}
		else if( event.getEventType() == CRRoomEventType.DELETED )
		{
			ff = new FiringFunctor<CRRoomListener>()
			{
				public void fire(CRRoomListener listener)
				{
					listener.onRoomDeleted(event);
				}
			};
		}
		else if( event.getEventType() == CRRoomEventType.RENAMED )
		{
			ff = new FiringFunctor<CRRoomListener>()
			{
				public void fire(CRRoomListener listener)
				{
					listener.onRoomRenamed(event);
				}
			};
		}

		roomListenerRegistry.fire(ff);

	}

	public void moduleStateChanged(ModulesState state)
	{
		if( CRSessionDebug.INFO.show() )
			LogSupport.message(this, "moduleStateChanged", "new state - " + state);

		// States are matched with equals against those stored by initModuleState. "attach" starts
		// the session and "stop" clears the running flag.
		if( state.equals(attachingState) )
		{
			start();
		}
		else if( state.equals(stoppingState) )
		{
			stopping();
		}
	}

	// FACTORY ACCESS FUNCTIONS
	// PERMISSIONS
	public void registerPermission(CRPermissionFactory factory)
	{
		// The factory is validated in stages: it must be non-null, have a non-null name and have a
		// non-null delegate. The delegate is later read by getPermissionDefault.
		if( factory == null )
		{
			throw new RuntimeException("Attempt to register a permission via a null factory");
		}

		if( factory.getName() == null )
		{
			throw new RuntimeException(
				"Attempt to register a permission with a factory containing a null name");
		}

		if( factory.delegate == null )
		{
			throw new RuntimeException("Attempt to register a permission with "
				+ factory.getName() + " factory containing a null delegate");
		}

		// A duplicate name throws before anything changes. Instances are then created for every
		// existing holder of the factory's scope, pending listeners are attached, and the map swap
		// comes last. Example: a ROOM-scope factory with three rooms registered yields three
		// instances, one per room id.
		synchronized(lock)
		{
			// check for duplicates
			if( namePermissionFactoryMap.containsKey(factory.getName()) )
			{
				throw new RuntimeException("Attempt to register duplicate "
					+ factory.getName() + " permission");
			}

			CRPermissionScope scope = factory.getScope();
			CRPermission permission;

			switch(scope)
			{
				case SESSION:

					// A session-scoped permission is keyed by this session's own id and stored on
					// the session itself.
					permission = factory.getPermissionInstance(getID());
					addPermission(permission);
					break;
				case ROOM:
					Iterator<CRRoom> roomI = getRoomIterator();
					while( roomI.hasNext() )
					{
						CRRoom room = roomI.next();
						permission = factory.getPermissionInstance(room.getID());
						room.addPermission(permission);
					}

					break;
				case PARTICIPANT:
					Iterator<CRParticipant> participantI = getParticipantIterator();
					while( participantI.hasNext() )
					{
						CRParticipant participant = participantI.next();
						permission = factory.getPermissionInstance(participant.getID());
						participant.addPermission(permission);
					}

					break;
				default:
					// An unknown scope throws before the map swap, so the factory stays
					// unregistered. Instances already handed out in an earlier case would remain,
					// but each case leaves the switch.
					throw new RuntimeException("Attempt to register "
						+ factory.getName() + " factory using unknown factory scope "
						+ scope);

			}

			// These listeners were added by name before the factory existed; they are attached
			// now.
			List<CRPermissionChangeListener> listenerList = namePermissionChangeListenerMap
				.get(factory.getName());
			if( listenerList != null )
				for(CRPermissionChangeListener lst : listenerList)
				{
					factory.addListener(lst);
				}

			Map<String, CRPermissionFactory> copy = new HashMap<String, CRPermissionFactory>(
				namePermissionFactoryMap);
			copy.put(factory.getName(), factory);
			namePermissionFactoryMap = copy;
		}
	}

	/**
	 * An unknown name throws. Otherwise this method removes the named instance from every holder
	 * of the factory's scope, detaches its listeners, and drops the factory from a copied map. The
	 * pending listener list is kept, so registering the name again reattaches the same listeners.
	 */
	public void deRegisterPermission(String permissionName)
	{
		if( permissionName == null )
		{
			throw new RuntimeException(
				"Attempt to deregister a permission factory using a null permissionName");
		}

		synchronized(lock)
		{
			// Get the factory
			CRPermissionFactory factory = namePermissionFactoryMap.get(permissionName);
			if( factory == null )
			{
				throw new RuntimeException("Attempt to deregister unknown "
					+ permissionName + " permission factory");
			}
			// check the scope
			switch(factory.getScope())
			{
				case SESSION:

					removePermission(permissionName);
					break;
				case ROOM:
					Iterator<CRRoom> roomI = getRoomIterator();
					while( roomI.hasNext() )
					{
						CRRoom room = roomI.next();
						room.removePermission(permissionName);
					}

					break;
				case PARTICIPANT:
					Iterator<CRParticipant> participantI = getParticipantIterator();
					while( participantI.hasNext() )
					{
						CRParticipant participant = participantI.next();
						participant.removePermission(permissionName);
					}

					break;
				default:

					throw new RuntimeException("Attempt to deregister permission factory "
						+ "with unknown permission scope " + factory.getScope());
			}

			// Remove listeners
			List<CRPermissionChangeListener> listenerList = namePermissionChangeListenerMap
				.get(permissionName);
			if( listenerList != null )
				for(CRPermissionChangeListener listener : listenerList)
				{
					factory.removeListener(listener);
				}

			Map<String, CRPermissionFactory> copy = new HashMap<String, CRPermissionFactory>(
				namePermissionFactoryMap);
			copy.remove(permissionName);
			namePermissionFactoryMap = copy;
		}
	}

	public void addPermissionChangeListener(String permissionName,
		CRPermissionChangeListener listener)
	{
		addOrRemovePermissionChangeListener(permissionName, listener, true);
	}

	public void removePermissionChangeListener(String permissionName,
		CRPermissionChangeListener listener)
	{
		addOrRemovePermissionChangeListener(permissionName, listener, false);
	}

	/**
	 * Both adding and removing create an empty list for an unseen name. The factory is updated
	 * only if it is registered; the stored list always is, so registerPermission can attach the
	 * listener later.
	 */
	private void addOrRemovePermissionChangeListener(String permissionName,
		CRPermissionChangeListener listener,
		boolean add)
	{
		if( listener == null )
		{
			throw new RuntimeException("Attempt to add or remove a null listener");
		}

		synchronized(lock)
		{
			// Just put the new listener in the map. When we register
			// We will look it up
			List<CRPermissionChangeListener> listenerList = namePermissionChangeListenerMap
				.get(permissionName);

			if( listenerList == null )
			{
				listenerList = new ArrayList<CRPermissionChangeListener>();
				namePermissionChangeListenerMap.put(permissionName, listenerList);
			}

			CRPermissionFactory factory = namePermissionFactoryMap.get(permissionName);
			if( add )
			{
				if( factory != null )
				{
					// add to the factory
					factory.addListener(listener);

				}
				// Add it to the list
				listenerList.add(listener);

			}
			else
			{
				if( factory != null )
				{
					// remove from the factory
					factory.removeListener(listener);

				}

				listenerList.remove(listener);
			}
		}
	}

	/**
	 * Resolves the factory by name. In a playback session an unregistered name gives null;
	 * otherwise it throws. SESSION scope ignores id. ROOM and PARTICIPANT scopes look up the
	 * holder by id and give null when it is absent.
	 */
	public CRPermission getPermission(String permissionName, short id)
	{
		CRPermission permission = null;

		synchronized(lock)
		{
			// Get the factory
			CRPermissionFactory factory = namePermissionFactoryMap.get(permissionName);
			if( factory == null )
			{
				if( getSessionType() == CRSessionType.PLAYBACK )
				{
					// Returning from inside the synchronized block releases lock.
					return null;
				}

				throw new RuntimeException("Attempt to get unregistered permission: "
					+ permissionName);
			}

			switch(factory.getScope())
			{
				case SESSION:
					// This is the one-argument lookup on this session's own permission store.
					permission = getPermission(permissionName);
					break;
				case ROOM:
					CRRoom room = getRoomById(id);
					if( room != null )
					{
						permission = room.getPermission(permissionName);
					}
					break;
				case PARTICIPANT:
					CRParticipant participant = getParticipantById(id);
					if( participant != null )
					{
						permission = participant.getPermission(permissionName);
					}
					break;

				default:
					throw new RuntimeException(
						"Attempt to get permission group using unknown scope: "
							+ factory.getScope());

			}
		}
		return permission;
	}

	public String getPermissionGroup(String permissionName, short id)
	{
		// Returns null when the holder or permission is absent. It can still throw for an
		// unregistered name outside playback.
		CRPermission permission = getPermission(permissionName, id);

		if( permission != null )
		{
			return permission.getGroup();
		}

		return null;
	}

	public boolean getPermissionValue(String permissionName, short id)
	{
		// When the holder is missing, or the name is unregistered during playback, the factory
		// delegate's default is returned instead. That default is false if no factory exists.
		CRPermission permission = getPermission(permissionName, id);

		if( permission != null )
		{
			return permission.getValue();
		}
		return getPermissionDefault(permissionName);
	}

	public void setPermissionValue(String permissionName, short id, boolean value)
	{
		// A missing holder or permission makes this a silent no-op.
		CRPermission permission = getPermission(permissionName, id);
		if( permission != null )
		{
			permission.setValue(value);
		}
	}

	/**
	 * Collects the named permission from each non-null participant, skipping any participant that
	 * lacks it. The whole list is then handed to the first permission's setValue overload.
	 * Example: with [A, null, B], where B lacks the permission, the list is [A's] and A's
	 * permission receives it. An empty list changes nothing.
	 */
	public void setPermissionValue(String permissionName,
		List<CRParticipant> participants,
		boolean newValue)
	{

		if( participants != null )
		{
			List<CRPermission> permissions = new ArrayList<CRPermission>();
			CRPermission permission = null;
			for(CRParticipant p : participants)
			{
				if( p != null )
				{
					permission = p.getPermission(permissionName);
					if( permission != null )
					{
						permissions.add(permission);
					}
				}
			}

			if( permissions.size() > 0 )
			{
				permission = permissions.get(0);
				permission.setValue(permissions, newValue);
			}
		}
	}

	/**
	 * Reads the default from the registered factory's delegate, and returns false when either the
	 * factory or the delegate is missing.
	 */
	public boolean getPermissionDefault(String permissionName)
	{
		boolean value = false;

		synchronized(lock)
		{
			// Get the factory for the default
			CRPermissionFactory factory = namePermissionFactoryMap.get(permissionName);

			if( factory != null )
			{
				CRPermissionDelegate delegate = factory.delegate;
				if( delegate != null )
				{
					value = delegate.getDefault();
				}
			}
		}
		return value;
	}

	public void setPermissionDefault(String permissionName, short id, boolean value)
	{
		// A missing holder or permission makes this a silent no-op.
		CRPermission permission = getPermission(permissionName, id);

		if( permission != null )
		{
			permission.setDefault(value);
		}
	}

	public boolean canSetPermission(String permissionName, short id)
	{
		// Gives false when no permission instance is found for the id.
		CRPermission permission = getPermission(permissionName, id);

		if( permission != null )
		{
			return permission.canSet();
		}
		return false;
	}

	public boolean canSetPermissionDefault(String permissionName, short id)
	{
		// Gives false when no permission instance is found for the id.
		CRPermission permission = getPermission(permissionName, id);

		if( permission != null )
		{
			return permission.canSetDefault();
		}
		return false;
	}

	/**
	 * Iterates the current snapshot. registerPermission and deRegisterPermission swap in new maps,
	 * so this iterator is unaffected by them.
	 */
	private Iterator<CRPermissionFactory> getPermissionFactoryIterator()
	{
		return namePermissionFactoryMap.values().iterator();
	}

	/**
	 * Reads the map without locking, which works because each registration swaps in a new map.
	 * "ChairPermission" is always excluded. The order follows HashMap iteration and is not
	 * defined.
	 */
	public List<String> getPermissionNames(CRPermissionScope scope)
	{
		List<String> permissionNameList = new ArrayList<String>();

		for(CRPermissionFactory pFactory : namePermissionFactoryMap.values())
		{
			if( pFactory.getScope() == scope )
			{
				// leave out the chair permission
				String permissionName = pFactory.getName();

				if( !permissionName.equals("ChairPermission") )
				{
					permissionNameList.add(permissionName);
				}
			}
		}

		// and return the list
		return permissionNameList;
	}

	// Annotation Access
	/**
	 * Registers a new annotation with the session.
	 * 
	 * @param annotationName
	 *            the name of the annotation
	 * @param defaultValue
	 *            the default value of the annotation
	 */
	public void registerAnnotation(String annotationName, Object defaultValue)
	{

		if( annotationName == null )
		{
			throw new RuntimeException(
				"Attempt to register an annotation with a null name");
		}

		// A duplicate name throws before a factory is created. The factory is stored, then pending
		// listeners are attached, then an instance is added to each current participant. No
		// annotation change events are queued here, unlike addParticipant.
		synchronized(lock)
		{
			// Check for duplicates
			if( nameAnnotationFactoryMap.containsKey(annotationName) )
			{
				throw new RuntimeException("Attempt to register duplicate "
					+ annotationName + " annotation");
			}

			// make the factory
			CRAnnotationFactory factory = annotationFactoryProvider.get();

			// initialize it
			factory.init(annotationName, defaultValue);

			// put it in the map
			nameAnnotationFactoryMap.put(annotationName, factory);

			// Now Get the listeners for this factory and register them.
			List<CRAnnotationChangeListener> listenerList = nameAnnotationChangeListenerMap
				.get(annotationName);
			if( listenerList != null )
				for(CRAnnotationChangeListener listener : listenerList)
				{
					factory.addListener(listener);
				}

			for(CRParticipant participant : participantById.values())
			{
				// get an instance of the annotation for the participant
				CRAnnotation annotation = factory.getAnnotationInstance(participant
					.getID());
				// add the annotation to the participant

				participant.addAnnotation(annotation);

			}
		}
	}

	/**
	 * Unlike deRegisterPermission, an unknown name returns quietly instead of throwing.
	 */
	public void deRegisterAnnotation(String annotationName)
	{
		if( annotationName == null )
		{
			throw new RuntimeException(
				"Attempt to deregister a annotation factory using a null annotationName");
		}

		synchronized(lock)
		{
			// Get the factory
			CRAnnotationFactory factory = nameAnnotationFactoryMap.get(annotationName);

			if( factory == null )
			{
				return;
			}

			// remove the annotation from the participants
			for(CRParticipant participant : participantById.values())
			{
				// Annotations are removed by name from every participant currently in the id map.
				participant.removeAnnotation(annotationName);
			}

			// Remove listeners
			List<CRAnnotationChangeListener> listenerList = nameAnnotationChangeListenerMap
				.get(annotationName);
			if( listenerList != null )
				for(CRAnnotationChangeListener listener : listenerList)
				{
					factory.removeListener(listener);
				}

			// The pending listener list is left in place, so a later registerAnnotation with this
			// name reattaches those listeners.
			nameAnnotationFactoryMap.remove(annotationName);

		}
	}

	/**
	 * An unregistered name throws even in a playback session. A registered name with an unknown
	 * participant id gives null.
	 */
	public CRAnnotation getAnnotation(String annotationName, short id)
	{
		CRAnnotation annotation = null;

		synchronized(lock)
		{
			// Get the factory
			CRAnnotationFactory factory = nameAnnotationFactoryMap.get(annotationName);
			if( factory == null )
			{
				throw new RuntimeException("Attempt to get unregistered annotation: "
					+ annotationName);
			}

			CRParticipant participant = getParticipantById(id);
			if( participant != null )
			{
				annotation = participant.getAnnotation(annotationName);
			}
		}

		return annotation;
	}

	public Object getAnnotationValue(CRParticipant participant, String annotationName)
	{
		// A null participant gives null rather than throwing.
		if( participant != null )
		{
			return participant.getAnnotationValue(annotationName);
		}

		return null;
	}

	public Object getAnnotationValue(short id, String annotationName)
	{
		// An unknown id gives null.
		CRParticipant participant = getParticipantById(id);

		if( participant != null )
		{
			return getAnnotationValue(participant, annotationName);
		}

		return null;
	}

	public void setAnnotationValue(CRParticipant participant,
		String annotationName,
		Object annotationValue)
	{
		if( participant != null )
		{
			participant.setAnnotationValue(annotationName, annotationValue);
		}
	}

	/**
	 * An unknown id makes this a silent no-op.
	 */
	public void setAnnotationValue(short id, String annotationName, Object value)
	{
		CRParticipant participant = getParticipantById(id);

		if( participant == null )
		{
			return;
		}

		setAnnotationValue(participant, annotationName, value);
	}

	private Iterator<CRAnnotationFactory> getAnnotationFactoryIterator()
	{
		return nameAnnotationFactoryMap.values().iterator();
	}

	public void addAnnotationChangeListener(String annotationName,
		CRAnnotationChangeListener listener)
	{
		addOrRemoveAnnotationChangeListener(annotationName, listener, true);
	}

	public void removeAnnotationChangeListener(String annotationName,
		CRAnnotationChangeListener listener)
	{
		addOrRemoveAnnotationChangeListener(annotationName, listener, false);
	}

	/**
	 * Both adding and removing create an empty list for an unseen name. The stored list is always
	 * updated, and the factory only when it is registered.
	 */
	private void addOrRemoveAnnotationChangeListener(String annotationName,
		CRAnnotationChangeListener listener,
		boolean add)
	{
		if( listener == null )
		{
			throw new RuntimeException("Attempt to add or remove a null listener");
		}

		synchronized(lock)
		{
			CRAnnotationFactory factory = nameAnnotationFactoryMap.get(annotationName);
			List<CRAnnotationChangeListener> listenerList = nameAnnotationChangeListenerMap
				.get(annotationName);

			if( listenerList == null )
			{
				listenerList = new ArrayList<CRAnnotationChangeListener>();
				nameAnnotationChangeListenerMap.put(annotationName, listenerList);
			}

			if( add )
			{

				// add it to the map
				listenerList.add(listener);

				// add it to the factory
				if( factory != null )
				{
					factory.addListener(listener);
				}
			}
			else
			{

				// remove it from the map
				listenerList.remove(listener);

				// remove it from the factory
				if( factory != null )
				{
					factory.removeListener(listener);
				}

			}
		}
	}

	@Override
	public String toString()
	{
		// The maps are printed through their own toString, so output grows with the number of
		// participants, rooms and factories.
		return "[Session: ID = " + getID() + ", type=" + getSessionType()
			+ ", mainRoom=" + mainRoom + ", me=" + getMe() + ", nameFactoryMap="
			+ namePermissionFactoryMap + ", participantMap=" + participantById
			+ ", roomMap=" + roomById + "]";
	}

	/**
	 * Receives the three client list property ids registered in initConnection, and logs them only
	 * when the "session.properties" debug flag is enabled.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		// ClientList property changes are only logged.
		if( DebugFlag.get("session.properties").isEnabled() )
		{
			LogSupport.log(this, "DEBUG", "***** " + evt.getPropertyName()
				+ " " + evt.getSource() + " " + evt.getOldValue() + " "
				+ evt.getNewValue());
		}
	}

}

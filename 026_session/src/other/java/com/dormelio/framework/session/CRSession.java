/*
 * Keeps the live model of a classroom session: participants and rooms indexed by ID and name, plus
 * named permission and annotation factories whose instances are attached to the session, its rooms
 * and its participants. Setup runs through the injected init methods and then the module-state
 * callback. When the "attach" entering state arrives, start pulls a Connection, sets the session
 * type and hooks client, group, participant and room listeners. The participant, room and
 * permission-factory maps are replaced by fresh copies under one shared lock, so lookups read them
 * without locking. Mutating methods build their events inside the lock and fire them to the
 * listener registries only after leaving it.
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
 * Classroom session representation, a top of the food chain marshaller of
 * session participants and room.
 */
public class CRSession extends CRPermissionStore implements ModulesStateListener, PropertyChangeListener {

    /**
     * Starts as NONE and changes only through setSessionType, which initConnection calls with
     * ONLINE or PLAYBACK depending on the connection type.
     */
    private CRSessionType type = CRSessionType.NONE;
    /**
     * Holds the participant whose isMe was true when it was last added, and is cleared when that
     * participant is removed. It is null before that and after.
     */
    private CRParticipant me;
    /**
     * Assigned only inside addRoom, for a room whose isMain is true, and cleared by removeRoom
     * when that room is deleted. getMainRoom tries to fill it lazily.
     */
    private CRRoom mainRoom;
    /**
     * Set by initConnection. While it is null the session has not started: getSessionName then
     * yields an empty name and getMainRoom throws.
     */
    private ClientList clientList;
    /**
     * The four participant and room maps are copy-on-write. Writers build a new HashMap under lock
     * and swap the reference. Unlocked readers such as getParticipantById and the iterators
     * therefore see a complete snapshot that is never modified under them.
     */
    private Map<Short, CRParticipant> participantById = new HashMap<Short, CRParticipant>();
    /**
     * Keyed by participant name and kept in step with participantById. Entries are added and
     * removed in the same locked block as the ID entry.
     */
    private Map<String, CRParticipant> participantByName = new HashMap<String, CRParticipant>();
    private Map<Short, CRRoom> roomById = new HashMap<Short, CRRoom>();
    /**
     * Room counterpart of participantByName, updated together with roomById in addRoom and
     * removeRoom.
     */
    private Map<String, CRRoom> roomByName = new HashMap<String, CRRoom>();
    /**
     * Also copy-on-write. It holds one factory per permission name, since registerPermission
     * rejects a duplicate name.
     */
    private Map<String, CRPermissionFactory> namePermissionFactoryMap = new HashMap<String, CRPermissionFactory>();
    /**
     * Listener lists by annotation name, kept even while no factory is registered under that name,
     * so registerAnnotation can attach listeners added earlier. Unlike the copy-on-write maps,
     * this map and its lists are changed in place under lock.
     */
    private Map<String, List<CRAnnotationChangeListener>> nameAnnotationChangeListenerMap = new HashMap<String, List<CRAnnotationChangeListener>>();
    /**
     * Changed in place under lock rather than copied. addParticipant iterates it while holding the
     * same lock, so registration and participant adds cannot interleave.
     */
    private Map<String, CRAnnotationFactory> nameAnnotationFactoryMap = new HashMap<String, CRAnnotationFactory>();
    /**
     * Listener lists by permission name, held independently of factory registration. Listeners
     * added before registerPermission are attached to the factory when it arrives, and detached
     * again on deRegisterPermission.
     */
    private Map<String, List<CRPermissionChangeListener>> namePermissionChangeListenerMap = new HashMap<String, List<CRPermissionChangeListener>>();
    private ListenerRegistry<CRParticipantListener> participantListenerRegistry;
    private ListenerRegistry<CRRoomListener> roomListenerRegistry;
    /**
     * The listener fields below are built lazily by their getters and then reused, so
     * initConnection registers the same instances each time.
     */
    private CRSessionClientListener clientListener;
    private CRSessionGroupListener groupListener;
    private CRParticipantListener partcipantListener;
    private CRRoomListener roomListener;
    /**
     * When this is null, start does nothing, and the session stays without a client list.
     */
    private ConnectionProvider connectionProvider;
    /**
     * The state object fetched at injection. moduleStateChanged compares incoming states against
     * it with equals to decide when to start.
     */
    private ModulesState attachingState;
    /**
     * Supplies a fresh annotation factory for each registerAnnotation call.
     */
    private Provider<CRAnnotationFactory> annotationFactoryProvider;
    /**
     * Guards every write to the maps above and to me and mainRoom. Listener events are fired only
     * after it is released.
     */
    private Object lock = new Object();

    @Inject
    protected void initConnectionProvider(ConnectionProvider connectionProvider) {
        // start reads this field later, so this injection has to happen before the attach state is
        // delivered.
        this.connectionProvider = connectionProvider;
    }

    @Inject
    protected void initAnnotationFactoryProvider(Provider<CRAnnotationFactory> annotationFactoryProvider) {
        this.annotationFactoryProvider = annotationFactoryProvider;
    }

    @Inject
    protected void initParticipantListenerRegistry(ListenerRegistry<CRParticipantListener> registry) {
        if (CRSessionDebug.INFO.show()) {
            LogSupport.message(this, "initParticipantListenerRegistry", registry.toString());
        }
        participantListenerRegistry = registry;
    }

    @Inject
    protected void initRoomListenerRegistry(ListenerRegistry<CRRoomListener> registry) {
        if (CRSessionDebug.INFO.show()) {
            LogSupport.message(this, "initRoomListenerRegistry", registry.toString());
        }
        roomListenerRegistry = registry;
    }

    @Inject
    protected void initModuleState(ModulesStateSrc modulesStateSrc) {
        if (CRSessionDebug.INFO.show()) {
            LogSupport.message(this, "initModuleState", modulesStateSrc.toString());
        }
        // Fetches the state up front so that moduleStateChanged only needs an equals check against
        // it.
        attachingState = modulesStateSrc.getState("attach", ModulesState.Status.ENTERING);
        // The listener is registered after attachingState is assigned, so any callback that
        // follows already has a state to compare against.
        modulesStateSrc.addStateListener(this);
    }

    /**
     * Initializes the connection obtained from the connection provider, if any.
     */
    void start() {
        if (CRSessionDebug.INFO.show()) {
            LogSupport.message(this, "start", connectionProvider.toString());
        }
        if (connectionProvider != null) {
            // Whatever the provider returns goes straight into initConnection, which throws when
            // it is null.
            initConnection(connectionProvider.get());
        }
    }

    /**
     * Use connection info to complete initialization.
     */
    private void initConnection(Connection connection) {
        if (connection == null) {
            throw new RuntimeException("Connection is null");
        }
        // Only ONLINE_CLIENT and PLAYBACK_CLIENT are accepted. Any other type throws before
        // clientList is assigned or any listener is attached.
        if (connection.getConnectionType().equals(Connection.Type.ONLINE_CLIENT)) {
            setSessionType(CRSessionType.ONLINE);
        } else if (connection.getConnectionType().equals(Connection.Type.PLAYBACK_CLIENT)) {
            setSessionType(CRSessionType.PLAYBACK);
        } else {
            throw new RuntimeException("Unknown Connection Type: " + connection.getConnectionType());
        }
        if (CRSessionDebug.INFO.show()) {
            LogSupport.message(this, "initConnection", "type " + type + " " + connection);
        }
        // Runs the init call with the connection, its address and SESSION scope. clientList is
        // still null while this call runs.
        init(connection, connection.getAddress(), CRPermissionScope.SESSION);
        clientList = connection.getClientList();
        // Listens on the client list under three byte keys. Each resulting change reaches
        // propertyChange, which only logs.
        clientList.addPropertyChangeListener((byte) 0, this);
        clientList.addPropertyChangeListener((byte) 2, this);
        clientList.addPropertyChangeListener((byte) 1, this);
        // The client and group listeners both receive this session in their constructors.
        clientList.addClientListener(getClientListener());
        connection.addClientGroupListener(getGroupListener());
        // The session's own participant and room listeners join the registries next to any outside
        // listeners, so they are called for the events fired below.
        addParticipantListener(getParticipantListener());
        addRoomListener(getRoomListener());
    }

    /**
     * Get the event listener, creating it on first use.
     */
    CRParticipantListener getParticipantListener() {
        if (partcipantListener == null) {
            partcipantListener = new CRParticipantDebug();
        }
        return partcipantListener;
    }

    /**
     * Get the event listener, creating it on first use.
     */
    CRRoomListener getRoomListener() {
        if (roomListener == null) {
            roomListener = new CRRoomListenerImpl();
        }
        return roomListener;
    }

    /**
     * Get the event listener, creating it on first use.
     */
    CRSessionClientListener getClientListener() {
        if (clientListener == null) {
            clientListener = new CRSessionClientListener(this);
        }
        return clientListener;
    }

    /**
     * Get the group listener, creating it on first use.
     */
    CRSessionGroupListener getGroupListener() {
        if (groupListener == null) {
            groupListener = new CRSessionGroupListener(this);
        }
        return groupListener;
    }

    /**
     * Set the session's type.
     *
     * @see CRSessionType
     */
    public void setSessionType(CRSessionType type) {
        // Public, so the type can also be overridden after initConnection has set it.
        this.type = type;
    }

    /**
     * Get session's session type.
     *
     * @see CRSessionType
     */
    public CRSessionType getSessionType() {
        return type;
    }

    /**
     * Get session name.
     *
     * @return can return an empty string but will not be null.
     */
    public String getSessionName() {
        // Each link, from clientList to connection, conference name and display name, may be null.
        // Any null yields an empty string, so callers never need a null check.
        if (clientList == null) {
            return "";
        }
        Connection con = clientList.getConnection();
        if (con == null) {
            return "";
        }
        ConferenceName conferenceName = con.getConferenceName();
        if (conferenceName == null) {
            return "";
        }
        String sessionName = conferenceName.getDisplayName();
        if (sessionName == null) {
            return "";
        }
        return sessionName;
    }

    /**
     * Get propery access API - complete access to client data.
     *
     * @return implementation of Jinx's PropertyAccessAPI.
     */
    public PropertyAccessAPI getPropertyStore() {
        // The client list doubles as the property store, so this is null until initConnection
        // runs.
        return clientList;
    }

    /**
     * Get me.
     *
     * @return can return null before session has place current user amoung its participants.
     */
    public CRParticipant getMe() {
        return me;
    }

    /**
     * Get participant by ID.
     *
     * @param id ID of participant to retrieve.
     * @return can return null if participant with this ID is not present in the session.
     */
    public CRParticipant getParticipantById(short id) {
        // Unlocked read of the current snapshot. The short ID is boxed for the lookup.
        return participantById.get(id);
    }

    /**
     * Get participant by name.
     *
     * @param name name of partcipant to retrieve.
     * @return can return null if participant with this name is not present in the session.
     */
    public CRParticipant getParticipantByName(String name) {
        return participantByName.get(name);
    }

    /**
     * Get iterator of all participants.
     *
     * @return participant iterator.
     */
    public Iterator<CRParticipant> getParticipantIterator() {
        // Iterates the snapshot current at the time of the call. Later adds and removes swap in a
        // new map, so this iterator does not see them.
        return participantById.values().iterator();
    }

    /**
     * Get number of all participants.
     *
     * @return number of all participants.
     */
    public int getNumberOfParticipants() {
        // Counts only participants indexed by ID. A repeated add of an existing ID does not change
        // it.
        return participantById.size();
    }

    /**
     * Convenience method to determine if a given partcipant is the chair.
     *
     * @return true if participant is the chair.
     */
    public boolean isChair(CRParticipant participant) {
        // A null participant yields false without a lookup. An unregistered ChairPermission makes
        // getPermission throw. A participant lacking the instance gets the delegate's default.
        return participant == null ? false : getPermissionValue("ChairPermission", participant.getID());
    }

    /**
     * Add a new participant to both the session and to a room.
     *
     * @param participant implementation of the participant.
     * @param roomId ID of a room the participant is in.
     * @return the input parameter.
     */
    CRParticipant addParticipant(CRParticipant participant, short roomId) {
        CRParticipantEvent joinEvent = null; // will be non-null if the participant was in a room
        // The session-level add runs first. The participant is indexed and given permissions and
        // annotations, and its ADDED event fires, before it joins a room.
        addParticipant(participant);
        // put them into the appropriate room
        CRRoom room = getRoomById(roomId);
        // An unknown room ID falls back to the main room. For example, roomId 7 with no room 7
        // places the participant in the main room. getMainRoom throws UninitializedException if
        // the session has not started.
        if (room == null) {
            room = getMainRoom();
        }
        // With no room at all, the participant stays indexed but in no room, and no join event
        // fires.
        if ((participant != null) && (room != null)) {
            joinEvent = room.addParticipant(participant);
        }
        // if there was a join event that occurred, fire it
        // outside of the sync'd area
        if (joinEvent != null) {
            fireParticipantEvent(joinEvent);
        }
        return participant;
    }

    /**
     * Add a new participant to the session.
     *
     * @param participant implementation of the participant.
     */
    void addParticipant(CRParticipant participant) {
        if (participant == null) {
            return; // Can't add a non existing entity.
        }
        final short participantId = participant.getID();
        CRParticipantEvent addEvent = null; // will be non-null if we need to fire before returning
        // Local class that holds an annotation so its change event can be fired after the lock is
        // released. fire builds the event and hands it to the annotation's own factory.
        class FutureEvent {

            CRAnnotation annotation;

            public FutureEvent(CRAnnotation annotation) {
                this.annotation = annotation;
            }

            public void fire() {
                CRAnnotationChangeEvent event = new CRAnnotationChangeEvent(annotation);
                CRAnnotationFactory factory = annotation.getFactory();
                factory.fireAnnotationEvent(event);
            }
        };
        // Filled inside the lock and drained last, after the participant events.
        List<FutureEvent> annotationEvents = new ArrayList<FutureEvent>();
        boolean meAdded = false;
        // add them to our stores, initializing their permissions
        // and annotations in the process
        synchronized (lock) {
            // This runs before the duplicate-ID check, so re-adding an already indexed participant
            // still reassigns me and later fires ME_ADDED.
            if (participant.isMe()) {
                me = participant;
                meAdded = true;
            }
            CRPermissionFactory pFactory = null;
            // Each call attaches a fresh PARTICIPANT-scope permission from every registered
            // factory, whether or not the ID is already indexed.
            Iterator<CRPermissionFactory> itr = getPermissionFactoryIterator();
            while (itr.hasNext()) {
                pFactory = itr.next();
                if (pFactory.getScope() == CRPermissionScope.PARTICIPANT) {
                    CRPermission permission = pFactory.getPermissionInstance(participantId);
                    participant.addPermission(permission);
                }
            }
            // Only a new ID is indexed. Example: adding ID 5 named "ann" when 5 is absent copies
            // both maps, puts 5 and "ann" mapped to the participant, swaps them in and prepares
            // ADDED. A second add of ID 5 leaves the maps pointing at the earlier object and
            // prepares no event.
            if (getParticipantById(participantId) == null) {
                Map<Short, CRParticipant> byIdCopy = new HashMap<Short, CRParticipant>(participantById);
                byIdCopy.put(participantId, participant);
                participantById = byIdCopy;
                Map<String, CRParticipant> byNameCopy = new HashMap<String, CRParticipant>(participantByName);
                byNameCopy.put(participant.getName(), participant);
                participantByName = byNameCopy;
                addEvent = new CRParticipantEvent(CRParticipantEventType.ADDED, participant);
            }
            CRAnnotationFactory aFactory = null;
            // Every registered annotation factory supplies an instance, also on a repeated add,
            // and each instance is queued for a change event.
            Iterator<CRAnnotationFactory> annotationItr = getAnnotationFactoryIterator();
            while (annotationItr.hasNext()) {
                aFactory = annotationItr.next();
                CRAnnotation annotation = aFactory.getAnnotationInstance(participantId);
                participant.addAnnotation(annotation);
                annotationEvents.add(new FutureEvent(annotation));
            }
        }
        // if we added the participant, fire the event
        if (addEvent != null) {
            fireParticipantEvent(addEvent);
        }
        if (meAdded) {
            final CRParticipant p = participant;
            // ME_ADDED is sent straight through the registry to onMeAdded, not through
            // fireParticipantEvent, which has no branch for that type.
            participantListenerRegistry.fire(new FiringFunctor<CRParticipantListener>() {
                @Override
                public void fire(CRParticipantListener listener) {
                    listener.onMeAdded(new CRParticipantEvent(
                            CRParticipantEventType.ME_ADDED, p));
                }
            });
        }
        // fire any pending annotation change events now that
        // everything else has completed
        for (FutureEvent event : annotationEvents) {
            event.fire();
        }
    }

    /**
     * Remove the participant from the session
     *
     * @param id ID of the participant to remove.
     */
    public void removeParticipant(short id) {
        // An unknown ID gives null, which the private overload ignores.
        CRParticipant participant = getParticipantById(id);
        removeParticipant(participant);
    }

    /**
     * Remove partcipant from session.
     *
     * @param participant - participant to remove.
     */
    private void removeParticipant(CRParticipant participant) {
        CRParticipantEvent removeEvent = null; // will be non-null if we need to fire before returning
        CRParticipantEvent leaveEvent = null; // will be non-null if room removal of the participant is required
        if (participant == null) {
            return; // Can't remove a non existing entity
        }
        // remove them from our stores, cleaning up permissions
        // in the process
        synchronized (lock) {
            // The participant leaves its room first, still under lock, and the room's event is
            // held for firing after release.
            CRRoom room = participant.getRoom();
            if (room != null) {
                leaveEvent = room.removeParticipant(participant);
            }
            // me is cleared even when this participant is not in the maps.
            if (participant.isMe()) {
                me = null;
            }
            short participantId = participant.getID();
            Map<Short, CRParticipant> byIdCopy = new HashMap<Short, CRParticipant>(participantById);
            // The maps are swapped, permissions dropped and REMOVED prepared only when the ID was
            // actually indexed. Removing an absent ID leaves the maps as they were.
            if (byIdCopy.remove(participantId) != null) {
                participantById = byIdCopy;
                Map<String, CRParticipant> byNameCopy = new HashMap<String, CRParticipant>(participantByName);
                // The name entry is removed using the participant's current getName value.
                byNameCopy.remove(participant.getName());
                participantByName = byNameCopy;
                participant.removeAllPermissions();
                removeEvent = new CRParticipantEvent(CRParticipantEventType.REMOVED, participant);
            }
        }
        // Firing order is the room's leave event, then REMOVED, then ME_REMOVED if this was me.
        if (leaveEvent != null) {
            fireParticipantEvent(leaveEvent);
        }
        // if we removed the participant, fire the event
        if (removeEvent != null) {
            fireParticipantEvent(removeEvent);
            // ME_REMOVED fires only together with REMOVED, and is sent directly to onMeRemoved
            // rather than through fireParticipantEvent.
            if (participant.isMe()) {
                final CRParticipant p = participant;
                participantListenerRegistry.fire(new FiringFunctor<CRParticipantListener>() {
                    @Override
                    public void fire(CRParticipantListener listener) {
                        listener.onMeRemoved(new CRParticipantEvent(
                                CRParticipantEventType.ME_REMOVED, p));
                    }
                });
            }
        }
    }

    /**
     * Get room by ID
     *
     * @param id ID of the room to retrieve.
     * @return can return null if no room with specified ID is found in the session.
     */
    public CRRoom getRoomById(short id) {
        // Unlocked read of the current room snapshot. An unknown ID gives null.
        return roomById.get(id);
    }

    /**
     * Get room by name.
     *
     * @param name name of room to retrieve.
     * @return room with matching name, may be null.
     */
    public CRRoom getRoomByName(String name) {
        // Reads the name map, which addRoom fills from the room's name at the time it was added.
        return roomByName.get(name);
    }

    /**
     * Get main room.
     *
     * @return main room.
     */
    public CRRoom getMainRoom() {
        // Unlike the other getters, this one fails loudly before the session has started.
        if (clientList == null) {
            throw new UninitializedException("Classroom Session has not been initialized.");
        }
        // mainRoom stays null until a client group with ID 0 exists. addRoom sets mainRoom only if
        // the new room reports isMain, so a null return is still possible after this block.
        if (mainRoom == null) {
            ClientGroup group = clientList.getClientGroup((short) 0);
            if (group != null) {
                CRRoom room = new CRRoom(this, group);
                // No lock is held here. addRoom takes the lock itself and fires CREATED when the
                // room is new.
                addRoom(room);
            }
        }
        return mainRoom;
    }

    /**
     * Get number of rooms in the session.
     *
     * @return number of rooms.
     */
    public int getNumberOfRooms() {
        // Counts rooms indexed by ID, which may be fewer than addRoom calls when IDs repeat.
        return roomById.size();
    }

    /**
     * Get iterator of all rooms in the session.
     *
     * @return room iterator.
     */
    public Iterator<CRRoom> getRoomIterator() {
        return roomById.values().iterator();
    }

    /**
     * Add room to the session.
     *
     * @param room - room to add to the session.
     */
    void addRoom(CRRoom room) {
        CRRoomEvent event = null;
        if (room == null) {
            return; // Can't add a non existing entity
        }
        // add it to our stores, initializing it's permissions in the process
        synchronized (lock) {
            short roomId = room.getID();
            // mainRoom is assigned even when a room with this ID is already indexed.
            if (room.isMain()) {
                mainRoom = room;
            }
            CRPermissionFactory factory = null;
            // As with participants, each call attaches ROOM-scope permissions from every
            // registered factory.
            Iterator<CRPermissionFactory> itr = getPermissionFactoryIterator();
            while (itr.hasNext()) {
                factory = itr.next();
                if (factory.getScope() == CRPermissionScope.ROOM) {
                    room.addPermission(factory.getPermissionInstance(roomId));
                }
            }
            // Example: a new room with ID 3 named "A" copies both maps, maps 3 and "A" to the
            // room, swaps them in and prepares CREATED. If ID 3 is already there, the maps are
            // unchanged and no event fires.
            if (getRoomById(roomId) == null) {
                Map<Short, CRRoom> byIdCopy = new HashMap<Short, CRRoom>(roomById);
                byIdCopy.put(roomId, room);
                roomById = byIdCopy;
                Map<String, CRRoom> byNameCopy = new HashMap<String, CRRoom>(roomByName);
                byNameCopy.put(room.getName(), room);
                roomByName = byNameCopy;
                event = new CRRoomEvent(CRRoomEventType.CREATED, room);
            }
        }
        if (event != null) {
            fireRoomEvent(event);
        }
    }

    /**
     * Remove a room from the session, moving its participants to the main room.
     *
     * @param id ID of the room to remove.
     */
    void removeRoom(short id) {
        CRRoom room = null;
        CRRoomEvent event = null;
        List<CRParticipantEvent> events = null;
        synchronized (lock) {
            // Removing an unknown ID does nothing: room stays null, no map is swapped and no
            // events fire.
            Map<Short, CRRoom> byIdCopy = new HashMap<Short, CRRoom>(roomById);
            room = byIdCopy.remove(id);
            if (room != null) {
                roomById = byIdCopy;
                // Deleting the main room only clears mainRoom; its participants are not moved. For
                // another room, each participant is moved into the main room when one exists, and
                // the move yields the removal event followed by the add event.
                if (room.isMain()) {
                    mainRoom = null;
                } else if (mainRoom != null) {
                    for (Iterator<CRParticipant> itr = room.getParticipantIterator(); itr.hasNext();) {
                        CRParticipant p = itr.next();
                        if (events == null) {
                            events = new ArrayList<CRParticipantEvent>();
                        }
                        // Both events per participant are queued here and fired only after the
                        // lock is released.
                        events.add(room.removeParticipant(p));
                        events.add(mainRoom.addParticipant(p));
                    }
                }
                Map<String, CRRoom> byNameCopy = new HashMap<String, CRRoom>(roomByName);
                byNameCopy.remove(room.getName());
                roomByName = byNameCopy;
            }
        }
        // Permissions are stripped and the room disposed outside the lock. The queued move events
        // fire next, and DELETED fires last.
        if (room != null) {
            room.removeAllPermissions();
            room.dispose();
            if (events != null) {
                for (CRParticipantEvent e : events) {
                    fireParticipantEvent(e);
                }
            }
            event = new CRRoomEvent(CRRoomEventType.DELETED, room);
            fireRoomEvent(event);
        }
    }

    /**
     * CRParticipant event handler registration.
     * @param listener listener to add.
     */
    public void addParticipantListener(CRParticipantListener listener) {
        // Uses the injected registry. Before injection the field is null and this call throws
        // NullPointerException.
        participantListenerRegistry.add(listener);
    }

    /**
     * CRParticipant event handler registration removal.
     * @param listener listener to remove.
     */
    public void removeParticipantListener(CRParticipantListener listener) {
        participantListenerRegistry.remove(listener);
    }

    /**
     * CRRoom event handler registration.
     * @param listener listener to add.
     */
    public void addRoomListener(CRRoomListener listener) {
        // Same as addParticipantListener, but on the room registry.
        roomListenerRegistry.add(listener);
    }

    /**
     * CRRoom event handler registration removal.
     * @param listener listener to remove.
     */
    public void removeRoomListener(CRRoomListener listener) {
        roomListenerRegistry.remove(listener);
    }

    /**
     * Fire participant event.
     * @param event event object to propagate.
     */
    void fireParticipantEvent(CRParticipantEvent event) {
        // Only ADDED, REMOVED, RENAMED, JOINED and LEFT are mapped to listener methods. ME_ADDED
        // and ME_REMOVED are sent by their callers straight through the registry.
        final CRParticipantEvent e = event;
        FiringFunctor<CRParticipantListener> ff = null;
        if (e.getEventType() == CRParticipantEventType.ADDED) {
            ff = new FiringFunctor<CRParticipantListener>() {
                @Override
                public void fire(CRParticipantListener listener) {
                    listener.onParticipantAdded(e);
                }
            };
        } else if (e.getEventType() == CRParticipantEventType.REMOVED) {
            ff = new FiringFunctor<CRParticipantListener>() {
                @Override
                public void fire(CRParticipantListener listener) {
                    listener.onParticipantRemoved(e);
                }
            };
        } else if (e.getEventType() == CRParticipantEventType.RENAMED) {
            ff = new FiringFunctor<CRParticipantListener>() {
                @Override
                public void fire(CRParticipantListener listener) {
                    listener.onParticipantRenamed(e);
                }
            };
        } else if (e.getEventType() == CRParticipantEventType.JOINED) {
            ff = new FiringFunctor<CRParticipantListener>() {
                @Override
                public void fire(CRParticipantListener listener) {
                    listener.onParticipantJoinedRoom(e);
                }
            };
        } else if (e.getEventType() == CRParticipantEventType.LEFT) {
            ff = new FiringFunctor<CRParticipantListener>() {
                @Override
                public void fire(CRParticipantListener listener) {
                    listener.onParticipantLeftRoom(e);
                }
            };
        }

        // The registry receives the functor and calls its fire method with each listener.
        participantListenerRegistry.fire(ff);
    }

    /**
     * Fire room event.
     * @param event event object to propagate.
     */
    void fireRoomEvent(CRRoomEvent event) {
        // Same dispatch for rooms, mapping CREATED, DELETED and RENAMED to their listener methods.
        final CRRoomEvent e = event;
        FiringFunctor<CRRoomListener> ff = null;
        if (e.getEventType() == CRRoomEventType.CREATED) {
            ff = new FiringFunctor<CRRoomListener>() {
                @Override
                public void fire(CRRoomListener listener) {
                    listener.onRoomCreated(e);
                }
            };
        } else if (e.getEventType() == CRRoomEventType.DELETED) {
            ff = new FiringFunctor<CRRoomListener>() {
                @Override
                public void fire(CRRoomListener listener) {
                    listener.onRoomDeleted(e);
                }
            };
        } else if (e.getEventType() == CRRoomEventType.RENAMED) {
            ff = new FiringFunctor<CRRoomListener>() {
                @Override
                public void fire(CRRoomListener listener) {
                    listener.onRoomRenamed(e);
                }
            };
        }
        roomListenerRegistry.fire(ff);
    }

    @Override
    public void moduleStateChanged(ModulesState state) {
        if (CRSessionDebug.INFO.show()) {
            LogSupport.message(this, "moduleStateChanged", "new state - " + state);
        }
        // Only a state equal to attachingState starts the session. Every other state is just
        // logged when INFO debugging is on.
        if (state.equals(attachingState)) {
            start();
        }
    }

    /**
     * Validates the factory, rejects a duplicate name under lock, creates instances for the
     * current holders of its scope, attaches waiting listeners, then publishes the factory.
     */
    public void registerPermission(CRPermissionFactory factory) {
        CRPermission permission = null;
        if (factory == null) {
            throw new RuntimeException("Attempt to register a permission via a null factory");
        }
        if (factory.getName() == null) {
            throw new RuntimeException("Attempt to register a permission with a factory containing a null name");
        }
        // The delegate is read as a field. It is also what getPermissionDefault consults for the
        // default value.
        if (factory.delegate == null) {
            throw new RuntimeException("Attempt to register a permission with " + factory.getName() + " factory containing a null delegate");
        }
        synchronized (lock) {
            // Duplicate names throw before any instance is created, so a rejected factory leaves
            // no trace.
            if (namePermissionFactoryMap.containsKey(factory.getName())) {
                throw new RuntimeException("Attempt to register duplicate " + factory.getName() + " permission");
            }
            CRPermissionScope scope = factory.getScope();
            switch (scope) {
                case SESSION:
                    // SESSION scope makes one instance keyed by this session's own ID and stores
                    // it in the inherited permission store.
                    permission = factory.getPermissionInstance(getID());
                    addPermission(permission);
                    break;
                case ROOM:
                    // Only rooms and participants present now get instances. Later ones receive
                    // theirs from addRoom and addParticipant, which loop over this map.
                    for (Iterator<CRRoom> roomI = getRoomIterator(); roomI.hasNext();) {
                        CRRoom room = roomI.next();
                        permission = factory.getPermissionInstance(room.getID());
                        room.addPermission(permission);
                    }
                    break;
                case PARTICIPANT:
                    for (Iterator<CRParticipant> participantI = getParticipantIterator(); participantI.hasNext();) {
                        CRParticipant participant = participantI.next();
                        CRPermission participantPermission = factory.getPermissionInstance(participant.getID());
                        participant.addPermission(participantPermission);
                    }
                    break;
                default:
                    throw new RuntimeException("Attempt to register " + factory.getName() + " factory using unknown factory scope " + scope);
            }
            // Listeners added earlier under this name are attached before the factory is
            // published.
            List<CRPermissionChangeListener> listenerList = namePermissionChangeListenerMap.get(factory.getName());
            if (listenerList != null) {
                for (CRPermissionChangeListener listener : listenerList) {
                    factory.addListener(listener);
                }
            }
            // The factory is published last by swapping in a copy. Unlocked readers such as
            // getPermissionNames see either the old map or the complete new one.
            Map<String, CRPermissionFactory> copy = new HashMap<String, CRPermissionFactory>(namePermissionFactoryMap);
            copy.put(factory.getName(), factory);
            namePermissionFactoryMap = copy;
        }
    }

    public void deRegisterPermission(String permissionName) {
        if (permissionName == null) {
            throw new RuntimeException("Attempt to deregister a permission factory using a null permissionName");
        }
        synchronized (lock) {
            // An unknown name throws, so deregistering twice fails the second time.
            CRPermissionFactory factory = namePermissionFactoryMap.get(permissionName);
            if (factory == null) {
                throw new RuntimeException("Attempt to deregister unknown " + permissionName + " permission factory");
            }
            // Removes instances by name from every current holder, mirroring the scope switch in
            // registerPermission.
            switch (factory.getScope()) {
                case SESSION:
                    removePermission(permissionName);
                    break;
                case ROOM:
                    for (Iterator<CRRoom> roomI = getRoomIterator(); roomI.hasNext();) {
                        CRRoom room = roomI.next();
                        room.removePermission(permissionName);
                    }
                    break;
                case PARTICIPANT:
                    for (Iterator<CRParticipant> participantI = getParticipantIterator(); participantI.hasNext();) {
                        CRParticipant participant = participantI.next();
                        participant.removePermission(permissionName);
                    }
                    break;
                default:
                    throw new RuntimeException("Attempt to deregister permission factory with unknown permission scope " + factory.getScope());
            }
            // The listener list itself stays in namePermissionChangeListenerMap, so registering
            // the same name again re-attaches these listeners.
            List<CRPermissionChangeListener> listenerList = namePermissionChangeListenerMap.get(permissionName);
            if (listenerList != null) {
                for (CRPermissionChangeListener listener : listenerList) {
                    factory.removeListener(listener);
                }
            }
            Map<String, CRPermissionFactory> copy = new HashMap<String, CRPermissionFactory>(namePermissionFactoryMap);
            copy.remove(permissionName);
            namePermissionFactoryMap = copy;
        }
    }

    public void addPermissionChangeListener(String permissionName, CRPermissionChangeListener listener) {
        addOrRemovePermissionChangeListener(permissionName, listener, true);
    }

    public void removePermissionChangeListener(String permissionName, CRPermissionChangeListener listener) {
        addOrRemovePermissionChangeListener(permissionName, listener, false);
    }

    /**
     * The per-name list is created on first use, even for a name with no factory and even on
     * removal, so an empty list can remain. Adding the same listener twice stores it twice; a
     * removal takes out one occurrence.
     */
    private void addOrRemovePermissionChangeListener(String permissionName, CRPermissionChangeListener listener, boolean add) {
        if (listener == null) {
            throw new RuntimeException("Attempt to add or remove a null listener");
        }
        synchronized (lock) {
            List<CRPermissionChangeListener> listenerList = namePermissionChangeListenerMap.get(permissionName);
            if (listenerList == null) {
                listenerList = new ArrayList<CRPermissionChangeListener>();
                namePermissionChangeListenerMap.put(permissionName, listenerList);
            }
            CRPermissionFactory factory = namePermissionFactoryMap.get(permissionName);
            if (add) {
                // When the factory is already registered, the listener is attached at once.
                // Otherwise registerPermission attaches it later from the list.
                if (factory != null) {
                    factory.addListener(listener);
                }
                listenerList.add(listener);
            } else {
                if (factory != null) {
                    factory.removeListener(listener);
                }
                listenerList.remove(listener);
            }
        }
    }

    /**
     * Throws for a name with no registered factory. SESSION scope ignores id. ROOM and PARTICIPANT
     * look the id up and return null when nothing has it; for example, a PARTICIPANT permission
     * asked for id 9 with no participant 9 gives null.
     */
    public CRPermission getPermission(String permissionName, short id) {
        CRPermission permission = null;
        synchronized (lock) {
            CRPermissionFactory factory = namePermissionFactoryMap.get(permissionName);
            if (factory == null) {
                throw new RuntimeException("Attempt to get unregistered permission: " + permissionName);
            }
            switch (factory.getScope()) {
                case SESSION:
                    // Single-argument getPermission is the inherited session-level lookup, since
                    // this class declares no such overload.
                    permission = getPermission(permissionName);
                    break;
                case ROOM:
                    CRRoom room = getRoomById(id);
                    if (room != null) {
                        permission = room.getPermission(permissionName);
                    }
                    break;
                case PARTICIPANT:
                    CRParticipant participant = getParticipantById(id);
                    if (participant != null) {
                        permission = participant.getPermission(permissionName);
                    }
                    break;
                default:
                    throw new RuntimeException("Attempt to get permission group using unknown scope: " + factory.getScope());
            }
        }
        return permission;
    }

    /**
     * Returns null when no holder with that id has the permission. Unregistered names still throw
     * from getPermission.
     */
    public String getPermissionGroup(String permissionName, short id) {
        CRPermission permission = getPermission(permissionName, id);
        if (permission != null) {
            return permission.getGroup();
        }
        return null;
    }

    /**
     * A missing instance falls back to the factory delegate's default, so an absent participant
     * still reads as the default value. Unregistered names throw before the fallback is reached.
     */
    public boolean getPermissionValue(String permissionName, short id) {
        CRPermission permission = getPermission(permissionName, id);
        if (permission != null) {
            return permission.getValue();
        }
        return getPermissionDefault(permissionName);
    }

    /**
     * Silently does nothing when no instance exists for that id.
     */
    public void setPermissionValue(String permissionName, short id, boolean value) {
        CRPermission permission = getPermission(permissionName, id);
        if (permission != null) {
            permission.setValue(value);
        }
    }

    /**
     * Collects the instance from each non-null participant that holds the permission. The whole
     * list goes to the first instance's setValue(list, value) in one call. An empty result does
     * nothing.
     */
    public void setPermissionValue(String permissionName, List<CRParticipant> participants, boolean value) {
        if (participants != null) {
            List<CRPermission> permissions = new ArrayList<CRPermission>();
            for (CRParticipant p : participants) {
                if (p != null) {
                    CRPermission permission = p.getPermission(permissionName);
                    if (permission != null) {
                        permissions.add(permission);
                    }
                }
            }
            if (permissions.size() > 0) {
                permissions.get(0).setValue(permissions, value);
            }
        }
    }

    /**
     * Returns false when the name has no factory or the factory has no delegate, rather than
     * throwing as getPermission does.
     */
    public boolean getPermissionDefault(String permissionName) {
        boolean value = false;
        synchronized (lock) {
            CRPermissionFactory factory = namePermissionFactoryMap.get(permissionName);
            if (factory != null) {
                CRPermissionDelegate delegate = factory.delegate;
                if (delegate != null) {
                    value = delegate.getDefault();
                }
            }
        }
        return value;
    }

    /**
     * Like setPermissionValue, a missing instance makes this a no-op.
     */
    public void setPermissionDefault(String permissionName, short id, boolean aValue) {
        CRPermission permission = getPermission(permissionName, id);
        if (permission != null) {
            permission.setDefault(aValue);
        }
    }

    /**
     * No instance for that id reads as not settable.
     */
    public boolean canSetPermission(String permissionName, short id) {
        CRPermission permission = getPermission(permissionName, id);
        if (permission != null) {
            return permission.canSet();
        }
        return false;
    }

    /**
     * No instance for that id reads as its default not being settable.
     */
    public boolean canSetPermissionDefault(String permissionName, short id) {
        CRPermission permission = getPermission(permissionName, id);
        if (permission != null) {
            return permission.canSetDefault();
        }
        return false;
    }

    /**
     * Get permission factory iterator.
     *
     * @return permission factory iterator.
     */
    private Iterator<CRPermissionFactory> getPermissionFactoryIterator() {
        // Used only by addParticipant and addRoom while they hold the lock.
        return namePermissionFactoryMap.values().iterator();
    }

    /**
     * Get permission name list.  Chair permission will not be included in the
     * result.
     *
     * @param scope scope of the permission to look for.
     * @return list of permission name strings.
     */
    public List<String> getPermissionNames(CRPermissionScope scope) {
        // Reads the factory map snapshot without locking, and returns a new list on each call.
        List<String> permissionNameList = new ArrayList<String>();
        for (CRPermissionFactory pFactory : namePermissionFactoryMap.values()) {
            if (pFactory.getScope() == scope) {
                String permissionName = pFactory.getName();
                // Factory names are never null here, because registerPermission rejects them.
                // Example: "ChairPermission" and "X", both PARTICIPANT scope, give the list ["X"].
                if (!permissionName.equals("ChairPermission")) {
                    permissionNameList.add(permissionName);
                }
            }
        }
        return permissionNameList;
    }

    /**
     * defaultValue is passed unchecked to the factory's init, so this code allows null.
     */
    public void registerAnnotation(String annotationName, Object defaultValue) {
        if (annotationName == null) {
            throw new RuntimeException("Attempt to register an annotation with a null name");
        }
        synchronized (lock) {
            if (nameAnnotationFactoryMap.containsKey(annotationName)) {
                throw new RuntimeException("Attempt to register duplicate " + annotationName + " annotation");
            }
            // Each name gets its own factory from the provider, initialised with the name and
            // default before it is stored.
            CRAnnotationFactory factory = annotationFactoryProvider.get();
            factory.init(annotationName, defaultValue);
            nameAnnotationFactoryMap.put(annotationName, factory);
            List<CRAnnotationChangeListener> listenerList = nameAnnotationChangeListenerMap.get(annotationName);
            if (listenerList != null) {
                for (CRAnnotationChangeListener listener : listenerList) {
                    factory.addListener(listener);
                }
            }
            // Only current participants receive an instance here; later ones get theirs from
            // addParticipant. Unlike addParticipant, no change events are fired for these
            // instances.
            for (CRParticipant participant : participantById.values()) {
                CRAnnotation annotation = factory.getAnnotationInstance(participant.getID());
                participant.addAnnotation(annotation);
            }
        }
    }

    public void deRegisterAnnotation(String annotationName) {
        if (annotationName == null) {
            throw new RuntimeException("Attempt to deregister a annotation factory using a null annotationName");
        }
        synchronized (lock) {
            CRAnnotationFactory factory = nameAnnotationFactoryMap.get(annotationName);
            if (factory == null) {
                throw new RuntimeException("Attempt to deregister unknown " + annotationName + " annotation factory");
            }
            // Removes the annotation by name from every current participant before the listeners
            // are detached.
            for (CRParticipant participant : participantById.values()) {
                participant.removeAnnotation(annotationName);
            }
            // The listener list stays in nameAnnotationChangeListenerMap, so registering the name
            // again re-attaches these listeners.
            List<CRAnnotationChangeListener> listenerList = nameAnnotationChangeListenerMap.get(annotationName);
            if (listenerList != null) {
                for (CRAnnotationChangeListener listener : listenerList) {
                    factory.removeListener(listener);
                }
            }
            // Removed in place, under the same lock that addParticipant holds while iterating this
            // map.
            nameAnnotationFactoryMap.remove(annotationName);
        }
    }

    public CRAnnotation getAnnotation(String annotationName, short id) {
        CRAnnotation annotation = null;
        synchronized (lock) {
            CRAnnotationFactory factory = nameAnnotationFactoryMap.get(annotationName);
            // An unregistered name throws even when the participant exists. A known name with no
            // participant for that id gives null.
            if (factory == null) {
                throw new RuntimeException("Attempt to get unregistered annotation: " + annotationName);
            }
            CRParticipant participant = getParticipantById(id);
            if (participant != null) {
                annotation = participant.getAnnotation(annotationName);
            }
        }
        return annotation;
    }

    /**
     * Delegates to the participant. A null participant yields null.
     */
    public Object getAnnotationValue(CRParticipant participant, String annotationName) {
        if (participant != null) {
            return participant.getAnnotationValue(annotationName);
        }
        return null;
    }

    public Object getAnnotationValue(short id, String annotationName) {
        // An unknown id yields null, the same as a null participant.
        CRParticipant participant = getParticipantById(id);
        if (participant != null) {
            return getAnnotationValue(participant, annotationName);
        }
        return null;
    }

    /**
     * A null participant is ignored.
     */
    public void setAnnotationValue(CRParticipant participant, String annotationName, Object value) {
        if (participant != null) {
            participant.setAnnotationValue(annotationName, value);
        }
    }

    /**
     * An unknown id is ignored, without checking whether the annotation name is registered.
     */
    public void setAnnotationValue(short id, String annotationName, Object value) {
        CRParticipant participant = getParticipantById(id);
        if (participant == null) {
            return;
        }
        setAnnotationValue(participant, annotationName, value);
    }

    /**
     * Get annotation factory iterator.
     *
     * @return annotation factory iterator.
     */
    private Iterator<CRAnnotationFactory> getAnnotationFactoryIterator() {
        return nameAnnotationFactoryMap.values().iterator();
    }

    public void addAnnotationChangeListener(String annotationName, CRAnnotationChangeListener listener) {
        addOrRemoveAnnotationChangeListener(annotationName, listener, true);
    }

    public void removeAnnotationChangeListener(String annotationName, CRAnnotationChangeListener listener) {
        addOrRemoveAnnotationChangeListener(annotationName, listener, false);
    }

    /**
     * Same bookkeeping as the permission counterpart. The factory may be absent, and the list is
     * created even when only removing.
     */
    private void addOrRemoveAnnotationChangeListener(String annotationName, CRAnnotationChangeListener listener, boolean add) {
        if (listener == null) {
            throw new RuntimeException("Attempt to add or remove a null listener");
        }
        synchronized (lock) {
            CRAnnotationFactory factory = nameAnnotationFactoryMap.get(annotationName);
            List<CRAnnotationChangeListener> listenerList = nameAnnotationChangeListenerMap.get(annotationName);
            if (listenerList == null) {
                listenerList = new ArrayList<CRAnnotationChangeListener>();
                nameAnnotationChangeListenerMap.put(annotationName, listenerList);
            }
            if (add) {
                // The list is updated before the factory, and registerAnnotation later attaches
                // everything in the list.
                listenerList.add(listener);
                if (factory != null) {
                    factory.addListener(listener);
                }
            } else {
                listenerList.remove(listener);
                if (factory != null) {
                    factory.removeListener(listener);
                }
            }
        }
    }

    @Override
    public String toString() {
        // Prints the current permission-factory, participant and room maps, so the output grows
        // with session size.
        return "[Session: ID = " + getID() + ", type=" + getSessionType()
                + ", mainRoom=" + mainRoom + ", me=" + getMe()
                + ", nameFactoryMap=" + namePermissionFactoryMap
                + ", participantMap=" + participantById
                + ", roomMap=" + roomById
                + "]";
    }

    /**
     * Monitor properties as they change.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        // Only logs, and only when the "session.properties" debug flag is enabled. Otherwise
        // property changes have no effect.
        if (DebugFlag.get("session.properties").isEnabled()) {
            LogSupport.log(this, "DEBUG", "***** " + evt.getPropertyName()
                    + " " + evt.getSource() + " " + evt.getOldValue() + " " + evt.getNewValue());
        }
    }
}

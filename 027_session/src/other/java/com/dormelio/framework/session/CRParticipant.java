package com.dormelio.framework.session;

import com.dormelio.framework.session.listener.CRPermissionChangeListener;
import com.dormelio.framework.session.listener.event.CRPermissionChangeEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.PropertyAccessAPI;
import com.dormelio.util.log.LogSupport;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A participant wraps one jinx ClientInfo. Its id is the client address, and permissions are
 * stored with PARTICIPANT scope.
 */
public class CRParticipant extends CRPermissionStore {
    private ClientInfo clientInfo;
    private CRRoom room;
    private CRSession session;
    /**
     * lock guards session, room and the swapping of the annotation map. clientInfo is read without
     * it after construction.
     */
    private Object lock = new Object();
    private volatile Map<String, CRAnnotation> nameAnnotationMap = new LinkedHashMap<String, CRAnnotation>();

    public CRParticipant(CRSession session, ClientInfo clientInfo) {
	super();

	// Nulls are rejected before init() so the store is never initialised with a missing connection
	// or address.
	if (session == null) {
	    throw new IllegalArgumentException("session may not be null in CRParticipant constructor.");
	}
	if (clientInfo == null) {
	    throw new IllegalArgumentException("clientInfo may not be null in CRParticipant constructor.");
	}
	synchronized (lock) {
	    this.session = session;
	    this.clientInfo = clientInfo;
	}
	// This is to initialize the owner and target identifiers and properties for this store.
	init(session.getConnection(), clientInfo.getAddress(), CRPermissionScope.PARTICIPANT);
    }

    public CRSession getSession() {
	synchronized (lock) {
	    return session;
	}
    }

    /**
     * The id is the client's address, which the permission lookups and listener filtering use.
     */
    @Override
    public short getID() {
	short id = clientInfo.getAddress();
	return id;
    }

    public PropertyAccessAPI getPropertyStore() {
	return clientInfo;
    }

    public String getName() {
	return clientInfo.getName();
    }

    public String getDisplayName() {
	return clientInfo.getDisplayName();
    }

    public boolean isMe() {
	return clientInfo.isMe();
    }

    /**
     * Ask the session if this participant within the session is the chair
     */
    public boolean isChair() {
	return session.isChair(this);
    }

    public boolean isVisible() {
	return clientInfo.isVisible();
    }

    public CRRoom getRoom() {
	synchronized (lock) {
	    return room;
	}
    }

    void setRoom(CRRoom room) {
	synchronized (lock) {
	    this.room = room;
	}
    }

    @Override
    public String toString() {
	return "[Participant: ID = " + getID() + ", name=" + getName() + ", displayName=" + getDisplayName()
		+ ", isMe=" + isMe() + ", " + room + "]";
    }

    /**
     * Add an annotation to this store. A store is a participant.
     * 
     * @param annotation the annotation to add
     */
    void addAnnotation(CRAnnotation annotation) {
	if (annotation == null) {
	    return;
	}

	// This is copy-on-write: readers use nameAnnotationMap without the lock and always see a
	// complete map. Adding an annotation whose name already exists replaces it but keeps its
	// original iteration position.
	synchronized (lock) {
	    Map<String, CRAnnotation> copy = new LinkedHashMap<String, CRAnnotation>(nameAnnotationMap);
	    // Get the annotation name
	    String name = annotation.getName();

	    // Add the name and annotation to the map
	    copy.put(name, annotation);

	    // Replace with the new reference
	    nameAnnotationMap = copy;
	}

	if (CRSessionDebug.ANNOTATION_TRACE.show()) {
	    LogSupport.message(this, "addAnnotation", "Added annotation: " + annotation + " to store: " + this);
	}
    }

    /**
     * Return the annotation with this name. If is has not been set yet null is returned.
     * 
     * @param annotationName the annotation name to return
     * @return the annotation with the annotation name or null if one doesn't exist.
     */
    public CRAnnotation getAnnotation(String annotationName) {
	CRAnnotation annotation = nameAnnotationMap.get(annotationName);
	if (CRSessionDebug.ANNOTATION_TRACE.show()) {
	    LogSupport.message(this, "getAnnotation", "Fetched annotation " + annotation + " from store: " + this);
	}
	return annotation;
    }

    /**
     * Fetch the iterator of annotations associated with this store. A store is a participant.
     * 
     * @return the annotation iterator
     */
    public Iterator<CRAnnotation> getAnnotationIterator() {
	// The iterator walks the map current at the time of the call, so later adds or removes do not
	// affect it.
	return nameAnnotationMap.values().iterator();
    }

    /**
     * Remove the annotation with the specified name
     * 
     * @param annotationName the name of the annotation to remove
     */
    void removeAnnotation(String annotationName) {
	CRAnnotation annotation = null;

	// Removing a missing name still swaps in a copy; the logged annotation is then null.
	synchronized (lock) {
	    // Copy will be a different reference.
	    Map<String, CRAnnotation> copy = new LinkedHashMap<String, CRAnnotation>(nameAnnotationMap);

	    // Get the annotation
	    annotation = copy.remove(annotationName);

	    // Update the map
	    nameAnnotationMap = copy;
	}
	if (CRSessionDebug.ANNOTATION_TRACE.show()) {
	    LogSupport.message(this, "removeAnnotation", "Removed annotation " + annotation + " from store: " + this);
	}
    }

    /**
     * Suggested use is to fetch the value of this annotation by name.
     * 
     * @param annotationName the name of the annotation to get the value for.
     * @return the value associated with the annotation or null if there is no value currently assigned.
     */
    public Object getAnnotationValue(String annotationName) {
	// Check for null
	if (annotationName != null) {
	    CRAnnotation annotation = getAnnotation(annotationName);
	    if (annotation != null) {
		Object value = annotation.getValue();
		return value;
	    }
	    // The annotation does not exist
	    return null;
	}
	return null;

    }

    /**
     * Suggested use is to set the value of this annotation by name. If the annotation does not exist, nothing is
     * created and and no value is assigned.
     * 
     * @param annotationName the fqn name.
     * @param value the value to set.
     */
    public void setAnnotationValue(String annotationName, Object value) {
	// Check for null on name
	if (annotationName != null) {
	    // An unknown name is ignored and no annotation is created.
	    CRAnnotation annotation = getAnnotation(annotationName);
	    if (annotation != null) {
		annotation.setValue(value);
	    }
	}
	// Else do nothing
    }

    /**
     * Get the value of a permission at the participant level.
     * 
     * @param permissionName the permission name
     * @return true if the permission is set to true
     */
    public boolean hasPermission(String permissionName) {
	// Look up the permission value using the name and this participant's id
	return session.getPermissionValue(permissionName, getID());
    }

    public void addPermissionChangeListener(String permissionName, CRPermissionChangeListener listener) {
	// Each call wraps the listener in a new object; removal finds it because the wrapper's equals
	// compares the participant and the wrapped listener.
	session.addPermissionChangeListener(permissionName, new ParticipantPermisionChangeListener(listener));
    }

    public void removePermissionChangeListener(String permissionName, CRPermissionChangeListener listener) {
	session.removePermissionChangeListener(permissionName, new ParticipantPermisionChangeListener(listener));
    }

    private class ParticipantPermisionChangeListener implements CRPermissionChangeListener {
	private final CRPermissionChangeListener listener;

	private ParticipantPermisionChangeListener(CRPermissionChangeListener listener) {
	    this.listener = listener;
	}

	@Override
	public void onPermissionValueChange(CRPermissionChangeEvent event) {
	    // The session reports changes for every participant, so only events for this participant's
	    // id are passed on.
	    if (event.getPermission().getID() == getID()) {
		listener.onPermissionValueChange(event);
	    }
	}

	@Override
	public void onPermissionDefaultChange(CRPermissionChangeEvent event) {
	    if (event.getPermission().getID() == getID()) {
		listener.onPermissionDefaultChange(event);
	    }
	}

	@Override
	public int hashCode() {
	    // This hash combines the participant and the listener: 31 * (31 + outer.hashCode()) +
	    // listener.hashCode(), with a null listener counting as 0.
	    final int prime = 31;
	    int result = 1;
	    result = prime * result + getOuterType().hashCode();
	    result = prime * result + ((listener == null) ? 0 : listener.hashCode());
	    return result;
	}

	@Override
	public boolean equals(Object obj) {
	    if (this == obj)
		return true;
	    if (obj == null)
		return false;
	    if (getClass() != obj.getClass())
		return false;
	    ParticipantPermisionChangeListener other = (ParticipantPermisionChangeListener) obj;
	    // Wrappers from different participants around the same listener stay distinct, so removing
	    // one does not remove the other.
	    if (!getOuterType().equals(other.getOuterType()))
		return false;
	    if (listener == null) {
		if (other.listener != null)
		    return false;
	    } else if (!listener.equals(other.listener))
		return false;
	    return true;
	}

	private CRParticipant getOuterType() {
	    return CRParticipant.this;
	}
    }
}

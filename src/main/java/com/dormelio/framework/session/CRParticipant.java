/*
 * Represents one client in a session, whether the local user or another, by wrapping its
 * ClientInfo and session and adding a room, a map of named annotations and permission helpers.
 * Identity, names and visibility come straight from the ClientInfo, while chair status and
 * permission values are asked of the session. The annotation map is replaced copy-on-write under a
 * lock, so readers can use it without locking. Permission listeners are wrapped so they only hear
 * events whose permission ID equals this participant's ID.
 */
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
 * This class holds various information regarding the participants in this
 * Session. It is used both for the local user (me) and for all the other
 * participants in the room as well.
 * 
 */
public class CRParticipant extends CRPermissionStore
{
	// Fields -----------------------------------------------------------------
    private CRRoom room;
    private ClientInfo clientInfo;
    private CRSession session;

	/**
	 * Guards writes to room, session, clientInfo and the annotation map. Reads of the map skip
	 * this lock and rely on the volatile field.
	 */
	private Object lock = new Object(); // participant lock

	/**
	 * Never mutated after it is published: add and remove build a new map, swap the reference in,
	 * and keep insertion order.
	 */
	private volatile Map<String, CRAnnotation> nameAnnotationMap;

	// Construction -----------------------------------------------------------

	/**
	 * Constructor for the CRParticipant.
     * 
	 */
	public CRParticipant(CRSession session, ClientInfo clientInfo)
	{
        // Both arguments are required because the init call below and most getters use them
        // without null checks.
        if (null==session)
        {
            throw new IllegalArgumentException("session may not be null in CRParticipant constructor.");
        }
        if (null==clientInfo)
        {
            throw new IllegalArgumentException("clientInfo may not be null in CRParticipant constructor.");
        }
		nameAnnotationMap = new LinkedHashMap<String, CRAnnotation>();
		synchronized (lock)
		{
            this.session = session;
			this.clientInfo = clientInfo;
		}
      // Registers this participant with the permission store under its client address and
      // participant scope, so the store and getID use the same id.
      init(session.getConnection(), clientInfo.getAddress(), CRPermissionScope.PARTICIPANT);
	}

	// Attribute Access Methods -----------------------------------------------

	public CRSession getSession()
	{
		synchronized (lock)
		{
			return session;
		}
	}

	@Override
	public short getID()
	{
       return clientInfo.getAddress();
	}

   public PropertyAccessAPI getPropertyStore()
   {
      return clientInfo;
   }

	public String getName()
	{
		return clientInfo.getName();
	}

    public String getDisplayName()
    {
        return clientInfo.getDisplayName();
    }

    public boolean isMe()
    {
        return clientInfo.isMe();
    }

    /**
     * Decided by the session, not by any flag kept here.
     */
    public boolean isChair()
    {
        return session.isChair(this);
    }
    
    public boolean isVisible()
    {
        return clientInfo.isVisible();
    }
	
	public CRRoom getRoom()
	{
		synchronized (lock)
		{
			return room;
		}
	}

	void setRoom(CRRoom room)
	{
		synchronized (lock)
		{
			this.room = room;
		}
	}

	public ClientInfo getClientInfo()
	{
		return clientInfo;
	}

	@Override
	public String toString()
	{
		return "[Participant: ID = " + getID() + ", name=" + getName()
				+ ", displayName=" + getDisplayName() + ", isMe=" + isMe()
				+ ", " + room + "]";
	}

	/**
	 * Adds an annotation to this store, replacing the map copy-on-write.
	 * 
	 * @param annotation
	 *            the CRAnnotation to add to this store.
	 */
	void addAnnotation(CRAnnotation annotation)
	{
		if (annotation == null)
		{
			return;
		}
		synchronized (lock)
		{
			Map<String, CRAnnotation> copy = new LinkedHashMap<String, CRAnnotation>(
					nameAnnotationMap);
			copy.put(annotation.getName(), annotation);
			nameAnnotationMap = copy;
		}
		if (CRSessionDebug.ANNOTATION_TRACE.show())
		{
			LogSupport.message(this, "addAnnotation", "Added annotation: "
					+ annotation + " to store: " + this);
		}
	}

	public CRAnnotation getAnnotation(String annotationName)
	{
		// Reads the current map without the lock. The volatile reference gives the latest
		// swapped-in copy, and a missing name yields null.
		CRAnnotation annotation = nameAnnotationMap.get(annotationName);
		if (CRSessionDebug.ANNOTATION_TRACE.show())
		{
			LogSupport.message(this, "getAnnotation", "Fetched annotation "
					+ annotation + " from store: " + this);
		}
		return annotation;
	}

	public Iterator<CRAnnotation> getAnnotationIterator()
	{
		// Walks the map that was current at the time of this call. Later adds and removes swap in
		// a new map and do not disturb this iteration.
		return nameAnnotationMap.values().iterator();
	}

	/**
	 * Removes an annotation from this store, replacing the map copy-on-write.
	 * 
	 * @param annotationName
	 *            the (String) name of the annotation to remove.
	 */
	void removeAnnotation(String annotationName)
	{
		CRAnnotation annotation = null;
		synchronized (lock)
		{
			Map<String, CRAnnotation> copy = new LinkedHashMap<String, CRAnnotation>(
					nameAnnotationMap);
			// Removing a name that is not present still swaps in a new, equal copy and logs null.
			annotation = copy.remove(annotationName);
			nameAnnotationMap = copy;
		}
		if (CRSessionDebug.ANNOTATION_TRACE.show())
		{
			LogSupport.message(this, "removeAnnotation", "Removed annotation "
					+ annotation + " from store: " + this);
		}
	}

	public Object getAnnotationValue(String annotationName)
	{
		// Null comes back both for a null name and for a name that has no annotation here.
		if (annotationName != null)
		{
			CRAnnotation annotation = getAnnotation(annotationName);
			if (annotation != null)
			{
				return annotation.getValue();
			}
			else
			{
				return null;
			}
		}

		return null;
	}

	/**
	 * Unknown or null names are silently ignored, and no annotation is created.
	 */
	public void setAnnotationValue(String annotationName, Object value)
	{
		if (annotationName != null)
		{
			CRAnnotation annotation = getAnnotation(annotationName);
			if (annotation != null)
			{
				annotation.setValue(value);
			}
		}

	}

	public boolean hasPermission(String permissionName)
	{
		return session.getPermissionValue(permissionName, getID());
	}

	public void addPermissionChangeListener(String permissionName,
			CRPermissionChangeListener listener)
	{
		// The session is given a wrapper instead of the listener itself. The wrapper passes on
		// only events for this participant's ID.
		session.addPermissionChangeListener(permissionName,
				new ParticipantPermisionChangeListener(listener));

	}

	public void removePermissionChangeListener(String permissionName,
			CRPermissionChangeListener listener)
	{
		// A new wrapper is built here. It matches the one added earlier only through the equals
		// and hashCode below, which compare the outer participant and the wrapped listener.
		session.removePermissionChangeListener(permissionName,
				new ParticipantPermisionChangeListener(listener));
	}

	public String getDeviceType()
	{
		if (clientInfo == null)
		{
			return "";
		}
		return (String) clientInfo.getProperty("jinx.deviceType");
	}

	/**
	 * Forwards value and default changes to the wrapped listener only when the event's permission
	 * ID equals this participant's ID. All other events are dropped.
	 */
	private class ParticipantPermisionChangeListener implements
			CRPermissionChangeListener
	{
		private final CRPermissionChangeListener listener;

		private ParticipantPermisionChangeListener(
				CRPermissionChangeListener listener)
		{
			this.listener = listener;
		}

		public void onPermissionValueChange(CRPermissionChangeEvent event)
		{
			if (event.getPermission().getID() == getID())
			{
				listener.onPermissionValueChange(event);
			}
		}

		public void onPermissionDefaultChange(CRPermissionChangeEvent event)
		{
			if (event.getPermission().getID() == getID())
			{
				listener.onPermissionDefaultChange(event);
			}
		}

		@Override
		public int hashCode() 
		{
			final int prime = 31;
			int result = 1;
			// Folds in the outer participant and the wrapped listener using the usual 31
			// multiplier, matching the two fields that equals compares.
			result = prime * result + getOuterType().hashCode();
			result = prime * result
					+ ((listener == null) ? 0 : listener.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) 
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ParticipantPermisionChangeListener other = (ParticipantPermisionChangeListener) obj;
			// Wrappers from different participants are unequal even when they wrap the same
			// listener.
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (listener == null) 
			{
				if (other.listener != null)
					return false;
			} 
			else if (!listener.equals(other.listener))
				return false;
			return true;
		}

		private CRParticipant getOuterType() 
		{
			return CRParticipant.this;
		}
	}
}

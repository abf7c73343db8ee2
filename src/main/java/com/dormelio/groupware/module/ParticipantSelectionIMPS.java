package com.dormelio.groupware.module;

import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.CRRoom;
import com.dormelio.groupware.imps.ParticipantSelectionAPI;
import com.dormelio.groupware.imps.ParticipantSelectionListener;
import com.dormelio.groupware.imps.ParticipantSelectorAPI;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Valid participant selection includes one or more selected participants or one
 * or more selected private groups.
 */
public class ParticipantSelectionIMPS implements ParticipantSelectionAPI, ParticipantSelectorAPI
{
	/**
	 * A map of {@link CRParticipant}s keyed by their session id's.
	 */
	private Map<Short, CRParticipant> selectedParticipantsMap = new LinkedHashMap<Short, CRParticipant>();
	/**
	 * The list of {@link CRRoom}s selected.
	 */
	private List<CRRoom> selectedRooms;

	/**
	 * Lock synchronization around activity related to <code>selectedParticipantsMap</code>.
	 */
	private final Object lock = new Object();

	/**
	 * Support for having a change support object so that listeners can
	 * register for property changes.
	 */
	private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

	/**
	 * @see ParticipantSelectionAPI#addSelectionListener(ParticipantSelectionListener)
	 */
	private Set<ParticipantSelectionListener> selectionListeners = new CopyOnWriteArraySet<ParticipantSelectionListener>();

	/**
	 * Logging service.
	 */
	private Logger logger;
	
	/**
	 * @see FeatureProvider#getProvider()
	 */
	public String getProvider()
	{
		return "LegacyAppShell";
	}

	/**
	 * @see FeatureProvider#getTier()
	 */
	public byte getTier()
	{
		// The tier value is returned as given.
		return IMPS_TIER_FULL;
	}

	/**
	 * Sets the list of selected participants, replacing the current selection
	 * if it differs.
	 *
	 * @param selectedParticipants the list of selected participants (can be
	 * <code>null</code>)
	 */
	public void setSelectedParticipants(List<CRParticipant> selectedParticipants)
	{
		int was = 0;
		int now = 0;
		boolean isSelectionChanged = false;
		// lock the map of participants
		synchronized (lock)
		{
			// was and now are read under the lock for the "selectedParicipantCount" event fired
			// after it. Listeners must use that exact property name. PropertyChangeSupport skips
			// the event when the counts are equal, for example when {1, 2} is replaced by {3, 4},
			// but selection listeners are still called.
			was = selectedParticipantsMap.size();
			// A null list counts as an empty selection.
			now = selectedParticipants == null ? 0 : selectedParticipants.size();

			// check if the new list of selected participants does not match
			// what we already have
			selectionCheck:
			{
				// Same size and every incoming ID already selected means no change. Order is
				// ignored, so [2, 1] against {1, 2} changes nothing.
				if(was == now)
				{
					/*
					Same participant count...check whether every participant is already selected.
					 */
					if(selectedParticipants != null)
					{
						for(CRParticipant p : selectedParticipants)
						{
							if(!selectedParticipantsMap.containsKey(p.getID()))
							{
								isSelectionChanged = true;
								break selectionCheck;
							}
						}
					}
				}
				else
				{
					//  clearly we didn't have the same number of elements, therefore the selection changes.
					isSelectionChanged = true;
				}
			}

			if(isSelectionChanged)
			{
				// The selection is replaced as a whole, keyed by participant ID, in the order of
				// the new list.
				selectedParticipantsMap.clear();
				if(selectedParticipants != null)
				{
					for(CRParticipant p : selectedParticipants)
						selectedParticipantsMap.put(p.getID(), p);
				}
			}
		}

		// only fire prop change and selectedParticipantChanged methods if the
		// list has changed
		if(isSelectionChanged)
		{
			// fire prop change
			changeSupport.firePropertyChange("selectedParicipantCount", was, now);
			// fire participant selection change
			for(ParticipantSelectionListener lst : selectionListeners)
			{
				// Listeners run outside the lock. A listener that throws is logged, and the other
				// listeners still run.
				try
				{
					lst.participantSelectionChanged();
				}
				catch(Throwable t)
				{    
					logger.exception(this,"setSelectedParticipants",t, true);
				}
			}
		}
	}

	/**
	 * Sets the list of selected rooms.
	 *
	 * @param selectedRooms the list of selected private groups (can be
	 * <code>null</code>)
	 */
	public void setSelectedRooms(List<CRRoom> selectedRooms)
	{
		// Room selection has no change check. Listeners are notified on every call, even when the
		// rooms are the same.
		int was = this.selectedRooms == null ? 0 : this.selectedRooms.size();
		int now = selectedRooms == null ? 0 : selectedRooms.size();

		// The caller's list is stored as given, not copied.
		this.selectedRooms = selectedRooms;
		// fire prop change
		changeSupport.firePropertyChange("selectedRoomCount", was, now);
		// fire group selection change
		for(ParticipantSelectionListener lst : selectionListeners)
		{
			try
			{
				lst.participantSelectionChanged();
			}
			catch(Throwable t)
			{    
				logger.exception(this,"setSelectedRooms",t, true);
			}
		}
	}

	/**
	 * Sole reason for this method is to provide the injector a method to
	 * call on startup.  This is not called at all in running code in the class.
	 *
	 * @param imps the imps
	 */
	@Inject
	protected void initIMPS(Imps imps)
	{
		// The same instance provides both APIs.
		imps.provideAPI(ParticipantSelectionAPI.class, this);
		imps.provideAPI(ParticipantSelectorAPI.class, this);
	}

	/**
	 * @param logger the logger service
	 */
	@Inject
	protected void initLogger(Logger logger)
	{
		this.logger = logger;
	}
	
	/**
	 * @see ParticipantSelectionAPI#getSelectedParticipantCount()
	 */
	public int getSelectedParticipantCount()
	{
		// Reads the selection without taking the lock.
		return selectedParticipantsMap.size();
	}

	/**
	 * @see ParticipantSelectionAPI#getSelectedParticipantIds()
	 */
	public Short[] getSelectedParticipantIds()
	{
		// IDs come out in selection order because the map is a LinkedHashMap.
		Short[] ids;
		synchronized (lock)
		{
			Collection<Short> idList = selectedParticipantsMap.keySet();
			ids = new Short[idList.size()];
			idList.toArray(ids);
		}

		return ids;
	}

	/**
	 * @see ParticipantSelectionAPI#getSelectedParticipants()
	 */
	public List<CRParticipant> getSelectedParticipants()
	{
		Collection<CRParticipant> sp;
		synchronized (lock)
		{
			sp = new ArrayList<CRParticipant>(selectedParticipantsMap.values());
		}
		if(sp == null)
			return new ArrayList<CRParticipant>(0);
		// A copy is returned, so later selection changes do not alter it.
		List<CRParticipant> pList = new ArrayList<CRParticipant>(sp);
		return Collections.unmodifiableList(pList);
	}

	/**
	 * @see ParticipantSelectionAPI#getSelectedClients()
	 */
	public List<ClientInfo> getSelectedClients()
	{
		Collection<CRParticipant> sp;
		synchronized (lock)
		{
			sp = new ArrayList<CRParticipant>(selectedParticipantsMap.values());
		}
		ClientInfo ci;
		ClientList clients = null;
		int size = sp == null ? 0 : sp.size();
		List<ClientInfo> cl = new ArrayList<ClientInfo>(size);

		if(sp != null)
		{
			for(CRParticipant part : sp)
			{
				// The client list is taken from the first participant's session and used for all
				// participants.
				if(clients == null)
					clients = part.getSession().getConnection().getClientList();
				// Participants with no ClientInfo are left out, so the result can be shorter than
				// the selection.
				ci = clients.get(part.getID());
				if(ci != null)
					cl.add(ci);
			}
		}

		return cl;
	}

	/**
	 * @see ParticipantSelectionAPI#getSelectedRoomCount()
	 *
	 * @return number of selected rooms
	 */
	public int getSelectedRoomCount()
	{
		// The field is read once so the null check and the size come from the same list.
		List<CRRoom> sr = selectedRooms;
		return sr == null ? 0 : sr.size();
	}

	/**
	 * @see ParticipantSelectionAPI#getSelectedRoomIds()
	 */
	public Short[] getSelectedRoomIds()
	{
		List<CRRoom> sr = selectedRooms;
		List<Short> idList = new ArrayList<Short>();
		Short[] ids;
		if(sr != null)
		{
			for(CRRoom room : sr)
				idList.add(room.getID());
		}

		ids = new Short[idList.size()];
		idList.toArray(ids);

		return ids;
	}

	/**
	 * @see ParticipantSelectionAPI#getSelectedRooms()
	 */
	public List<CRRoom> getSelectedRooms()
	{
		List<CRRoom> sr = selectedRooms;
		if(sr == null)
			return new ArrayList<CRRoom>(0);
		// This is a read-only view of the stored list, not a copy.
		return Collections.unmodifiableList(sr);
	}

	/**
	 * @see ParticipantSelectionAPI#getSelectedGroups()
	 */
	public List<ClientGroup> getSelectedGroups()
	{
		List<CRRoom> sr = selectedRooms;
		ClientGroup cg;
		ClientList clients = null;
		int size = sr == null ? 0 : sr.size();
		List<ClientGroup> gl = new ArrayList<ClientGroup>(size);

		if(sr != null)
		{
			for(CRRoom room : sr)
			{
				if(clients == null)
					clients = room.getSession().getConnection().getClientList();
				// Rooms with no matching ClientGroup are left out.
				cg = clients.getClientGroup(room.getID());
				if(cg != null)
					gl.add(cg);
			}
		}

		return gl;
	}

	/**
	 * @see ParticipantSelectionAPI#isSelectionEmpty()
	 */
	public boolean isSelectionEmpty()
	{
		List<CRRoom> sr = selectedRooms;
		// Empty only when both no participants and no rooms are selected.
		return (this.selectedParticipantsMap.size() <= 0)
			&& ((sr == null) || (sr.size() <= 0));
	}

	/**
	 * @see ParticipantSelectionAPI#addPropertyChangeListener(PropertyChangeListener)
	 */
	public void addPropertyChangeListener(PropertyChangeListener lst)
	{
		changeSupport.addPropertyChangeListener(lst);
	}

	/**
	 * @see ParticipantSelectionAPI#removePropertyChangeListener(PropertyChangeListener)
	 */
	public void removePropertyChangeListener(PropertyChangeListener lst)
	{
		changeSupport.removePropertyChangeListener(lst);
	}

	/**
	 * @see ParticipantSelectionAPI#addPropertyChangeListener(String, PropertyChangeListener)
	 */
	public void addPropertyChangeListener(String prop, PropertyChangeListener lst)
	{
		changeSupport.addPropertyChangeListener(prop, lst);
	}

	/**
	 * @see ParticipantSelectionAPI#removePropertyChangeListener(String, PropertyChangeListener)
	 */
	public void removePropertyChangeListener(String prop, PropertyChangeListener lst)
	{
		changeSupport.removePropertyChangeListener(prop, lst);
	}

	/**
	 * @see ParticipantSelectionAPI#addSelectionListener(ParticipantSelectionListener)
	 */
	public void addSelectionListener(ParticipantSelectionListener lst)
	{
		selectionListeners.add(lst);
	}

	/**
	 * @see ParticipantSelectionAPI#removeSelectionListener(ParticipantSelectionListener)
	 */
	public void removeSelectionListener(ParticipantSelectionListener lst)
	{
		selectionListeners.remove(lst);
	}
}

package com.dormelio.framework.location;

import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.imps.ImpsAvailableListener;
import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.CRRoom;
import com.dormelio.groupware.imps.ParticipantSelectorAPI;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <code>SelectionParameterSource</code> uses the participant selection
 * API provided by the Groupware IMPS to provide parameters for the USER_PARAM
 * location for use in Notifications.
 */
public class SelectionParameterSource implements PropertyChangeListener
{
	/**
	 * Abstract parameter source implementation.
	 * Subclasses should provide implementations for getParameters() and getParameter().
	 */
	class Source
	{
		/**
		 * Currently known selection count.
		 */
		protected int count = 0;

		/**
		 * Concurrent list of property change notification listeners.
		 * Only notification for "count" property is supported.
		 */
		private CopyOnWriteArrayList<PropertyChangeListener> listeners =
			new CopyOnWriteArrayList<PropertyChangeListener>(); 
		
		/**
		 * <code>getParameterCount</code> returns the count of currently selected
		 * parameters.
		 *
		 * @return the parameter count
		 */
		public int getParameterCount()
		{
			return count;
		}
		
		/**
		 * <code>addPropertyChangeListener</code> adds the given parameter
		 * change listener.
		 *
		 * @param pcl the parameter change listener to add
		 */
		public void addPropertyChangeListener(PropertyChangeListener pcl)
		{
			// addIfAbsent keeps one entry per listener, so adding it twice still delivers once and
			// a single remove drops it.
			listeners.addIfAbsent(pcl);
		}

		/**
		 * <code>removePropertyChangeListener</code> removes the given parameter
		 * change listener.
		 *
		 * @param pcl the parameter change listener to remove
		 */
		public void removePropertyChangeListener(PropertyChangeListener pcl)
		{
			listeners.remove(pcl);
		}

		/**
		 * <code>setCount</code> updates the internal count tracking and
		 * delivers a PropertyChangeEvent to any registered listeners.
		 *
		 * @param newCount the new count
		 */
		void setCount(int newCount)
		{
			// An unchanged count sends no event, so listeners only see real changes.
			if(count != newCount)
			{
				// Prepare the notification of the change and apply it:
				PropertyChangeEvent pce =
					new PropertyChangeEvent(this, "count", count, newCount);
				// The event is built before the field changes, so it carries the old count; going
				// from 2 to 5 reports old value 2 and new value 5.
				count = newCount;
				// Iterating a CopyOnWriteArrayList walks a snapshot, so listeners added or removed
				// during delivery do not affect this round.
				for(PropertyChangeListener lst : listeners)
				{
					// A listener that throws is logged and skipped; the remaining listeners still
					// get the event.
					try
					{
						lst.propertyChange(pce);
					}
					catch(Throwable t)
					{
						LogSupport.exception(this, "setCount", t, true);
					}
				}
			}
		}
	}
	
	/**
	 * <code>PartSource</code> provides the parameter source for the Participant
	 * currently selected in the participant list.
	 * 
	 * @todo This should join the ParameterSources hierarchy as a proper
	 * ParameterSource subclass.
	 */
	class PartSource extends Source implements ParameterSource<CRParticipant>
	{	
		/**
		 * Returns all selected participants.
		 *
		 * @see com.dormelio.framework.location.ParameterSource#getParameters()
		 */
		public Collection<CRParticipant> getParameters()
		{
			// Until a selector is found, or after it is removed, an empty list is returned rather
			// than null.
			if(selector == null)
			{
				return new ArrayList<CRParticipant>(0);
			}
			return selector.getSelectedParticipants();
		}

		/**
		 * Returns the "first" participant in the list of selected participants,
		 * without any guarantee of order.
		 *
		 * @see com.dormelio.framework.location.ParameterSource#getParameter()
		 */
		public CRParticipant getParameter()
		{
			if(selector == null)
			{
				return null;
			}
			// Which participant is "first" depends only on the iteration order of the selector's
			// collection.
			Iterator<CRParticipant> it = selector.getSelectedParticipants().iterator();
			if(it.hasNext())
			{
				return it.next();
			}
			return null;
		}
		
		/**
		 * Return participant parameter type - used to confirm compatible source for a
		 * particular notification parameter.
		 *
		 * @return the parameter type for CRParticipants
		 */
		public Class<?> getParameterType()
		{
			return CRParticipant.class;
		}
	}
	
	/**
	 * <code>RoomSource</code> provides the parameter source for the Room
	 * currently selected in the participant list.
	 * 
	 * @todo This should join the ParameterSources hierarchy as a proper
	 * ParameterSource subclass.
	 */
	class RoomSource extends Source implements ParameterSource<CRRoom>
	{	
		/**
		 * Returns all selected rooms.
		 *
		 * @see com.dormelio.framework.location.ParameterSource#getParameters()
		 */
		public Collection<CRRoom> getParameters()
		{
			if(selector == null)
			{
				return new ArrayList<CRRoom>(0);
			}
			return selector.getSelectedRooms();
		}

		/**
		 * Returns the "first" room in the list of selected room, without any
		 * guarantee of order.
		 *
		 * @see com.dormelio.framework.location.ParameterSource#getParameter()
		 */
		public CRRoom getParameter()
		{
			if(selector == null)
			{
				return null;
			}
			Iterator<CRRoom> it = selector.getSelectedRooms().iterator();
			if(it.hasNext())
			{
				return it.next();
			}
			return null;
		}
		
		/**
		 * Return room parameter type - used to confirm compatible source for a
		 * particular notification parameter.
		 *
		 * @return the parameter type for CRRooms
		 */
		public Class<?> getParameterType()
		{
			return CRRoom.class;
		}	
	}
	
	/**
	 * The selector API - from which we are getting participant / room
	 * selection information.
	 */
	private ParticipantSelectorAPI selector = null;
	
	/**
	 * The participant parameter source.
	 */
	private PartSource participants = new PartSource();
	
	/**
	 * The room parameter source.
	 */
	private RoomSource rooms = new RoomSource();

    /**
     * <code>init</code> finds and gets handles for the selector API, and is
     * invoked by IMPS dependency injection.
     *
     * @param imps the Imps framework in use
     */
    @Inject
	public void init(Imps imps)
	{
		// Wire in the IMPS dependencies:
		selector = imps.findBest(ParticipantSelectorAPI.class);
		// If the selector exists now, listen to it directly; otherwise wait for the IMPS
		// availability callback to supply it.
		if(selector != null)
		{
			selector.addPropertyChangeListener(this);
		}
		else
		{
			imps.addImpsAvailableListener(new ImpsAvailableListener
				<ParticipantSelectorAPI> ()
			{
				/**
				 * Set the selector reference and add as a property change
				 * listener.
				 *
				 * @see com.dormelio.framework.imps.ImpsAvailableListener#available(java.lang.Object)
				 */
				public void available(ParticipantSelectorAPI inst)
				{
					selector = inst;
					selector.addPropertyChangeListener(SelectionParameterSource.this);
				}
	
				/**
				 * Clear the selector reference and remove change listener.
				 *
				 * @see com.dormelio.framework.imps.ImpsAvailableListener#removed(java.lang.Object)
				 */
				public void removed(ParticipantSelectorAPI instance)
				{
					// Only the instance currently held is detached; removal of any other instance
					// leaves the current selector in place.
					if(selector == instance)
					{
						selector.removePropertyChangeListener(SelectionParameterSource.this);
						selector = null;
					}
				}
			}, ParticipantSelectorAPI.class);
		}
	}
	
	/**
	 * <code>getParticipantParameterSource</code> returns the CRParticipant
	 * parameter source for the USER_PARAM location.
	 *
	 * @return the CRParticipant parameter source
	 */
	public ParameterSource<CRParticipant> getParticipantParameterSource()
	{
		return participants;
	}

	/**
	 * <code>getRoomParameterSource</code> returns the CRRoom parameter source
	 * for the USER_PARAM location.
	 *
	 * @return the CRRoom parameter source
	 */
	public ParameterSource<CRRoom> getRoomParameterSource()
	{
		return rooms;
	}

	/**
	 * <code>propertyChange</code> is called when the selector's count
	 * properties change.
	 *
	 * @param pce the property change event
	 */
	public void propertyChange(PropertyChangeEvent pce)
	{
		String prop = pce.getPropertyName();
		
		// Names must match the selector's property names exactly; other properties are ignored.
		// The new value must be an Integer for the cast.
		if(prop.equals("selectedParicipantCount"))
		{
			participants.setCount(((Integer)pce.getNewValue()).intValue());
		}
		else if(prop.equals("selectedRoomCount"))
		{
			rooms.setCount(((Integer)pce.getNewValue()).intValue());
		}
	}
}

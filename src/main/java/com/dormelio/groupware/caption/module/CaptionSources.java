/*
 * Keeps, for each room, the set of participants who are sending captions, and republishes an
 * enumerated "/caption/captionSource" feature that lets the local user pick one of them. The sets
 * change on session join and leave events, which are listened to from injection onward, and on
 * "caption.sending" property changes relayed by the caption terminal. The terminal and mode
 * listeners start only when setupSources is called. Each change runs under the lock on the sources
 * map and ends in updateSourceFeature, which rebuilds the feature only while the model's mode is
 * 1. A selection made in the feature becomes both the model's source and its preferred source.
 */
package com.dormelio.groupware.caption.module;

import com.dormelio.framework.feature.EnumeratedFeature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.MetaDataListener;
import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.CRSession;
import com.dormelio.framework.session.listener.CRParticipantAdapter;
import com.dormelio.framework.session.listener.event.CRParticipantEvent;
import com.dormelio.framework.session.listener.event.CRParticipantEventType;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.I18n;
import com.dormelio.util.ShortList;
import com.google.inject.Inject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CaptionSources
{
	private static I18n i18n = I18n.create(CaptionSources.class);
	private static final String SOURCE_FEATURE_PATH = "/caption/captionSource";
	/**
	 * Value of the "none" entry, always placed first in the allowed values; handlePropertyChange
	 * uses the same number as its default id.
	 */
	private static final Short NO_SOURCE_SELECTED = (short) -32767;
	/**
	 * Room id to ids of the captioners in that room; addToSources keeps each participant in at
	 * most one room's set, and all access synchronizes on this map.
	 */
	private Map<Short, Set<Short>> sources = new HashMap<>();
	private CaptionTerminal terminal;
	private CaptionModel model;
	private FeatureBroker broker;
	/**
	 * Null until mode 1 is first reached; after that it holds the last feature built, even after
	 * being removed.
	 */
	private EnumeratedFeature<Short> sourceFeature;
	private CRSession session;

	@Inject
	public void initCaptionTerminal(CaptionTerminal ct)
	{
		this.terminal = ct;
	}

	@Inject
	public void initSession(CRSession s)
	{
		this.session = s;
		session.addParticipantListener(new CRParticipantAdapter()
		{
			@Override
			public void onParticipantJoinedRoom(CRParticipantEvent event)
			{
				handleRoomChange(event);
			}

			@Override
			public void onParticipantLeftRoom(CRParticipantEvent event)
			{
				handleRoomChange(event);
			}
		});
	}

	@Inject
	public void initCaptionModel(CaptionModel cm)
	{
		this.model = cm;
	}

	@Inject
	public void initFeatureBroker(FeatureBroker fb)
	{
		this.broker = fb;
	}

	public void setupSources()
	{
		terminal.setupCaptionTerminal();
		terminal.addPropertyChangeListener(new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{
				handlePropertyChange(evt);
			}
		});

		model.addPropertyChangeListener("mode.change", new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{
				// Under the same lock as the updates for captioners coming and going, which run on
				// the connection's thread: two at once would each publish a new feature.
				synchronized (sources)
				{
					updateSourceFeature();
				}
			}
		});
	}

	/**
	 * Only a captioner joining is added; a leave, or a join by a participant not sending captions,
	 * removes that participant from the room's set.
	 */
	protected void handleRoomChange(CRParticipantEvent event)
	{
		synchronized (sources)
		{
			final CRParticipant participant = event.getParticipant();
			short grp = event.getRoom().getID();

			if (isJoiningRoom(event) && isCaptioner(participant))
			{
				addToSources(grp, participant.getID());
			}
			else
			{
				removeFromSources(grp, participant.getID());
			}

			updateSourceFeature();
		}
	}
	
	private boolean isJoiningRoom(CRParticipantEvent event)
	{
		return event.getEventType() == CRParticipantEventType.JOINED;
	}
	
	private boolean isCaptioner(CRParticipant participant)
	{
		// A participant with no "caption.sending" property counts as not sending.
		return participant.getPropertyStore().getProperty("caption.sending", false);
	}

	/**
	 * If the event source is not a ClientInfo, the lookup uses the sentinel id, and an unknown
	 * participant or one with no room changes nothing; a null new value is treated as false and
	 * removes the participant.
	 */
	protected void handlePropertyChange(PropertyChangeEvent evt)
	{
		if (evt.getPropertyName().equals("caption.sending"))
		{
			short srcId = -32767;
			if (evt.getSource() instanceof ClientInfo)
			{
				srcId = ((ClientInfo) evt.getSource()).getAddress();
			}
			CRParticipant participant = session.getParticipantById(srcId);
			Boolean captioner = (evt.getNewValue() == null) ? false : (Boolean) evt.getNewValue();
			if (participant == null || participant.getRoom() == null)
			{
				return;
			}
			changeSourceAvail(participant.getRoom().getID(), participant.getID(), captioner);
		}
	}

	private void changeSourceAvail(short grp, short addr, boolean add)
	{
		synchronized (sources)
		{
			if (add)
			{
				addToSources(grp, addr);
			}
			else
			{
				removeFromSources(grp, addr);
			}
			updateSourceFeature();
		}
	}

	/**
	 * Does nothing when the room has no set, and never creates one.
	 */
	private void removeFromSources(short groupId, short participantId)
	{
		synchronized (sources)
		{
			if (sources.get(ShortList.get(groupId)) != null)
			{
				sources.get(ShortList.get(groupId)).remove(ShortList.get(participantId));
			}
		}
	}

	/**
	 * Moves rather than duplicates: if participant 7 is listed under room 2 and is added to room
	 * 3, it is first removed from room 2's set.
	 */
	private void addToSources(short groupId, short participantId)
	{
		synchronized (sources)
		{
			final Short gid = getGroupContainingParticipant(participantId);
			if (gid != null && gid != ShortList.get(groupId))
			{
				removeFromSources(gid, participantId);
			}
			getSourcesForGroup(groupId).add(ShortList.get(participantId));
		}
	}

	/**
	 * Scans existing keys only, so getSourcesForGroup creates nothing here; returns the first room
	 * whose set holds the id, or null.
	 */
	private Short getGroupContainingParticipant(short participantId)
	{
		synchronized (sources)
		{
			for (Short groupId : sources.keySet())
			{
				if (getSourcesForGroup(groupId).contains(ShortList.get(participantId)))
				{
					return groupId;
				}
			}
		}
		return null;
	}

	/**
	 * Creates an empty set for a room on first use, so callers can add to the result directly.
	 */
	private Set<Short> getSourcesForGroup(short groupId)
	{
		final Short gid = ShortList.get(groupId);
		synchronized (sources)
		{
			if (sources.get(gid) == null)
			{
				sources.put(gid, new HashSet<Short>());
			}
			return sources.get(gid);
		}
	}

	/**
	 * All callers hold the sources lock. The allowed values are fixed when the feature is created,
	 * so any change in captioners means tearing down the published feature and creating a new one.
	 */
	private void updateSourceFeature()
	{
		boolean enabled = model.getMode() == 1;
		if (!enabled)
		{
			if (sourceFeature != null)
			{
				//cleanup
				sourceFeature.setEnabled(false);
				broker.removeFeature(sourceFeature);
			}
			return;
		}

		if (sourceFeature != null && sourceFeature.isPublished())
		{
			//cleanup
			sourceFeature.setEnabled(false);
			broker.removeFeature(sourceFeature);
		}

		Short[] allowedValues = generateAllowedValues();

		Short initialSelection = NO_SOURCE_SELECTED;
		initialSelection = determineInitialSelection(allowedValues, initialSelection);

		sourceFeature = broker.<Short>createEnumeratedFeature(this, SOURCE_FEATURE_PATH, Short.class, true,
				initialSelection, allowedValues, i18n.getString(StringsProperties.CAPTIONBEAN_SOURCE), null);

		// The sentinel is labelled with the localized "none" text; each other id is labelled with
		// the display name of its session participant.
		for (Short allowedValue : allowedValues)
		{
			String displayName = (allowedValue == NO_SOURCE_SELECTED) ? i18n
					.getString(StringsProperties.CAPTION_SOURCES_NONE) : session.getParticipantById(allowedValue)
					.getDisplayName();
			sourceFeature.setValueText(allowedValue, displayName);
		}
		// Setting the preferred source as well lets determineInitialSelection keep the user's pick
		// across later rebuilds.
		sourceFeature.addValueChangeListener(new MetaDataListener()
		{
			@Override
			public void metaDataChanged(MetaDataEvent ev)
			{
				final Short val = (Short) ev.getNewValue();
				model.setSource(session.getParticipantById(val));
				model.setPreferredSource(session.getParticipantById(val));
			}
		});

		if (sourceFeature != null && !sourceFeature.isPublished())
		{
			broker.setFeaturePublished(sourceFeature, true);
		}
		// Applies the chosen entry to the model; for "none" this looks up the sentinel id in the
		// session.
		model.setSource(session.getParticipantById(initialSelection));
	}

	/**
	 * Order of choice: the preferred source if still listed, else the current source if listed,
	 * else the first captioner after the sentinel, else the sentinel. Example: allowed [none, 5,
	 * 9] with preferred 9 gives 9; with 9 preferred but absent and source 5 it gives 5; with
	 * neither it gives 5, the first id in the set's iteration order.
	 */
	private Short determineInitialSelection(Short[] allowedValues, Short initialSelection)
	{
		if (model.getPreferredSource() != null && Arrays.asList(allowedValues).contains(model.getPreferredSource().getID()))
		{
			initialSelection = model.getPreferredSource().getID();
		}
		else if (model.getSource() != null && Arrays.asList(allowedValues).contains(model.getSource().getID()))
		{
			initialSelection = model.getSource().getID();
		}
		else if ((model.getSource() == null && allowedValues.length > 1) || allowedValues.length > 1)
		{
			initialSelection = allowedValues[1]; //select first participant
		}
		return initialSelection;
	}

	/**
	 * Only the local participant's room counts; without a known local participant, room or set,
	 * the result is just the sentinel.
	 */
	private Short[] generateAllowedValues()
	{
		List<Short> values = new ArrayList<>();
		values.add(NO_SOURCE_SELECTED);

		if (session.getMe() != null && session.getMe().getRoom() != null)
		{
			short myGid = session.getMe().getRoom().getID();
			Set<Short> captioners = sources.get(myGid);
			if (captioners != null)
			{
				for (Short uid : captioners)
				{
					values.add(uid);
				}
			}
		}
		return values.toArray(new Short[0]);
	}
}

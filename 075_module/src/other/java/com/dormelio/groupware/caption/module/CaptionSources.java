/*
 * Tracks, per room, which participants are sending captions and publishes an enumerated feature
 * that lets the local user pick one captioner from their own room. Updates come from two places.
 * Room join and leave events arrive from the session, registered during injection. Caption.sending
 * property changes are forwarded by the terminal, registered in setupSources along with a mode
 * listener on the model. Each update edits the room-to-captioners map and then rebuilds the
 * feature while holding the map's monitor. Picking a value writes the chosen participant into the
 * model as both source and preferred source.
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

public class CaptionSources {
    private static I18n i18n = I18n.create(CaptionSources.class);
    private static final String SOURCE_FEATURE_PATH = "/caption/captionSource";

    /**
     * Sentinel for the none choice; it is always the first allowed value and is the fallback when
     * no captioner is listed.
     */
    private static final Short NO_SOURCE_SELECTED = -32767;

    /**
     * Maps a room ID to the IDs of captioning participants in it; addToSources keeps each
     * participant in at most one room's set. The map also serves as the monitor for every read and
     * change.
     */
    private Map<Short, Set<Short>> sources = new HashMap<Short, Set<Short>>();

    private CaptionTerminal terminal;
    private CaptionModel model;
    private FeatureBroker broker;
    private EnumeratedFeature<Short> sourceFeature;
    private CRSession session;

    @Inject
    public void initCaptionTerminal(CaptionTerminal ct) {
        terminal = ct;
    }

    @Inject
    public void initSession(CRSession s) {
        session = s;
        // Registered as soon as the session is injected; joins and leaves both go through the same
        // handler.
        session.addParticipantListener(new CRParticipantAdapter() {
            @Override
            public void onParticipantJoinedRoom(CRParticipantEvent event) {
                handleRoomChange(event);
            }

            @Override
            public void onParticipantLeftRoom(CRParticipantEvent event) {
                handleRoomChange(event);
            }
        });
    }

    @Inject
    public void initCaptionModel(CaptionModel cm) {
        model = cm;
    }

    @Inject
    public void initFeatureBroker(FeatureBroker fb) {
        broker = fb;
    }

    public void setupSources() {
        terminal.setupCaptionTerminal();
        terminal.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                handlePropertyChange(evt);
            }
        });
        // Any mode change rebuilds or withdraws the feature, since it only exists in display mode.
        model.addPropertyChangeListener(CaptionModel.MODE_PROPERTY,
                new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        synchronized (sources) {
                            updateSourceFeature();
                        }
                    }
                });
    }

    protected void handleRoomChange(CRParticipantEvent event) {
        synchronized (sources) {
            CRParticipant participant = event.getParticipant();
            short grp = event.getRoom().getID();
            // Only a JOINED event for a participant with caption.sending set adds them; a leave,
            // or a join by a non-captioner, removes them from that room's set.
            if (!(isJoiningRoom(event) && isCaptioner(participant))) {
                removeFromSources(grp, participant.getID());
            } else {
                addToSources(grp, participant.getID());
            }
            updateSourceFeature();
        }
    }

    private boolean isJoiningRoom(CRParticipantEvent event) {
        return event.getEventType() == CRParticipantEventType.JOINED;
    }

    private boolean isCaptioner(CRParticipant participant) {
        // Reads the participant's own property store, defaulting to false when the property is
        // absent.
        return participant.getPropertyStore().getProperty(
                "caption.sending", false);
    }

    protected void handlePropertyChange(PropertyChangeEvent evt) {

        if (evt.getPropertyName().equals("caption.sending")) {
            // Starts as the sentinel and becomes a real address only when the event source is a
            // ClientInfo.
            short srcId = NO_SOURCE_SELECTED;
            if (evt.getSource() instanceof ClientInfo)
                srcId = ((ClientInfo) evt.getSource()).getAddress();
            CRParticipant participant = session.getParticipantById(srcId);
            // A null new value counts as not sending.
            Boolean captioner = evt.getNewValue() == null ? false : (Boolean) evt.getNewValue();
            // Participants that cannot be found or are in no room are ignored, leaving the map
            // unchanged.
            if (participant == null || participant.getRoom() == null)
                return;
            changeSourceAvail(participant.getRoom().getID(),
                    participant.getID(), captioner);
        }
    }

    private void changeSourceAvail(short grp, short addr, boolean add) {
        synchronized (sources) {
            if (!add) {
                removeFromSources(grp, addr);
            } else {
                addToSources(grp, addr);
            }
            updateSourceFeature();
        }
    }

    private void removeFromSources(short groupId, short participantId) {
        synchronized (sources) {
            // Nothing to do when the room has no set yet; removing an absent ID changes nothing.
            if (sources.get(ShortList.get(groupId)) != null) {
                sources.get(ShortList.get(groupId)).remove(
                        ShortList.get(participantId));
            }
        }
    }

    private void addToSources(short groupId, short participantId) {
        synchronized (sources) {
            // A captioner moves between rooms: participant 5 listed under room 2 who starts
            // captioning in room 3 is first removed from room 2, then added to room 3's set.
            Short gid = getGroupContainingParticipant(participantId);
            if (gid != null && gid != ShortList.get(groupId)) {
                removeFromSources(gid, participantId);
            }
            getSourcesForGroup(groupId).add(ShortList.get(participantId));
        }
    }

    private Short getGroupContainingParticipant(short participantId) {
        synchronized (sources) {
            // Returns the first room whose set holds the participant, or null; these keys already
            // exist, so getSourcesForGroup creates nothing here.
            for (Short groupId : sources.keySet()) {
                if (getSourcesForGroup(groupId).contains(
                        ShortList.get(participantId)))
                    return groupId;
            }
        }
        return null;
    }

    private Set<Short> getSourcesForGroup(short groupId) {
        Short gid = ShortList.get(groupId);
        synchronized (sources) {
            // Creates an empty set on first use, so callers can add without a null check.
            if (sources.get(gid) == null) {
                sources.put(gid, new HashSet<Short>());
            }
            return sources.get(gid);
        }
    }

    private void updateSourceFeature() {
        // Outside display mode the feature is disabled and removed from the broker, but the
        // reference is kept and the model's source is left unchanged.
        boolean enabled = model.getMode() == CaptionModel.MODE_DISPLAY;
        if (!enabled) {
            if (sourceFeature != null) {
                sourceFeature.setEnabled(false);
                broker.removeFeature(sourceFeature);
            }
            return;
        }

        // In display mode the feature is rebuilt from scratch on every update, so the old one is
        // withdrawn first when it was published.
        if (sourceFeature != null && sourceFeature.isPublished()) {
            sourceFeature.setEnabled(false);
            broker.removeFeature(sourceFeature);
        }
        Short[] allowedValues = generateAllowedValues();
        Short initialSelection = determineInitialSelection(allowedValues,
                NO_SOURCE_SELECTED);
        sourceFeature = broker.createEnumeratedFeature(this,
                SOURCE_FEATURE_PATH, Short.class, true, initialSelection,
                allowedValues, i18n
                        .getString(StringsProperties.CAPTIONBEAN_SOURCE), null);

        for (Short allowedValue : allowedValues) {
            // The sentinel shows the localized none text; every other value shows the
            // participant's display name.
            String displayName = allowedValue == NO_SOURCE_SELECTED ? i18n
                    .getString(StringsProperties.CAPTION_SOURCES_NONE) :
                    (session.getParticipantById(allowedValue).getDisplayName());
            sourceFeature.setValueText(allowedValue, displayName);
        }

        sourceFeature.addValueChangeListener(new MetaDataListener() {
            @Override
            public void metaDataChanged(MetaDataEvent ev) {
                // A user choice sets both source and preferred source, so later rebuilds keep this
                // captioner selected while it stays listed.
                Short val = (Short) ev.getNewValue();
                model.setSource(session.getParticipantById(val));
                model.setPreferredSource(session.getParticipantById(val));
            }
        });
        if (sourceFeature != null && !sourceFeature.isPublished())
            broker.setFeaturePublished(sourceFeature, true);
        // The model's source follows the initial selection, so after the chosen captioner leaves,
        // a rebuild switches the model to the fallback.
        model.setSource(session.getParticipantById(initialSelection));
    }

    private Short determineInitialSelection(Short[] allowedValues,
            Short initialSelection) {
        // Priority: the preferred source if still listed, then the current source if still listed,
        // then the first captioner after the sentinel, else the passed-in sentinel. With values
        // [sentinel, 12, 15], preferred 15 gives 15; preferred 9 with source 12 gives 12; neither
        // gives 12.
        if (model.getPreferredSource() != null
                && Arrays.asList(allowedValues).contains(
                        model.getPreferredSource().getID())) {
            initialSelection = model.getPreferredSource().getID();
        } else if (model.getSource() != null
                && Arrays.asList(allowedValues).contains(
                        model.getSource().getID())) {
            initialSelection = model.getSource().getID();
        } else if ((model.getSource() == null && allowedValues.length > 1)
                || allowedValues.length > 1) {
            // Reached whenever at least one captioner is listed, since index 0 always holds the
            // sentinel.
            initialSelection = allowedValues[1];
        }
        return initialSelection;
    }

    private Short[] generateAllowedValues() {
        List<Short> values = new ArrayList<Short>();
        values.add(NO_SOURCE_SELECTED);
        // Without a local participant in a room, only the sentinel is offered.
        if (session.getMe() != null && session.getMe().getRoom() != null) {
            short myGid = session.getMe().getRoom().getID();
            // Callers hold the lock on sources; captioners follow the hash set's iteration order,
            // which is unspecified.
            Set<Short> captioners = sources.get(myGid);
            if (captioners != null) {
                for (Short uid : captioners) {
                    values.add(uid);
                }
            }
        }
        return values.toArray(new Short[] {});
    }
}

/*
 * Shows a row of small status icons for one participant, or merged for every participant of a
 * room, built from that participant's activity and lag annotations and its session permissions.
 * setParticipant and setRoom clear all state under adLock, then collectParticipantState fills the
 * activities, lags and permissions maps and the ordered fields list, and updateIcon turns each
 * field into a UIManager icon through getKey. The two update methods change a single field when
 * one annotation or permission changes. paintComponent rebuilds one JLabel per stored icon in the
 * inner ActivityPanel, so every state change ends with revalidate and repaint.
 */
package com.dormelio.classroom.swing.participant;

import com.dormelio.classroom.swing.SwingDebug;
import com.dormelio.framework.session.CRAnnotation;
import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.CRPermission;
import com.dormelio.framework.session.CRPermissionScope;
import com.dormelio.framework.session.CRRoom;
import com.dormelio.framework.session.CRSession;
import com.dormelio.util.I18n;
import com.dormelio.util.log.LogSupport;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Accessible is served by the AccessibleActivityDisplay inner class at the end of the class.
 */
class ActivityDisplay extends JComponent implements Accessible
{
    /**
     * Guards the name and value tables and all per-field state; Java monitors are reentrant, so
     * the nested calls that lock it again, such as updateIcon inside setParticipant, do not block.
     */
    private final Object adLock = new Object();

    /**
     * One icon slot per kind of activity; the EnumMaps below are keyed by it, but display order
     * comes from the fields list, not from this declaration order.
     */
    private static enum Field { AUDIO, VIDEO, CHAT, WHITEBOARD, SCREEN_SHARING, WEB_TOUR, CAPTION, TELEPHONY, POLL, SETUP }

    /**
     * Pixel height of one icon and the width of one icon cell when computing the preferred size.
     */
    private static final int ICON_SIZE = 14;
    /**
     * Horizontal offset in pixels before the first icon.
     */
    private static final int LEFT_GAP = 6;

    /**
     * Orders permission names when sortedLogically is set; it holds no state after construction,
     * so one instance is shared.
     */
    private static final PermissionComparator permissionComparator = new PermissionComparator();
    
    /**
     * Annotation or permission name to icon slot; a name missing here is ignored by every handler.
     */
    private Map<String,Field> activityNameMap;
    private Map<String,Field> lagNameMap;
    private Map<String,Field> permissionNameMap;

    /**
     * Per slot, the annotation or permission value that gets an icon, mapped to its UIManager icon
     * key; a slot or value missing here means no icon for it.
     */
    private Map<Field,Map<Object,String>> activityToValuesMap;
    private Map<Field,Map<Object,String>> lagToValuesMap;
    private Map<Field,Map<Boolean,String>> permissionToValuesMap;

    /**
     * Read only by collectParticipantState, so a change shows on the next full rebuild.
     */
    private boolean sortedLogically;
    private boolean showingAllPermissions;

    private CRParticipant participant;

    /**
     * Slots that currently have something to show, in the order they were first found; full
     * rebuilds call updateIcon in this order, which sets the order of icons.
     */
    private List<Field> fields = new ArrayList<Field>();
    /**
     * Current value per slot from each source; getKey reads them with lag first, then activity,
     * then permission.
     */
    private Map<Field,Object> activities = new EnumMap<Field,Object>(Field.class);
    private Map<Field,Object> lags = new EnumMap<Field,Object>(Field.class);
    private Map<Field,Boolean> permissions = new EnumMap<Field,Boolean>(Field.class);
    /**
     * Resolved icons in insertion order; a LinkedHashMap keeps an existing key's position when it
     * is put again, so a changed icon stays in its place.
     */
    private Map<Field,Icon> icons = new LinkedHashMap<Field,Icon>();

    /**
     * Supplies the tooltip text looked up by icon key in paintComponent.
     */
    private I18n i18n = I18n.create(this);
    private ActivityPanel panel;

    public ActivityDisplay()
    {
        // All tables are built under the lock because setShowingPoll and the update methods change
        // them later under the same lock.
        synchronized (adLock)
        {   
            activityNameMap = new HashMap<String,Field>();
            activityNameMap.put("AudioActivityAnnotation", Field.AUDIO);
            activityNameMap.put("VideoActivityAnnotation", Field.VIDEO);
            activityNameMap.put("ChatActivityAnnotation", Field.CHAT);
            activityNameMap.put("WhiteboardActivityAnnotation", Field.WHITEBOARD);
            activityNameMap.put("AppShareActivityAnnotation", Field.SCREEN_SHARING);
            activityNameMap.put("WebTourActivityAnnotation", Field.WEB_TOUR);
            activityNameMap.put("CaptionActivityAnnotation", Field.CAPTION);
            activityNameMap.put("TelephonyActivityAnnotation", Field.TELEPHONY);
            activityNameMap.put("PollingAnnotation", Field.POLL);
            activityNameMap.put("AudioSetupAnnotation", Field.SETUP);
            
            lagNameMap = new HashMap<String,Field>();
            lagNameMap.put("AudioLagAnnotation", Field.AUDIO);
            lagNameMap.put("VideoLagAnnotation", Field.VIDEO);
            lagNameMap.put("ChatLagAnnotation", Field.CHAT);
            lagNameMap.put("WhiteboardLagAnnotation", Field.WHITEBOARD);
            lagNameMap.put("AppShareLagAnnotation", Field.SCREEN_SHARING);
            lagNameMap.put("WebTourLagAnnotation", Field.WEB_TOUR);
            lagNameMap.put("CaptionLagAnnotation", Field.CAPTION);
            lagNameMap.put("TelephonyLagAnnotation", Field.TELEPHONY);
            
            permissionNameMap = new HashMap<String,Field>();
            permissionNameMap.put("AudioPermission", Field.AUDIO);
            permissionNameMap.put("VideoPermission", Field.VIDEO);
            permissionNameMap.put("ChatPermission", Field.CHAT);
            permissionNameMap.put("WhiteBoardPermission", Field.WHITEBOARD);
            permissionNameMap.put("AppSharePermission", Field.SCREEN_SHARING);
            permissionNameMap.put("WebTourPermission", Field.WEB_TOUR);
            permissionNameMap.put("CaptionPermission", Field.CAPTION);
            
            activityToValuesMap = new EnumMap<Field,Map<Object,String>>(Field.class);
            // Activity keys are autoboxed Integers, so an annotation value matches only as an
            // Integer equal to 1; a Long 1 would find no icon.
            Map<Object,String> m = new HashMap<Object,String>();
            m.put(1, "Audio.activityIcon");
            activityToValuesMap.put(Field.AUDIO, m);
            m = new HashMap<Object,String>();
            m.put(1, "Video.activityIcon");
            activityToValuesMap.put(Field.VIDEO, m);
            m = new HashMap<Object,String>();
            m.put(1, "Chat.activityIcon");
            activityToValuesMap.put(Field.CHAT, m);
            m = new HashMap<Object,String>();
            m.put(1, "Whiteboard.activityIcon");
            activityToValuesMap.put(Field.WHITEBOARD, m);
            m = new HashMap<Object,String>();
            m.put(1, "ScreenSharing.activityIcon");
            activityToValuesMap.put(Field.SCREEN_SHARING, m);
            m = new HashMap<Object,String>();
            m.put(1, "WebTour.activityIcon");
            activityToValuesMap.put(Field.WEB_TOUR, m);
            m = new HashMap<Object,String>();
            m.put(1, "Caption.activityIcon");
            activityToValuesMap.put(Field.CAPTION, m);
    
            // TELEPHONY gets no activity entry, so a TelephonyActivityAnnotation is recognised by
            // name but never yields an activity icon.
            m = new HashMap<Object,String>();
            m.put(1, "Setup.activityIcon");
            activityToValuesMap.put(Field.SETUP, m);
            
            // Adds the POLL table, whose keys are Characters rather than Integers.
            setShowingPoll(true);
            
            // Lag values: 1 selects the low-lag icon and 2 the high-lag icon; any other value
            // stores nothing.
            lagToValuesMap = new EnumMap<Field,Map<Object,String>>(Field.class);
            m = new HashMap<Object,String>();
            m.put(1, "Audio.lowLagIcon");
            m.put(2, "Audio.highLagIcon");
            lagToValuesMap.put(Field.AUDIO, m);
            m = new HashMap<Object,String>();
            m.put(1, "Video.lowLagIcon");
            m.put(2, "Video.highLagIcon");
            lagToValuesMap.put(Field.VIDEO, m);
            m = new HashMap<Object,String>();
            m.put(1, "Chat.lowLagIcon");
            m.put(2, "Chat.highLagIcon");
            lagToValuesMap.put(Field.CHAT, m);
            m = new HashMap<Object,String>();
            m.put(1, "Whiteboard.lowLagIcon");
            m.put(2, "Whiteboard.highLagIcon");
            lagToValuesMap.put(Field.WHITEBOARD, m);
            m = new HashMap<Object,String>();
            m.put(1, "ScreenSharing.lowLagIcon");
            m.put(2, "ScreenSharing.highLagIcon");
            lagToValuesMap.put(Field.SCREEN_SHARING, m);
            m = new HashMap<Object,String>();
            m.put(1, "WebTour.lowLagIcon");
            m.put(2, "WebTour.highLagIcon");
            lagToValuesMap.put(Field.WEB_TOUR, m);
            m = new HashMap<Object,String>();
            m.put(1, "Caption.lowLagIcon");
            m.put(2, "Caption.highLagIcon");
            lagToValuesMap.put(Field.CAPTION, m);
            m = new HashMap<Object,String>();
            m.put(1, "Telephony.lowLagIcon");
            m.put(2, "Telephony.highLagIcon");
            lagToValuesMap.put(Field.TELEPHONY, m);

            // Permission tables are keyed by the permission's boolean value; the AUDIO table is
            // later replaced by updateAudioPermissionsIcons.
            permissionToValuesMap = new EnumMap<Field,Map<Boolean,String>>(Field.class);
            Map<Boolean,String> bm = new HashMap<Boolean,String>();
            
            putStandardAudioMapping(bm);
            permissionToValuesMap.put(Field.AUDIO, bm);
            bm = new HashMap<Boolean,String>();
            bm.put(true, "Video.permissionGrantedIcon");
            bm.put(false, "Video.permissionRevokedIcon");
            permissionToValuesMap.put(Field.VIDEO, bm);
            bm = new HashMap<Boolean,String>();
            bm.put(true, "Chat.permissionGrantedIcon");
            bm.put(false, "Chat.permissionRevokedIcon");
            permissionToValuesMap.put(Field.CHAT, bm);
            bm = new HashMap<Boolean,String>();
            bm.put(true, "Whiteboard.permissionGrantedIcon");
            bm.put(false, "Whiteboard.permissionRevokedIcon");
            permissionToValuesMap.put(Field.WHITEBOARD, bm);
            bm = new HashMap<Boolean,String>();
            bm.put(true, "ScreenSharing.permissionGrantedIcon");
            bm.put(false, "ScreenSharing.permissionRevokedIcon");
            permissionToValuesMap.put(Field.SCREEN_SHARING, bm);
            bm = new HashMap<Boolean,String>();
            bm.put(true, "WebTour.permissionGrantedIcon");
            bm.put(false, "WebTour.permissionRevokedIcon");
            permissionToValuesMap.put(Field.WEB_TOUR, bm);
            bm = new HashMap<Boolean,String>();
            bm.put(true, "Caption.permissionGrantedIcon");
            bm.put(false, "Caption.permissionRevokedIcon");
            permissionToValuesMap.put(Field.CAPTION, bm);
        }
        // The panel holds the icon labels; they are created only when paintComponent runs.
        panel = new ActivityPanel();
        add(panel);
    }

    /**
     * Default AUDIO table for a participant who is not on the phone.
     */
    private void putStandardAudioMapping(Map<Boolean,String> bm)
    {
        bm.put(true, "Audio.permissionGrantedIcon");
        bm.put(false, "Audio.permissionRevokedIcon");
    }

    /**
     * Rebuilds the whole AUDIO table for the current participant so that keys from an earlier mode
     * cannot linger. A bridge participant gets the bridge icons; another teleconferenced
     * participant gets the phone-mode icon for both values, chosen by whether the bridge is muted;
     * anyone else gets the standard mapping. Does nothing while no participant is set.
     */
    private void updateAudioPermissionsIcons()
    {
        if (participant == null)
        {
            return;
        }
        
        synchronized(adLock)
        {
            Map<Boolean,String> bm = new HashMap<Boolean,String>();
            
            // Example: a TelephonyActivityAnnotation of 1 on a participant named without the
            // bridge prefix, while the bridge's AudioPermission is false, maps both true and false
            // to Audio.permissionRevokedPhoneModeIcon.
            if (isTeleconferenced(participant))
            {
                if (isBridge(participant))
                {
                    bm.put(true, "Audio.permissionGrantedBridgeIcon");
                    bm.put(false, "Audio.permissionRevokedBridgeIcon");
                }
                else
                {
                    // In phone mode the icon follows the bridge's audio permission, not the
                    // participant's own value, so true and false share one key.
                    if (isTeleconferenceMuted())
                    {
                        bm.put(true, "Audio.permissionRevokedPhoneModeIcon");
                        bm.put(false, "Audio.permissionRevokedPhoneModeIcon");
                    }                    
                    else
                    {
                        bm.put(true, "Audio.permissionGrantedPhoneModeIcon");
                        bm.put(false, "Audio.permissionGrantedPhoneModeIcon");                        
                    }

                }                
            }
            else
            {
                putStandardAudioMapping(bm);
            }
            
            permissionToValuesMap.put(Field.AUDIO, bm);
        }
    }

    /**
     * Adds the poll value table if it is absent, so calling this with true again keeps the
     * existing table, or removes it. It does not touch the stored activities or icons, so the
     * change shows on the next rebuild.
     */
    public void setShowingPoll(boolean showingPoll)
    {
        synchronized (adLock)
        {
            if (showingPoll)
            {
                if(!activityToValuesMap.containsKey(Field.POLL))
                {
                    Map<Object,String> m = new HashMap<Object,String>();
                    m.put('n', "Polling.noIcon");
                    m.put('y', "Polling.yesIcon");
                    m.put('a', "Polling.aIcon");
                    m.put('b', "Polling.bIcon");
                    m.put('c', "Polling.cIcon");
                    m.put('d', "Polling.dIcon");
                    m.put('e', "Polling.eIcon");
                    activityToValuesMap.put(Field.POLL, m);
                }
            }
            else
            {
                activityToValuesMap.remove(Field.POLL);
            }
        }
    }

    /**
     * Takes effect only at the next setParticipant or setRoom, because only
     * collectParticipantState reads it.
     */
    public void setSortedLogically(boolean sortedLogically)
    {
        this.sortedLogically = sortedLogically;
    }
    
    /**
     * Re-running setParticipant with the current participant rebuilds the display at once under
     * the new flag; with no participant it only clears.
     */
    public void setShowingAllPermissions(boolean showingAllPermissions)
    {
        this.showingAllPermissions = showingAllPermissions;
        setParticipant(participant);
    }

    /**
     * True when the participant's TelephonyActivityAnnotation is present and nonzero; the value
     * must be an Integer, or the cast throws ClassCastException.
     */
    private boolean isTeleconferenced(CRParticipant participant)
    {
        boolean teleconferenced = false;
        Object telActObj = participant.getAnnotationValue("TelephonyActivityAnnotation");
        if (telActObj != null)
        {
            int telephonyActivityVal = ((Integer) telActObj).intValue();
            teleconferenced = (telephonyActivityVal != 0);
         }
        return teleconferenced;
    }

    /**
     * Set this component up to display the current audio, video, and chat
     * modes for the specified participant.
     *
     * @param participant the participant for whom to display information
     */
    public void setParticipant(CRParticipant participant)
    {
        // Set before the rebuild because updateAudioPermissionsIcons and isTeleconferenceMuted
        // read the field, not the argument.
        this.participant = participant;
        synchronized(adLock)
        {
            // Every map is cleared first, so a null participant leaves an empty display.
            fields.clear();
            activities.clear();
            lags.clear();
            permissions.clear();
            icons.clear();
            
            if (participant != null)
            {
                // The AUDIO table must match the participant before permissions are collected,
                // because determinePermissionExceptions checks values against it and getKey later
                // reads keys from it.
                updateAudioPermissionsIcons();
                collectParticipantState(participant);
                // Icons are inserted in fields order, which sets their display order.
                for(Field f : fields)
                {
                    updateIcon(f);
                }
            }
        }

        // repaint is overridden to rebuild the labels immediately.
        revalidate();
        repaint();
    }

    /**
     * Merges every participant of the room into the same maps: fields are unioned, and for a slot
     * set by several participants the last one visited wins. The current participant and the AUDIO
     * table are left unchanged.
     */
    public void setRoom(CRRoom room)
    {
        synchronized(adLock)
        {
            fields.clear();
            activities.clear();
            lags.clear();  
            permissions.clear();
            icons.clear();
            
            if(room != null)
            {
                Iterator<CRParticipant> itr = room.getParticipantIterator();
                while(itr.hasNext())
                {
                    CRParticipant p = itr.next();
                    collectParticipantState(p);
                }
                for(Field f : fields)
                {
                    updateIcon(f);
                }
            }
        }
        
        revalidate();
        repaint();
    }

    /**
     * If the given annotation is for an activity, true is returned and the
     * activity information is processed.
     *
     * @param annotation
     */
    private boolean handleActivityNameMap(CRAnnotation annotation)
    {
        synchronized(adLock)
        {
            String name = annotation.getName();
            if (activityNameMap.containsKey(name))
            {
                Field f = activityNameMap.get(name);
                if (activityToValuesMap.containsKey(f))
                {
                    Object value = annotation.getValue();
                    if (activityToValuesMap.get(f).containsKey(value))
                    {
                        activities.put(f, value);
                        if (!fields.contains(f))
                        {
                            fields.add(f);
                        }
                    }
                }
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * If the given annotation is for a lag state, true is returned and the
     * lag information is processed.
     *
     * @param annotation
     */
    private boolean handleLagNameMap(CRAnnotation annotation)
    {
        synchronized(adLock)
        {
            String name = annotation.getName();
            if (lagNameMap.containsKey(name))
            {
                Field f = lagNameMap.get(name);
                if (lagToValuesMap.containsKey(f))
                {
                    Object value = annotation.getValue();
                    if (lagToValuesMap.get(f).containsKey(value))
                    {
                        lags.put(f, value);
                        if (!fields.contains(f))
                        {
                            fields.add(f);
                        }
                    }
                }
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * Collects annotations first, then participant-scoped permissions, so fields found through
     * annotations come before fields found only through permissions.
     */
    private void collectParticipantState(CRParticipant participant)
    {
        synchronized(adLock)
        {
            Iterator<CRAnnotation> itr = participant.getAnnotationIterator();
            while (itr.hasNext())
            {
                CRAnnotation annotation = itr.next();
                // Activity and lag names are disjoint, so each annotation reaches at most one
                // table.
                if (!handleActivityNameMap(annotation))
                {
                    handleLagNameMap(annotation);
                }
            }
    
            boolean inTelephonyMode = isTeleconferenced(participant);
            short participantID = participant.getID();
            CRSession sess = participant.getSession();
            List<String> names = sess.getPermissionNames(CRPermissionScope.PARTICIPANT);
            
            // The comparator returns MAX_VALUE for unranked names and Collections.sort is stable,
            // so CaptionPermission and unknown names keep their relative order after the six
            // ranked ones.
            if (sortedLogically)
            {
                Collections.sort(names, permissionComparator);
            }
            
            for(String name : names)
            {
                determinePermissionExceptions(participant, participantID, sess, name, inTelephonyMode);
            }
        }
    }

    /**
     * Decides whether one permission gets an icon. With showingAllPermissions every mapped
     * permission except CaptionPermission is shown. Otherwise a permission is shown when its value
     * has a key and either differs from the default or is AudioPermission in phone mode. A shown
     * permission is then hidden for a chair whose permission is granted and supports a global
     * setting, unless showAll or phone mode applies. Example: Chat with default true and value
     * false for a non-chair stores CHAT=false, giving Chat.permissionRevokedIcon.
     */
    private void determinePermissionExceptions(CRParticipant participant,
            short participantID, CRSession sess, String name, boolean inTelMode)
    {
        synchronized(adLock)
        {
            if (permissionNameMap.containsKey(name))
            {
                Field f = permissionNameMap.get(name);
                if (permissionToValuesMap.containsKey(f))
                {
                    CRPermission perm = sess.getPermission(name, participantID);
                    if (perm != null)
                    {
                        boolean value = perm.getValue();
                        boolean globalPermissionSupported = perm.globalPermissionSupported();
                        boolean relevantToTelephony = inTelMode && name.equals("AudioPermission");

                        if( (showingAllPermissions && (!perm.getName().equals("CaptionPermission")))
                                || (permissionToValuesMap.get(f).containsKey(value)
                                && ((value != perm.getDefault())
                                || relevantToTelephony) ) )
                        {
                            if( (showingAllPermissions && (!perm.getName().equals("CaptionPermission")))
                                    || !participant.isChair()
                                    || !value
                                    || !globalPermissionSupported
                                    || relevantToTelephony)
                            {
                                permissions.put(f, value);
                                if (!fields.contains(f))
                                {
                                    fields.add(f);
                                }
                            }
                            else //is chair, granted, and global
                            {
                                // Drops the permission, and drops the slot only when no activity
                                // or lag still needs it; under setRoom this can drop a slot that
                                // an earlier participant's permission added.
                                permissions.remove(f);
                                if(!activities.containsKey(f) && !lags.containsKey(f))
                                {
                                    fields.remove(f);
                                }                                
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * A bridge is recognised only by the participant name prefix.
     */
    private boolean isBridge(CRParticipant part)
    {
        return part.getName().startsWith("Teleconference#");
    }
    
    /**
     * Scans the session's participants, stops at the first bridge, and reports muted only when
     * that bridge's AudioPermission is false; with no bridge it returns false.
     */
    private boolean isTeleconferenceMuted()
    {
        if (participant == null)
        {
            return false;
        }
        
        CRSession sess = participant.getSession();

        boolean foundTeleconf = false;
        boolean audioPermitted = true;

        Iterator<CRParticipant> partItr = sess.getParticipantIterator();
        
        while(partItr.hasNext() && !foundTeleconf)
        {
            CRParticipant p = partItr.next();
            if (isBridge(p))
            {
                foundTeleconf = true;
                audioPermitted = sess.getPermissionValue("AudioPermission", p.getID());
            }
        }

        return (foundTeleconf && !audioPermitted);
    }

    /**
     * If the given annotation affects the current participant, update that
     * activity's part of the displayed state.
     *
     * @param annotation the annotation
     */
    public void update(CRAnnotation annotation)
    {
        if (participant == null ||
            annotation.getID() != participant.getID())
        {
            return;
        }

        Field f = null;
        
        synchronized(adLock)
        {
            CRSession sess = participant.getSession();
            CRParticipant annotParticipant = sess.getParticipantById(annotation.getID());
            boolean annotIsTelephony = annotation.getName().equals("TelephonyActivityAnnotation");
            boolean annotIsForBridge;
            
            if (annotParticipant == null)
            {
                annotIsForBridge = false;
            }
            else
            {
                annotIsForBridge = isBridge(annotParticipant);
            }
            
            // When the displayed participant is a bridge, its telephony change switches the AUDIO
            // table between bridge and standard icons.
            if (annotIsTelephony && annotIsForBridge)
            {
                updateAudioPermissionsIcons();
            }
            
            // Any telephony change re-evaluates the participant's audio permission; passing true
            // as defaultChanged gets past that method's early return.
            if (annotIsTelephony)
            {
                CRPermission audioPerm = participant.getSession().getPermission("AudioPermission", annotation.getID());
                if (audioPerm != null)
                {
                    update(audioPerm, true);
                }
            }
            
            String name = annotation.getName();        
            if (activityNameMap.containsKey(name))
            {
                f = activityNameMap.get(name);
                boolean interested = false;
                if (activityToValuesMap.containsKey(f))
                {
                    Object value = annotation.getValue();
                    if (activityToValuesMap.get(f).containsKey(value))
                    {
                        interested = true;
                        activities.put(f, value);
                        if (!fields.contains(f))
                        {
                            fields.add(f);
                        }
                    }
                }
                if (!interested)
                {
                    activities.remove(f);
                    if(!lags.containsKey(f) && !permissions.containsKey(f))
                    {
                        fields.remove(f);
                    }                    
                }
            }
            else if (lagNameMap.containsKey(name))
            {
                f = lagNameMap.get(name);
                boolean interested = false;
                if (lagToValuesMap.containsKey(f))
                {
                    Object value = annotation.getValue();
                    if (lagToValuesMap.get(f).containsKey(value))
                    {
                        interested = true;
                        lags.put(f, value);
                        if (!fields.contains(f))
                        {
                            fields.add(f);
                        }
                    }
                }
                if (!interested)
                {
                    lags.remove(f);
                    if(!activities.containsKey(f) && !permissions.containsKey(f))
                    {
                        fields.remove(f);
                    }
                }
            }
    
            // Debug trace of which slot changed; f stays null for names in neither table.
            if (SwingDebug.ACTIVITY.show())
            {
                info("update", "field " + f);
            }
    
            // Refreshes only the changed slot; if it no longer has a key, updateIcon removes its
            // icon.
            if (f != null)
            {
                updateIcon(f);
            }
        }

        revalidate();
        repaint();
    }

    /**
     * Full rebuild for the given participant without reassigning it or rebuilding the AUDIO table;
     * locking happens inside collectParticipantState and updateIcon.
     */
    private void refreshParticipantIcons(CRParticipant participant)
    {
        fields.clear();
        activities.clear();
        lags.clear();
        permissions.clear();
        icons.clear();
        
        collectParticipantState(participant);
        for(Field f : fields)
        {
            updateIcon(f);
        }

        revalidate();
        repaint();
    }

    /**
     * Re-evaluates one permission for the displayed participant. An audio change on the bridge
     * while the participant is on the phone triggers a full rebuild, since the phone-mode icon
     * depends on the bridge. Changes that concern neither the participant nor the bridge are
     * skipped unless the default changed. The shown value is always re-read for the displayed
     * participant, while the default compared against comes from the passed permission. Example: a
     * default change on another participant's ChatPermission re-checks this participant's chat
     * value against that new default.
     */
    public void update(CRPermission permission, boolean defaultChanged)
    {
        if (participant == null)
        {
            return;
        }

        boolean permIsAudio = permission.getName().equals("AudioPermission");
        boolean permIsForParticipant = (permission.getID() == participant.getID());
        CRSession sess = participant.getSession();
        CRParticipant permParticipant = sess.getParticipantById(permission.getID());
        boolean permIsForBridge = permParticipant != null && isBridge(permParticipant);
        
        if(permIsAudio && (permIsForParticipant || permIsForBridge))
        {
            boolean teleconfMode = isTeleconferenced(participant);
            
            if (teleconfMode && permIsForBridge)
            {
                refreshParticipantIcons(participant);
            }
        }
        
        if (!permIsForBridge &&
            !defaultChanged &&
            !permIsForParticipant)
            {
                return;
            }

        synchronized(adLock)
        {
            updateAudioPermissionsIcons();
        
            Field f = null;
        
            String name = permission.getName();
            if (permissionNameMap.containsKey(name))
            {
                f = permissionNameMap.get(name);
                boolean interested = false;
                if (permissionToValuesMap.containsKey(f)
                        && sess.getPermission(name, participant.getID()) != null)
                {
                    CRPermission perm = sess.getPermission(name, participant.getID());
                    boolean value = perm.getValue();
                    boolean globalPermissionSupported = perm.globalPermissionSupported();
                    boolean inTelephonyMode = isTeleconferenced(participant);
                    boolean relevantToTelephony = inTelephonyMode && name.equals("AudioPermission");
                    boolean showAll = showingAllPermissions && !name.equals("CaptionPermission");
                    if (showAll || (permissionToValuesMap.get(f).containsKey(value)
                            && ((value != permission.getDefault())
                            || relevantToTelephony)))
                        {
                            permissions.put(f, value);
                            // The value is stored before the chair check; if the check fails,
                            // interested stays false and the entry is removed below, matching the
                            // hide rule in determinePermissionExceptions.
                            if(showAll || !participant.isChair()
                                    || !value
                                    || !globalPermissionSupported
                                    || (relevantToTelephony))
                            {
                                interested = true;
                                if (!fields.contains(f))
                                {
                                    fields.add(f);
                                }
                            }
                        }
                }
                // Covers an unmapped value, a missing permission and the chair case alike.
                if (!interested)
                {
                    permissions.remove(f);
                    if(!activities.containsKey(f) && !lags.containsKey(f))
                    {
                        fields.remove(f);
                    }
                }
    
            }
    
            if (SwingDebug.ACTIVITY.show())
            {
                info("update", "field " + f);
            }
    
            if (f != null)
            {
                updateIcon(f);
            }
        }

        revalidate();
        repaint();
    }

    /**
     * Resolves the slot's key and icon; when UIManager has no icon for the key, or there is no
     * key, the slot's icon is removed. The panel's label entry is only dropped from its map here;
     * the label itself disappears when paintComponent rebuilds all labels from icons.
     */
    private void updateIcon(Field field)
    {
        synchronized(adLock)
        {
            String key = getKey(field);
            boolean displayed = false;
            if (key != null)
            {
                Icon ic = UIManager.getIcon(key);
                if (ic != null)
                {
                    displayed = true;
                    icons.put(field, ic);
                }
            }
    
            if (SwingDebug.ACTIVITY.show())
            {
                info("updateIcon", "update " + field + " " + displayed + " " +
                        key);
            }
    
            if (!displayed)
            {
                Icon ic = icons.remove(field);
                if (ic != null)
                {
                    panel.remove(key);
                }
            }
        }
    }

    /**
     * Lag wins over activity, which wins over permission. Example: AUDIO with lag 2 and activity 1
     * gives Audio.highLagIcon. Returns null when the slot has no value in any map.
     */
    private String getKey(Field field)
    {
        String key = null;
        
        synchronized(adLock)
        {
            if (lags.containsKey(field))
            {
                Object value = lags.get(field);
                key = lagToValuesMap.get(field).get(value);
            }
            else if (activities.containsKey(field))
            {
                Object value = activities.get(field);
                key = activityToValuesMap.get(field).get(value);
            }
            else if (permissions.containsKey(field))
            {
                Boolean value = permissions.get(field);
                key = permissionToValuesMap.get(field).get(value);
            }
        }

        return key;
    }

    /**
     * The icon row cannot shrink below its natural size.
     */
    @Override
    public Dimension getMinimumSize()
    {
        return getPreferredSize();
    }

    /**
     * Width is insets plus LEFT_GAP, one ICON_SIZE per icon and 3 pixels between icons; height is
     * insets plus one icon. Example: 3 icons and zero insets give 6 + 42 + 6 = 54 by 14; no icons
     * gives just the insets.
     */
    @Override
    public Dimension getPreferredSize()
    {
        Insets ins = getInsets();
        Dimension ps = new Dimension(ins.left + ins.right,
                ins.top + ins.bottom + ICON_SIZE);

        int n = icons.size();
        if (n != 0)
        {
            ps.width += LEFT_GAP + n * ICON_SIZE + Math.max(n - 1, 0) * 3;
        }

        return ps;
    }

    /**
     * Holds the icon labels in a GridBagLayout, indexed by icon key so that one key maps to one
     * label; its own lock guards that index.
     */
    private class ActivityPanel extends JPanel
    {
        private Map<String,JLabel> iconLabelMap = new HashMap<String,JLabel>();
        private GridBagConstraints c = new GridBagConstraints();
        private Object lock = new Object();

        public ActivityPanel()
        {
            super(new GridBagLayout());
            // Three pixels of internal horizontal padding for every label added with these shared
            // constraints.
            c.ipadx = 3;
        }

        /**
         * Returns the existing label when the key is already present, without changing its icon;
         * otherwise creates, indexes and adds a new one.
         */
        public JLabel add(String key, Icon icon)
        {
            JLabel label = null;
            
            synchronized(lock)
            {
                label = get(key);
                
                if(label != null)
                {
                    return label;
                }
                
                label = new JLabel(icon);
                iconLabelMap.put(key, label);
                add(label, c);
            }

            return label;
        }
        
        public JLabel get(String key)
        {
            JLabel label = null;
            
            synchronized(lock)
            {
                label = iconLabelMap.get(key);
            }
            
            return label;
        }

        /**
         * Removes only the index entry; the JLabel stays in the panel until removeAll.
         */
        public JLabel remove(String key)
        {
            JLabel label = null;
            
            synchronized(lock)
            {
                label = iconLabelMap.remove(key);
            }
            
            return label;
        }

        /**
         * Returns the HashMap's live values view, so later adds and removals show through it.
         */
        public Collection<JLabel> getActivityLabels()
        {
            Collection<JLabel> collection= null;
            
            synchronized(lock)
            {
                collection = iconLabelMap.values();
            }
            
            return collection;
        }

        /**
         * Clears the index together with the components so the next add creates fresh labels.
         */
        @Override
        public void removeAll()
        {
            super.removeAll();
    
            synchronized(lock)
            {
                iconLabelMap.clear();
            }
        }
    }
    
    /**
     * Copies the panel's current labels in component order; unlike the panel's view, this list
     * does not change afterwards.
     */
    public Collection<JLabel> getActivityLabels()
    {
        List<JLabel> list = new ArrayList<JLabel>();
        
        for(Component comp : panel.getComponents())
        {
            if (comp instanceof JLabel)
            {
                list.add((JLabel)comp);
            }
        }
        
        return list;
    }

    /**
     * paintComponent never uses its Graphics argument, so a null from getGraphics does not matter
     * here.
     */
    @Override
    public void repaint()
    {
        // The labels are rebuilt at once: a list renderer reads them before this component paints.
        paintComponent(getGraphics());
    }

    /**
     * Builds labels instead of drawing: the panel is emptied, then one label per stored icon is
     * added. Each label is placed in a 17-pixel cell stepping right from LEFT_GAP: x = 6, 23, 40
     * and so on.
     */
    @Override
    protected void paintComponent(Graphics g)
    {
        Insets ins = getInsets();
        ins.left = LEFT_GAP;
        int x = LEFT_GAP;
        int y = ins.top;
        final int wh = ICON_SIZE + 3;

        panel.removeAll();
        panel.setSize(getPreferredSize());
        panel.setBackground(getBackground());

        // Iterates over a copy so a concurrent update cannot change the map during the loop.
        for (Map.Entry<Field,Icon> entry : iconsSnapshot().entrySet())
        {
            Field field = entry.getKey();
            Icon icon = entry.getValue();
            // The key is recomputed here and serves both as the tooltip lookup key and as the
            // label's index key.
            String key = getKey(field);
            String toolTip = null;

            // A failed lookup leaves the tooltip null instead of aborting the rebuild.
            try
            {
                toolTip = i18n.getStringLegacy(key);
            }
            catch (Exception error)
            {
                // ignore
            }

            JLabel iconLabel = panel.add(key, icon);
            iconLabel.setToolTipText(toolTip);
            iconLabel.setBackground(getBackground());
            iconLabel.setBounds(x, y, wh, wh);

            x += 17;
        }

        panel.revalidate();
        panel.repaint();
    }

    /**
     * Copied under adLock so the caller can iterate without holding the lock; the copy keeps
     * insertion order.
     */
    private Map<Field,Icon> iconsSnapshot()
    {
        synchronized (adLock)
        {
            return new LinkedHashMap<Field,Icon>(icons);
        }
    }

    /**
     * Prefixes the log line with name=id of the displayed participant, or N/A when none is set.
     */
    private void info(String method, String msg)
    {
        String id = (participant != null ? participant.getName() + "=" +
                participant.getID() : "N/A");
        LogSupport.message(this, method, "[" + id + "] " + msg);
    }

    /*-------------------------------------------------[ Accessibility ]---*/

    /**
     * Returns the accessible context for this composite. The accessible
     * context is a container for the accessible state, properties of an
     * accessible component.
     *
     * @return the accessible context
     */
    @Override
    public AccessibleContext getAccessibleContext()
    {
        // Created once on first request and cached in JComponent's accessibleContext field.
        if (accessibleContext == null)
        {
            accessibleContext = new AccessibleActivityDisplay();
        }
        return accessibleContext;
    }

    protected class AccessibleActivityDisplay extends AccessibleJComponent
    {
        protected AccessibleActivityDisplay()
        {
            super();
        }
        
        @Override
        public AccessibleRole getAccessibleRole()
        {
            return AccessibleRole.SWING_COMPONENT;
        }
    } // class AccessibleActivityDisplay
    
    /**
     * Ranks the six known permission names 0 to 5; CaptionPermission and any other name rank
     * MAX_VALUE and compare equal to each other.
     */
    private static class PermissionComparator
        implements Comparator<String>
    {
        private Map<String, Integer> sortValues = new HashMap<String, Integer>();
        
        public PermissionComparator()
        {
            sortValues.put("AudioPermission", 0);
            sortValues.put("VideoPermission", 1);
            sortValues.put("ChatPermission", 2);
            sortValues.put("WhiteBoardPermission", 3);
            sortValues.put("AppSharePermission", 4);
            sortValues.put("WebTourPermission", 5);
        }

        public int compare(String permission1, String permission2)
        {
            int v1 = Integer.MAX_VALUE;
            if (sortValues.containsKey(permission1))
            {
                v1 = sortValues.get(permission1);
            }
            int v2 = Integer.MAX_VALUE;
            if (sortValues.containsKey(permission2))
            {
                v2 = sortValues.get(permission2);
            }
            // Explicit comparison rather than subtraction, which could overflow with MAX_VALUE;
            // for example, VideoPermission against CaptionPermission compares 1 with MAX_VALUE and
            // returns -1.
            if (v1 < v2)
            {
                return -1;
            }
            else if (v1 > v2)
            {
                return 1;
            }
            else
            {
                return 0;
            }
        }
    }
}

/*
 * Keeps one permission BooleanFeature in step with the session's per-participant permission values
 * and with the current participant selection. User toggles reach metaDataChanged and are written
 * to the session for each selected client. Server permission changes, selection changes and, when
 * bridges are supported, telephony audio mode changes all lead to updateFeatures, which recomputes
 * the feature's enabled, published and value state. A thread-local flag records which side started
 * the current event, so a write made by one handler is not fed back through the other. After
 * construction, initImps must run before supportsBridge, because the audio mode listener is only
 * added once telephonyAPI is set.
 */
package com.dormelio.groupware.module;

import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.MetaDataListener;
import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.CRPermission;
import com.dormelio.framework.session.CRSession;
import com.dormelio.framework.session.listener.CRPermissionChangeListener;
import com.dormelio.framework.session.listener.event.CRPermissionChangeEvent;
import com.dormelio.groupware.imps.ParticipantSelectionListener;
import com.dormelio.groupware.imps.ParticipantSelectorAPI;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.log.LogSupport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class PermissionMetaDataListener implements MetaDataListener, ParticipantSelectionListener,
        CRPermissionChangeListener
{
    // safeguards against loops of CRPermissionChangeEvent and MetaDataEvent
    private ThreadLocal<Boolean> remoteEventThreadLocal = new ThreadLocal<Boolean>();

    // The name of the permission this listener is associated with.
    private String permissionName;

    // The ParticipantSeletorAPI to use
    private ParticipantSelectorAPI selector;

    // The TelephonyAPI to use
    private TelephonyAPI telephonyAPI;

    // The CRSession to use
    private CRSession session;

    // The permssion feature
    private BooleanFeature booleanFeature;

    // The broker to use for permission state
    private FeatureBroker broker;

    /**
     * When false and any selected participant is a bridge, updateFeatures unpublishes the feature.
     */
    private Boolean supportsBridge = false;

    public void initFeatureBroker(final FeatureBroker broker)
    {
        this.broker = broker;
    }

    /**
     * The audio mode listener is added only when this is true and telephonyAPI was already found
     * by initImps; a second call with true registers a second listener.
     */
    public void supportsBridge(boolean suppports)
    {
        this.supportsBridge = suppports;
        if ((telephonyAPI != null) && supportsBridge)
        {
            telephonyAPI.addPropertyChangeListener("TelephonyAPI.audioMode", new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent evt)
                {
                    updateFeatures();
                }
            });
        }
    }

    /**
     * With null imps, or no matching APIs, selector and telephonyAPI stay null, so the selection
     * reads as empty and the feature is never enabled.
     */
    public void initImps(Imps imps)
    {
        if (imps != null)
        {
            selector =
                    imps.findBest(ParticipantSelectorAPI.class);

            if (selector != null)
            {
                selector.addSelectionListener(this);
            }

            telephonyAPI = imps.findBest(TelephonyAPI.class);
        }

    }

    /**
     * Both this permission and ChairPermission are watched, because chair status gates enabling
     * and publishing in updateFeatures.
     */
    public void initSession(CRSession session)
    {
        this.session = session;

        if (session != null)
        {
            session.addPermissionChangeListener(permissionName, this);
            session.addPermissionChangeListener("ChairPermission", this);
        }

    }

    /**
     * Registering here lets user changes to the feature's value reach metaDataChanged.
     */
    public PermissionMetaDataListener(String permissionName, BooleanFeature booleanFeature)
    {
        this.permissionName = permissionName;
        this.booleanFeature = booleanFeature;
        if (booleanFeature != null)
        {
            booleanFeature.addValueChangeListener(this);
        }

    }

    /**
     * Handler for changes made by user
     */
    public void metaDataChanged(MetaDataEvent event)
    {
        Boolean isRemoteEvent = remoteEventThreadLocal.get();
        if (PermissionFeatureDebug.TRACE.show())
        {
            LogSupport.message(this, "metaDataChanged", "isRemoteEvent = " + isRemoteEvent);
        }
        // A true flag means this value change was made by updateFeatures while applying a server
        // event, so it is not sent back to the session.
        if ((isRemoteEvent != null) && isRemoteEvent)
        {
            remoteEventThreadLocal.remove();
            return;
        }
        // Marking the thread false lets onPermissionValueChange drop the permission events that
        // the writes below trigger.
        remoteEventThreadLocal.set(false);
        Object source = event.getSource();
        // Unboxing assumes the event carries non-null Boolean values.
        boolean oldValue = (Boolean) event.getOldValue();
        boolean newValue = (Boolean) event.getNewValue();
        if (PermissionFeatureDebug.TRACE.show())
        {
            LogSupport.message(this, "metaDataChanged",
                               "oldValue:" + oldValue + " newValue:" +
                               newValue + " source = " + source);
        }
        ClientInfo[] clients = getSelectedClients();
        if (clients != null)
        {
            for (ClientInfo ci : clients)
            {
                CRPermission p = session.getPermission(permissionName, ci.getAddress());
                if (p != null)
                {
                    // Only differing values are written; for example, with two clients selected
                    // and newValue true, a client already at true is skipped and only the other is
                    // set.
                    if (newValue != p.getValue())
                    {
                        if (PermissionFeatureDebug.TRACE.show())
                        {
                            LogSupport.message(this, "metaDataChanged",
                                               "newValue:" + newValue + ", " +
                                               "permisson: " + p.getID() + " " + p.getValue() + " " + p.getDefault());
                        }
                        session.setPermissionValue(permissionName, ci.getAddress(), newValue);
                    }

                }
            }
        }
        remoteEventThreadLocal.remove();
    }

    /**
     * Handle change in participant selector state...
     */
    public void participantSelectionChanged()
    {
         updateFeatures();
    }

    private ClientInfo[] getSelectedClients()
    {
        // Without a selector the list is empty, giving a zero-length array rather than null.
        List<ClientInfo> selectedClients = selector != null ?
                selector.getSelectedClients() : new ArrayList<ClientInfo>();
        ClientInfo[] info = new ClientInfo[selectedClients.size()];
        return selectedClients.toArray(info);
    }

    private boolean isTeleconferee()
    {
        boolean isTeleconferee = false;
        List<CRParticipant> participantList = selector != null ?
                selector.getSelectedParticipants() : new ArrayList<CRParticipant>();
        CRParticipant  selected[] = participantList.toArray(new CRParticipant[participantList.size()]);
        if (telephonyAPI != null)
        {
            // The loop stops at the first selected participant that matches.
            for (int i = 0; ! isTeleconferee && (i < selected.length); i++)
            {
                // audio mode 2 marks a participant on the teleconference
                isTeleconferee = (telephonyAPI.getAudioMode(selected[i].getID()) ==  2);
            }
        }
        return isTeleconferee;
    }

    private boolean hasABridge()
    {
        boolean hasABridge = false;
        List<CRParticipant> participantList = selector != null ?
                selector.getSelectedParticipants() : new ArrayList<CRParticipant>();
        CRParticipant  selected[] = participantList.toArray(new CRParticipant[participantList.size()]);
        if (telephonyAPI != null)
        {
            for (int i = 0; ! hasABridge && (i < selected.length); i++)
            {
                hasABridge = (telephonyAPI.isBridge(selected[i].getID()));
            }
        }
        return hasABridge;
    }

    /**
     * Update all Features based on Chair status and participant selection
     */

    private synchronized void updateFeatures()
    {
        if (PermissionFeatureDebug.TRACE.show())
        {
            LogSupport.message(this, "updateFeatures", "updating " + booleanFeature);
        }
        if (booleanFeature == null)
        {
            return;
        }

        // Chair status is false when there is no session or no local participant.
        boolean isChair = (session != null) && (session.getMe() != null) ?
                session.getMe().isChair() : false;

        CRPermission permission = null;
        Boolean hasPermission = null;
        boolean isEnabled = false;
        ClientInfo[] clients = getSelectedClients();
        // The feature is enabled only for exactly one selected client; with none or several,
        // hasPermission stays null and the value is left unchanged.
        if ((clients != null) && (clients.length == 1))
        {
            isEnabled = true;

            permission = session.getPermission(permissionName, clients[0].getAddress());
            if (permission != null)
            {
                hasPermission = permission.getValue();
            }
        }

        if (PermissionFeatureDebug.TRACE.show())
        {
            LogSupport.message(this, "updateFeatures",
                               "[" + permissionName + "] " +
                               "isChair = " + isChair  +
                               " isEnabled = " + isEnabled +
                               " hasPermission = " + hasPermission);
        }



        // The audio permission stays disabled while any selected participant is on the
        // teleconference.
        boolean disableAudio = permissionName.equals("AudioPermission") && isTeleconferee();
        booleanFeature.setEnabled(isChair && isEnabled && !disableAudio);

        final boolean hasBridge = hasABridge();
        // For example, with supportsBridge false and one selected bridge, the feature is
        // unpublished even for the chair.
        final boolean problemWithBridge = (!supportsBridge && hasBridge);
        broker.setFeaturePublished(booleanFeature, isChair  && !problemWithBridge);


        if (hasPermission != null)
        {
            // If this call notifies metaDataChanged on the same thread, the true flag set by
            // onPermissionValueChange makes that handler return without writing back.
            booleanFeature.setValue(hasPermission.booleanValue());

        }
    }

    /**
     * Change in permission from the server
     */
    public void onPermissionValueChange(CRPermissionChangeEvent event)
    {
        CRPermission permission = (CRPermission) event.getSource();
        final String key = permission.getName();
        Boolean isRemoteEvent = remoteEventThreadLocal.get();
        if (PermissionFeatureDebug.TRACE.show())
        {
            LogSupport.message(this, "onPermissionValueChange", "isRemoteEvent = " + isRemoteEvent);
        }
        // A false flag means this event echoes setPermissionValue from metaDataChanged on this
        // thread, so the feature is not updated from its own write.
        if ((isRemoteEvent != null) && !isRemoteEvent)
        {
            remoteEventThreadLocal.remove();
            return;
        }
        remoteEventThreadLocal.set(true);
        // Only the two names registered in initSession lead to an update.
        if ((key.equals("ChairPermission") || key.equals(permissionName)) )
        {
            updateFeatures();
        }
        remoteEventThreadLocal.remove();

    }

    /**
     * Changes to a permission's default value leave the feature untouched.
     */
    public void onPermissionDefaultChange(CRPermissionChangeEvent event)
    {
    }

}

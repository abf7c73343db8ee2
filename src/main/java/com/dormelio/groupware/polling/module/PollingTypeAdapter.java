/*
 * Base class for a concrete polling type that keeps its features in step with the polling state of
 * this client's group. setup first lets the subclass build its features, then attaches listeners
 * for the group pollingMode and pollingLocked properties, for client pollingValue changes and for
 * group membership. cleanup removes those listeners before the subclass tears its features down.
 * Mode changes and moves to another group clear the local response and refresh the feature, lock
 * changes go to lockFeature, and a blanked own response triggers clearResponse.
 */
package com.dormelio.groupware.polling.module;

import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.session.CRSession;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientGroupEvent;
import com.dormelio.jinx.ClientGroupListener;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.I18n;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;

import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;

public abstract class PollingTypeAdapter implements PollingType
{
    
    protected I18n i18n = I18n.create(this);
    protected Logger log = null;
    protected PollingUtils utils = null;
    protected PollingModel model = null;
    protected ClientProvider clientProvider = null;
    protected FeatureBroker broker = null;
    protected CRSession session = null;
    private PropertyChangeListener modeChangeListener = null;
    private PropertyChangeListener lockedChangeListener = null;
    private PropertyChangeListener responseChangeListener = null;
    private ClientGroupListener clientGroupListener = null;

    @Inject
    public void initLogger(Logger l)
    {
        log = l;
    }

    @Inject
    public void initFeatureBroker(FeatureBroker fb)
    {
        broker = fb;
    }

    @Inject
    public void initClientProvider(ClientProvider cp)
    {
        clientProvider = cp;
    }

    @Inject
    public void initModel(PollingModel theModel)
    {
        model = theModel;
    }
    @Inject
    public void initPollingUtils(PollingUtils u)
    {
        utils = u;
    }

    @Inject
    public void initCRSession(CRSession s)
    {
        session = s;
    }

    /**
     * Called by setup before any listener is attached, so the features exist when the first event
     * arrives.
     */
    public abstract void setupFeatures();

    /**
     * Called last by cleanup, after the listeners have been removed.
     */
    public abstract void cleanupFeatures();

    public abstract void clearResponse();

    public abstract void updateFeature();

    public abstract void lockFeature(Boolean locked);

    public abstract Image getImageFor(Character response);

    public abstract String getTextFor(Character response);

    /**
     * StatsModel uses these keys to prime each result with a zero count.
     */
    public abstract Map<Character, Image> getResponseOptions();

    @Override
    public void setup()
    {
        setupFeatures();
        registerModeListener();
        registerLockedListener();
        registerResponseListener();
        registerClientListener();
    }

    /* (non-Javadoc)
     * @see com.dormelio.groupware.polling.module.PollingType#cleanup()
     */
    @Override
    public void cleanup()
    {
        clientProvider.get().getClientList()
                .removeGroupPropertyChangeListener(modeChangeListener);
        clientProvider.get().getClientList()
        .removeGroupPropertyChangeListener(lockedChangeListener);
        clientProvider.get().getClientList()
        .removeClientPropertyChangeListener(responseChangeListener);
        clientProvider.get().removeClientGroupListener(clientGroupListener);
        cleanupFeatures();
    }

    private void registerModeListener()
    {
        modeChangeListener = new PropertyChangeListener()
        {

            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                handleModeChange(evt);
            }
        };

        clientProvider.get().getClientList()
                .addGroupPropertyChangeListener("pollingMode", modeChangeListener);
    }

    private void handleModeChange(PropertyChangeEvent evt)
    {
        // Ignores mode changes of other groups; isMyGroup also returns true when either argument
        // is null, so such events are handled as this client's own.
        if (utils.isMyGroup(clientProvider.get(), (ClientGroup) evt.getSource()))
        {
            Short mode = (Short) evt.getNewValue();
            // A removed or unset mode arrives as null and is treated as mode 0.
            mode = mode == null ? (short) 0 : mode.shortValue();
            
            model.setPollingMode(mode);

            // Clearing before updating means the refreshed feature never shows an answer given
            // under the previous mode.
            clearResponse();
            updateFeature();
        }
    }

    private void registerLockedListener()
    {
        lockedChangeListener = new PropertyChangeListener()
        {

            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                if (utils.isMyGroup(clientProvider.get(), (ClientGroup) evt.getSource()))
                {
                    // The new value is passed on unchanged, so lockFeature may receive null.
                    lockFeature((Boolean) evt.getNewValue());
                }
            }
        };

        clientProvider.get().getClientList()
                .addGroupPropertyChangeListener("pollingLocked", lockedChangeListener);
    }

    private void registerResponseListener()
    {
        responseChangeListener = new PropertyChangeListener()
        {

            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                handleClearResponseChange(evt);
            }
        };

        clientProvider.get().getClientList()
                .addClientPropertyChangeListener("pollingValue", responseChangeListener);
    }

    private void registerClientListener()
    {
        clientGroupListener = new ClientGroupListener()
        {

            @Override
            public void clientGroupRenamed(ClientGroupEvent event)
            {
            }

            @Override
            public void clientGroupDeleted(ClientGroupEvent event)
            {
            }

            @Override
            public void clientGroupCreated(ClientGroupEvent event)
            {
            }

            @Override
            public void clientGroupChanged(ClientGroupEvent event)
            {
                // Only moves of this client matter; matchToGroup copies the new group's mode,
                // visibility and lock into the model and blanks the model's response before the
                // feature is refreshed.
                if (event.getClient().isMe())
                {
                    utils.matchToGroup(event.getGroup());
                    handleClientGroupChange(event.getGroup());
                }
            }
        };

        clientProvider.get().addClientGroupListener(clientGroupListener);
    }

    private void handleClientGroupChange(ClientGroup grp)
    {
        clearResponse();
        updateFeature();
    }

    /**
     * Clears the local response when this client's own response was cleared.
     * @param evt
     */
    private void handleClearResponseChange(PropertyChangeEvent evt)
    {
        ClientList clients = clientProvider.get().getClientList();
        // Acts only when the changed property belongs to this client and the new value is null or
        // the blank character; setting a real answer does nothing here.
        if (clients.getPropertyOwner(evt.getSource()) == clients.getMyAddress()
                && ((Character)evt.getNewValue() == null || (Character) evt.getNewValue() == ' '))
        {
            clearResponse();
        }
    }

}

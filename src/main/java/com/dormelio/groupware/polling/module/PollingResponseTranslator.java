/*
 * Mirrors each participant's polling response into a session annotation named PollingAnnotation,
 * and blanks responses this client may not see. setup registers the annotation, creates the
 * refresh timer and attaches three listeners. A client pollingValue change updates that one
 * participant at once, while a group membership change or a group pollingVisible change schedules
 * a delayed refresh of every participant. Injection must happen before setup, and cleanup undoes
 * what setup attached. showResponse runs both on the listener's thread and on the timer's thread.
 */
package com.dormelio.groupware.polling.module;

import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.CRRoom;
import com.dormelio.framework.session.CRSession;
import com.dormelio.groupware.polling.PollingProtocol;
import com.dormelio.jinx.ClientGroupEvent;
import com.dormelio.jinx.ClientGroupListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class PollingResponseTranslator
{
    private Logger log = null;
    private CRSession session = null;
    private PropertyChangeListener responseChangeListener = null;
    private ClientProvider clientProvider = null;
    private PollingModel model = null;
    private PropertyChangeListener visibilityChangeListener = null;
    private PollingUtils utils = null;
    /**
     * Single background timer used to delay full refreshes; it is created in setup and cancelled
     * in cleanup.
     */
    private Timer refreshTimer = null;
    /**
     * The refresh waiting on refreshTimer, if any, kept so that a newer request can cancel it.
     */
    private TimerTask refreshTask = null;
    private ClientGroupListener groupChangeListener = null;

    @Inject
    public void initCRSession(CRSession crs)
    {
        session = crs;
    }

    @Inject
    public void initClientProvider(ClientProvider cp)
    {
        clientProvider = cp;
    }

    @Inject
    public void initLogger(Logger l)
    {
        log = l;
    }

    @Inject
    public void initPollingModel(PollingModel pm)
    {
        model = pm;
    }

    @Inject
    public void initPollingUtils(PollingUtils pu)
    {
        utils = pu;
    }

    public void setup()
    {
        // Registering before any listener is attached means the annotation exists when
        // showResponse first sets a value; the blank character is its default.
        session.registerAnnotation("PollingAnnotation", ' ');
        // Created before the listeners because the group and visibility handlers schedule work
        // onto it.
        refreshTimer = new Timer("pollRefreshTimer");
        responseChangeListener = new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                handleResponseChange(evt);
            }
        };

        clientProvider.get().getClientList().addClientPropertyChangeListener("pollingValue",
                responseChangeListener);
        setupGroupChangeListener();
        setupVisibilityChangeListener();
    }

    private void setupGroupChangeListener()
    {
        groupChangeListener = new ClientGroupListener()
        {
            @Override
            public void clientGroupCreated(ClientGroupEvent event)
            {
            }

            @Override
            public void clientGroupChanged(ClientGroupEvent event)
            {
                handleGroupChange();
            }

            @Override
            public void clientGroupDeleted(ClientGroupEvent event)
            {
            }

            @Override
            public void clientGroupRenamed(ClientGroupEvent event)
            {
            }
        };
        clientProvider.get().addClientGroupListener(groupChangeListener);
    }

    private void setupVisibilityChangeListener()
    {
        visibilityChangeListener = new PropertyChangeListener()
        {

            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                handlePollingVisibleChange(evt);
            }
        };

        try
        {
            // Visibility is a group property, so a change in any group triggers a full refresh;
            // showResponse then reads the flag of this client's own room.
            clientProvider.get().getClientList().addGroupPropertyChangeListener("pollingVisible",
                    visibilityChangeListener);
        }
        catch (Exception e)
        {
            // A failed registration aborts setup with an unchecked exception, after the response
            // and group listeners have already been attached.
            throw new RuntimeException("Unable to register a listener for the polling visibility state");
        }
    }

    private void handlePollingVisibleChange(PropertyChangeEvent evt)
    {
        refreshAnnotations();
    }

    private void handleResponseChange(PropertyChangeEvent evt)
    {
        // The event source is the ClientInfo whose pollingValue changed, and its address serves as
        // the participant ID in the session.
        ClientInfo info = (ClientInfo) evt.getSource();
        CRParticipant participant = session.getParticipantById(info.getAddress());
        showResponse(participant);
    }

    /**
     * Shows the participant's response as an annotation, or a blank one if the
     * response should not be visible to this client.
     */
    private void showResponse(CRParticipant participant)
    {
        // Starts blank, so every path that does not reach a permitted read publishes a blank
        // annotation, including a path that throws.
        Object value = ' ';
        try
        {
            // The chair sees every response, and anyone sees their own. Otherwise a response shows
            // only when this client's room has pollingVisible set and the participant is in that
            // same room; with a visible room 3 and the participant in room 5, the value stays
            // blank.
            if (isChair() || participant.isMe())
            {
                value = participant.getPropertyStore().getProperty("pollingValue", ' ');
            }
            else
            {
                CRRoom myRoom = session.getMe().getRoom();
                if (myRoom.getPropertyStore().getProperty("pollingVisible", false))
                {
                    // iff visible
                    if (myRoom.getID() == participant.getRoom().getID()) // iff same room
                    {
                        value = participant.getPropertyStore().getProperty("pollingValue", ' ');
                    }
                }
            }
        }
        catch (Exception e)
        {
            if (PollingProtocol.DEBUG.show())
            {
                log.error("Hit a problem (likely when getting the room info): " + e.getMessage());
            }
        }

        // Runs outside the try, so the annotation is always overwritten, which also clears a value
        // shown earlier once visibility is withdrawn.
        session.setAnnotationValue(participant, "PollingAnnotation", value);
    }

    private boolean isChair()
    {
        try
        {
            // Any failure, such as the local participant not being known yet, counts as not chair,
            // so the visibility rules apply instead.
            return session.isChair(session.getMe());
        }
        catch (Exception e)
        {
            // catch if there is any problem getting Me
            return false;
        }
    }

    public void cleanup()
    {
        try
        {
            session.deRegisterAnnotation("PollingAnnotation");
            clientProvider.get().getClientList().removeClientPropertyChangeListener("pollingValue",
                    responseChangeListener);
            clientProvider.get().removeClientGroupListener(groupChangeListener);
            clientProvider.get().getClientList().removeGroupPropertyChangeListener("pollingVisible",
                    visibilityChangeListener);
        }
        catch (Exception e)
        {
            if (PollingProtocol.DEBUG.show())
            {
                log.message("Exception thrown during cleanup, no action required");
            }
        }
        // Stopped outside the try, so the timer is cancelled even when one of the removals throws.
        if (refreshTimer != null)
        {
            refreshTimer.cancel();
            refreshTimer = null;
            refreshTask = null;
        }
    }

    private void handleGroupChange()
    {

        refreshAnnotations();
    }

    /**
     * Schedules a refresh of all participants' annotations, replacing any pending refresh.
     */
    private void refreshAnnotations()
    {
        // Cancelling the pending task coalesces bursts: several group or visibility events within
        // 100 ms yield a single pass over all participants.
        if (refreshTask != null)
        {
            refreshTask.cancel();
            refreshTask = null;
        }

        refreshTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // Runs on the timer thread, and each participant goes through the same visibility
                // rules as a single response change.
                Iterator<CRParticipant> participants = session.getParticipantIterator();
                while (participants.hasNext())
                {
                    showResponse(participants.next());
                }
            }
        };

        // Delay in milliseconds before the refresh runs.
        refreshTimer.schedule(refreshTask, 100);
    }

}

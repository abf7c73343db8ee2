/*
 * Holds this client's polling state (visibility, lock, mode and own response) and copies each
 * change to the shared client list. Visibility, lock and mode become properties of the client's
 * group, and the response becomes this client's pollingValue property. The clear methods reset
 * pollingValue on many clients through one change set. Each setter writes only when the value
 * really changes, so repeated calls send no duplicate property updates. The client provider and
 * logger come through injected setter methods and must be set before any method that writes or
 * logs.
 */
package com.dormelio.groupware.polling.module;

import com.dormelio.groupware.imps.ImageAcceptAPI;
import com.dormelio.groupware.polling.PollingProtocol;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.PropertyChangeSet;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;

import java.util.Iterator;

/**
 * Classroom polling state model.
 */
public class PollingModel
{
    private ClientProvider clientProvider;
    private Logger log;

    private boolean visible = false;
    private boolean locked = false;
    private short mode = 0;
    /**
     * ' ' means no response.
     */
    private char response = ' '; // your own response

    private boolean publishable = false;
    private boolean playing = false;

    @Inject
    public void initClientProvider(ClientProvider cp)
    {
        this.clientProvider = cp;
    }

    @Inject
    public void initLogger(Logger l)
    {
        this.log = l;
    }

    /* package-private */boolean isPollingVisible()
    {
        return this.visible;
    }

    /* package-private */void setPollingVisible(boolean visible)
    {
        // A NullPointerException from the group lookup is caught, so the local flag still changes
        // when no group is available; the property is written only on a change.
        if(this.visible != visible) {
            if(PollingProtocol.DEBUG.show()) {
                log.message("polling visibility change [" + this.visible + " -> " + visible + "]");
            }
            this.visible = visible;

            try {
                getMyGroup().setProperty("pollingVisible", visible);
            }
            catch(NullPointerException npe) { /* no group available */ }
        }
    }

    /* package-private */boolean isPollingLocked()
    {
        return locked;
    }

    /* package-private */void setPollingLock(boolean locked)
    {
        if(this.locked != locked) {
            if(PollingProtocol.DEBUG.show()) {
                log.message("polling locked change [" + this.locked + " -> " + locked + "]");
            }

            this.locked = locked;
            try {
                getMyGroup().setProperty("pollingLocked", locked);
            }
            catch(NullPointerException npe) { /* no group available */ }
        }
    }

    /* package-private */short getPollingMode()
    {
        return mode;
    }

    /* package-private */void setPollingMode(Short mode)
    {
        // Null is treated as mode 0, for which PollTypeFactory has no polling type.
        if(mode == null) {
            mode = (short) 0;
        }

        if(this.mode != mode.shortValue()) {
            if(PollingProtocol.DEBUG.show()) {
                log.message("polling mode change [" + this.mode + "->" + mode + "]");
            }
            this.mode = mode;

            try {
                getMyGroup().setProperty("pollingMode", mode.shortValue());
            }
            catch(NullPointerException npe) { /* no group available */ }
        }
    }

    /* package-private */void setPollResponse(char response)
    {
        if(this.response != response) {
            if(PollingProtocol.DEBUG.show()) {
                log.message("polling response change [" + this.response + " -> " + response + "]");
            }
            this.response = response;

            // The response is published as this client's own pollingValue property rather than on
            // the group.
            getClients().getMyClient().setProperty("pollingValue",
                    response);
        }
    }

    /* package-private */char getPollResponse()
    {
        return response;
    }

    /* package-private */void setPlayingStatus(boolean playing)
    {
        this.playing = playing;
    }

    /* package-private */boolean isPlaying()
    {
        return this.playing;
    }

    /* package-private */void clearPollingAnswerForClient(ClientInfo ci, boolean chair) {
        // Only a chair clears an answer, and other callers return with nothing changed. When the
        // target is this client the local copy is cleared too, so getPollResponse agrees with the
        // property.
        if(!chair) {
            return;
        }

        if (ci.isMe()) {
            response = ' ';
        }

        ci.setProperty("pollingValue", ' ');
    }

    /* package-private */void clearPollingAnswersForGroup(ClientGroup cg, boolean isChair)
    {
        // Same rules as clearAllPollAnswers, applied only to the group's members.
        clearPollingAnswersForClientInfoIterator(cg.iterator(), isChair);
    }

    /* package-private */void clearAllPollAnswers(boolean isChair)
    {
        clearPollingAnswersForClientInfoIterator(getClients().iterator(), isChair);
    }

    // -----------------------------
    // -- private methods
    // -----------------------------

    private void clearPollingAnswersForClientInfoIterator(Iterator<ClientInfo> i, boolean isChair)
    {
        if(!isChair) {
            return;
        }

        // The own response is reset even when this client is not among the clients iterated.
        response = ' ';
        // All writes go into one change set, and commit sends them together instead of one update
        // per client.
        PropertyChangeSet changeSet = getClients().getConnection().getPropertyChangeSet();
        while(i.hasNext()) {
            ClientInfo ci = i.next();
            ci.setProperty(changeSet, "pollingValue",
                    ' ');
        }
        changeSet.commit();
    }

    private ClientGroup getMyGroup()
    {
        return getClients().getMyGroup();
    }

    private ClientList getClients()
    {
        // The provider is asked again on each call; no list is cached.
        return clientProvider.get().getClientList();
    }

    /* package-private */boolean canPublish(ImageAcceptAPI api)
    {
        // A null API means publishing is not possible; otherwise the result is whatever
        // api.isAccessible(1) reports.
        if (api != null) {
            return api.isAccessible(1);
        }

        return false;
    }

    /* package-private */void setPublishable(boolean publishable)
    {
        this.publishable = publishable;
    }

    /* package-private */boolean isPublishable()
    {
        return this.publishable;
    }
}

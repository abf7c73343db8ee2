package com.dormelio.framework.session;

import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientListener;

/**
 * Keeps the session's participants in step with the clients of the connection: a client that is
 * added becomes a participant in the room of its client group, and one that is removed leaves.
 */
class CRSessionClientListener implements ClientListener
{
    private final CRSession session;

    CRSessionClientListener(CRSession session)
    {
        this.session = session;
    }

    public void onAddClient(ClientEvent event)
    {
        ClientInfo info = session.getConnection().getClientList().get(event.getAddress());
        if (info != null)
        {
            session.addParticipant(new CRParticipant(session, info), info.getGroupID());
        }
    }

    public void onRemoveClient(ClientEvent event)
    {
        session.removeParticipant(event.getAddress());
    }
}

package com.dormelio.framework.session.listener;

import com.dormelio.framework.session.listener.event.CRRoomEvent;

/**
 * Told when rooms of the session are created, deleted or renamed.
 */
public interface CRRoomListener
{
    void onRoomCreated(CRRoomEvent evt);

    void onRoomDeleted(CRRoomEvent evt);

    void onRoomRenamed(CRRoomEvent evt);
}

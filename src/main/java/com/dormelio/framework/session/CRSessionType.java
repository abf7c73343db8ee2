package com.dormelio.framework.session;

/**
 * The kind of session: none until a connection is started, then a live online session or the
 * playback of a recording.
 */
public enum CRSessionType
{
    NONE, ONLINE, PLAYBACK
}

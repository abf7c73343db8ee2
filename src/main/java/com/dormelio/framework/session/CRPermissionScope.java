package com.dormelio.framework.session;

/**
 * What a permission is held by: the session itself, each room or each participant.
 */
public enum CRPermissionScope
{
    SESSION, ROOM, PARTICIPANT
}

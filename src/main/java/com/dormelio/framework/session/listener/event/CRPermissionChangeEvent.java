/*
 * Pairs a permission instance with the direction its boolean value moved; CRParticipant's listener
 * wrapper reads getPermission().getID() to pass on only the events for that participant.
 */
package com.dormelio.framework.session.listener.event;

import com.dormelio.framework.session.CRPermission;

import java.util.EventObject;

/**
 * A change of a permission's value: the permission instance is the source.
 */
public class CRPermissionChangeEvent extends EventObject
{
    private final CRPermissionChangeEventType change;

    public CRPermissionChangeEvent(CRPermission permission, CRPermissionChangeEventType change)
    {
        super(permission);
        this.change = change;
    }

    public CRPermission getPermission()
    {
        // The cast cannot fail, since the only constructor stores a CRPermission as the source.
        return (CRPermission) getSource();
    }

    public CRPermissionChangeEventType getValueChange()
    {
        return change;
    }

    @Override
    public String toString()
    {
        return change + " " + getPermission();
    }
}

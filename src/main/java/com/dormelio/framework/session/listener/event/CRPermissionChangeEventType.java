package com.dormelio.framework.session.listener.event;

/**
 * The way the value of a permission changed.
 */
public enum CRPermissionChangeEventType
{
    FALSE_TO_TRUE, TRUE_TO_FALSE
}

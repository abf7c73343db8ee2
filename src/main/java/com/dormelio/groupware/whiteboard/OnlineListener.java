package com.dormelio.groupware.whiteboard;

/**
 * Told when the whiteboard goes online or offline.
 */
public interface OnlineListener
{
    void onOnline(boolean online);
}

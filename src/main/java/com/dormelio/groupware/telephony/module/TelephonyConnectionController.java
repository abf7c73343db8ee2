package com.dormelio.groupware.telephony.module;

/**
 * What the teleconference setup dialog connects and disconnects the session's telephone bridge
 * through.
 */
public interface TelephonyConnectionController
{
    void connect();

    void disconnect();
}

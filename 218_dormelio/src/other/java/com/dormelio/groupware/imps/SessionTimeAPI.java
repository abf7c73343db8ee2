package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;

/**
 * This interface offers a simple method allowing access to the session
 * time for the current session.
 */

public interface SessionTimeAPI extends ImpsAPI
{
    /**
     * The method returning the session time in number of milliseconds since 1970.
     */
    public long getSessionTime();

    /**
     *  The method returning the base value used for calculating session time
     */
    public long getSessionTimeBase();

    /**
     *  The method returning whether the session time is valid or not in the current context. <br>
     *  The session time is valid in a normal meeting context. This returns false in a recording
     *  context because the current time provider is valid only for the current system, not the
     *  recording when it is played back later.
     *
     *  @return boolean true if the current context has a valid session time or false otherwise
     */
    public boolean isSessionTimeValid();
}

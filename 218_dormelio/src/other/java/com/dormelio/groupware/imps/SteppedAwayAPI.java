package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;

/**
 * An implementation of <code>SteppedAwayAPI</code> is responsible for
 * signaling that the AV system is setting up or tearing down a single
 * shared session.
 */

public interface SteppedAwayAPI extends ImpsAPI
{
    /**
     * Called to signal the AV system is setting up a single shared session.
     *
     * @param settingUp value indicating the AV system is setting up a
     * single shared session
     */

    void setSettingUpAudio(boolean settingUp);

    /**
     * Called to signal the AV system is tearing down a single shared session.
     *
     * @param steppedAway value indicating the AV system is tearing down a
     * single shared session.
     */

    void setSteppedAway(boolean steppedAway);

    /**
     * Returns a value indicating a single shared session is currently stepped
     * away.
     *
     * @return <code>true</code> if the current session is stepped away.
     */

    boolean isSteppedAway();

    /**
     * Called to take control of the current session.
     */
    
    void takeControl();

    /**
     * Called to release control over the current stepped away session to
     * another control source.
     */
    
    void releaseControl();
}

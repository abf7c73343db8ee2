package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;

/**
 * IMPS API specification - used to tell any interested parties what
 * we need out of a "SteppedAway" implementation.
 */
public interface SteppedAwayAPI extends ImpsAPI
{
    void setSteppedAway(boolean steppedAway);
    boolean isSteppedAway();
    void takeControl();
    void releaseControl();
}

/*
 * Exposes a session clock value, its base, and whether it is valid.
 */
package com.dormelio.groupware.imps;

import com.dormelio.framework.imps.ImpsAPI;

public interface SessionTimeAPI extends ImpsAPI{

    public long getSessionTime();

    public boolean isSessionTimeValid();

    public long getSessionTimeBase();

}

/*
 * Reads the polling visibility, mode and lock properties of a client group, using the property
 * names that PollingModel writes. A null group or an unset property gives false, or mode 0 for the
 * mode.
 */
package com.dormelio.groupware.polling.module;

import com.dormelio.jinx.ClientGroup;

/**
 * Utility to provide access to polling helpers.
 */
public class PollingGroupUtil
{
    public boolean isPollingVisibleForGroup(ClientGroup group)
    {
        if(group == null) {
            return false;
        }

        // The property is cast to Boolean here and to Short for pollingMode below, so each must
        // have been stored with that type.
        Boolean vis = (Boolean)group.getProperty("pollingVisible");
        if(vis != null) {
            return vis.booleanValue();
        }
        return false;
    }

    public short getPollingModeForGroup(ClientGroup group)
    {
        if(group == null) {
            return 0;
        }

        Short mode = (Short)group.getProperty("pollingMode");
        if(mode != null) {
            return mode.shortValue();
        }
        return 0;
    }

    public boolean isPollingLockedForGroup(ClientGroup group)
    {
        if(group == null) {
            return false;
        }

        Boolean locked = (Boolean)group.getProperty("pollingLocked");
        if(locked != null) {
            return locked.booleanValue();
        }
        return false;
    }
}

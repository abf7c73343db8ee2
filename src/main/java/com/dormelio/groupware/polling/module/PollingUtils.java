package com.dormelio.groupware.polling.module;

import com.dormelio.groupware.polling.PollingProtocol;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;

/**
 * Miscellaneous / Generally useful methods.
 */
public class PollingUtils
{
    private PollingGroupUtil grpUtil = new PollingGroupUtil();
    private PollingModel model;
    private Logger log;

    @Inject
    public void initPollingModel(PollingModel m)
    {
        model = m;
    }

    @Inject
    public void initLogger(Logger l)
    {
        log = l;
    }
    /**
     * Can be used to determine if the given Client is in a given ClientGroup.
     * 
     * @param c
     * @param grp
     * @return true if the Client supplied is a member of the given ClientGroup, or if either
     *         argument is null.
     */
    public boolean isMyGroup(Client c, ClientGroup grp)
    {
        // Null on either side counts as a match, so callers act on the event rather than drop it.
        if (c == null || grp == null)
        {
            return true;
        }
        if (PollingProtocol.DEBUG.show())
        {
            log.message("isMyGroup[" + (c.getGroupID() == grp.getGroupID()) + "]");
        }
        return c.getGroupID() == grp.getGroupID();
    }

    /**
     * Make sure the mode, visibility and lock state, and currently selected response are all in
     * sync with the given ClientGroup.
     * @param grp
     */
    public void matchToGroup(ClientGroup grp)
    {
        // Group state is copied first, and the old answer is then cleared because it belonged to
        // the previous group.
        matchModeToGroup(grp);
        matchVisibilityToGroup(grp);
        matchLockedToGroup(grp);
        clearResponse();
    }

    /**
     * Push the ClientList data for the mode of the given ClientGroup into the PollingModel.
     * @param grp
     */
    public void matchModeToGroup(ClientGroup grp)
    {
        // A null group leaves the model unchanged, here and in the two methods below.
        if (grp == null)
        {
            return;
        }
        model.setPollingMode(grpUtil.getPollingModeForGroup(grp));
    }

    /**
     * Push the ClientList data for the visibility of the given ClientGroup to the PollingModel.
     * @param grp
     */
    public void matchVisibilityToGroup(ClientGroup grp)
    {
        if (grp == null)
        {
            return;
        }
        model.setPollingVisible(grpUtil.isPollingVisibleForGroup(grp));
    }

    /**
     * Push the ClientList data for the locked state of the given ClientGroup to the PollingModel.
     * @param grp
     */
    public void matchLockedToGroup(ClientGroup grp)
    {
        if (grp == null)
        {
            return;
        }
        model.setPollingLock(grpUtil.isPollingLockedForGroup(grp));
    }

    public void clearResponse()
    {
        // Blank ' ' is the "no response" value used throughout the module.
        model.setPollResponse(' ');
    }

}

/*
 * Raises the local client's hand when the command runs. After validateIsOnline, it reads the
 * client from the module's HandBean and calls raiseHand only if HandProtocol reports the hand not
 * yet raised.
 */
package com.dormelio.groupware.hand.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.RaiseHandCommand;
import com.dormelio.groupware.hand.HandProtocol;
import com.dormelio.jinx.ClientInfo;
import com.google.inject.Inject;

public class RaiseHandCmd
        extends AbstractCommand
        implements RaiseHandCommand
{
    private HandModule module;

    @Inject
    public RaiseHandCmd(HandModule module)
    {
        this.module = module;
    }

    @Override
    protected void doexecute() throws CommandExecutionException
    {
        validateIsOnline();
        // The bean is fetched from the module on each run, so the command keeps only the module.
        HandBean bean = module.getHandBean();
        ClientInfo me = bean.getClients().getMyClient();
        // The guard makes a repeated raise do nothing. raiseHand takes no client, unlike
        // lowerHand.
        if (!HandProtocol.isHandRaised(me))
        {
            bean.raiseHand();
        }
    }
}

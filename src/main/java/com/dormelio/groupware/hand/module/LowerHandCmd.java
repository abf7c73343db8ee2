/*
 * Lowers the local client's hand when the command runs. It calls validateIsOnline first, then
 * reads the client from the module's HandBean and asks that bean to lower it only if HandProtocol
 * reports the hand raised.
 */
package com.dormelio.groupware.hand.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.LowerHandCommand;
import com.dormelio.groupware.hand.HandProtocol;
import com.dormelio.jinx.ClientInfo;
import com.google.inject.Inject;

public class LowerHandCmd
        extends AbstractCommand
        implements LowerHandCommand
{
    private HandModule module;

    @Inject
    public LowerHandCmd(HandModule module)
    {
        this.module = module;
    }

    @Override
    protected void doexecute() throws CommandExecutionException
    {
        validateIsOnline();
        // The bean is fetched from the module on each run rather than kept in a field.
        HandBean bean = module.getHandBean();
        ClientInfo me = bean.getClients().getMyClient();
        // The guard makes a repeated lower do nothing when the hand is already down.
        if (HandProtocol.isHandRaised(me))
        {
            bean.lowerHand(me);
        }
    }
}

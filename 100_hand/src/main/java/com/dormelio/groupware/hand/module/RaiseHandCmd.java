package com.dormelio.groupware.hand.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.RaiseHandCommand;
import com.dormelio.groupware.hand.HandProtocol;
import com.dormelio.groupware.module.Module;
import com.dormelio.jinx.ClientInfo;

public class RaiseHandCmd
        extends AbstractCommand
        implements RaiseHandCommand
{
    public RaiseHandCmd(Module mod)
    {
        super(mod);
    }

    @Override
    protected void doexecute() throws CommandExecutionException
    {
        validateIsOnline();
        HandBean bean = (HandBean)module.getBean();
        ClientInfo me = bean.getClientList().getMyClient();
        // The guard makes a repeated raise do nothing. raiseHand takes no client, unlike
        // lowerHand.
        if (!HandProtocol.isHandRaised(me))
        {
            bean.raiseHand();
        }
    }
}

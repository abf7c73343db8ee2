package com.dormelio.groupware.hand.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.LowerHandCommand;
import com.dormelio.groupware.hand.HandProtocol;
import com.dormelio.groupware.module.Module;
import com.dormelio.jinx.ClientInfo;

public class LowerHandCmd
        extends AbstractCommand
        implements LowerHandCommand
{
    public LowerHandCmd(Module mod)
    {
        super(mod);
    }

    @Override
    protected void doexecute() throws CommandExecutionException
    {
        validateIsOnline();
        HandBean bean = (HandBean)module.getBean();
        ClientInfo me = bean.getClientList().getMyClient();
        // The guard makes a repeated lower do nothing when the hand is already down.
        if (HandProtocol.isHandRaised(me))
        {
            bean.lowerHand(me);
        }
    }
}

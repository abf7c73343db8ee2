package com.dormelio.groupware.whiteboard.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.UnprotectWhiteboardCommand;
import com.dormelio.util.I18n;

/**
 * Command to unprotect the whiteboard.
 */
public class UnprotectWhiteboardCmd extends AbstractCommand implements UnprotectWhiteboardCommand
{
    private I18n i18n = I18n.create(this);

    /**
     * @param module the whiteboard module (the engine passes the module that registered the
     *            command)
     */
    public UnprotectWhiteboardCmd(com.dormelio.groupware.Module module)
    {
        super(module);
    }

    /**
     * Returns null when the module is not the whiteboard's.
     */
    protected WhiteboardBean getWhiteboardBean()
    {
        return (module instanceof WhiteboardModule) ? ((WhiteboardModule) module).getWhiteboardBean() : null;
    }

    /**
     * Online and chair status are checked before the bean is touched.
     */
    public void doexecute() throws CommandExecutionException
    {
        validateIsOnlineAndIsChair();

        WhiteboardBean bean = getWhiteboardBean();
        // A false return means the unprotect was refused. It is reported as a context error with a
        // localized message.
        if(!bean.protectWhiteboardCmd(false))
        {
            throw new CommandContextException("Cannot unprotect Whiteboard right now", i18n.getString(StringsProperties.UNPROTECTWHITEBOARDCMD_BADCONTEXTCANNOTUNPROTECT)); 
        }
    }

}

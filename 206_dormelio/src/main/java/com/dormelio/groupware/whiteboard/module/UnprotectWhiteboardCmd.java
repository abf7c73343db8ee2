package com.dormelio.groupware.whiteboard.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.UnprotectWhiteboardCommand;
import com.dormelio.util.I18n;
import com.google.inject.Inject;

/**
 * Command to unprotect the whiteboard.
 */
public class UnprotectWhiteboardCmd extends AbstractCommand implements UnprotectWhiteboardCommand
{
	
    @Inject private I18n i18n;
    @Inject private WhiteboardModule whiteboardModule;
    
    /**
     * Returns null when no module has been injected.
     */
    protected WhiteboardBean getWhiteboardBean()
    {
        return (whiteboardModule != null) ? whiteboardModule.getWhiteboardBean() : null;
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

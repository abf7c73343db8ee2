/*
 * Sets the module's HandBean to away or present, after the online check, using the available flag
 * set beforehand.
 */
package com.dormelio.groupware.hand.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.SetStatusCommand;
import com.dormelio.groupware.module.Module;

public class SetStatusCmd
        extends AbstractCommand
        implements SetStatusCommand
{
    /**
     * Defaults to true, so executing without calling setAvailable marks the user as not away.
     */
    private boolean available = true;
    private String message = null;

    public SetStatusCmd(Module mod)
    {
        super(mod);
    }

    public void setAvailable(boolean available)
    {
        this.available = available;
    }

    public String getAvailableMessages()[]
    {
        return new String[] {};
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    @Override
    protected void doexecute() throws CommandExecutionException
    {
        validateIsOnline();
        
        HandBean bean = (HandBean)module.getBean();
        // The bean stores the opposite sense, so available false becomes away true.
        bean.setAway(!available);        
    }
}

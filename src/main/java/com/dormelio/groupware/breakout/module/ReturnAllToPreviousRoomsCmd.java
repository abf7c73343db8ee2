package com.dormelio.groupware.breakout.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.ReturnAllToPreviousRoomsCommand;
import com.google.inject.Inject;
import com.google.inject.Provider;

/**
 * Implements the {@link ReturnAllToPreviousRoomsCommand} interface.
 * 
 * @see ReturnAllToPreviousRoomsCommand
 */
public class ReturnAllToPreviousRoomsCmd extends AbstractCommand implements ReturnAllToPreviousRoomsCommand
{
    /** The serial version UID for de/serialization */
    private static final long serialVersionUID = 1L;

    /** True if we want to include moderators */
    private boolean includeModerators = false;

    /** Provides the bean that contains the code to do the work */
    private Provider<BreakoutBean> beanProvider;


    /**
     * Init injected breakout bean
     * 
     * @param beanProvider the bean provider
     */
    @Inject
    public void initBreakoutBeanProvider(Provider<BreakoutBean> beanProvider)
    {
        this.beanProvider = beanProvider;
    }


    /**
     * @see com.dormelio.engine.command.ReturnAllToPreviousRoomsCommand#setIncludeModerators(boolean)
     */
    @Override
    public void setIncludeModerators(boolean includeModerators)
    {
        // The value defaults to false, so moderators stay out of the redistribution unless this
        // setter is called with true.
        this.includeModerators = includeModerators;
    }


    /**
     * @see com.dormelio.engine.command.AbstractCommand#doexecute()
     */
    @Override
    public void doexecute() throws CommandExecutionException
    {
        // The online and chair check runs before any work is started.
        validateIsOnlineAndIsChair();

        // Execute

        BreakoutBean bean = beanProvider.get();
        // A bean is fetched from the provider on each execution, and the current includeModerators
        // value is passed straight through.
        bean.redist(includeModerators);
    }
}

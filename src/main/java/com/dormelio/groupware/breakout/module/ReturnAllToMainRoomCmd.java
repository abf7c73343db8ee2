package com.dormelio.groupware.breakout.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.ReturnAllToMainRoomCommand;
import com.google.inject.Inject;
import com.google.inject.Provider;

/**
 * Implements the {@link ReturnAllToMainRoomCommand} interface.
 * 
 * @see ReturnAllToMainRoomCommand
 */
public class ReturnAllToMainRoomCmd extends AbstractCommand implements ReturnAllToMainRoomCommand
{
    /** The serial version UID for de/serialization */
    private static final long serialVersionUID = 1L;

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
     * @see com.dormelio.engine.command.AbstractCommand#doexecute()
     */
    @Override
    public void doexecute() throws CommandExecutionException
    {
        // The online and chair check runs before any work is started.
        validateIsOnlineAndIsChair();

        // Execute

        BreakoutBean bean = beanProvider.get();
        // A bean is fetched from the provider on each execution.
        bean.rejoin();
    }
}

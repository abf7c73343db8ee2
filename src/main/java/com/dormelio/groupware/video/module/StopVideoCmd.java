/*
 * Stops video when executed. After the inherited online check, it asks a VideoBean from the
 * injected provider to stop, and reports a false result as a CommandContextException carrying a
 * fixed English message and localized text.
 */
package com.dormelio.groupware.video.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.StopVideoCommand;
import com.dormelio.util.I18n;
import com.google.inject.Inject;
import com.google.inject.Provider;

/**
 * Implementation of the StopVideoCommand.
 *
 * <p>Title: StopVideoCmd </p>
 * <p>Description: This is the implementation of the StopVideoCommand. </p>
 */

public class StopVideoCmd
        extends AbstractCommand
        implements StopVideoCommand
{
    private I18n i18n = new I18n(this);
    private final Provider<VideoBean> beanProvider;

    @Inject
    public StopVideoCmd(Provider<VideoBean> beanProvider)
    {
        this.beanProvider = beanProvider;
    }

    public void doexecute()
            throws CommandExecutionException
    {
        // Runs before the bean is fetched, so the stop is attempted only after this check returns.
        validateIsOnline();

        // The bean is fetched anew on each execution.
        VideoBean bean = beanProvider.get();

        if (!bean.stopVideoCmd())
        {
            throw new CommandContextException(
                    "Video cannot be stopped right now",
                    i18n.getString(
                    StringsProperties.STOPVIDEOCMD_BADCONTEXTCANNOTSTOP));
        }
    }
}

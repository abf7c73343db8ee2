package com.dormelio.groupware.video.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.TransmitVideoCommand;
import com.dormelio.util.I18n;
import com.google.inject.Inject;
import com.google.inject.Provider;

/**
 * Class that supports command execution to place the local machine on the air.
 */
public class TransmitVideoCmd extends AbstractCommand implements TransmitVideoCommand
{
    /** We need to be able to translate result messages */
    private I18n i18n = new I18n(this);
    private final Provider<VideoBean> beanProvider;

    /**
     * Create a new command instance.
     *
     * @param beanProvider gives the video bean the command acts on
     */
    @Inject
    public TransmitVideoCmd(Provider<VideoBean> beanProvider)
    {
        this.beanProvider = beanProvider;

    }

    /**
     * Request that the local system start transmitting video.
     *
     * @throws CommandExecutionException if the command cannot be executed
     */
    public void doexecute() throws CommandExecutionException
    {
        // This check runs before the bean is fetched, so a failure here ends the command before
        // any transmit request is made.
        validateIsOnline();
        VideoBean bean = beanProvider.get();
        // A false return means the bean refused to start transmitting. That refusal is reported as
        // a context error rather than ignored.
        if (!bean.startTransmitVideoCmd())
        {
            // The first argument is fixed English text. The second is the localized message looked
            // up through the TransmitVideoCmd key.
            throw new CommandContextException(
                    "Video transmission cannot be started right now",
                    i18n.getString(StringsProperties.TRANSMITVIDEOCMD_BADCONTEXTCANNOTTRANSMIT));
        }
    }
}

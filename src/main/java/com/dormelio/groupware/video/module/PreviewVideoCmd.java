/*
 * Starts a local video preview when executed. After the inherited online check, it asks a
 * VideoBean from the injected provider to start the preview, and a false result becomes a
 * CommandContextException.
 */
package com.dormelio.groupware.video.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.PreviewVideoCommand;
import com.dormelio.util.I18n;
import com.google.inject.Inject;
import com.google.inject.Provider;

/**
 * Implementation of the PreviewVideoCommand.
 *
 * <p>Title: PreviewVideoCmd </p>
 * <p>Description: This is the implementation of the PreviewVideoCommand. </p>
 */

public class PreviewVideoCmd
        extends AbstractCommand
        implements PreviewVideoCommand
{
    private I18n i18n = new I18n(this);
    private final Provider<VideoBean> beanProvider;

    @Inject
    public PreviewVideoCmd(Provider<VideoBean> beanProvider)
    {
        this.beanProvider = beanProvider;
    }

    public void doexecute()
            throws CommandExecutionException
    {
        validateIsOnline();

        // A bean is obtained from the provider on each execution rather than held by the command.
        VideoBean bean = beanProvider.get();

        if (!bean.startVideoPreviewCmd())
        {
            // The first argument is a fixed English message, and the second is the text localized
            // through i18n.
            throw new CommandContextException(
                    "Video preview cannot be started right now",
                    i18n.getString(
                    StringsProperties.PREVIEWVIDEOCMD_BADCONTEXTCANNOTPREVIEW));
        }
    }
}

package com.dormelio.groupware.multimedia.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.StopMultimediaCommand;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.dormelio.util.I18n;

/**
 * Stops playing whatever is playing in the multimedia module.
 */
public class StopMultimediaCmd extends AbstractCommand implements StopMultimediaCommand
{

    private I18n i18n = I18n.create( this );
    private final Provider<MultimediaBean> beanProvider;

    /**
     * Creates the command for the given module.
     * @param mod  The module on which to stop the current multimedia.
     */
    @Inject
    public StopMultimediaCmd(Provider<MultimediaBean> beanProvider)
    {
        this.beanProvider = beanProvider;
    }

    /**
     * Stops the multimedia that is currently playing.
     * @throws CommandExecutionException
     */
    @Override
    protected void doexecute() throws CommandExecutionException
    {
        // Only an online chair may stop playback.
        validateIsOnlineAndIsChair();

        MultimediaBean bean = beanProvider.get();
        LibraryPanel ld = bean.getLibraryPanel();

        // A missing dialog and an idle one are both reported as nothing playing.
        if( ld == null || !ld.isPlaying() )
            throw new CommandContextException( "No multimedia is currently being played",
                                               i18n.getString(StringsProperties.STOPMULTIMEDIACMD_BADCONTEXTNOTPLAYING ) );

        // Unlike requestClose, no component is passed and the flag is true.
        bean.stopPlaying( null, true );
    }
}

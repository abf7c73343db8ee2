package com.dormelio.groupware.multimedia.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.PlayMultimediaCommand;
import com.dormelio.groupware.imps.module.PresentationModeAPI;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.dormelio.imps.Imps;
import com.dormelio.util.I18n;

/**
 * Play multimedia command, that controls playing multimedia, via the {@link MultimediaBean}.
 */
public class PlayMultimediaCmd extends AbstractCommand implements PlayMultimediaCommand
{

    private String fileName = null;
    private final Provider<MultimediaBean> beanProvider;
    private I18n i18n = I18n.create( this );

    /**
     * Creates the command for the given module.
     * @param mod The module to play multimedia on.
     */
    @Inject
    public PlayMultimediaCmd(Provider<MultimediaBean> beanProvider)
    {
        this.beanProvider = beanProvider;
    }

    /**
     * Sets the name of the file that should be played.
     * @param fileName The filename to play.
     */
    public void setFileName( String fileName )
    {
        this.fileName = fileName;
    }

    /**
     * Looks up the named multimedia in the library and starts playing it.
     * @throws CommandExecutionException
     */
    @Override
    public void doexecute() throws CommandExecutionException
    {
        // The online and chair checks run before the parameters are looked at.
        validateIsOnlineAndIsChair();

        // A null or empty name is rejected before the bean is touched.
        if( fileName == null || fileName.length() == 0 )
            throw new CommandParameterException( "No filename specified",
                                                 i18n.getString(StringsProperties.PLAYMULTIMEDIACMD_BADPARAMFILENAMENOTSET ) );

        MultimediaBean bean = beanProvider.get();
        PresentationModeAPI presentationAPI =
            ( PresentationModeAPI )Imps.findBest( PresentationModeAPI.class );

        // Playing is refused during a presentation, as the module refuses to open the library
        // then.
        if( presentationAPI != null && presentationAPI.isPresenting() )
            throw new CommandContextException( "Cannot play multimedia when in presentation mode",
                                               i18n.getString(StringsProperties.MULTIMEDIACMD_BADCONTEXTPRESENTATIONUNDERWAY ) );

        // The library dialog is set up before it is read, so getLibraryDialog has a dialog to
        // return.
        bean.setupLibraryDialog();
        LibraryPanel ld = bean.getLibraryPanel();
        ld.getDataVector();
        int id = ld.findMultimediaIdByName( fileName );

        // A negative id means no entry in the library has that name.
        if( id >= 0 )
            bean.fireEventToPlayMultimediaId( id );
        else
            throw new CommandContextException( "No match for multimedia name " + fileName + " or the name was not specified",
                                               i18n.getString(StringsProperties.PLAYMULTIMEDIACMD_BADCONTEXTMULTIMEDIANOTFOUND, new Object[]
                                                {fileName} ) );
    }
}

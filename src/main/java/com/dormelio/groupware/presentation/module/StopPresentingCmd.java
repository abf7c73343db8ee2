/*
 * Ends the group's presentation mode. After the inherited online-and-chair validation, it decodes
 * the group's focused-module property and refuses with a context exception when the property
 * already equals PRESENTATION_OFF. Otherwise it calls the presentation module's present method
 * with a null module and true.
 */
package com.dormelio.groupware.presentation.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.StopPresentingCommand;
import com.dormelio.groupware.Module;
import com.dormelio.groupware.presentation.PresentationProtocol;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.util.I18n;

/**
 * The command to stop presenting. This command cannot be executed when there
 * is no current presented module.
 *
 */
public class StopPresentingCmd extends PresentationCommand
    implements StopPresentingCommand
{
    private I18n i18n = new I18n(this);


    /**
     * Constructor. Calls super.
     *
     * @param   m    the module that defines the command.
     */
    public StopPresentingCmd(Module m)
    {
        super(m);
    }


    protected void doexecute()
        throws CommandExecutionException
    {
        validateIsOnlineAndIsChair();

        ClientGroup grp = ((PresentationModule)module).getClientGroup();

        PresentationProtocol.PresentationModeState state =
            PresentationProtocol.PresentationModeState.decode(
                grp.getProperty(PresentationProtocol.FOCUSED_MODULE_PROPERTY));

        // A state whose module name is empty compares equal to PRESENTATION_OFF, so that case also
        // counts as not presenting.
        if (state.equals(PresentationProtocol.PRESENTATION_OFF))
        {
            throw new CommandContextException("Presentation mode is not running", // NOI18N
                i18n.getString(StringsProperties.STOPPRESENTINGCMD_BADCONTEXTNOTPRESENTING));
        }

        // A null module asks present to leave presentation mode; a false return becomes an
        // execution exception.
        if (!((PresentationModule)module).present(null, true))
        {
            throw new CommandExecutionException(
                "Stopping presentation mode was not successful", // NOI18N
                i18n.getString(StringsProperties.STOPPRESENTINGCMD_BADRESULTERROROCCURRED));
        }
    }
}

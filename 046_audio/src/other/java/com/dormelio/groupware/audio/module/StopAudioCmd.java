package com.dormelio.groupware.audio.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.StopAudioCommand;
import com.dormelio.groupware.module.Module;
import com.dormelio.util.I18n;

/**
 * Stop audio command object.
 */
public class StopAudioCmd extends AbstractCommand implements StopAudioCommand
{

    /**
     * Constructor providing the owning module.
     *
     * @param module the owning module to associate with the command.
     */
    public StopAudioCmd(Module module)
    {
        super(module);

    } // constructor


    /**
     * Stops audio on the module's audio bean.  The caller must be online.
     *
     * @exception   CommandExecutionException  if audio cannot be stopped.
     */
    public void doexecute() throws CommandExecutionException
    {
        // The caller must be online.
        validateIsOnline();

        AudioBean bean = (AudioBean) module.getBean();
        // If the bean refuses to stop, a CommandContextException with a localized message is
        // raised.
        if (bean.stopAudioCmd() == false)
            throw new CommandContextException(
                        "Transmit audio cannot be stopped right now",
                        i18n.getString(StringsProperties.STOPAUDIOCMD_BADCONTEXTCANNOTSTOP));

    } // doexecute


    private I18n i18n = I18n.create(this);

} // class StopAudioCmd

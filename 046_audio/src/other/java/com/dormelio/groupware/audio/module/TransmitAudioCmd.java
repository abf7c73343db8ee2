package com.dormelio.groupware.audio.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.TransmitAudioCommand;
import com.dormelio.groupware.module.Module;
import com.dormelio.util.I18n;

/**
 * Transmit audio command object.
 */
public class TransmitAudioCmd extends AbstractCommand
    implements TransmitAudioCommand
{

    /**
     * Constructor providing the owning module.
     *
     * @param module the owning module to associate with the command.
     */
    public TransmitAudioCmd(Module module)
    {
        super(module);

    } // constructor


    /**
     * Starts transmitting audio on the module's audio bean.  The caller must
     * be online.
     *
     * @exception   CommandExecutionException  if transmitting cannot start.
     */
    public void doexecute() throws CommandExecutionException
    {
        // The caller must be online.
        validateIsOnline();

        AudioBean bean = (AudioBean) module.getBean();
        // If the bean refuses to start, a CommandContextException with a localized message is
        // raised.
        if (bean.startTransmitAudioCmd() == false)
            throw new CommandContextException(
                        "Transmit audio cannot be started right now",
                        i18n.getString(StringsProperties.TRANSMITAUDIOCMD_BADCONTEXTCANNOTTRANSMIT));

    } // doexecute


    private I18n i18n = I18n.create(this);

} // class TransmitAudioCmd

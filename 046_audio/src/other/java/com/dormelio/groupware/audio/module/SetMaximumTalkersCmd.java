package com.dormelio.groupware.audio.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.SetMaximumTalkersCommand;
import com.dormelio.groupware.module.Module;
import com.dormelio.util.I18n;

/**
 * Sets the maximum number of talkers command object.
 */
public class SetMaximumTalkersCmd extends AbstractCommand
    implements SetMaximumTalkersCommand
{

    /**
     * Constructor providing the owning module.
     *
     * @param module the owning module to associate with the command.
     */
    public SetMaximumTalkersCmd(Module module)
    {
        super(module);

    } // constructor


    /**
     * Sets the talker count for the command.
     *
     * @param   talkerCount the number of talkers.
     */
    public void setTalkerCount(int talkerCount)
    {
        // The count is not checked here; the range is checked only when the command executes.
        this.maximumTalkerCount = talkerCount;

    } // setTalkerCount


    /**
     * Sets the maximum talker count on the module's audio bean.  The caller
     * must be online and the chair, and the count must be between 1 and 6.
     *
     * @exception   CommandExecutionException  if the count is invalid or
     *          could not be set.
     */
    public void doexecute() throws CommandExecutionException
    {
        // Permission is checked first, so a caller who is offline or not the chair gets that error
        // even with a bad count.
        validateIsOnlineAndIsChair();

        // Only 1 to 6 inclusive is accepted. For example, 0 or 7 raises CommandParameterException.
        if (maximumTalkerCount >= 1 &&
                maximumTalkerCount <= 6)
        {
            AudioBean bean = (AudioBean) module.getBean();
            // If the bean refuses the count, a CommandContextException is raised with the count in
            // the message.
            if (bean.setMaximumTalkersCmd(maximumTalkerCount) == false)
                throw new CommandContextException("Cannot set maximum talkers to " +
                        maximumTalkerCount,
                        i18n.getString(StringsProperties.SETMAXIMUMTALKERSCMD_BADRESULTERROROCCURRED,
                        new Object[] {Integer.valueOf(maximumTalkerCount)}));
        }
        else
            throw new CommandParameterException("Invalid maximum talkers: " +
                    maximumTalkerCount,
                    i18n.getString(StringsProperties.SETMAXIMUMTALKERSCMD_BADPARAMTALKERCOUNTINVALID,
                    new Object[] {Integer.valueOf(maximumTalkerCount)}));

    } // doexecute


    /**
     * The maximum talker count.
     */
    private int maximumTalkerCount = 1;

    private I18n i18n = I18n.create(this);

} // class SetMaximumTalkersCmd

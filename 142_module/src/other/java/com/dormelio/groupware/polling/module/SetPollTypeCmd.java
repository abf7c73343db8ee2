package com.dormelio.groupware.polling.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.SetPollTypeCommand;
import com.dormelio.groupware.Module;
import com.dormelio.util.I18n;

import java.util.HashMap;

/**
 * 
 * The <code>SetPollTypeCmd</code> class represents the actual implementation of the 
 * SetPollTypeCommand.  In setting a new polling type the current polling type
 * is replaced by the new one.
 *
 */
public class SetPollTypeCmd extends AbstractCommand implements SetPollTypeCommand
{

    /** name of the polling type */
    private String pollType = null;
    /** maps the string type name to the short module polling type needed*/
    private HashMap pollingTypeMap = null;
    private I18n i18n = new I18n(this);

    /**
     * Constructor for the command
     *
     * @param mod the polling module this command is associated with
     */
    public SetPollTypeCmd(Module mod)
    {
        super(mod);
        // The keys are the only names doexecute accepts, and the values are the mode codes that
        // PollInfoColumn.modeToIcon maps to header icons, so both must change together. HashMap
        // order means getAvailableTypes lists them in no fixed order.
        pollingTypeMap = new HashMap();
        pollingTypeMap.put("none", new Short((short)0));
        pollingTypeMap.put("yes_no", new Short((short)1));
        pollingTypeMap.put("a_to_c", new Short((short)2));
        pollingTypeMap.put("a_to_d", new Short((short)3));
        pollingTypeMap.put("a_to_e", new Short((short)4));
        pollingTypeMap.put("pacing", new Short((short)5));
    }

    /**
     * Returns an array of the currently available polling types
     *
     * @return available polling types as strings
     */
    public String[] getAvailableTypes()
    {
        return (String[])
                ((String[])pollingTypeMap.keySet().toArray(new String[]{}));
    }

    /**
     * Sets the polling type
     *
     * @param type type of polling you want to set group to
     */
    public void setType(String type)
    {
        // The type is not checked here; validation happens in doexecute.
        pollType = type;
    }

    /**
     * Sets the polling mode of the current client's group.
     *
     */
    protected void doexecute() throws CommandExecutionException
    {
        // The online and chair check runs before the type is examined, so a non-chair gets that
        // failure even when the type is also bad.
        validateIsOnlineAndIsChair();

        // Null and empty types get their own message, distinct from an unknown name.
        if(pollType == null || pollType.length() == 0)
        {
            throw new CommandParameterException("poll type must be set",
                    i18n.getString(StringsProperties.
                    SETPOLLTYPECMD_BADPARAMPOLLTYPENOTSET));
        }
        String[] types = getAvailableTypes();
        boolean found = false;
        for(int i = 0; i < types.length; i++)
        {
            // Matching is case-sensitive, so "Yes_No" is rejected.
            if(types[i].equals(pollType))
            {
                found = true;
            }
        }
        if(!found)
        {
            throw new CommandParameterException("unknown polling type " +
                    pollType, i18n.getString(StringsProperties.
                    SETPOLLTYPECMD_BADPARAMPOLLTYPEINVALID, new Object[]{ pollType }));
        }
        PollingModule m = (PollingModule)module;
        // Only the caller's own group changes; other groups keep their mode.
        m.setPropertyValueForGroup("pollingMode",
                (Short)pollingTypeMap.get(pollType),
                m.getClientList().getMyGroup());
    }
}

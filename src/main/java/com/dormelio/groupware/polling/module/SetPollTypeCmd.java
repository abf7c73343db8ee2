/*
 * A chair command that sets the polling mode from a type name. setType stores the name, and
 * doexecute then checks the caller, validates the name against a fixed table of five names and
 * writes the matching mode number to the model.
 */
package com.dormelio.groupware.polling.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.SetPollTypeCommand;
import com.dormelio.util.I18n;
import com.dormelio.util.ShortList;
import com.google.inject.Inject;

import java.util.HashMap;

/**
 * Set Poll Type command.
 *
 */
public class SetPollTypeCmd extends AbstractCommand implements SetPollTypeCommand
{
    private String pollType = null;
    /**
     * Maps each accepted type name to its mode number, from none as 0 to a_to_e as 4.
     */
    private HashMap<String, Short> pollingTypeMap = null;
    private I18n i18n = I18n.create(this);
    private PollingModel model;

    /**
     * Creates a set poll type command
     */
    @Inject
    public SetPollTypeCmd(PollingModel model)
    {
        this.model = model;
        pollingTypeMap = new HashMap<String, Short>();
        pollingTypeMap.put("none", ShortList.get((short) 0));
        pollingTypeMap.put("yes_no", ShortList.get((short) 1));
        pollingTypeMap.put("a_to_c", ShortList.get((short) 2));
        pollingTypeMap.put("a_to_d", ShortList.get((short) 3));
        pollingTypeMap.put("a_to_e", ShortList.get((short) 4));

    }

    /**
     * See {@link com.dormelio.engine.command.SetPollTypeCommand#getAvailableTypes()}
     */
    public String[] getAvailableTypes()
    {
        // The names come from a HashMap key set, so their order is not fixed.
        return pollingTypeMap.keySet().toArray(new String[0]);
    }

    /**
     * See {@link com.dormelio.engine.command.SetPollTypeCommand#setType(String)}
     */
    public void setType(String type)
    {
        pollType = type;
    }

    /**
     * @see com.dormelio.engine.command.AbstractCommand#doexecute()
     */
    protected void doexecute() throws CommandExecutionException
    {
        validateIsOnlineAndIsChair();

        // A null or empty name fails before the table is searched.
        if (pollType == null || pollType.length() == 0)
        {
            throw new CommandParameterException("poll type must be set",
                    i18n.getString(StringsProperties.SETPOLLTYPECMD_BADPARAMPOLLTYPENOTSET));
        }
        String[] types = getAvailableTypes();
        boolean found = false;
        // The match is exact and case-sensitive: a_to_d passes and becomes mode 3, while A_TO_D
        // raises the unknown-type error.
        for (int i = 0; i < types.length; i++)
        {
            if (types[i].equals(pollType))
            {
                found = true;
            }
        }
        if (!found)
        {
            throw new CommandParameterException("unknown polling type "+pollType,
                    i18n.getString(StringsProperties.SETPOLLTYPECMD_BADPARAMPOLLTYPEINVALID,
                            new Object[] { pollType }));
        }
        // Reached only for a listed name, so this lookup always finds a value.
        model.setPollingMode(pollingTypeMap.get(pollType));
    }
}

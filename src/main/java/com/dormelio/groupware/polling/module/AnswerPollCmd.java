/*
 * Checks a typed poll answer against the words allowed in the current polling mode and stores the
 * matching response character in the shared PollingModel. The constructor builds one
 * word-to-character table for each mode from 0 through 4. getAvailableResponses and doexecute both
 * pick the table for model.getPollingMode() and fall back to the mode-0 table for any other mode.
 * Callers set the answer text with setResponse before execution, and doexecute lower-cases it,
 * maps it and rejects anything the table lacks.
 */
package com.dormelio.groupware.polling.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.AnswerPollCommand;
import com.dormelio.util.I18n;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Answer Poll command used to set your poll response for the Answer Poll tool.
 */
public class AnswerPollCmd extends AbstractCommand implements AnswerPollCommand
{
    /**
     * Raw answer text as given to setResponse; null is a legal value and maps to no response.
     */
    private String response = null;

    // outer key is the polling mode - the corresponding branch then has
    // allowed values for the key
    private Map<Short, Map<String, Character>> availableResponses = new HashMap<Short, Map<String, Character>>();
    private I18n i18n = I18n.create(this);
    private PollingModel model = null;

    @Inject
    public AnswerPollCmd(PollingModel model)
    {
        this.model = model;

        // Every table maps both the null key and "none" to a space, so an unset answer and an
        // explicit "none" both store the model's no-response value.
        Map<String, Character> resps = new HashMap<String, Character>();
        resps.put(null, ' ');
        resps.put("none", ' ');
        availableResponses.put((short) 0, resps);

        // Mode 1 adds yes and no, stored as 'y' and 'n'.
        resps = new HashMap<String, Character>();
        resps.put(null, ' ');
        resps.put("none", ' ');
        resps.put("yes", 'y');
        resps.put("no", 'n');
        availableResponses.put((short) 1, resps);

        // Modes 2, 3 and 4 offer the letters a–c, a–d and a–e, and each letter maps to itself.
        resps = new HashMap<String, Character>();
        resps.put(null, ' ');
        resps.put("none", ' ');
        resps.put("a", 'a');
        resps.put("b", 'b');
        resps.put("c", 'c');
        availableResponses.put((short) 2, resps);

        resps = new HashMap<String, Character>();
        resps.put(null, ' ');
        resps.put("none", ' ');
        resps.put("a", 'a');
        resps.put("b", 'b');
        resps.put("c", 'c');
        resps.put("d", 'd');
        availableResponses.put((short) 3, resps);

        resps = new HashMap<String, Character>();
        resps.put(null, ' ');
        resps.put("none", ' ');
        resps.put("a", 'a');
        resps.put("b", 'b');
        resps.put("c", 'c');
        resps.put("d", 'd');
        resps.put("e", 'e');
        availableResponses.put((short) 4, resps);
    }

    @Override
    public String[] getAvailableResponses()
    {
        short mode = model.getPollingMode();
        Map<String, Character> resps = availableResponses.get(mode);
        if (resps == null) {
            resps = availableResponses.get((short) 0);
        }

        // The key set holds the null key, which is removed so callers see only words they can
        // type; for mode 1 the result holds none, yes and no in HashMap order.
        ArrayList<String> list = new ArrayList<String>(resps.keySet());
        list.remove(null);

        return list.toArray(new String[0]);
    }

    @Override
    public void setResponse(String response)
    {
        this.response = response;
    }

    @Override
    protected void doexecute() throws CommandExecutionException
    {
        // The inherited online check runs before the model is read.
        validateIsOnline();

        short mode = model.getPollingMode();
        Map<String, Character> resps = availableResponses.get(mode);
        if (resps == null) {
            resps = availableResponses.get((short) 0);
        }

        // A fixed English locale makes "YES" become "yes" whatever the default locale is; null is
        // left as is so it matches the null key.
        String lresp = response;
        if (lresp != null) {
            lresp = lresp.toLowerCase(Locale.ENGLISH);
        }
        // A null result means the word is not allowed in this mode, for example "d" while the mode
        // is 2.
        Character resp = resps.get(lresp);
        if (resp == null) {
            // The message carries the original text, not the lower-cased copy.
            throw new CommandParameterException("Invalid response: " + response,
                    i18n.getString(StringsProperties.ANSWERPOLLCMD_BADPARAMRESPONSEINVALID,
                            new Object[] { response }));
        }

        // setPollResponse does nothing when the value equals the stored one.
        model.setPollResponse(resp);
    }
}

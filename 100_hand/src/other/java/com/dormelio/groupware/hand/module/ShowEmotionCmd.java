/*
 * Validates an emotion name and applies it to the module's HandBean. A caller sets the type
 * through setType, and execution then runs the online check first. A null, empty or unknown type
 * is rejected with a localized CommandParameterException; any other type has its single character
 * passed to the bean.
 */
package com.dormelio.groupware.hand.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.ShowEmotionCommand;
import com.dormelio.groupware.module.Module;
import com.dormelio.util.I18n;

import java.util.HashMap;
import java.util.Map;

public class ShowEmotionCmd
        extends AbstractCommand
        implements ShowEmotionCommand
{
    private String type = null;
    /**
     * Maps each lower-case emotion name to the character handed to HandBean.setEmotion.
     * getAvailableTypes reports these keys in HashMap order, not insertion order.
     */
    private Map<String, Character> availableTypes =
        new HashMap<String, Character>();
    private I18n i18n = I18n.create(this);

    public ShowEmotionCmd(Module mod)
    {
        super(mod);
        // "none" is an ordinary entry mapping to a space character, so it passes validation like
        // any other type.
        availableTypes.put("none", ' ');
        availableTypes.put("laughter", 'l');
        availableTypes.put("applause", 'c');
        availableTypes.put("confusion", '?');
        availableTypes.put("disapproval", 'a');
    }

    public String[] getAvailableTypes()
    {
        return availableTypes.keySet().toArray(new String[0]);
    }

    public void setType(String type)
    {
        this.type = type;
    }

    @Override
    protected void doexecute() throws CommandExecutionException
    {
        validateIsOnline();

        if (type == null || type.length() == 0)
        {
            throw new CommandParameterException("Type not set",
                    i18n.getString(
                    StringsProperties.SHOWEMOTIONCMD_BADPARAMTYPENOTSET));
        }

        // Lower-casing makes the match case-insensitive against the all-lower-case keys, e.g.
        // "Laughter" finds 'l'. The error for an unknown type echoes the caller's original
        // spelling.
        Character emotion = availableTypes.get(type.toLowerCase());
        if (emotion == null)
        {
            throw new CommandParameterException("Invalid type: " + type,
                    i18n.getString(
                    StringsProperties.SHOWEMOTIONCMD_BADPARAMTYPEINVALID,
                    new Object[]{type}));
        }
        
        HandBean bean = (HandBean)module.getBean();
        bean.setEmotion(emotion);
    }
}

package com.dormelio.groupware.agenda.module.action;

import java.util.ArrayList;

/**
 * Describes one input of an action: a key name, a label, a TYPE_ code, help text, an optional list
 * of allowed values and a default.
 */
public class ActionParameter
{
    /**
     * Type codes run from 1 to 11. The constructor stores any int without checking it against
     * these codes.
     */
    public static final int TYPE_BOOLEAN               = 1;
    public static final int TYPE_INTEGER               = 2;
    public static final int TYPE_TEXT                  = 3;
    public static final int TYPE_FILE                  = 4;
    public static final int TYPE_APPLICATION           = 5;
    public static final int TYPE_EMBEDDED_FILE_OR_URL  = 6;
    public static final int TYPE_BOUNDS                = 7;
    public static final int TYPE_LIST                  = 8;
    public static final int TYPE_DURATION_SECONDS      = 9;
    public static final int TYPE_DURATION_MINUTES      = 10;
    public static final int TYPE_INDEX                 = 11;

    private String name;
    private String displayName;
    private int type;
    private String helpText;
    /**
     * Created on the first addPossibleValue call. It stays null for parameters without a fixed set
     * of choices.
     */
    private ArrayList possibleValues;
    private String defaultValue;
    /**
     * The range of an integer parameter; the full int range unless set.
     */
    private int minimumValue = Integer.MIN_VALUE;
    private int maximumValue = Integer.MAX_VALUE;

    /**
     * Creates a new ActionParameter instance.
     *
     * @param name the name
     * @param displayName display name
     * @param type the type
     * @param helpText help text
     */
    public ActionParameter(String name, String displayName, int type, String helpText)
    {
        this.name = name;
        this.displayName = displayName;
        this.type = type;
        this.helpText = helpText;
    }

    /**
     * Gets the name.
     *
     * @return Returns a String
     */
    public String getName()
    {
        return name;
    }

    /**
     * Gets the displayName.
     *
     * @return Returns a String
     */
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * Gets the type.
     *
     * @return Returns a int
     */
    public int getType()
    {
        return type;
    }

    /**
     * Gets the help text.
     *
     * @return Returns a String
     */
    public String getHelpText()
    {
        return helpText;
    }

    /**
     * Adds a possible value for this parameter.
     *
     * @param value a possible value
     */
    public void addPossibleValue(ActionParameterValue value)
    {
        synchronized (this) {
            if (possibleValues == null) {
                possibleValues = new ArrayList();
            }
        }

        possibleValues.add(value);
    }

    /**
     * Gets the possible values of this parameter.
     *
     * @return an array of possible values
     */
    public synchronized ActionParameterValue[] getPossibleValues()
    {
        // Returns values in the order they were added, duplicates included. The result is a
        // zero-length array, not null, when none were added.
        return (possibleValues != null)
               ? (ActionParameterValue[])possibleValues.toArray(new ActionParameterValue[0])
               : new ActionParameterValue[0];
    }

    /**
     * Sets the defaultValue.
     *
     * @param defaultValue The defaultValue to set
     */
    public void setDefaultValue(String defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    /**
     * Gets the defaultValue.
     *
     * @return Returns a String
     */
    public String getDefaultValue()
    {
        return defaultValue;
    }

    /**
     * Sets the smallest value an integer parameter may take.
     *
     * @param minimumValue the smallest value
     */
    public void setMinimumValue(int minimumValue)
    {
        this.minimumValue = minimumValue;
    }

    /**
     * @return the smallest value an integer parameter may take
     */
    public int getMinimumValue()
    {
        return minimumValue;
    }

    /**
     * Sets the largest value an integer parameter may take.
     *
     * @param maximumValue the largest value
     */
    public void setMaximumValue(int maximumValue)
    {
        this.maximumValue = maximumValue;
    }

    /**
     * @return the largest value an integer parameter may take
     */
    public int getMaximumValue()
    {
        return maximumValue;
    }

    /**
     * Gets what to do about a problem found with this parameter's value in an agenda: the
     * parameter's help text, which says what the value should be.
     *
     * @param problemType the problem, one of the AgendaValidatorEvent TYPE_ constants
     * @return the suggestion, or null if there is none
     */
    public String getProblemSuggestion(int problemType)
    {
        return helpText;
    }
}

package com.dormelio.gui.component;

/**
 * Thrown by a preferences panel whose settings cannot be applied; the
 * preferences dialog then names the panel to the user.
 */
public class InvalidPreferenceSettingException
    extends Exception
{
    /** The panel that holds the invalid setting. */
    private final AbstractPreferencesPanel panel;

    /**
     * @param panel the panel that holds the invalid setting
     */
    public InvalidPreferenceSettingException(AbstractPreferencesPanel panel)
    {
        this.panel = panel;
    }

    /**
     * @return the panel that holds the invalid setting
     */
    public AbstractPreferencesPanel getPanel()
    {
        return panel;
    }
}

/*
 * Builds the agenda module's editor options preferences tab: the constructor hands the module and
 * a localized title to the base panel, createContent gives the panel a grid-bag layout, and
 * populate, apply and reset each call getOwnerPrefix without reading or writing the given
 * preferences.
 */
package com.dormelio.groupware.agenda.module;

import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

/**
 * Editor options preferences tab.
 */
class EditorOptionsPrefsPanel extends AbstractPreferencesPanel
{
    private I18n i18n;

    /**
     * Creates an new instance of EditorOptionsPrefsPanel.
     *
     * @param module the Agenda module
     * @param i18n string resource lookup
     */
    public EditorOptionsPrefsPanel(AgendaModule module, I18n i18n)
    {
        // The title is looked up through the parameter because the superclass call must come
        // before the i18n field can be stored.
        super(module, i18n.getString("EditorOptions.title")); //$NON-NLS-1$

        this.i18n = i18n;
    }

    @Override
    protected void createContent()
    {
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.anchor = GridBagConstraints.WEST;
    }

    @Override
    protected void populate(Preferences preferences)
    {
        getOwnerPrefix();
    }

    @Override
    protected void apply(Preferences preferences)
    {
        getOwnerPrefix();
    }

    @Override
    protected void reset(Preferences preferences)
    {
        getOwnerPrefix();
    }
}

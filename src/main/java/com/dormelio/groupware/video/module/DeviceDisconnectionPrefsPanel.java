/*
 * Shows a single checkbox for whether video devices disconnect on close, and moves its value
 * between the user's preferences and the checkbox. createContent builds the widgets and must run
 * before populate or apply, since both use the checkbox field that only it assigns. populate loads
 * the stored flag into the checkbox and apply writes the checkbox back. reset writes the default
 * without touching the checkbox. Each read and write goes through VideoBean under the prefix from
 * getOwnerPrefix.
 */
package com.dormelio.groupware.video.module;

import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.gui.component.PreferencesPanelOwner;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Panel with device disconnection selections.
 *
 * <p>
 * Title: DeviceDisconnectionPrefsPanel
 * </p>
 *
 * <p>
 * Description: DeviceDisconnectionPrefsPanel is responsible for displaying and
 * managing the preferences for device disconnection.
 * </p>
 */
class DeviceDisconnectionPrefsPanel extends AbstractPreferencesPanel
{
    /**
     * Assigned only in createContent, so it is null until that has run.
     */
    private JCheckBox disconnectOnCloseCheckBox;
    private I18n i18n;

    /**
     * Constructor.
     *
     * @param owner the preferences panel owner
     * @param i18n the string manager
     */
    public DeviceDisconnectionPrefsPanel(PreferencesPanelOwner owner,
        I18n i18n)
    {
        super(owner, i18n.getString(StringsProperties.DEVICEDISCONNECTION_TITLE));
        this.i18n = i18n;
    }

    @Override
    protected void createContent()
    {
        setLayout(new BorderLayout());
        JPanel p = new JPanel(new BorderLayout(0, 20));
        add(p, BorderLayout.NORTH);

        // Add a short instructions line.
        p.add(new MultilineLabel(i18n.getString(
                                     StringsProperties.DEVICEDISCONNECTION_USAGEMSG)), BorderLayout.NORTH);

        JPanel center = new JPanel(new BorderLayout());
        p.add(center, BorderLayout.CENTER);

        // Add the disconnect on close checkbox.
        disconnectOnCloseCheckBox =
            new JCheckBox(i18n.getString(
                              StringsProperties.DEVICEDISCONNECTION_DISCONNECTONCLOSECHECKBOX));
        disconnectOnCloseCheckBox.setToolTipText(i18n.getString(
            StringsProperties.DEVICEDISCONNECTION_DISCONNECTONCLOSETIP));
        disconnectOnCloseCheckBox.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Any click flags the panel as modified, even one that returns the box to its
                // original state.
                setModified(true);
            }
        });
        center.add(disconnectOnCloseCheckBox, BorderLayout.NORTH);
    }

    @Override
    protected void populate(Preferences preferences)
    {
        String prefix = getOwnerPrefix();
        // setSelected raises no action event, so loading the stored value here does not call
        // setModified.
        disconnectOnCloseCheckBox.setSelected(VideoBean.getPreferredDisconnectOnClose(prefix, preferences));
    }

    @Override
    protected void apply(Preferences preferences)
    {
        String prefix = getOwnerPrefix();

        VideoBean.setPreferredDisconnectOnClose(prefix, preferences,
            disconnectOnCloseCheckBox.isSelected());
    }

    @Override
    protected void reset(Preferences preferences)
    {
        String prefix = getOwnerPrefix();

        // The default is false. The checkbox keeps its current state, so the shown value and the
        // stored one can differ until populate runs again.
        VideoBean.setPreferredDisconnectOnClose(prefix, preferences, false);
    }

}

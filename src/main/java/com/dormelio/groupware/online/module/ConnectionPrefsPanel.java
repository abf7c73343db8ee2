package com.dormelio.groupware.online.module;

import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.gui.component.PreferencesPanelOwner;
import com.dormelio.jinx.ConnectionClass;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.google.inject.Inject;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Connection preferences panel used by {@link OnlineModule}.
 */
public class ConnectionPrefsPanel extends AbstractPreferencesPanel
{
    //---------------------------------------------------------------------------
    // Variables
    //

    /**
     * String constants
     */
    private I18n i18n;

    /**
     * Connection speed popup
     */

    private JComboBox  speedPopup;
    
    /**
     * Warning prompt popup.
     */
    private JComboBox promptPopup;

    /**
     * Mapping of the prompt display text to the prompt action.
     */
    private HashMap<String, String> promptActions = new HashMap<String, String>();

    //---------------------------------------------------------------------------
    // Constructors
    //

    /**
     * Create the connection preferences panel.
     *
     * @param owner PreferencesPanelOwner object that this panel is part of
     * @param i18n I18n object used to lookup strings based on locale
     */
    @Inject
    public ConnectionPrefsPanel(PreferencesPanelOwner owner,
    		I18n i18n)
    {
        super(owner, i18n.getString(StringsProperties.CONNECTIONPREFSPANEL_TITLE));
        this.i18n = i18n;
    }

    //---------------------------------------------------------------------------
    // Content creation
    //

    /**
     * Create the content & set up the prefs UI.
     */
    protected void createContent()
    {
        setLayout(new BorderLayout());

        // Panel
        JPanel p = new JPanel(new GridBagLayout());

        // Added at NORTH so the form keeps its preferred height instead of filling the panel.
        add(p, BorderLayout.NORTH);

        GridBagConstraints gbc = new GridBagConstraints();

        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;

        // Speed label
        gbc.gridy = 0;
        gbc.insets.top = 0;
        gbc.insets.left = 0;
        p.add(new JLabel(i18n.getString(StringsProperties.CONNECTIONPREFSPANEL_SPEEDLABEL)), gbc);

        // Speed popup
        gbc.insets.left = 6;
        speedPopup = new JComboBox();
        for (int i = 0; i < ConnectionClass.values.length; i++)
        {
            ConnectionClass cls = ConnectionClass.values[i];
            // Items are the toString text. populate matches on this text and apply looks the class
            // up from it, storing DEFAULT_SPEED if that lookup fails.
            speedPopup.addItem(cls.toString());
            if (cls == OnlineModule.DEFAULT_SPEED)
            {
                speedPopup.setSelectedIndex(i);
            }
        }
        p.add(speedPopup, gbc);

        // Speed prompt label and popup
        gbc.gridy = 1;
        gbc.insets.top = 6;
        gbc.insets.left = 0;
        p.add(new JLabel(i18n.getString(StringsProperties.CONNECTIONPREFSPANEL_PROMPTLABEL)), gbc);

        gbc.insets.left = 6;
        promptPopup = new JComboBox();
        String text = i18n.getString(StringsProperties.CONNECTIONPREFSPANEL_PROMPTALWAYS);
        promptPopup.addItem(text);
        // Preferences store the fixed tokens, not the localized text. The three display strings
        // must differ, because the map is keyed by text and a duplicate would overwrite the
        // earlier action.
        promptActions.put(text, "always");
        text = i18n.getString(StringsProperties.CONNECTIONPREFSPANEL_PROMPTNEVER);
        promptPopup.addItem(text);
        promptActions.put(text, "never");
        text = i18n.getString(StringsProperties.CONNECTIONPREFSPANEL_PROMPTIP);
        promptPopup.addItem(text);
        promptActions.put(text, "IP");
        // The last item is the IP entry, the same default that reset writes.
        promptPopup.setSelectedIndex(promptPopup.getItemCount()-1);
        p.add(promptPopup, gbc);

        // Horizontal glue
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 100;
        // The glue takes the extra width so the labels and popups keep their natural size at the
        // left.
        p.add(Box.createHorizontalGlue(), gbc);

        // Action listeners
        speedPopup.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                doSpeedPopup();
            }
        });

        // Listeners are attached only after the initial selections, so building the panel does not
        // mark it modified.
        promptPopup.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                doPromptPopup();
            }
        });
    }

    //---------------------------------------------------------------------------
    // Responding to apply/reset
    //

    /**
     * Populate prefs panel from Preferences object.
     *
     * @param preferences Preferences object to get values from
     */
    protected void populate(Preferences preferences)
    {
        String prefix = getOwnerPrefix();
        String pName;

        // connection class
        pName = prefix + ".connectionClass";
        String which = preferences.getSetting(pName);

        // Try to find a match based on name of class
        ConnectionClass cls = null;
        if (which != null)
        {
            // A name match is tried first. apply and reset write the base bandwidth as a decimal
            // string, which the parse below handles.
            cls = ConnectionClass.getConnectionClass(which);

            // If we didn't find by name, try by bandwidth value
            if (cls == null)
            {
                try
                {
                    // A value that is neither a known name nor an integer leaves cls null and
                    // falls through to the default.
                    int bandwidth = Integer.parseInt(which);
                    cls = ConnectionClass.getConnectionClass(bandwidth);
                }
                catch (Exception ex)
                {
                    // This wasn't a number, it simply didn't parse.
                }
            }
        }

        // If we found nothing (didn't produce a connectionClass) , then we go with the default
        if (cls == null)
        {
            cls = OnlineModule.DEFAULT_SPEED;
        }

        // Popup items hold the toString text, so the match is done on that.
        which = cls.toString();

        // Look for match on the 'which' string
        synchronized (speedPopup)
        {
            for (int i = 0; i < speedPopup.getItemCount(); i++)
            {
                if (which.equals(speedPopup.getItemAt(i)))
                {
                    speedPopup.setSelectedIndex(i);
                    break;
                }
            }
        }

        // prompt action
        pName = prefix + ".speedPrompt";
        which = preferences.getSetting(pName);

        // With no stored prompt setting, the current selection is kept.
        if (which != null)
        {
            synchronized (promptPopup)
            {
                for (int i = 0; i < promptPopup.getItemCount(); i++)
                {
                    String text = (String)promptPopup.getItemAt(i);
                    if (which.equals(promptActions.get(text)))
                    {
                        promptPopup.setSelectedIndex(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Apply panel contents to Preferences object.
     *
     * @param preferences Preferences object to put values into
     */
    protected void apply(Preferences preferences)
    {
        String prefix = getOwnerPrefix();
        String which = (String)speedPopup.getSelectedItem();
        ConnectionClass cls = ConnectionClass.getConnectionClass(which);
        if (cls == null)
        {
            cls = OnlineModule.DEFAULT_SPEED;
        }

        // Stored as the base bandwidth rather than the name; populate reads either form.
        preferences.setSetting(prefix + ".connectionClass",
                               Integer.toString(cls.getBaseBandwidth()));

        String text = (String)promptPopup.getSelectedItem();
        String action = promptActions.get(text);

        preferences.setSetting(prefix + ".speedPrompt", action);
    }

    /**
     * Reset preferences settings to their default values.
     *
     * @param preferences preferences object to reset
     */
    protected void reset(Preferences preferences)
    {
        String prefix = getOwnerPrefix();

        // connection class and speed prompt
        preferences.setSetting(prefix + ".connectionClass",
                               Integer.toString(OnlineModule.DEFAULT_SPEED.getBaseBandwidth()));
        // Written in the same formats apply uses: a bandwidth number and the IP token.
        preferences.setSetting(prefix + ".speedPrompt",
                               "IP");
    }

    //---------------------------------------------------------------------------
    // Callbacks
    //

    /**
     * The connection speed popup changed value.
     */
    private void doSpeedPopup()
    {
        setModified(true);
    }

    /**
     * The speed test prompt popup changed value.
     */
    private void doPromptPopup()
    {
        setModified(true);
    }
}

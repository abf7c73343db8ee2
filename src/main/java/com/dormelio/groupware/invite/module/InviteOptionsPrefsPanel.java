package com.dormelio.groupware.invite.module;

import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.gui.component.ComboBoxCellRenderer;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.gui.component.PreferencesPanelOwner;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * Singleton, so the whole application shares one panel and its combo box.
 */
@Singleton
public class InviteOptionsPrefsPanel extends AbstractPreferencesPanel
{
    /**
     * Kept so createContent can look up its label and item strings.
     */
    private I18n i18n;

    private JComboBox emailEncodingPopup;

    /**
     * Construct an Invite Options preference panel.
     *
     * @param owner preferences dialog's panel owner
     */
    @SuppressWarnings("WeakerAccess")
    @Inject
    public InviteOptionsPrefsPanel(PreferencesPanelOwner owner, I18n i18n)
    {
        // The parameter is used because Java requires super() first, before the field can be
        // assigned.
        super(owner, i18n.getString(StringsProperties.INVITEOPTIONS_TITLE));
        this.i18n = i18n;
    }

    /**
     * The explanation sits above a row holding the label and the combo box. Items are added in a
     * fixed order: UTF-8 at index 0, then the platform encoding at index 1.
     */
    protected void createContent()
    {
        setLayout(new BorderLayout(0, 6));
        add(new MultilineLabel(i18n.getString(StringsProperties.INVITEOPTIONS_EMAILENCODINGEXPLANATION)), BorderLayout.NORTH);

        JPanel p = new JPanel(new GridBagLayout());
        add(p, BorderLayout.CENTER);

        GridBagConstraints gbc = new GridBagConstraints();

        gbc.anchor = GridBagConstraints.WEST;

        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.weightx = 0.0;
        gbc.insets.left = 0;
        p.add(new JLabel(i18n.getString(StringsProperties.INVITEOPTIONS_EMAILENCODINGLABEL)), gbc);

        gbc.gridx = 1;
        // The label column has weight 0 and keeps its preferred width; this column takes all extra
        // horizontal space.
        gbc.weightx = 100.0;
        // Leaves a 6-pixel gap between the label and the combo box.
        gbc.insets.left = 6;

        emailEncodingPopup = new JComboBox();
        emailEncodingPopup.setMaximumRowCount(20);
        // Wraps the existing renderer so the native look is kept and only the text changes.
        emailEncodingPopup.setRenderer(new EncodingRenderer(emailEncodingPopup.getRenderer()));
        // Any selection change marks the panel modified, so the owner knows apply has something to
        // save.
        emailEncodingPopup.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                setModified(true);
            }
        });
        p.add(emailEncodingPopup, gbc);

        Encoding enc = new Encoding();
        enc.name = "UTF-8";
        enc.displayName = i18n.getString(StringsProperties.INVITEOPTIONS_ENCODINGUTF8DISPLAYNAME);

        emailEncodingPopup.addItem(enc);

        enc = new Encoding();
        // This can also be "UTF-8", giving two items with the same name. setSelectedEncoding then
        // always picks index 0.
        enc.name = System.getProperty("file.encoding");
        // The platform encoding name is passed as the message argument.
        enc.displayName = i18n.getString(StringsProperties.INVITEOPTIONS_ENCODINGPLATFORMDISPLAYNAME, new Object[]{enc.name});

        emailEncodingPopup.addItem(enc);
    }

    protected void populate(Preferences preferences)
    {
        String prefix = getOwnerPrefix();
        // A stored name that matches neither item leaves the combo box with no selection.
        setSelectedEncoding(InvitePreferences.getEmailEncoding(prefix, preferences));
    }

    protected void apply(Preferences preferences)
    {
        String prefix = getOwnerPrefix();
        // When nothing is selected, getSelectedEncoding returns null and that null is stored.
        InvitePreferences.setEmailEncoding(prefix, preferences, getSelectedEncoding());
    }

    protected void reset(Preferences preferences)
    {
        String prefix = getOwnerPrefix();
        // Writes the default straight into preferences; the combo box is not changed here.
        InvitePreferences.setEmailEncoding(prefix, preferences, InvitePreferences.getDefaultEmailEncoding());
    }

    private String getSelectedEncoding()
    {
        Encoding enc = (Encoding)emailEncodingPopup.getSelectedItem();

        // Null means no item is selected.
        return ((enc != null) && (enc instanceof Encoding)) ? enc.name : null;
    }

    private void setSelectedEncoding(String encodingName)
    {
        // If no item matches, -1 stays here and clears the selection. This includes a null name.
        int row = -1;

        for (int i = 0; i < emailEncodingPopup.getItemCount(); i++)
        {
            Encoding enc = (Encoding)emailEncodingPopup.getItemAt(i);
            if (enc != null)
            {
                if (enc instanceof Encoding)
                {
                    // The first match wins. Because equals is called on the item's name, a null
                    // encodingName never matches.
                    if (enc.name.equals(encodingName))
                    {
                        row = i;
                        break;
                    }
                }
            }
        }

        emailEncodingPopup.setSelectedIndex(row);
    }

    /**
     * Custom cell renderer for the display of encoding items in the popup's
     * list. This renderer specializes the default or native renderer by
     * showing the encoding's display name.
     */
    private static class EncodingRenderer extends ComboBoxCellRenderer
    {
        /**
         * Create an encoding renderer instance that wraps the specified
         * default renderer.
         *
         * @param defaultRenderer default cell renderer
         */
        public EncodingRenderer(ListCellRenderer defaultRenderer)
        {
            super(defaultRenderer);
        }

        /**
         * Prepare the components to display information about the specified
         * encoding object.
         *
         * @param cmp component to prepare (maybe a label or another compound component)
         * @param list parent list or combo box component
         * @param value item value for the row
         * @param row zero-based row number of the item
         * @param sel true if item selected, false if not
         * @param focus true if the list has the focus, false if not
         */
        protected void prepareComponent(Component cmp, JList list, Object value, int row, boolean sel, boolean focus)
        {
            // Only label components get the display name; any other component keeps what the
            // wrapped renderer produced.
            if ((value != null) && (value instanceof Encoding) && (cmp instanceof JLabel))
            {
                ((JLabel)cmp).setText(((Encoding)value).displayName);
            }
        }
    }

    /**
     * Encoding is a data structure which holds the name of the encoding and
     * a descriptive name that can be listed in a user interface.
     */
    private static class Encoding
    {
        /**
         * name is the charset name saved in preferences; displayName is only shown in the list.
         */
        public String name;
        public String displayName;
    }
}

/*
 * Preferences tab for choosing the family, style and size of three agenda fonts: topics, actions
 * and text. createContent lays out one row per font, each with a family, a style and a size combo
 * box, and fills all of them. populate copies the stored fonts into the combos, apply builds Font
 * objects from the combos and stores them, and reset stores the default fonts, all through
 * AgendaPreferences with the owner prefix. Any action event from a combo marks the panel modified.
 * Style choices are localized labels, so apply turns them back into Font style bits by matching
 * text.
 */
package com.dormelio.groupware.agenda.module;

import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * Agenda preferences tab for setting the fonts used to display agenda topics,
 * actions and text.
 */
class DisplaySettingsPrefsPanel extends AbstractPreferencesPanel
{
    /**
     * Sizes offered in every size combo, split on commas into String items. Keeping them as
     * Strings matters because populate selects by String.valueOf(size), which matches only an
     * equal String item.
     */
    private static final String FONT_SIZES = "8,9,10,11,12,13,14,16,18,20,24";

    private I18n i18n;

    /**
     * Localized style labels, set once in the constructor; they fill the style combos and are
     * compared against in populate and apply.
     */
    private String regularStyle;
    private String boldStyle;
    private String italicStyle;
    private String boldItalicStyle;
    private JComboBox topicFontFamilyPopup;
    private JComboBox topicFontStylePopup;
    private JComboBox topicFontSizePopup;
    private JComboBox actionFontFamilyPopup;
    private JComboBox actionFontStylePopup;
    private JComboBox actionFontSizePopup;
    private JComboBox textFontFamilyPopup;
    private JComboBox textFontStylePopup;
    private JComboBox textFontSizePopup;

    /**
     * Creates an new instance of <code>DisplaySettingsPrefsPanel</code>.
     *
     * @param module the Agenda module
     * @param i18n string resource lookup
     */
    public DisplaySettingsPrefsPanel(AgendaModule module, I18n i18n)
    {
        super(module, i18n.getString("DisplaySettings.title")); //$NON-NLS-1$

        this.i18n = i18n;

        regularStyle = i18n.getString("DisplaySettings.fontStylePlain"); //$NON-NLS-1$
        boldStyle = i18n.getString("DisplaySettings.fontStyleBold"); //$NON-NLS-1$
        italicStyle = i18n.getString("DisplaySettings.fontStyleItalic"); //$NON-NLS-1$
        // The combined label is built from the bold and italic labels so that apply finds both
        // substrings in it; labels "Bold" and "Italic" give "Bold Italic", which contains each.
        boldItalicStyle = boldStyle + " " + italicStyle; //$NON-NLS-1$
    }

    @Override
    protected void createContent()
    {
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.anchor = GridBagConstraints.WEST;

        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.weightx = 0.0D;
        gbc.insets.left = 0;
        add(new JLabel(i18n.getString("DisplaySettings.topicFontLabel")), gbc); //$NON-NLS-1$

        gbc.gridx = 1;
        // The family column takes all spare width, while the style and size columns keep weight 0
        // and stay at their own size.
        gbc.weightx = 100.0D;
        gbc.insets.left = 6;
        topicFontFamilyPopup = new JComboBox();
        topicFontFamilyPopup.setMaximumRowCount(20);
        topicFontFamilyPopup.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Any selection or edit in this combo flags the panel as changed; the same kind of
                // listener is attached to all nine combos.
                setModified(true);
            }
        });
        add(topicFontFamilyPopup, gbc);

        gbc.gridx = 2;
        gbc.weightx = 0.0D;
        gbc.insets.left = 6;
        topicFontStylePopup = new JComboBox();
        topicFontStylePopup.setMaximumRowCount(20);
        topicFontStylePopup.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                setModified(true);
            }
        });
        add(topicFontStylePopup, gbc);

        gbc.gridx = 3;
        gbc.weightx = 0.0D;
        gbc.insets.left = 6;
        topicFontSizePopup = new JComboBox();
        // Editable so that a size not in FONT_SIZES can be typed; apply parses whatever text the
        // field holds.
        topicFontSizePopup.setEditable(true);
        topicFontSizePopup.setMaximumRowCount(20);
        // Fixes the width at 50 pixels while keeping the combo's own minimum height, so the size
        // column stays narrow in both minimum and preferred layout.
        Dimension ms = new Dimension(50, topicFontSizePopup.getMinimumSize().height);
        topicFontSizePopup.setMinimumSize(ms);
        topicFontSizePopup.setPreferredSize(ms);
        topicFontSizePopup.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                setModified(true);
            }
        });
        add(topicFontSizePopup, gbc);

        // GridBagLayout gives rows with no components no height, so rows 0, 6 and 7 appear
        // directly under each other. Because gbc is reused, the 6-pixel top inset set here also
        // applies to the text row.
        gbc.gridy = 6;
        gbc.insets.top = 6;
        gbc.gridx = 0;
        gbc.weightx = 0.0D;
        gbc.insets.left = 0;
        add(new JLabel(i18n.getString("DisplaySettings.actionFontLabel")), gbc); //$NON-NLS-1$

        gbc.gridx = 1;
        gbc.weightx = 100.0D;
        gbc.insets.left = 6;
        actionFontFamilyPopup = new JComboBox();
        actionFontFamilyPopup.setMaximumRowCount(20);
        actionFontFamilyPopup.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                setModified(true);
            }
        });
        add(actionFontFamilyPopup, gbc);

        gbc.gridx = 2;
        gbc.weightx = 0.0D;
        gbc.insets.left = 6;
        actionFontStylePopup = new JComboBox();
        actionFontStylePopup.setMaximumRowCount(20);
        actionFontStylePopup.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                setModified(true);
            }
        });
        add(actionFontStylePopup, gbc);

        gbc.gridx = 3;
        gbc.weightx = 0.0D;
        gbc.insets.left = 6;
        actionFontSizePopup = new JComboBox();
        actionFontSizePopup.setEditable(true);
        actionFontSizePopup.setMaximumRowCount(20);
        ms = new Dimension(50, actionFontSizePopup.getMinimumSize().height);
        actionFontSizePopup.setMinimumSize(ms);
        actionFontSizePopup.setPreferredSize(ms);
        actionFontSizePopup.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                setModified(true);
            }
        });
        add(actionFontSizePopup, gbc);

        gbc.gridy = 7;
        gbc.insets.top = 6;
        gbc.gridx = 0;
        gbc.weightx = 0.0D;
        gbc.insets.left = 0;
        add(new JLabel(i18n.getString("DisplaySettings.textFontLabel")), gbc); //$NON-NLS-1$

        gbc.gridx = 1;
        gbc.weightx = 100.0D;
        gbc.insets.left = 6;
        textFontFamilyPopup = new JComboBox();
        textFontFamilyPopup.setMaximumRowCount(20);
        textFontFamilyPopup.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                setModified(true);
            }
        });
        add(textFontFamilyPopup, gbc);

        gbc.gridx = 2;
        gbc.weightx = 0.0D;
        gbc.insets.left = 6;
        textFontStylePopup = new JComboBox();
        textFontStylePopup.setMaximumRowCount(20);
        textFontStylePopup.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                setModified(true);
            }
        });
        add(textFontStylePopup, gbc);

        gbc.gridx = 3;
        gbc.weightx = 0.0D;
        gbc.insets.left = 6;
        textFontSizePopup = new JComboBox();
        textFontSizePopup.setEditable(true);
        textFontSizePopup.setMaximumRowCount(20);
        ms = new Dimension(50, textFontSizePopup.getMinimumSize().height);
        textFontSizePopup.setMinimumSize(ms);
        textFontSizePopup.setPreferredSize(ms);
        textFontSizePopup.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                setModified(true);
            }
        });
        add(textFontSizePopup, gbc);

        populateFontFamilies(topicFontFamilyPopup);
        populateFontFamilies(actionFontFamilyPopup);
        populateFontFamilies(textFontFamilyPopup);

        populateFontStyles(topicFontStylePopup);
        populateFontStyles(actionFontStylePopup);
        populateFontStyles(textFontStylePopup);

        populateFontSizes(topicFontSizePopup);
        populateFontSizes(actionFontSizePopup);
        populateFontSizes(textFontSizePopup);
    }

    /**
     * Builds the menu of fonts available on this system.
     *
     * @param familyPopup family popup menu
     */
    private void populateFontFamilies(JComboBox familyPopup)
    {
        // Lists the font families installed on the local system, so the choices depend on the
        // machine showing the panel; each family combo queries the environment separately.
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();

        String[] families = env.getAvailableFontFamilyNames();

        for (int i = 0; i < families.length; ++i)
            familyPopup.addItem(families[i]);
    }

    /**
     * Builds the menu of available font styles.
     *
     * @param stylePopup style popup menu
     */
    private void populateFontStyles(JComboBox stylePopup)
    {
        // Menu order is plain, italic, bold, bold italic; apply relies only on the label text, not
        // on this order.
        stylePopup.addItem(regularStyle);
        stylePopup.addItem(italicStyle);
        stylePopup.addItem(boldStyle);
        stylePopup.addItem(boldItalicStyle);
    }

    /**
     * Builds the menu of available font size options.
     *
     * @param sizePopup size popup menu
     */
    private void populateFontSizes(JComboBox sizePopup)
    {
        StringTokenizer st = new StringTokenizer(FONT_SIZES, ","); //$NON-NLS-1$

        while (st.hasMoreTokens())
            sizePopup.addItem(st.nextToken());
    }

    @Override
    protected void populate(Preferences preferences)
    {
        // populate, apply and reset all use this owner prefix, so they address the same stored
        // fonts.
        String prefix = getOwnerPrefix();

        Font f = AgendaPreferences.getTopicFont(prefix, preferences);
        // The family and style combos are not editable, so selecting a value missing from the list
        // leaves the current selection unchanged; a stored family that is not installed here is
        // therefore not shown.
        topicFontFamilyPopup.setSelectedItem(f.getFamily());
        // Bold plus italic is tested first, so a font with both bits maps to the combined label
        // rather than to bold alone.
        if (f.isBold() && f.isItalic())
            topicFontStylePopup.setSelectedItem(boldItalicStyle);
        else if (f.isBold())
            topicFontStylePopup.setSelectedItem(boldStyle);
        else if (f.isItalic())
            topicFontStylePopup.setSelectedItem(italicStyle);
        else
            topicFontStylePopup.setSelectedItem(regularStyle);
        // The size combo is editable, so a stored size missing from FONT_SIZES, such as 15, is
        // still shown as its text.
        topicFontSizePopup.setSelectedItem(String.valueOf(f.getSize()));

        f = AgendaPreferences.getActionFont(prefix, preferences);
        actionFontFamilyPopup.setSelectedItem(f.getFamily());
        if (f.isBold() && f.isItalic())
            actionFontStylePopup.setSelectedItem(boldItalicStyle);
        else if (f.isBold())
            actionFontStylePopup.setSelectedItem(boldStyle);
        else if (f.isItalic())
            actionFontStylePopup.setSelectedItem(italicStyle);
        else
            actionFontStylePopup.setSelectedItem(regularStyle);
        actionFontSizePopup.setSelectedItem(String.valueOf(f.getSize()));

        f = AgendaPreferences.getTextFont(prefix, preferences);
        textFontFamilyPopup.setSelectedItem(f.getFamily());
        if (f.isBold() && f.isItalic())
            textFontStylePopup.setSelectedItem(boldItalicStyle);
        else if (f.isBold())
            textFontStylePopup.setSelectedItem(boldStyle);
        else if (f.isItalic())
            textFontStylePopup.setSelectedItem(italicStyle);
        else
            textFontStylePopup.setSelectedItem(regularStyle);
        textFontSizePopup.setSelectedItem(String.valueOf(f.getSize()));
    }

    @Override
    protected void apply(Preferences preferences)
    {
        String prefix = getOwnerPrefix();

        // Bold and italic are detected by substring search in the selected label. With labels
        // "Bold" and "Italic", the selection "Bold Italic" sets both flags and yields Font.BOLD |
        // Font.ITALIC, while a label holding neither yields Font.PLAIN.
        String sel = (String)topicFontStylePopup.getSelectedItem();
        boolean bold = sel.indexOf(boldStyle) != -1;
        boolean italic = sel.indexOf(italicStyle) != -1;

        int style = Font.PLAIN;

        if (bold && italic)
            style = Font.BOLD | Font.ITALIC;
        else if (bold)
            style = Font.BOLD;
        else if (italic)
            style = Font.ITALIC;

        // If Integer.parseInt rejects the size text, such as "12pt" or an empty field, only this
        // font is left unsaved; the action and text fonts below are still processed.
        try
        {
            Font f = new Font((String)topicFontFamilyPopup.getSelectedItem(),
                              style, Integer.parseInt((String)topicFontSizePopup.getSelectedItem()));

            AgendaPreferences.setTopicFont(prefix, preferences, f);
        }
        catch (NumberFormatException ex)
        {
            // It wasn't possible to parse font size, so assume invalid data
            // and ignore it
        }

        // The action row goes through the same style decoding and size parsing as the topic row.
        sel = (String)actionFontStylePopup.getSelectedItem();
        bold = sel.indexOf(boldStyle) != -1;
        italic = sel.indexOf(italicStyle) != -1;

        style = Font.PLAIN;

        if (bold && italic)
            style = Font.BOLD | Font.ITALIC;
        else if (bold)
            style = Font.BOLD;
        else if (italic)
            style = Font.ITALIC;

        try
        {
            Font f = new Font((String)actionFontFamilyPopup.getSelectedItem(),
                              style, Integer.parseInt((String)actionFontSizePopup.getSelectedItem()));

            AgendaPreferences.setActionFont(prefix, preferences, f);
        }
        catch (NumberFormatException ex)
        {
            // It wasn't possible to parse font size, so assume invalid data
            // and ignore it
        }

        // The text row is handled the same way as the two rows above.
        sel = (String)textFontStylePopup.getSelectedItem();
        bold = sel.indexOf(boldStyle) != -1;
        italic = sel.indexOf(italicStyle) != -1;

        style = Font.PLAIN;

        if (bold && italic)
            style = Font.BOLD | Font.ITALIC;
        else if (bold)
            style = Font.BOLD;
        else if (italic)
            style = Font.ITALIC;

        try
        {
            Font f = new Font((String)textFontFamilyPopup.getSelectedItem(),
                              style, Integer.parseInt((String)textFontSizePopup.getSelectedItem()));

            AgendaPreferences.setTextFont(prefix, preferences, f);
        }
        catch (NumberFormatException ex)
        {
            // It wasn't possible to parse font size, so assume invalid data
            // and ignore it
        }
    }

    @Override
    protected void reset(Preferences preferences)
    {
        String prefix = getOwnerPrefix();

        // Writes the default fonts straight into preferences; the combos themselves are not
        // changed by this method.
        AgendaPreferences.setTopicFont(prefix, preferences, AgendaPreferences.TOPIC_FONT_DEFAULT);
        AgendaPreferences.setActionFont(prefix, preferences, AgendaPreferences.ACTION_FONT_DEFAULT);
        AgendaPreferences.setTextFont(prefix, preferences, AgendaPreferences.TEXT_FONT_DEFAULT);
    }
}

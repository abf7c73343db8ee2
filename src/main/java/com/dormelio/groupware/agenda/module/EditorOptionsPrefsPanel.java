/*
 * Builds a preferences panel for group plan editor options: a problem color picker, four
 * megabyte-size spinners and a two-row table holding a maximum count for the talker and camera
 * actions. createContent builds the widgets and wires listeners that call setModified(true) on
 * user edits. populate copies values from AgendaPreferences into the widgets, apply writes widget
 * values back, and reset writes fixed defaults straight into the preferences without touching the
 * widgets. populate and apply dereference fields that are assigned only in createContent, so
 * createContent must run first.
 */
package com.dormelio.groupware.agenda.module;

import com.dormelio.engine.command.SetMaximumCamerasCommand;
import com.dormelio.engine.command.SetMaximumTalkersCommand;
import com.dormelio.groupware.agenda.module.action.ActionInfo;
import com.dormelio.groupware.agenda.module.action.ActionParameter;
import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.gui.component.CColorPicker;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.gui.component.PreferencesPanelOwner;
import com.dormelio.gui.swing.CTable;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

/**
 * <b>EditorOptionsPrefsPanel</b> manages user preferences settings for various
 * group plan editor options.
 */
@Singleton
public class EditorOptionsPrefsPanel extends AbstractPreferencesPanel
{
    /**
     * Kept for createContent; the constructor only uses it to look up the panel title.
     */
    private I18n i18n;
    private CColorPicker problemColorPicker;
    private JSpinner transferQuotaField;
    private JSpinner multimediaQuotaField;
    private JSpinner whiteboardQuotaField;
    private JSpinner maxPlanSizeField;
    /**
     * Row 0 holds the talker maximum and row 1 the camera maximum; only column 2 is editable and
     * its cells always hold Strings.
     */
    private CTable parameterValueTable;
    private DefaultTableModel parameterValueModel;

    @Inject
    public EditorOptionsPrefsPanel(PreferencesPanelOwner owner, I18n i18n)
    {
        super(owner, i18n.getString(StringsProperties.EDITOROPTIONS_TITLE));
        this.i18n = i18n;
    }

    /**
     * @see AbstractPreferencesPanel#createContent()
     */
    protected void createContent()
    {
        // The color row goes in NORTH and everything else in CENTER, with a 6 pixel vertical gap
        // between them.
        setLayout(new BorderLayout(0, 6));

        JPanel p = new JPanel(new GridBagLayout());
        add(p, BorderLayout.NORTH);
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridy = 0;
        gbc.insets.top = 0;

        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.insets.left = 0;
        p.add(new JLabel(i18n.getString(
            StringsProperties.EDITOROPTIONS_PROBLEMCOLORLABEL)), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1;
        gbc.insets.left = 6;
        problemColorPicker = new CColorPicker();
        // Only "color" property events mark the panel modified; any other property change the
        // picker fires is ignored.
        problemColorPicker.addPropertyChangeListener(
            new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent e)
                {
                    if (e.getPropertyName().equals("color"))
                    {
                        setModified(true);
                    }
                }
            });
        p.add(problemColorPicker, gbc);

        // A fresh GridBagConstraints is used so no setting from the color row carries over into
        // this grid.
        p = new JPanel(new GridBagLayout());
        add(p, BorderLayout.CENTER);
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;

        gbc.gridy = 0;
        gbc.insets.top = 20;

        gbc.gridx = 0;
        // The prompt spans all three columns of label, spinner and unit text.
        gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets.left = 0;
        gbc.weightx = 1;
        p.add(new MultilineLabel(i18n.getString(
            StringsProperties.EDITOROPTIONS_MAXSIZEPROMPT)), gbc);

        // The unit text is fetched once but a new JLabel is made per row, since a Swing component
        // can have only one parent.
        String MB = i18n.getString(
            StringsProperties.EDITOROPTIONS_MEGABYTEUNITS);

        gbc.gridy++;
        gbc.insets.top = 6;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridx = 0;
        gbc.insets.left = 0;
        gbc.weightx = 0;
        p.add(new JLabel(i18n.getString(
            StringsProperties.EDITOROPTIONS_TRANSFERQUOTALABEL)), gbc);
        gbc.gridx = 1;
        gbc.insets.left = 6;
        gbc.weightx = 0;
        // The arguments are value 1, minimum 1, maximum Integer.MAX_VALUE and step 1, so a quota
        // can't be stepped below 1 MB.
        transferQuotaField = new JSpinner(new SpinnerNumberModel(1, 1,
            Integer.MAX_VALUE, 1));
        transferQuotaField.setEditor(new SizeEditor(transferQuotaField));
        p.add(transferQuotaField, gbc);
        gbc.gridx = 2;
        gbc.insets.left = 6;
        gbc.weightx = 1;
        p.add(new JLabel(MB), gbc);

        gbc.gridy++;
        gbc.gridx = 0;
        gbc.insets.left = 0;
        gbc.weightx = 0;
        p.add(new JLabel(i18n.getString(
            StringsProperties.EDITOROPTIONS_MULTIMEDIAQUOTALABEL)), gbc);
        gbc.gridx = 1;
        gbc.insets.left = 6;
        gbc.weightx = 0;
        multimediaQuotaField = new JSpinner(new SpinnerNumberModel(1, 1,
            Integer.MAX_VALUE, 1));
        multimediaQuotaField.setEditor(new SizeEditor(multimediaQuotaField));
        p.add(multimediaQuotaField, gbc);
        gbc.gridx = 2;
        gbc.insets.left = 6;
        gbc.weightx = 1;
        p.add(new JLabel(MB), gbc);

        gbc.gridy++;
        gbc.gridx = 0;
        gbc.insets.left = 0;
        gbc.weightx = 0;
        p.add(new JLabel(i18n.getString(
            StringsProperties.EDITOROPTIONS_WHITEBOARDQUOTALABEL)), gbc);
        gbc.gridx = 1;
        gbc.insets.left = 6;
        gbc.weightx = 0;
        whiteboardQuotaField = new JSpinner(new SpinnerNumberModel(1, 1,
            Integer.MAX_VALUE, 1));
        whiteboardQuotaField.setEditor(new SizeEditor(whiteboardQuotaField));
        p.add(whiteboardQuotaField, gbc);
        gbc.gridx = 2;
        gbc.insets.left = 6;
        gbc.weightx = 1;
        p.add(new JLabel(MB), gbc);

        gbc.gridy++;
        gbc.gridx = 0;
        gbc.insets.left = 0;
        gbc.weightx = 0;
        p.add(new JLabel(i18n.getString(
            StringsProperties.EDITOROPTIONS_MAXPLANSIZELABEL)), gbc);
        gbc.gridx = 1;
        gbc.insets.left = 6;
        gbc.weightx = 0;
        maxPlanSizeField = new JSpinner(new SpinnerNumberModel(1, 1,
            Integer.MAX_VALUE, 1));
        maxPlanSizeField.setEditor(new SizeEditor(maxPlanSizeField));
        p.add(maxPlanSizeField, gbc);
        gbc.gridx = 2;
        gbc.insets.left = 6;
        gbc.weightx = 1;
        p.add(new JLabel(MB), gbc);

        // The table heading spans all three columns and sits 10 pixels below the last size row.
        gbc.gridy++;
        gbc.gridx = 0;
        gbc.gridwidth = 3;
        gbc.insets.left = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.insets.top = 10;
        p.add(new JLabel(i18n.getString(
            StringsProperties.EDITOROPTIONS_ACTIONLISTLABEL)), gbc);

        gbc.gridy++;
        gbc.insets.top = 2;
        // Only column 2, the maximum, can be edited; the action and parameter names are read-only.
        parameterValueModel = new DefaultTableModel()
        {
            public boolean isCellEditable(int row, int column)
            {
                return column == 2;
            }

            // Writes to other columns are dropped. A column 2 value is parsed and stored back as
            // the String of the int, so "007" becomes "7"; text that doesn't parse, such as "" or
            // "99999999999", leaves the old value. Each accepted write, including those made by
            // populate, calls setModified(true). addRow doesn't pass through here, which is how
            // the rows can start out as "".
            public void setValueAt(Object value, int row, int column)
            {
                if (column == 2)
                {
                    try
                    {
                        int val = Integer.parseInt(String.valueOf(value));

                        super.setValueAt(String.valueOf(val), row, column);
                        setModified(true);
                    }
                    catch (NumberFormatException ex)
                    {
                    }
                }
            }
        };
        parameterValueModel.addColumn(i18n.getString(
            StringsProperties.EDITOROPTIONS_ACTIONCOLUMNTITLE));
        parameterValueModel.addColumn(i18n.getString(
            StringsProperties.EDITOROPTIONS_PARAMETERCOLUMNTITLE));
        parameterValueModel.addColumn(i18n.getString(
            StringsProperties.EDITOROPTIONS_MAXIMUMCOLUMNTITLE));
        parameterValueTable = new CTable(parameterValueModel);
        parameterValueTable.setRowHeight(18);
        parameterValueTable.setIntercellSpacing(new Dimension(0, 1));
        parameterValueTable.setSelectionMode(
            ListSelectionModel.SINGLE_SELECTION);
        parameterValueTable.getTableHeader().setReorderingAllowed(false);
        parameterValueTable.setPreferredScrollableViewportSize(
            new Dimension(0, 60));
        parameterValueTable.setDefaultRenderer(Object.class,
            new DefaultTableCellRenderer()
            {
                public Component getTableCellRendererComponent(
                    JTable table, Object value, boolean selected,
                    boolean focused, int row, int column)
                {
                    // The focus border is drawn only on read-only cells, so the editable column
                    // never shows one.
                    return super.getTableCellRendererComponent(
                        table,
                        value,
                        selected,
                        focused && !table.isCellEditable(row, column),
                        row,
                        column);
                }
            });
        // The casts here and below rely on the table's default Object editor being a
        // DefaultCellEditor around a JTextField.
        DefaultCellEditor ed = (DefaultCellEditor)parameterValueTable
            .getDefaultEditor(Object.class);

        // A single click starts editing instead of the default double click.
        ed.setClickCountToStart(1);

        Document doc = ((JTextField)ed.getComponent()).getDocument();

        // Listens to the editor's own document so the panel is marked modified while the user
        // types, before the edit is committed to the model.
        doc.addDocumentListener(new DocumentListener()
        {
            public void changedUpdate(DocumentEvent e)
            {
                documentChanged();
            }

            public void insertUpdate(DocumentEvent e)
            {
                documentChanged();
            }

            public void removeUpdate(DocumentEvent e)
            {
                documentChanged();
            }

            private void documentChanged()
            {
                // getEditingRow returns -1 when no cell is being edited; in that case document
                // changes are ignored.
                int row = parameterValueTable.getEditingRow();

                if (row != -1)
                {
                    // Compares the model's committed value with the editor's current text; for
                    // example "6" against "60" marks the panel modified, while retyping "6" does
                    // not. The String cast holds because column 2 only ever holds Strings.
                    String newVal = (String)parameterValueTable.getValueAt(row,
                        2);
                    DefaultCellEditor ed = (DefaultCellEditor)
                        parameterValueTable.getDefaultEditor(Object.class);
                    String oldVal = ((JTextField)ed.getComponent()).getText();

                    if (!newVal.equals(oldVal))
                    {
                        setModified(true);
                    }
                }
            }
        });

        // The filter can only be installed on an AbstractDocument; for any other document type,
        // input is left unfiltered.
        if (doc instanceof AbstractDocument)
        {
            ((AbstractDocument)doc).setDocumentFilter(new DocumentFilter()
            {
                // Reused by every call and cleared at the start of each one.
                private StringBuffer buffer = new StringBuffer();

                // Only digits are inserted: pasting "1a2" inserts "12", and text with no digits
                // inserts nothing.
                public void insertString(FilterBypass fb, int offset,
                    String text, AttributeSet attrs) throws BadLocationException
                {
                    String txt = filterCharacters(text);

                    if (txt.length() != 0)
                    {
                        fb.insertString(offset, txt, attrs);
                    }
                }

                // When the filtered text is empty, the replace is skipped entirely, so the
                // selected range is not removed either.
                public void replace(FilterBypass fb, int offset, int length,
                    String text, AttributeSet attrs) throws BadLocationException
                {
                    String txt = filterCharacters(text);

                    if (txt.length() != 0)
                    {
                        fb.replace(offset, length, txt, attrs);
                    }
                }

                private String filterCharacters(String text)
                {
                    buffer.setLength(0);

                    for (int i = 0; i < text.length(); i++)
                    {
                        char ch = text.charAt(i);

                        if (Character.isDigit(ch))
                        {
                            buffer.append(ch);
                        }
                    }

                    return buffer.toString();
                }
            });
        }

        // Splits the table's preferred width 50/40/10 across the columns; for example, 400 gives
        // 200, 160 and 40.
        int w = parameterValueTable.getPreferredSize().width;
        TableColumnModel cm = parameterValueTable.getColumnModel();

        cm.getColumn(0).setPreferredWidth((int)(w * .5));
        cm.getColumn(1).setPreferredWidth((int)(w * .4));
        cm.getColumn(2).setPreferredWidth((int)(w * .1));

        // With no horizontal scroll bar, the columns are fitted to the viewport width instead of
        // scrolling sideways.
        JScrollPane sp = new JScrollPane(parameterValueTable,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        p.add(sp, gbc);

        // Row order must stay talker first, then camera, because populate and apply address the
        // rows by index 0 and 1. The maximum starts as "" until populate fills it.
        ActionInfo act = Actions.getAction(
            SetMaximumTalkersCommand.class.getName());
        ActionParameter param = act.getParameter("talkerCount");

        parameterValueModel.addRow(new Object[] {
            act.getDisplayName(), param.getDisplayName(), ""});
        act = Actions.getAction(SetMaximumCamerasCommand.class.getName());
        param = act.getParameter("cameraCount");
        parameterValueModel.addRow(new Object[] {
            act.getDisplayName(), param.getDisplayName(), ""});

        // One listener is shared by all four spinners; any value change marks the panel modified.
        ChangeListener cl = new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                setModified(true);
            }
        };

        transferQuotaField.addChangeListener(cl);
        multimediaQuotaField.addChangeListener(cl);
        whiteboardQuotaField.addChangeListener(cl);
        maxPlanSizeField.addChangeListener(cl);
    }

    /**
     * @see AbstractPreferencesPanel#populate(com.dormelio.util.Preferences)
     */
    protected void populate(Preferences preferences)
    {
        // Cancelling drops an edit in progress without storing it, so stale editor text can't
        // later overwrite the values loaded below.
        if (parameterValueTable.isEditing())
        {
            ((DefaultCellEditor)parameterValueTable.getDefaultEditor(
                Object.class)).cancelCellEditing();
        }

        // The owner prefix is passed to every AgendaPreferences call in this panel.
        String prefix = getOwnerPrefix();
        Color c = AgendaPreferences.getProblemColor(prefix, preferences);

        problemColorPicker.setColor(c);

        int size = AgendaPreferences.getTransferQuota(prefix, preferences);

        // Setting a value that differs from the current one fires the shared change listener, so
        // loading can itself call setModified(true).
        transferQuotaField.setValue(size);

        size = AgendaPreferences.getMultimediaQuota(prefix, preferences);
        multimediaQuotaField.setValue(size);

        size = AgendaPreferences.getWhiteboardQuota(prefix, preferences);
        whiteboardQuotaField.setValue(size);

        size = AgendaPreferences.getMaxPlanSize(prefix, preferences);
        maxPlanSizeField.setValue(size);

        int max = AgendaPreferences.getMaxTalkerCount(prefix, preferences);

        // Goes through the model's setValueAt override, which stores the parsed String and calls
        // setModified(true).
        parameterValueModel.setValueAt(String.valueOf(max), 0, 2);

        max = AgendaPreferences.getMaxCameraCount(prefix, preferences);
        parameterValueModel.setValueAt(String.valueOf(max), 1, 2);
    }

    /**
     * @see AbstractPreferencesPanel#apply(com.dormelio.util.Preferences)
     */
    protected void apply(Preferences preferences)
    {
        // Stopping commits the editor text through setValueAt first, so a maximum typed but not
        // yet confirmed is still saved; unparsable text is dropped there and the previous value is
        // kept.
        if (parameterValueTable.isEditing())
        {
            ((DefaultCellEditor)parameterValueTable.getDefaultEditor(
                Object.class)).stopCellEditing();
        }

        String prefix = getOwnerPrefix();
        Color c = problemColorPicker.getColor();

        AgendaPreferences.setProblemColor(prefix, preferences, c);

        // The Integer cast follows from the int-based SpinnerNumberModel created in createContent.
        Integer size = (Integer)transferQuotaField.getValue();

        AgendaPreferences.setTransferQuota(prefix, preferences, size);
        size = (Integer)multimediaQuotaField.getValue();
        AgendaPreferences.setMultimediaQuota(prefix, preferences, size);
        size = (Integer)whiteboardQuotaField.getValue();
        AgendaPreferences.setWhiteboardQuota(prefix, preferences, size);
        size = (Integer)maxPlanSizeField.getValue();
        AgendaPreferences.setMaxPlanSize(prefix, preferences, size);

        // parseInt needs a digit string in the cell; the "" placed by createContent does not
        // parse, so populate must have run before apply.
        int max = Integer.parseInt((String)parameterValueModel.getValueAt(0, 2));

        AgendaPreferences.setMaxTalkerCount(prefix, preferences, max);
        max = Integer.parseInt((String)parameterValueModel.getValueAt(1, 2));
        AgendaPreferences.setMaxCameraCount(prefix, preferences, max);
    }

    /**
     * @see AbstractPreferencesPanel#reset(com.dormelio.util.Preferences)
     */
    protected void reset(Preferences preferences)
    {
        // Only the stored preferences change here; the widgets keep their values until populate
        // runs again.
        String prefix = getOwnerPrefix();

        AgendaPreferences.setProblemColor(prefix, preferences,
            AgendaPreferences.PROBLEM_COLOR_DEFAULT);
        // Quota and plan size defaults are in megabytes, matching the unit labels; the talker and
        // camera maximums both default to 6.
        AgendaPreferences.setTransferQuota(prefix, preferences, 10);
        AgendaPreferences.setMultimediaQuota(prefix, preferences, 100);
        AgendaPreferences.setWhiteboardQuota(prefix, preferences, 20);
        AgendaPreferences.setMaxPlanSize(prefix, preferences, 100);
        AgendaPreferences.setMaxTalkerCount(prefix, preferences, 6);
        AgendaPreferences.setMaxCameraCount(prefix, preferences, 6);
    }

    /**
     * Number editor for the megabyte spinners that shows 4 columns, hides the caret, and has its
     * formatter reject invalid keystrokes and commit each valid edit at once, so the spinner value
     * and its change listeners update while the user types.
     */
    private static class SizeEditor extends JSpinner.NumberEditor
    {
        public SizeEditor(JSpinner spinner)
        {
            super(spinner);

            JFormattedTextField tf = getTextField();

            tf.setColumns(4);
            // The caret is hidden by making isVisible always return false.
            tf.setCaret(new DefaultCaret()
            {
                public boolean isVisible()
                {
                    return false;
                }
            });

            // The cast relies on the number editor's text field using a DefaultFormatter subclass.
            DefaultFormatter form = (DefaultFormatter)tf.getFormatter();

            form.setAllowsInvalid(false);
            form.setCommitsOnValidEdit(true);
        }
    }
}

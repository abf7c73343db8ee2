/*
 * Shows one agenda item's properties as form rows and writes each edit back into that item.
 * setItem runs the pending text commits against the old item, then rebuild clears the form and
 * adds one row per property through addRow. Text fields push their text through a ValueSetter only
 * when it differs from the last text written. Combo boxes, spinners and check boxes write from
 * their listeners, and some of them skip events while the filling flag is set. Choosing another
 * action command schedules a later rebuild, because the parameter rows depend on the command.
 */
package com.dormelio.groupware.agenda.module;

import com.dormelio.compatibility.CFileChooser;
import com.dormelio.groupware.agenda.Agenda;
import com.dormelio.groupware.agenda.AgendaAction;
import com.dormelio.groupware.agenda.AgendaFile;
import com.dormelio.groupware.agenda.AgendaItem;
import com.dormelio.groupware.agenda.AgendaNode;
import com.dormelio.groupware.agenda.AgendaText;
import com.dormelio.groupware.agenda.AgendaTopic;
import com.dormelio.groupware.agenda.module.action.ActionGroup;
import com.dormelio.groupware.agenda.module.action.ActionInfo;
import com.dormelio.groupware.agenda.module.action.ActionParameter;
import com.dormelio.groupware.agenda.module.action.ActionParameterValue;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

/**
 * The properties of the item selected in the agenda editor, each in a field that changes it: a
 * topic's name and note, a text's text, an action's description, command, note and the command's
 * parameters, a file's command and whether it loads by itself, and a node's duration. Text fields
 * change the item when Enter is pressed or they lose the focus; the other fields at once.
 */
class PropertyEditor extends JPanel
{
    private static final long serialVersionUID = 1L;

    /** The background of the properties pane. */
    static final Color BACKGROUND_COLOR = new Color(0xE8, 0xEC, 0xF2);

    private I18n i18n;
    /**
     * Null until setAgenda is called; then the embedded-file parameter box lists no files and
     * takes only typed text.
     */
    private Agenda agenda;
    /**
     * Null selects the no-item title and leaves the form empty.
     */
    private AgendaItem item;
    private JLabel titleLabel = new JLabel();
    /**
     * Two columns: labels at gridx 0 and fields at gridx 1. It is emptied on every rebuild.
     */
    private JPanel form = new JPanel(new GridBagLayout());
    /**
     * Next free grid row. rebuild resets it to 0 and each addRow call takes one row.
     */
    private int row;

    /** The first text field of the shown item, where typing in the agenda starts an edit. */
    private JTextComponent firstTextField;

    /** The fields whose values are put into the item when the item changes. */
    private List<Runnable> commits = new ArrayList<Runnable>();

    /** Set while the fields are filled from the item, when their changes are not the user's. */
    private boolean filling;

    /**
     * Puts the title above a vertically scrolling form and starts with no item shown.
     */
    public PropertyEditor(I18n i18n)
    {
        super(new BorderLayout());
        this.i18n = i18n;
        setBackground(BACKGROUND_COLOR);
        form.setOpaque(false);
        titleLabel.setFont(titleLabel.getFont().deriveFont(java.awt.Font.BOLD));
        titleLabel.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
        add(titleLabel, BorderLayout.NORTH);
        JPanel holder = new JPanel(new BorderLayout());
        holder.setOpaque(false);
        // Placing the form at NORTH of the holder keeps the rows at the top instead of spreading
        // them over the viewport's height.
        holder.add(form, BorderLayout.NORTH);
        // With no horizontal scroll bar, the fields follow the panel's width, and the text areas
        // wrap their lines to it.
        JScrollPane sp = new JScrollPane(holder, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setBorder(BorderFactory.createEmptyBorder());
        // The holder and form are not opaque, so the viewport's colour is what shows behind the
        // rows.
        sp.getViewport().setBackground(BACKGROUND_COLOR);
        add(sp, BorderLayout.CENTER);
        // The commit list is still empty here, so this only sets the no-item title.
        setItem(null);
    }

    /**
     * @param agenda the agenda whose items are edited, for the names of its embedded files
     */
    public void setAgenda(Agenda agenda)
    {
        this.agenda = agenda;
        // Pending text edits are written into the old item before the view is cleared.
        setItem(null);
    }

    /**
     * @return the item whose properties are shown, or null
     */
    public AgendaItem getItem()
    {
        return item;
    }

    /**
     * Shows the properties of an item, after putting any pending edit into the previous one.
     *
     * @param item the item, or null for none
     */
    public void setItem(AgendaItem item)
    {
        // The commits must run before rebuild clears them; the other order would drop text typed
        // but not yet committed. Each setter is bound to the item it was built for, so the edits
        // reach the previous item.
        commit();
        this.item = item;
        rebuild();
    }

    /**
     * Starts editing the item's first text field with the given text typed into it.
     *
     * @param text the text typed
     */
    public void startEditing(String text)
    {
        // Null when the shown item has no text field, for example a file or no item; the typed
        // text is then ignored.
        if (firstTextField != null)
        {
            firstTextField.requestFocusInWindow();
            // Replaces the field's whole value with the typed text rather than appending to it.
            firstTextField.setText(text);
            // Puts the caret after the typed text so typing continues there; "a" leaves the caret
            // at 1.
            firstTextField.setCaretPosition(text.length());
        }
    }

    private void commit()
    {
        // Iterates over a copy, so a setter whose effects change the commit list cannot disturb
        // the loop. Running a commit twice is harmless, since each one writes only changed text.
        for (Runnable r : new ArrayList<Runnable>(commits))
        {
            r.run();
        }
    }

    private void rebuild()
    {
        // Listeners that check this flag ignore the events caused by filling fields from the item.
        filling = true;
        form.removeAll();
        // Dropped without running; setItem runs them before calling here.
        commits.clear();
        // Cleared so that the first addText of this build records the new first field.
        firstTextField = null;
        row = 0;

        // Topics, texts and actions are nodes and end with a duration row. Files get no duration,
        // and null or any other type falls to the no-item title.
        if (item instanceof AgendaTopic)
        {
            final AgendaTopic topic = (AgendaTopic) item;
            titleLabel.setText(i18n.getString(StringsProperties.PROPERTYEDITOR_TOPICTITLE));
            addText(i18n.getString(StringsProperties.PROPERTYEDITOR_NAMELABEL), topic.getName(), false,
                new ValueSetter() { public void set(String v) { topic.setName(v); } });
            addText(i18n.getString(StringsProperties.PROPERTYEDITOR_NOTELABEL), topic.getNote(), true,
                new ValueSetter() { public void set(String v) { topic.setNote(v); } });
            addDuration((AgendaNode) item);
        }
        else if (item instanceof AgendaText)
        {
            final AgendaText text = (AgendaText) item;
            titleLabel.setText(i18n.getString(StringsProperties.PROPERTYEDITOR_TEXTTITLE));
            addText(i18n.getString(StringsProperties.PROPERTYEDITOR_TEXTLABEL), text.getText(), true,
                new ValueSetter() { public void set(String v) { text.setText(v); } });
            addDuration((AgendaNode) item);
        }
        else if (item instanceof AgendaAction)
        {
            final AgendaAction action = (AgendaAction) item;
            titleLabel.setText(i18n.getString(StringsProperties.PROPERTYEDITOR_ACTIONTITLE));
            addText(i18n.getString(StringsProperties.PROPERTYEDITOR_DESCRIPTIONLABEL), action.getDescription(), false,
                new ValueSetter() { public void set(String v) { action.setDescription(v); } });
            // A compound action gets no command or parameter rows, only its description, note and
            // duration.
            if (!action.isCompoundAction())
            {
                addCommand(action);
                addParameters(action);
            }
            addText(i18n.getString(StringsProperties.PROPERTYEDITOR_NOTELABEL), action.getNote(), true,
                new ValueSetter() { public void set(String v) { action.setNote(v); } });
            addDuration((AgendaNode) item);
        }
        else if (item instanceof AgendaFile)
        {
            final AgendaFile file = (AgendaFile) item;
            // The file's name is passed into the title string.
            titleLabel.setText(i18n.getString(StringsProperties.PROPERTYEDITOR_FILETITLE, file.getName()));
            addFileCommand(file);
            // The box starts from the file's current flag before its listener is added, so
            // building it writes nothing.
            final JCheckBox box = new JCheckBox(i18n.getString(StringsProperties.PROPERTYEDITOR_AUTOLOADBOX),
                file.isAutoload());
            box.setOpaque(false);
            box.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Written on every click, with no check of the filling flag.
                    file.setAutoload(box.isSelected());
                }
            });
            // No label: the box's own text names it, and it sits alone in the field column.
            addRow(null, box);
        }
        else
        {
            titleLabel.setText(i18n.getString(StringsProperties.PROPERTYEDITOR_NOITEMTITLE));
        }

        form.revalidate();
        form.repaint();
        filling = false;
    }

    /**
     * Writes one string property of the item. The commit runnables call it only when the text has
     * changed.
     */
    private interface ValueSetter
    {
        void set(String value);
    }

    /**
     * Label and field share one row. The field column takes all extra width and fills it, and the
     * NORTHWEST anchor keeps a label level with the top of a taller text area.
     */
    private void addRow(String label, JComponent field)
    {
        GridBagConstraints gbc = new GridBagConstraints();
        // Takes the current row and advances it: the first call of a build uses row 0 and leaves
        // row at 1.
        gbc.gridy = row++;
        gbc.insets = new Insets(2, 6, 2, 6);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        if (label != null)
        {
            gbc.gridx = 0;
            JLabel l = new JLabel(label);
            // Links the label to its field, so the field is the one the label describes.
            l.setLabelFor(field);
            form.add(l, gbc);
        }
        gbc.gridx = 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        form.add(field, gbc);
    }

    /**
     * A text field (or area) that puts its text into the item on Enter and when it loses the focus.
     */
    private JTextComponent addText(String label, String value, boolean multiline, final ValueSetter setter)
    {
        final JTextComponent field;
        if (multiline)
        {
            // A null value shows as empty. last then starts as "", so an untouched field never
            // writes back and the item keeps its null.
            JTextArea area = new JTextArea(value == null ? "" : value, 3, 12);
            area.setLineWrap(true);
            area.setWrapStyleWord(true);
            field = area;
            // The row holds the scroll pane, but the listeners and the commit read the inner area.
            addRow(label, new JScrollPane(area));
        }
        else
        {
            JTextField tf = new JTextField(value == null ? "" : value, 12);
            field = tf;
            addRow(label, tf);
        }
        // A one-element array, so the anonymous runnable can update the text last written; it
        // starts as the shown value.
        final String[] last = { field.getText() };
        final Runnable commit = new Runnable()
        {
            public void run()
            {
                // Text that matches the last write is not written again; leaving "Intro" as
                // "Intro" calls no setter.
                if (!field.getText().equals(last[0]))
                {
                    last[0] = field.getText();
                    setter.set(field.getText());
                }
            }
        };
        commits.add(commit);
        // Only a one-line field has an Enter action. In a text area Enter inserts a line break,
        // and its text is written when the focus leaves or the item changes.
        if (field instanceof JTextField)
        {
            ((JTextField) field).addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    commit.run();
                }
            });
        }
        field.addFocusListener(new FocusAdapter()
        {
            public void focusLost(FocusEvent e)
            {
                commit.run();
            }
        });
        // The first text field in build order, which is the name, text or description, becomes the
        // target of startEditing.
        if (firstTextField == null)
        {
            firstTextField = field;
        }
        return field;
    }

    private void addDuration(final AgendaNode node)
    {
        // The node's duration goes into the model unchanged, with step 1. SpinnerNumberModel
        // requires the value to lie between 0 and DurationEditor.MAX_VALUE, or its constructor
        // throws.
        final JSpinner spinner = new JSpinner(new SpinnerNumberModel(node.getDuration(), 0,
            DurationEditor.MAX_VALUE, 1));
        spinner.setEditor(new DurationEditor(spinner));
        spinner.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                // Changes while the form is being filled are not written to the node.
                if (!filling)
                {
                    node.setDuration(((Number) spinner.getValue()).intValue());
                }
            }
        });
        addRow(i18n.getString(StringsProperties.PROPERTYEDITOR_DURATIONLABEL), spinner);
    }

    /**
     * The command of an action: choosing another sets its parameters to the new command's
     * defaults and, while the description is the old default, the new default description.
     */
    private void addCommand(final AgendaAction action)
    {
        final JComboBox box = new JComboBox();
        ActionGroup[] grps = Actions.getGroups();
        // Null when the action has no command name, so no action row is selected.
        ActionInfo current = action.getCommandName() == null ? null : Actions.getAction(action.getCommandName());
        // Entry 0 stands for no command. The first item added becomes the selection, so it stays
        // selected when no action matches.
        box.addItem(i18n.getString(StringsProperties.PROPERTYEDITOR_NOCOMMANDITEM));
        for (int i = 0; i < grps.length; i++)
        {
            ActionInfo[] acts = grps[i].getActions();
            for (int j = 0; j < acts.length; j++)
            {
                box.addItem(new InfoItem(acts[j]));
                // Matched by identity, so a row is selected only if getAction returns the very
                // object listed in the groups.
                if (acts[j] == current)
                {
                    // Set before the listener is added, so this selection fires no write.
                    box.setSelectedIndex(box.getItemCount() - 1);
                }
            }
        }
        box.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (filling)
                {
                    return;
                }
                Object sel = box.getSelectedItem();
                if (sel instanceof InfoItem)
                {
                    // Read before setupExecutable changes the command, because customization is
                    // judged against the old command's default description. Reading it afterwards
                    // would compare against the new one.
                    boolean defaultDescription = !Actions.isActionDescriptionCustomized(action);
                    Actions.setupExecutable(action, ((InfoItem) sel).info.getCommandInterface());
                    if (defaultDescription)
                    {
                        Actions.setupActionDescription(action);
                    }
                }
                else
                {
                    // With no command, the old command's parameters are removed as well.
                    action.setCommandName(null);
                    action.clearCommandParameters();
                }
                // The parameters differ from command to command.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        rebuild();
                    }
                });
            }
        });
        addRow(i18n.getString(StringsProperties.PROPERTYEDITOR_COMMANDLABEL), box);
    }

    /**
     * The load command of an embedded file: one of the load actions, or none.
     */
    private void addFileCommand(final AgendaFile file)
    {
        final JComboBox box = new JComboBox();
        ActionInfo[] acts = Actions.getLoadActions();
        box.addItem(i18n.getString(StringsProperties.PROPERTYEDITOR_NOCOMMANDITEM));
        for (int i = 0; i < acts.length; i++)
        {
            box.addItem(new InfoItem(acts[i]));
            // Compared by command interface name. A null command name equals none of them, which
            // leaves the no-command entry selected.
            if (acts[i].getCommandInterface().getName().equals(file.getCommandName()))
            {
                box.setSelectedIndex(box.getItemCount() - 1);
            }
        }
        box.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (!filling)
                {
                    Object sel = box.getSelectedItem();
                    // The no-command entry is a plain string, not an InfoItem, so it clears the
                    // file's command.
                    file.setCommandName(sel instanceof InfoItem
                        ? ((InfoItem) sel).info.getCommandInterface().getName() : null);
                }
            }
        });
        addRow(i18n.getString(StringsProperties.PROPERTYEDITOR_COMMANDLABEL), box);
    }

    private void addParameters(final AgendaAction action)
    {
        // Both an action without a command and a name that getAction does not resolve lead to no
        // parameter rows.
        ActionInfo info = action.getCommandName() == null ? null : Actions.getAction(action.getCommandName());
        ActionParameter[] params = info == null ? new ActionParameter[0] : info.getParameters();

        for (int i = 0; i < params.length; i++)
        {
            final ActionParameter p = params[i];
            final String name = p.getName();
            // The stored value wins over the default. The default is only shown and is written
            // once the user changes the field.
            String value = action.getCommandParameter(name);
            if (value == null)
            {
                value = p.getDefaultValue();
            }
            // Used by the text-field types. The other types write straight from their own
            // listeners.
            ValueSetter setter = new ValueSetter()
            {
                public void set(String v)
                {
                    action.setCommandParameter(name, v);
                }
            };
            JComponent field;

            switch (p.getType())
            {
                case ActionParameter.TYPE_BOOLEAN:
                {
                    // Only the exact string "true" checks the box, so null, "TRUE" or "yes" show
                    // it unchecked. Clicks write "true" or "false".
                    final JCheckBox box = new JCheckBox(p.getDisplayName(), "true".equals(value));
                    box.setOpaque(false);
                    box.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                            action.setCommandParameter(name, box.isSelected() ? "true" : "false");
                        }
                    });
                    box.setToolTipText(p.getHelpText());
                    addRow(null, box);
                    // Skips the shared tooltip and row code at the end, since the box already has
                    // its tooltip and its row.
                    continue;
                }

                case ActionParameter.TYPE_DURATION_SECONDS:
                case ActionParameter.TYPE_DURATION_MINUTES:
                {
                    // The editor shows seconds; a parameter in minutes is converted.
                    final int factor = p.getType() == ActionParameter.TYPE_DURATION_MINUTES ? 60 : 1;
                    int v = 0;
                    try
                    {
                        // Minutes become seconds: "5" with factor 60 gives 300. Integer.parseInt
                        // throws NumberFormatException on null or non-numeric text, and v then
                        // stays 0.
                        v = Integer.parseInt(value) * factor;
                    }
                    catch (NumberFormatException ex)
                    {
                    }
                    // The step equals the factor, so a minutes parameter moves a minute at a time.
                    // The model needs v between 0 and DurationEditor.MAX_VALUE.
                    final JSpinner spinner = new JSpinner(new SpinnerNumberModel(v, 0,
                        DurationEditor.MAX_VALUE, factor));
                    spinner.setEditor(new DurationEditor(spinner));
                    spinner.addChangeListener(new ChangeListener()
                    {
                        public void stateChanged(ChangeEvent e)
                        {
                            // Divides back with integer division: 300 seconds store "5", and 150
                            // seconds for a minutes parameter would store "2".
                            action.setCommandParameter(name,
                                String.valueOf(((Number) spinner.getValue()).intValue() / factor));
                        }
                    });
                    field = spinner;
                    break;
                }

                case ActionParameter.TYPE_LIST:
                {
                    // The entries are the ActionParameterValue objects themselves, listed by their
                    // toString.
                    final JComboBox box = new JComboBox(p.getPossibleValues());
                    ActionParameterValue[] vals = p.getPossibleValues();
                    for (int j = 0; j < vals.length; j++)
                    {
                        // A case-insensitive name match, where the last match wins. With no match
                        // the first entry shows but nothing is written.
                        if (vals[j].getName().equalsIgnoreCase(value))
                        {
                            box.setSelectedIndex(j);
                        }
                    }
                    box.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                            // Stores the chosen value's name, not its display text.
                            action.setCommandParameter(name,
                                ((ActionParameterValue) box.getSelectedItem()).getName());
                        }
                    });
                    field = box;
                    break;
                }

                case ActionParameter.TYPE_EMBEDDED_FILE_OR_URL:
                {
                    // The agenda's files, or a URL typed in.
                    final JComboBox box = new JComboBox();
                    box.setEditable(true);
                    // The condition rechecks agenda on each pass, so a null agenda simply adds no
                    // entries.
                    for (int j = 0; agenda != null && j < agenda.getFileCount(); j++)
                    {
                        box.addItem(agenda.getFile(j).getName());
                    }
                    // An editable box shows a value even when it is not in the list, such as a
                    // typed URL. This runs before the listener is added, so nothing is written.
                    box.setSelectedItem(value == null ? "" : value);
                    box.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                            Object sel = box.getSelectedItem();
                            // A typed entry arrives as a String and a listed one as a file name,
                            // so toString covers both.
                            action.setCommandParameter(name, sel == null ? null : sel.toString());
                        }
                    });
                    field = box;
                    break;
                }

                case ActionParameter.TYPE_FILE:
                case ActionParameter.TYPE_APPLICATION:
                {
                    JPanel p2 = new JPanel(new BorderLayout(4, 0));
                    p2.setOpaque(false);
                    // The cast holds because addTextField always builds a JTextField. Its commit
                    // still carries typed paths through the setter.
                    final JTextField tf = (JTextField) addTextField(value, setter);
                    JButton browse = new JButton(i18n.getString(StringsProperties.PROPERTYEDITOR_BROWSEBUTTON));
                    browse.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                            CFileChooser ch = new CFileChooser();
                            // Only an approved choice changes the field and the parameter.
                            if (ch.showOpenDialog(PropertyEditor.this) == JFileChooser.APPROVE_OPTION)
                            {
                                tf.setText(ch.getSelectedFile().getPath());
                                // Written at once rather than waiting for the field's commit on
                                // Enter or focus loss.
                                action.setCommandParameter(name, tf.getText());
                            }
                        }
                    });
                    p2.add(tf, BorderLayout.CENTER);
                    p2.add(browse, BorderLayout.EAST);
                    field = p2;
                    break;
                }

                case ActionParameter.TYPE_BOUNDS:
                {
                    JPanel p2 = new JPanel(new BorderLayout(4, 0));
                    p2.setOpaque(false);
                    final JTextField tf = (JTextField) addTextField(value, setter);
                    JButton pick = new JButton(i18n.getString(StringsProperties.PROPERTYEDITOR_PICKREGIONBUTTON));
                    pick.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                            ScreenRegionPicker picker = new ScreenRegionPicker(
                                i18n.getString(StringsProperties.PROPERTYEDITOR_PICKREGIONPROMPT));
                            // The picker is modal, so this call blocks until a mouse release or
                            // Escape closes it.
                            picker.setVisible(true);
                            Rectangle r = picker.wasCancelled() ? null : picker.getSelectedRegion();
                            if (r != null)
                            {
                                // Stored as "x,y,width,height"; a drag from (100, 80) to (40, 20)
                                // gives "40,20,60,60".
                                tf.setText(r.x + "," + r.y + "," + r.width + "," + r.height);
                                action.setCommandParameter(name, tf.getText());
                            }
                        }
                    });
                    p2.add(tf, BorderLayout.CENTER);
                    p2.add(pick, BorderLayout.EAST);
                    field = p2;
                    break;
                }

                default:
                    // Any other type is edited as plain one-line text.
                    field = addTextField(value, setter);
                    break;
            }

            // For the file and bounds types the tooltip goes on the panel that holds the field and
            // the button.
            field.setToolTipText(p.getHelpText());
            addRow(p.getDisplayName(), field);
        }
    }

    /**
     * A one-line text field for a parameter, not yet placed in the form.
     */
    private JTextComponent addTextField(String value, final ValueSetter setter)
    {
        // Not placed in the form and never recorded as firstTextField, so startEditing never
        // targets a parameter. Its caller adds it to a row or panel.
        final JTextField tf = new JTextField(value == null ? "" : value, 10);
        // Same last-text rule as addText: only text that differs from the last write reaches the
        // setter.
        final String[] last = { tf.getText() };
        final Runnable commit = new Runnable()
        {
            public void run()
            {
                if (!tf.getText().equals(last[0]))
                {
                    last[0] = tf.getText();
                    setter.set(tf.getText());
                }
            }
        };
        commits.add(commit);
        tf.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                commit.run();
            }
        });
        tf.addFocusListener(new FocusAdapter()
        {
            public void focusLost(FocusEvent e)
            {
                commit.run();
            }
        });
        tf.setHorizontalAlignment(SwingConstants.LEADING);
        return tf;
    }

    /**
     * An action in a combo box, shown by its name.
     */
    private static class InfoItem
    {
        /**
         * The combo listeners read this to find the chosen action's command interface.
         */
        ActionInfo info;

        InfoItem(ActionInfo info)
        {
            this.info = info;
        }

        /**
         * Used by JComboBox's default renderer, so each entry is listed by the action's display
         * name.
         */
        public String toString()
        {
            return info.getDisplayName();
        }
    }
}

/*
 * A modal dialog that asks how many screens to create (1 to 99), a name for each, a size and a
 * placement relation, then creates those screens under every parent that ActionUtilities derives
 * from the given parents and the chosen relation. Each showing starts in setVisible(visible,
 * parents), which resets the count state, seeds one named row, enables controls according to the
 * parents and snapshots the panel settings so Cancel can restore them. Edits to the count field go
 * through processScreenCount, which clamps the value and resizes screenNames through createRows.
 * The nested table model reads and writes that same array, so it is the state the dialog and table
 * share. Apply and OK both create through createScreens, and haveChanges together with the size
 * panel's validity decides whether Apply and the count field are enabled.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenPasteEntry;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.gui.swing.CTable;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.ModalDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.text.AbstractDocument;

/**
 * This class implements a customizable dialog for creating new screens.
 */
public class NewScreenDialog extends EasyDialog implements ScreenSizePanelListener
{
    /**
     * Column indices are shared by the table model and the table's mouse listener. TOTAL_COLUMNS
     * is the value that getColumnCount returns.
     */
    private static final int NUMBER_COLUMN = 0;
    private static final int NAME_COLUMN   = 1;
    private static final int TOTAL_COLUMNS = 2;
    /**
     * Static so that the static nested table model can read its message strings through it.
     */
    private static I18n i18n = I18n.create(new Object(){});

    private JPanel dialogPanel = new JPanel(new GridBagLayout());

    private JButton cancelButton = new JButton();
    private JButton okButton     = new JButton();
    private JButton applyButton  = new JButton();

    private ScreenSizePanel screenSizePanel;
    private ScreenRelationPanel creationLocation;

    private JPanel screenNamesPanel = new JPanel(new GridBagLayout());
    private TitledBorder screenNamesBorder;
    private JLabel numberOfScreens = new JLabel();
    private JTextField numberOfScreensText = new JTextField();

    JTable screenNameTable = new CTable();
    private ScreenNameTableModel tableModel = new ScreenNameTableModel(this);
    private JScrollPane scrollPane;

    /**
     * The relation selected when the dialog last closed. It starts as 1, seeds the relation panel,
     * and is restored on each showing when some parent is not a ScreenRoot.
     */
    private int defaultButtonSelection = 1;
    /**
     * One name per table row. After createRows its length equals the current count, and it is
     * emptied when the dialog is hidden.
     */
    private String[] screenNames = new String[0];
    /**
     * True only around the programmatic editCellAt in setVisible, so that an empty value stored by
     * that edit is dropped without showing the empty-name message.
     */
    private boolean editLock = false;

    private int screenCount = 1;
    /**
     * The count text processed last. processScreenCount returns early while the text is unchanged,
     * so clearing this forces the next call to parse again.
     */
    private String lastScreenCountText = "";
    /**
     * Goes false as soon as a new count text is taken up, and comes back to true only after a
     * successful parse and resize. A text that does not parse leaves it false, which okProcessing
     * and createScreens treat as an error.
     */
    private boolean validScreenCount = true;

    private ScreenModel[] screenParents = new ScreenModel[0];
    private String numberColumnHeaderText;
    private String nameColumnHeaderText;
    private boolean haveChanges = true;

    private WhiteboardContext context;

    /**
     * Releasing the mouse on the dialog itself commits whatever was typed in the count field, so
     * clicking elsewhere applies a new count.
     */
    private MouseAdapter clickAdapter = new MouseAdapter()
    {
        public void mouseReleased(MouseEvent me)
        {
            processScreenCount();
        }
    };

    /**
     * Construct the dialog.
     *
     * @param context the whiteboard context.
     */
    public NewScreenDialog(WhiteboardContext context)
    {
        // Modal, with the application frame as owner. The title is set afterwards from the
        // localized text.
        super(context.getBean().getAppFrame(), "", true);
        // The dialog is only hidden when closed, so the same instance is reused. setVisible resets
        // its per-showing state each time.
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);

        this.context = context;
        setTitle(i18n.getString("NewScreenDialog.dialogTitle"));

        numberColumnHeaderText = i18n.getString("NewScreenDialog.numberColumn");
        nameColumnHeaderText = i18n.getString("NewScreenDialog.nameColumn");

        try
        {
            // Any failure while building the components is reported through Debug and does not
            // abort the constructor.
            jbInit();
        }
        catch(Exception e)
        {
            Debug.exception(this, "constructor", e, true);
        }
    }

    private void jbInit() throws Exception
    {
        creationLocation =
            new ScreenRelationPanel(
                i18n.getString("NewScreenDialog.locationBorder"),
                defaultButtonSelection, true);
        // This dialog is passed as the panel's ScreenSizePanelListener, so size changes arrive in
        // onScreenSizePanelChange.
        screenSizePanel =
            new ScreenSizePanel(context, this, 4200, 4200);
        screenSizePanel.setDefaultSize(WhiteboardContext.DEFAULT_SIZE);

        cancelButton.setText(i18n.getString("NewScreenDialog.cancel"));
        okButton.setText(i18n.getString("NewScreenDialog.ok"));
        applyButton.setText(i18n.getString("NewScreenDialog.apply"));

        screenNamesBorder =
            new TitledBorder(i18n.getString("NewScreenDialog.screenNumberBorder"));
        screenNamesPanel.setBorder(
            BorderFactory.createCompoundBorder(screenNamesBorder,
                BorderFactory.createEmptyBorder(0, 10, 10, 10)));

        numberOfScreens.setHorizontalAlignment(SwingConstants.LEFT);
        numberOfScreens.setText(i18n.getString("NewScreenDialog.numberOfScreens"));

        AbstractDocument doc =
            (AbstractDocument)numberOfScreensText.getDocument();
        doc.setDocumentFilter(new SizedNumericFilter(2));
        numberOfScreensText.setHorizontalAlignment(SwingConstants.LEFT);
        // Pressing Enter in the count field commits the count.
        numberOfScreensText.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                processScreenCount();
            }
        });
        // The 99 in the tooltip is the same upper bound that processScreenCount clamps to.
        numberOfScreensText.setToolTipText(
            i18n.getString("NewScreenDialog.screenCountRange",
                new Integer(99)));

        // The three sections stack vertically. Only the names panel has a vertical weight, so
        // extra dialog height goes to the table.
        dialogPanel.add(creationLocation,
            new GridBagConstraint(
                0, 0, 1, 1, 1, 0,
                GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        dialogPanel.add(screenSizePanel,
            new GridBagConstraint(
                0, 1, 1, 1, 1, 0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(6, 0, 0, 0), 0, 0));
        dialogPanel.add(screenNamesPanel,
            new GridBagConstraint(
                0, 2, 1, 1, 1, 1,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,
                new Insets(6, 0, 0, 0), 0, 0));

        screenNamesPanel.add(numberOfScreens,
            new GridBagConstraint(
                0, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        screenNamesPanel.add(numberOfScreensText,
            new GridBagConstraint(
                1, 0, 1, 1, 1, 0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 6, 0, 0), 0, 0));

        screenNameTable.createDefaultColumnsFromModel();
        screenNameTable.setModel(tableModel);
        screenNameTable.setIntercellSpacing(new Dimension(0,1));
        screenNameTable.setShowHorizontalLines(false);
        screenNameTable.setShowVerticalLines(false);

        // With the vertical scrollbar always shown, the available width does not change as rows
        // are added past the visible area.
        scrollPane =
            new JScrollPane(screenNameTable,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        // Under the Aqua look and feel the scroll pane gets a transparent background and a 2-pixel
        // empty margin around its existing border.
        if (Platform.getLAF() == Platform.LAF_AQUA)
        {
            scrollPane.setBackground(null);
            scrollPane.setBorder(
                BorderFactory.createCompoundBorder(
                    BorderFactory.createEmptyBorder(2, 2, 2, 2),
                    scrollPane.getBorder()));
        }

        // The empty area below the rows takes the table's colour. Pressing there focuses the
        // table, and releasing clears any row selection.
        scrollPane.getViewport().setBackground(screenNameTable.getBackground());
        scrollPane.getViewport().addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent me)
            {
                screenNameTable.requestFocus();
            }

            public void mouseReleased(MouseEvent me)
            {
                screenNameTable.clearSelection();
            }
        });

        screenNameTable.setPreferredScrollableViewportSize(new Dimension(100, 150));

        // The scroll pane spans both grid columns under the label and count field.
        screenNamesPanel.add(scrollPane,
            new GridBagConstraint(
                0, 2, 2, 1, 1, 1,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,
                new Insets(6, 0, 0, 0), 0, 0));

        // OK validates, creates and closes, Apply creates while the dialog stays open, and Cancel
        // restores the saved panel settings before hiding.
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                okProcessing();
            }
        });

        applyButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                createScreens();
            }
        });

        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                cancelDialog();
            }
        });

        screenNameTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

        // The number column is fixed at 50 pixels. With AUTO_RESIZE_LAST_COLUMN, the name column
        // takes all remaining width.
        TableColumn col = screenNameTable.getColumnModel().getColumn(0);
        col.setMinWidth(50);
        col.setPreferredWidth(50);
        col.setMaxWidth(50);

        screenNameTable.getTableHeader().setReorderingAllowed(false);
        screenNameTable.getTableHeader().setResizingAllowed(false);

        setHaveChanges(true);

        ActionListener buttonListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                setHaveChanges(true);
            }
        };
        creationLocation.addActionListener(buttonListener);

        addMouseListener(clickAdapter);

        numberOfScreensText.addMouseListener(new MouseAdapter()
        {
            public void mouseReleased(MouseEvent me)
            {
                setHaveChanges(true);
            }
        });

        screenNameTable.addMouseListener(new MouseAdapter()
        {
            public void mouseReleased(MouseEvent me)
            {
                // Only clicks in the name column count as a change. A click in the number column
                // leaves the current state as it is.
                if(screenNameTable.columnAtPoint(me.getPoint()) == NAME_COLUMN)
                {
                    setHaveChanges(true);
                }
            }
        });

        // Each handler removes the listener while it runs and adds it back afterwards. Focus
        // changes caused inside it, such as disabling the field or an edit being stopped, then do
        // not call it again.
        numberOfScreensText.addFocusListener(new FocusListener()
        {
            public void focusGained(FocusEvent fe)
            {
                numberOfScreensText.removeFocusListener(this);
                if(!screenSizePanel.isSizeValid())
                {
                    numberOfScreensText.setEnabled(false);
                }
                numberOfScreensText.addFocusListener(this);
            }

            public void focusLost(FocusEvent fe)
            {
                numberOfScreensText.removeFocusListener(this);
                // Moving focus from the field straight to Cancel does not commit a typed count.
                if(fe.getOppositeComponent() != cancelButton)
                {
                    processScreenCount();
                }
                numberOfScreensText.addFocusListener(this);
            }
        });

        setContent(dialogPanel);
        addActionButton(okButton, true);
        addCancelButton(cancelButton);
    }

    /**
     * The Runnable reads haveChanges when it runs, not when it is queued. After two quick calls,
     * both runs therefore use the value from the later call.
     */
    final void setHaveChanges(boolean changes)
    {
        haveChanges = changes;

        Debug.swingInvokeLater(new Runnable()
        {
            public void run()
            {
                applyButton.setEnabled(haveChanges &&
                    screenSizePanel.isSizeValid());
                numberOfScreensText.setEnabled(haveChanges &&
                    screenSizePanel.isSizeValid());
            }
        });
    }

    /**
     * Nothing is created when there are no changes and the count is valid; the dialog simply
     * closes. If the size or count is invalid, the user is asked whether to close anyway: Yes
     * restores the settings and hides, No keeps the dialog open. Otherwise the dialog stays open
     * whenever createScreens reports a failure.
     */
    private void okProcessing()
    {
        if(haveChanges || !validScreenCount)
        {
            if(!screenSizePanel.isSizeValid() || !validScreenCount)
            {
                int result =
                    ModalDialog.showConfirmDialog(this,
                        i18n.getString("NewScreenDialog.cannotDoOk"),
                        i18n.getString("NewScreenDialog.cannotDoOkTitle"),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.ERROR_MESSAGE);
                if(result != JOptionPane.YES_OPTION)
                {
                    return;
                }
                cancelDialog();
            }
            else
            {
                if(!createScreens())
                {
                    return;
                }
            }
        }

        exitDialog();
    }

    /**
     * Restores the panel values snapshotted by saveSettings in setVisible, so changes made during
     * this showing are discarded.
     */
    private void cancelDialog()
    {
        screenSizePanel.restoreSettings();
        creationLocation.restoreSettings();
        exitDialog();
    }

    public void onScreenSizePanelChange()
    {
        setHaveChanges(true);
    }

    /**
     * Commits the count field. With an invalid size, the field is disabled and nothing else
     * happens. Example: text "0" is rewritten to "1" with a count of 1. A text that does not
     * parse, such as "", clears haveChanges while keeping the field enabled, and validScreenCount
     * stays false.
     */
    final void processScreenCount()
    {
        if(!screenSizePanel.isSizeValid())
        {
            numberOfScreensText.setEnabled(false);
            return;
        }

        // An open name edit is stopped first so that the typed name reaches screenNames before the
        // array is replaced by a resized copy.
        if(screenNameTable.isEditing())
        {
            TableCellEditor cellEditor = screenNameTable.getCellEditor();
            cellEditor.stopCellEditing();
        }

        setHaveChanges(true);
        if(numberOfScreensText.getText().equals(lastScreenCountText))
        {
            return;
        }
        validScreenCount = false;
        lastScreenCountText = numberOfScreensText.getText();

        try
        {
            screenCount = Integer.parseInt(numberOfScreensText.getText());
            if(screenCount <= 0)
            {
                numberOfScreensText.setText("1");
                screenCount = 1;
            }
            else if(screenCount > 99)
            {
                numberOfScreensText.setText(
                    String.valueOf(99));
                screenCount = 99;
            }
            createRows(screenCount);
            validScreenCount = true;
        }
        catch(NumberFormatException nfe)
        {
            setHaveChanges(false);
            numberOfScreensText.setEnabled(true);
        }
    }

    /**
     * Example: with two parent entries and a count of 3, up to six screens are made, and each
     * parent gets the same three names at consecutive insertion indexes. A parent whose canCreate
     * is false is skipped for every screen.
     */
    private boolean createScreens()
    {
        String screenName = "";
        boolean success = true;

        // Clearing the cache makes the processScreenCount call below parse the current text again,
        // even if it is unchanged.
        lastScreenCountText = "";

        if(!screenSizePanel.isSizeValid() || !validScreenCount)
        {
            return false;
        }

        processScreenCount();

        int buttonSelected = creationLocation.getSelectedRelation();
        LinkedList parents = ActionUtilities.determinePastedParents(
            screenParents, context, buttonSelected);

        for(Iterator iter = parents.iterator(); iter.hasNext();)
        {
            ScreenPasteEntry entry = (ScreenPasteEntry)iter.next();
            ScreenModel parentScreen = entry.screen;

            try
            {
                // entry.index is advanced after each screen, so the new screens keep the table's
                // order under their parent.
                for(int i = 0; i < screenCount; i++)
                {
                    if(parentScreen.canCreate())
                    {
                        Dimension screenSize =
                            screenSizePanel.getSize(WhiteboardContext.DEFAULT_SIZE);

                        screenName = screenNames[i];
                        ActionUtilities.createScreen(screenNames[i], context,
                            screenSize, parentScreen, entry.index++, false);
                    }
                }
            }
            catch(Exception ex)
            {
                ModalDialog.showMessageDialog(this,
                    i18n.getString("NewScreenDialog.addError",
                        screenName, ex.getMessage()),
                    i18n.getString("NewScreenDialog.addErrorTitle"),
                    JOptionPane.ERROR_MESSAGE);
                success = false;
            }
        }

        if(success)
        {
            setHaveChanges(false);
        }

        return success;
    }

    /**
     * Remembers the chosen relation so the next showing starts with it.
     */
    void exitDialog()
    {
        defaultButtonSelection = creationLocation.getSelectedRelation();
        setVisible(false);
    }

    /**
     * With no parents given, the controller's current screen is the only parent.
     */
    public void setVisible(boolean visible)
    {
        setVisible(visible, new ScreenModel[]{context.getController().getScreen()});
    }

    /**
     * Both showing and hiding reset the count, cache and flags. When shown, enable is true if any
     * parent is not a ScreenRoot, and canModify is true if any parent allows creation. The
     * relation buttons need both, while the size, count and table controls need only canModify.
     */
    public void setVisible(boolean visible, ScreenModel[] screenParents)
    {
        boolean canModify = false;

        screenCount = 1;
        lastScreenCountText = "";
        haveChanges = false;
        validScreenCount = true;

        if(visible)
        {
            this.screenParents = screenParents;

            numberOfScreensText.setText(Integer.toString(screenCount));
            createRows(screenCount);
            setHaveChanges(true);

            boolean enable = false;
            for(int i = 0; i < screenParents.length; i++)
            {
                if(!(screenParents[i] instanceof ScreenRoot))
                {
                    enable = true;
                }
                if(screenParents[i].canCreate())
                {
                    canModify = true;
                }
            }

            screenSizePanel.setEnabled(canModify);
            numberOfScreensText.setEnabled(canModify);
            screenNameTable.setEnabled(canModify);
            creationLocation.enableButtons(enable && canModify, 7);

            if(enable)
            {
                creationLocation.setButtonSelected(defaultButtonSelection);
            }
            else
            {
                creationLocation.setButtonSelected(8);
            }
        }
        else
        {
            // Emptying the names on hide means the next showing's createRows(1) starts from zero
            // and asks for a fresh name.
            screenNames = new String[0];
        }

        editLock = true;
        // Opens the first name for editing at once, so the user can type over it directly.
        screenNameTable.editCellAt(0, NAME_COLUMN);
        editLock = false;

        // The snapshot is taken on both showing and hiding. cancelDialog restores the one taken at
        // the latest showing.
        screenSizePanel.saveSettings();
        creationLocation.saveSettings();

        super.setVisible(visible);
    }

    /**
     * Example: going from 2 rows to 4 copies names 0 and 1, asks ActionUtilities for names 2 and
     * 3, then fires an insert event. Going from 4 rows to 1 keeps only name 0 and fires a delete
     * event. An equal count returns without any event.
     */
    void createRows(int screenCount)
    {
        int oldLength = screenNames.length;
        if(screenCount == oldLength)
        {
            return;
        }

        int newIndex = 0;
        String[] names = new String[screenCount];

        for(newIndex = 0; newIndex < oldLength && newIndex < screenCount;
            newIndex++)
        {
            names[newIndex] = screenNames[newIndex];
        }

        if(screenCount > oldLength)
        {
            for(; newIndex < screenCount; newIndex++)
            {
                // A per-parent name is requested only when there is exactly one parent. With
                // several parents, null is passed instead.
                if(screenParents.length == 1)
                {
                    names[newIndex] = ActionUtilities.nextScreenName(
                        screenParents[0], context);
                }
                else
                {
                    names[newIndex] = ActionUtilities.nextScreenName(null, context);
                }
            }
        }

        screenNames = names;

        if(screenCount > oldLength)
        {
            tableModel.fireTableRowsInserted(oldLength, screenCount);
        }
        else
        {
            tableModel.fireTableRowsDeleted(screenCount, oldLength);
        }
    }

    /**
     * Holds no rows of its own: it reads the dialog's screenNames on every call, so it reflects
     * the array that createRows last installed.
     */
    static class ScreenNameTableModel extends AbstractTableModel
    {
        private final NewScreenDialog dialog;

        ScreenNameTableModel(NewScreenDialog dialog)
        {
            this.dialog = dialog;
        }

        public int getRowCount()
        {
            return dialog.screenNames.length;
        }

        public int getColumnCount()
        {
            return TOTAL_COLUMNS;
        }

        /**
         * The number column shows the 1-based row index. Any exception, such as a row index beyond
         * a shrunken array, yields null instead of escaping into the table.
         */
        public Object getValueAt(int row, int col)
        {
            try
            {
                switch(col)
                {
                    case NUMBER_COLUMN:
                        return new Integer(row + 1);
                    case NAME_COLUMN:
                        return dialog.screenNames[row];
                    default:
                        return null;
                }
            }
            catch(Exception ex)
            {
                return null;
            }
        }

        /**
         * Only strings in the name column are stored. An empty string keeps the old name and shows
         * an error unless editLock is set. Rows outside the current array are ignored.
         */
        public void setValueAt(Object value, int row, int col)
        {
            if(col == NAME_COLUMN && value instanceof String)
            {
                if(((String)value).length() <= 0)
                {
                    if(!dialog.editLock)
                    {
                        ModalDialog.showMessageDialog(dialog.dialogPanel,
                            i18n.getString("NewScreenDialog.emptyName"),
                            i18n.getString("NewScreenDialog.emptyNameTitle"),
                            JOptionPane.ERROR_MESSAGE);
                        Thread.currentThread().dumpStack();
                    }
                    return;
                }

                if(row >= 0 && row < dialog.screenNames.length)
                {
                    dialog.screenNames[row] = (String)value;
                }
            }
        }

        public String getColumnName(int col)
        {
            switch(col)
            {
            case NUMBER_COLUMN:
                return dialog.numberColumnHeaderText;
            case NAME_COLUMN:
                return dialog.nameColumnHeaderText;
            default:
                return "unknown";
            }
        }

        /**
         * Class objects are cached lazily, so each one is loaded on the first getColumnClass call
         * for its column and reused afterwards.
         */
        static Class integerClass;
        static Class stringClass;
        static Class objectClass;

        /**
         * Reporting Integer and String lets JTable choose its type-specific renderers and editors,
         * for example right-aligned numbers.
         */
        public Class getColumnClass(int col)
        {
            switch(col)
            {
                case NUMBER_COLUMN:
                    return integerClass == null ? (integerClass =
                        loadClass("java.lang.Integer")) : integerClass;
                case NAME_COLUMN:
                    return stringClass == null ? (stringClass =
                        loadClass("java.lang.String")) : stringClass;
                default:
                    return objectClass == null ? (objectClass =
                        loadClass("java.lang.Object")) : objectClass;
            }
        }

        public boolean isCellEditable(int row, int col)
        {
            return col == NAME_COLUMN;
        }
    }

    /**
     * Converts the checked ClassNotFoundException into the unchecked NoClassDefFoundError, so
     * getColumnClass needs no throws clause.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}

/*
 * A modal dialog that edits debug settings: which debug flags are enabled, whether log output goes
 * to System.err or a file, and the timestamp style. Each constructor builds the widgets in jbInit,
 * then fill copies the current Debug state into the flag list model, the radio buttons, the path
 * field and the timestamp combo, and clears the modified flag. Edits change only the dialog's own
 * model and controls and mark it modified, which enables Apply and OK. applyButton_actionPerformed
 * writes destination, timestamp style and flags back to Debug. OK applies and then closes only if
 * the apply got through; Cancel hides the dialog without writing anything.
 */
package com.dormelio.util;

import com.dormelio.compatibility.CFileChooser;
import com.dormelio.platform.Platform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Editor for selected debugging session settings.
 */
public class DebugDialog
        extends EDialog
        implements ListSelectionListener {
    JPanel mainPanel = new JPanel();
    JPanel debugPanel = new JPanel();
    JPanel closePanel = new JPanel();
    BorderLayout mainLayout = new BorderLayout();
    BorderLayout closeLayout = new BorderLayout();
    JButton cancelButton = new JButton();
    BorderLayout debugLayout = new BorderLayout();
    JPanel flagPanel = new JPanel();
    JPanel outputPanel = new JPanel();
    Border baseOutputBorder;
    TitledBorder outputBorder;
    GridLayout outputLayout = new GridLayout();
    JRadioButton consoleButton = new JRadioButton();
    JPanel filePanel = new JPanel();
    BorderLayout fileLayout = new BorderLayout();
    JRadioButton fileButton = new JRadioButton();
    JButton browseButton = new JButton();
    JTextField filePath = new JTextField();
    Border baseFlagBorder;
    TitledBorder flagBorder;
    BorderLayout flagLayout = new BorderLayout();
    JScrollPane flagScroller = new JScrollPane();
    JPanel editButtons = new JPanel();
    JList flagList = new CList();
    JButton addButton = new JButton();
    JButton removeButton = new JButton();
    GridLayout editLayout = new GridLayout();
    JPanel editPanel = new JPanel();
    DefaultListModel model = new DefaultListModel();
    ListSelectionModel selection = flagList.getSelectionModel();
    ButtonGroup outputGroup = new ButtonGroup();
    JPanel closeButtonPanel = new JPanel();
    JButton okButton = new JButton();
    JButton applyButton = new JButton();
    JPanel contentPanel = new JPanel();
    BorderLayout borderLayout1 = new BorderLayout();
    JComboBox timestamps = new JComboBox();
    JPanel buttonGrid = new JPanel();
    GridLayout buttonGridLayout = new GridLayout();
    JPanel actionPanel = new JPanel();
    JButton actionButton = new JButton();
    JPopupMenu actionMenu = new JPopupMenu();
    JMenuItem gcMenu = new JMenuItem();
    JMenuItem dumpMenu = new JMenuItem();

    /**
     * Drives the enabled state of Apply and OK through setModified. It is true after any edit and
     * false after fill or a completed apply, and OK reads it after applying to tell whether the
     * apply returned early.
     */
    boolean modified = false;

    static Class dialogClass;
    /**
     * The class object is found by name through loadClass, which turns ClassNotFoundException into
     * NoClassDefFoundError, and is cached in dialogClass. i18n supplies every label, message and
     * icon used below.
     */
    static I18n i18n = new I18n(dialogClass == null
            ? (dialogClass = loadClass("com.dormelio.util.DebugDialog"))
            : dialogClass);

    /**
     * If jbInit throws, the failure is reported through Debug.exception and construction goes on,
     * so fill still runs.
     */
    public DebugDialog(Frame parent) {
        super(parent, true);
        try {
            jbInit();
        } catch (Exception e) {
            Debug.exception(this, "DebugDialog", e, true);
        }

        // fill must follow jbInit because it selects a timestamp entry by index, and the four
        // entries are only added in jbInit.
        fill();
        setLocationRelativeTo(parent);
    }

    public DebugDialog(Frame parent, String title) {
        super(parent, title, true);
        try {
            jbInit();
        } catch (Exception e) {
            Debug.exception(this, "DebugDialog", e, true);
        }

        fill();
        setLocationRelativeTo(parent);
    }

    /**
     * Loads current Debug settings into the controls. Only enabled flags are listed, so the list
     * model holds exactly the set that apply will leave enabled.
     */
    private void fill() {
        File f = Debug.getLogFile();

        for (Iterator i = Debug.iterator(); i.hasNext();) {
            DebugFlag flag = (DebugFlag) i.next();
            if (flag.isEnabled())
                model.addElement(flag.getName());
        }

        // With a log file set, file mode is shown; otherwise, if the stream is System.err, console
        // mode is shown. If it is any other stream, neither radio button is selected.
        if (f != null) {
            String path;

            try {
                path = f.getAbsolutePath();
            } catch (Exception ex) {
                Debug.exception(this, "fill", ex, false);
                return;
            }

            // setSelected does not fire action events, so the path field and browse button are
            // enabled here by hand, as fileButton_actionPerformed would do.
            fileButton.setSelected(true);
            filePath.setText(path);
            filePath.setEnabled(true);
            browseButton.setEnabled(true);
        } else if (Debug.getLogStream() == System.err) {
            consoleButton.setSelected(true);
        }

        // The index comes from Debug.getTimestampType and must be 0 to 3, or JComboBox throws
        // IllegalArgumentException. A change of selection fires the item listener, which marks the
        // dialog modified, so setModified(false) has to come last.
        timestamps.setSelectedIndex(Debug.getTimestampType());
        setModified(false);
    }

    private void jbInit()
            throws Exception {
        baseOutputBorder = BorderFactory.createEtchedBorder(
                Color.white, new Color(148, 145, 140));
        outputBorder = new TitledBorder(baseOutputBorder, i18n.getString("DebugDialog.destination"));
        baseFlagBorder = BorderFactory.createEtchedBorder(
                Color.white, new Color(148, 145, 140));
        flagBorder = new TitledBorder(baseFlagBorder, i18n.getString("DebugDialog.flagBorder"));
        mainPanel.setLayout(mainLayout);
        closePanel.setLayout(closeLayout);
        cancelButton.setText(i18n.getString("Dialog.cancel"));
        cancelButton.addActionListener(new DebugDialog$1(this));
        debugPanel.setLayout(debugLayout);
        outputPanel.setBorder(outputBorder);
        outputPanel.setLayout(outputLayout);
        // Two rows: the console button above the file panel.
        outputLayout.setRows(2);
        consoleButton.setText(i18n.getString("DebugDialog.console"));
        consoleButton.addActionListener(new DebugDialog$2(this));
        filePanel.setLayout(fileLayout);
        fileButton.setText(i18n.getString("DebugDialog.logFile"));
        fileButton.addActionListener(new DebugDialog$3(this));
        // The browse button and path field stay disabled until file mode is chosen, either by fill
        // or by the file button's handler.
        browseButton.setEnabled(false);
        browseButton.setText(i18n.getString("DebugDialog.browse"));
        browseButton.addActionListener(new DebugDialog$4(this));
        fileLayout.setHgap(8);
        flagPanel.setBorder(flagBorder);
        flagPanel.setLayout(flagLayout);
        addButton.setText(i18n.getString("DebugDialog.add"));
        addButton.addActionListener(new DebugDialog$5(this));
        // Stays disabled until valueChanged sees a non-empty selection.
        removeButton.setEnabled(false);
        removeButton.setText(i18n.getString("DebugDialog.remove"));
        removeButton.addActionListener(new DebugDialog$6(this));
        editButtons.setLayout(editLayout);
        // Zero rows with one column lets the grid grow a row per button, stacking Add and Remove
        // vertically.
        editLayout.setColumns(1);
        editLayout.setRows(0);
        editLayout.setVgap(5);
        editPanel.setAlignmentX((float) 0.0);
        editPanel.setAlignmentY((float) 0.0);
        flagList.setModel(model);
        okButton.setText(i18n.getString("Dialog.ok"));
        okButton.addActionListener(new DebugDialog$7(this));
        applyButton.setText(i18n.getString("Dialog.apply"));
        applyButton.addActionListener(new DebugDialog$8(this));
        actionButton.setIcon(i18n.getIcon("DebugDialog.actionIcon"));
        actionButton.setText(i18n.getString("DebugDialog.actionMenu"));
        actionButton.setMargin(new Insets(2, 2, 2, 2));
        actionButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A y offset equal to the button's height opens the menu just below it.
                actionMenu.show(actionButton, 0, actionButton.getHeight());
            }
        });
        actionMenu.setLabel(i18n.getString("DebugDialog.actionTitle"));
        gcMenu.setText(i18n.getString("DebugDialog.garbageCollect"));
        gcMenu.addActionListener(new DebugDialog$10());
        actionMenu.add(gcMenu);

        // The thread dump item is added only when ThreadDump.isAvailable reports true; the garbage
        // collection item is always present.
        if (ThreadDump.isAvailable()) {
            dumpMenu.setText(i18n.getString("DebugDialog.threadDump"));
            dumpMenu.addActionListener(new DebugDialog$11());

            actionMenu.add(dumpMenu);
        }

        // The order of these entries is the stored timestamp type: apply saves the selected index
        // and fill selects by the saved value, so index 0 is the no-timestamps entry. Reordering
        // them changes the meaning of saved values.
        timestamps.addItem(i18n.getString("DebugDialog.noTimestamps"));
        timestamps.addItem(i18n.getString("DebugDialog.tsTime"));
        timestamps.addItem(i18n.getString("DebugDialog.tsDateTime"));
        timestamps.addItem(i18n.getString("DebugDialog.tsMillisecond"));

        // Any change of selection marks the dialog modified, including changes made by code.
        timestamps.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                timestamps_itemStateChanged(e);
            }
        });

        filePath.setEnabled(false);
        contentPanel.setLayout(borderLayout1);
        buttonGrid.setLayout(buttonGridLayout);
        buttonGridLayout.setHgap(5);
        getContentPane().add(mainPanel);
        mainPanel.add(debugPanel, BorderLayout.CENTER);
        debugPanel.add(flagPanel, BorderLayout.CENTER);
        flagPanel.add(editPanel, BorderLayout.EAST);
        editPanel.add(editButtons, null);
        editButtons.add(addButton, null);
        editButtons.add(removeButton, null);
        flagPanel.add(contentPanel, BorderLayout.CENTER);
        contentPanel.add(flagScroller, BorderLayout.CENTER);
        contentPanel.add(timestamps, BorderLayout.SOUTH);
        flagScroller.getViewport().add(flagList, null);
        debugPanel.add(outputPanel, BorderLayout.SOUTH);
        outputPanel.add(consoleButton, null);
        outputPanel.add(filePanel, null);
        filePanel.add(fileButton, BorderLayout.WEST);
        filePanel.add(browseButton, BorderLayout.EAST);
        filePanel.add(filePath, BorderLayout.CENTER);
        mainPanel.add(closePanel, BorderLayout.SOUTH);
        closePanel.add(closeButtonPanel, BorderLayout.EAST);
        closePanel.add(actionPanel, BorderLayout.WEST);
        actionPanel.add(actionButton);
        closeButtonPanel.add(buttonGrid, null);
        buttonGrid.add(applyButton, null);
        buttonGrid.add(okButton, null);
        buttonGrid.add(cancelButton, null);
        // The group makes console and file mutually exclusive.
        outputGroup.add(consoleButton);
        outputGroup.add(fileButton);
        // Selection changes on the flag list drive the Remove button through valueChanged.
        selection.addListSelectionListener(this);
        // The dialog is packed before the constructors centre it over the parent.
        pack();
    }


    void setModified(boolean mod) {
        modified = mod;
        applyButton.setEnabled(modified);
        okButton.setEnabled(modified);
    }

    public void valueChanged(ListSelectionEvent e) {
        Object[] values = flagList.getSelectedValues();
        removeButton.setEnabled(values.length > 0);
    }

    void cancelButton_actionPerformed(ActionEvent e) {
        setVisible(false);
    }

    /**
     * A null result means the prompt was cancelled. The text is trimmed, so "  net " is stored as
     * "net". Blank input and names already listed are rejected with an error message, and a name
     * Debug does not know is added only after the user confirms.
     */
    void addButton_actionPerformed(ActionEvent e) {
        String flag = JOptionPane.showInputDialog(
                this, i18n.getString("DebugDialog.addPrompt"),
                i18n.getString("DebugDialog.addTitle"),
                JOptionPane.QUESTION_MESSAGE);
        if (flag == null)
            return;
        flag = flag.trim();

        if (flag.equals("")) {
            JOptionPane.showMessageDialog(
                    this, i18n.getString("DebugDialog.blankMsg"),
                    i18n.getString("DebugDialog.blankTitle"),
                    JOptionPane.ERROR_MESSAGE);
        } else if (model.contains(flag)) {
            JOptionPane.showMessageDialog(
                    this, i18n.getString("DebugDialog.dupMsg", flag),
                    i18n.getString("DebugDialog.dupTitle"),
                    JOptionPane.ERROR_MESSAGE);
        } else {
            if (!Debug.exists(flag)) {
                int result = JOptionPane.showConfirmDialog(
                        this, i18n.getString("DebugDialog.unknownMsg", flag),
                        i18n.getString("DebugDialog.unknownTitle"),
                        JOptionPane.OK_CANCEL_OPTION);
                if (result != JOptionPane.OK_OPTION)
                    return;
            }

            model.addElement(flag);
            setModified(true);
        }
    }

    void removeButton_actionPerformed(ActionEvent e) {
        int[] which = flagList.getSelectedIndices();

        // Indices are removed from highest to lowest so the earlier ones stay valid. With {1, 3}
        // selected, 3 goes first and then 1; going upward would remove 1 and then the item that
        // had been at 4.
        for (int i = which.length - 1; i >= 0; i--)
            model.remove(which[i]);

        removeButton.setEnabled(false);
        setModified(true);
    }

    void fileButton_actionPerformed(ActionEvent e) {
        filePath.setEnabled(true);
        browseButton.setEnabled(true);
        setModified(true);
    }

    void consoleButton_actionPerformed(ActionEvent e) {
        filePath.setEnabled(false);
        browseButton.setEnabled(false);
        setModified(true);
    }

    void timestamps_itemStateChanged(ItemEvent e) {
        setModified(true);
    }

    /**
     * The existing comment's resolution only happens when the working directory is the filesystem
     * root or the OS is classic Mac. Otherwise a relative path, including an empty one, stays
     * relative to the working directory.
     */
    void browseButton_actionPerformed(ActionEvent e) {
        String curPath = filePath.getText();
        File f = new File(curPath);

        // Resolve relative paths against the platform's default directory
        if (!f.isAbsolute()
                && (new File("").getAbsolutePath().equals(File.separator) ||
                Platform.getOS() == Platform.OS_MAC_CLASSIC))
            f = new File(Platform.getDefaultDir(), curPath);

        JFileChooser dlg = new CFileChooser(f);

        // A directory opens the chooser there and an existing file is preselected. For a path that
        // does not exist, the chooser gets only the File passed to its constructor.
        if (f.isDirectory())
            dlg.setCurrentDirectory(f);
        else if (f.isFile()) {
            dlg.setSelectedFile(f);
            dlg.ensureFileIsVisible(f);
        }

        // A save dialog lets a file that does not exist yet be named. Only the text field changes;
        // Debug is untouched until Apply.
        if (dlg.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            f = dlg.getSelectedFile();
            filePath.setText(f.getAbsolutePath());
            setModified(true);
        }
    }

    /**
     * Applies destination, then timestamp style, then flags. A blank path or a failing setLogFile
     * shows an error and returns before the later steps, leaving modified set.
     */
    void applyButton_actionPerformed(ActionEvent event) {
        int ts;

        if (consoleButton.isSelected()) {
            // The stream is reset only when it is not already System.err.
            if (Debug.getLogStream() != System.err)
                Debug.setLogStream(System.err);
        } else if (fileButton.isSelected()) {
            File old = Debug.getLogFile();
            boolean set = old == null;
            String path = filePath.getText();

            if (path == null || path.trim().equals("")) {
                JOptionPane.showMessageDialog(
                        this, i18n.getString("DebugDialog.blankPathMsg"),
                        i18n.getString("DebugDialog.invalidPathTitle"),
                        JOptionPane.ERROR_MESSAGE);
                return;
            }

            try {
                File f = new File(path);
                // A relative path is resolved against Platform.getLogRelPathRoot, not the
                // directory browsing uses.
                if (!f.isAbsolute())
                    f = new File(Platform.getLogRelPathRoot(), path);
                Debug.setLogFile(f);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(
                        this, i18n.getString("DebugDialog.invalidPathMsg",
                                ex.getMessage()),
                        i18n.getString("DebugDialog.invalidPathTitle"),
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        ts = timestamps.getSelectedIndex();
        Debug.setTimestampType((byte) ts);

        // Enabled names are first copied into a list, so disabling happens after the iteration
        // over Debug.iterator() has finished.
        ArrayList flags = new ArrayList();

        for (Iterator i = Debug.iterator(); i.hasNext();) {
            DebugFlag f = (DebugFlag) i.next();
            if (f.isEnabled())
                flags.add(f.getName());
        }

        // Flags enabled now but no longer listed are disabled, then every listed flag is enabled.
        // With {a, b} enabled and {b, c} listed, a is disabled and b and c end up enabled.
        for (Iterator i = flags.iterator(); i.hasNext();) {
            String s = (String) i.next();
            if (!model.contains(s)) {
                DebugFlag f = Debug.getDebugFlag(s);
                f.setEnabled(false);
            }
        }

        for (Enumeration e = model.elements(); e.hasMoreElements();) {
            String s = (String) e.nextElement();
            DebugFlag f = Debug.getDebugFlag(s);
            f.setEnabled(true);
        }

        setModified(false);
    }

    /**
     * OK closes only when the apply cleared modified; after an early return it stays open with the
     * error shown.
     */
    void okButton_actionPerformed(ActionEvent e) {
        applyButton_actionPerformed(e);

        if (!modified)
            cancelButton_actionPerformed(e);
    }

    /**
     * Class.forName failures surface as NoClassDefFoundError, which is unchecked, so the static
     * i18n initializer needs no try block.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}

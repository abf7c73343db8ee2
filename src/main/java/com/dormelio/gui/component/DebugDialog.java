package com.dormelio.gui.component;

import com.dormelio.gui.FontUtils;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.swing.CList;
import com.dormelio.gui.swing.CPopupMenu;
import com.dormelio.platform.Platform;
import com.dormelio.util.DebugFlag;
import com.dormelio.util.I18n;
import com.dormelio.util.JWSUtils;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.ThreadDump;
import com.dormelio.util.ThreadUtils;
import com.dormelio.util.UtilDebug;
import com.dormelio.util.log.LogSupport;
import com.dormelio.util.log.Logger;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * This dialog manages the setting of debug flags and logging of information.
 * The currently enabled debug flags are listed; flags may be added to or
 * removed from the list, and applying the dialog enables exactly the listed
 * flags. Flags that are not known may still be added after confirmation.<P>
 *
 * Debug information may alternately be directed to the console or to a log
 * file, specified by the user. Timestamps may be attached to each debug
 * message to make it easier to find answers to questions like "what was the
 * last thing happening at 12:15:33.500?".<P>
 *
 * Additionally, extra actions may be added to the actions menu to perform
 * tasks that don't fit the model of a debug flag.<P>
 */

public class DebugDialog extends EasyDialog implements ListSelectionListener
{
    // Kicks off the deadlock tester if it is requested
    private static void initDeadlockTester()
    {
        PropertyChangeListener pcl = new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent ev)
            {
                // This runs on every property change of DEADLOCK_TEST, so each change that leaves
                // it showing starts another pair of deadlocked threads.
                if (UtilDebug.DEADLOCK_TEST.show())
                {
                    // Now spawn threads to get into deadlock...
                    final Object lock1 = new Object();
                    final Object lock2 = new Object();
                    Thread t1 = new Thread("Deadlock Test T1")
                    {
                        @Override
                        public void run()
                        {
                            synchronized (lock1)
                            {
                                // The pause lets the other thread take its first lock. Each thread
                                // then blocks forever on the lock the other holds, so the long
                                // sleep and the notify calls below are never reached.
                                try { Thread.sleep(1500); }
                                catch (Throwable t) { }

                                // Now we are hung for 5 minutes...
                                synchronized(lock2)
                                {
                                    try { Thread.sleep(300000); }
                                    catch (Throwable t) { }
                                    lock2.notify();
                                }

                                lock1.notify();
                            }
                        }
                    };

                    Thread t2 = new Thread("Deadlock Test T2")
                    {
                        @Override
                        public void run()
                        {
                            synchronized (lock2)
                            {
                                try { Thread.sleep(1500); }
                                catch (Throwable t) { }

                                // Now we are hung for 5 minutes...
                                synchronized(lock1)
                                {
                                    try { Thread.sleep(300000); }
                                    catch (Throwable t) { }
                                    lock1.notify();
                                }

                                lock2.notify();
                            }
                        }
                    };

                    // The message is logged under ThreadUtils rather than this dialog.
                    LogSupport.message(ThreadUtils.class, "createTestDeadlock",
                                       "Creating deadlock for testing.");
                    t1.start();
                    t2.start();
                }
            }
        };

        // This is registered once, from the static initializer, when the class is loaded.
        UtilDebug.DEADLOCK_TEST.addPropertyChangeListener(pcl);
    }


    /** Main panel holding pretty much everything */
    JPanel debugPanel = new JPanel();

    /** Standard cancel button */
    JButton cancelButton = new JButton();

    /** Main panel layout */
    BorderLayout debugLayout = new BorderLayout();

    /** Panel holding debug flags. */
    JPanel flagPanel = new JPanel();

    /** Panel holding the output options checkboxes */
    JPanel outputPanel = new JPanel();

    /** Output panel's border */
    TitledBorder outputBorder;

    /** Layout manager for the output options panel */
    GridLayout outputLayout = new GridLayout();

    /** Use the console as the destination for debug info. */
    JCheckBox consoleButton = new JCheckBox();

    /** Panel containing the file destination configuration buttons */
    JPanel filePanel = new JPanel();

    /** Layout manager for the file panel */
    GridBagLayout fileLayout = new GridBagLayout();

    /** Use file as the destination for debug info. */
    JCheckBox fileButton = new JCheckBox();

    /** Allows the user to browse for the file destination. */
    JButton browseButton = new JButton();

    /** Displays the path of the file destination for debug info. */
    JTextField filePath = new JTextField();

    /** The flag panel's border */
    TitledBorder flagBorder;

    /** The layout manager for the flags panel. */
    BorderLayout flagLayout = new BorderLayout();

    /** The scrollpane holding the list of debug flags. */
    JScrollPane flagScroller = new JScrollPane();

    /** The list of debug flags. */
    JList flagList = new CList();

    /** The button used to add a new debug flag to the list. */
    JButton addButton = new JButton();

    /** The button used to remove selected flags from the list. */
    JButton removeButton = new JButton();

    /** The edit panel holding the add/remove buttons */
    JPanel editPanel = new JPanel();

    /** The layout manager for the edit panel */
    GridBagLayout editPanelLayout = new GridBagLayout();

    /** The list model storing the names of the listed flags */
    DefaultListModel model = new DefaultListModel();

    /** The selection model for the flag list. */
    ListSelectionModel selection = flagList.getSelectionModel();

    /** Saves current settings, and closes the dialog. */
    JButton okButton = new JButton();

    /** Saves current settings but does not close the dialog. */
    JButton applyButton = new JButton();

    /** Container for the flag list & timestamp options */
    JPanel contentPanel = new JPanel();

    /** Layout manager for contentPanel */
    BorderLayout borderLayout1 = new BorderLayout();

    /** Timestamp options drop down */
    JComboBox timestamps = new JComboBox();

    /** The extra actions pull-down button */
    JToggleButton actionButton = new JToggleButton();

    /** The menu holding the extra actions */
    JPopupMenu actionMenu = new CPopupMenu();

    /** List of flags */
    TreeMap<String,DebugFlag> flags = new TreeMap<String,DebugFlag>();

    /** Flag set to true whenever stuff in the dialog changes */
    boolean modified = false;

    /** Used for global localization */
    static I18n i18n = null;
    static { initDeadlockTester(); i18n = I18n.create(DebugDialog.class); }


    /**
     * Constructs new debug dialog.
     *
     * @param parent the parent frame of this dialog.
     */

    public DebugDialog(Frame parent)
    {
        super(parent, "");

        setResizable(true);

        try
        {
            // A failure while building the UI is logged and construction continues, so fill()
            // still runs on whatever was built.
            jbInit();
        }
        catch(Exception e)
        {
            LogSupport.exception(this, "DebugDialog", e, true);
        }

        fill();
    }


    /**
     * Constructs new debug dialog.
     *
     * @param parent the parent frame of this dialog.
     * @param title the dialog's title.
     */

    public DebugDialog(Frame parent, String title)
    {
        super(parent, title);

        setResizable(true);

        try
        {
            jbInit();
        }
        catch(Exception e)
        {
            LogSupport.exception(this, "DebugDialog", e, true);
        }

        fill();
    }


    /**
     * Fills the views from the data in the model.
     */

    private void fill()
    {
        // List the enabled flags and collect all flags into the sorted map

        flags.clear();
        // The list model receives only enabled flags, while the map collects every known flag.
        for (Iterator<DebugFlag> i = DebugFlag.iterator(); i.hasNext();)
        {
            DebugFlag flag = i.next();
            if (flag.isEnabled())
                model.addElement(flag.getName());
            flags.put(flag.getName(), flag);
        }

        // When PrintFlags is enabled, every known flag is printed, not only the enabled ones, in
        // name order because the map is a TreeMap.
        if (DebugFlag.get("PrintFlags").isEnabled())
        {
            for (Iterator<Map.Entry<String,DebugFlag>> i = flags.entrySet().iterator(); i.hasNext();)
            {
                DebugFlag flag = i.next().getValue();
                System.out.println(flag.toString());
            }
        }

        // Display that "to file" is enabled

        fileButton.setSelected(LogSupport.isLoggingToFile());

        // The path field and browse button start disabled in jbInit and are enabled here only when
        // logging to file is already on.
        if (fileButton.isSelected())
        {
            // Display the current log file

            File f = LogSupport.getLogFile();
            String path = "";
            // Any failure here, including a null log file, is logged and leaves the path field
            // blank rather than aborting fill().
            try { path = f.getAbsolutePath(); }
            catch (Exception ex) { LogSupport.exception(this, "fill", ex, false); }
            filePath.setText(path);
            filePath.setEnabled(true);
            browseButton.setEnabled(true);
        }

        // Display that "to console" is enabled

        consoleButton.setSelected(LogSupport.isLoggingToConsole());

        // Show timestamp type

        Logger logger = LogSupport.getInstance();
        // The stored timestamp type is used directly as a combo index, which relies on the item
        // order set up in jbInit. Selecting an item fires the item listener, which marks the
        // dialog modified; the setCanSave(false) below undoes that.
        timestamps.setSelectedIndex(logger.getTimestampType());

        // Disable the save buttons.

        setCanSave(false);
    }


    /**
     * Constructs the UI.
     *
     * @throws Exception if an error occurs constructing the UI
     */

    private void jbInit() throws Exception
    {
        outputBorder = new TitledBorder(i18n.getString(StringsProperties.DEBUGDIALOG_DESTINATION));
        flagBorder = new TitledBorder(i18n.getString(StringsProperties.DEBUGDIALOG_FLAGBORDER));

        cancelButton.setText(i18n.getString(StringsProperties.DEBUGDIALOG_CANCEL));
        cancelButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    cancelButton_actionPerformed(e);
                }
            });

        debugPanel.setLayout(debugLayout);
        debugLayout.setVgap(6);

        outputPanel.setBorder(BorderFactory.createCompoundBorder(outputBorder, BorderFactory.createEmptyBorder(0, 10, 10, 10)));
        outputPanel.setLayout(outputLayout);
        outputLayout.setRows(2);

        consoleButton.setText(i18n.getString(StringsProperties.DEBUGDIALOG_CONSOLE));
        consoleButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    consoleButton_actionPerformed(e);
                }
            });

        filePanel.setLayout(fileLayout);

        fileButton.setText(i18n.getString(StringsProperties.DEBUGDIALOG_LOGFILE));
        fileButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    fileButton_actionPerformed(e);
                }
            });

        browseButton.setEnabled(false);
        browseButton.setText(i18n.getString(StringsProperties.DEBUGDIALOG_BROWSE));
        browseButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    browseButton_actionPerformed(e);
                }
            });

        flagPanel.setBorder(BorderFactory.createCompoundBorder(flagBorder, BorderFactory.createEmptyBorder(0, 10, 10, 10)));
        flagPanel.setLayout(flagLayout);
        flagLayout.setHgap(6);

        // The "Add" button

        addButton.setText(i18n.getString(StringsProperties.DEBUGDIALOG_ADD));
        addButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    addButton_actionPerformed(e);
                }
            });

        // The "remove" button

        removeButton.setEnabled(false);
        removeButton.setText(i18n.getString(StringsProperties.DEBUGDIALOG_REMOVE));
        removeButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    removeButton_actionPerformed(e);
                }
            });

        flagList.setModel(model);

        // The "Ok" button

        okButton.setText(i18n.getString(StringsProperties.DEBUGDIALOG_OK));
        okButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    okButton_actionPerformed(e);
                }
            });

        // The "Apply" button

        applyButton.setText(i18n.getString(StringsProperties.DEBUGDIALOG_APPLY));
        applyButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    applyButton_actionPerformed(e);
                }
            });

        // The "actions pull-down" button

        actionButton.setIcon(i18n.getIcon("DebugDialog.actionIcon"));
        actionButton.setText(i18n.getString(StringsProperties.DEBUGDIALOG_ACTIONMENU));
        actionButton.setHorizontalTextPosition(SwingConstants.LEFT);

        if (Platform.getLAF() == Platform.LAF_AQUA)
        {
            boolean leopard15 = Platform.checkJavaVersion("1.5+") &&
                Platform.checkOSVersion(202, "10.5+");

            actionButton.putClientProperty("JButton.buttonType", leopard15? "square" :"toolbar");
            Font f = UIManager.getFont("Button.font");
            actionButton.setFont(FontUtils.setFontStyleAndSize(f, f.getStyle(), f.getSize()));
            Insets m = actionButton.getMargin();
            // The button margin grows by 4 on the left and right, and also by 2 on the top and
            // bottom when leopard15 is true.
            actionButton.setMargin(leopard15? new Insets(m.top+2, m.left+4, m.bottom+2, m.right+4) :
                                              new Insets(m.top, m.left+4, m.bottom, m.right+4));
        }

        actionButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Placing the popup at the button's height opens it just below the button.
                    actionMenu.show(actionButton, 0, actionButton.getSize().height);
                }
            });

        // The pop-up menu on the action button

        actionMenu.setLabel(i18n.getString(StringsProperties.DEBUGDIALOG_ACTIONTITLE));
        actionMenu.addPopupMenuListener(new PopupMenuListener()
            {
                public void popupMenuWillBecomeVisible(PopupMenuEvent e)
                {
                    // ignore for now
                }
                public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
                {
                    // The toggle is cleared whether the popup closes or is cancelled, so the
                    // button never stays pressed after the menu is gone.
                    actionButton.setSelected(false);
                }
                public void popupMenuCanceled(PopupMenuEvent e)
                {
                    actionButton.setSelected(false);
                }
            });

        // Standard actions

        // "Trigger garbage collection" action
        addAction(i18n.getString(StringsProperties.DEBUGDIALOG_GARBAGECOLLECT),
                  new ActionListener()
                      {
                          public void actionPerformed(ActionEvent e)
                          {
                              System.gc();
                          }
                      });

        // "Thread Dump" action
        if (ThreadDump.isAvailable())
        {
            addAction(i18n.getString(StringsProperties.DEBUGDIALOG_THREADDUMP),
                      new ActionListener()
                          {
                              public void actionPerformed(ActionEvent e)
                              {
                                  ThreadDump.print();
                              }
                          });
        }

        // "Show java console" action, only when a console is available
        if (JWSUtils.isConsoleAvailable())
        {
            addAction(i18n.getString(StringsProperties.DEBUGDIALOG_SHOWCONSOLEACTION),
                      new ActionListener()
                          {
                              public void actionPerformed(ActionEvent ev)
                              {
                                  JWSUtils.showConsole();
                                  // Raising the dialog is deferred until after the console has
                                  // been shown, bringing the dialog back in front of it.
                                  SwingRunnerSupport.invokeLater(autoraise);
                              }
                              private final Runnable autoraise = new Runnable()
                                  {
                                      public void run()
                                      {
                                          toFront();
                                      }
                                  };
                          });
        }

        // Deadlock detection!
        if (ThreadUtils.isTrackingDeadlocksSupported())
        {
            String itemText = i18n.getString(StringsProperties.DEBUGDIALOG_TRACKDEADLOCKSACTION);
            final JCheckBoxMenuItem trackerItem = new JCheckBoxMenuItem(itemText);
            trackerItem.setSelected(ThreadUtils.isTrackingDeadlocksEnabled());

            ChangeListener cl = new ChangeListener()
                {
                    public void stateChanged(ChangeEvent e)
                    {
                        // Swing also reports arm and rollover changes through this listener. Each
                        // call simply passes the item's current selected state again.
                        ThreadUtils.setTrackingDeadlocksEnabled(trackerItem.isSelected());
                    }
                };
            trackerItem.addChangeListener(cl);
            actionMenu.add(trackerItem);

            ActionListener checker = new ActionListener()
                {
                    public void actionPerformed(ActionEvent ev)
                    {
                        // A null report means no deadlock was found.
                        String report = ThreadUtils.reportDeadlocks(null);
                        if (report == null)
                            LogSupport.message(this, "actionPerformed", "No deadlocks detected.");
                        else
                            LogSupport.message(this, "actionPerformed", report);
                    }
                };

            addAction(i18n.getString(StringsProperties.DEBUGDIALOG_CHECKDEADLOCKSACTION),
                      checker);
        }


        // Set up the timestamp drop down & its listener

        timestamps.addItem(i18n.getString(StringsProperties.DEBUGDIALOG_NOTIMESTAMPS));
        timestamps.addItem(i18n.getString(StringsProperties.DEBUGDIALOG_TSTIME));
        timestamps.addItem(i18n.getString(StringsProperties.DEBUGDIALOG_TSDATETIME));
        timestamps.addItem(i18n.getString(StringsProperties.DEBUGDIALOG_TSMILLISECOND));
        timestamps.addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent e)
                {
                    timestamps_itemStateChanged(e);
                }
            });

        filePath.setEnabled(false);
        contentPanel.setLayout(borderLayout1);

        borderLayout1.setVgap(6);
        debugPanel.add(flagPanel, BorderLayout.CENTER);

        flagPanel.add(editPanel, BorderLayout.EAST);
        editPanel.setLayout(editPanelLayout);
        editPanel.add(addButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        editPanel.add(removeButton, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 0, 0, 0), 0, 0));
        editPanel.add(Box.createVerticalGlue(), new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        flagPanel.add(contentPanel, BorderLayout.CENTER);
        contentPanel.add(flagScroller, BorderLayout.CENTER);
        contentPanel.add(timestamps,  BorderLayout.SOUTH);

        flagScroller.setViewportView(flagList);
        // A vertical scrollbar is always shown, so the list width does not change as flags are
        // added or removed.
        flagScroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        debugPanel.add(outputPanel,  BorderLayout.SOUTH);
        outputPanel.add(consoleButton, null);
        outputPanel.add(filePanel, null);

        filePanel.add(fileButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        filePanel.add(filePath, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
        filePanel.add(browseButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 6, 0, 0), 0, 0));
        // The remove button is enabled only through this listener, which tracks the list's
        // selection.
        selection.addListSelectionListener(this);

        setContent(debugPanel);

        // The action button sits among the dialog buttons as a passive component, and OK is the
        // default action.
        addPassiveComponent(actionButton);
        addActionButton(okButton, true);
        addAlternateActionButton(applyButton);
        addCancelButton(cancelButton);
        setInitialFocus(flagList);

        // Bring the dialog to the front when it is being closed
        WindowListener winlstnr = new WindowAdapter()
            {
                @Override
                public void windowClosing(java.awt.event.WindowEvent ev)
                {
                    // The dialog is brought to the front while it is being closed.
                    toFront();
                }
            };
        addWindowListener(winlstnr);
    }


    /**
     * Adds a pull-down menu item to the menu of actions.
     *
     * @param labelText human-readable text to be placed in the menu item.
     * @param al the action to perform when the menu item is selected.
     */

    public void addAction(String labelText, ActionListener al)
    {
        JMenuItem menu = new JMenuItem(labelText);
        menu.addActionListener(al);
        actionMenu.add(menu);
    }


    /**
     * Sets whether or not this dialog is eligible to be saved. This affects
     * whether or not the save buttons (apply/ok) are enabled.
     *
     * @param mod true if this dialog can be saved, false otherwise.
     */

    private void setCanSave(boolean mod)
    {
        // The OK and Apply buttons are enabled exactly when there are unsaved changes.
        modified = mod;
        applyButton.setEnabled(modified);
        okButton.setEnabled(modified);
    }


    /**
     * Handle list selection events. If there is one or more items selected,
     * enable the remove button. Otherwise, disable it.
     *
     * @param e the list selection event.
     */

    public void valueChanged(ListSelectionEvent e)
    {
        Object[] values = flagList.getSelectedValues();
        // Remove is available only while at least one row is selected.
        removeButton.setEnabled(values.length > 0);
    }

    void cancelButton_actionPerformed(ActionEvent e)
    {
        setVisible(false);
        dispose();
    }


    void addButton_actionPerformed(ActionEvent e)
    {
        String flag = ModalDialog.showInputDialog(this
            ,i18n.getString(StringsProperties.DEBUGDIALOG_ADDPROMPT)
            ,i18n.getString(StringsProperties.DEBUGDIALOG_ADDTITLE)
            ,3);
        // A null result means the user cancelled the prompt.
        if (flag == null) return;

        // Surrounding whitespace is dropped before the blank and duplicate checks, so " Foo " is
        // treated as "Foo".
        flag = flag.trim();
        if (flag.equals(""))
        {
            ModalDialog.showMessageDialogAsync(-1,this
                ,i18n.getString(StringsProperties.DEBUGDIALOG_BLANKMSG)
                ,i18n.getString(StringsProperties.DEBUGDIALOG_BLANKTITLE)
                ,0);
        }
        else if (model.contains(flag))
        {
            ModalDialog.showMessageDialogAsync(-1,this
                ,i18n.getString(StringsProperties.DEBUGDIALOG_DUPMSG, new Object[] { flag })
                ,i18n.getString(StringsProperties.DEBUGDIALOG_DUPTITLE)
                ,0);
        }
        else
        {
            // A name DebugFlag does not know is added only if the user picks the first option in
            // the confirmation.
            if (!DebugFlag.exists(flag))
            {
                int answer = ModalDialog.showConfirmDialog(this
                    ,i18n.getString(StringsProperties.DEBUGDIALOG_UNKNOWNMSG, new Object[] { flag })
                    ,i18n.getString(StringsProperties.DEBUGDIALOG_UNKNOWNTITLE)
                    ,2);
                if (answer != 0)
                    return;
            }
            // Adding to the list does not change any flag until Apply is used.
            model.addElement(flag);
            setCanSave(true);
        }
    }


    void removeButton_actionPerformed(ActionEvent e)
    {
        int[] which = flagList.getSelectedIndices();
        // Indices are removed from highest to lowest so that each removal does not shift the
        // positions still waiting to be removed. For example, with rows 1 and 3 selected, removing
        // 1 first would move the old row 3 to index 2.
        for (int i = which.length-1; i >= 0; i--)
            model.remove(which[i]);
        // The removed rows were the selection, so nothing is selected any more.
        removeButton.setEnabled(false);
        setCanSave(true);
    }


    void fileButton_actionPerformed(ActionEvent e)
    {
        // Choosing file output enables the path field and browse button.
        filePath.setEnabled(true);
        browseButton.setEnabled(true);
        setCanSave(true);
    }


    void consoleButton_actionPerformed(ActionEvent e)
    {
        // Choosing console output disables the path field and browse button.
        filePath.setEnabled(false);
        browseButton.setEnabled(false);
        setCanSave(true);
    }


    void timestamps_itemStateChanged(ItemEvent e)
    {
        setCanSave(true);
    }


    void browseButton_actionPerformed(ActionEvent e)
    {
        String curPath = filePath.getText();
        File f = new File(curPath);
        // A relative path is rebased onto the platform default directory only when the working
        // directory is the filesystem root. With the working directory at "/", for example,
        // "debug.log" is looked up under the default directory instead of at the root.
        if (!f.isAbsolute() && new File("").getAbsolutePath().equals(File.separator))
            f = new File(Platform.getDefaultDir(), curPath);

        FileSaveDialog dlg = new FileSaveDialog();
        // An existing directory opens the chooser there and an existing file preselects it. A path
        // that does not exist leaves the chooser at its default location.
        if (f.isDirectory())
            dlg.setCurrentDirectory(f);
        else if (f.isFile())
        {
            dlg.setSelectedFile(f);
            dlg.ensureFileIsVisible(f);
        }

        // Zero is the approve result. Cancelling leaves the path field and the modified state
        // unchanged.
        if (dlg.showSaveDialog(this) == 0)
        {
            // The user approved the selection.
            f = dlg.getSelectedFile();
            filePath.setText(f.getAbsolutePath());
            setCanSave(true);
        }
    }


    void applyButton_actionPerformed(ActionEvent event)
    {
        // Change the output options and timestamp...

        if (fileButton.isSelected())
        {
            String path = filePath.getText();
            // A blank path aborts the whole apply before console, timestamp and flag settings are
            // touched, and the save buttons stay enabled.
            if (path == null || path.trim().equals(""))
            {
                ModalDialog.showMessageDialogAsync(-1,this
                    ,i18n.getString(StringsProperties.DEBUGDIALOG_BLANKPATHMSG)
                    ,i18n.getString(StringsProperties.DEBUGDIALOG_INVALIDPATHTITLE)
                    ,0);
                return;
            }

            try
            {
                File f = new File(path);

                // Resolve relative paths against the log root

                if (!f.isAbsolute())
                {
                    // Relative paths typed here are resolved against the log root, not the current
                    // directory.
                    f = new File(Platform.getLogRelPathRoot(), path);
                }

                LogSupport.setLogFile(f);

                // The log history is replayed into the new stream so that messages written before
                // the switch also appear in the chosen file.
                PrintStream logStrm = LogSupport.getLogStream();
                if (logStrm != null)
                    LogSupport.replayHistory(logStrm);
            }
            catch (Exception ex)
            {
                ModalDialog.showMessageDialogAsync(-1, this
                    , i18n.getString(StringsProperties.DEBUGDIALOG_INVALIDPATHMSG
                                    , new Object[] { ex.getMessage() })
                    , i18n.getString(StringsProperties.DEBUGDIALOG_INVALIDPATHTITLE)
                    , 0);
                return;
            }
        }
        else
            LogSupport.setLoggingToFile(false);

        // Console output is set after the file settings, and only once the file path has been
        // accepted.
        LogSupport.setLoggingToConsole(consoleButton.isSelected());

        int ts = timestamps.getSelectedIndex();
        Logger logger = LogSupport.getInstance();
        // The combo box index is stored directly as the logger's timestamp type. The items added
        // in jbInit must therefore stay in the same order as the type values: none, time,
        // date-time, millisecond.
        logger.setTimestampType((byte) ts);

        // Check if all the flags on are also in the list...

        ArrayList<String> flags = new ArrayList<String>();
        for (Iterator<DebugFlag> i = DebugFlag.iterator(); i.hasNext();)
        {
            DebugFlag f = i.next();
            if (f.isEnabled())
                flags.add(f.getName());
        }

        // Enabled names are gathered first and changed afterwards, so no flag is switched while
        // DebugFlag's own iteration is still running. Flags absent from the list are turned off
        // before the listed ones are turned on, leaving exactly the listed set enabled.
        for (String s : flags)
        {
            if (!model.contains(s))
            {
                DebugFlag f = DebugFlag.get(s);
                f.setEnabled(false);
            }
        }

        Enumeration<?> e = model.elements();
        while (e.hasMoreElements())
        {
            String s = (String) e.nextElement();
            DebugFlag f = DebugFlag.get(s);
            f.setEnabled(true);
        }

        // Disable the save buttons...we're all caught up.

        setCanSave(false);
    }


    void okButton_actionPerformed(ActionEvent e)
    {
        // Apply returns early and leaves `modified` true when the log path is blank or rejected.
        // The dialog then stays open so the user can correct it; it only closes once the apply
        // fully succeeded.
        applyButton_actionPerformed(e);
        if (!modified)
            cancelButton_actionPerformed(e);
    }
}

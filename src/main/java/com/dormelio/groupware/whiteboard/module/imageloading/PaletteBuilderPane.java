/*
 * Provides the editing panel for one image palette: a title field, a palette-type combo box, a
 * table of image entries held in a PropertyTableModel, a preview label, and buttons to add, remove
 * and reorder entries. Typing in the title field goes through the document listener to
 * updateTitle, which stores the text in the model and tells the owning PaletteBuilderDialog;
 * titles set by code go through UpdateTitleRunnable with that listener detached, so they do not
 * echo back. The add button opens a file chooser and runs an ImportTask on a worker thread, which
 * reads each file, may re-encode it as PNG, and adds it to the model unless its name is already
 * there. Table selection drives which buttons are enabled and what the preview shows, and uncached
 * preview icons are scaled on a background thread. The flags promptForTitle, titleText, loading
 * and suppressUpdate are shared between the event thread and these workers.
 */
package com.dormelio.groupware.whiteboard.module.imageloading;

import com.dormelio.groupware.whiteboard.attributes.WBImage;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.component.RollOverButton;
import com.dormelio.gui.swing.CDialog;
import com.dormelio.gui.swing.CFileChooser;
import com.dormelio.gui.swing.CTable;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.WorkerThread;
import com.dormelio.util.image.ImageSupport;
import com.dormelio.util.log.LogSupport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * Implements DocumentListener so edits to the title document reach updateTitle, and
 * ListSelectionListener so table selection reaches valueChanged.
 */
class PaletteBuilderPane
    extends JPanel implements DocumentListener, ListSelectionListener
{
    /**
     * Source of every label, tooltip, icon and dialog text used by the pane.
     */
    private static I18n i18n = I18n.create(new Object() {});

    /**
     * Compression level passed to ImageSupport.encodeAsPNG whenever an imported image is
     * re-encoded.
     */
    private final static int MAX_COMPRESSION = 9;

    /**
     * Static, so all panes share it. It starts null, is filled from Platform.getDefaultDir on the
     * first browse, and ImportTask resets it to the folder of each file it loads, so the next
     * chooser opens where the last import came from.
     */
    private static File defaultDirectory = null;

    /**
     * The preview label's preferred size in pixels; browseFile_actionPerformed also passes it to
     * ImageFileFilter for the chooser's preview.
     */
    private static final int PREVIEW_WIDTH = 200;
    private static final int PREVIEW_HEIGHT = 180;
    /**
     * Shown in the title field while the title is blank. getTitle and UpdateTitleRunnable test for
     * it with ==, so only this exact instance counts as the prompt, not an equal string.
     */
    private static final String PROMPT_STRING =
        i18n.getString(StringsProperties.PALETTEBUILDERPANE_BLANKTITLE);
    private static final String CLIPART_TYPE =
        i18n.getString(StringsProperties.PALETTEBUILDERPANE_CLIPARTTYPE);
    private static final String BACKGROUND_TYPE =
        i18n.getString(StringsProperties.PALETTEBUILDERPANE_BACKGROUNDTYPE);
    /**
     * Combo entries that pair each WBImage.PaletteType with its localized label. loadPalettePane
     * selects one by passing a new PaletteTypeItem with an empty label, and JComboBox matches
     * items using equals.
     */
    private static final PaletteTypeItem[] PALETTE_TYPES =
    {
        new PaletteTypeItem(
            WBImage.PaletteType.CLIPART, CLIPART_TYPE),
        new PaletteTypeItem(
            WBImage.PaletteType.BACKGROUND, BACKGROUND_TYPE)
    };

    private JLabel paletteTypeLabel = new JLabel();
    private JComboBox paletteTypesList = new JComboBox(PALETTE_TYPES);

    private JPanel titlePanel = new JPanel();
    private JLabel titleLabel = new JLabel();
    private JPanel contentPanel = new JPanel();
    private JPanel propertiesPanel = new JPanel();
    /**
     * Built in jbInit on top of doc, so it is null until jbInit has run.
     */
    private JTextField paletteTitle = null;
    /**
     * Backing document of the title field. The pane listens to it, and the listener is removed
     * briefly whenever code rather than the user changes the text.
     */
    private Document doc = new PlainDocument();

    private JTable propertiesTable = null;
    /**
     * The text field of the table's default String editor. Its focus listener commits an edit as
     * soon as focus leaves the cell.
     */
    private JTextField cellEditor = null;
    private PropertyTableModel propertyTableModel = null;
    /**
     * The owning dialog. It receives title and palette-changed notices, validates duplicates,
     * shows progress, supplies the cursor, and is disabled for the length of an import.
     */
    private PaletteBuilderDialog titleListener = null;
    private JLabel preview;

    /**
     * Up, down and remove start disabled and are enabled by valueChanged. Add is always enabled.
     */
    private JButton addButton = new RollOverButton();
    private JButton removeButton = new RollOverButton();
    private JButton upButton = new RollOverButton();
    private JButton downButton = new RollOverButton();

    /**
     * True while the field shows the prompt rather than a real title. The UpdateTitleRunnable
     * constructor sets it and the title field's focusGained handler clears it; fireTitleChanged
     * reports "" while it is true.
     */
    private boolean promptForTitle = false;
    /**
     * Title as last passed to setTitle, or cleared on focus gain. Typing does not update it; only
     * updateTitle's model write and a later focus loss do.
     */
    private String titleText = "";
    /**
     * True only while the deferred body of updateTitle runs. setTitle copies its current value
     * into each UpdateTitleRunnable.
     */
    private boolean suppressUpdate = false;
    /**
     * True while an ImportTask runs. Both of its loops test it, so clearing it from loadImage2
     * stops the import after the current file.
     */
    private boolean loading = false;
    /**
     * The preview scaler that is currently running, if any. valueChanged interrupts it before
     * starting another, and the thread sets this to null when it ends.
     */
    private WorkerThread iconScalingThread = null;

    /**
     * The order matters: jbInit builds the widgets, the document listener is attached, and then
     * the palette is loaded. Any exception is logged, not thrown, so construction always returns.
     */
    public PaletteBuilderPane(PaletteEntry palette,
        PaletteBuilderDialog titleListener)
    {
        // Set before jbInit, which already calls titleListener.enableButtons and installs
        // listeners that use it.
        this.titleListener = titleListener;

        try
        {
            jbInit();
            // Attached only after the field has been built in jbInit.
            doc.addDocumentListener(this);
            // A null palette leaves the pane blank and only refreshes the dialog's buttons.
            loadPalettePane(palette);
        }
        catch (Exception e)
        {
            LogSupport.exception(this, "PaletteBuilderPane", e, true);
        }
    }

    /**
     * Puts the title row (label, field, type label, combo box and four buttons) in the NORTH
     * region and the table scroller with the preview to its east in the CENTER region, then wires
     * every listener.
     */
    private void jbInit() throws Exception
    {
        // The field shares doc, so keystrokes in it reach this pane's insertUpdate and
        // removeUpdate methods.
        paletteTitle = new JTextField(doc, "", 0);
        titlePanel.setLayout(new GridBagLayout());
        this.setLayout(new BorderLayout(0, 6));
        titleLabel.setText(i18n.getString(StringsProperties.PALETTEBUILDERPANE_TITLE));
        contentPanel.setLayout(new GridBagLayout());
        propertiesPanel.setLayout(new BorderLayout(6, 0));
        preview =
            new JLabel(i18n.getString(StringsProperties.PALLETEBUILDERPANE_NOSELECTION));
        preview.setHorizontalAlignment(SwingConstants.CENTER);
        preview.setVerticalAlignment(SwingConstants.CENTER);
        preview.setPreferredSize(new Dimension(PREVIEW_WIDTH, PREVIEW_HEIGHT));
        preview.setBackground(Color.white);
        preview.setOpaque(true);
        preview.setBorder(BorderFactory.createLineBorder(Color.lightGray, 1));

        propertyTableModel = new PropertyTableModel();
        propertiesTable = new CTable(propertyTableModel);
        propertiesTable.setIntercellSpacing(new Dimension(0, 1));
        propertiesTable.setShowHorizontalLines(false);
        propertiesTable.setShowVerticalLines(false);

        JTableHeader header = propertiesTable.getTableHeader();
        TableColumnModel columnModel = propertiesTable.getColumnModel();
        columnModel.getColumn(0);

        header.setResizingAllowed(true);
        header.setReorderingAllowed(false);

        // A vertical scroll bar is always shown and a horizontal one never, so columns have to fit
        // the width of the viewport.
        JScrollPane propertiesTableScroller = new JScrollPane(propertiesTable,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        // The viewport takes the table's background, so the empty area below the last row looks
        // like part of the table.
        propertiesTableScroller.getViewport().setBackground(
            propertiesTable.getBackground());

        // Put the focus on the table if anything in the viewport is clicked
        propertiesTableScroller.getViewport().addMouseListener(new MouseAdapter()
        {
            // Presses on rows go to the table itself, so this handler only sees presses in the
            // empty space below the rows.
            public void mousePressed(MouseEvent e)
            {
                propertiesTable.requestFocus();
            }

            // Releasing the mouse in that empty space deselects every row, which in turn blanks
            // the preview and disables the move and remove buttons.
            public void mouseReleased(MouseEvent e)
            {
                propertiesTable.clearSelection();
            }
        });


        propertiesPanel.add(propertiesTableScroller, BorderLayout.CENTER);
        propertiesPanel.add(preview, BorderLayout.EAST);

        add(propertiesPanel, BorderLayout.CENTER);
        add(titlePanel, BorderLayout.NORTH);

        // Each component takes the next grid column in one row: title label, title field, type
        // label, combo box, up, down, add, remove.
        int idx = 0;
        titlePanel.add(titleLabel,
            new GridBagConstraints(idx++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        // A weightx of 1.0 gives the field all extra width, and ipadx 314 widens its minimum size.
        titlePanel.add(paletteTitle,
            new GridBagConstraints(idx++, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 314, 0));

        titlePanel.add(paletteTypeLabel,
            new GridBagConstraints(idx++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 6, 0, 0), 0, 0));

        titlePanel.add(paletteTypesList,
            new GridBagConstraints(idx++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));

        titlePanel.add(upButton, new GridBagConstraints(idx++, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 6, 0, 0),
            0, 0));

        titlePanel.add(downButton, new GridBagConstraints(idx++, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 6, 0, 0),
            0, 0));

        titlePanel.add(addButton, new GridBagConstraints(idx++, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 6, 0, 0),
            0, 0));

        titlePanel.add(removeButton, new GridBagConstraints(idx++, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 6, 0, 0),
            0, 0));

        this.add(contentPanel, BorderLayout.SOUTH);
        paletteTypeLabel.setText(
            i18n.getString(StringsProperties.PALETTEBUILDERPANE_PALETTETYPE));

        // Each selection made in the combo box is written into the model as that palette's type.
        paletteTypesList.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                JComboBox cb = (JComboBox) e.getSource();
                PaletteTypeItem paletteType = (PaletteTypeItem) cb.getSelectedItem();
                PropertyTableModel model = getPropertyTableModel();

                model.setPaletteType(paletteType.getType());
            }
        });

        // All four buttons share the same 28x28, no-margin setup. Only the add button starts
        // enabled.
        upButton.setIcon(i18n.getIcon("PaletteBuilderPane.upButton"));
        upButton.setToolTipText(i18n.getString(StringsProperties.PALETTEBUILDERPANE_UPTIP));
        upButton.setMargin(new Insets(0, 0, 0, 0));
        upButton.setPreferredSize(new Dimension(28, 28));
        upButton.setMinimumSize(new Dimension(28, 28));
        upButton.setEnabled(false);
        upButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                upButton_actionPerformed(e);
            }
        });

        downButton.setIcon(i18n.getIcon("PaletteBuilderPane.downButton"));
        downButton.setToolTipText(
            i18n.getString(StringsProperties.PALETTEBUILDERPANE_DOWNTIP));
        downButton.setMargin(new Insets(0, 0, 0, 0));
        downButton.setPreferredSize(new Dimension(28, 28));
        downButton.setMinimumSize(new Dimension(28, 28));
        downButton.setEnabled(false);
        downButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                downButton_actionPerformed(e);
            }
        });

        addButton.setIcon(i18n.getIcon("PaletteBuilderPane.addButton"));
        addButton.setToolTipText(i18n.getString(StringsProperties.PALETTEBUILDERPANE_ADDTIP));
        addButton.setMargin(new Insets(0, 0, 0, 0));
        addButton.setPreferredSize(new Dimension(28, 28));
        addButton.setMinimumSize(new Dimension(28, 28));
        addButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                browseFile_actionPerformed(e);
            }
        });

        removeButton.setIcon(i18n.getIcon("PaletteBuilderPane.removeButton"));
        removeButton.setToolTipText(
            i18n.getString(StringsProperties.PALETTEBUILDERPANE_REMOVETIP));
        removeButton.setMargin(new Insets(0, 0, 0, 0));
        removeButton.setPreferredSize(new Dimension(28, 28));
        removeButton.setMinimumSize(new Dimension(28, 28));
        removeButton.setEnabled(false);
        removeButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                removeFile_actionPerformed(e);
            }
        });

        // The pane itself watches selection to keep the buttons and the preview in step.
        propertiesTable.getSelectionModel().addListSelectionListener(this);

        // A standard JTable serves String columns with its generic Object editor, a
        // DefaultCellEditor around a JTextField, which is what both casts expect.
        DefaultCellEditor editor = (DefaultCellEditor) propertiesTable.getDefaultEditor(
                String.class);

        cellEditor = (JTextField) editor.getComponent();
        // Focus leaving the cell commits the edit through cellEditor_focusLost.
        cellEditor.addFocusListener(cellEditorFocusListener);

        // Once an edit is committed, the preview tooltip is rebuilt from the selected row's data
        // and the dialog is told the palette changed.
        editor.addCellEditorListener(new CellEditorListener()
        {
            public void editingStopped(ChangeEvent e)
            {
                int row = propertiesTable.getSelectedRow();
                PropertyTableEntry entry = propertyTableModel.getEntry(row);
                ImageData imageData = entry.getData();

                preview.setToolTipText(imageData.getToolTipString());
                titleListener.paletteChanged();
            }

            public void editingCanceled(ChangeEvent e)
            {
            }
        });

        // Lets the dialog refresh its buttons now that the table and its model exist.
        titleListener.enableButtons();

        titlePanel.setToolTipText(
            i18n.getString(StringsProperties.PALETTEBUILDERPANE_TITLETIP));
        paletteTitle.setToolTipText(
            i18n.getString(StringsProperties.PALETTEBUILDERPANE_TITLETIP));
        propertiesTable.setToolTipText(
            i18n.getString(StringsProperties.PALETTEBUILDERPANE_PALETTESTIP));
        propertiesPanel.setToolTipText(
            i18n.getString(StringsProperties.PALETTEBUILDERPANE_PALETTESTIP));
        paletteTitle.addFocusListener(paletteTitleFocusListener);
        // Queues a blank title. The UpdateTitleRunnable constructor sets promptForTitle at once,
        // and the field shows the prompt on a pink background later.
        setTitle("", false);
    }

    /**
     * Lets the dialog observe table selection alongside the pane's own listener.
     */
    public void addListSelectionListener(ListSelectionListener l)
    {
        propertiesTable.getSelectionModel().addListSelectionListener(l);
    }

    public void removeListSelectionListener(ListSelectionListener l)
    {
        propertiesTable.getSelectionModel().removeListSelectionListener(l);
    }

    /**
     * Returns titleText as of the last setTitle, that is the last load or focus loss, so it can
     * lag behind text still being typed. It returns "" only if titleText is the PROMPT_STRING
     * instance itself.
     */
    public String getTitle()
    {
        return (titleText == PROMPT_STRING ? "" : titleText);
    }

    /**
     * Copies title, entries and palette type from the entry into the pane. The title is applied on
     * the event thread later, while the table is filled now.
     */
    public void loadPalettePane(PaletteEntry palette)
    {
        if (palette != null)
        {
            setTitle(palette.getLocalizedPaletteTitle(), false);
            propertyTableModel.loadPaletteEntry(palette, this);
            // Built from the type the model now holds. The combo box's action listener then writes
            // the same type back to the model.
            paletteTypesList.setSelectedItem(
                new PaletteTypeItem(propertyTableModel.getPaletteType(), ""));
        }

        titleListener.enableButtons();
    }

    /**
     * The UpdateTitleRunnable constructor runs here, on the caller's thread, so titleText and
     * promptForTitle change at once. The field's text and colour change later on the event thread.
     * The current suppressUpdate value is captured at this point.
     */
    private void setTitle(String title, boolean modelChange)
    {
        SwingRunnerSupport.invokeLater(new UpdateTitleRunnable(title, suppressUpdate));
    }

    /**
     * While the prompt is showing, "" is reported instead of the given text, so the prompt never
     * reaches the dialog as a title.
     */
    private void fireTitleChanged(String title)
    {
        if (titleListener != null)
        {
            if (promptForTitle)
            {
                title = "";
            }

            titleListener.titleChanged(title, this);
        }
    }

    /**
     * The listener is detached while this runs, as cellEditor_focusLost does, to avoid recursive
     * focus-lost events. If validateDups(true) returns true, the typed text becomes the title.
     * Otherwise the title is cleared back to the prompt, the dialog is given the blank title, and
     * validateDups is called again with false.
     */
    private void paletteTitle_focusLost(FocusEvent e)
    {
        paletteTitle.removeFocusListener(paletteTitleFocusListener);

        if (titleListener.validateDups(true))
        {
            setTitle(paletteTitle.getText(), false);
        }
        else
        {
            setTitle("", false);
            // setTitle has already set titleText to "" and promptForTitle to true, so the dialog
            // receives "".
            fireTitleChanged(titleText);
            titleListener.validateDups(false);
        }

        paletteTitle.addFocusListener(paletteTitleFocusListener);
    }

    /**
     * Lets the user pick one or more image files, then imports them on a worker thread while the
     * dialog stays disabled.
     */
    public void browseFile_actionPerformed(ActionEvent e)
    {
        // create dialog and choose a file(s)
        if (defaultDirectory == null)
        {
            // Resolved lazily, and only once for all panes, because the field is static.
            defaultDirectory = Platform.getDefaultDir();
        }

        JFileChooser chooser = new CFileChooser(defaultDirectory);
        chooser.setDialogTitle(
            i18n.getString(StringsProperties.PALETTEBUILDERPANE_BROWSETITLE));
        // Removes the accept-all filter, so the image filter is the only choice offered.
        chooser.resetChoosableFileFilters();
        chooser.removeChoosableFileFilter(chooser.getAcceptAllFileFilter());

        ImageFileFilter filter = new ImageFileFilter();
        filter.addChoosableFileFilter(chooser, PREVIEW_WIDTH, PREVIEW_HEIGHT);
        chooser.setMultiSelectionEnabled(true);

        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
        {
            // The filter's own file list is used first. If it is empty, the chooser's single
            // selected file is used instead, and if that is also null, nothing is imported.
            File[] files = filter.getFiles();

            if (files.length == 0)
            {
                File f = chooser.getSelectedFile();

                if (f != null)
                {
                    files = new File[1];
                    files[0] = f;
                }
            }

            // Released once its file list has been read.
            filter.dispose();

            if (files.length == 0)
            {
                return;
            }

            ImportTask task = new ImportTask(files);

            // The lock is taken before the worker starts. The task's own synchronized block cannot
            // run until wait releases the lock, so its notify cannot arrive before this thread is
            // waiting.
            synchronized (task)
            {
                boolean startOK = false;

                try
                {
                    // Prohibit interaction with other controls for the
                    // duration of the import.
                    titleListener.setEnabled(false);

                    // A daemon thread, so an import still running does not keep the JVM alive on
                    // exit.
                    Thread t = new WorkerThread(task,
                            "PaletteBuilderImageLoadingThread");
                    t.setDaemon(true);
                    t.start();

                    // Wait for the task to at least begin running if it ever
                    // will
                    try
                    {
                        // Releases the task's lock until the task signals that it has started, or
                        // until 5 seconds pass. An interrupt just ends the wait.
                        task.wait(5000);
                    }
                    catch (InterruptedException ie)
                    {
                    }
                }
                finally
                {
                    // If the task has not started by then, the dialog is enabled again here.
                    // Otherwise ImportTask's finally block enables it when the import ends.
                    if (!task.startedOK())
                    {
                        titleListener.setEnabled(true);
                    }
                }
            }
        }
    }

    /**
     * Task encapsulating import processing of one or more files and to be run
     * on a separate thread.
     */
    class ImportTask
        implements Runnable
    {
        /**
         * Guarded by the task's own lock. It is written once in run and read through startedOK by
         * browseFile_actionPerformed.
         */
        private boolean started = false;
        private File[] filesToLoad = null;

        /**
         * Creates a new ImportTask instance.
         *
         * @param files the files to import
         */
        ImportTask(File[] files)
        {
            filesToLoad = files;
        }

        /**
         * Indicates whether the task started running OK.
         *
         * @return true if OK, false if not
         */
        public synchronized boolean startedOK()
        {
            return started;
        }

        /**
         * Run the task
         */
        public void run()
        {
            // variables used in both try and finally
            String msg = null;
            Cursor oldCursor = null;

            // Set before anything else, so loadImage2 and the loops below can see cancellation
            // through this flag.
            loading = true;

            try
            {
                // Determine our total size and notify the task has begun
                int size;
                int i;

                // Sets the start flag and wakes the waiting browse handler, under the same lock it
                // waits on.
                synchronized (this)
                {
                    started = true;
                    notify(); // let the main thread continue
                    size = 0;
                    i = 0;
                }

                // The first pass adds up the byte lengths of regular files only, which sets the
                // progress maximum. For example, files of 1000 and 2500 bytes plus one folder give
                // a size of 3500.
                for (; (i < filesToLoad.length) && loading; i++)
                {
                    if (filesToLoad[i].isFile())
                    {
                        size += (int) filesToLoad[i].length();
                    }
                }

                // The old cursor is saved so the finally block can put it back. It stays null if
                // an earlier step throws.
                titleListener.progressShow(0, size);
                oldCursor = titleListener.getCursor();
                titleListener.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                // From here on, size is the number of bytes already loaded. In the example above,
                // progress advances at 0 and then at 1000.
                size = 0;

                for (int k = 0; (k < filesToLoad.length) && loading; k++)
                {
                    if (filesToLoad[k].isFile())
                    {
                        msg = i18n.getString(
                                StringsProperties.PALETTEBUILDERPANE_LOADINGDIALOG,
                                new Object[] { filesToLoad[k].getName(),
                                new Long(filesToLoad[k].length()) });

                        // Progress is reported before each file loads, using the bytes finished so
                        // far, together with a message giving the file's name and size.
                        titleListener.progressAdvance(size, msg);
                        defaultDirectory = new File(filesToLoad[k].getParent());
                        // May clear loading, which ends this loop once the current file is done.
                        loadImage2(filesToLoad[k], filesToLoad[k].getAbsolutePath());
                        size += (int) filesToLoad[k].length();
                    }
                }
            }
            finally
            {
                // Runs even if loading throws: hides progress, enables the dialog, restores the
                // cursor if it was changed, and marks the import as over.
                titleListener.progressHide();
                titleListener.setEnabled(true);

                if (oldCursor != null)
                {
                    titleListener.setCursor(oldCursor);
                }

                loading = false;
            }
        }
    } //ImportTask

    /**
     * Reads the whole file into memory and decodes it through ImageSupport, rejecting images with
     * too many pixels. Files other than GIF, JPEG or PNG are re-encoded as PNG when that is no
     * larger. The result becomes an ImageData that is added to the model unless its name is
     * already there.
     */
    private void loadImage2(File file, String url)
    {
        Image image = null;

        byte[] newBuffer = null;

        try
        {
            // Copies the file in 1 KB chunks into a buffer sized to the file's length.
            BufferedInputStream in =
                new BufferedInputStream(new FileInputStream(file));
            ByteArrayOutputStream out =
                new ByteArrayOutputStream((int) file.length());
            byte[] buffer = new byte[1024];
            int bytesRead;

            while ((bytesRead = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, bytesRead);
            }

            in.close();
            out.close();

            buffer = out.toByteArray();
            image = ImageSupport.loadImage(buffer, file);

            // The width times height of the decoded image must not exceed
            // ImageSupport.getMaxPixels(); for example, 1000 by 800 gives 800000. A null result
            // from loadImage also goes to the else branch below.
            if ((image != null) &&
                    ((image.getHeight(this) * image.getWidth(this)) <=
                        ImageSupport.getMaxPixels()))
            {
                String outFileString = file.getName();

                // GIF, JPEG and PNG files keep their original bytes and name. Any other type is
                // converted.
                if (!Platform.getMimeType(file).equals("image/gif") &&
                        !Platform.getMimeType(file).equals("image/jpeg") &&
                        !Platform.getMimeType(file).equals("image/png"))
                {
                    // A rectangle that covers the whole image, passed to clipImage along with its
                    // pixel array.
                    Rectangle trimmedArea = new Rectangle(0, 0, image.getWidth(null),
                            image.getHeight(null));
                    int[] imageArray = ImageSupport.getImageArray(image);

                    image = WBImageUtils.clipImage(imageArray, trimmedArea);
                    newBuffer = ImageSupport.encodeAsPNG(image, MAX_COMPRESSION);

                    // The PNG is used only if it is no larger than the original, and the name's
                    // final extension becomes .png, so "scan.bmp" becomes "scan.png". Otherwise
                    // the original bytes and name stay.
                    if (newBuffer.length <= buffer.length)
                    {
                        outFileString = outFileString.substring(0,
                                outFileString.lastIndexOf(".")) + ".png";
                        buffer = newBuffer;
                    }
                }

                // Holds the encoded bytes, the stored name, the source path, the URL and the
                // decoded image.
                ImageData data = new ImageData(buffer, outFileString, file.getPath(),
                        url, image);

                // The image now belongs to data, so dropping the local reference stops the outer
                // finally from flushing it.
                image = null;

                try
                {
                    // Duplicates are found by the suffixed file name. A duplicate's image data is
                    // released and an error dialog names its pathname.
                    if (propertyTableModel.contains(data.getSuffixedFileName()))
                    {
                        data.flushImageData();

                        ModalDialog.showMessageDialog(this,
                            i18n.getString(
                                StringsProperties.PALETTEENTRY_DUPLICATEENTRY,
                                new Object[] { data.getPathname() }),
                            i18n.getString(
                                StringsProperties.PALETTEENTRY_DUPLICATEENTRYTITLE),
                            JOptionPane.ERROR_MESSAGE);
                    }
                    else
                    {
                        try
                        {
                            // If addEntry returns false, the data is released. If it throws, the
                            // data is released and loading is cleared, so the rest of the import
                            // stops.
                            if (propertyTableModel.addEntry(data, this))
                            {
                                titleListener.paletteChanged();
                            }
                            else
                            {
                                data.flushImageData();
                            }
                        }
                        catch (Exception e)
                        {
                            loading = false;
                            data.flushImageData();
                        }
                    }
                }
                catch (RuntimeException re)
                {
                    if (data != null)
                    {
                        data.flushImageData();
                    }

                    ModalDialog.showMessageDialog(this, re.getMessage());
                }
                finally
                {
                    // Drops the buffers and asks for a collection so image memory can be reclaimed
                    // between files.
                    data = null;
                    buffer = null;
                    newBuffer = null;
                    System.gc();
                }
            }
            else
            {
                // Image too large; cancelling stops loading the remaining files
                if (ModalDialog.showConfirmDialog(this,
                            i18n.getString(
                                StringsProperties.PALETTEBUILDERPANE_TOOBIGMESSAGE,
                                new Object[] { file.getName() }),
                            i18n.getString(
                                StringsProperties.PALLETTEBUILDERPANE_TOOBIGTITLE),
                            JOptionPane.OK_CANCEL_OPTION) == JOptionPane.CANCEL_OPTION)
                {
                    loading = false;
                }
            }
        }
        catch (Exception e)
        {
            // Read and decode failures are logged, loading is left as it was, and the import goes
            // on to the next file.
            LogSupport.exception(this, "loadImage", e, true);
        }
        finally
        {
            // Flushes the image only if it was never handed to an ImageData.
            if (image != null)
            {
                image.flush();
            }
        }
    }

    /**
     * Loads a single file through a modal LoadDialog. The dialog's owner is the dialog's parent
     * only if that parent is a Frame. show blocks until the load finishes, and dispose runs after
     * that.
     */
    private void loadImage(File file, String url)
    {
        Frame frm = (titleListener.getParent() instanceof Frame)
            ? (Frame) titleListener.getParent() : null;

        LoadDialog loadingDialog =
            new LoadDialog(frm,
                i18n.getString(StringsProperties.PALETTEBUILDERPANE_IMAGELOADER), file,
                url);
        loadingDialog.show();
        loadingDialog.dispose();
    }


    /**
     * A small modal window that shows a loading message while its show method loads the file on a
     * worker thread.
     */
    class LoadDialog
        extends CDialog
    {
        File file;
        String url;
        JLabel label = new JLabel();
        /**
         * Set to true by the worker when it finishes. show checks it to skip opening the dialog if
         * the load has already ended.
         */
        boolean hasRun = false;

        public LoadDialog(Frame owner, String title, File file, String url)
        {
            super(owner, title, true);

            this.file = file;
            this.url = url;

            getRootPane().putClientProperty("Window.style", "small");

            JPanel dialogPanel = new JPanel(new GridBagLayout());
            getContentPane().add(dialogPanel);

            dialogPanel.add(label,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(5, 20, 5, 20), 0, 0));

            label.setText(
                i18n.getString(StringsProperties.PALETTEBUILDERPANE_LOADINGDIALOG,
                    new Object[] { file.getName(), new Long(file.length()) }));

            pack();

            // Centers the dialog on its owner. For example, an owner at x=100 that is 800 wide and
            // a dialog 300 wide give x = 100 + 400 - 150 = 350.
            if (owner != null)
            {
                int x = (owner.getLocation().x + (owner.getSize().width / 2)) -
                    (getSize().width / 2);
                int y = (owner.getLocation().y + (owner.getSize().height / 2)) -
                    (getSize().height / 2);
                setLocation(x, y);
            }
        }

        /**
         * Starts the loading worker and then opens the modal dialog. super.show blocks until the
         * worker's finally block calls hide.
         */
        public void show()
        {
            Thread thread =
                new WorkerThread(
                    new Runnable()
                    {
                        @SuppressWarnings("hiding")
                        public void run()
                        {
                            Image image = null;

                            try
                            {
                                // Reads the file into a buffer the size of the file with a single
                                // read call.
                                byte[] buffer = new byte[(int) file.length()];
                                FileInputStream in = new FileInputStream(file);
                                in.read(buffer);
                                in.close();
                                image = ImageSupport.loadImage(buffer, file);

                                // Unlike loadImage2, every format is clipped and re-encoded here,
                                // and the PNG replaces the original bytes whenever it is no
                                // larger.
                                if ((image != null) &&
                                        ((image.getWidth(LoadDialog.this) *
                                                image.getHeight(LoadDialog.this)) <=
                                            ImageSupport.getMaxPixels()))
                                {
                                    Rectangle trimmedArea = new Rectangle(0, 0,
                                            image.getWidth(LoadDialog.this),
                                            image.getHeight(LoadDialog.this));
                                    int[] imageArray = ImageSupport.getImageArray(image);

                                    image = WBImageUtils.clipImage(imageArray,
                                            trimmedArea);

                                    byte[] newBuffer = ImageSupport.encodeAsPNG(image,
                                            MAX_COMPRESSION);

                                    String outFileString = file.getName();

                                    if (newBuffer.length <= buffer.length)
                                    {
                                        outFileString = outFileString.substring(0,
                                                outFileString.lastIndexOf(".")) + ".png";
                                        buffer = newBuffer;
                                    }

                                    ImageData data =
                                        new ImageData(buffer, outFileString,
                                            file.getPath(), url, image);

                                    // Ownership of the image passes to data, so the finally block
                                    // will not flush it.
                                    image = null;

                                    try
                                    {
                                        if (propertyTableModel.contains(
                                                    data.getSuffixedFileName()))
                                        {
                                            data.flushImageData();

                                            ModalDialog.showMessageDialog(LoadDialog.this,
                                                i18n.getString(
                                                    StringsProperties.PALETTEENTRY_DUPLICATEENTRY,
                                                    new Object[] { data.getPathname() }),
                                                i18n.getString(
                                                    StringsProperties.PALETTEENTRY_DUPLICATEENTRYTITLE),
                                                JOptionPane.ERROR_MESSAGE);
                                        }
                                        else if (propertyTableModel.addEntry(data,
                                                    LoadDialog.this))
                                        {
                                            titleListener.paletteChanged();
                                        }
                                        else
                                        {
                                            data.flushImageData();
                                        }
                                    }
                                    catch (RuntimeException re)
                                    {
                                        if (data != null)
                                        {
                                            data.flushImageData();
                                        }

                                        ModalDialog.showMessageDialog(LoadDialog.this,
                                            re.getMessage());
                                    }
                                    finally
                                    {
                                        data = null;
                                        buffer = null;
                                        newBuffer = null;
                                        System.gc();
                                    }
                                }
                                else
                                {
                                    // An oversized image only produces an error message here;
                                    // there is no option to cancel.
                                    ModalDialog.showMessageDialog(PaletteBuilderPane.this,
                                        i18n.getString(
                                            StringsProperties.PALETTEBUILDERPANE_TOOBIGMESSAGE,
                                            new Object[] { file.getName() }),
                                        i18n.getString(
                                            StringsProperties.PALLETTEBUILDERPANE_TOOBIGTITLE),
                                        JOptionPane.ERROR_MESSAGE);
                                }
                            }
                            catch (Exception e)
                            {
                                LogSupport.exception(this, "loadImage", e, true);
                            }
                            finally
                            {
                                if (image != null)
                                {
                                    image.flush();
                                }

                                // hide ends the modal show. hasRun is set after it whether the
                                // load succeeded or failed.
                                hide();
                                hasRun = true;
                            }
                        }
                    }, "PaletteBuilderImageLoadThread");
            // Reset before the worker starts, so a value left from an earlier run cannot stop the
            // dialog from showing.
            hasRun = false;
            thread.setDaemon(true);
            thread.setPriority(Thread.NORM_PRIORITY);
            thread.start();

            if (!hasRun)
            {
                super.show();
            }
        }
    }

    /**
     * The event argument is never read, which is why removeFile_actionPerformed can call this with
     * null. Remove is enabled for any selection. Up and down are enabled only when some rows, but
     * not all of them, are selected; for example, three rows with all three selected disables
     * both.
     */
    public void valueChanged(ListSelectionEvent e)
    {
        ImageData imageData = null;
        int selectedCount = propertiesTable.getSelectedRowCount();

        removeButton.setEnabled(selectedCount > 0);
        upButton.setEnabled((selectedCount > 0) &&
            (propertiesTable.getRowCount() != selectedCount));
        downButton.setEnabled((selectedCount > 0) &&
            (propertiesTable.getRowCount() != selectedCount));

        // Let the dialog update its own button state.
        titleListener.stateChanged(new ChangeEvent(this));

        // The preview shows an image only when exactly one row is selected.
        if (selectedCount == 1)
        {
            int row = propertiesTable.getSelectedRow();
            PropertyTableEntry entry = propertyTableModel.getEntry(row);

            imageData = entry.getData();
        }

        // With none or several rows selected, the preview shows a text message that is also used
        // as its tooltip.
        if (imageData == null)
        {
            preview.setIcon(null);

            String text;

            if (selectedCount > 1)
            {
                text =
                    i18n.getString(
                        StringsProperties.PALLETEBUILDERPANE_MANYSELECTION);
            }
            else
            {
                text =
                    i18n.getString(StringsProperties.PALLETEBUILDERPANE_NOSELECTION);
            }

            preview.setToolTipText(text);
            preview.setText(text);
        }
        else
        {
            preview.setText("");

            // A cached icon is shown at once. Otherwise the label is left blank and the icon is
            // scaled on a worker thread.
            if (imageData.isImageIconSet())
            {
                preview.setIcon(imageData.getImageIcon(preview.getSize().width,
                        preview.getSize().height));
            }
            else
            {
                preview.setIcon(null);

                // Copied to a local variable because the running thread may set the field to null
                // at any moment.
                Thread tmp = iconScalingThread;

                // Interrupts the previous scaler, which checks Thread.interrupted before posting
                // its icon, so an icon for an earlier selection is not shown.
                if ((tmp != null) && tmp.isAlive())
                {
                    tmp.interrupt();
                }

                final ImageData scaleData = imageData;
                iconScalingThread = new WorkerThread(
                        new Runnable()
                        {
                            @SuppressWarnings("hiding")
                            public void run()
                            {
                                try
                                {
                                    // Scales to the label's current size away from the event
                                    // thread. Any error is swallowed below, and the preview stays
                                    // blank.
                                    final ImageIcon icon =
                                        scaleData.getImageIcon(preview.getSize().width,
                                            preview.getSize().height);

                                    if (icon != null)
                                    {
                                        if (!Thread.interrupted())
                                        {
                                            // The finished icon is installed on the event thread.
                                            SwingRunnerSupport.invokeLater(new Runnable()
                                                    {
                                                        public void run()
                                                        {
                                                            preview.setText("");
                                                            preview.setIcon(icon);
                                                        }
                                                    });
                                        }
                                    }
                                }
                                catch (Throwable t)
                                {
                                }
                                finally
                                {
                                    iconScalingThread = null;
                                }
                            }
                        });
                iconScalingThread.setDaemon(true);
                iconScalingThread.start();
            }

            // The tooltip is set right away, even while the icon is still being scaled.
            preview.setToolTipText(imageData.getToolTipString());
        }
    }

    /**
     * Moves each selected row down by one. It works from the last selected row upward, so a moved
     * row never lands on a row that is still waiting to be processed.
     */
    private void downButton_actionPerformed(ActionEvent e)
    {
        int lastRow = propertiesTable.getRowCount() - 1;
        PropertyTableModel model = (PropertyTableModel) propertiesTable.getModel();
        int[] selectedRows = propertiesTable.getSelectedRows();
        int[] selections = new int[selectedRows.length];

        // Cleared first so the rows can be selected again at their new positions after the moves.
        propertiesTable.clearSelection();

        for (int i = (selectedRows.length - 1); i >= 0; i--)
        {
            int rowIndex = selectedRows[i];

            selections[i] = rowIndex;

            // A selected row already at lastRow cannot move, so lastRow drops by one and the
            // selected rows above it pile up behind it. For example, with five rows and rows 2 and
            // 4 selected: row 4 stays and lastRow becomes 3, then row 2 moves to 3, giving a
            // selection of 3 and 4.
            if (rowIndex < lastRow)
            {
                if (rowIndex < lastRow)
                {
                    PropertyTableEntry tableEntry = model.getEntry(rowIndex);

                    // The move is done by deleting the entry by key and inserting its data again
                    // one index further down. The dialog is notified of each move.
                    model.deleteEntry(tableEntry.getKey());

                    try
                    {
                        model.addEntry(tableEntry.getData(), rowIndex + 1, this);
                    }
                    catch (Exception ex)
                    {
                    }

                    selections[i] = rowIndex + 1;
                    titleListener.paletteChanged();
                }
            }
            else
            {
                lastRow--;
            }
        }

        // Selects each row again at its final index.
        for (int j = 0; j < selections.length; j++)
        {
            propertiesTable.addRowSelectionInterval(selections[j], selections[j]);
        }
    }

    /**
     * Mirror of downButton_actionPerformed. It works from the first selected row downward, so a
     * moved row never lands on a row still to be processed.
     */
    private void upButton_actionPerformed(ActionEvent e)
    {
        PropertyTableModel model = (PropertyTableModel) propertiesTable.getModel();
        int[] selectedRows = propertiesTable.getSelectedRows();
        int[] selections = new int[selectedRows.length];

        int firstRow = 0;

        propertiesTable.clearSelection();

        for (int i = 0; i < selectedRows.length; i++)
        {
            int rowIndex = selectedRows[i];

            selections[i] = rowIndex;

            // Selected rows at the top stay put and push firstRow down. For example, with rows 0
            // and 2 selected: row 0 stays and firstRow becomes 1, then row 2 moves to 1, giving a
            // selection of 0 and 1.
            if (rowIndex > firstRow)
            {
                if (rowIndex > 0)
                {
                    PropertyTableEntry tableEntry = model.getEntry(rowIndex);
                    // Deletes the entry by key and inserts its data again one index higher up.
                    model.deleteEntry(tableEntry.getKey());

                    try
                    {
                        model.addEntry(tableEntry.getData(), rowIndex - 1, this);
                    }
                    catch (Exception ex)
                    {
                    }

                    selections[i] = rowIndex - 1;
                    titleListener.paletteChanged();
                }
            }
            else
            {
                firstRow++;
            }
        }

        for (int j = 0; j < selections.length; j++)
        {
            propertiesTable.addRowSelectionInterval(selections[j], selections[j]);
        }
    }

    public boolean isEntrySelected()
    {
        return (propertiesTable.getSelectedRowCount() > 0);
    }

    /**
     * Asks for confirmation with a list of the selected names, then releases each entry's image
     * data and deletes it.
     */
    protected void removeFile_actionPerformed(ActionEvent e)
    {
        StringBuffer files = new StringBuffer();
        int lineLen = 0;

        int[] selectedIndicies = propertiesTable.getSelectedRows();

        if (selectedIndicies.length > 0)
        {
            String[] keys = new String[selectedIndicies.length];

            // When more than one name is listed, the list starts on a new line indented by two
            // spaces.
            if (selectedIndicies.length > 1)
            {
                files.append("\n  ");
                lineLen = 2;
            }

            for (int i = 0; i < selectedIndicies.length; i++)
            {
                // Keys are read from column 0 before anything is deleted, because row indices
                // shift as entries go, while keys stay the same.
                keys[i] = (String) propertyTableModel.getValueAt(selectedIndicies[i], 0);

                if (i > 0)
                {
                    // Wraps the list at 128 characters. For example, with lineLen at 120, a
                    // 10-character key would reach 130, so a new indented line starts, lineLen
                    // resets to 2 and then becomes 12.
                    if ((lineLen + keys[i].length()) > 128)
                    {
                        files.append("\n  ");
                        lineLen = 2;
                    }
                    else
                    {
                        files.append(", ");
                        lineLen += 2;
                    }
                }

                files.append(keys[i]);
                lineLen += keys[i].length();
            }

            int which =
                ModalDialog.showConfirmDialog(this,
                    i18n.getString(StringsProperties.PALETTEBUILDERPANE_CONFIRM,
                        new Object[] { files.toString() }),
                    i18n.getString(StringsProperties.PALETTEBUILDERPANE_CONFIRMTITLE),
                    JOptionPane.OK_CANCEL_OPTION);

            if (which == JOptionPane.OK_OPTION)
            {
                PropertyTableEntry tableEntry = null;

                for (int i = 0; i < keys.length; i++)
                {
                    // Looks entries up by key rather than by row, because each deletion renumbers
                    // the rows below it.
                    tableEntry = propertyTableModel.getEntry(keys[i]);
                    tableEntry.getData().flushImageData();
                    propertyTableModel.deleteEntry(keys[i]);
                }

                // Refreshes the buttons and the preview for whatever selection remains.
                valueChanged(null);
            }

            // The dialog is notified, and a collection requested, even when the user cancels.
            titleListener.paletteChanged();
            System.gc();
        }
    }

    /**
     * Deferred to the event thread. It copies the whole document text into the model and then
     * notifies the dialog. suppressUpdate is true while this runs and is reset even if the model
     * throws.
     */
    private void updateTitle(DocumentEvent e)
    {
        final DocumentEvent.EventType type = e.getType();

        SwingRunnerSupport.invokeLater(new Runnable()
            {
                public void run()
                {
                    suppressUpdate = true;

                    try
                    {
                        try
                        {
                            String text = doc.getText(0, doc.getLength());
                            propertyTableModel.setTitle(text);

                            // When a removal leaves the document empty, setText("") is also called
                            // on the field.
                            if (type == DocumentEvent.EventType.REMOVE &&
                                    (text.length() == 0))
                            {
                                paletteTitle.setText("");
                            }
                        }
                        catch (BadLocationException ex)
                        {
                            ex.printStackTrace();
                        }

                        // Reports the model's title, which fireTitleChanged replaces with "" while
                        // the prompt is showing.
                        fireTitleChanged(propertyTableModel.getTitle());
                        titleListener.paletteChanged();
                    }
                    finally
                    {
                        suppressUpdate = false;
                    }
                }
            });
    }

    public com.dormelio.groupware.whiteboard.module.imageloading.PropertyTableModel
    getPropertyTableModel()
    {
        return propertyTableModel;
    }

    /**
     * Returns data only when exactly one row is selected and the model has an entry for it;
     * otherwise it returns null.
     */
    public ImageData getSelectedImageData()
    {
        int[] indicies = propertiesTable.getSelectedRows();

        if ((indicies != null) && (indicies.length == 1))
        {
            if (propertyTableModel.getEntry(indicies[0]) == null)
            {
                return null;
            }

            return propertyTableModel.getEntry(indicies[0]).getData();
        }
        else
        {
            return null;
        }
    }

    private void cellEditor_focusLost(FocusEvent e)
    {
        // remove itself so we don't get recursive focus lost events
        cellEditor.removeFocusListener(cellEditorFocusListener);

        // Commits an edit in progress at the selected cell. This fires the editingStopped listener
        // set up in jbInit, which refreshes the tooltip and notifies the dialog.
        if (propertiesTable.isEditing())
        {
            int row = propertiesTable.getSelectedRow();
            int column = propertiesTable.getSelectedColumn();

            propertiesTable.getCellEditor(row, column).stopCellEditing();
        }

        // The result is not used here.
        titleListener.validateDups(true);
        cellEditor.addFocusListener(cellEditorFocusListener);
    }

    ///////////////////////////////////////////////////////////////////////////////
    //
    //  Document
    //
    ///////////////////////////////////////////////////////////////////////////////

    public void insertUpdate(DocumentEvent e)
    {
        // Every kind of document change, whether insert, remove or attribute, goes through
        // updateTitle.
        updateTitle(e);
    }

    public void removeUpdate(DocumentEvent e)
    {
        updateTitle(e);
    }

    public void changedUpdate(DocumentEvent e)
    {
        updateTitle(e);
    }

    /**
     * The constructor runs on the caller's thread and updates titleText and promptForTitle at
     * once. run then updates the field on the event thread.
     */
    class UpdateTitleRunnable
        implements Runnable
    {
        String title;
        boolean suppress;

        public UpdateTitleRunnable(String title, boolean suppress)
        {
            this.title = title;
            this.suppress = suppress;
            PaletteBuilderPane.this.titleText = title;
            // Prompt mode applies when the title is "" or the PROMPT_STRING instance itself.
            promptForTitle = ((title == PROMPT_STRING) || title.equals(""));
        }

        public void run()
        {
            Color color = Color.white;

            // Only an empty title shows the prompt with a pink background. Any other title, the
            // prompt instance included, is shown as it is on white.
            if ("".equals(title))
            {
                color = Color.pink;
                setPaletteTitle(PROMPT_STRING, suppress);
            }
            else
            {
                setPaletteTitle(title, suppress);
            }

            // The background is set only when its RGB value actually differs.
            if (paletteTitle.getBackground().getRGB() != color.getRGB())
            {
                paletteTitle.setBackground(color);
            }
        }

        /**
         * If the field does not already show this text, it is replaced with the document listener
         * detached, so the change does not go to updateTitle and from there to the model and the
         * dialog.
         */
        private void setPaletteTitle(String title, boolean suppress)
        {
            if (!paletteTitle.getText().equals(title))
            {
                try
                {
                    String text = doc.getText(0, doc.getLength());

                    if (!text.equals(title))
                    {
                        doc.removeDocumentListener(PaletteBuilderPane.this);
                        paletteTitle.setText(title);
                        doc.addDocumentListener(PaletteBuilderPane.this);
                    }
                }
                catch (BadLocationException ex)
                {
                    ex.printStackTrace();
                }
            }

            // In prompt mode the selection covers the length of titleText. Otherwise the caret is
            // placed at the start with nothing selected.
            if (promptForTitle)
            {
                paletteTitle.select(0, titleText.length());
            }
            else
            {
                paletteTitle.select(0, 0);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    //
    //  A N O N Y M O U S   F O C U S   A D A P T E R   O B J E C T S
    //
    ///////////////////////////////////////////////////////////////////////////////

    FocusAdapter paletteTitleFocusListener =
        new FocusAdapter()
        {
            public void focusLost(FocusEvent e)
            {
                paletteTitle_focusLost(e);
            }

            // If the prompt is showing when the field gains focus, it is cleared later on the
            // event thread. The document listener is detached meanwhile, so clearing it does not
            // reach the model, and the background goes back to white.
            public void focusGained(FocusEvent e)
            {
                if (promptForTitle)
                {
                    SwingRunnerSupport.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                doc.removeDocumentListener(PaletteBuilderPane.this);
                                titleText = "";
                                paletteTitle.setText("");
                                paletteTitle.setBackground(Color.white);

                                promptForTitle = false;
                                doc.addDocumentListener(PaletteBuilderPane.this);
                            }
                        });
                }
            }
        };


    /**
     * Field initializers run before the constructor body, so this listener and
     * paletteTitleFocusListener already exist when jbInit attaches them, even though they are
     * declared after it.
     */
    FocusAdapter cellEditorFocusListener =
        new FocusAdapter()
        {
            public void focusLost(FocusEvent e)
            {
                cellEditor_focusLost(e);
            }
        };
}

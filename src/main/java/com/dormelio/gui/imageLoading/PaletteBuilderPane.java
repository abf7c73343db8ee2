/*
 * A Swing panel for editing a palette. It has a title field backed by a PlainDocument, a table of
 * image entries backed by a PropertyTableModel, a preview label, and buttons to add, remove and
 * reorder entries. Typing in the title flows from the document listener through updateTitle into
 * the model and on to the owning PaletteBuilderDialog. Programmatic title changes go through
 * UpdateTitleRunnable, which detaches that listener while it sets the text. Adding files opens a
 * chooser, then ImportTask runs loadImage2 for each file on a worker thread, reports progress to
 * the dialog and adds each new image to the model. Selection changes drive the button states and
 * the preview.
 */
package com.dormelio.gui.imageLoading;

import com.dormelio.compatibility.CDialog;
import com.dormelio.compatibility.CFileChooser;
import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.gui.CTable;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.RollOverBehavior;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.WorkerThread;
import com.sun.jimi.core.Jimi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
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
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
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

/** This class provides an editing interface for palettes.
 *
 *  The displayed components are a palette title text field, a table of
 * palette entries, and controls to alter the table contents.
 */
public class PaletteBuilderPane
       extends JPanel
       implements DocumentListener, ListSelectionListener {
    /**
     * Shared string and icon lookup for the pane, its inner classes and the static LoadDialog; it
     * is declared before PROMPT_STRING, so it is initialised first and PROMPT_STRING can use it.
     */
    static I18n i18n = new I18n(new Object(){});

    /** PNG compression level used when re-encoding loaded images. */
    private static final int MAX_COMPRESSION = 9;

    /** This is the directory where we last found a valid file to load from */
    private static File defaultDirectory = null;

    /**
     * Preferred size of the preview label, also handed to ImageFileFilter for the chooser's
     * preview.
     */
    private static final int PREVIEW_WIDTH  = 200;
    private static final int PREVIEW_HEIGHT = 180;

    /**
     * Text shown in the title field while the palette has no title; getTitle and
     * UpdateTitleRunnable test for this exact string object with ==.
     */
    private static final String PROMPT_STRING =
        i18n.getString("PaletteBuilderPane.blankTitle");
    private JPanel titlePanel = new JPanel();
    private JLabel titleLabel = new JLabel();
    private JPanel contentPanel = new JPanel();
    private JPanel propertiesPanel = new JPanel();

    /**
     * Package-visible because PaletteTitleFocusAdapter selects its text when focus arrives.
     */
    JTextField paletteTitle = null;
    /**
     * The single document behind paletteTitle; this pane listens to it, and setPaletteTitle
     * detaches that listener around programmatic text changes.
     */
    Document doc = new PlainDocument();
    JTable propertiesTable = null;
    /**
     * The text field used by the table's default String cell editor, fetched in jbInit so its
     * focus loss can commit edits.
     */
    private JTextField cellEditor = null;
    PropertyTableModel propertyTableModel = null;
    /**
     * The owning dialog; it receives title, palette-changed, progress, cursor and enable calls,
     * and most call sites use it without a null check.
     */
    PaletteBuilderDialog titleListener = null;
    private JLabel preview;

    private JButton addButton = new JButton();
    private JButton removeButton = new JButton();
    private JButton upButton = new JButton();
    private JButton downButton = new JButton();

    /**
     * True while the title is empty or the prompt; set by the UpdateTitleRunnable constructor and
     * read by fireTitleChanged and the focus adapter.
     */
    boolean promptForTitle = false;
    /**
     * Last title passed to setTitle; assigned on the calling thread before the deferred field
     * update runs.
     */
    String titleText = "";
    /**
     * True only while updateTitle's runnable pushes document text into the model; setTitle
     * snapshots its current value into each UpdateTitleRunnable.
     */
    private boolean suppressUpdate = false;

    /**
     * Set by ImportTask for the length of an import; loadImage2 clears it to stop the remaining
     * files, and both ImportTask loops test it before each file.
     */
    private boolean loading = false;

    /**
     * Most recent preview-scaling worker; valueChanged interrupts it when a new selection needs
     * another icon, and the worker sets this back to null when it ends.
     */
    private WorkerThread iconScalingThread = null;

    /**
     * Kept in a field because paletteTitle_focusLost removes and re-adds this same instance.
     */
    FocusAdapter paletteTitleFocusListener = new PaletteTitleFocusAdapter(this);

    /**
     * Kept in a field so cellEditor_focusLost can remove and re-add this same instance.
     */
    FocusAdapter cellEditorFocusListener = new FocusAdapter() {
        public void focusLost(FocusEvent e) {
            cellEditor_focusLost(e);
        }
    };

    /** A constructor that accepts a palette to populate into the dialog.
     * @param palette the palette to scan and populate into the dialog
     */
    public PaletteBuilderPane(PaletteEntry palette,
                              PaletteBuilderDialog titleListener) {
        // Must be assigned before jbInit, which calls titleListener.enableButtons.
        this.titleListener = titleListener;
        try {
            // The document listener is attached only after the components exist; every
            // programmatic title change then removes and re-adds it.
            jbInit();
            doc.addDocumentListener(this);
            loadPalettePane(palette);
        } catch(Exception ex) {
            // Any exception during construction is only reported through Debug, so the pane may be
            // left partly built.
            Debug.exception(this, "PaletteBuilderPane", ex, true);
        }
    }

    private void jbInit() throws Exception  {
        // Built on the shared doc, so the field's text and doc are always the same content.
        paletteTitle = new JTextField(doc, "", 0);
        titlePanel.setLayout(new GridBagLayout());
        setLayout(new BorderLayout(0, 6));
        titleLabel.setText(i18n.getString("PaletteBuilderPane.title"));
        contentPanel.setLayout(new GridBagLayout());
        propertiesPanel.setLayout(new BorderLayout(6, 0));
        // Placeholder text shown until exactly one row is selected.
        preview = new JLabel(i18n.getString("PalleteBuilderPane.noSelection"));
        preview.setHorizontalAlignment(JLabel.CENTER);
        preview.setVerticalAlignment(JLabel.CENTER);
        preview.setPreferredSize(new Dimension(PREVIEW_WIDTH, PREVIEW_HEIGHT));
        preview.setBackground(Color.white);
        preview.setOpaque(true);
        preview.setBorder(BorderFactory.createLineBorder(Color.lightGray, 1));

        propertyTableModel = new PropertyTableModel();
        propertiesTable = new CTable(propertyTableModel);
        // One pixel of vertical spacing between rows and no grid lines.
        propertiesTable.setIntercellSpacing(new Dimension(0, 1));
        propertiesTable.setShowHorizontalLines(false);
        propertiesTable.setShowVerticalLines(false);

        JTableHeader header = propertiesTable.getTableHeader();
        TableColumnModel columnModel = propertiesTable.getColumnModel();
        columnModel.getColumn(0);
        header.setResizingAllowed(true);
        header.setReorderingAllowed(false);

        // Scroll pane.
        JScrollPane propertiesTableScroller =
            new JScrollPane(propertiesTable,
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Under the Aqua look and feel, the scroller's background is cleared and a 2-pixel empty
        // border is wrapped around its existing border.
        if (Platform.getLAF() == Platform.LAF_AQUA) {
            propertiesTableScroller.setBackground(null);
            propertiesTableScroller.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(2, 2, 2, 2),
                propertiesTableScroller.getBorder()));
        }
        // The viewport takes the table's background so the empty area below the rows matches the
        // table.
        propertiesTableScroller.getViewport().setBackground(
            propertiesTable.getBackground());
        // A press in the empty area below the rows focuses the table; the release clears the
        // selection, which through valueChanged disables the buttons and resets the preview.
        propertiesTableScroller.getViewport().addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                propertiesTable.requestFocus();
            }

            public void mouseReleased(MouseEvent e) {
                propertiesTable.clearSelection();
            }
        });

        // The table takes the centre; the preview sits east at its fixed preferred size.
        propertiesPanel.add(propertiesTableScroller, BorderLayout.CENTER);
        propertiesPanel.add(preview, BorderLayout.EAST);

        // Now lay out the pieces
        add(propertiesPanel, BorderLayout.CENTER);
        add(titlePanel, BorderLayout.NORTH);

        // Title row grid: label in column 0, the field in column 1 taking all spare width (weightx
        // 1.0, ipadx 314), then up, down, add and remove in columns 2 to 5 with 6-pixel gaps.
        titlePanel.add(titleLabel, new GridBagConstraint(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraint.CENTER, GridBagConstraint.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

        titlePanel.add(paletteTitle, new GridBagConstraint(1, 0, 1, 1, 1.0, 0.0,
            GridBagConstraint.CENTER, GridBagConstraint.HORIZONTAL,
            new Insets(0, 6, 0, 0), 314, 0));
        titlePanel.add(upButton, new GridBagConstraint(2, 0, 1, 1, 0.0, 0.0,
            GridBagConstraint.CENTER, GridBagConstraint.NONE,
            new Insets(0, 6, 0, 0), 0, 0));
        titlePanel.add(downButton, new GridBagConstraint(3, 0, 1, 1, 0.0, 0.0,
            GridBagConstraint.CENTER, GridBagConstraint.NONE,
            new Insets(0, 6, 0, 0), 0, 0));
        titlePanel.add(addButton, new GridBagConstraint(4, 0, 1, 1, 0.0, 0.0,
            GridBagConstraint.CENTER, GridBagConstraint.NONE,
            new Insets(0, 6, 0, 0), 0, 0));
        titlePanel.add(removeButton, new GridBagConstraint(5, 0, 1, 1, 0.0, 0.0,
            GridBagConstraint.CENTER, GridBagConstraint.NONE,
            new Insets(0, 6, 0, 0), 0, 0));

        add(contentPanel, BorderLayout.SOUTH);

        // Each button is icon-only, 28x28 with zero margin and rollover; up, down and remove start
        // disabled until valueChanged enables them, and add stays enabled.
        upButton.setIcon(i18n.getIcon("PaletteBuilderPane.upButton"));
        upButton.setToolTipText(i18n.getString("PaletteBuilderPane.upTip"));
        upButton.setMargin(new Insets(0, 0, 0, 0));
        upButton.setPreferredSize(new Dimension(28, 28));
        upButton.setMinimumSize(new Dimension(28, 28));
        RollOverBehavior.install(upButton);
        upButton.setEnabled(false);
        upButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                upButton_actionPerformed(e);
            }
        });
        downButton.setIcon(i18n.getIcon("PaletteBuilderPane.downButton"));
        downButton.setToolTipText(i18n.getString("PaletteBuilderPane.downTip"));
        downButton.setMargin(new Insets(0, 0, 0, 0));
        downButton.setPreferredSize(new Dimension(28, 28));
        downButton.setMinimumSize(new Dimension(28, 28));
        RollOverBehavior.install(downButton);
        downButton.setEnabled(false);
        downButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                downButton_actionPerformed(e);
            }
        });

        addButton.setIcon(i18n.getIcon("PaletteBuilderPane.addButton"));
        addButton.setToolTipText(i18n.getString("PaletteBuilderPane.addTip"));
        addButton.setMargin(new Insets(0, 0, 0, 0));
        addButton.setPreferredSize(new Dimension(28, 28));
        addButton.setMinimumSize(new Dimension(28, 28));
        RollOverBehavior.install(addButton);
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                browseFile_actionPerformed(e);
            }
        });

        removeButton.setIcon(i18n.getIcon("PaletteBuilderPane.removeButton"));
        removeButton.setToolTipText(i18n.getString("PaletteBuilderPane.removeTip"));
        removeButton.setMargin(new Insets(0, 0, 0, 0));
        removeButton.setPreferredSize(new Dimension(28, 28));
        removeButton.setMinimumSize(new Dimension(28, 28));
        RollOverBehavior.install(removeButton);
        removeButton.setEnabled(false);
        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                removeFile_actionPerformed(e);
            }
        });

        // Hook up the list listener
        propertiesTable.getSelectionModel().addListSelectionListener(this);

        // Hook up the table editor listener
        DefaultCellEditor editor = (DefaultCellEditor)propertiesTable.getDefaultEditor(
            String.class);
        cellEditor = (JTextField)editor.getComponent();
        cellEditor.addFocusListener(cellEditorFocusListener);
        editor.addCellEditorListener(new CellEditorListener() {
            public void editingCanceled(ChangeEvent e) {
            }

            // After an edit is committed, the preview tooltip is refreshed from the selected row's
            // data and the dialog is told the palette changed.
            public void editingStopped(ChangeEvent e) {
                int row = propertiesTable.getSelectedRow();
                PropertyTableEntry entry = propertyTableModel.getEntry(row);
                ImageData imageData = entry.getData();
                preview.setToolTipText(imageData.getToolTipString());
                titleListener.paletteChanged();
            }
        });

        // Lets the dialog set its own button states as soon as the components exist.
        titleListener.enableButtons();

        // Should this be set externally?
        titlePanel.setToolTipText(i18n.getString("PaletteBuilderPane.titleTip"));
        paletteTitle.setToolTipText(i18n.getString("PaletteBuilderPane.titleTip"));
        propertiesTable.setToolTipText(i18n.getString("PaletteBuilderPane.palettesTip"));
        propertiesPanel.setToolTipText(i18n.getString("PaletteBuilderPane.palettesTip"));

        paletteTitle.addFocusListener(paletteTitleFocusListener);
        // Queues display of the empty-title prompt; the field turns pink with PROMPT_STRING once
        // the event dispatch thread runs it.
        setTitle("", false);
    }

    /** Use this to add a listener to changes to the table selection. */
    public void addListSelectionListener(ListSelectionListener l) {
        // Listeners added here are notified in addition to the pane's own valueChanged.
        propertiesTable.getSelectionModel().addListSelectionListener(l);
    }

    /** Use this to remove a listener to changes to the table selection. */
    public void removeListSelectionListener(ListSelectionListener l) {
        propertiesTable.getSelectionModel().removeListSelectionListener(l);
    }

    public String getTitle() {
        // Callers never see the prompt text: "" is returned when titleText is the PROMPT_STRING
        // object.
        return titleText == PROMPT_STRING ? "" : titleText;
    }

    /** This method is called to load the title and contents of the specified
     * palette into the display fields.
     * @param palette The source palette entry
     */
    public void loadPalettePane(PaletteEntry palette) {
        // A null palette leaves title and table untouched, but the dialog's buttons are still
        // refreshed.
        if (palette != null) {
            setTitle(palette.getPackageTitle(), false);
            propertyTableModel.loadPaletteEntry(palette, this);
        }
        titleListener.enableButtons();
    }

    /** Handle the updating of the title on the event dispatch thread. */
    private void setTitle(String title, boolean modelChange) {
        // Only the widget update is deferred through Debug.swingInvokeLater; the runnable's
        // constructor updates titleText and promptForTitle at once on the calling thread and
        // captures the current suppressUpdate.
        Debug.swingInvokeLater(new UpdateTitleRunnable(title, suppressUpdate));
    }

    /**
     * Two-step update: the constructor records the new title state immediately, and run applies it
     * to the field and its background on the event dispatch thread.
     */
    class UpdateTitleRunnable implements Runnable {
        public UpdateTitleRunnable(String title, boolean suppress) {
            this.title = title;
            this.suppress = suppress;
            titleText = title;
            // Example: setTitle("") gives titleText "" and promptForTitle true, and run then shows
            // PROMPT_STRING on a pink background.
            promptForTitle = (title == PROMPT_STRING) || title.equals("");
        }

        String title;
        boolean suppress;

        public void run() {
            // White for a real title, pink when the title is empty.
            Color color = Color.white;

            if ("".equals(title)) {
                color = Color.pink;
                setPaletteTitle(PROMPT_STRING, suppress);
            } else {
                setPaletteTitle(title, suppress);
            }

            // The background is set only when its RGB value differs from the wanted colour.
            if (paletteTitle.getBackground().getRGB() != color.getRGB()) {
                paletteTitle.setBackground(color);
            }
        }

        /** This method updates the contents of the palette title editing
         * field. It must be run by the event dispatch thread. The method
         * also ensures that the document listener is *not* in place while
         * the change is made. It then replaces the listener in order to
         * avoid a feedback loop. The value passed in here must not be null.
         */
        private void setPaletteTitle(String title, boolean suppress) {
            // setText runs only when both the field text and the document text differ from the new
            // title; the listener is removed around it so the replace's remove and insert events
            // do not run updateTitle and push the text back into the model.
            if (!paletteTitle.getText().equals(title)) {
                try {
                    String text = doc.getText(0, doc.getLength());
                    if (!text.equals(title)) {
                        doc.removeDocumentListener(PaletteBuilderPane.this);
                        paletteTitle.setText(title);
                        doc.addDocumentListener(PaletteBuilderPane.this);
                    }
                } catch (BadLocationException ex) {
                    ex.printStackTrace();
                }
            }
            // Set the selection after the text
            if (promptForTitle) {
                paletteTitle.select(0, titleText.length());
            } else {
                paletteTitle.select(0, 0);
            }
        }
    }

    /**
     * Reports "" while prompting so the dialog never receives prompt text as a title; it does
     * nothing when there is no listener.
     */
    private void fireTitleChanged(String title) {
        if (titleListener != null) {
            if (promptForTitle) {
                title = "";
            }
            titleListener.titleChanged(title, this);
        }
    }

    final void paletteTitle_focusLost(FocusEvent e) {
        // The listener is detached for the duration of the handler so that a focus loss raised
        // while it runs does not re-enter it.
        paletteTitle.removeFocusListener(paletteTitleFocusListener);

        // If validateDups(true) fails, the title is cleared. Because setTitle sets titleText
        // synchronously, fireTitleChanged sends "" to the dialog before validateDups(false) runs.
        if (!titleListener.validateDups(true)) {
            setTitle("", false);
            fireTitleChanged(titleText);
            titleListener.validateDups(false);
        } else {
            // Otherwise the field's current text becomes the title.
            setTitle(paletteTitle.getText(), false);
        }
        paletteTitle.addFocusListener(paletteTitleFocusListener);
    }

    /** Pops open a file browser and allows the user to select files to add to
     *  the palette.
     */
    public void browseFile_actionPerformed(ActionEvent e) {
        /* Start from the last path used, if available. */
        if (defaultDirectory == null) {
            // The first browse starts from the platform default directory; ImportTask later moves
            // defaultDirectory to the folder of each loaded file.
            defaultDirectory = Platform.getDefaultDir();
        }
        JFileChooser chooser = new CFileChooser(defaultDirectory);
        chooser.setDialogTitle(i18n.getString("PaletteBuilderPane.browseTitle"));
        chooser.resetChoosableFileFilters();
        // Only the image filter added by ImageFileFilter is offered, together with a preview sized
        // to PREVIEW_WIDTH by PREVIEW_HEIGHT.
        chooser.removeChoosableFileFilter(chooser.getAcceptAllFileFilter());
        ImageFileFilter filter = new ImageFileFilter();
        filter.addChoosableFileFilter(chooser, PREVIEW_WIDTH, PREVIEW_HEIGHT);
        chooser.setMultiSelectionEnabled(true);

        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // Check for multiple selections first
            File[] files = filter.getFiles();
            // If that's empty, see if there was a single selection
            if (files.length == 0) {
                File f = chooser.getSelectedFile();
                if (f != null) {
                    files = new File[1];
                    files[0] = f;
                }
            }

            // Clean up ImageFileFilter memory
            filter.dispose();

            // With nothing chosen, the method returns before the dialog is disabled.
            if (files.length == 0) {
                return;
            }

            ImportTask task = new ImportTask(files);
            // The task's monitor is held before the worker starts, so the worker blocks at its own
            // synchronized block until wait releases the monitor; its notify therefore cannot be
            // missed.
            synchronized(task) {
                boolean startOK = false;
                try {
                    // The dialog stays disabled through the import; ImportTask's finally
                    // re-enables it.
                    titleListener.setEnabled(false);
                    Thread t = new WorkerThread(task, "PaletteBuilderImageLoadingThread");
                    t.setDaemon(true);
                    t.start();
                    // Don't let the dialog return until the load has started or
                    // until 5 seconds have passed, whichever comes first.
                    try {
                        // Waits at most 5000 ms for the worker's notify; an interrupt simply ends
                        // the wait.
                        task.wait(5000);
                    } catch (InterruptedException ix) {
                    }
                } finally {
                    // If the worker never reported starting, the dialog is re-enabled here,
                    // because ImportTask's finally may never run.
                    if (!task.startedOK()) {
                        titleListener.setEnabled(true);
                    }
                }
            }
        }
    }

    /**
     * Runs on its own worker thread. It signals that it has started, sums the file sizes for the
     * progress bar, then loads each regular file in order through loadImage2 until the list ends
     * or loading is cleared.
     */
    class ImportTask implements Runnable {
        private boolean started = false;
        private File[] filesToLoad = null;

        ImportTask(File[] files) {
            filesToLoad = files;
        }

        /**
         * Synchronized so that the browsing thread reads started under the same monitor the worker
         * writes it under.
         */
        public synchronized boolean startedOK() {
            return started;
        }

        public void run() {
            String msg = null;
            Cursor oldCursor = null;
            // Set before the start signal so loadImage2 can clear it to stop the loop.
            loading = true;
            try {
                int siz;
                synchronized(this) {
                    started = true;
                    // Wakes browseFile_actionPerformed's timed wait; notify must be called while
                    // holding the task's monitor.
                    notify();
                    siz = 0;
                }
                // First pass totals the bytes of regular files only. Example: files of 10240 and
                // 30720 bytes plus a directory give a progress maximum of 40960.
                for (int i = 0; i < filesToLoad.length && loading; i++) {
                    if (filesToLoad[i].isFile()) {
                        siz += filesToLoad[i].length();
                    }
                }
                titleListener.progressShow(0, siz);
                oldCursor = titleListener.getCursor();
                titleListener.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                // siz is reused as bytes already loaded; in the example above, the second file is
                // announced at 10240.
                siz = 0;
                for (int index = 0; index < filesToLoad.length && loading; index++) {
                    if (filesToLoad[index].isFile()) {
                        msg = i18n.getString("PaletteBuilderPane.loadingDialog",
                            filesToLoad[index].getName(), new Long(filesToLoad[index].length()));
                        titleListener.progressAdvance(siz, msg);
                        // Remembers this file's folder as the next chooser start.
                        defaultDirectory = new File(filesToLoad[index].getParent());
                        loadImage2(filesToLoad[index],
                            filesToLoad[index].getAbsolutePath());
                        siz += filesToLoad[index].length();
                    }
                }
            } finally {
                // Always runs, even after an exception: it hides progress, re-enables the dialog,
                // restores the cursor if one was captured, and clears loading.
                titleListener.progressHide();
                titleListener.setEnabled(true);
                if (oldCursor != null) {
                    titleListener.setCursor(oldCursor);
                }
                loading = false;
            }

        }
    }

    /**
     * Dialog to load and process the image on a separate thread.
     */
    static class LoadDialog extends CDialog  {
        /**
         * Modal dialog that shows a loading message, centred on its owner, while a worker thread
         * loads one image file into the pane's model.
         */
        File file;
        String url;
        JLabel label;
        boolean hasRun;
        final PaletteBuilderPane paletteBuilder;

        public LoadDialog(PaletteBuilderPane paletteBuilder,
                          Frame owner, String title, File file, String url) {
            super(owner, title, true);
            this.paletteBuilder = paletteBuilder;
            label = new JLabel();
            hasRun = false;
            this.file = file;
            this.url = url;
            JPanel dialogPanel = new JPanel(new GridBagLayout());
            getContentPane().add(dialogPanel);
            dialogPanel.add(label, new GridBagConstraint(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraint.CENTER, GridBagConstraint.NONE,
                new Insets(5, 20, 5, 20), 0, 0));
            label.setText(i18n.getString("PaletteBuilderPane.loadingDialog",
                file.getName(), new Long(file.length())));
            pack();
            if (owner != null) {
                // Centres on the owner. Example: owner at x 100 and width 800 with a dialog 300
                // wide gives x = 100 + 400 - 150 = 350.
                int x = owner.getLocation().x +
                        ((owner.getSize().width / 2) - (getSize().width / 2));
                int y = owner.getLocation().y +
                        ((owner.getSize().height / 2) - (getSize().height / 2));
                setLocation(x, y);
            }

        }

        /** Start the loading thread and when done, hide the dialog. */
        public void show() {
            // Starts the loader thread and then blocks in the modal super.show until the thread's
            // finally hides the dialog.
            Thread thread = new WorkerThread(new Runnable() {
                    /**
                     * Load the dialog's image file into the property table model.
                     */
                    public void run() {
                        Image image = null;
                        try {
                            /* Create a byte array to hold the whole file. */
                            byte[] buffer = new byte[(int)file.length()];
                            /*
                           * Read the file into the buffer array and close the
                           * associated file descriptor.
                             */
                            FileInputStream in = new FileInputStream(file);
                            in.read(buffer);
                            in.close();
                            image = ImageUtilities.makeImage(buffer, LoadDialog.this.file.getName());
                            // Images are rejected when width times height exceeds
                            // Jimi.MAX_IMAGE_PIXELS, or when no image could be made.
                            if (image != null && (image.getWidth(LoadDialog.this) * image.getHeight(LoadDialog.this) <= Jimi.MAX_IMAGE_PIXELS)) {

                                // Clips the image to its full bounds and re-encodes it as PNG at
                                // MAX_COMPRESSION.
                                Rectangle trimmedArea = new Rectangle(
                                    0, 0, image.getWidth(LoadDialog.this),
                                    image.getHeight(LoadDialog.this));
                                int[] imageArray = ImageUtilities.getImageArray(image);
                                image = ImageUtilities.clipImage(imageArray, trimmedArea);

                                byte[] newBuffer = ImageUtilities.createPNGImage(
                                    image, MAX_COMPRESSION);
                                String outFileString = LoadDialog.this.file.getName();
                                // The PNG bytes and a .png extension replace the originals only
                                // when the PNG is no larger; for example, "photo.bmp" becomes
                                // "photo.png".
                                if (newBuffer.length <= buffer.length) {
                                    outFileString = new StringBuffer().
                                        append(outFileString.substring(0,
                                        outFileString.lastIndexOf("."))).
                                        append(".png").toString();
                                    buffer = newBuffer;
                                }
                                ImageData data = new ImageData(buffer, outFileString,
                                    LoadDialog.this.file.getPath(), LoadDialog.this.url, image);
                                /*
                                         * Clear the local references so the image
                                 * can be flushed and the byte arrays
                                 * garbage collected. If the image can't be
                                 * added to the property table model, we need
                                 * to flush it explicitly.
                                 */
                                image = null;
                                try {
                                    /*
                               * If an image of the same name is already in
                               * this palette, reject it.
                                     */
                                    if (paletteBuilder.propertyTableModel.contains(data.getSuffixedFileName())) {
                                        data.flushImageData();
                                        ModalDialog.showMessageDialog(LoadDialog.this,
                                            i18n.getString("PaletteEntry.duplicateEntry",
                                            data.getPathname()),
                                            i18n.getString("PaletteEntry.duplicateEntryTitle"),
                                            JOptionPane.ERROR_MESSAGE);
                                    } else {
                                        if (paletteBuilder.propertyTableModel.addEntry(data, LoadDialog.this)) {
                                            paletteBuilder.titleListener.paletteChanged();
                                        } else {
                                            data.flushImageData();
                                        }
                                    }
                                } catch (RuntimeException re) {
                                    if (data != null) {
                                        data.flushImageData();
                                    }
                                    ModalDialog.showMessageDialog(LoadDialog.this, re.getMessage());
                                } finally {
                                    // Allow the garbage collector to reclaim the byte arrays.
                                    data = null;
                                    buffer = null;
                                    newBuffer = null;
                                    System.gc();
                                }
                            } else {
                                ModalDialog.showMessageDialog(
                                    paletteBuilder,
                                    i18n.getString("PaletteBuilderPane.tooBigMessage", file.getName()),
                                    i18n.getString("PalletteBuilderPane.tooBigTitle"),
                                    JOptionPane.ERROR_MESSAGE);
                            }
                        } catch(Exception e) {
                            Debug.exception(this, "loadImage", e, true);
                            return;
                        } finally {
                            if (image != null) {
                                image.flush();
                            }
                            // Hiding the dialog releases the modal show that is waiting in the
                            // calling thread.
                            LoadDialog.this.hide();
                            hasRun = true;
                        }
                    }
                }, "PaletteBuilderImageLoadThread");
            // hasRun is reset before the thread starts; if the worker has already finished, the
            // modal show is skipped.
            hasRun = false;
            thread.setDaemon(true);
            thread.setPriority(Thread.NORM_PRIORITY);
            thread.start();
            if (!hasRun) {
                super.show();
            }
        }
    }

    /**
     * Runs on the ImportTask worker. It reads the whole file, makes an image, re-encodes formats
     * other than GIF, JPEG and PNG as PNG, and adds the result to the model unless an entry with
     * the same name already exists. Clearing loading here stops the import loop.
     */
    private void loadImage2(File file, String url) {
        Image image = null;
        byte[] newBuffer = null;
        try {
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
            // The output stream is presized to the file length; the file is copied through a
            // 1024-byte chunk buffer until read returns -1.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int)file.length());
            byte[] buffer = new byte[1024];
            int bytesRead;
            /*
             * Read the file into the buffer array and close the associated file descriptor.
             */
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
            in.close();
            out.close();

            buffer = out.toByteArray();
            image = ImageUtilities.makeImage(buffer, file.getName());
            // Images over Jimi.MAX_IMAGE_PIXELS pixels, or files that yield no image, go to the
            // too-big confirmation below.
            if (image != null && (image.getHeight(this) * image.getWidth(this) <= Jimi.MAX_IMAGE_PIXELS)) {

                String outFileString = file.getName();
                // Re-encode anything other than GIF, JPEG or PNG as PNG
                if (!Platform.getMimeType(file).equals("image/gif") &&
                    !Platform.getMimeType(file).equals("image/jpeg") &&
                    !Platform.getMimeType(file).equals("image/png")) {
                    Rectangle trimmedArea = new Rectangle(0, 0, image.getWidth(null), image.getHeight(null));
                    int[] imageArray = ImageUtilities.getImageArray(image);
                    image = ImageUtilities.clipImage(imageArray, trimmedArea);

                    newBuffer = ImageUtilities.createPNGImage(image, MAX_COMPRESSION);
                    // Kept only when the PNG is no larger; for example, "scan.tif" becomes
                    // "scan.png". A name with no dot makes substring throw, which the outer catch
                    // reports through Debug.
                    if (newBuffer.length <= buffer.length) {
                        outFileString =
                            outFileString.substring(0, outFileString.lastIndexOf("."))
                            + ".png";
                        buffer = newBuffer;
                    }
                }
                // Besides the file's own path, ImageData receives the url argument, which
                // ImportTask passes as the absolute path.
                ImageData data = new ImageData(buffer, outFileString, file.getPath(), url, image);
                /*
                     * Clear the local references so the image can be flushed
                 * and the byte arrays garbage collected. If the image can't
                 * be added to the property table model, we need to flush it
                 * explicitly.
                 */
                image = null;
                try {
                    /*
                  * If an image of the same name is already in this palette,
                  * reject it.
                        */
                    if (propertyTableModel.contains(data.getSuffixedFileName())) {
                        data.flushImageData();
                        ModalDialog.showMessageDialog(this,
                            i18n.getString("PaletteEntry.duplicateEntry",
                            data.getPathname()),
                            i18n.getString("PaletteEntry.duplicateEntryTitle"),
                            JOptionPane.ERROR_MESSAGE);
                    } else {
                        // An exception from addEntry stops the remaining files by clearing loading
                        // and flushes this entry's data, without showing a message.
                        try {
                            if (propertyTableModel.addEntry(data, this)) {
                                titleListener.paletteChanged();
                            } else {
                                data.flushImageData();
                            }

                        } catch (Exception e) {
                            /*
                           * Stop loading the remaining files.
                             */
                            loading = false;
                            data.flushImageData();
                        }
                    }
                } catch (RuntimeException re) {
                    if (data != null) {
                        data.flushImageData();
                    }
                    ModalDialog.showMessageDialog(this, re.getMessage());
                } finally {
                    // Allow the garbage collector to reclaim the byte arrays.
                    data = null;
                    buffer = null;
                    newBuffer = null;
                    // Requests a collection after each file, once the large byte arrays have been
                    // dropped.
                    System.gc();
                }
            } else {
                // Cancel stops the rest of the import; any other answer moves on to the next file.
                if (ModalDialog.showConfirmDialog(
                    this,
                    i18n.getString("PaletteBuilderPane.tooBigMessage", file.getName()),
                    i18n.getString("PalletteBuilderPane.tooBigTitle"),
                    JOptionPane.OK_CANCEL_OPTION) == JOptionPane.CANCEL_OPTION) {
                    loading = false;
                }
            }
        } catch(Exception e) {
            Debug.exception(this, "loadImage", e, true);
            return;
        } finally {
            // Flushes the image only when it was not handed on to ImageData.
            if (image != null) {
                image.flush();
            }
        }
    }

    private void loadImage(File file, String url) {
        // The dialog's parent becomes the owner only when it is a Frame; otherwise the owner is
        // null and the dialog is not centred.
        Frame frm = (titleListener.getParent() instanceof Frame) ?
            (Frame)titleListener.getParent() : null;

        PaletteBuilderPane.LoadDialog loadingDialog =
            new PaletteBuilderPane.LoadDialog(this, frm,
            i18n.getString("PaletteBuilderPane.ImageLoader"), file, url);

        // show blocks until the load finishes; only then is the dialog disposed.
        loadingDialog.show();
        loadingDialog.dispose();
    }

    public void valueChanged(ListSelectionEvent e) {

        ImageData imageData = null;

        int selectedCount = propertiesTable.getSelectedRowCount();
        // Remove needs any selection. Up and down also need at least one unselected row; for
        // example, with 3 rows all selected, both are disabled.
        removeButton.setEnabled(selectedCount > 0);
        upButton.setEnabled(selectedCount > 0 &&
            propertiesTable.getRowCount() != selectedCount);
        downButton.setEnabled(selectedCount > 0 &&
            propertiesTable.getRowCount() != selectedCount);

        // The dialog is told of every selection change, before the preview is updated.
        titleListener.stateChanged(new ChangeEvent(this));

        // A preview is shown only for exactly one selected row.
        if (selectedCount == 1) {
            int row = propertiesTable.getSelectedRow();

            PropertyTableEntry entry = propertyTableModel.getEntry(row);
            imageData = entry.getData();
        }

        // With zero or several rows selected, the icon is cleared and a text describes the
        // selection.
        if (imageData == null) {
            preview.setIcon(null);
            String text;
            if (selectedCount > 1) {
                text = i18n.getString("PalleteBuilderPane.manySelection");
            } else {
                text = i18n.getString("PalleteBuilderPane.noSelection");
            }
            preview.setToolTipText(text);
            preview.setText(text);
        } else {
            preview.setText("");
            // A cached icon is shown immediately. Otherwise the preview is blanked, any earlier
            // scaler is interrupted, and a new worker scales to the label's current size.
            if (imageData.isImageIconSet()) {
                preview.setIcon(imageData.getImageIcon(
                    preview.getSize().width, preview.getSize().height));
            } else {
                preview.setIcon(null);

                Thread tmp = iconScalingThread;
                if (tmp != null && tmp.isAlive()) {
                    tmp.interrupt();
                }
                final ImageData scaleData = imageData;
                iconScalingThread = new WorkerThread(new Runnable(){
                    public void run() {
                        try {
                            final ImageIcon icon = scaleData.getImageIcon(
                                preview.getSize().width, preview.getSize().height);
                            if (icon == null)
                                return;
                            // Thread.interrupted also clears the flag; a worker interrupted before
                            // this check does not post its icon.
                            if (Thread.interrupted())
                               return;
                            // Icon changes are posted to the event dispatch thread rather than
                            // applied from the worker.
                            Debug.swingInvokeLater(new Runnable(){
                                public void run() {
                                    preview.setText("");
                                    preview.setIcon(icon);
                                }
                            });
                        } catch (Throwable t) {
                        } finally {
                            iconScalingThread = null;
                        }
                    }
                });

                iconScalingThread.setDaemon(true);
                iconScalingThread.start();
            }
            // The tooltip is set at once on both paths, before any scaled icon arrives.
            preview.setToolTipText(imageData.getToolTipString());
        }
    }

    private void downButton_actionPerformed(ActionEvent e) {
        // Move each selected entry down by removing and re-adding it.
        PropertyTableEntry tableEntry;
        // Rows are walked bottom-up. A selected row already at lastRow stays and lowers lastRow,
        // so a selected block at the bottom stays put. Example with 5 rows and {2,4} selected: 4
        // stays and lastRow becomes 3; 2 moves to 3; the result is {3,4}.
        int lastRow = propertiesTable.getRowCount() - 1;

        PropertyTableModel model = (PropertyTableModel)propertiesTable.getModel();
        int selections[] = propertiesTable.getSelectedRows();
        int selections2[] = new int[selections.length];
        // The selection is cleared first, and the new positions are selected after all moves.
        propertiesTable.clearSelection();
        for (int i = selections.length - 1; i >= 0; i--) {
            int rowIndex = selections[i];
            selections2[i] = rowIndex;
            if (rowIndex < lastRow) {
                if (rowIndex < lastRow) {
                    tableEntry = model.getEntry(rowIndex);
                    // A move deletes the entry by key and re-adds its data one row lower;
                    // exceptions from the re-add are ignored.
                    model.deleteEntry(tableEntry.getKey());
                    try {
                        model.addEntry(tableEntry.getData(), rowIndex + 1, this);
                    } catch (Exception ex) {
                        // do nothing
                    }

                    selections2[i] = rowIndex + 1;
                    // The dialog is notified once per moved row.
                    titleListener.paletteChanged();
                }
            } else {
                lastRow--;
            }
        }
        for (int j = 0; j < selections2.length; j++) {
            propertiesTable.addRowSelectionInterval(selections2[j], selections2[j]);
        }
    }

    /**
     * Mirror of the down move: rows are walked top-down, and selected rows already at the top stay
     * and raise firstRow. Example: with {0,2} selected, 0 stays and firstRow becomes 1; 2 moves to
     * 1; the result is {0,1}.
     */
    private void upButton_actionPerformed(ActionEvent e) {
        PropertyTableEntry tableEntry;
        PropertyTableModel model = (PropertyTableModel)propertiesTable.getModel();
        int selections[] = propertiesTable.getSelectedRows();
        int selections2[] = new int[selections.length];
        int firstRow = 0;
        propertiesTable.clearSelection();
        for (int i = 0; i < selections.length; i++) {
            int rowIndex = selections[i];
            selections2[i] = rowIndex;
            if (rowIndex > firstRow) {
                if (rowIndex > 0) {
                    // A move deletes the entry by key and re-adds its data one row higher;
                    // exceptions from the re-add are ignored.
                    tableEntry = model.getEntry(rowIndex);
                    model.deleteEntry(tableEntry.getKey());
                    try {
                        model.addEntry(tableEntry.getData(), rowIndex - 1, this);
                    } catch (Exception ex) {
                        // do nothing
                    }
                    selections2[i] = rowIndex - 1;
                    titleListener.paletteChanged();
                }
            } else {
                firstRow++;
            }
        }
        for (int j = 0; j < selections2.length; j++) {
            propertiesTable.addRowSelectionInterval(selections2[j], selections2[j]);
        }
    }

    public boolean isEntrySelected() {
        return propertiesTable.getSelectedRowCount() > 0;
    }

    /** This method displays a dialog to let the user remove one or more
     *  files from a palette. If more than one element is selected, the
     *  list of names starts on its own line.
     *
     */
    protected void removeFile_actionPerformed(ActionEvent e) {
        // lineLen tracks the current line's length in the message so long lists wrap at about 128
        // characters.
        StringBuffer files = new StringBuffer();
        int lineLen = 0;
        int what;
        int[] selectedIndicies = propertiesTable.getSelectedRows();
        if (selectedIndicies.length > 0) {
            String[] keys = new String[selectedIndicies.length];
            // Put the list on it's own line if more than one item.
            if (selectedIndicies.length > 1) {
                // Example: selecting "a.png" and "b.png" builds "\n  a.png, b.png".
                files.append("\n  ");
                lineLen = 2;
            }
            for (int i = 0; i < selectedIndicies.length; i++) {
                // Keys from column 0 are captured before anything is deleted, because deletions
                // shift row indices; deletion then goes by key.
                keys[i] = (String)propertyTableModel.getValueAt(selectedIndicies[i], 0);
                if (i > 0) {
                    if (lineLen + keys[i].length() > 128) {
                        files.append("\n  ");
                        lineLen = 2;
                    } else {
                        files.append(", ");
                        lineLen += 2;
                    }
                }
                files.append(keys[i]);
                lineLen += keys[i].length();
            }

            what = ModalDialog.showConfirmDialog(this,
                i18n.getString("PaletteBuilderPane.confirm", files.toString()),
                i18n.getString("PaletteBuilderPane.confirmTitle"),
                JOptionPane.OK_CANCEL_OPTION);

            if (what == JOptionPane.OK_OPTION) {

                PropertyTableEntry tableEntry = null;

                for (int i = 0; i < keys.length; i++) {
                    tableEntry = propertyTableModel.getEntry(keys[i]);
                    // Each entry's image data is flushed before the entry is removed from the
                    // model.
                    tableEntry.getData().flushImageData();
                    propertyTableModel.deleteEntry(keys[i]);
                }
                // Refreshes the buttons and preview after the removal.
                valueChanged(null);
            }
            // paletteChanged and the collection request run even when the user cancels.
            titleListener.paletteChanged();
            System.gc();
        }
    }



    /**
     * The event type is read now, and the work is deferred to the event dispatch thread. While it
     * runs, suppressUpdate is true, so any setTitle made during it captures true. The model gets
     * the document text, then the dialog gets the model's title and a palette change.
     */
    private void updateTitle(final DocumentEvent e) {
        final DocumentEvent.EventType type = e.getType();
        Debug.swingInvokeLater(new Runnable() {
            public void run() {
                suppressUpdate = true;
                try {
                    try {
                        String text = doc.getText(0, doc.getLength());
                        propertyTableModel.setTitle(text);

                        // Clear the field explicitly once all text has
                        // been removed.
                        if (type == DocumentEvent.EventType.REMOVE &&
                           text.length() == 0) {
                            paletteTitle.setText("");
                        }

                    } catch (BadLocationException ex) {
                        ex.printStackTrace();
                    }
                    fireTitleChanged(propertyTableModel.getTitle());
                    titleListener.paletteChanged();
                } finally {
                    // Reset in finally, so a failed update does not leave later setTitle calls
                    // suppressed.
                    suppressUpdate = false;
                }
            }
        });
    }

    public PropertyTableModel getPropertyTableModel() {
        return propertyTableModel;
    }

    /** Used to retrieve the imageData of the selected row in the images table.
     *  @return imageData if an image is selected; otherwise, null.
     */
    public ImageData getSelectedImageData() {
        // Returns data only when exactly one row is selected and the model has an entry at that
        // row; otherwise it returns null.
        int[] indicies = propertiesTable.getSelectedRows();
        if (indicies != null && indicies.length == 1) {
            if (propertyTableModel.getEntry(indicies[0]) == null) {
                return null;
            } else {
                return propertyTableModel.getEntry(indicies[0]).getData();
            }
        }
        return null;
    }

    final void cellEditor_focusLost(FocusEvent e) {
        // The listener is detached while the handler runs, as with the title field.
        cellEditor.removeFocusListener(cellEditorFocusListener);
        if (propertiesTable.isEditing()) {
            int row = propertiesTable.getSelectedRow();
            int column = propertiesTable.getSelectedColumn();
            // Commits an edit still in progress at the selected cell, then asks the dialog to
            // check for duplicates; the check's result is not used here.
            propertiesTable.getCellEditor(row, column).stopCellEditing();
        }
        titleListener.validateDups(true);
        cellEditor.addFocusListener(cellEditorFocusListener);
    }

    /**
     * All three document notifications go through updateTitle, so any change to the title text
     * reaches the model and the dialog.
     */
    public void insertUpdate(DocumentEvent e) {
        updateTitle(e);
    }

    public void removeUpdate(DocumentEvent e) {
        updateTitle(e);
    }

    public void changedUpdate(DocumentEvent e) {
        updateTitle(e);
    }
}

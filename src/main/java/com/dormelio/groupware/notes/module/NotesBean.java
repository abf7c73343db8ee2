/*
 * Builds the Swing panel for session notes: a toolbar with manage, export, import, font size,
 * search and delete controls above a vertical split whose top holds a date-sorted table of notes
 * documents and whose bottom holds a NotesEditor. A settled change of table selection starts a
 * timer that runs runPopulateEditorClerk in the worker context; populateEditor then saves and
 * unloads the editor's old document and loads the selected one, or a compound of several from one
 * session. Search edits made while the field has focus start a Swing-context timer that rebuilds
 * the rows from the module's index, and the index's entry events insert or remove single rows. The
 * divider location also stands for whether the list is open: at 1 or less the manage button is off
 * and the search field hidden. A click counter and the document being loaded are shared with the
 * worker thread under clickGuard, and editor population is serialized under populateEditorGuard.
 */
package com.dormelio.groupware.notes.module;

import com.dormelio.compatibility.CFileChooser;
import com.dormelio.compatibility.Compatibility;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.notes.NotesDebug;
import com.dormelio.groupware.notes.module.event.FontSizeChangeEvent;
import com.dormelio.groupware.notes.module.event.FontSizeChangeListener;
import com.dormelio.gui.swing.CTable;
import com.dormelio.gui.component.CToolBarButton;
import com.dormelio.gui.component.CToolBarToggleButton;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Preferences;
import com.google.inject.Inject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public class NotesBean extends ApplicationBean {

    /**
     * Appended to the prefix given to loadPreferences and savePreferences to form the key of the
     * stored divider location.
     */
    private static final String DIVIDER_POSITION_PREF = ".dividerPosition";
    /**
     * Used by loadPreferences when no setting is stored; it becomes the split's last divider
     * location, which the manage button restores when the list is opened.
     */
    private static final int DEFAULT_DIVIDER_POSITION = 150;
    /**
     * Divider location that stands for a closed list; doVerticalSplit and savePreferences treat
     * any location at or below it as closed.
     */
    private static final int CLOSED_DIVIDER_POSITION = 1;
    /**
     * Minimum height of the editor scroller and the smallest location savePreferences will store;
     * a last location of 40, for example, is not written, so the earlier setting stays.
     */
    private static final int MINIMUM_DIVIDER_POSITION = 50;

    /**
     * Delay before the list is refiltered after a search edit.
     */
    private static final long SEARCH_FILTER_DELAY = 150;  // ms
    /**
     * Delay before the editor is repopulated after a selection change has stopped adjusting.
     */
    private static final long LIST_SELECTION_DELAY = 400; // ms

    /**
     * Key shared by the input map and the action map so that the module's toolbar accelerator
     * toggles the notes window whenever that window has focus.
     */
    private static final String hideWindowAction = "hide-notes-window";

    /**
     * Source of the notes index, the current notes, the session time and the preferred author; the
     * nested model and renderer read it as well.
     */
    NotesModule module;

    private I18n i18n;

    private JToggleButton manageButton;
    private JButton exportButton;
    private JButton importButton;
    
    private JComboBox fontComboBox;
    private JTextField searchField;
    /**
     * Normal text colour, restored when the grey search prompt is cleared.
     */
    private Color searchFieldForeground;
    private JButton deleteButton;

    private JSplitPane verticalSplit;
    private DocumentListModel documentListModel;
    private CTable documentList;
    /**
     * Package-private so the nested list model can give the editor focus after selecting the
     * current notes.
     */
    NotesEditor notesEditor;

    /**
     * Table rows in display order, newest first. Null until DocumentListModel.init succeeds,
     * replaced as a whole by filterDocuments and edited in place by index events. Table row
     * numbers index straight into this list.
     */
    private List documents;

    // How many clicks are currently in progress
    private int clicksInProgress = 0;

    /**
     * Lock for clicksInProgress and currentlyLoadingNDoc, taken briefly by runPopulateEditorClerk
     * and around the load in populateEditor.
     */
    private Object clickGuard = new Object();
    /**
     * Held for the whole of populateEditor so only one population runs at a time; a queued click
     * blocks here until the running one ends.
     */
    private Object populateEditorGuard = new Object();

    // Which document the load is currently running on
    private NotesDocument currentlyLoadingNDoc = null;

    /**
     * Directory the file choosers open in; updated after each approved export or import dialog.
     */
    private File lastDirectory = null;
    private boolean usesAquaSearchField;
    {
        // Decided once per instance from the platform and Java version checks; when true the
        // search field uses the "search" client property and doSearchFieldFocus writes no grey
        // prompt.
        usesAquaSearchField =
            Platform.checkOSVersion(202, "10.5+")
                && Platform.checkJavaVersion("1.5+");
    }

    // True while the search field has focus; only then do edits filter the list.
    private boolean userEditingSearch = false;

    /**
     * doExportButton compares these filters by identity to pick the output format, so the same
     * instances must be handed to every chooser.
     */
    private NotesDocumentFilter notesDocumentFilter = new NotesDocumentFilter(this);
    private TextFileFilter textFileFilter = new TextFileFilter(this);
    private DirectoryFilter directoryFilter = new DirectoryFilter(this);

    /**
     * Filter chosen in the last export dialog; offered first next time and used for the remaining
     * documents once defaults are accepted.
     */
    private FileFilter lastFilter = notesDocumentFilter;

    /**
     * Closing the window goes through the same module toggle as the accelerator, and only while
     * the window is still visible.
     */
    private WindowListener windowListener = new WindowAdapter()
    {
        public void windowClosing(WindowEvent e)
        {
            if (e.getWindow().isVisible()) {
               module.doToggleNotes(null);
            }
        }
    };

    /**
     * Runs in the Swing context: rebuilds the rows from the index with the current search string,
     * then, if the list is closed, reopens it at its last location so the matches can be seen.
     */
    private LightweightTimer searchFilterTimer =
            new LightweightTimer(LightweightTimer.CONTEXT_SWING, new Runnable()
            {
                public void run()
                {
                    documentListModel.filterDocuments();
                    if (!manageButton.isSelected()) {
                        verticalSplit.setDividerLocation(verticalSplit.getLastDividerLocation());
                    }
                }
            });

    /**
     * Runs the clerk in the worker context, so saving and loading notes happen off the event
     * thread.
     */
    private LightweightTimer listSelectionTimer =
            new LightweightTimer(LightweightTimer.CONTEXT_WORKER, new Runnable()
            {
                public void run()
                {
                    runPopulateEditorClerk();
                }
            });

    private static final JFileChooser filterChooser = new JFileChooser();

    @Inject
    public NotesBean(NotesModule module, I18n i18n)
    {
        this.module = module;
        this.i18n = i18n;

        // Bound in the focused-window map, so the accelerator works wherever focus sits inside the
        // window.
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(
            module.toolbarAccelerator, hideWindowAction);
        getActionMap().put(hideWindowAction, new AbstractAction(hideWindowAction)
        {
            public void actionPerformed(ActionEvent e)
            {
                module.doToggleNotes(null);
            }
        });

        setLayout(new BorderLayout());

        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        add(toolBar, BorderLayout.NORTH);

        manageButton = new CToolBarToggleButton(i18n.getIcon("NotesBean.manageIcon24"));
        manageButton.setToolTipText(i18n.getString("NotesBean.manageButtonTip"));
        manageButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                doManageButton();
            }
        });
        toolBar.add(manageButton);

        exportButton = new CToolBarButton(i18n.getIcon("NotesBean.exportIcon24"));
        exportButton.setToolTipText(i18n.getString("NotesBean.exportButtonTip"));
        exportButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                doExportButton();
            }
        });
        toolBar.add(exportButton);

        importButton = new CToolBarButton(i18n.getIcon("NotesBean.importIcon24"));
        importButton.setToolTipText(i18n.getString("NotesBean.importButtonTip"));
        importButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                doImportButton();
            }
        });
        toolBar.add(importButton);

        toolBar.add(Box.createHorizontalStrut(5));
        FontSizeModel fontModel = new FontSizeModel();
        fontComboBox = new JComboBox(fontModel);

        JLabel lblSize = new JLabel(i18n.getString("NotesBean.fontSizeCombo"));
        toolBar.add(lblSize);
        // Gives the combo box the label's component name as its accessible name.
        fontComboBox.getAccessibleContext().setAccessibleName(lblSize.getName());
        fontComboBox.setToolTipText("Set the font size for the entire document");
        fontComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                JComboBox box = (JComboBox)e.getSource();
                // The selected entry's text is handed to the editor's text resizer, which sets the
                // size for the whole document.
                notesEditor.getTextResizer().setTextSize(box.getSelectedItem().
                        toString());
            }
        });
        toolBar.add(Box.createHorizontalStrut(5));
        toolBar.add(fontComboBox);
        
        toolBar.add(Box.createHorizontalGlue());
        // Eight columns wide; the width is then frozen by the maximum size set below.
        searchField = new JTextField(8);
        searchField.setToolTipText(i18n.getString("NotesBean.searchFieldTip"));
        searchFieldForeground = searchField.getForeground();

        if (usesAquaSearchField) {
            // Only when usesAquaSearchField is true; in that case doSearchFieldFocus neither
            // writes nor clears the grey prompt.
            searchField.putClientProperty("JTextField.variant", "search");
        }

        searchField.addFocusListener(new FocusListener()
        {
            public void focusGained(FocusEvent e)
            {
                doSearchFieldFocus(true);
            }

            public void focusLost(FocusEvent e)
            {
                doSearchFieldFocus(false);
            }
        });
        // Every change of the field's text reaches doSearchField, including the prompt being
        // written or cleared by doSearchFieldFocus; only edits made while userEditingSearch is
        // true start a refilter.
        searchField.getDocument().addDocumentListener(new DocumentListener()
        {
            public void insertUpdate(DocumentEvent e)
            {
                doSearchField();
            }

            public void removeUpdate(DocumentEvent e)
            {
                doSearchField();
            }

            public void changedUpdate(DocumentEvent e)
            {
                doSearchField();
            }
        });
        // Pinning the maximum to the preferred width lets the horizontal glue, not the field, take
        // the spare toolbar space.
        searchField.setMaximumSize(searchField.getPreferredSize());
        toolBar.add(searchField);
        toolBar.add(Box.createHorizontalStrut(4));

        deleteButton = new CToolBarButton(i18n.getIcon("NotesBean.deleteIcon24"));
        deleteButton.setToolTipText(i18n.getString("NotesBean.deleteButtonTip"));
        deleteButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                doDeleteButton();
            }
        });
        toolBar.add(deleteButton);

        verticalSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true)
        {
            // Overridden to ensure that the document list component is never
            // sized smaller than its minimum size.  If the overall size makes
            // this size impossible, expand the editor component instead.
            public int getDividerLocation()
            {
                int loc = super.getDividerLocation();
                int min = (int)getTopComponent().getMinimumSize().getHeight();
                if (loc < min) {
                    // The clamped value is written back so later reads agree. Before the first
                    // layout the location is -1, and with the list scroller's minimum height of 1
                    // it becomes 1.
                    setDividerLocation(min);
                    loc = min;
                }
                return loc;
            }
        };
        verticalSplit.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        // Every divider move, whether dragged, set by the manage button or by the timers and
        // import, passes through doVerticalSplit.
        verticalSplit.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY,
                new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent e)
            {
                doVerticalSplit();
            }
        });
        add(verticalSplit, BorderLayout.CENTER);

        documentListModel = new DocumentListModel(this);
        documentList = new CTable(documentListModel);
        documentList.setDefaultRenderer(NotesDocument.class,
                new DocumentRenderer(this));

        // 300 by 150 is the size the list asks for; the same value is set on the editor below.
        documentList.setPreferredScrollableViewportSize(new Dimension(300, 150));
        documentList.getSelectionModel().addListSelectionListener(
                new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                // Fired for every selection change, including those made by setSelectedDocuments.
                doDocumentList(e);
            }
        });
        JScrollPane documentListScroller =
                new JScrollPane(documentList, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                                              JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // For platform code 202 a light grey line is drawn above and below; for 211 the default
        // border is kept; otherwise the default border is wrapped in an empty border with negative
        // side insets that cancel its side edges. With side insets of 1 the empty border adds -1
        // on each side, so the compound border has no width at the sides.
        switch (Platform.getOS())
        {
            case 202:
                documentListScroller.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0,
                                                                               Color.LIGHT_GRAY));
                break;

            case 211:
                break;

            default:
                Border brdr = documentListScroller.getBorder();
                Insets ins = brdr.getBorderInsets(documentListScroller);
                documentListScroller.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createEmptyBorder(0, -ins.left, 0, -ins.right),
                        brdr));
                break;
        }

        // A minimum height of 1 lets the divider reach CLOSED_DIVIDER_POSITION; the
        // getDividerLocation override above reads this minimum.
        documentListScroller.setMinimumSize(new Dimension(0, 1));
        verticalSplit.setTopComponent(documentListScroller);

        // The editor asks this provider for the current time: the module's session time when the
        // shown document is the module's current notes, and Long.MIN_VALUE otherwise, including
        // when nothing is shown.
        NotesEditor.TimeProvider timeProv = new NotesEditor.TimeProvider()
        {
            public long getTime()
            {
                long timestamp;
                NotesDocument ndoc = notesEditor.getDocument();
                if (ndoc != null && module.isCurrentNotes(ndoc))
                    timestamp = module.getSessionTime();
                else
                    timestamp = Long.MIN_VALUE;
                return timestamp;
            }
        };

        // Both cursors put the hotspot at (8, 8), the centre of a 16 by 16 image; makeCursor fits
        // each image to the platform's best cursor size.
        Cursor handCurs = makeCursor(
                i18n.getIcon("NotesBean.handCursor").getImage(),
                new Point(8, 8), "handCursor");
        Cursor grabCur = makeCursor(
                i18n.getIcon("NotesBean.grabCursor").getImage(),
                new Point(8, 8), "grabCursor");

        notesEditor = new NotesEditor(timeProv, handCurs, grabCur);
        notesEditor.setPreferredScrollableViewportSize(new Dimension(300, 150));
        JScrollPane notesEditorScroller = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                                                          JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // FullSizeViewport keeps the editor at least as tall as the visible area.
        notesEditorScroller.setViewport(new FullSizeViewport(this));
        notesEditorScroller.setViewportView(notesEditor);

        // Reduce the weight of the editor's border
        switch (Platform.getOS())
        {
            case 202:
                notesEditorScroller.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0,
                                                                              Color.LIGHT_GRAY));
                break;

            case 211:
                break;

            default:
                Border brdr = notesEditorScroller.getBorder();
                Insets ins = brdr.getBorderInsets(notesEditorScroller);
                notesEditorScroller.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createEmptyBorder(0, -ins.left, 0, -ins.right),
                        brdr));
                break;
        }

        // Keeps at least MINIMUM_DIVIDER_POSITION pixels of editor when the divider is dragged
        // down.
        notesEditorScroller.setMinimumSize(new Dimension(0, MINIMUM_DIVIDER_POSITION));
        verticalSplit.setBottomComponent(notesEditorScroller);

        JPanel statusBar = new JPanel();

        // Empty strip at the bottom; BorderLayout stretches its width, the 14 pixels set its
        // height.
        statusBar.setPreferredSize(new Dimension(14, 14));
        add(statusBar, BorderLayout.SOUTH);

        // With no rows selected export and delete start disabled, the prompt is put in the empty
        // field, and the list starts closed; the divider change also reaches doVerticalSplit,
        // which hides the search field.
        enableButtons();
        doSearchFieldFocus(false);
        verticalSplit.setDividerLocation(CLOSED_DIVIDER_POSITION);
        searchField.setVisible(false);

        // start the setup of the font feature
        registerFontListener();
    }

    /**
     * Called by the module as it sets up its interface. The panel is built when it is made and
     * follows the module's index from then on, so nothing is left to start here.
     */
    void start()
    {
    }

    /**
     * Keeps the combo box in step with the editor's font size: each size change is turned to text,
     * looked up with NotesFontResize.lookupFontIndex and the returned index selected.
     */
    private void registerFontListener()
    {
        NotesEditor curEditor = notesEditor;
        curEditor.addFontSizeChangeListener(new FontSizeChangeListener() {
            public void fontSizeChanged(FontSizeChangeEvent e)
            {
                int fontSize = e.getFontSize();
                fontComboBox.setSelectedIndex(NotesFontResize.lookupFontIndex(
                        Integer.toString(fontSize)));
                // Repainted so the new entry shows at once in the toolbar.
                fontComboBox.repaint();
            }
        });
    }

    /**
     * The window listener is added when the panel joins a window and removed in removeNotify
     * before super runs, while the ancestor can still be found, so the listener follows the panel
     * to the window that holds it.
     */
    public void addNotify()
    {
        super.addNotify();

        Window w = SwingUtilities.getWindowAncestor(this);
        if (w != null) {
            w.addWindowListener(windowListener);
        }
    }

    public void removeNotify()
    {
        Window w = SwingUtilities.getWindowAncestor(this);
        if (w != null) {
            w.removeWindowListener(windowListener);
        }

        super.removeNotify();
    }

    /**
     * Requests the best cursor size for 16 by 16. When the image differs, it is drawn unscaled at
     * the top left of a transparent ARGB image of that size; with a best size of 32 by 32 the
     * picture fills the upper left quarter and the hotspot stays at (8, 8). If no Graphics is
     * returned the original image is used.
     */
    private static Cursor makeCursor(Image image, Point hotspot, String name)
    {
        Dimension s = Compatibility.getBestCursorSize(16, 16);

        int w = image.getWidth(null), h = image.getHeight(null);
        if (w != s.width || h != s.height)
        {
            BufferedImage bim = new BufferedImage(s.width, s.height,
                    BufferedImage.TYPE_INT_ARGB);
            Graphics g = bim.getGraphics();
            if (g != null)
            {
                g.drawImage(image, 0, 0, null);
                g.dispose();
                image = bim;
            }
        }

        return Compatibility.createCustomCursor(image, hotspot, name);
    }

    /**
     * Export and delete need at least one selected row; run on every selection event and once at
     * startup.
     */
    private void enableButtons()
    {
        int[] rows = documentList.getSelectedRows();
        exportButton.setEnabled(rows.length >= 1);
        deleteButton.setEnabled(rows.length >= 1);
    }

    /**
     * Repaints at once so the bold marking follows the module's current notes, then, on the event
     * thread, selects those documents and focuses the editor; the selection change in turn
     * schedules a repopulation of the editor.
     */
    void currentNotesChanged()
    {
        documentList.repaint();
        Debug.swingInvokeLater(new Runnable()
        {
            public void run()
            {
                NotesDocument[] curDocs = module.getCurrentNotes();
                if (curDocs != null)
                {
                    setSelectedDocuments(curDocs);
                    notesEditor.requestFocusInDocument();
                }
            }
        });
    }

    /**
     * Matches by identity against the selected rows; when no rows are loaded the selection is
     * empty and the answer is false.
     */
    boolean areSelectedNotes(NotesDocument document)
    {
        NotesDocument[] selectedDocs = getSelectedDocuments();

        for (int i = 0; i < selectedDocs.length; i++)
            if (selectedDocs[i] == document)
                return true;
        return false;
    }

    /** The reason for the two synchronized blocks: we need the whole method to complete
     * including the call to the populateEditor() method before we allow to start
     * again, and at most one further click may wait in the queue meanwhile.
     */
    private void runPopulateEditorClerk()
    {
        // clicksInProgress counts clerks between entry and exit. First click: 0 becomes 1 and it
        // populates. A second during that load: 1 becomes 2, the load is flagged to stop and it
        // waits on populateEditorGuard. A third sees 2 and returns, since the waiting clerk reads
        // the selection only when it runs.
        synchronized (clickGuard)
        {
            if (clicksInProgress >= 2)
            {
                if (NotesDebug.ONE_CLICK_DEBUG.show())
                    Debug.message(this, "runPopulateEditorClerk",
                            "Already a click in the queue, returning.");
                return;
            }

            clicksInProgress++;

            // If the second click is in the queue waiting to happen, we need
            // to interrupt the currently occuring document loading (if any).
            if (clicksInProgress == 2 && currentlyLoadingNDoc != null)
            {
                // The flag is set on the document under load; populateEditor, seeing a count of 2,
                // then returns without putting it in the editor.
                currentlyLoadingNDoc.setKillLoad(true);

                if (NotesDebug.ONE_CLICK_DEBUG.show())
                    Debug.message(this, "runPopulateEditorClerk",
                            "Killing the current load.");
            }
        }

        synchronized (populateEditorGuard)
        {
            populateEditor();
        }

        synchronized (clickGuard)
        {
            // Decremented only after population ends, so a waiting clerk that gets the lock next
            // sees a count of 1 and goes on to load.
            clicksInProgress--;
        }
    }

    /**
     * Works in two phases: first it stops the time monitor and saves and unloads the editor's
     * current document, then it builds a document from the table selection, loads it unless a
     * newer click is queued, and sets it in the editor.
     */
    private void populateEditor()
    {
        notesEditor.stopTimeMonitor();

        NotesDocument ndoc = notesEditor.getDocument();
        if (ndoc != null)
        {
            boolean saved = true;
            // A document that is new and still empty is not written to disk, even if it is flagged
            // as modified. On a save failure the user is told and the edited notes stay loaded, so
            // a later switch saves them.
            if (ndoc.isModified() && (!ndoc.isEmpty() || !ndoc.isNew()))
            {
                try
                {
                    ndoc.save();
                }
                catch (IOException ex)
                {
                    Debug.error(this, "populateEditor", ex.toString());
                    saved = false;
                    ModalDialog.showMessageDialog(this,
                           ex.getLocalizedMessage(),
                           ndoc.getSessionName(),
                           JOptionPane.ERROR_MESSAGE);
                }
            }
            if (saved)
                ndoc.unloadNotes();
        }

        String sessID = null;
        Date sessDate = null;
        String sessName = null;

        // All selected documents must share one session ID, else docs is emptied. Rows A and B of
        // session X give sessID X; adding C of session Y leaves no documents.
        NotesDocument[] docs = getSelectedDocuments();
        for (int i = 0; i < docs.length; i++)
        {
            NotesDocument doc = docs[i];

            String sid = doc.getSessionID();
            if (sessID != null)
            {
                if (!sid.equals(sessID)) {
                    docs = new NotesDocument[0];
                    break;
                }
            }
            else
            {
                sessID = sid;
                sessDate = doc.getSessionDate();
                sessName = doc.getSessionName();
            }
        }

        // The module's preferred author goes to the editor and to any compound document built
        // below.
        String auth = module.getPreferredAuthor();
        notesEditor.setAuthor(auth);

        ndoc = null;
        // One document is shown as it is; several are wrapped in a CompoundNotesDocument carrying
        // their common session ID, date and name; none leaves ndoc null, and null is passed to
        // setDocument.
        if (docs.length == 1) {
            ndoc = docs[0];
        }
        else if (docs.length > 1) {
            CompoundNotesDocument cdoc =
                    new CompoundNotesDocument(sessID, sessDate, sessName, auth);
            for (int i = 0; i < docs.length; i++)
                cdoc.addDocument(docs[i]);
            ndoc = cdoc;
        }
        try
        {
            // Documents already loaded skip the queue checks and go straight into the editor.
            if (ndoc != null && !ndoc.isLoaded())
            {
                synchronized (clickGuard)
                {
                    // If more than one click is in the queue, not loading the document.
                    if (clicksInProgress == 2)
                    {
                        if (NotesDebug.ONE_CLICK_DEBUG.show())
                            Debug.message(this, "populateEditor",
                                    "Second click in queue, not loading the document.");
                        return;
                    }

                    // Clears a flag left by an earlier stopped load and publishes the document so
                    // a new clerk can flag it.
                    ndoc.setKillLoad(false);
                    currentlyLoadingNDoc = ndoc;
                }

                ndoc.loadNotes();

                synchronized (clickGuard)
                {
                    // Reset after loadNotes returns, whether the load ran to its end or stopped
                    // early.
                    ndoc.setKillLoad(false);
                    currentlyLoadingNDoc = null;

                    // If more than one click is in the queue, not setting the document.
                    if (clicksInProgress == 2)
                    {
                        if (NotesDebug.ONE_CLICK_DEBUG.show())
                            Debug.message(this, "populateEditor",
                                    "Second click in queue, not setting the document.");
                        return;
                    }
                }
            }
            notesEditor.setDocument(ndoc);

            // The time monitor, given 1000, runs only for a document that is not new, is the
            // module's current notes and while the module plays a recording.
            if (ndoc != null && !ndoc.isNew() &&
                module.isCurrentNotes(ndoc) && module.isPlayingRecording())
                notesEditor.startTimeMonitor(1000);
        }
        catch (IOException ex)
        {
            // A load failure is only logged here.
            Debug.error(this, "populateEditor", ex.toString());
        }
    }

    /**
     * Maps the selected row numbers to documents by position in documents; gives an empty array
     * when documents is still null.
     */
    private NotesDocument[] getSelectedDocuments()
    {
        ArrayList sel = new ArrayList();

        List docs = documents;
        if (docs != null)
        {
            int[] rows = documentList.getSelectedRows();
            for (int i = 0; i < rows.length; i++)
            {
                int row = rows[i];
                NotesDocument ndoc = (NotesDocument)docs.get(row);
                sel.add(ndoc);
            }
        }

        return (NotesDocument[])sel.toArray(new NotesDocument[0]);
    }

    /**
     * Changes the selection in steps so wanted rows already selected stay selected. With rows 0
     * and 2 (A, C) selected and C, D wanted where D sits at row 3: row 0 is deselected, C kept,
     * row 3 added. Wanted documents not in the rows, such as filtered ones, are skipped. A null on
     * either side clears the selection.
     */
    private void setSelectedDocuments(NotesDocument[] selectedDocuments)
    {
        if (selectedDocuments != null && documents != null)
        {
            ArrayList list = new ArrayList(Arrays.asList(selectedDocuments));

            // A copy of the row numbers, so deselecting inside the loop does not disturb the walk.
            int[] rows = documentList.getSelectedRows();

            for (int i = 0; i < rows.length; i++)
            {
                int row = rows[i];

                NotesDocument d = (NotesDocument)documents.get(row);
                int index = list.indexOf(d);
                if (index != -1)
                    list.remove(index);
                else
                {
                    documentList.removeRowSelectionInterval(row, row);
                }
            }

            Iterator itr = list.iterator();
            while (itr.hasNext())
            {
                NotesDocument d = (NotesDocument)itr.next();
                int row = documents.indexOf(d);
                if (row != -1)
                    documentList.addRowSelectionInterval(row, row);
            }

        }
        else
        {
            documentList.clearSelection();
        }
    }

    /**
     * The field's text, except that text equal to the localized prompt counts as empty, so the
     * grey prompt never filters the list.
     */
    public String getSearchString()
    {
        String srchStr = searchField.getText();
        if (srchStr.equals(i18n.getString("NotesBean.searchBackgroundPrompt")))
            srchStr = "";
        return srchStr;
    }

    /**
     * Keeps the manage button and search field in line with the divider: at 1 or less the button
     * is off and the field hidden, above it the button is on and the field shown. setSelected
     * fires no action event, so doManageButton does not run again.
     */
    private void doVerticalSplit()
    {
        int pos = verticalSplit.getDividerLocation();
        if (pos <= CLOSED_DIVIDER_POSITION)
        {
            if (manageButton.isSelected())
                manageButton.setSelected(false);
            searchField.setVisible(false);
        }
        else
        {
            if (!manageButton.isSelected())
                manageButton.setSelected(true);
            searchField.setVisible(true);
        }
        // Lays the toolbar out again for the field being shown or hidden.
        revalidate();
    }

    /**
     * Opening restores the last divider location, taken from preferences or from where the list
     * was before it closed; closing moves the divider to 1.
     */
    private void doManageButton()
    {
        if (manageButton.isSelected())
            verticalSplit.setDividerLocation(verticalSplit.getLastDividerLocation());
        else
            verticalSplit.setDividerLocation(CLOSED_DIVIDER_POSITION);
    }

    /**
     * Exports the editor's document if one is set, else the selected ones. Each gets a save dialog
     * until defaults are accepted. The accessory is offered only while more documents follow; if
     * it is checked, the rest go to lastDirectory under their session names with the same filter
     * and no further dialog.
     */
    private void doExportButton()
    {
        NotesDocument doc = notesEditor.getDocument();
        NotesDocument[] docs;
        if (doc != null) {
            docs = new NotesDocument[] { doc };
        }
        else {
            docs = getSelectedDocuments();
        }
        if (docs.length == 0) {
            return;
        }

        boolean defaultsAccepted = false;

        ExportAccessory accessPanel = null;

        for (int i = 0; i < docs.length; i++)
        {
            NotesDocument ndoc = docs[i];

            // Default target: the session name inside the last directory; used as it is once
            // defaults are accepted.
            File f = new File(lastDirectory, ndoc.getSessionName());

            if (!defaultsAccepted)
            {
                CFileChooser ch = new CFileChooser(lastDirectory);
                // Only the two export filters are offered, and the one chosen decides the format.
                ch.removeChoosableFileFilter(ch.getAcceptAllFileFilter());
                ch.addChoosableFileFilter(notesDocumentFilter);
                ch.addChoosableFileFilter(textFileFilter);
                ch.setFileFilter(lastFilter);
                ch.setSelectedFile(f);

                boolean otherDocumentsToProcess = (i + 1) < docs.length;
                if (otherDocumentsToProcess)
                {
                    if (accessPanel == null)
                        accessPanel = new ExportAccessory(this);
                    ch.setAccessory(accessPanel);
                }

                // Cancelling ends the whole export, including any documents not yet written.
                if (ch.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
                    return;

                f = ch.getSelectedFile();

                if (otherDocumentsToProcess)
                    defaultsAccepted = accessPanel.isAcceptingDefaults();

                lastDirectory = ch.getCurrentDirectory();
                lastFilter = ch.getFileFilter();
            }

            // Adds the extension unless the name already ends with it in any case: "Lab.ELN"
            // stays, "Lab" becomes "Lab.eln".
            if (lastFilter == notesDocumentFilter)
                f = terminateFilename(f, ".eln");
            else if (lastFilter == textFileFilter)
                f = terminateFilename(f, ".txt");

            int choice;
            // A new file is written straight away; for an existing one the user confirms, and No
            // skips only this document.
            if (!f.exists() || (choice = ModalDialog.showConfirmDialog(this,
                    i18n.getString("NotesBean.exportFileExistsQuestion", f.getName()),
                    i18n.getString("NotesBean.exportFileExistsTitle"),
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)) == JOptionPane.YES_OPTION)
            {
                boolean loadedTemporarily = false;
                try
                {
                    // A document not loaded is loaded for the copy and unloaded in the finally
                    // block, so export leaves its load state as it found it.
                    if (!ndoc.isLoaded())
                    {
                        ndoc.loadNotes();
                        loadedTemporarily = true;
                    }

                    if (lastFilter == notesDocumentFilter)
                        ndoc.saveCopy(f);
                    else if (lastFilter == textFileFilter)
                        ndoc.saveCopyAsText(f);
                }
                catch (IOException ex)
                {
                    // A failure is reported for this document and the loop goes on to the next.
                    Debug.error(this, "doExportButton", ex.toString());

                    ModalDialog.showMessageDialog(this,
                           i18n.getString("NotesBean.exportFailedMessage", ndoc.getSessionName()),
                           i18n.getString("NotesBean.exportFailedTitle"),
                           JOptionPane.ERROR_MESSAGE);
                }
                finally
                {
                    if (loadedTemporarily)
                        ndoc.unloadNotes();
                }
            }
        }
    }

    /**
     * Lets the user pick several notes files; only the directory is remembered, not the filter.
     */
    private void doImportButton()
    {
        CFileChooser ch = new CFileChooser(lastDirectory);
        ch.setMultiSelectionEnabled(true);
        ch.removeChoosableFileFilter(ch.getAcceptAllFileFilter());
        ch.addChoosableFileFilter(notesDocumentFilter);
        if (ch.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        lastDirectory = ch.getCurrentDirectory();
        importFiles(ch.getSelectedFiles());
    }

    /**
     * Copies notes files into the notes directory and adds them to the index: the files chosen
     * with the import button, or dropped on the program.
     *
     * @param files the notes files
     */
    void importFiles(File[] files)
    {
        for (int i = 0; i < files.length; i++)
        {
            File f = files[i];

            File fcopy = null;
            try
            {
                // The notes directory is created on the first import if it does not exist.
                File notesDir = module.getNotesDirectory();
                if (!notesDir.exists())
                    notesDir.mkdirs();

                // NotesModule.makeNotesFile picks the destination in the notes directory from the
                // original file name.
                fcopy = NotesModule.makeNotesFile(notesDir, f.getName());
                copyFile(f, fcopy);

                // Only the header is read before the document joins the index; the index's entry
                // event then adds a row if the name matches the search.
                NotesDocument ndoc = new NotesDocument(fcopy);
                ndoc.loadHeader();

                module.getNotesIndex().addDocument(ndoc);

                // Opens the list so the imported documents can be seen.
                if (!manageButton.isSelected())
                    verticalSplit.setDividerLocation(verticalSplit.getLastDividerLocation());
            }
            catch (IOException ex)
            {
                // A partial copy is removed so a failed import leaves no file in the notes
                // directory.
                if (fcopy != null && fcopy.exists())
                    fcopy.delete();

                Debug.error(this, "doImportButton", ex.toString());
                // When more files remain the user chooses whether to go on; a failure of the last
                // file is only reported.
                if ((i + 1) < files.length)
                {
                    int choice = ModalDialog.showConfirmDialog(this,
                            i18n.getString("NotesBean.importFailedQuestion", f.getName()),
                            i18n.getString("NotesBean.importFailedTitle"),
                            JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
                    if (choice != JOptionPane.OK_OPTION) {
                        return;
                    }
                }
                else {
                    ModalDialog.showMessageDialog(this,
                           i18n.getString("NotesBean.importFailedMessage", f.getName()),
                           i18n.getString("NotesBean.importFailedTitle"),
                           JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Edits made while the field lacks focus, such as the prompt being written, start no refilter.
     */
    private void doSearchField()
    {
        if (userEditingSearch) {
            searchFilterTimer.scheduleIn(SEARCH_FILTER_DELAY);
        }
    }

    /**
     * Without usesAquaSearchField an empty, unfocused field shows the localized prompt in light
     * grey, and focus clears it and restores the colour. On gain the text is cleared before
     * userEditingSearch is set; on loss the flag is cleared before the prompt is written, so
     * neither change starts a refilter.
     */
    private void doSearchFieldFocus(boolean focusGained)
    {
        if (focusGained)
        {
            if (!usesAquaSearchField && searchField.getText().
                    equals(i18n.getString("NotesBean.searchBackgroundPrompt")))
            {
                searchField.setText("");
                searchField.setForeground(searchFieldForeground);
            }
            userEditingSearch = true;
        }
        else
        {
            userEditingSearch = false;
            if (!usesAquaSearchField && searchField.getText().length() == 0)
            {
                searchField.setForeground(Color.LIGHT_GRAY);
                searchField.setText(i18n.getString("NotesBean.searchBackgroundPrompt"));
            }
        }
    }

    /**
     * Asks once, naming the document when there is one, then handles each selected document:
     * deletes its file and removes it from the index, which removes its row through the index
     * event. A failed delete asks whether to go on while documents remain, or is reported for the
     * last.
     */
    private void doDeleteButton()
    {
        NotesDocument[] docs = getSelectedDocuments();

        if (docs.length == 0) {
            return;
        }

        int choice;
        if (docs.length == 1)
        {
            NotesDocument ndoc = docs[0];
            choice = ModalDialog.showConfirmDialog(this,
                        i18n.getString("NotesBean.confirmDeleteQuestion", ndoc.getSessionName()),
                        i18n.getString("NotesBean.confirmDeleteTitle"),
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        }
        else
        {
            choice = ModalDialog.showConfirmDialog(this,
                    i18n.getString("NotesBean.confirmMultipleDeleteQuestion"),
                    i18n.getString("NotesBean.confirmMultipleDeleteTitle"),
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        }
        if (choice != JOptionPane.YES_OPTION) {
            return;
        }

        NotesIndex index = module.getNotesIndex();
        for (int i = 0; i < docs.length; i++)
        {
            NotesDocument ndoc = docs[i];

            // The only notes of the current session lose their file but stay in the index, emptied
            // and given the preferred author, so the current session keeps a notes document.
            if (module.isCurrentNotes(ndoc) && index.getDocuments(ndoc.getSessionID()).size() == 1)
            {
                ndoc.delete();
                ndoc.removeAllNotes();
                ndoc.setAuthor(module.getPreferredAuthor());
            }
            else if (!ndoc.delete())
            {
                if ((i + 1) < docs.length)
                {
                    choice = ModalDialog.showConfirmDialog(this,
                                i18n.getString("NotesBean.deleteFailedQuestion", ndoc.getSessionName()),
                                i18n.getString("NotesBean.deleteFailedTitle"),
                                JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
                    if (choice != JOptionPane.OK_OPTION) {
                        return;
                    }
                }
                else {
                    ModalDialog.showMessageDialog(this,
                          i18n.getString("NotesBean.deleteFailedMessage", ndoc.getSessionName()),
                          i18n.getString("NotesBean.deleteFailedTitle"),
                          JOptionPane.ERROR_MESSAGE);
                }
            }
            else
            {
                module.getNotesIndex().removeDocument(ndoc);
            }
        }
    }

    /**
     * The buttons follow every event, including those during a drag; the editor is repopulated
     * only once the selection stops adjusting.
     */
    private void doDocumentList(ListSelectionEvent e)
    {
        enableButtons();
        if (!e.getValueIsAdjusting()) {
            listSelectionTimer.scheduleIn(LIST_SELECTION_DELAY);
        }
    }

    /**
     * The stored location becomes the last location, not the current one, so the list stays closed
     * until the manage button opens it there.
     */
    public void loadPreferences(String prefix, Preferences preferences)
    {
        int pos = preferences.getIntegerSetting(prefix + DIVIDER_POSITION_PREF, DEFAULT_DIVIDER_POSITION);
        verticalSplit.setLastDividerLocation(pos);
    }

    /**
     * While closed, the last open location is saved instead; values below MINIMUM_DIVIDER_POSITION
     * are not stored. Closed at 1 with a last location of 120 saves 120; a last location of 30
     * saves nothing.
     */
    public void savePreferences(String prefix, Preferences preferences)
    {
        int pos = verticalSplit.getDividerLocation();
        if (pos <= CLOSED_DIVIDER_POSITION)
            pos = verticalSplit.getLastDividerLocation();
        if (pos >= MINIMUM_DIVIDER_POSITION)
            preferences.setSetting(prefix + DIVIDER_POSITION_PREF, pos);
    }

    // ------------------------------------------------------------
    // nested classes
    // ------------------------------------------------------------

    private static class NotesDocumentFilter extends FileFilter
    {
        private final NotesBean bean;

        private NotesDocumentFilter(NotesBean bean) {
            this.bean = bean;
        }

        public String getDescription()
        {
            return bean.i18n.getString("NotesBean.notesDocumentFilter");
        }

        /**
         * Traversable directories are shown so the user can move through folders. Otherwise the
         * text from the last dot must equal ".eln" in any case: "a.b.ELN" is accepted, "notes"
         * with no dot is rejected.
         */
        public boolean accept(File file)
        {
            if (Platform.isTraversableDirectory(file)) {
                return true;
            }

            String filename = file.getName();
            int pos = filename.lastIndexOf('.');
            if (pos == -1) {
                return false;
            }

            String ext = filename.substring(pos);
            return ext.equalsIgnoreCase(".eln");
        }
    }

    private static class TextFileFilter extends FileFilter
    {
        private final NotesBean bean;

        private TextFileFilter(NotesBean bean) {
            this.bean = bean;
        }

        public String getDescription()
        {
            return bean.i18n.getString("NotesBean.textFileFilter");
        }

        /**
         * Same rule as NotesDocumentFilter, for ".txt".
         */
        public boolean accept(File file)
        {
            if (Platform.isTraversableDirectory(file)) {
                return true;
            }

            String filename = file.getName();
            int pos = filename.lastIndexOf('.');
            if (pos == -1) {
                return false;
            }

            String ext = filename.substring(pos);
            return ext.equalsIgnoreCase(".txt");
        }
    }

    private static class DirectoryFilter extends FileFilter
    {
        private final NotesBean bean;

        private DirectoryFilter(NotesBean bean) {
            this.bean = bean;
        }

        public String getDescription()
        {
            return bean.i18n.getString("NotesBean.directoryFilter");
        }

        /**
         * Accepts directories only; plain files are never shown.
         */
        public boolean accept(File file)
        {
            return file.isDirectory();
        }
    }

    /**
     * Both columns hand the whole NotesDocument to DocumentRenderer, which picks the text per
     * column. Rows come from bean.documents; init runs lazily from getRowCount until the module is
     * visible and its index exists.
     */
    static class DocumentListModel extends AbstractTableModel
    {
        private static final int DATE_COLUMN = 0;
        private static final int NAME_COLUMN = 1;

        private boolean inited;
        private Comparator dateComparator;
        private final NotesBean bean;

        private DocumentListModel(NotesBean bean)
        {
            this.bean = bean;
            inited = false;

            // Compares the second date to the first, so later sessions sort first.
            dateComparator = new Comparator()
            {
                public int compare(Object o1, Object o2)
                {
                    return ((NotesDocument)o2).getSessionDate().compareTo(
                            ((NotesDocument)o1).getSessionDate());
                }
            };
        }

        /**
         * Tries init on each call until it succeeds; until then the table has no rows.
         */
        public int getRowCount()
        {
            if (!inited) {
                init();
            }

            return bean.documents != null ? bean.documents.size() : 0;
        }

        public int getColumnCount()
        {
            return 2;
        }

        public String getColumnName(int column)
        {
            switch (column)
            {
                case 0:
                    return bean.i18n.getString("NotesBean.dateColumn");
                case 1:
                    return bean.i18n.getString("NotesBean.sessionColumn");
                default:
                    return null;
            }
        }

        /**
         * Every column reports NotesDocument so the renderer registered for that class draws both.
         */
        public Class getColumnClass(int column)
        {
            return NotesDocument.class;
        }

        /**
         * The same document is returned for both columns.
         */
        public Object getValueAt(int row, int column)
        {
            return (NotesDocument)bean.documents.get(row);
        }

        /**
         * inited is set only once the module is visible and the index exists, so early calls
         * return and a later getRowCount tries again. It then loads the filtered rows, selects the
         * current notes and listens to the index; inited keeps this from running twice.
         */
        private synchronized void init()
        {
            if (bean.module == null || !bean.module.isModuleVisible())
                return; // wait for module to be setup

            NotesIndex index = bean.module.getNotesIndex();

            if (index == null)
                return; // wait for index to be set up

            inited = true;

            bean.documents = getIndexDocuments();

            NotesDocument[] curDocs = bean.module.getCurrentNotes();
            if (curDocs != null) {
                bean.setSelectedDocuments(curDocs);
                bean.notesEditor.requestFocusInDocument();
            }

            index.addPropertyChangeListener(new PropertyChangeListener()
                {
                    public void propertyChange(PropertyChangeEvent e)
                    {
                        // An entry event carries an added document as its new value and a
                        // removed one as its old value.
                        if (NotesIndex.ENTRY_PROPERTY.equals(e.getPropertyName()))
                        {
                            if (e.getNewValue() instanceof NotesDocument)
                                documentAdded((NotesDocument)e.getNewValue());
                            else if (e.getOldValue() instanceof NotesDocument)
                                documentRemoved((NotesDocument)e.getOldValue());
                        }
                    }
                });
        }

        /**
         * Looks the document up with indexOf; a document not in the rows, such as one filtered
         * out, is ignored.
         */
        final void documentRemoved(NotesDocument document)
        {
            synchronized (bean.documents)
            {
                int row = bean.documents.indexOf(document);
                if (row != -1)
                {
                    bean.documents.remove(row);
                    fireTableRowsDeleted(row, row);
                }
            }
        }

        /**
         * Ignored unless the session name contains the search string, case ignored; an empty
         * search matches every name. The row goes before the first older document, keeping newest
         * first: dates 10, 8, 5 with 7 added put it at row 2, and 3 is appended at row 3. An equal
         * date goes after the existing ones.
         */
        final void documentAdded(NotesDocument document)
        {
            String srch = bean.getSearchString().toLowerCase();
            String name = document.getSessionName().toLowerCase();

            if (name.indexOf(srch) == -1) {
                return;
            }

            int row = -1;
            synchronized(bean.documents)
            {
                // insert in date order
                Date date = document.getSessionDate();
                for (int i = 0; i < bean.documents.size(); i++)
                {
                    NotesDocument ndoc = (NotesDocument)bean.documents.get(i);
                    if (ndoc.getSessionDate().compareTo(date) < 0)
                    {
                        bean.documents.add(i, document);
                        row = i;
                        break;
                    }
                }

                if (row == -1)
                {
                    bean.documents.add(document);
                    row = bean.documents.size() - 1;
                }

            }
            fireTableRowsInserted(row, row);
        }

        /**
         * The index's name search for the current search string, sorted in place newest first.
         */
        private List getIndexDocuments()
        {
            NotesIndex index = bean.module.getNotesIndex();
            List list = index.findDocumentsByName(bean.getSearchString());
            Collections.sort(list, dateComparator);
            return list;
        }

        /**
         * Replaces the whole row list and fires a full data change, on which JTable drops the
         * current selection.
         */
        public void filterDocuments()
        {
            bean.documents = getIndexDocuments();
            fireTableDataChanged();
        }
    }

    private static class DocumentRenderer extends DefaultTableCellRenderer
    {
        private DateFormat dateFormat;
        private Calendar calendar;
        private Font boldFont;
        private final NotesBean bean;

        private DocumentRenderer(NotesBean bean)
        {
            this.bean = bean;
            dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
            calendar = Calendar.getInstance();
            boldFont = null;
        }

        /**
         * The column is read through its model index, so a moved column keeps its content. The
         * super call resets the font to the table's each time, so the bold font set below does not
         * carry over to the next cell.
         */
        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean selected, boolean focused,
                int row, int column)
        {
            super.getTableCellRendererComponent(table, value, selected, focused, row, column);

            NotesDocument ndoc = (NotesDocument)value;
            switch(table.convertColumnIndexToModel(column))
            {
                case DocumentListModel.DATE_COLUMN:
                    Calendar now = Calendar.getInstance();
                    // Days of the year are compared only within the current year. On 1 January a
                    // session of 31 December shows its full date, since the years differ.
                    int today = now.get(Calendar.DAY_OF_YEAR);
                    Date date = ndoc.getSessionDate();
                    calendar.setTime(date);
                    int day = calendar.get(Calendar.DAY_OF_YEAR);
                    // "today" and "yesterday" only apply within the current year
                    boolean sameYear = calendar.get(Calendar.YEAR) == now.get(Calendar.YEAR);
                    if (sameYear && day == today) {
                        setText(bean.i18n.getString("NotesBean.today"));
                    }
                    else if (sameYear && day == today - 1) {
                        setText(bean.i18n.getString("NotesBean.yesterday"));
                    }
                    else {
                        setText(dateFormat.format(date));
                    }
                    break;
                case DocumentListModel.NAME_COLUMN:
                    NotesIndex index = bean.module.getNotesIndex();
                    // The author is appended only when the session has several notes documents, so
                    // that rows with the same name can be told apart. The module drops its index
                    // as the program closes, while the list may still be painted.
                    if (index != null && index.getDocuments(ndoc.getSessionID()).size() > 1) {
                        setText(ndoc.getSessionName() + " (" + ndoc.getAuthor() + ")");
                    }
                    else {
                        setText(ndoc.getSessionName());
                    }
                    break;
            }

            // The module's current notes are drawn in bold in both columns.
            if (bean.module.isCurrentNotes(ndoc)) {
                setFont(getBoldFont());
            }

            return this;
        }

        /**
         * Derived once from the first font the renderer holds when asked, which is the table's
         * font set by the super call, and cached from then on.
         */
        private Font getBoldFont()
        {
            if (boldFont == null)
            {
                Font f = getFont();
                boldFont = f.deriveFont(Font.BOLD, f.getSize());
            }
            return boldFont;
        }
    }

    private static class ExportAccessory extends JPanel
    {
        private JCheckBox accept;
        private final NotesBean bean;

        /**
         * One column: the apply-to-all check box, 6 pixels of gap, then its explanation.
         */
        public ExportAccessory(NotesBean bean)
        {
            super(new GridBagLayout());
            this.bean = bean;
            setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 1, 1, 1, Color.lightGray),
                BorderFactory.createEmptyBorder(10, 10, 10, 10)));

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets.bottom = 6;

            accept = new JCheckBox(bean.i18n.getString("NotesBean.applyToAllBox"));
            add(accept, gbc);

            gbc.insets.bottom = 0;

            MultilineLabel l = new MultilineLabel(bean.i18n.getString("NotesBean.applyToAllExplanation"));
            add(l, gbc);
        }

        /**
         * Read by doExportButton after the dialog closes.
         */
        public boolean isAcceptingDefaults()
        {
            return accept.isSelected();
        }
    }

    private static class FullSizeViewport extends JViewport
    {
        private final NotesBean bean;

        private FullSizeViewport(NotesBean bean){
            this.bean = bean;
        }

        /**
         * Raises the view's height to the viewport's when the view is shorter, keeping its width:
         * a 300 by 80 view in a 300 by 200 viewport becomes 300 by 200.
         */
        public void setViewSize(Dimension newSize)
        {
            Dimension s = getSize();
            if (newSize != null && newSize.height < s.height)
                newSize = new Dimension(newSize.width, s.height);
            super.setViewSize(newSize);
        }
    }

    /**
     * Checks the ending case-insensitively and, when it is missing, appends the extension to the
     * name in the same parent directory.
     */
    private static File terminateFilename(File file, String ext)
    {
        String name = file.getName();
        if (!name.toLowerCase().endsWith(ext.toLowerCase()))
            return new File(file.getParentFile(), name + ext);
        return file;
    }

    /**
     * Copies in 4096-byte chunks until read returns -1; both streams are closed in the finally
     * block and exceptions from close are ignored.
     */
    private static void copyFile(File file, File newFile)
            throws IOException
    {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;

        try
        {
            in = new BufferedInputStream(new FileInputStream(file));
            out = new BufferedOutputStream(new FileOutputStream(newFile));

            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        finally
        {
            if (in != null) try { in.close(); } catch (IOException ex) { }
            if (out != null) try { out.close(); } catch (IOException ex) { }
        }
    }
}

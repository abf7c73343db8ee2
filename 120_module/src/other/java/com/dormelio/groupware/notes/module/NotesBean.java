/*
 * Provides a Swing panel that lists a module's notes documents, filters them by a search string
 * and edits the selected ones, with buttons to import, export and delete them. Documents come from
 * the module's NotesIndex into the shared documents list, sorted newest first, and
 * DocumentListModel exposes that list to the table. It keeps the list in step with the index
 * through a property-change listener. A change of table selection fires a delayed timer that saves
 * and unloads the editor's old document and then loads the new selection. Typing in the search box
 * fires a second delayed timer that rebuilds the list. The split-pane divider, the manage toggle
 * and the search field's visibility are kept in step, and the divider position is restored and
 * stored through loadPreferences and savePreferences.
 */
package com.dormelio.groupware.notes.module;

import com.dormelio.compatibility.CFileChooser;
import com.dormelio.compatibility.Compatibility;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.gui.swing.CTable;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.gui.RollOverBehavior;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Preferences;
import com.dormelio.util.Swing;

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
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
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

/**
 * Registered as a window listener only while attached to a window, and its documents field is the
 * single list that the table model, the selection helpers and the editor loading all index by row.
 */
public class NotesBean extends ApplicationBean
{
   // Class types:

   private class DocumentRenderer extends DefaultTableCellRenderer
   {
      /**
       * Long-style date used for sessions older than yesterday.
       */
      private DateFormat dateFormat;
      /**
       * Reused for every cell to split the session date into day of year and year, so rendering
       * does not allocate a calendar per row.
       */
      private Calendar calendar;
      /**
       * Built lazily from the renderer's current font the first time a current-session row is
       * drawn.
       */
      private Font boldFont;

      private DocumentRenderer()
      {
         dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
         calendar = Calendar.getInstance();
         boldFont = null;
      }

      /**
       * Each cell receives the whole NotesDocument, because getValueAt ignores the column, and the
       * column number picks which text is shown.
       */
      public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focused, int row, int column)
      {
         // The superclass call sets colours, border and font for this cell, so the bold font set
         // below applies only to the row being rendered.
         super.getTableCellRendererComponent(table, value, selected, focused, row, column);
         NotesDocument ndoc = (NotesDocument) value;
         switch (column)
         {
            case DocumentListModel.DATE_COLUMN:
               // Use the "Today" and "Yesterday" lingo if possible.
               Calendar now = Calendar.getInstance();
               int today = now.get(Calendar.DAY_OF_YEAR);
               int thisYear = now.get(Calendar.YEAR);
               Date date = ndoc.getSessionDate();
               calendar.setTime(date);
               int day = calendar.get(Calendar.DAY_OF_YEAR);
               int year = calendar.get(Calendar.YEAR);
               // now is moved back one day so the next check compares against yesterday, and
               // Calendar.add handles year boundaries: on January 1 it becomes December 31 of the
               // previous year, and both day and year still match a session dated then.
               now.add(Calendar.DAY_OF_YEAR, -1);
               if (day == today && year == thisYear)
               {
                  setText(i18n.getString("NotesBean.today"));
               }
               else if (day == now.get(Calendar.DAY_OF_YEAR) && year == now.get(Calendar.YEAR))
               {
                  setText(i18n.getString("NotesBean.yesterday"));
               }
               else
               {
                  setText(dateFormat.format(date));
               }
               break;

            case DocumentListModel.NAME_COLUMN:
               // Show the session name and also the document author if
               // multiple documents exist for this session.
               NotesIndex index = module.getNotesIndex();
               // Counts every document the index holds for this session, not just the filtered
               // rows, so a session with two authors shows as "Review (author)" even if only one
               // row matches the search.
               if (index.getDocuments(ndoc.getSessionID()).size() > 1)
               {
                  setText(ndoc.getSessionName() + " (" + ndoc.getAuthor() + ")");
               }
               else
               {
                  setText(ndoc.getSessionName());
               }
               break;

         }

         // Show the current session in bold font.
         if (module.isCurrentNotes(ndoc))
         {
            setFont(getBoldFont());
         }

         return this;
      }

      private Font getBoldFont()
      {
         if (boldFont == null)
         {
            Font f = getFont();
            boldFont = new Font(f.getName(), Font.BOLD, f.getSize());
         }
         return boldFont;
      }
   }

   /**
    * Table model over the bean's documents list, which it fills on first use and then updates row
    * by row as the index reports changes.
    */
   class DocumentListModel extends AbstractTableModel
   {
      private static final int DATE_COLUMN = 0;
      private static final int NAME_COLUMN = 1;

      /**
       * Stays false until init finds a visible module with an index, so init runs again on each
       * getRowCount until those conditions hold.
       */
      private boolean inited;
      /**
       * Orders by session date descending, comparing the second date with the first, so the newest
       * session becomes row 0.
       */
      private Comparator dateComparator;

      private DocumentListModel()
      {
         inited = false;
         dateComparator = new Comparator()
         {
            public int compare(Object oo1, Object oo2)
            {
               NotesDocument doc1 = (NotesDocument) oo1;
               NotesDocument doc2 = (NotesDocument) oo2;
               Date sessDate1 = doc1.getSessionDate();
               Date sessDate2 = doc2.getSessionDate();
               return sessDate2.compareTo(sessDate1);
            }
         };
      }

      /**
       * The first row count the table asks for triggers the lazy load, so the list is not built
       * until the table is shown and the module is visible.
       */
      public int getRowCount()
      {
         if (!inited)
         {
            init();
         }
         // Reports zero rows while documents is still null because init has not yet succeeded.
         return documents != null ? documents.size() : 0;
      }

      public int getColumnCount()
      {
         return 2; // DATE_COLUMN, NAME_COLUMN
      }

      public String getColumnName(int column)
      {
         switch (column)
         {
            case DATE_COLUMN:
               return i18n.getString("NotesBean.dateColumn");

            case NAME_COLUMN:
               return i18n.getString("NotesBean.sessionColumn");

            default:
               return null;
         }
      }

      public Class getColumnClass(int column)
      {
         return NotesDocument.class;
      }

      /**
       * Every column returns the same document object, and DocumentRenderer turns it into the date
       * or name text.
       */
      public Object getValueAt(int row, int column)
      {
         return documents.get(row);
      }

      /**
       * Bails out without setting inited when the module is hidden or has no index, leaving the
       * next getRowCount to retry.
       */
      private synchronized void init()
      {
         if (module == null || !module.isVisible())
         {
            return;
         }

         NotesIndex index = module.getNotesIndex();
         if (index == null)
         {
            return;
         }

         // Set before the listener is added, so the listener is registered once even though
         // getRowCount calls init repeatedly until it succeeds.
         inited = true;

         // Initialize the list of documents.
         documents = getIndexDocuments();
         NotesDocument[] curDocs = module.getCurrentNotes();
         if (curDocs != null)
         {
            // Selecting the current notes here fires the selection listener, which in turn loads
            // them into the editor after the selection delay.
            setSelectedDocuments(curDocs);
            notesEditor.requestFocusInDocument();
         }

         // Listen for changes to the notes index so we can keep the document
         // list refreshed.
         index.addPropertyChangeListener(new PropertyChangeListener()
         {
            public void propertyChange(PropertyChangeEvent e)
            {
               // The index sends its changes as a two-element array holding the document and then
               // an action string, which is matched against the index's constants.
               Object[] args = (Object[]) e.getNewValue();
               NotesDocument document = (NotesDocument) args[0];
               String action = (String) args[1];
               if (action.equals(NotesIndex.DOCUMENT_ADDED))
               {
                  documentAdded(document);
               }
               else if (action.equals(NotesIndex.DOCUMENT_REMOVED))
               {
                  documentRemoved(document);
               }
            }
         });
      }

      final void documentRemoved(NotesDocument document)
      {
         synchronized (documents)
         {
            // Looks the document up by indexOf rather than by row, since the row depends on the
            // current filter and sort; a document not shown in the filtered list is ignored.
            int row = documents.indexOf(document);
            if (row != -1)
            {
               documents.remove(row);
               fireTableRowsDeleted(row, row);
            }
         }
      }

      final void documentAdded(NotesDocument document)
      {
         // New documents whose session name does not contain the search string, compared
         // case-insensitively, are left out so the list stays consistent with the current filter.
         String srch = getSearchString().toLowerCase();
         String name = document.getSessionName().toLowerCase();
         if (name.indexOf(srch) == -1)
         {
            return;
         }

         int row = -1;
         synchronized (documents)
         {
            Date date = document.getSessionDate();

            // Find the spot where a document with this date should be added.
            for (int i = 0; i < documents.size(); i++)
            {
               NotesDocument ndoc = (NotesDocument) documents.get(i);
               if (ndoc.getSessionDate().compareTo(date) < 0)
               {
                  documents.add(i, document);
                  row = i;
                  break;
               }
            }
            if (row == -1)
            {
               documents.add(document);
               row = documents.size() - 1;
            }
         }
         // Fired outside the lock with the row found inside it, so the table inserts exactly the
         // row just added.
         fireTableRowsInserted(row, row);
      }

      private List getIndexDocuments()
      {
         NotesIndex index = module.getNotesIndex();
         // The index does the name match, and the result is sorted in place, so the returned list
         // is the one later mutated by documentAdded and documentRemoved.
         List list = index.findDocumentsByName(getSearchString());
         Collections.sort(list, dateComparator);
         return list;
      }

      /**
       * Replaces the whole list for a new search string, and fireTableDataChanged makes the table
       * drop its rows and selection and reread everything.
       */
      public void filterDocuments() {
         documents = getIndexDocuments();
         fireTableDataChanged();
      }

   }

   /**
    * Appended to the prefix passed to loadPreferences and savePreferences to form the preference
    * key.
    */
   private static final String DIVIDER_POSITION_PREF = ".dividerPosition";
   private static final int DEFAULT_DIVIDER_POSITION = 150;
   /**
    * A divider at or below this position counts as closed, which hides the search field and
    * unselects the manage button.
    */
   private static final int CLOSED_DIVIDER_POSITION = 1;
   /**
    * Smallest height kept for the editor and the smallest divider position worth storing as a
    * preference.
    */
   private static final int MINIMUM_DIVIDER_POSITION = 50;

   private static final Dimension BUTTON_SIZE = new Dimension(28, 28);
   /**
    * Wait after the last edit to the search field before the list is filtered again.
    */
   private static final long SEARCH_FILTER_DELAY = 150; // ms
   /**
    * Wait after the selection settles before populateEditor saves the old document and loads the
    * new one.
    */
   private static final long LIST_SELECTION_DELAY = 400; // ms

   /**
    * Key used both in the input map and the action map so the notes accelerator reaches the hide
    * action.
    */
   private static final String hideWindowAction = "hide-notes-window";

   // Fields:

   NotesModule module;
   private I18n i18n;

   private JToggleButton manageButton;
   private JButton exportButton;
   private JButton importButton;
   private JTextField searchField;
   private Color searchFieldForeground;
   private JButton deleteButton;
   private JSplitPane verticalSplit;

   private DocumentListModel documentListModel;
   private CTable documentList;
   NotesEditor notesEditor;
   private List documents;

   /**
    * Remembered between import and export dialogs so each chooser opens in the directory used
    * last.
    */
   private File lastDirectory = null;
   /**
    * True only while the search field has focus, so text set by code, such as the prompt, does not
    * start a filter.
    */
   private boolean userEditingSearch = false;

   private NotesDocumentFilter notesDocumentFilter = new NotesDocumentFilter();
   private TextFileFilter textFileFilter = new TextFileFilter();
   private DirectoryFilter directoryFilter = new DirectoryFilter();
   /**
    * Remembers the filter chosen in the last export dialog; it also decides the extension and the
    * save format for later exports.
    */
   private FileFilter lastFilter = notesDocumentFilter;

   /**
    * Unticks the module's show-notes item when the enclosing window is closed, so the item
    * reflects that the notes are no longer shown.
    */
   private WindowListener windowListener = new WindowAdapter() {
      public void windowClosing(WindowEvent e)
      {
         if (module.showNotesItem != null)
         {
            module.showNotesItem.setSelected(false);
         }
      }
   };

   /**
    * Filters the list on timer expiry and, if the list is collapsed, reopens it at its last
    * divider position so the results and the search box are visible.
    */
   private LightweightTimer searchFilterTimer = new LightweightTimer((byte) 2, new Runnable() {
      public void run() {
         documentListModel.filterDocuments();

         // Open the document list if the manage button is off, which also
         // keeps the search box visible.
         if (!manageButton.isSelected()) {
            verticalSplit.setDividerLocation(verticalSplit.getLastDividerLocation());
         }
      }
   });

   /**
    * Defers editor loading until the selection has been stable for the selection delay.
    */
   private LightweightTimer listSelectionTimer = new LightweightTimer((byte) 2, new Runnable() {
      public void run() {
         populateEditor();
      }
   });

   public NotesBean(NotesModule module, I18n i18n)
   {
      this.module = module;
      this.i18n = i18n;

      // Binds the same accelerator that shows the notes to hiding this panel while its window has
      // focus, so the key toggles the notes.
      getInputMap(WHEN_IN_FOCUSED_WINDOW).put(module.showNotesAccelerator, hideWindowAction);
      getActionMap().put(hideWindowAction, new AbstractAction(hideWindowAction) {
         public void actionPerformed(ActionEvent e) {
            setVisible(false);
         }
      });

      setLayout(new BorderLayout());

      JPanel toolBar = new JPanel(new GridBagLayout());
      toolBar.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
      add(toolBar, BorderLayout.NORTH);
      {
         GridBagConstraints gbc = new GridBagConstraints();
         gbc.gridy = 0;

         manageButton = new JToggleButton(i18n.getIcon("NotesBean.manageIcon24"));
         manageButton.setToolTipText(i18n.getString("NotesBean.manageButtonTip"));
         manageButton.setPreferredSize(BUTTON_SIZE);
         RollOverBehavior.install(manageButton);
         manageButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               doManageButton();
            }
         });
         toolBar.add(manageButton, gbc);

         exportButton = new JButton(i18n.getIcon("NotesBean.exportIcon24"));
         exportButton.setToolTipText(i18n.getString("NotesBean.exportButtonTip"));
         exportButton.setPreferredSize(BUTTON_SIZE);
         RollOverBehavior.install(exportButton);
         exportButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               doExportButton();
            }
         });
         toolBar.add(exportButton, gbc);

         importButton = new JButton(i18n.getIcon("NotesBean.importIcon24"));
         importButton.setToolTipText(i18n.getString("NotesBean.importButtonTip"));
         importButton.setPreferredSize(BUTTON_SIZE);
         RollOverBehavior.install(importButton);
         importButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               doImportButton();
            }
         });
         toolBar.add(importButton, gbc);

         // The glue takes all spare width, pushing the search field and delete button to the right
         // edge; the constraints are reset so later components keep their preferred size.
         gbc.weightx = 100;
         gbc.fill = GridBagConstraints.HORIZONTAL;
         toolBar.add(Box.createHorizontalGlue(), gbc);
         gbc.weightx = 0;
         gbc.fill = GridBagConstraints.NONE;

         searchField = new JTextField(8);
         searchField.setToolTipText(i18n.getString("NotesBean.searchFieldTip"));
         // Remembered so the normal text colour can be restored after the grey prompt is cleared.
         searchFieldForeground = searchField.getForeground();
         searchField.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
               doSearchFieldFocus(true);
            }

            public void focusLost(FocusEvent e) {
               doSearchFieldFocus(false);
            }
         });
         // Every kind of document change goes to doSearchField, which ignores changes made while
         // the field is not being edited.
         searchField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
               doSearchField();
            }

            public void removeUpdate(DocumentEvent e) {
               doSearchField();
            }

            public void changedUpdate(DocumentEvent e) {
               doSearchField();
            }
         });
         toolBar.add(searchField, gbc);

         toolBar.add(Box.createHorizontalStrut(4), gbc);

         deleteButton = new JButton(i18n.getIcon("NotesBean.deleteIcon24"));
         deleteButton.setToolTipText(i18n.getString("NotesBean.deleteButtonTip"));
         deleteButton.setPreferredSize(BUTTON_SIZE);
         RollOverBehavior.install(deleteButton);
         deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               doDeleteButton();
            }
         });
         toolBar.add(deleteButton, gbc);
      }

      // Overriding updateUI keeps NotesSplitPaneUI installed even when the look and feel is
      // changed and updateUI is called again.
      verticalSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true) {
         public void updateUI()
         {
            setUI(new NotesSplitPaneUI());
         }
      };
      verticalSplit.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      // Every divider move, by the user or by code, goes through doVerticalSplit to keep the
      // manage button and search field in step.
      verticalSplit.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new PropertyChangeListener() {
         public void propertyChange(PropertyChangeEvent e) {
            doVerticalSplit();
         }
      });
      add(verticalSplit, BorderLayout.CENTER);
      {
         documentListModel = new DocumentListModel();
         documentList = new CTable(documentListModel);
         documentList.setDefaultRenderer(NotesDocument.class, new DocumentRenderer());
         documentList.setPreferredScrollableViewportSize(new Dimension(300, 150));
         // Each selection change, including intermediate adjusting events, updates the buttons in
         // doDocumentList, but only settled changes schedule an editor reload.
         documentList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
               doDocumentList(e);
            }
         });
         JScrollPane documentListScroller = new JScrollPane(documentList,
            JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
         switch (Platform.getOS())
         {
            case 202:
               documentListScroller.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Color.LIGHT_GRAY));
               break;

            case 211:
               // Do nothing.
               break;

            default:
               // Strip off the left/right edges of the border.
               Border brdr = documentListScroller.getBorder();
               Insets ins = brdr.getBorderInsets(documentListScroller);
               documentListScroller.setBorder(BorderFactory.createCompoundBorder(
                  BorderFactory.createEmptyBorder(0, -ins.left, 0, -ins.right),
                  brdr));
               break;

         }
         // Lets the list shrink down to the closed divider position of one pixel.
         documentListScroller.setMinimumSize(new Dimension(0, CLOSED_DIVIDER_POSITION));
         verticalSplit.setTopComponent(documentListScroller);

         // Gives the editor the module's session time only while it shows the current notes; any
         // other document, or no document, gets Long.MIN_VALUE.
         NotesEditor.TimeProvider timeProv = new NotesEditor.TimeProvider() {
            public long getTime()
            {
               NotesDocument ndoc = notesEditor.getDocument();
               if (ndoc != null && module.isCurrentNotes(ndoc))
               {
                  return module.getSessionTime();
               }
               else
               {
                  return Long.MIN_VALUE;
               }
            }
         };
         // Both cursors put their hot spot at point 8,8 of their image.
         Cursor handCurs = makeCursor(i18n.getIcon("NotesBean.handCursor").getImage(), new Point(8, 8), "handCursor");
         Cursor grabCur = makeCursor(i18n.getIcon("NotesBean.grabCursor").getImage(), new Point(8, 8), "grabCursor");
         notesEditor = new NotesEditor(timeProv, handCurs, grabCur);
         notesEditor.setPreferredScrollableViewportSize(new Dimension(300, 150));
         JScrollPane notesEditorScroller = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
         // A viewport that stretches the editor to at least the visible height.
         notesEditorScroller.setViewport(new FullSizeViewport());
         notesEditorScroller.setViewportView(notesEditor);
         switch (Platform.getOS())
         {
            case 202:
               notesEditorScroller.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Color.LIGHT_GRAY));
               break;

            case 211:
               // Do nothing.
               break;

            default:
               // Strip off the left/right edges of the border.
               Border brdr = notesEditorScroller.getBorder();
               Insets ins = brdr.getBorderInsets(notesEditorScroller);
               notesEditorScroller.setBorder(BorderFactory.createCompoundBorder(
                  BorderFactory.createEmptyBorder(0, -ins.left, 0, -ins.right),
                  brdr));
               break;

         }
         // Keeps at least the minimum height of the editor visible when the divider is dragged
         // down.
         notesEditorScroller.setMinimumSize(new Dimension(0, MINIMUM_DIVIDER_POSITION));
         verticalSplit.setBottomComponent(notesEditorScroller);
      }

      JPanel statusBar = new JPanel();
      statusBar.setPreferredSize(new Dimension(14, 14));
      add(statusBar, BorderLayout.SOUTH);

      // With no selection yet, export and delete start disabled.
      enableButtons();
      // Installs the grey prompt text, since the field starts empty and unfocused.
      doSearchFieldFocus(false);

      // Start with the document list closed and the search field hidden.
      verticalSplit.setDividerLocation(CLOSED_DIVIDER_POSITION);
      searchField.setVisible(false);
   }

   // Listen to the enclosing window while attached to it.
   public void addNotify()
   {
      super.addNotify();
      Window w = SwingUtilities.getWindowAncestor(this);
      if (w != null)
      {
         w.addWindowListener(windowListener);
      }
   }

   /**
    * The window listener is removed before super.removeNotify, while the bean is still attached to
    * the window it was added to in addNotify.
    */
   public void removeNotify()
   {
      Window w = SwingUtilities.getWindowAncestor(this);
      if (w != null)
      {
         w.removeWindowListener(windowListener);
      }
      super.removeNotify();
   }

   /**
    * Fits the image onto a transparent canvas of the platform's preferred cursor size, drawn at
    * 0,0 without scaling, so the hot spot keeps its meaning: a 16x16 image with a preferred size
    * of 32x32 ends up in the top-left quarter, and a larger image is cropped.
    */
   private static Cursor makeCursor(Image image, Point hotSpot, String name)
   {
      Dimension s = Compatibility.getBestCursorSize(16, 16);

      int w = image.getWidth(null);
      int h = image.getHeight(null);
      if (w != s.width || h != s.height)
      {
         BufferedImage bim = new BufferedImage(s.width, s.height, BufferedImage.TYPE_INT_ARGB);
         Graphics g = bim.getGraphics();
         // If no graphics context is available, the image is used at its own size.
         if (g != null)
         {
            g.drawImage(image, 0, 0, null); // no scaling
            g.dispose();
            image = bim;
         }
      }

      return Compatibility.createCustomCursor(image, hotSpot, name);
   }

   private void enableButtons()
   {
      int[] rows = documentList.getSelectedRows();
      // Export and delete both require at least one selected row.
      exportButton.setEnabled(rows.length >= 1);
      deleteButton.setEnabled(rows.length >= 1);
   }

   // Called when the current notes change so the bean can update itself.
   void currentNotesChanged()
   {
      // Repaints so the bold font moves to the new current session at once, before the selection
      // is updated later on the event thread.
      documentList.repaint();

      // Get to EDT before trying to communicate with the module or set the
      // document's selection.
      Swing.invokeLater(new Runnable()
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
    * Matches by object identity, so an equal but distinct document object does not count as
    * selected.
    */
   boolean areSelectedNotes(NotesDocument document)
   {
      NotesDocument[] selectedDocs = getSelectedDocuments();
      for (int i = 0; i < selectedDocs.length; i++)
      {
         if (selectedDocs[i] == document)
         {
            return true;
         }
      }
      return false;
   }

   private void populateEditor()
   {
      // Stopped first so the time monitor does not run against a document that is being saved or
      // swapped.
      notesEditor.stopTimeMonitor();

      // Save the old document.
      NotesDocument ndoc = notesEditor.getDocument();
      if (ndoc != null)
      {
         boolean saved = true;
         // Save the document if it's been modified.  If the document is new and
         // empty, we don't bother to write the file.
         if (ndoc.isModified() && !(ndoc.isEmpty() && ndoc.isNew()))
         {
            try
            {
               ndoc.save();
            }
            catch (IOException ex)
            {
               Debug.error(this, "populateEditor", ex.toString());
               // Keep the edited notes in memory so they can be saved on a later switch.
               saved = false;
               ModalDialog.showMessageDialog(this,
                  ex.getLocalizedMessage(),
                  ndoc.getSessionName(),
                  JOptionPane.ERROR_MESSAGE);
            }
         }
         // A document that failed to save keeps its loaded notes and modified state, so the next
         // switch tries to save it again.
         if (saved)
         {
            ndoc.unloadNotes();
         }
      }

      // See if multiple documents with a common session are selected.
      String sessID = null;
      Date sessDate = null;
      String sessName = null;
      NotesDocument[] docs = getSelectedDocuments();
      for (int i = 0; i < docs.length; i++)
      {
         NotesDocument doc = docs[i];
         String sid = doc.getSessionID();
         // The first selected document fixes the session; any selected document from another
         // session clears docs, so the editor gets no document.
         if (sessID != null)
         {
            if (!sid.equals(sessID))
            {
               // No editing allowed.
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

      // The preferred author is given to the editor and, for several documents of one session,
      // owns the compound document built from them.
      String auth = module.getPreferredAuthor();
      notesEditor.setAuthor(auth);

      // See if a single document or compound document needs to be set.
      ndoc = null;
      if (docs.length == 1)
      {
         // Install the single selected document.
         ndoc = docs[0];
      }
      else if (docs.length > 1)
      {
         // Install a compound document and assign it to the preferred author.
         CompoundNotesDocument cdoc = new CompoundNotesDocument(sessID, sessDate, sessName, auth);
         for (int i = 0; i < docs.length; i++)
         {
            cdoc.addDocument(docs[i]);
         }
         ndoc = cdoc;
      }

      try
      {
         // Install the document.
         if (ndoc != null && !ndoc.isLoaded())
         {
            ndoc.loadNotes();
         }
         notesEditor.setDocument(ndoc);
         // The time monitor, checked every 1000, runs only for a saved current-session document
         // while the module is playing a recording.
         if (ndoc != null && !ndoc.isNew() && module.isCurrentNotes(ndoc) && module.isPlayingRecording())
         {
            notesEditor.startTimeMonitor(1000);
         }
      }
      catch (IOException ex)
      {
         Debug.error(this, "populateEditor", ex.toString());
      }
   }

   private NotesDocument[] getSelectedDocuments()
   {
      ArrayList sel = new ArrayList();

      // A local copy of the list reference keeps the loop on one list even if filterDocuments
      // replaces the field meanwhile.
      List docs = documents;
      if (docs != null)
      {
         // Selected table rows are used directly as indexes into documents.
         int[] rows = documentList.getSelectedRows();
         for (int i = 0; i < rows.length; i++)
         {
            int row = rows[i];
            NotesDocument ndoc = (NotesDocument) docs.get(row);
            sel.add(ndoc);
         }
      }
      return (NotesDocument[]) sel.toArray(new NotesDocument[0]);
   }

   /**
    * A null request or an unloaded list clears the selection. Otherwise rows that are already
    * selected and still wanted keep their selection, so the selection listener sees only the rows
    * that change.
    */
   private void setSelectedDocuments(NotesDocument[] selectedDocuments)
   {
      if (selectedDocuments == null || documents == null)
      {
         documentList.clearSelection();
         return;
      }

      ArrayList list = new ArrayList(Arrays.asList(selectedDocuments));

      // Clear the selection except for already selected documents that should
      // stay selected.
      int[] rows = documentList.getSelectedRows();
      for (int i = 0; i < rows.length; i++)
      {
         int row = rows[i];
         NotesDocument d = (NotesDocument) documents.get(row);

         // Each kept document is removed from the to-do list so it is not added a second time
         // below.
         int index = list.indexOf(d);
         if (index != -1)
         {
            list.remove(index);
         }
         else
         {
            documentList.removeRowSelectionInterval(row, row);
         }
      }

      // Select the remaining documents.
      for (Iterator itr = list.iterator(); itr.hasNext();)
      {
         NotesDocument d = (NotesDocument) itr.next();

         // Documents not in the filtered list have no row and are silently left unselected.
         int row = documents.indexOf(d);
         if (row != -1)
         {
            documentList.addRowSelectionInterval(row, row);
         }
      }
   }

   /**
    * Treats the grey prompt text as an empty search, so an unfocused empty field matches every
    * document.
    */
   public String getSearchString()
   {
      String srchStr = searchField.getText();
      if (srchStr.equals(i18n.getString("NotesBean.searchBackgroundPrompt")))
      {
         srchStr = "";
      }
      return srchStr;
   }

   /**
    * Keeps the manage toggle and search field in step with the divider: a position of 1 or less
    * hides the search field and unselects the button, and anything larger shows and selects them.
    * setSelected does not fire action events, so this does not call doManageButton back.
    */
   private void doVerticalSplit()
   {
      int pos = verticalSplit.getDividerLocation();
      if (pos <= CLOSED_DIVIDER_POSITION)
      {
         if (manageButton.isSelected())
         {
            manageButton.setSelected(false);
         }

         searchField.setVisible(false);
      }
      else
      {
         if (!manageButton.isSelected())
         {
            manageButton.setSelected(true);
         }

         searchField.setVisible(true);
      }

      // Revalidated because showing or hiding the search field changes the toolbar layout.
      revalidate();
   }

   private void doManageButton()
   {
      if (manageButton.isSelected())
      {
         // Reopens the list at the last divider position, which loadPreferences sets from the
         // stored setting.
         verticalSplit.setDividerLocation(verticalSplit.getLastDividerLocation());
      }
      else
      {
         // Close the top portion of the split view so only the notes-editing
         // area is active.
         verticalSplit.setDividerLocation(CLOSED_DIVIDER_POSITION);
      }
   }

   /**
    * Exports each document in turn, showing a save dialog until the user ticks the apply-to-all
    * box. Later documents then reuse the last directory and filter with the session name as file
    * name. Cancelling a dialog stops the whole export, while a failed write is reported and the
    * loop moves on.
    */
   private void doExportButton()
   {
      NotesDocument[] docs;
      NotesDocument doc = notesEditor.getDocument();
      if (doc != null)
      {
         // If the editor has a document, export only the active notes.
         docs = new NotesDocument[]{doc};
      }
      else
      {
         // Otherwise export all the selected notes.
         docs = getSelectedDocuments();
      }
      if (docs.length == 0)
      {
         return;
      }

      boolean defaultsAccepted = false;
      ExportAccessory accessPanel = null;
      for (int i = 0; i < docs.length; i++)
      {
         NotesDocument ndoc = docs[i];
         // Default target is the session name in the last directory, used unchanged for documents
         // exported after the defaults were accepted.
         File f = new File(lastDirectory, ndoc.getSessionName());

         if (!defaultsAccepted)
         {
            // Show a file chooser for setting or confirming saved file settings.
            CFileChooser ch = new CFileChooser(lastDirectory);
            ch.removeChoosableFileFilter(ch.getAcceptAllFileFilter());
            ch.addChoosableFileFilter(notesDocumentFilter);
            ch.addChoosableFileFilter(textFileFilter);
            ch.setFileFilter(lastFilter);
            ch.setSelectedFile(f);

            // Add an "Apply to remaining files..." checkbox when necessary.
            boolean otherDocumentsToProcess = (i + 1) < docs.length;
            if (otherDocumentsToProcess)
            {
               if (accessPanel == null)
               {
                  accessPanel = new ExportAccessory();
               }
               ch.setAccessory(accessPanel);
            }

            if (ch.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
            {
               return;
            }

            // Grab the user's settings.
            f = ch.getSelectedFile();
            if (otherDocumentsToProcess)
            {
               // Read only when the accessory was shown; for the last document defaultsAccepted no
               // longer matters.
               defaultsAccepted = accessPanel.isAcceptingDefaults();
            }
            lastDirectory = ch.getCurrentDirectory();
            lastFilter = ch.getFileFilter();
         }

         // Make sure the user-selected file has the appropriate extension.
         if (lastFilter == notesDocumentFilter)
         {
            f = terminateFilename(f, ".eln");
         }
         else if (lastFilter == textFileFilter)
         {
            f = terminateFilename(f, ".txt");
         }

         // Make sure we're not about to overwrite a file without warning the
         // user.
         int choice;
         // Short-circuits so the overwrite question is asked only for an existing file, and only a
         // Yes answer goes on to write it.
         if (!f.exists() || (choice = ModalDialog.showConfirmDialog(this,
            i18n.getString("NotesBean.exportFileExistsQuestion", f.getName()),
            i18n.getString("NotesBean.exportFileExistsTitle"),
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE)) == JOptionPane.YES_OPTION)
         {
            // Export the document to the requested file.
            try
            {
               if (lastFilter == notesDocumentFilter)
               {
                  ndoc.saveCopy(f);
               }
               else if (lastFilter == textFileFilter)
               {
                  ndoc.saveCopyAsText(f);
               }
            }
            catch (IOException ex)
            {
               Debug.error(this, "doExportButton", ex.toString());
               ModalDialog.showMessageDialog(this,
                  i18n.getString("NotesBean.exportFailedMessage", ndoc.getSessionName()),
                  i18n.getString("NotesBean.exportFailedTitle"),
                  JOptionPane.ERROR_MESSAGE);
            }
         }
      }
   }

   /**
    * Copies each chosen file into the notes directory, reads its header and adds it to the index.
    * The index then notifies the model, which shows the new row if it matches the search.
    */
   private void doImportButton()
   {
      // Present a file chooser for locating notes to import.
      CFileChooser ch = new CFileChooser(lastDirectory);
      ch.setMultiSelectionEnabled(true);
      ch.removeChoosableFileFilter(ch.getAcceptAllFileFilter());
      ch.addChoosableFileFilter(notesDocumentFilter);
      if (ch.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
      {
         return;
      }

      // Import each selected notes document.
      lastDirectory = ch.getCurrentDirectory();
      File[] files = ch.getSelectedFiles();
      for (int i = 0; i < files.length; i++)
      {
         File f = files[i];
         File fcopy = null;

         try
         {
            // Copy the document to the notes directory with a unique name.
            File notesDir = module.getNotesDirectory();
            // Creates the notes directory on the first import if it does not exist yet.
            if (!notesDir.exists())
            {
               notesDir.mkdirs();
            }
            fcopy = NotesModule.makeNotesFile(notesDir, f.getName());
            copyFile(f, fcopy);

            // Add the imported document to the notes index.
            NotesDocument ndoc = new NotesDocument(fcopy);
            // The header must be read before addDocument, because the list model uses the session
            // name and date when the index reports the addition.
            ndoc.loadHeader(); // read the id and name, etc
            module.getNotesIndex().addDocument(ndoc);

            // Opens the collapsed list so the imported documents can be seen.
            if (!manageButton.isSelected())
            {
               verticalSplit.setDividerLocation(verticalSplit.getLastDividerLocation());
            }
         }
         catch (IOException ex)
         {
            // Delete any partial copy.
            if (fcopy != null && fcopy.exists())
            {
               fcopy.delete();
            }

            Debug.error(this, "doImportButton", ex.toString());

            // Ask if we should continue if more files are to be imported,
            // otherwise simply let the user know the error.
            if ((i + 1) < files.length)
            {
               int choice = ModalDialog.showConfirmDialog(this,
                  i18n.getString("NotesBean.importFailedQuestion", f.getName()),
                  i18n.getString("NotesBean.importFailedTitle"),
                  JOptionPane.YES_NO_OPTION,
                  JOptionPane.ERROR_MESSAGE);
               if (choice != JOptionPane.YES_OPTION)
               {
                  return;
               }
            }
            else
            {
               ModalDialog.showMessageDialog(this,
                  i18n.getString("NotesBean.importFailedMessage", f.getName()),
                  i18n.getString("NotesBean.importFailedTitle"),
                  JOptionPane.ERROR_MESSAGE);
            }
         }
      }
   }

   /**
    * Called for every change to the search text; scheduling the filter timer again on each edit
    * delays filtering until the typing pauses.
    */
   private void doSearchField()
   {
      // If the user is editing the search expression, (as opposed to it being
      // changed through setText()), schedule a delayed filter operation.  We
      // don't want to filter the list for every key stroke.
      if (userEditingSearch)
      {
         searchFilterTimer.scheduleIn(SEARCH_FILTER_DELAY);
      }
   }

   private void doSearchFieldFocus(boolean focusGained)
   {
      if (focusGained)
      {
         // Erase prompt text when the user focuses in the search field.
         if (searchField.getText().equals(i18n.getString("NotesBean.searchBackgroundPrompt")))
         {
            // The prompt is cleared while userEditingSearch is still false, so removing it does
            // not schedule a filter.
            searchField.setText("");
            searchField.setForeground(searchFieldForeground);
         }

         userEditingSearch = true;
      }
      else
      {
         // Cleared before the prompt is written back, so inserting the prompt text is ignored by
         // doSearchField.
         userEditingSearch = false;

         // Replace prompt text when the user leaves the search field empty.
         if (searchField.getText().length() == 0)
         {
            searchField.setForeground(Color.LIGHT_GRAY);
            searchField.setText(i18n.getString("NotesBean.searchBackgroundPrompt"));
         }
      }
   }

   /**
    * Asks once for all selected documents, then deletes them one by one. The current notes are
    * deleted and emptied but stay in the index, while other documents leave the index only if
    * their file was deleted. A failed deletion lets the user stop the rest.
    */
   private void doDeleteButton()
   {
      NotesDocument[] docs = getSelectedDocuments();
      if (docs.length == 0)
      {
         return;
      }

      // Make certain we really want to delete this!
      int choice;
      if (docs.length == 1)
      {
         NotesDocument ndoc = docs[0];
         choice = ModalDialog.showConfirmDialog(this,
            i18n.getString("NotesBean.confirmDeleteQuestion", ndoc.getSessionName()),
            i18n.getString("NotesBean.confirmDeleteTitle"),
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE);
      }
      else
      {
         // If multiple notes are to be deleted the prompt can not list all of
         // them, so the dialog is more generic.
         choice = ModalDialog.showConfirmDialog(this,
            i18n.getString("NotesBean.confirmMultipleDeleteQuestion"),
            i18n.getString("NotesBean.confirmMultipleDeleteTitle"),
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE);
      }
      if (choice != JOptionPane.YES_OPTION)
      {
         return;
      }

      // Delete all the selected notes.
      for (int i = 0; i < docs.length; i++)
      {
         NotesDocument ndoc = docs[i];
         if (module.isCurrentNotes(ndoc))
         {
            // For the current notes, delete the file and clear its notes.
            ndoc.delete();
            ndoc.removeAllNotes();
         }
         else if (!ndoc.delete())
         {
            // Ask if we should continue if more files are to be deleted,
            // otherwise simply let the user know the error.
            if ((i + 1) < docs.length)
            {
               choice = ModalDialog.showConfirmDialog(this,
                  i18n.getString("NotesBean.deleteFailedQuestion", ndoc.getSessionName()),
                  i18n.getString("NotesBean.deleteFailedTitle"),
                  JOptionPane.YES_NO_OPTION,
                  JOptionPane.ERROR_MESSAGE);
               // Declining stops the loop, so the remaining documents are neither deleted nor
               // removed from the index.
               if (choice != JOptionPane.YES_OPTION)
               {
                  return;
               }
            }
            else
            {
               ModalDialog.showMessageDialog(this,
                  i18n.getString("NotesBean.deleteFailedMessage", ndoc.getSessionName()),
                  i18n.getString("NotesBean.deleteFailedTitle"),
                  JOptionPane.ERROR_MESSAGE);
            }
         }
         else
         {
            // Remove the NotesDocument from the index yielding updates in the
            // document list.
            module.getNotesIndex().removeDocument(ndoc);
         }
      }
   }

   private void doDocumentList(ListSelectionEvent e)
   {
      // Runs on every selection event so the buttons follow the selection as it is dragged.
      enableButtons();

      // Once the selection has settled, load the selected notes after a short
      // delay so rapid selection changes don't each trigger a load.
      if (!e.getValueIsAdjusting())
      {
         listSelectionTimer.scheduleIn(LIST_SELECTION_DELAY);
      }
   }

   // Loads any settings saved from the previous session.
   public void loadPreferences(String prefix, Preferences preferences)
   {
      // Only the remembered position is set, so the divider stays closed until the manage button,
      // a search or an import reopens the list; the default is 150.
      int pos = preferences.getIntegerSetting(prefix + DIVIDER_POSITION_PREF, DEFAULT_DIVIDER_POSITION);
      verticalSplit.setLastDividerLocation(pos);
   }

   // Saves any settings for the next run.
   public void savePreferences(String prefix, Preferences preferences)
   {
      // Don't store the divider position if the user has the list compressed.
      int pos = verticalSplit.getDividerLocation();
      if (pos <= CLOSED_DIVIDER_POSITION)
      {
         pos = verticalSplit.getLastDividerLocation();
      }
      if (pos >= MINIMUM_DIVIDER_POSITION)
      {
         preferences.setSetting(prefix + DIVIDER_POSITION_PREF, pos);
      }
   }

   /**
    * Adds the extension when the name does not already end with it, ignoring case: "Review" with
    * ".eln" becomes "Review.eln", and "REVIEW.ELN" is returned unchanged.
    */
   private static File terminateFilename(File file, String ext)
   {
      String name = file.getName();
      if (!name.toLowerCase().endsWith(ext.toLowerCase()))
      {
         return new File(file.getParentFile(), name + ext);
      }
      return file;
   }

   /**
    * Copies in 4096-byte chunks until read returns -1; both streams are closed in finally even
    * when the copy fails, and close errors are ignored.
    */
   private static void copyFile(File file, File newFile) throws IOException
   {
      BufferedInputStream in = null;
      BufferedOutputStream out = null;
      try
      {
         // Copy the file using buffered I/O.
         in = new BufferedInputStream(new FileInputStream(file));
         out = new BufferedOutputStream(new FileOutputStream(newFile));
         byte[] buffer = new byte[4096];
         int read;
         while ((read = in.read(buffer)) != -1)
         {
            out.write(buffer, 0, read);
         }
      }
      finally
      {
         if (in != null)
         {
            try
            {
               in.close();
            }
            catch (IOException ex)
            {
               // no problem
            }
         }
         if (out != null)
         {
            try
            {
               out.close();
            }
            catch (IOException ex)
            {
               // no problem
            }
         }
      }
   }

   /**
    * Shows directories so the user can navigate, and files whose last extension is .eln in any
    * case: "a.ELN" passes, "a.eln.bak" and "a" do not.
    */
   private class NotesDocumentFilter extends FileFilter
   {
      public String getDescription()
      {
         return i18n.getString("NotesBean.notesDocumentFilter");
      }

      public boolean accept(File file)
      {
         if (file.isDirectory())
         {
            return true;
         }
         String filename = file.getName();
         int pos = filename.lastIndexOf('.');
         if (pos == -1)
         {
            return false;
         }
         String ext = filename.substring(pos);
         return ext.equalsIgnoreCase(".eln");
      }
   }

   /**
    * Like NotesDocumentFilter but for the .txt extension, used for the plain-text export format.
    */
   private class TextFileFilter extends FileFilter
   {
      public String getDescription()
      {
         return i18n.getString("NotesBean.textFileFilter");
      }

      public boolean accept(File file)
      {
         if (file.isDirectory())
         {
            return true;
         }
         String filename = file.getName();
         int pos = filename.lastIndexOf('.');
         if (pos == -1)
         {
            return false;
         }
         String ext = filename.substring(pos);
         return ext.equalsIgnoreCase(".txt");
      }
   }

   /**
    * Accepts only directories, so files are hidden from any chooser using it.
    */
   private class DirectoryFilter extends FileFilter
   {
      public String getDescription()
      {
         return i18n.getString("NotesBean.directoryFilter");
      }

      public boolean accept(File file)
      {
         return file.isDirectory();
      }
   }

   /**
    * Accessory shown in the export dialog, whose checkbox is read after the dialog closes to
    * decide whether the remaining documents skip their dialogs.
    */
   private class ExportAccessory extends JPanel
   {
      private JCheckBox accept;

      public ExportAccessory()
      {
         super(new GridBagLayout());
         setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 1, 1, 1, Color.lightGray),
            BorderFactory.createEmptyBorder(10, 10, 10, 10)));

         GridBagConstraints gbc = new GridBagConstraints();
         gbc.gridx = 0;
         gbc.fill = GridBagConstraints.HORIZONTAL;

         gbc.insets.bottom = 6;
         accept = new JCheckBox(i18n.getString("NotesBean.applyToAllBox"));
         add(accept, gbc);

         gbc.insets.bottom = 0;
         MultilineLabel l = new MultilineLabel(i18n.getString("NotesBean.applyToAllExplanation"));
         add(l, gbc);
      }

      public boolean isAcceptingDefaults()
      {
         return accept.isSelected();
      }
   }

   /**
    * Grows the view's height to the viewport's height when it is shorter, leaving the width as
    * given: a view of 300 by 80 in a viewport 200 high becomes 300 by 200, so the editor fills the
    * visible area.
    */
   private static class FullSizeViewport extends JViewport
   {
      public void setViewSize(Dimension newSize)
      {
         Dimension s = getSize();
         if ((newSize != null) && (newSize.height < s.height))
         {
            newSize = new Dimension(newSize.width, s.height);
         }
         super.setViewSize(newSize);
      }
   }
}

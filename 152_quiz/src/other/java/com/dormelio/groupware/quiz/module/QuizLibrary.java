/*
 * Swing panel that lists the quizzes of a QuizLib in a one-column, read-only table kept in title
 * order, with a toolbar above it. The panel registers itself as a listener on the library, and
 * each libraryChanged event adds, removes or re-sorts a row, then refreshes the buttons. Every
 * button handler delegates to the QuizManager given through setManager, which must be set before
 * any button is pressed. Edit, view and delete act on the first selected row. save and load turn
 * lists of quizzes into XML files with a "quizzes" root element and back, and load hands each quiz
 * it reads to the manager.
 */
package com.dormelio.groupware.quiz.module;

import com.dormelio.groupware.quiz.Quiz;
import com.dormelio.groupware.quiz.QuizException;
import com.dormelio.groupware.quiz.QuizInvalidException;
import com.dormelio.groupware.quiz.QuizLib;
import com.dormelio.groupware.quiz.QuizLibEvent;
import com.dormelio.groupware.quiz.QuizLibListener;
import com.dormelio.gui.swing.CTable;
import com.dormelio.gui.component.CToolBarButton;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class QuizLibrary
   extends JPanel
   implements ListSelectionListener, QuizLibListener
{
   private static I18n i18n = new I18n(QuizLibrary.class);
   /**
    * Relies on i18n being declared above it: static fields initialize in textual order, so i18n
    * exists when this header text is looked up.
    */
   public static final Object[] COLUMN_NAMES =
      { i18n.getString("QuizLibrary.listTitle") };

   /**
    * Written only by load, which stores the parent directory of the file just read.
    */
   private File         last       = null;  // last directory browsed
   private QuizLib      lib        = null;  // associated library instance
   private DefaultTableModel
                        model      = null;  // associated table model
   private QuizManager  mgr        = null;  // associated quiz manager
   /**
    * Set by the edit, view and delete handlers to the quiz most recently handed to the manager.
    */
   private Quiz         updating   = null;  // quiz to be updated

   ImageIcon newIcon = i18n.getIcon("QuizLibrary.newIcon");
   ImageIcon openIcon = i18n.getIcon("QuizLibrary.openIcon");
   ImageIcon saveIcon = i18n.getIcon("QuizLibrary.saveIcon");
   ImageIcon delIcon = i18n.getIcon("QuizLibrary.delIcon");
   ImageIcon editIcon = i18n.getIcon("QuizLibrary.editIcon");
   ImageIcon viewIcon = i18n.getIcon("QuizLibrary.viewIcon");

   BorderLayout libraryLayout = new BorderLayout();
   JToolBar toolBar = new JToolBar();
   CToolBarButton editBtn = new CToolBarButton();
   CToolBarButton delBtn = new CToolBarButton();
   CToolBarButton viewBtn = new CToolBarButton();

   CToolBarButton newBtn = new CToolBarButton();
   CToolBarButton openBtn = new CToolBarButton();
   CToolBarButton saveBtn = new CToolBarButton();

   JScrollPane libraryScroller = new JScrollPane();
   JTable library = new CTable();

   public QuizLibrary()
   {
      // Builds the panel around a newly created, empty library.
      this(new QuizLib(-1L));
   }

   public QuizLibrary(QuizLib library)
   {
      lib = library;
      // Registered before jbInit builds the table model, so the library must not fire events while
      // the constructor runs.
      lib.addQuizLibListener(this);

      try
      {
         jbInit();
      }
      catch(Exception e)
      {
         // A failure while building the UI is reported through Debug and swallowed, so the panel
         // may be left only partly built.
         Debug.exception(this, "QuizLibrary", e, true);
      }
   }

   /**
    * Keeps rows sorted ascending by the quiz's toString text, compared case-sensitively by
    * String.compareTo. With rows "Algebra" and "History", adding "Biology" fails the test at index
    * 0, succeeds at index 1, and is inserted there. A title equal to an existing one goes after
    * it, and a title greater than all of them is appended.
    */
   private void libAdd(Quiz q)
   {
      String title = q.toString();

      for (int i = 0; i < model.getRowCount(); i++)
      {
         String other = ((Quiz) model.getValueAt(i, 0)).toString();
         if (title.compareTo(other) < 0)
         {
            model.insertRow(i, new Object[] { q });
            return;
         }
      }

      model.addRow(new Object[] { q });
   }

   /**
    * Removes only the first row whose quiz has the same ID, compared with ==. It does nothing if
    * no row matches.
    */
   private void libDel(Quiz q)
   {
      for (int i = 0; i < model.getRowCount(); i++)
      {
         Quiz other = (Quiz) model.getValueAt(i, 0);
         if (q.getID() == other.getID())
         {
            model.removeRow(i);
            return;
         }
      }
   }

   /**
    * Deletes and re-adds the row rather than updating it in place, so a changed title moves to its
    * new sorted position. A quiz not yet in the table is simply added.
    */
   private void libMod(Quiz q)
   {
      for (int i = 0; i < model.getRowCount(); i++)
      {
         Quiz other = (Quiz) model.getValueAt(i, 0);
         if (q.getID() == other.getID())
         {
            libDel(other);
            libAdd(q);
            return;
         }
      }

      libAdd(q);
   }

   public void setManager(QuizManager manager)
   {
      mgr = manager;
   }

   private void jbInit()
      throws Exception
   {
      this.setLayout(libraryLayout);
      // Edit, delete, view and save start disabled; enableUI turns them on once rows exist or are
      // selected.
      editBtn.setEnabled(false);
      editBtn.setIcon(editIcon);
      editBtn.setToolTipText(i18n.getString("QuizLibrary.editTip"));
      editBtn.addActionListener(new QuizLibrary_editBtn_actionAdapter(this));
      delBtn.setEnabled(false);
      delBtn.setIcon(delIcon);
      delBtn.setToolTipText(i18n.getString("QuizLibrary.delTip"));
      delBtn.addActionListener(new QuizLibrary_delBtn_actionAdapter(this));
      viewBtn.setEnabled(false);
      viewBtn.setIcon(viewIcon);
      viewBtn.setToolTipText(i18n.getString("QuizLibrary.viewTip"));
      viewBtn.addActionListener(new QuizLibrary_viewBtn_actionAdapter(this));
      toolBar.setFloatable(false);
      newBtn.setIcon(newIcon);
      newBtn.setToolTipText(i18n.getString("QuizLibrary.newTip"));
      newBtn.addActionListener(new QuizLibrary_newBtn_actionAdapter(this));
      saveBtn.setIcon(saveIcon);
      saveBtn.setEnabled(false);
      saveBtn.setToolTipText(i18n.getString("QuizLibrary.saveTip"));
      saveBtn.addActionListener(new QuizLibrary_saveBtn_actionAdapter(this));
      openBtn.setIcon(openIcon);
      openBtn.setToolTipText(i18n.getString("QuizLibrary.openTip"));
      openBtn.addActionListener(new QuizLibrary_openBtn_actionAdapter(this));

      // No cell can be edited, and each row holds the Quiz object itself, shown through its
      // toString text.
      model = new DefaultTableModel(COLUMN_NAMES, 0)
      {
         public boolean isCellEditable(int row, int col)
         {
            return false;
         }
      };

      library.setModel(model);
      library.getColumnModel().getColumn(0).setResizable(false);
      library.getSelectionModel().addListSelectionListener(this);
      library.getTableHeader().setReorderingAllowed(false);
      library.setIntercellSpacing(new Dimension(0, 1));
      library.setRowHeight(24);
      library.setGridColor(Color.white);
      // Several rows may be selected, but enableUI enables edit, view and delete only when exactly
      // one row is selected.
      library.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
      library.addMouseListener(new MouseAdapter()
      {
         public void mousePressed(MouseEvent e)
         {
            library.requestFocus();
         }

         public void mouseReleased(MouseEvent e)
         {
            // rowAtPoint gives -1 for a release below the last row. Because the stretched viewport
            // makes that empty area part of the table, clicking there clears the selection.
            if (library.rowAtPoint(e.getPoint()) == -1)
               library.clearSelection();
         }
      });

      this.add(toolBar, BorderLayout.NORTH);
      toolBar.add(newBtn);
      toolBar.add(openBtn);
      toolBar.add(saveBtn);
      toolBar.add(delBtn);
      toolBar.add(editBtn);
      toolBar.add(viewBtn);
      libraryScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
      libraryScroller.setHorizontalScrollBarPolicy(JScrollPane
                                                      .HORIZONTAL_SCROLLBAR_NEVER);

      // Stretch the table to at least the viewport's height so clicks below
      // the last row still reach it.
      JViewport vp = new JViewport()
      {
         public void setViewSize(Dimension newSize)
         {
            // With a 300-pixel-high viewport and a 120-pixel table, the view size becomes 300
            // pixels high. A taller table keeps its own height, so scrolling still works.
            Dimension s = getSize();

            if ((newSize != null) && (newSize.height < s.height))
               newSize = new Dimension(newSize.width, s.height);

            super.setViewSize(newSize);
         }
      };

      vp.setView(library);
      libraryScroller.setViewport(vp);
      libraryScroller.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0,
                                                                Color.LIGHT_GRAY));
      this.add(libraryScroller, BorderLayout.CENTER);
   }

   public void valueChanged(ListSelectionEvent e)
   {
      enableUI();
   }

   /**
    * Called on every selection change and library change. Save depends only on the library holding
    * any quiz, not on the selection. With two rows selected, selected and multiple are both true,
    * so edit, view and delete are disabled.
    */
   public void enableUI()
   {
      int[] sel = library.getSelectedRows();
      boolean selected = (sel.length > 0);
      boolean multiple = (sel.length > 1);

      saveBtn.setEnabled(lib.size() > 0);
      editBtn.setEnabled(selected && !multiple);
      viewBtn.setEnabled(selected && !multiple);
      delBtn.setEnabled(selected && !multiple);
   }

   public void libraryChanged(QuizLibEvent e)
   {
      switch (e.getAction())
      {
         // Action codes 1, 2 and 3 mean added, deleted and modified. Any other code leaves the
         // rows alone, but the table is still repainted and the buttons refreshed.
         case 1:  // added
            libAdd(e.getQuiz());
            break;

         case 2:  // deleted
            libDel(e.getQuiz());
            break;

         case 3:  // modified
            libMod(e.getQuiz());
            break;

         default:
            break;
      }

      library.repaint();
      enableUI();
   }

   void editBtn_actionPerformed(ActionEvent e)
   {
      int[] sel = library.getSelectedRows();

      // The button can still be enabled while nothing is selected, so an empty selection just
      // refreshes the buttons instead of failing at sel[0].
      if (sel.length == 0)
      {
         enableUI();

         return;
      }

      // Only the first selected row is used, because the button is enabled only for a single
      // selection.
      updating = (Quiz) model.getValueAt(sel[0], 0);

      if (updating != null)
         mgr.edit(updating);
   }

   void newBtn_actionPerformed(ActionEvent e)
   {
      // Creation is left to the manager; the new quiz reaches the table only through a later
      // library event.
      mgr.create();
   }

   void viewBtn_actionPerformed(ActionEvent e)
   {
      int[] sel = library.getSelectedRows();

      if (sel.length == 0)
      {
         enableUI();

         return;
      }

      updating = (Quiz) model.getValueAt(sel[0], 0);

      if (updating != null)
         mgr.view(updating);
   }

   void delBtn_actionPerformed(ActionEvent e)
   {
      int[] sel = library.getSelectedRows();

      if (sel.length == 0)
      {
         enableUI();

         return;
      }

      updating = (Quiz) model.getValueAt(sel[0], 0);

      if (updating != null)
         mgr.delete(updating);
   }

   /**
    * Each element of sel must be a Quiz, and each one writes its own data into a fresh <quiz>
    * element under the <quizzes> root. The file is overwritten with pretty-printed XML. A write
    * error is shown in a dialog over the manager's application frame and is not passed on to the
    * caller.
    */
   public void save(ArrayList sel, File file)
   {
      XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
      Element root = new Element("quizzes");
      Document doc = new Document(root);
      Iterator i = sel.iterator();

      while (i.hasNext())
      {
         Quiz q = (Quiz) i.next();
         Element e = new Element("quiz");

         q.writeXML(e);
         root.addContent(e);
      }

      try
      {
         FileWriter writer = new FileWriter(file);

         outputter.output(doc, writer);
         writer.close();
      }
      catch (IOException ex)
      {
         ModalDialog.showMessageDialog(mgr.getAppFrame(),
                                       i18n.getString("QuizLibrary.writeFailed",
                                                      ex.getMessage(), file),
                                       i18n.getString("QuizLibrary.writeFailTitle"),
                                       JOptionPane.ERROR_MESSAGE);
      }
   }

   /**
    * Returns true only if the file parses and every <quiz> child is read and validated. Reading
    * stops at the first bad quiz, but quizzes read before it have already been passed to
    * mgr.update and stay there. Child elements with other names are ignored.
    */
   public boolean load(File file)
   {
      last = new File(file.getParent());

      SAXBuilder builder = new SAXBuilder();
      Document doc;

      // Do not resolve external entities from imported files.
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

      try
      {
         FileReader reader = new FileReader(file);

         doc = builder.build(reader);
         reader.close();
      }
      catch (Exception ex)
      {
         ModalDialog.showMessageDialog(this,
                                       i18n.getString("QuizLibrary.readFailed",
                                                      ex.getMessage(), file),
                                       i18n.getString("QuizLibrary.readFailTitle"),
                                       JOptionPane.ERROR_MESSAGE);

         return false;
      }

      try
      {
         Element root = doc.getRootElement();

         // Rejects files whose root is not the element that save writes.
         if (!root.getName().equals("quizzes"))
         {
            throw new QuizInvalidException("unknownContainer", root.getName());
         }

         Iterator i = root.getChildren("quiz").iterator();

         while (i.hasNext())
         {
            Element e = (Element) i.next();
            Quiz q = new Quiz();

            // The file path is passed along with the element so the quiz can record where it came
            // from.
            q.readXML(file.toString(), e);
            q.validate();
            mgr.update(q);

            // Stats are computed only for quizzes that have a date given, and only after the quiz
            // has been handed to the manager.
            if (q.getDateGiven() != null)
            {
               q.computeStats();
            }
         }
      }
      catch (QuizException ex)
      {
         ModalDialog.showMessageDialog(this, ex.toString(),
                                       i18n.getString("QuizLibrary.importError"),
                                       JOptionPane.ERROR_MESSAGE);

         return false;
      }

      return true;
   }

   void openBtn_actionPerformed(ActionEvent e)
   {
      // Opening is delegated to the manager; no file is chosen in this panel.
      mgr.load();
   }

   void saveBtn_actionPerformed(ActionEvent e)
   {
      // Saving is likewise delegated to the manager.
      mgr.save();
   }
}

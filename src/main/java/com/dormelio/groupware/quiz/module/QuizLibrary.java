/*
 * Shows the quizzes of a QuizLib in a one-column, read-only table, kept sorted by each quiz's
 * toString text. The panel registers as the library's listener: libraryChanged applies add, delete
 * and modify events to the table model, then enableUI sets the toolbar from the selection and the
 * library size. The toolbar and double-clicks pass the selected quiz, or the request, to the
 * QuizManager given to setManager for create, edit, view, delete, load and save. save and load
 * convert between a list of quizzes and an XML file with a "quizzes" root and one "quiz" element
 * per quiz, built and read with JDOM.
 */
package com.dormelio.groupware.quiz.module;

import com.dormelio.groupware.quiz.Quiz;
import com.dormelio.groupware.quiz.QuizException;
import com.dormelio.groupware.quiz.QuizInvalidException;
import com.dormelio.groupware.quiz.QuizLib;
import com.dormelio.groupware.quiz.QuizLibEvent;
import com.dormelio.groupware.quiz.QuizLibListener;
import com.dormelio.gui.swing.CTable;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
import javax.swing.JButton;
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
    private static I18n          i18n           = I18n.create(QuizLibrary.class);
    /**
     * One localized column header; the model built in jbInit uses it as its only column.
     */
    public static final Object[] COLUMN_NAMES   = { i18n.getString(
                "QuizLibrary.listTitle") };
    /**
     * Parent directory of the most recently loaded file, set at the start of load.
     */
    private File                 last           = null;
    /**
     * enableUI reads its size to decide whether saving is possible.
     */
    private QuizLib              lib            = null;
    /**
     * Created in jbInit; column 0 of every row holds a Quiz object, which libAdd, libDel and
     * libMod rely on when they cast.
     */
    private DefaultTableModel    model          = null;
    private QuizManager          mgr            = null;
    /**
     * The last quiz passed to the manager by a button or a double-click.
     */
    private Quiz                 updating       = null;

    ImageIcon newIcon =
        i18n.getIcon("QuizLibrary.newIcon");
    ImageIcon openIcon =
        i18n.getIcon("QuizLibrary.openIcon");
    ImageIcon saveIcon =
        i18n.getIcon("QuizLibrary.saveIcon");
    ImageIcon delIcon =
        i18n.getIcon("QuizLibrary.delIcon");
    ImageIcon editIcon =
        i18n.getIcon("QuizLibrary.editIcon");
    ImageIcon viewIcon =
        i18n.getIcon("QuizLibrary.viewIcon");

    BorderLayout     libraryLayout  = new BorderLayout();
    JToolBar         toolBar        = new JToolBar();
    JButton          editBtn        = new JButton();
    JButton          delBtn         = new JButton();
    JButton          viewBtn        = new JButton();
    JButton          newBtn         = new JButton();
    JButton          openBtn        = new JButton();
    JButton          saveBtn        = new JButton();
    JScrollPane      libraryScroller = new JScrollPane();
    JTable           library        = new CTable();

    public QuizLibrary()
    {
        // Wraps a new QuizLib constructed with -1L.
        this(new QuizLib(-1L));
    }

    public QuizLibrary(QuizLib library)
    {
        // Registers as a listener before jbInit builds the table; errors from jbInit are reported
        // through Debug.exception and not rethrown.
        lib = library;
        lib.addQuizLibListener(this);

        try {
            jbInit();
        }
        catch (Exception e) {
            Debug.exception(this, "QuizLibrary", e, true);
        }
    }

    /**
     * Inserts q before the first row whose title sorts after it, so rows stay ordered and equal
     * titles go after the existing ones. Example: with rows "Algebra" and "Geometry", "Biology"
     * compares above "Algebra" and below "Geometry", so it lands at row 1. String.compareTo is
     * case-sensitive, so capital letters sort before lower-case ones.
     */
    private void libAdd(Quiz q)
    {
        String title = q.toString();

        for (int i = 0; i < model.getRowCount(); i++) {
            Quiz   other = (Quiz)model.getValueAt(i, 0);
            String o = other.toString();

            if (title.compareTo(o) < 0) {
                model.insertRow(i, new Object[] { q });
                return;
            }
        }

        model.addRow(new Object[] { q });
    }

    /**
     * Rows are matched by getID() and not by title; only the first match is removed, and an
     * unknown ID changes nothing.
     */
    private void libDel(Quiz q)
    {
        for (int i = 0; i < model.getRowCount(); i++) {
            Quiz other = (Quiz)model.getValueAt(i, 0);

            if (q.getID() == other.getID()) {
                model.removeRow(i);
                return;
            }
        }
    }

    /**
     * Removing and then re-adding moves a renamed quiz to its new sorted row; a quiz whose ID is
     * not found is simply added.
     */
    private void libMod(Quiz q)
    {
        for (int i = 0; i < model.getRowCount(); i++) {
            Quiz other = (Quiz)model.getValueAt(i, 0);

            if (q.getID() == other.getID()) {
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
        // Edit, delete, view and save start disabled until enableUI runs after a selection or
        // library event.
        editBtn.setEnabled(false);
        editBtn.setIcon(editIcon);
        editBtn.setToolTipText(i18n.getString("QuizLibrary.editTip"));
        editBtn.addActionListener(new QuizLibrary_editBtn_actionAdapter(this));
        com.dormelio.gui.RollOverBehavior.install(editBtn);

        delBtn.setEnabled(false);
        delBtn.setIcon(delIcon);
        delBtn.setToolTipText(i18n.getString("QuizLibrary.delTip"));
        delBtn.addActionListener(new QuizLibrary_delBtn_actionAdapter(this));
        com.dormelio.gui.RollOverBehavior.install(delBtn);

        viewBtn.setEnabled(false);
        viewBtn.setIcon(viewIcon);
        viewBtn.setToolTipText(i18n.getString("QuizLibrary.viewTip"));
        viewBtn.addActionListener(new QuizLibrary_viewBtn_actionAdapter(this));
        com.dormelio.gui.RollOverBehavior.install(viewBtn);
        toolBar.setFloatable(false);

        newBtn.setIcon(newIcon);
        newBtn.setToolTipText(i18n.getString("QuizLibrary.newTip"));
        newBtn.addActionListener(new QuizLibrary_newBtn_actionAdapter(this));
        com.dormelio.gui.RollOverBehavior.install(newBtn);

        saveBtn.setIcon(saveIcon);
        saveBtn.setEnabled(false);
        saveBtn.setToolTipText(i18n.getString("QuizLibrary.saveTip"));
        saveBtn.addActionListener(new QuizLibrary_saveBtn_actionAdapter(this));
        com.dormelio.gui.RollOverBehavior.install(saveBtn);

        openBtn.setIcon(openIcon);
        openBtn.setToolTipText(i18n.getString("QuizLibrary.openTip"));
        openBtn.addActionListener(new QuizLibrary_openBtn_actionAdapter(this));
        com.dormelio.gui.RollOverBehavior.install(openBtn);

        // Cells are never editable, and the column class is reported as Quiz, so the table chooses
        // the renderer registered for Quiz values.
        model = new DefaultTableModel(COLUMN_NAMES, 0) {
                public boolean isCellEditable(int row, int col) {
                    return false;
                }

                public Class getColumnClass(int col) {
                    return Quiz.class;
                }
            };

        library.setModel(model);
        library.getColumnModel().getColumn(0).setResizable(false);
        library.getSelectionModel().addListSelectionListener(this);
        library.getTableHeader().setReorderingAllowed(false);
        // The 1-pixel vertical gap with a white grid separates the 24-pixel rows visually.
        library.setIntercellSpacing(new Dimension(0, 1));
        library.setRowHeight(24);
        library.setGridColor(Color.white);
        // Several rows may be selected, but enableUI enables edit, view and delete only when
        // exactly one row is selected.
        library.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        library.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    // Reacts only to a click count of exactly 2; rowAtPoint gives -1 below the
                    // last row, which is ignored.
                    if (e.getClickCount() != 2) {
                        return;
                    }

                    Point pt = e.getPoint();
                    int   row = library.rowAtPoint(pt);
                    if (row < 0) {
                        return;
                    }

                    updating = (Quiz)model.getValueAt(row, 0);
                    if (updating == null) {
                        return;
                    }

                    // viewBtn is enabled exactly when one row is selected, and then the quiz is
                    // opened for viewing; any other selection state opens it for editing.
                    if (viewBtn.isEnabled()) {
                        mgr.view(updating);
                    }
                    else {
                        mgr.edit(updating);
                    }
                }
            });

        this.add(toolBar, BorderLayout.NORTH);
        toolBar.add(newBtn);
        toolBar.add(openBtn);
        toolBar.add(saveBtn);
        toolBar.add(delBtn);
        toolBar.add(editBtn);
        toolBar.add(viewBtn);

        // The horizontal bar is never shown, so the single column is held to the viewport width.
        libraryScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        libraryScroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        // Viewport that reports the table's own preferred size
        JViewport vp = new JViewport() {
                public Dimension getPreferredSize() {
                    Component view = getView();
                    // Without a view the viewport asks for no space at all.
                    if (view != null) {
                        Dimension size = view.getPreferredSize();
                        size = new Dimension(size.width, size.height);
                        return size;
                    }
                    return new Dimension(0, 0);
                }
            };

        vp.setView(library);
        libraryScroller.setViewport(vp);
        libraryScroller.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY));
        this.add(libraryScroller, BorderLayout.CENTER);
    }

    public void valueChanged(ListSelectionEvent e)
    {
        enableUI();
    }

    /**
     * Save depends only on the library being non-empty; the other three need exactly one selected
     * row, so a selection of rows {0, 3} disables them.
     */
    public void enableUI()
    {
        int[]   sel = library.getSelectedRows();
        boolean selected = sel.length > 0;
        boolean multiple = sel.length > 1;

        saveBtn.setEnabled(lib.size() > 0);
        editBtn.setEnabled(selected && !multiple);
        viewBtn.setEnabled(selected && !multiple);
        delBtn.setEnabled(selected && !multiple);
    }

    /**
     * Action 1 adds a row, 2 removes one and 3 re-sorts one; any other value only repaints and
     * refreshes the buttons.
     */
    public void libraryChanged(QuizLibEvent e)
    {
        switch (e.getAction()) {
        case 1:
            libAdd(e.getQuiz());
            break;

        case 2:
            libDel(e.getQuiz());
            break;

        case 3:
            libMod(e.getQuiz());
            break;
        }

        library.repaint();
        enableUI();
    }

    void editBtn_actionPerformed(ActionEvent e)
    {
        // With an empty selection it resynchronises the buttons and returns; otherwise it acts on
        // the first selected row.
        int[] sel = library.getSelectedRows();

        if (sel.length == 0) {
            enableUI();
            return;
        }

        updating = (Quiz)model.getValueAt(sel[0], 0);
        if (updating != null) {
            mgr.edit(updating);
        }
    }

    void newBtn_actionPerformed(ActionEvent e)
    {
        mgr.create();
    }

    void viewBtn_actionPerformed(ActionEvent e)
    {
        int[] sel = library.getSelectedRows();

        if (sel.length == 0) {
            enableUI();
            return;
        }

        updating = (Quiz)model.getValueAt(sel[0], 0);
        if (updating != null) {
            mgr.view(updating);
        }
    }

    /**
     * The table row is removed only when libraryChanged later receives a delete or modify event
     * for this quiz.
     */
    void delBtn_actionPerformed(ActionEvent e)
    {
        int[] sel = library.getSelectedRows();
        if (sel.length == 0) {
            enableUI();
            return;
        }

        updating = (Quiz)model.getValueAt(sel[0], 0);
        if (updating != null) {
            mgr.delete(updating);
        }
    }

    /**
     * Writes the quizzes in list order, each into its own "quiz" element under a "quizzes" root,
     * as pretty-printed XML. Every element of sel must be a Quiz because of the cast, and an empty
     * list writes a root with no children. An IOException is reported in a dialog with its message
     * and the file, and is not rethrown.
     */
    public void save(ArrayList sel, File file)
    {
        XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
        Element      root = new Element("quizzes");
        Document     doc = new Document(root);
        Iterator     i = sel.iterator();

        while (i.hasNext()) {
            Quiz    q = (Quiz)i.next();
            Element e = new Element("quiz");

            q.writeXML(e);
            root.addContent(e);
        }

        try {
            FileWriter w = new FileWriter(file);
            out.output(doc, w);
            w.close();
        }
        catch (IOException ex) {
            ModalDialog.showMessageDialog(mgr.getAppFrame(),
                    i18n.getString("QuizLibrary.writeFailed",
                        ex.getMessage(), file),
                    i18n.getString("QuizLibrary.writeFailTitle"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    public boolean load(File f)
    {
        last = new File(f.getParent());

        SAXBuilder in = new SAXBuilder();
        // Turning off external general and parameter entities stops entity references in the file
        // from loading outside content during parsing.
        in.setFeature("http://xml.org/sax/features/external-general-entities", false);
        in.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document   doc;

        // Any failure while opening or parsing the file is shown with its message and the file
        // name, and load returns false.
        try {
            FileReader r = new FileReader(f);
            doc = in.build(r);
            r.close();
        }
        catch (Exception ex) {
            ModalDialog.showMessageDialog(this,
                    i18n.getString("QuizLibrary.readFailed",
                        ex.getMessage(), f),
                    i18n.getString("QuizLibrary.readFailTitle"),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }

        try {
            Element root = doc.getRootElement();
            // A root with any name other than "quizzes" is rejected before any quiz is read.
            if (!root.getName().equals("quizzes")) {
                throw new QuizInvalidException(
                    "unknownContainer", root.getName());
            }

            // Quizzes are read, validated and passed to mgr.update one at a time, so when a later
            // quiz throws, the earlier ones have already reached the manager and false is
            // returned. Statistics are computed, after the update, only for quizzes that have a
            // date given.
            Iterator i = root.getChildren("quiz").iterator();
            while (i.hasNext()) {
                Element e = (Element)i.next();
                Quiz    q = new Quiz();

                // The file's path string goes in as the first argument together with the element.
                q.readXML(f.toString(), e);
                q.validate();
                mgr.update(q);
                if (q.getDateGiven() != null) {
                    q.computeStats();
                }
            }
        }
        catch (QuizException ex) {
            ModalDialog.showMessageDialog(this, ex.toString(),
                i18n.getString("QuizLibrary.importError"),
                JOptionPane.ERROR_MESSAGE);
            return false;
        }

        return true;
    }

    void openBtn_actionPerformed(ActionEvent e)
    {
        // Delegates to mgr.load(), unlike load(File), which reads a file directly.
        mgr.load();
    }

    void saveBtn_actionPerformed(ActionEvent e)
    {
        mgr.save();
    }

}

/**
 * Forwards button events to one package-private handler on the library panel, kept in adaptee; the
 * adapters below follow the same pattern.
 */
class QuizLibrary_openBtn_actionAdapter
    implements ActionListener
{
    private QuizLibrary adaptee;
    QuizLibrary_openBtn_actionAdapter(QuizLibrary adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.openBtn_actionPerformed(e);
    }
}

/**
 * Forwards to saveBtn_actionPerformed, which calls mgr.save().
 */
class QuizLibrary_saveBtn_actionAdapter
    implements ActionListener
{
    private QuizLibrary adaptee;
    QuizLibrary_saveBtn_actionAdapter(QuizLibrary adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.saveBtn_actionPerformed(e);
    }
}

/**
 * Forwards to editBtn_actionPerformed for the first selected row.
 */
class QuizLibrary_editBtn_actionAdapter
    implements ActionListener
{
    private QuizLibrary adaptee;
    QuizLibrary_editBtn_actionAdapter(QuizLibrary adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.editBtn_actionPerformed(e);
    }
}

/**
 * Forwards to newBtn_actionPerformed, which calls mgr.create().
 */
class QuizLibrary_newBtn_actionAdapter
    implements ActionListener
{
    private QuizLibrary adaptee;
    QuizLibrary_newBtn_actionAdapter(QuizLibrary adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.newBtn_actionPerformed(e);
    }
}

/**
 * Forwards to viewBtn_actionPerformed for the first selected row.
 */
class QuizLibrary_viewBtn_actionAdapter
    implements ActionListener
{
    private QuizLibrary adaptee;
    QuizLibrary_viewBtn_actionAdapter(QuizLibrary adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.viewBtn_actionPerformed(e);
    }
}

/**
 * Forwards to delBtn_actionPerformed, which hands the first selected quiz to mgr.delete.
 */
class QuizLibrary_delBtn_actionAdapter
    implements ActionListener
{
    private QuizLibrary adaptee;
    QuizLibrary_delBtn_actionAdapter(QuizLibrary adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.delBtn_actionPerformed(e);
    }
}

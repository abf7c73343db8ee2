package com.dormelio.gui.imageLoading;

import com.dormelio.compatibility.CFileChooser;
import com.dormelio.gui.CTree;
import com.dormelio.gui.EasyDialog;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.RollOverBehavior;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.StringComparator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreePath;

/**
 * This class is used to add, edit, & organize user-selectable palettes.
 * It provides a control panel that lets a user select which palettes
 * should be available, create new palettes, load palette files, and
 * edit or remove user-added palettes.
 */
public class PaletteOrganizeDialog extends EasyDialog implements TreeSelectionListener
{
  /**
   * When true, RollOverBehavior is not installed on the toolbar buttons.
   */
  private static final boolean DEBUG_BUTTONS = false;
  /** Debug flag to determine if we should print debug output to stdout. */
  private static final boolean DEBUG = false;
  /** Used to localize text for images/tooltips/alt tags and labels. */
  private static I18n i18n = new I18n (new Object(){});
  /**
   * Static, so the start location carries over between dialogs. It is filled lazily from the
   * platform default and then set from the last chosen file.
   */
  private static File defaultDirectory = null;

  /** The main panel to show in the dialog. */
  private JPanel dialogPane = new JPanel();

  /** Panel that contains the dialog's command buttons. */
  private JPanel toolBar = new JPanel();

  /** Button that lets the user create a new palette file interactively. */
  private JButton newButton = new JButton();

  /** Button that lets the user import a palette file manually. */
  private JButton loadButton = new JButton();

  /** Button that allows the user to delete/unload the selected palette file(s). */
  private JButton removeButton = new JButton();

  /** Button that allows the user to edit the selected palette file. */
  private JButton editButton = new JButton();

  /**
   * Scroll pane that shows the palette files and their palette contents.
   */
  private JScrollPane paletteTreeScroller = new JScrollPane();

  /** Command button that closes the dialog. */
  private JButton doneButton = new JButton();

  /** Border title for the palette list (not currently used). */
  private TitledBorder paletteTitle;

  /** A reference to the palette collection that this dialog is responsible for editing.*/
  private Palettes palettes = null;

  /** Used to display a file/package-based tree of the palettes that are loaded. */
  JTree paletteTree = null;

  /**
   * Holds only the model built at startup. Later rebuilds hand new models straight to the tree and
   * leave this field unchanged.
   */
  private DefaultTreeModel paletteTreeModel = null;

  /** The frame from which this dialog was invoked. */
  private Frame frame = null;

  /**
   * This is a list of the palette files added to the dialog. This is
   * used to determine if a file can be edited or not (ie, is an
   * editable file).
   */
  private ArrayList addedPalettes = null;

  /** Initial splitter weight. */
  private double splitterWeight = 0.61803398875;

  /**
   * Key passed on when building and loading user-added palettes.
   */
  private String addedPalettesKey;

  /**
   * This dialog is used to create (create a new palette file), load (add
   * an existing file to the dialog), edit (edit an already-added file),
   * and delete (remove a file from the dialog) palettes.
   * @param frame The frame from which we are invoked
   * @param title The title to show on the dialog
   * @param addedPalettes The list of string paths to palettes already loaded
   * @param palettes The palette collection for which we are updatings
   * @param addedPalettesKey The key that this dialog uses when looking up
   * palettes that have been manually added by the user.
   */
  public PaletteOrganizeDialog (final Frame frame, final String title, ArrayList addedPalettes, Palettes palettes,
                                final String addedPalettesKey)
  {
    // Fields are set before jbInit because building the tree reads palettes and rendering reads
    // addedPalettes.
    super (frame, title);
    setResizable (true);
    setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
    this.frame = frame;
    this.palettes = palettes;
    this.addedPalettes = addedPalettes;
    this.addedPalettesKey = addedPalettesKey;

    // A failure while building the dialog is logged rather than thrown, so the dialog can be left
    // only partly assembled.
    try
    {
      jbInit();
    }
    catch(Exception ex)
    {
      Debug.exception(this, "PaletteEditDialog", ex, true);
    }
  }


  public PaletteOrganizeDialog ()
  {
    // Has no frame, no palettes and an empty added list, so no file counts as user-added.
    this (null, "", new ArrayList(), null, "");
  }


  private void jbInit () throws Exception
  {
    dialogPane.setLayout(new BorderLayout(0, 6));
    dialogPane.add(toolBar, BorderLayout.NORTH);
    dialogPane.add(paletteTreeScroller, BorderLayout.CENTER);

    toolBar.setLayout(new BoxLayout(toolBar, BoxLayout.X_AXIS));
    initButton(newButton, "newButton", new java.awt.event.ActionListener()
      {
        public void actionPerformed(java.awt.event.ActionEvent e)
        {
          createButton_actionPerformed(e);
        }
      });
    newButton.setPreferredSize (new Dimension (28, 28));
    if (!DEBUG_BUTTONS) RollOverBehavior.install (newButton);
    initButton(loadButton, "loadButton", new java.awt.event.ActionListener()
      {
        public void actionPerformed(java.awt.event.ActionEvent e)
        {
          loadButton_actionPerformed(e);
        }
      });
    loadButton.setPreferredSize (new Dimension (28, 28));
    if (!DEBUG_BUTTONS) RollOverBehavior.install (loadButton);

    initButton(removeButton, "removeButton", new java.awt.event.ActionListener()
      {
        public void actionPerformed(java.awt.event.ActionEvent e)
        {
          removeButton_actionPerformed(e);
        }
      });
    removeButton.setPreferredSize (new Dimension (28, 28));
    if (!DEBUG_BUTTONS) RollOverBehavior.install (removeButton);
    initButton(editButton, "editButton", new java.awt.event.ActionListener()
      {
        public void actionPerformed(java.awt.event.ActionEvent e)
        {
          editButton_actionPerformed(e);
        }
      });
    editButton.setPreferredSize (new Dimension (28, 28));
    if (!DEBUG_BUTTONS) RollOverBehavior.install (editButton);

    // The done button uses the cancelButton resources and is registered as the dialog's cancel
    // button.
    initButton(doneButton, "cancelButton", new java.awt.event.ActionListener()
      {
        public void actionPerformed(java.awt.event.ActionEvent e)
        {
          doneButton_actionPerformed(e);
        }
      });

    paletteTreeModel = buildTree (palettes, null, false);
    if (DEBUG) Debug.println (this, "-- created tree model");
    paletteTree = new CTree(paletteTreeModel);
    if (DEBUG) Debug.println (this, toString());
    paletteTreeScroller.setViewportView(paletteTree);
    paletteTreeScroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    paletteTreeScroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    paletteTreeScroller.setPreferredSize(new Dimension(300,300));
    if(Platform.getLAF() == Platform.LAF_AQUA)
    {
      // Work around a whitish line drawn around the palette tree
      // in this look and feel.
      paletteTreeScroller.setBackground(null);
      // The empty 2-pixel border wraps the existing border rather than replacing it.
      paletteTreeScroller.setBorder(BorderFactory.createCompoundBorder(
              BorderFactory.createEmptyBorder(2,2,2,2),
              paletteTreeScroller.getBorder()));
    }

    toolBar.add(newButton);
    toolBar.add(loadButton);
    toolBar.add(removeButton);
    toolBar.add(editButton);
    toolBar.add(Box.createHorizontalGlue());

    // The root is an unnamed holder. Hiding it puts the file nodes at the top level, and root
    // handles let them collapse.
    paletteTree.setRootVisible(false);
    paletteTree.setShowsRootHandles(true);
    paletteTree.setCellRenderer (new PaletteRenderer (this, paletteTree));
    // The editor is a separate instance from the renderer. The checkbox listener changes whichever
    // entry its own instance rendered last, and only getTreeCellEditorComponent renders through
    // this instance, so painting other rows cannot retarget a click.
    paletteTree.setCellEditor (new PaletteRenderer (this, paletteTree));
    paletteTree.setEditable(true);
    // The default selection model allows several discontiguous rows, which remove relies on.
    paletteTree.setSelectionModel (new DefaultTreeSelectionModel());

    paletteTree.addTreeSelectionListener (this);
    expandAll (paletteTree);

    // Releasing the mouse on a package checkbox or on empty space clears the selection. Only file
    // nodes, the ones edit and remove act on, stay selected.
    paletteTree.addMouseListener (new MouseAdapter()
      {
        public void mouseReleased (MouseEvent e)
        {
          if (e instanceof MouseEvent)
          {
            MouseEvent me = (MouseEvent) e;
            TreePath tp = paletteTree.getPathForLocation (me.getX(), me.getY());
            if (tp != null)
            {
              Object obj = (Object) tp.getLastPathComponent();
              // file nodes keep their selection
              if (!(obj instanceof PaletteTreeNode))
              {
                return;
              }
            }
            paletteTree.clearSelection();
          }
        }
      }
      );

    // Both stay off until valueChanged sees a user-added file selected.
    removeButton.setEnabled (false);
    editButton.setEnabled (false);

    setContent(dialogPane);
    addCancelButton(doneButton);
    setInitialFocus(paletteTree);
  }

  /**
   * Text, icon and tooltip are looked up separately under PaletteEditDialog.<name> plus a suffix,
   * for example PaletteEditDialog.newButtonIcon. A missing resource leaves just that property
   * unset.
   */
  private void initButton (final JButton button, final String buttonName, final java.awt.event.ActionListener listener)
  {
    final String buttonData = "PaletteEditDialog." + buttonName;
    try
    {
      button.setText(i18n.getString(buttonData + "Text"));
    }
    catch (Exception ex)
    {
    }
    try
    {
      button.setIcon(i18n.getIcon(buttonData + "Icon"));
    }
    catch (Exception ex)
    {
    }
    try
    {
      button.setToolTipText(i18n.getString(buttonData + "ToolTip"));
    }
    catch (Exception ex)
    {
    }
    button.addActionListener(listener);
  }


  /**
   * Only a file node whose key is in addedPalettes may stay selected. Any other selection is
   * cleared, which fires this listener again with nothing selected and leaves both buttons
   * disabled. Here, as in edit and remove, a file entry is looked up by its path.
   */
  public void valueChanged (TreeSelectionEvent e)
  {
    boolean canEdit = false;
    DefaultMutableTreeNode node = (DefaultMutableTreeNode) paletteTree.getLastSelectedPathComponent();
    if (node != null)
    {
      Object userObj = (Object) node.getUserObject();
      if ((userObj instanceof String) || (userObj instanceof PalettesFileListEntry))
      {
        String url = "**";
        Object nodeObj = (Object) node.getUserObject();
        if (nodeObj instanceof String)
        {
          url = (String) nodeObj;
        }
        else if (nodeObj instanceof PalettesFileListEntry)
        {
          PalettesFileListEntry pfle = (PalettesFileListEntry) nodeObj;
          url = pfle.getPath();
        }
        if (addedPalettes.contains (url))
        {
          canEdit = true;
          if (DEBUG) Debug.println (this, "Selected " + node + " with user object: " + node.getUserObject());
        }
        else
        {
          if (DEBUG) Debug.println (this, "Selected palette file " + node.getUserObject() + " but it isn't editable!");
          paletteTree.clearSelection();
        }
      }
      else
      {
        if (DEBUG)
          Debug.println (this, "Selected " + node + " with user object: " + node.getUserObject() + " but this object isn't editable!");
        paletteTree.clearSelection();
      }
    }
    // canEdit reflects only the last selected node. Remove accepts several selected files; edit
    // needs exactly one.
    removeButton.setEnabled ((paletteTree.getSelectionCount() > 0) && canEdit);
    editButton.setEnabled ((paletteTree.getSelectionCount() == 1) && canEdit);
  }


  /**
   * Starting from <code>tree</code>'s root, expand each node in the tree
   * until all nodes are visible.
   * @param tree The tree to expand
   */
  private void expandAll (JTree tree)
  {
    // getRowCount is re-read on every pass because expanding a row adds its children as rows after
    // it, so descendants are reached in the same loop.
    int row = 0;
    while (row < tree.getRowCount())
    {
      tree.expandRow(row++);
    }
  }


  private void doneButton_actionPerformed (ActionEvent e)
  {
    // The dialog is hidden, not disposed, matching the close operation, so it can be shown again
    // with its state.
    hide();
  }


  private void loadButton_actionPerformed (ActionEvent e)
  {
    if (DEBUG) Debug.println (this, "loadButton_actionPerformed() called -- adding a palette file");
    if (defaultDirectory == null)
    {
      defaultDirectory = Platform.getDefaultDir();
    }

    JFileChooser fileDialog;
    fileDialog = new CFileChooser(defaultDirectory);
    fileDialog.setDialogTitle(i18n.getString("PaletteEditDialog.browseTitle"));

    // Only palette files are offered; the accept-all filter is removed.
    fileDialog.resetChoosableFileFilters();
    fileDialog.removeChoosableFileFilter(fileDialog.getAcceptAllFileFilter());
    fileDialog.addChoosableFileFilter(new PaletteFileFilter());
    fileDialog.setMultiSelectionEnabled(true);
    if (fileDialog.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
    {
      // get the file
      File[] files = fileDialog.getSelectedFiles();
      // If getSelectedFiles comes back empty, the single selection is used instead. That may be
      // null, which the loop skips and which sends the next browse back to the platform default.
      if (files.length == 0)
      {
        files = new File [1];
        files [0] = fileDialog.getSelectedFile();
      }
      defaultDirectory = files[0];

      int initialSize = palettes.getFileArrayList().size();

      boolean fileAdded = false;
      for (int i = 0; i < files.length; i++)
      {
        if ((files[i] != null) && files[i].isFile())
        {
          if (DEBUG) Debug.println (this, "Will attempt to add file '" + files[i] + "'");
          boolean added = palettes.loadPaletteFile (files[i], true);
          fileAdded |= added;
          String url = null;
          // Added files are keyed by canonical path, so the same file reached by different paths
          // is recorded once. If canonicalization throws, the plain path is used.
          try
          {
            url = files[i].getCanonicalPath();
          }
          catch (Exception ex)
          {
            url = files[i].getPath();
          }
          // Only files that loaded are recorded as user-added, and never twice.
          if (added && !addedPalettes.contains (url))
            addedPalettes.add (url);
        }
      }

      if (fileAdded)
      {
        // did we add any successfully loaded files?
        if (DEBUG) Debug.println (this, "Looks like we successfully added a new file");
        paletteTree.setModel (buildTree (palettes, null, true));
        if (DEBUG) Debug.println (this, toString());
        // A new model starts collapsed, so every rebuild is followed by expandAll.
        expandAll (paletteTree);
        paletteTree.repaint();
      }
      else
        ModalDialog.showMessageDialogAsync(-1, this, i18n.getString("PaletteEditDialog.noFilesAdded"),
                                      i18n.getString("PaletteEditDialog.noFilesAddedTitle"),
                                      JOptionPane.INFORMATION_MESSAGE);
    }
  }


  private void editButton_actionPerformed (ActionEvent e)
  {
    if (DEBUG) Debug.println (this, "editButton_actionPerformed() called -- editing a palette file");
    // Edit is enabled only with exactly one selected node, so the single selection path is used.
    TreePath tp = paletteTree.getSelectionPath();
    Object obj = (Object) tp.getLastPathComponent();
    if (obj instanceof DefaultMutableTreeNode)
    {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) obj;
      if ((node.getUserObject() instanceof String) || (node.getUserObject() instanceof PalettesFileListEntry))
      {
        // get the selected node's assocaited URL
        String url = "**";
        Object nodeObj = (Object) node.getUserObject();
        if (nodeObj instanceof String)
        {
          url = (String) nodeObj;
        }
        else if (nodeObj instanceof PalettesFileListEntry)
        {
          PalettesFileListEntry pfle = (PalettesFileListEntry) nodeObj;
          // The entry's path is both the key checked against addedPalettes and the file handed to
          // the builder.
          url = pfle.getPath();
        }
        if (addedPalettes.contains (url))
        {
          // it IS an editable palette file (ie, user added) so we'll
          // allow it to be edited
          PaletteBuilderDialog pbd = new PaletteBuilderDialog (frame, i18n.getString("PaletteEditDialog.createTitle"), true, url, addedPalettesKey);
          pbd.show();
          // Read after show returns. Null means nothing was saved and the palettes are left
          // unchanged.
          String destFile = pbd.getSavedFilePath();
          if (destFile != null)
          {
            // this will blow away any changes for the file in the palette
            palettes.removeFile (url);
            // The saved file is reloaded as a single-file collection and merged in place of the
            // entries just removed.
            LinkedList sourceFileList = new LinkedList();
            sourceFileList.add (new PalettesFileListEntry (destFile, destFile));

            // create and merge this new palette into the current set
            Palettes newPalette = Palettes.palettesFactory ("com.dormelio.util.imageLoading.palette", sourceFileList, true, this, addedPalettesKey, null);

            // merge the edited palette into my palettes and update tree
            palettes.mergePalette (this, newPalette);
            paletteTree.setModel (buildTree (palettes, null, false));
            expandAll (paletteTree);
            addedPalettes.add (destFile);

            // force a repaint of the palette tree
            paletteTree.repaint();
          }
          pbd.dispose();
          pbd = null;
        }
        else
        {
          ModalDialog.showMessageDialogAsync(-1, this, i18n.getString("PaletteEditDialog.cannotEdit", url),
                                        i18n.getString("PaletteEditDialog.cannotEditTitle"),
                                        JOptionPane.INFORMATION_MESSAGE);
        }
      }
    }
  }


  private void removeButton_actionPerformed (ActionEvent e)
  {
    if (DEBUG) Debug.println (this, "removeButton_actionPerformed() called -- removing palette file(s)");
    boolean treeChanged = false;
    // With one selection, getSelectionPath fills the single slot; otherwise the array is replaced
    // by getSelectionPaths.
    TreePath tp[] = new TreePath [paletteTree.getSelectionCount()];
    if (tp.length == 1)
      tp[0] = paletteTree.getSelectionPath();
    else
      tp = paletteTree.getSelectionPaths();
    for (int i = 0; i < tp.length; i++)
    {
      Object obj = (Object) tp[i].getLastPathComponent();
      if (obj instanceof DefaultMutableTreeNode)
      {
        // get the selected node's assocaited URL
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) obj;
        if ((node.getUserObject() instanceof String) || (node.getUserObject() instanceof PalettesFileListEntry))
        {
          Object userObj = (Object) node.getUserObject();
          String url = "";
          if (userObj instanceof String)
          {
            url = (String) node.getUserObject();
          }
          else if (userObj instanceof PalettesFileListEntry)
          {
            PalettesFileListEntry pfle = (PalettesFileListEntry) userObj;
            url = (String) pfle.getPath();
          }
          // Each removable file asks for its own confirmation, and cancelling skips only that
          // file. Files not added by the user get a message instead.
          if (addedPalettes.contains (url))
          {
            // it IS an editable palette file (ie, user added) so we'll
            // allow it to be removed
            int result = ModalDialog.showConfirmDialog(this, i18n.getString("PaletteEditDialog.confirm", url),
                                                  i18n.getString("PaletteEditDialog.confirmTitle"),
                                                  JOptionPane.OK_CANCEL_OPTION);
            if (result == JOptionPane.OK_OPTION)
            {
              palettes.removeFile (url);
              addedPalettes.remove (url);
              treeChanged = true;
              if (DEBUG) Debug.println (this, "I think I removed the palette file: " + url);
            }
          }
          else
          {
            ModalDialog.showMessageDialog(this, i18n.getString("PaletteEditDialog.cannotEdit", url),
                                        i18n.getString("PaletteEditDialog.cannotEditTitle"), JOptionPane.INFORMATION_MESSAGE);
          }
        }
      }
    }
    // The tree is rebuilt once after all selected files are handled, and only if something was
    // removed.
    if (treeChanged)
    {
      // forces a complete rebuild of the tree so that all the file(s) removed will be gone
      paletteTree.setModel (buildTree (palettes, null, false));
      expandAll (paletteTree);
      paletteTree.repaint();
    }
    // This is only a hint to the JVM; collection may or may not happen.
    System.gc();
  }


  private void createButton_actionPerformed (ActionEvent e)
  {
    PaletteBuilderDialog pbd = new PaletteBuilderDialog (frame, i18n.getString("PaletteEditDialog.createTitle"), true);
    pbd.show();
    String destFile = pbd.getSavedFilePath();
    if (destFile != null)
    {
      // create and merge this new palette into the current set
      LinkedList sourceFileList = new LinkedList();
      sourceFileList.add (new PalettesFileListEntry (destFile, destFile));
      Palettes newPalette = Palettes.palettesFactory ("com.dormelio.util.imageLoading.palette", sourceFileList, true, this, "", null);
      palettes.mergePalette (this, newPalette);
      paletteTree.setModel (buildTree (palettes, null, true));
      if (!addedPalettes.contains (destFile))
        addedPalettes.add (destFile);    // add it if it's new
      expandAll (paletteTree);
      paletteTree.repaint();
    }
    pbd.dispose();
    pbd = null;
  }


   /**
    * This method is called internally to construct the tree model that we will
    * use for our user-selection tree.
    * @param palettes The palette collection to show in the tree
    * @param tree The existing tree model that we are starting with, or null
    * to create a new one
    * @param rebuild True to merge our palette files with the nodes already in
    * the tree model (nodes that already exist are not added again), false to
    * always insert new nodes
    * @return The tree model with our palettes added.  If <code>tree</code> has
    * a root, then this is the same tree model as was sent to us.
    */
  private DefaultTreeModel buildTree (Palettes palettes, DefaultTreeModel tree, boolean rebuild)
  {
    // build a file path -> tree.
    DefaultTreeModel model = (DefaultTreeModel) tree;
    DefaultMutableTreeNode root = null;

    // The first pass groups packages by source file, with one node per package name in each file
    // however many images share it. An entry whose images come from two files appears under both
    // files; an entry with no images never appears.
    TreeMap fileMap = new TreeMap(new StringComparator()); // path name, map of (packageName - path reference)
    HashMap fileUrlMap = new HashMap(); // key is path, value is url name
    Iterator it = palettes.paletteEntryIterator();
    while (it.hasNext())
    {
      PaletteEntry pe = (PaletteEntry) it.next();
      Iterator it2 = pe.imageDataIterator();
      while (it2.hasNext())
      {
        ImageData id = (ImageData) it2.next();

        // remember the first URL seen for each source file
        if (!fileUrlMap.containsKey (id.getSourceFile()))
        {
          fileUrlMap.put (id.getSourceFile(), id.getURL());
        }

        TreeMap paletteTreeNodeMap = (TreeMap) fileMap.get (id.getSourceFile());
        if (paletteTreeNodeMap == null)
        {
          paletteTreeNodeMap = new TreeMap (new StringComparator());
          fileMap.put (id.getSourceFile(), paletteTreeNodeMap);
        }
        PaletteTreeNode paletteTreeNode = (PaletteTreeNode) paletteTreeNodeMap.get (pe.getPackageName());
        if (paletteTreeNode == null)
        {
          paletteTreeNode = new PaletteTreeNode (this, pe);
          paletteTreeNodeMap.put (pe.getPackageName(), paletteTreeNode);
        }
      }
    }
    // A passed model that has a root is filled in place; otherwise a fresh root and model are
    // made. Every caller here passes null, so each rebuild yields a new model.
    if (model != null)
    {
      root = (DefaultMutableTreeNode) model.getRoot();
    }
    if (root == null)
    {
      root = new DefaultMutableTreeNode();
      model = new DefaultTreeModel (root);
    }

    Iterator fileIt = fileMap.entrySet().iterator();
    while (fileIt.hasNext())
    {
      java.util.Map.Entry entry = (java.util.Map.Entry) fileIt.next();
      String path = (String) entry.getKey();
      String url = (String) fileUrlMap.get (path);
      // Every key of fileMap also has a URL, since both maps are filled in the same pass.
      PalettesFileListEntry pfle = new PalettesFileListEntry (path, url);
      DefaultMutableTreeNode fileBranch = null;
      int i = 0;
      int compResult = -1;
      // Finds the first child whose path is not less than this one, keeping root children in
      // ascending String.compareTo order. For children [a, c] and path b, i stops at 1 and b goes
      // between them. compResult starts at -1 so an empty root always gets an insert.
      int max = root.getChildCount();
      while (i < max)
      {
        fileBranch = (DefaultMutableTreeNode) root.getChildAt(i);
        Object obj = (Object) fileBranch.getUserObject();
        String tempPath = "";
        if (obj instanceof String)
        {
          tempPath = (String) obj;
        }
        else if (obj instanceof PalettesFileListEntry)
        {
          PalettesFileListEntry pfleTemp = (PalettesFileListEntry) obj;
          tempPath = (String) pfleTemp.getPath();
        }
        compResult = path.compareTo (tempPath);
        if (compResult <= 0)
        {
          break;
        }
        i++;
      }
      // A new branch is made unless rebuilding onto a model that already holds an equal path. In
      // that case fileBranch is the existing node the scan stopped on.
      if (!rebuild || (compResult != 0))
      {
        fileBranch = new DefaultMutableTreeNode (pfle);
        model.insertNodeInto (fileBranch, root, i);
      }
      if (DEBUG) Debug.println (this, "I added the file " + pfle + " to the tree so I could build a tree with it");
      TreeMap paletteTreeNodeMap = (TreeMap) entry.getValue();
      // it is reused here; the palette entry iteration above has already finished.
      it = paletteTreeNodeMap.entrySet().iterator();
      while (it.hasNext())
      {
        java.util.Map.Entry entry2 = (java.util.Map.Entry) it.next();
        // Nodes from the first pass only carry the entry; fresh nodes are what get inserted.
        PaletteTreeNode fromPalette = (PaletteTreeNode) entry2.getValue();
        PaletteEntry pe = fromPalette.getPaletteEntry();
        String packageName = pe.getPackageName();
        i = 0;
        compResult = -1;
        PaletteTreeNode paletteTreeNode = null;
        max = fileBranch.getChildCount();
        while (i < max)
        {
          paletteTreeNode = (PaletteTreeNode) fileBranch.getChildAt(i);
          String tempPackageName = paletteTreeNode.getPaletteEntry().getPackageName();
          compResult = packageName.compareTo (tempPackageName);
          if (compResult <= 0)
          {
            break;
          }
          i++;
        }
        // When rebuilding, an existing package node is kept as it is; otherwise a new node is
        // always inserted at the sorted position.
        if (rebuild)
        {
          if (compResult != 0)
          {
            if (DEBUG) Debug.println (this, "Inserting the package '" + packageName + "' into the tree model");
            paletteTreeNode = new PaletteTreeNode (this, pe);
            model.insertNodeInto (paletteTreeNode, fileBranch, i);
          }
          else
          {
            if (DEBUG) Debug.println (this, "We've already got the package '" + packageName + "' so I won't add it to the tree");
          }
        }
        else
        {
          paletteTreeNode = new PaletteTreeNode (this, pe);
          model.insertNodeInto (paletteTreeNode, fileBranch, i);
        }
      }
    }

    return model;
  }


  /** A basic toString() so we can identify object instances. */
  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append ("PaletteEditDialog: addedPalettes: ");
    Iterator iter = addedPalettes.iterator();
    while (iter.hasNext())
    {
      String url = (String) iter.next();
      buf.append (url);
      if (iter.hasNext()) buf.append (", ");
    }
    buf.append ("\n  " + palettes);
    return buf.toString();
  }


  /**
   * This class is used to draw a PaletteEntry package (in the palette tree) using
   * a JCheckBox. The JCheckBox shows whether the package is visible.
   * A JLabel is used to render the file nodes.
   */
  public static class PaletteRenderer extends DefaultTreeCellRenderer implements TreeCellEditor
  {
    /** Checkbox renderer instance. */
    protected JCheckBox checkboxRenderer;

    /** Label used to render the file nodes*/
    protected JLabel fileRenderer;

    /** Reference to the tree instance we are working on.*/
    private JTree tree = null;

    /** List of cell editor listeners*/
    private LinkedList listeners = new LinkedList();

    /** Palettentry which is currently being edited*/
    PaletteEntry editEntry = null;

    /** Palette entry which is currently being renderer*/
    private PaletteEntry renderEntry = null;

    /** Bold font, used for palette files not added by the user*/
    private Font systemFont = null;

    /** Regular tree font*/
    private Font userFont = null;

    private final PaletteOrganizeDialog dialog;

    public PaletteRenderer (final PaletteOrganizeDialog dialog, JTree tree)
    {
      this.dialog = dialog;
      checkboxRenderer = new JCheckBox();
      fileRenderer = new JLabel();
      this.tree = tree;
      checkboxRenderer.setOpaque(true);
      fileRenderer.setOpaque(true);
      checkboxRenderer.addActionListener(new ActionListener(){
        public void actionPerformed (ActionEvent e)
        {
          if (DEBUG) Debug.println (this, "User flipped checkbox on package '" + renderEntry.getPackageName() + "'");
          // renderEntry is the entry rendered just before editing began, because
          // getTreeCellEditorComponent renders the clicked cell on this instance. The new
          // visibility goes straight to the entry, not through the tree model.
          renderEntry.setVisible (((JCheckBox)e.getSource()).isSelected());
        }
      });
    }

    /**
     * Returns component used to render palette or palette entry
     * @param tree the jtree that is asking for the renderer
     * @param value Object that represents a Palette entry
     * @param selected true if the object/node is currently selected
     * @param expanded true if the object/node is currently expanded
     * @param leaf true if the object/node is leaf
     * @param row specifies the node position in the tree
     * @param hasFocus true if object/node currently has focus
     * @return component used to render palette or palette entry
     */
    public Component getTreeCellRendererComponent (JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
      Component renderComp = null;
      // Placeholder text for node types that neither branch below recognizes.
      String file = "Uknown";
      fileRenderer.setText (file);
      // Fonts are taken from the look and feel on the first render only. The bold systemFont marks
      // files the user did not add.
      if (userFont == null)
      {
        userFont = UIManager.getFont("Tree.font");    // the tree's font
        systemFont = new Font (userFont.getName(), Font.BOLD, userFont.getSize());
      }

      renderComp = (Component) fileRenderer;
      if (value instanceof PaletteTreeNode)
      {
        // render the name of the package using a JCheckBox
        PaletteTreeNode paletteNode = (PaletteTreeNode) value;
        renderEntry = paletteNode.getPaletteEntry();
        checkboxRenderer.setSelected(renderEntry.isVisible());    // set the value of checkbox
        checkboxRenderer.setText (renderEntry.getPackageName());    // set label
        renderComp = (Component) checkboxRenderer;
        renderComp.setFont (userFont);    // always uses user font
      }
      else if (value instanceof DefaultMutableTreeNode)
      {
        DefaultMutableTreeNode fileNode = (DefaultMutableTreeNode) value;
        String path = null;
        String url = null;
        String name = null;
        if (fileNode.getUserObject() instanceof String)
        {
          path = (String) fileNode.getUserObject();
          // A plain String node shows its path as its text.
          url = path;
        }
        else if (fileNode.getUserObject() instanceof PalettesFileListEntry)
        {
          PalettesFileListEntry pfle = (PalettesFileListEntry) fileNode.getUserObject();
          path = pfle.getPath();
          url = pfle.getURL();
          name = pfle.getName();
        }
        if (path != null)
        {
          // A file entry's name takes precedence over its URL as the label.
          if (name != null)
            fileRenderer.setText (name);
          else
            fileRenderer.setText (url);
          renderComp = (Component) fileRenderer;
          if (!dialog.addedPalettes.contains (path))
            fileRenderer.setFont (systemFont);
          else
            fileRenderer.setFont (userFont);
        }
      }

      renderComp.setEnabled(tree.isEnabled());

      // set the selection color
      if (selected)
      {
        // Colors are set by hand because the returned components are the opaque checkbox and
        // label, not this renderer.
        renderComp.setBackground(UIManager.getColor("Tree.selectionBackground"));
        renderComp.setForeground(UIManager.getColor("Tree.selectionForeground"));
      }
      else
      {
        renderComp.setBackground(UIManager.getColor("Tree.textBackground"));
        renderComp.setForeground(UIManager.getColor("Tree.textForeground"));
      }

      return renderComp;
    }


    private String listToString (ArrayList list)
    {
      StringBuffer buf = new StringBuffer();
      for (int i = 0; i < list.size(); i++)
      {
        buf.append ("Entry: " + i + "\"" + list.get(i) + "\",");
      }
      return buf.toString();
    }


    /**
     * Overridden method from javax.swing.tree.TreeCellEditor to return a
     * cell component which is render as checkbox
     * @param tree the tree that is asking for the editor
     * @param value the value to assign to cell
     * @param isSelected true then the item is selected, false otherwise
     * @param expanded true if the node is expanded
     * @param leaf true if the node is a leaf
     * @param row the row of the cell to render
     * @return the renderer component for the cell
     */
    public Component getTreeCellEditorComponent (JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row)
    {
      // Rendering the cell here also sets renderEntry, which is copied to editEntry. A file node
      // leaves the previous entry in place.
      Component c = getTreeCellRendererComponent (tree, value, isSelected, expanded, leaf, row, true);
      this.editEntry = renderEntry;
      return c;
    }


    /** Return the value of this cell editor. Overridden.*/
    public Object getCellEditorValue()
    {
      // The checkbox writes visibility straight to the entry, so there is no value to hand back to
      // the tree model.
      return null;
    }


    /**
     * Only a mouse event over a package node starts editing. Keyboard triggers and file nodes
     * never do.
     */
    public boolean isCellEditable (EventObject anEvent)
    {
      boolean editable = false;
      if (anEvent instanceof MouseEvent)
      {
        MouseEvent me = (MouseEvent) anEvent;
        TreePath tp = tree.getPathForLocation (me.getX(), me.getY());
        if (tp != null)
        {
          Object obj = tp.getLastPathComponent();
          if (obj instanceof PaletteTreeNode)
          {
            editable = true;
          }
        }
      }
      return editable;
    }


    /**
     * A click that starts editing a package checkbox does not also select that row.
     */
    public boolean shouldSelectCell (EventObject anEvent)
    {
      return !isCellEditable (anEvent);
    }


    public boolean stopCellEditing()
    {
      return true;
    }


    public void cancelCellEditing()
    {
    }


    public void addCellEditorListener (CellEditorListener l)
    {
      // A listener is stored once however often it is added.
      if (!listeners.contains (l))
        listeners.add (l);
    }


    public void removeCellEditorListener (CellEditorListener l)
    {
      listeners.remove (l);
    }
  }


  /** Tree node that points to a PaletteEntry object and holds whether it is selected or not.*/
  public static class PaletteTreeNode extends DefaultMutableTreeNode
  {
    private PaletteEntry paletteEntry;
    private boolean selected;
    private final PaletteOrganizeDialog dialog;

    /**
     * No user object is set, so valueChanged treats package nodes as not editable and clears them
     * from the selection. The selected flag here is separate from both the tree selection and the
     * entry's visibility.
     */
    public PaletteTreeNode (final PaletteOrganizeDialog dialog, PaletteEntry paletteEntry)
    {
      this.dialog = dialog;
      selected = false;
      this.paletteEntry = paletteEntry;
    }


    /** Returns palette entry*/
    public PaletteEntry getPaletteEntry()
    {
      return paletteEntry;
    }


    /** Returns true if the object/node is selected*/
    public boolean isSelected()
    {
      return selected;
    }


    /** Sets the object/node selection to the passed value*/
    public void setSelected(boolean selected)
    {
      this.selected = selected;
    }


    /**
     * JTree turns nodes into text with toString, so the package name is what it sees for this
     * node.
     */
    public String toString()
    {
      return paletteEntry.getPackageName();
    }
  }
}

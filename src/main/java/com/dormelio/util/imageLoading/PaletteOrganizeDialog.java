package com.dormelio.util.imageLoading;

import com.dormelio.compatibility.CFileChooser;
import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.platform.Platform;
import com.dormelio.util.CTree;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.StringComparator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Insets;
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
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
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
 * <p>
 * <code>PaletteOrganizeDialog</code> is a modal dialog that lets users create new
 * palettes, load palette files, edit and remove the palettes they added
 * </p>
 * 
 */
public class PaletteOrganizeDialog
   extends JDialog
   implements TreeSelectionListener
{

   private static final boolean DEBUG_BUTTONS = false;
   private static final boolean DEBUG = false;

   private static I18n i18n = new I18n(new Object(){});
   private static File defaultDirectory = null;

   private JPanel dialogPane = new JPanel();

   // Button Panel widgets
   private JPanel buttonPanel = new JPanel();
   private JButton newButton = new JButton();
   private JButton loadButton = new JButton();
   private JButton removeButton = new JButton();
   private JButton editButton = new JButton();

   // Palette panel widget
   private JPanel palettePanel = new JPanel();

   // OK Cancel Panel Widgets
   private JPanel okCancelPanel = new JPanel();
   private JButton cancelButton = new JButton();

   private TitledBorder paletteTitle;

   private Palettes palettes = null;
   JTree paletteTree = null;
   private DefaultTreeModel paletteTreeModel = null;
   private Frame frame = null;

   private ArrayList addedPalettes = null;
   private double splitterWeight = 0.61803398875;
   private String addedPalettesKey;

   /**
    * Construct the dialog
    * 
    * @param frame
    *           The parent frame for the dialog
    * @param title
    *           The Dialog title
    * @param addedPalettes
    *           A list to manage palettes that have been added to the palette
    * @param palettes
    *           The <code>Palettes</code> object for all the palettes in the system
    * @param addedPalettesKey
    *           The key passed on when editing palettes and building the edited
    *           palette
    */
   public PaletteOrganizeDialog(Frame frame, String title, ArrayList addedPalettes,
      Palettes palettes, String addedPalettesKey)
   {
      super(frame, title, true);
      this.frame = frame;
      this.palettes = palettes;
      this.addedPalettes = addedPalettes;
      this.addedPalettesKey = addedPalettesKey;

      // Layout failures are logged, not rethrown, so the constructor still returns a dialog.
      try {
         jbInit();
         // pack() lays out and realizes the components before setSize replaces the packed size
         // with a fixed one.
         pack();
         int height = 350;
         // Width keeps the golden ratio to the fixed height: 350 * 1.618 = 566.3, truncated to
         // 566.
         int width = (int) ((float) height * 1.61803398875);
         setSize(width, height);
         // Centres on the parent frame: x = frame x + half the frame width - half the dialog
         // width. A null frame throws here after the size is already set; the catch logs it and
         // the dialog keeps its default position.
         int x = frame.getLocation().x + frame.getSize().width / 2 - getSize().width / 2;
         int y = frame.getLocation().y + frame.getSize().height / 2
            - getSize().height / 2;
         setLocation(x, y);
      } catch (Exception ex) {
         Debug.exception(this, "PaletteEditDialog", ex, true);
      }
   }

   /**
    * Default constructor
    */
   public PaletteOrganizeDialog()
   {
      this(null, "", new ArrayList(), null, "");
   }

   /**
    * Layout the GUI components
    * 
    * @throws Exception
    *            Any errors that occur during construction
    */
   private void jbInit() throws Exception
   {

      paletteTitle = new TitledBorder(i18n.getString("PaletteEditDialog.palettes"));

      // Structure the whole dialog
      dialogPane.setLayout(new BorderLayout());
      dialogPane.add(buttonPanel, BorderLayout.NORTH);
      dialogPane.add(palettePanel, BorderLayout.CENTER);
      dialogPane.add(okCancelPanel, BorderLayout.SOUTH);

      // Initialize the button widgets in the top panel
      initButton(newButton, "newButton", new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            createButton_actionPerformed(e);
         }
      });

      // Initialize the button widgets in the top panel
      initButton(loadButton, "loadButton", new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            loadButton_actionPerformed(e);
         }
      });

      // Initialize the button widgets in the top panel
      initButton(removeButton, "removeButton", new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            removeButton_actionPerformed(e);
         }
      });

      // Initialize the button widgets in the top panel
      initButton(editButton, "editButton", new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            editButton_actionPerformed(e);
         }
      });

      // Initialize the button widgets in the bottom panel
      initButton(cancelButton, "cancelButton", new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            cancelButton_actionPerformed(e);
         }
      });

      // Structure the top button panel
      buttonPanel.setLayout(new GridBagLayout());

      getContentPane().add(dialogPane);

      paletteTreeModel = buildTree(palettes, null, false);
      paletteTree = new CTree(paletteTreeModel);

      palettePanel.setLayout(new BorderLayout());
      palettePanel.setBorder(paletteTitle);

      JScrollPane paletteTreeScroller = new JScrollPane(paletteTree);
      paletteTreeScroller.setBorder(new EmptyBorder(0, 0, 0, 0));
      palettePanel.add(paletteTreeScroller, BorderLayout.CENTER);

      // Structure the bottom OK Cancel panel
      okCancelPanel.setLayout(new GridBagLayout());
      int index = 0;
      buttonPanel.add(newButton, new GridBagConstraint(index++, 0, 1, 1, 0, 0,
         GridBagConstraint.CENTER, GridBagConstraint.NONE, new Insets(5, 5, 5, 5),
         0, 0));
      buttonPanel.add(loadButton, new GridBagConstraint(index++, 0, 1, 1, 0, 0,
         GridBagConstraint.CENTER, GridBagConstraint.NONE, new Insets(5, 5, 5, 5),
         0, 0));
      buttonPanel
         .add(removeButton, new GridBagConstraint(index++, 0, 1, 1, 0, 0,
            GridBagConstraint.CENTER, GridBagConstraint.NONE, new Insets(5, 5, 5,
               5), 0, 0));
      buttonPanel.add(editButton, new GridBagConstraint(index++, 0, 1, 1, 0, 0,
         GridBagConstraint.CENTER, GridBagConstraint.NONE, new Insets(5, 5, 5, 5),
         0, 0));
      // Filler panel with weightx 1 takes the spare width, keeping the buttons to the left.
      buttonPanel.add(new JPanel(), new GridBagConstraint(index++, 0, 1, 1, 1.0, 0,
         GridBagConstraint.CENTER, GridBagConstraint.HORIZONTAL, new Insets(5, 5,
            5, 5), 0, 0));

      index = 0;
      // Here the filler comes first, pushing Cancel to the right edge.
      okCancelPanel.add(new JPanel(), new GridBagConstraint(index++, 0, 1, 1, 1.0,
         0, GridBagConstraint.CENTER, GridBagConstraint.HORIZONTAL, new Insets(5, 5,
            5, 5), 0, 0));
      okCancelPanel.add(cancelButton, new GridBagConstraint(index++, 0, 1, 1, 0, 0,
         GridBagConstraint.CENTER, GridBagConstraint.NONE, new Insets(5, 5, 5, 5),
         0, 0));

      // The root is hidden; root handles let the top-level file nodes be expanded and collapsed.
      paletteTree.setRootVisible(false);
      paletteTree.setShowsRootHandles(true);
      paletteTree.setCellRenderer(new PaletteRenderer(this, paletteTree));
      // Renderer and editor are separate instances because each reuses a single checkbox. Painting
      // other rows through a shared instance would overwrite the text and state of the checkbox
      // being edited.
      paletteTree.setCellEditor(new PaletteRenderer(this, paletteTree));
      // The tree must be editable for the palette checkboxes to toggle through the cell editor.
      paletteTree.setEditable(true);
      // This model allows discontiguous multiple selection, which the remove action handles.
      paletteTree.setSelectionModel(new DefaultTreeSelectionModel());
      paletteTree.addTreeSelectionListener(this);

      expandAll(paletteTree);

      // Clicks on palette nodes or empty space clear the selection
      paletteTree.addMouseListener(new MouseAdapter()
      {
         public void mouseClicked(MouseEvent e)
         {

            if (e instanceof MouseEvent) {
               MouseEvent mouseEvent = (MouseEvent) e;
               TreePath path = paletteTree.getPathForLocation(mouseEvent.getX(),
                  mouseEvent.getY());
               // A null path means empty space was clicked. That falls through to clear the
               // selection, as does a palette node, while a file node returns early and keeps its
               // selection.
               if (path != null) {
                  Object node = path.getLastPathComponent();
                  if (!(node instanceof PaletteTreeNode)) return;
               }
               paletteTree.clearSelection();
            }
         }
      });
      // Both start disabled; valueChanged enables them only for a selection of user-added files.
      removeButton.setEnabled(false);
      editButton.setEnabled(false);
   }

   /**
    * Initialize a button, setting look, text and event handlers
    * 
    * @param button
    *           The button to initialize
    * @param buttonName
    *           The name of the I18n property that stores the name of the button
    * @param listener
    *           the action listener to register to the button
    */
   private void initButton(JButton button, String buttonName, ActionListener listener)
   {
      String buttonData = "PaletteEditDialog." + buttonName;
      // Each resource is looked up separately, so a missing text, icon or tooltip leaves that
      // property at its default without skipping the others.
      try {
         button.setText(i18n.getString(buttonData + "Text"));
      } catch (Exception ex) {
      }
      try {
         button.setIcon(i18n.getIcon(buttonData + "Icon"));
         // A button with an icon but no text is fixed at 32x32, so icon-only buttons share one
         // size.
         if (button.getText() == null || "".equals(button.getText()))
            button.setPreferredSize(new Dimension(32, 32));
      } catch (Exception ex) {
      }
      try {
         button.setToolTipText(i18n.getString(buttonData + "ToolTip"));
      } catch (Exception ex) {
      }
      button.addActionListener(listener);
   }

   /**
    * Listen for node selection and take action if the node is a URL string node
    * 
    * @param e
    *           the event that represents the node selection
    */
   public void valueChanged(TreeSelectionEvent e)
   {
      boolean visible = false;
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) paletteTree
         .getLastSelectedPathComponent();
      if (node != null) {
         Object nodeInfo = node.getUserObject();
         // Clearing the selection fires this listener again with no selected node, which disables
         // both buttons; the outer call then finishes with visible still false.
         if (!(nodeInfo instanceof String) && !(nodeInfo instanceof PalettesFileListEntry)) {
            paletteTree.clearSelection();
         } else {
            String path = "**";
            Object info = node.getUserObject();
            if (info instanceof String) {
               path = (String) info;
            } else if (info instanceof PalettesFileListEntry) {
               // For a file entry the key looked up here is its path, as in the edit and remove
               // actions and the renderer.
               path = ((PalettesFileListEntry) info).getPath();
            }
            if (addedPalettes.contains(path)) {
               visible = true;
            } else {
               paletteTree.clearSelection();
            }
         }
      }

      // Remove needs one or more selected user-added files, edit exactly one;
      // editButton_actionPerformed relies on this to find a selection path.
      removeButton.setEnabled(paletteTree.getSelectionCount() > 0 && visible);
      editButton.setEnabled(paletteTree.getSelectionCount() == 1 && visible);
   }

   /**
    * Expand the entire tree
    * 
    * @param tree
    *           The tree to expand
    */
   private void expandAll(JTree tree)
   {
      // getRowCount is read again on each pass because expanding a row adds its children as new
      // rows. The loop therefore reaches and expands every nested level.
      for (int row = 0; row < tree.getRowCount(); row++)
         tree.expandRow(row);
   }

   /**
    * Action performed when the Cancel button is pressed
    * 
    * @param e
    *           the event for the button push
    */
   final void cancelButton_actionPerformed(ActionEvent e)
   {
      this.hide();
   }

   /**
    * Load a new palette file
    * 
    * @param e
    *           the event that triggered the action
    */
   final void loadButton_actionPerformed(ActionEvent e)
   {
      // defaultDirectory is static, so the last chosen location is shared by every instance of
      // this dialog. It is set below to the first selected file.
      if (defaultDirectory == null) defaultDirectory = Platform.getDefaultDir();
      JFileChooser chooser = new CFileChooser(defaultDirectory);
      chooser.setDialogTitle(i18n.getString("PaletteEditDialog.browseTitle"));
      chooser.resetChoosableFileFilters();
      chooser.removeChoosableFileFilter(chooser.getAcceptAllFileFilter());
      chooser.addChoosableFileFilter(new PaletteFileFilter());
      chooser.setMultiSelectionEnabled(true);

      int returnVal = chooser.showOpenDialog(this);
      if (returnVal == JFileChooser.APPROVE_OPTION) {
         File[] files = chooser.getSelectedFiles();
         // If the multi-selection array comes back empty, the single selected file is used
         // instead.
         if (files.length == 0) {
            files = new File[1];
            files[0] = chooser.getSelectedFile();
         }
         defaultDirectory = files[0];
         palettes.getFileArrayList().size();
         boolean fileAdded = false;
         for (int i = 0; i < files.length; i++) {
            // Null entries and anything that is not a regular file are skipped.
            if (files[i] != null && files[i].isFile()) {
               boolean added = palettes.loadPaletteFile(files[i], true);
               fileAdded |= added;
               String canonicalPath;
               // Recorded under the canonical path, so one file reached by different names is
               // listed once. If canonicalising fails the plain path is used.
               try {
                  canonicalPath = files[i].getCanonicalPath();
               } catch (Exception ex) {
                  canonicalPath = files[i].getPath();
               }
               // Only files the palettes report as newly loaded are recorded, and never twice.
               if (added && !addedPalettes.contains(canonicalPath)) {
                  addedPalettes.add(canonicalPath);
               }
            }
         }

         // The tree is rebuilt only when at least one file loaded; otherwise the user is told that
         // no files were added.
         if (fileAdded) {
            paletteTree.setModel(buildTree(palettes, null, true));
            expandAll(paletteTree);
            paletteTree.repaint();
         } else {
            JOptionPane.showMessageDialog(this, i18n
               .getString("PaletteEditDialog.noFilesAdded"), i18n
               .getString("PaletteEditDialog.noFilesAddedTitle"),
               JOptionPane.INFORMATION_MESSAGE);
         }
      }
   }

   /**
    * Edit the palette that includes the selected object in the tree
    * 
    * @param e
    *           The event that triggered the edit
    */
   final void editButton_actionPerformed(ActionEvent e)
   {

      // The edit button is enabled only for exactly one selection, so a selection path exists
      // here.
      TreePath selectedPath = paletteTree.getSelectionPath();
      Object object = selectedPath.getLastPathComponent();

      // Halt if an object is selected other than a <code>DefaultMutableTreeNode</code>
      // or URL node
      if (object instanceof DefaultMutableTreeNode) {
         DefaultMutableTreeNode node = (DefaultMutableTreeNode) object;
         if (node.getUserObject() instanceof String
            || node.getUserObject() instanceof PalettesFileListEntry) {
            String path = "**";
            Object info = node.getUserObject();
            if (info instanceof String) {
               path = (String) info;
            } else if (info instanceof PalettesFileListEntry) {
               path = ((PalettesFileListEntry) info).getPath();
            }
            // Only user-added palettes may be edited; any other file gets a message naming its
            // path.
            if (addedPalettes.contains(path)) {
               PaletteBuilderDialog builder = new PaletteBuilderDialog(frame, i18n
                  .getString("PaletteEditDialog.createTitle"), true, path,
                  addedPalettesKey);
               // The builder is modal, so show() returns only once it closes, and the saved path
               // can then be read.
               builder.show();
               String savedPath = builder.getSavedFilePath();
               // A null saved path means nothing was written, and the palettes and tree are left
               // unchanged.
               if (savedPath != null) {
                  // Since the palette has been saved, we need to create a Palettes
                  // object that maps to the
                  // new saved file and merge those into the main Palettes list
                  palettes.removeFile(path);
                  // The edited file's palettes are removed first, so the tree lists those loaded
                  // from the saved file in their place.
                  LinkedList list = new LinkedList();
                  list.add(new PalettesFileListEntry(savedPath, savedPath));
                  Palettes newPalette = Palettes
                     .palettesFactory("com.dormelio.util.imageLoading.palette",
                        list, true, this, null, addedPalettesKey);
                  palettes.mergePalette(this, newPalette);
                  paletteTree.setModel(buildTree(palettes, null, false));
                  expandAll(paletteTree);
                  addedPalettes.add(savedPath);
                  paletteTree.repaint();
               }
               builder.dispose();
               builder = null;
            } else {
               JOptionPane.showMessageDialog(this, i18n.getString(
                  "PaletteEditDialog.cannotEdit", path), i18n
                  .getString("PaletteEditDialog.cannotEditTitle"),
                  JOptionPane.INFORMATION_MESSAGE);
            }
         }
      }
   }

   /**
    * Action performed when the Remove button is pressed
    * 
    * @param e
    *           the event for the button push
    */
   final void removeButton_actionPerformed(ActionEvent e)
   {
      boolean removed = false;
      TreePath[] treePaths = new TreePath[paletteTree.getSelectionCount()];
      // A single selection is read with getSelectionPath; otherwise every selected path is taken.
      if (treePaths.length == 1)
         treePaths[0] = paletteTree.getSelectionPath();
      else
         treePaths = paletteTree.getSelectionPaths();
      for (int pathIndex = 0; pathIndex < treePaths.length; pathIndex++) {
         Object object = treePaths[pathIndex].getLastPathComponent();
         if (object instanceof DefaultMutableTreeNode) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) object;
            if (node.getUserObject() instanceof String
               || node.getUserObject() instanceof PalettesFileListEntry) {
               Object userObject = node.getUserObject();
               String path = "";
               if (userObject instanceof String) {
                  path = (String) node.getUserObject();
               } else if (userObject instanceof PalettesFileListEntry) {
                  path = ((PalettesFileListEntry) userObject).getPath();
               }
               if (addedPalettes.contains(path)) {
                  // Each user-added file is confirmed on its own; cancelling one skips only that
                  // file and the loop goes on.
                  if (JOptionPane.showConfirmDialog(this, i18n.getString(
                     "PaletteEditDialog.confirm", path), i18n
                     .getString("PaletteEditDialog.confirmTitle"),
                     JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
                     palettes.removeFile(path);
                     addedPalettes.remove(path);
                     removed = true;
                  }
               } else {
                  JOptionPane.showMessageDialog(this, i18n.getString(
                     "PaletteEditDialog.cannotEdit", path), i18n
                     .getString("PaletteEditDialog.cannotEditTitle"),
                     JOptionPane.INFORMATION_MESSAGE);
               }
            }
         }
      }
      // The tree is rebuilt once after all removals, not once per file.
      if (removed) {
         paletteTree.setModel(buildTree(palettes, null, false));
         expandAll(paletteTree);
         paletteTree.repaint();
      }
      System.gc();
   }

   /**
    * Action performed when the Create button is pressed
    * 
    * @param e
    *           the event for the button push
    */
   final void createButton_actionPerformed(ActionEvent e)
   {
      PaletteBuilderDialog builder = new PaletteBuilderDialog(frame, i18n
         .getString("PaletteEditDialog.createTitle"), true);
      builder.show();
      // Modal builder: the saved path is available once show() returns, and null means nothing was
      // saved.
      String savedPath = builder.getSavedFilePath();
      if (savedPath != null) {
         // Since the palette has been saved, we need to create a Palettes object that
         // maps to the
         // new saved file and merge those into the main Palettes list
         LinkedList list = new LinkedList();
         list.add(new PalettesFileListEntry(savedPath, savedPath));
         Palettes newPalette = Palettes.palettesFactory(
            "com.dormelio.util.imageLoading.palette", list, true, this, null, "");
         palettes.mergePalette(this, newPalette);
         paletteTree.setModel(buildTree(palettes, null, true));
         // Recorded once, even if the same file was saved before.
         if (!addedPalettes.contains(savedPath)) addedPalettes.add(savedPath);
         expandAll(paletteTree);
         paletteTree.repaint();
      }
      builder.dispose();
      builder = null;
   }

   private DefaultTreeModel buildTree(Palettes palettes, DefaultTreeModel oldModel,
      boolean merge)
   {

      DefaultTreeModel model = oldModel;
      DefaultMutableTreeNode root = null;

      // Need this map to hold all the containers for palette entries
      // Structure is a top level TreeMap cataloguing the tree structure
      // Under that is a TreeMap for file-based palettes as well as
      // a mapping of palette package key to each <code>PaletteTreeNode</code>
      TreeMap fileMap = new TreeMap(new StringComparator());

      // For a two level tree, one level for the paths and one for the palette package
      // names,
      // a map to lookup the URL path based on the file name is needed
      HashMap urlMapping = new HashMap();

      // Fill the top level file map index with the paths from the palette entries
      Iterator paletteEntryIterator = palettes.paletteEntryIterator();
      while (paletteEntryIterator.hasNext()) {
         PaletteEntry paletteEntry = (PaletteEntry) paletteEntryIterator.next();
         // Loop through the image data in this palette
         Iterator imageDataIterator = paletteEntry.imageDataIterator();
         while (imageDataIterator.hasNext()) {
            ImageData imageData = (ImageData) imageDataIterator.next();
            // Put all of the entries into a map for easy lookup
            // Because we're using a map, we won't lose anything if duplicate
            // source files are given, for example, two image data objects from the
            // same file.
            if (!urlMapping.containsKey(imageData.getSourceFile()))
               urlMapping.put(imageData.getSourceFile(), imageData.getURL());
            // fileMap maps source file to a map of package name to PaletteTreeNode. A palette
            // whose images come from several files therefore appears under each of those files,
            // but only once per file.
            TreeMap fileMapEntry = (TreeMap) fileMap.get(imageData.getSourceFile());
            if (fileMapEntry == null) {
               fileMapEntry = new TreeMap(new StringComparator());
               fileMap.put(imageData.getSourceFile(), fileMapEntry);
            }
            PaletteTreeNode paletteTreeNode = (PaletteTreeNode) fileMapEntry
               .get(paletteEntry.getPackageName());
            if (paletteTreeNode == null) {
               paletteTreeNode = new PaletteTreeNode(paletteEntry);
               fileMapEntry.put(paletteEntry.getPackageName(), paletteTreeNode);
            }
         }
      }

      // Get the root from the old node if it's not null and build the new one
      if (model != null) root = (DefaultMutableTreeNode) model.getRoot();
      if (root == null) {
         root = new DefaultMutableTreeNode();
         model = new DefaultTreeModel(root);
      }

      // Insert a sorted node for each file path, with its palettes below it
      Iterator fileMapIterator = fileMap.entrySet().iterator();
      while (fileMapIterator.hasNext()) {
         Map.Entry fileEntry = (Map.Entry) fileMapIterator.next();
         String pathName = (String) fileEntry.getKey();
         String url = (String) urlMapping.get(pathName);
         PalettesFileListEntry entry = new PalettesFileListEntry(pathName, url);
         DefaultMutableTreeNode node = null;
         int index = 0;
         int compare = -1;
         // Finds where this path goes among root's children by String.compareTo. The loop stops at
         // the first child not less than the path, so index is that child's position, or the child
         // count when every child sorts lower. On an empty root compare stays -1 and the node goes
         // in at 0.
         for (int limit = root.getChildCount(); index < limit; index++) {
            node = (DefaultMutableTreeNode) root.getChildAt(index);
            Object userObject = node.getUserObject();
            String nodePathName;
            if (userObject instanceof String)
               nodePathName = (String) userObject;
            else if (userObject instanceof PalettesFileListEntry)
               nodePathName = ((PalettesFileListEntry) userObject).getPath();
            else
               nodePathName = "";
            compare = pathName.compareTo(nodePathName);
            if (compare <= 0) break;
         }
         // With merge set, a path equal to an existing child (compare 0) reuses that child as
         // node, so its palettes land under it; otherwise a new file node is inserted. Without
         // merge an equal path still gets a node of its own, so duplicates are avoided only when
         // merging into a root that already has children.
         if (!merge || compare != 0) {
            node = new DefaultMutableTreeNode(entry);
            model.insertNodeInto(node, root, index);
         }
         // Loop through the palette keys file map
         TreeMap fileMapEntry = (TreeMap) fileEntry.getValue();
         paletteEntryIterator = fileMapEntry.entrySet().iterator();
         while (paletteEntryIterator.hasNext()) {
            Map.Entry palette = (Map.Entry) paletteEntryIterator.next();
            PaletteEntry paletteEntry = ((PaletteTreeNode) palette.getValue())
               .getPaletteEntry();
            String packageName = paletteEntry.getPackageName();
            index = 0;
            compare = -1;
            PaletteTreeNode paletteTreeNode = null;
            // Same ordered search among this file node's palette children, by package name. A
            // freshly inserted file node has no children, so its first palette goes in at 0 and
            // the rest follow by this search.
            for (int limit = node.getChildCount(); index < limit; index++) {
               paletteTreeNode = (PaletteTreeNode) node.getChildAt(index);
               String oldPackageName = paletteTreeNode.getPaletteEntry()
                  .getPackageName();
               compare = packageName.compareTo(oldPackageName);
               if (compare <= 0) break;
            }
            // The nodes placed in the tree are new PaletteTreeNode objects; the ones held in
            // fileMap only carry each entry from the first pass to this one.
            if (!merge || compare != 0) {
               paletteTreeNode = new PaletteTreeNode(paletteEntry);
               model.insertNodeInto(paletteTreeNode, node, index);
            }
         }
      }

      return model;
   }

   /**
    * Describe this dialog
    * 
    * @return The added palette paths and the palettes
    */
   public String toString()
   {
      StringBuffer buf = new StringBuffer();
      buf.append("PaletteEditDialog: addedPalettes: ");
      for (Iterator iter = addedPalettes.iterator(); iter.hasNext();) {
         String path = (String) iter.next();
         buf.append(path);
         if (iter.hasNext()) buf.append(", ");
      }
      buf.append("\n  " + palettes);
      return buf.toString();
   }

   /**
    * Renders cells for the top level node and second level nodes of the
    * <code>PaletteOrganizeDialog</code>
    */
   public static class PaletteRenderer
      extends DefaultTreeCellRenderer
      implements TreeCellEditor
   {

      protected JCheckBox checkboxRenderer;
      protected JLabel fileRenderer;

      private JTree tree;
      private LinkedList listeners;
      PaletteEntry editEntry;
      private PaletteEntry renderEntry;
      private Font systemFont;
      private Font userFont;
      private final PaletteOrganizeDialog dialog;

      /**
       * Construct the renderer
       * 
       * @param dialog
       *           The dialog that owns the tree
       * @param tree
       *           The internal <code>JTree</code> that contains the tree nodes that need
       *           rendering
       */
      public PaletteRenderer(PaletteOrganizeDialog dialog, JTree tree)
      {
         super();
         // The dialog is kept so its addedPalettes list can choose the font for file rows.
         this.dialog = dialog;
         checkboxRenderer = new JCheckBox();
         fileRenderer = new JLabel();
         this.tree = null;
         listeners = new LinkedList();
         editEntry = null;
         renderEntry = null;
         systemFont = null;
         userFont = null;

         this.tree = tree;

         // Opaque, so the background set for each row is actually painted.
         checkboxRenderer.setOpaque(true);
         fileRenderer.setOpaque(true);

         // Toggling the checkbox writes visibility straight into the palette being edited; nothing
         // is committed through the editor value.
         checkboxRenderer.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               if (editEntry != null)
                  editEntry.setVisible(checkboxRenderer.isSelected());
            }
         });
      }

      /**
       * Get the cell renderer component for the path of this node
       * 
       * @param tree
       *           The internal tree
       * @param value
       *           The object being rendered
       * @param selected
       *           whether the node is selected
       * @param expanded
       *           whether the node is expanded
       * @param leaf
       *           whether the node is a leaf
       * @param row
       *           the row position in the tree
       * @param hasFocus
       *           whether the node has focus
       * @return The component that renders the node
       */
      public Component getTreeCellRendererComponent(JTree tree, Object value,
         boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)

      {
         // The label is shared by every row, so its text is reset on each call. A node whose user
         // object is neither a String nor a file entry keeps this placeholder.
         fileRenderer.setText("Uknown");

         // Fonts are derived once, from the label's font on the first render. The system font is
         // bold italic and 4 points larger, e.g. 12 pt becomes 16 pt.
         if (userFont == null) {
            userFont = fileRenderer.getFont();
            systemFont = new Font(userFont.getName(), Font.BOLD | Font.ITALIC,
               userFont.getSize() + 4);
         }

         Component component = fileRenderer;
         // First check to see if we're rendering a PaletteTreeNode
         // and if so return the checkboxRenderer
         if (value instanceof PaletteTreeNode) {
            PaletteTreeNode paletteTreeNode = (PaletteTreeNode) value;
            renderEntry = paletteTreeNode.getPaletteEntry();
            checkboxRenderer.setSelected(renderEntry.isVisible());
            checkboxRenderer.setText(renderEntry.getPackageName());
            component = checkboxRenderer;
         }
         // Otherwise, return the fileRenderer label
         else if (value instanceof DefaultMutableTreeNode) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            String path = null;
            String name = null;
            if (node.getUserObject() instanceof String) {
               path = (String) node.getUserObject();
               name = path;
            } else if (node.getUserObject() instanceof PalettesFileListEntry) {
               PalettesFileListEntry entry = (PalettesFileListEntry) node
                  .getUserObject();
               path = entry.getPath();
               name = entry.getURL();
            }
            if (path != null) {
               fileRenderer.setText(name);
               component = fileRenderer;
               // Files not recorded in addedPalettes are drawn in the system font, setting apart
               // the ones the user did not add.
               if (!dialog.addedPalettes.contains(path))
                  fileRenderer.setFont(systemFont);
               else
                  fileRenderer.setFont(userFont);
            }
         }

         // Enabled state and background are set on every call because the shared components are
         // opaque and would otherwise keep the previous row's settings.
         component.setEnabled(tree.isEnabled());
         if (selected)
            component.setBackground(Color.lightGray);
         else
            component.setBackground(tree.getBackground());
         return component;

      }

      /**
       * Convert a list of Palette file name strings to a printable string
       * 
       * @param list
       *           The list to convert
       * @return The printable string value of the list
       */
      private String listToString(ArrayList list)
      {
         StringBuffer buf = new StringBuffer();
         for (int i = 0; i < list.size(); i++)
            buf.append("Entry: " + i + "\"" + list.get(i) + "\",");
         return buf.toString();
      }

      /**
       * Gets the cell editor information
       * 
       * @param tree
       *           the internal tree
       * @param value
       *           the object being edited
       * @param isSelected
       *           whether the object is selected
       * @param expanded
       *           whether the object is expanded
       * @param leaf
       *           whether the object is a leaf
       * @param row
       *           the row position
       * @return the component that represents this object in its editable state
       */
      public Component getTreeCellEditorComponent(JTree tree, Object value,
         boolean isSelected, boolean expanded, boolean leaf, int row)
      {
         Component c = getTreeCellRendererComponent(tree, value, isSelected, expanded,
            leaf, row, true);
         // renderEntry was just set by the render call above, but only when value is a
         // PaletteTreeNode. isCellEditable lets mouse editing start on nothing else, so editEntry
         // names the palette whose checkbox is shown.
         editEntry = renderEntry;
         return c;
      }

      /**
       * Gets the cell editing value
       * 
       * @return null
       */
      public Object getCellEditorValue()
      {
         // Visibility is already applied by the checkbox listener, so there is no edited value to
         // hand back.
         return null;
      }

      /**
       * Is the cell editable
       * 
       * @param anEvent
       *           The event to query
       * @return Whether the cell is editable
       */
      public boolean isCellEditable(EventObject anEvent)
      {
         // Editing starts only from a mouse event that lands on a palette node. Keyboard requests,
         // or calls with no event, never open the checkbox.
         if (anEvent instanceof MouseEvent) {
            MouseEvent mouseEvent = (MouseEvent) anEvent;
            TreePath path = tree.getPathForLocation(mouseEvent.getX(), mouseEvent
               .getY());
            if (path != null) {
               Object node = path.getLastPathComponent();
               return node instanceof PaletteTreeNode;
            }
         }
         // For DefaultMutableTreeNodes and all other junk
         return false;
      }

      /**
       * Should the cell be selected
       * 
       * @param anEvent
       *           The event to query
       * @return Whether the cell is selectable
       */
      public boolean shouldSelectCell(EventObject anEvent)
      {
         // Only cells that are not editable get selected
         return !isCellEditable(anEvent);
      }

      /**
       * Stop editing the cell
       * 
       * @return True
       */
      public boolean stopCellEditing()
      {
         return true;
      }

      /**
       * Cancel editing the cell
       */
      public void cancelCellEditing()
      {
      }

      /**
       * Add a listener to the cell
       * 
       * @param l
       *           The listener to add
       */
      public void addCellEditorListener(CellEditorListener l)
      {
         if (!listeners.contains(l)) listeners.add(l);
      }

      /**
       * Remove an event listener from the cell
       * 
       * @param l
       *           The listener to remove
       */
      public void removeCellEditorListener(CellEditorListener l)
      {
         listeners.remove(l);
      }
   }

   /**
    * <p>
    * PaletteTreeNode is a palette entry that can be checked as visible or not
    * </p>
    * 
    */
   public class PaletteTreeNode
      extends DefaultMutableTreeNode
   {

      private PaletteEntry paletteEntry;
      private boolean selected = false;

      public PaletteTreeNode(PaletteEntry paletteEntry)
      {
         super();
         this.paletteEntry = paletteEntry;
      }

      public PaletteEntry getPaletteEntry()
      {
         return paletteEntry;
      }

      public boolean isSelected()
      {
         return selected;
      }

      public void setSelected(boolean selected)
      {
         this.selected = selected;
      }

      /**
       * Get the string representation of this <code>PaletteEntry</code> node in a tree
       * 
       * @return The name of the package that represents this <code>PaletteEntry</code>
       *         object
       */
      public String toString()
      {
         // JTree converts nodes to text through toString, so this node reads as its package name.
         return paletteEntry.getPackageName();
      }
   }
}

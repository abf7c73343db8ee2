/*
 * Shows a Palettes collection as a tree and lets the user add, create, edit or remove palette
 * files, and toggle each palette's visibility. Top-level rows hold a PalettesFileListEntry for
 * each image source file, and their children are PaletteTreeNode rows, one per package name. Every
 * button handler changes the caller's Palettes object and addedPalettes list in place, then
 * rebuilds the tree with buildTree. Only paths listed in addedPalettes can be removed or edited,
 * and valueChanged enforces this by clearing any other selection. Palette rows are drawn as check
 * boxes, and the renderer's listener writes visibility straight to the PaletteEntry.
 */
package com.dormelio.util.imageLoading;

import com.dormelio.compatibility.CFileChooser;
import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.platform.Platform;
import com.dormelio.util.CTree;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.StringComparator;
import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;
import com.sun.java.util.collections.Iterator;
import com.sun.java.util.collections.LinkedList;
import com.sun.java.util.collections.Map;
import com.sun.java.util.collections.TreeMap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.EventObject;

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
 * A modal dialog that is also its own tree selection listener, so valueChanged decides which
 * buttons are enabled.
 */
public class PaletteOrganizeDialog extends JDialog implements TreeSelectionListener
{
   private static final boolean DEBUG_BUTTONS = false;
   private static final boolean DEBUG = false;

   /**
    * Shared by all instances. Every label, icon, tooltip and message key used in this file starts
    * with "PaletteEditDialog.".
    */
   private static I18n i18n = new I18n( new Object() {} );

   /**
    * Static, so it is shared by every dialog in the JVM. It is filled lazily from
    * Platform.getDefaultDir on the first load, then set to the first chosen file so the next
    * chooser starts there.
    */
   private static File defaultDirectory = null;

   private JPanel dialogPane = new JPanel();
   private JPanel buttonPanel = new JPanel();
   private JButton newButton = new JButton();
   private JButton loadButton = new JButton();
   private JButton removeButton = new JButton();
   private JButton editButton = new JButton();
   private JPanel palettePanel = new JPanel();
   private JPanel okCancelPanel = new JPanel();
   private JButton cancelButton = new JButton();

   private TitledBorder paletteTitle;
   /**
    * The caller's Palettes object. Handlers change it in place, and the tree is only a view that
    * is rebuilt from it after each change.
    */
   private Palettes palettes = null;
   JTree paletteTree = null;
   private DefaultTreeModel paletteTreeModel = null;
   private Frame frame = null;
   /**
    * The caller's list of user-added file paths, changed in place so the caller sees additions and
    * removals. Membership decides whether a file can be removed or edited, and which font its row
    * gets.
    */
   private ArrayList addedPalettes = null;
   private double splitterWeight = 0.61803398875;
   /**
    * Handed on to PaletteBuilderDialog and palettesFactory when an existing file is edited.
    */
   private String addedPalettesKey;

   public PaletteOrganizeDialog( Frame frame, String title, ArrayList addedPalettes, Palettes palettes, String addedPalettesKey )
   {
      // The third argument, true, makes the dialog modal over the given frame.
      super( frame, title, true );
      this.frame = frame;
      this.palettes = palettes;
      this.addedPalettes = addedPalettes;
      this.addedPalettesKey = addedPalettesKey;
      try
      {
         // jbInit must run first because it builds the tree from palettes. The explicit setSize
         // below then overrides the size that pack chose.
         jbInit();
         pack();

         int height = 350;
         // Width is derived from height. For example, (int)(350 * 1.61803398875) = (int)566.31 =
         // 566, so the dialog is 566 by 350.
         int width = (int)(( float )height * 1.61803398875 );

         setSize( width, height );

         // Centres the dialog on the frame. For example, a frame at x 100 with width 800 gives 100
         // + 400 - 283 = 217.
         int x = (( Point )frame.getLocation()).x + frame.getSize().width/2 - getSize().width/2;
         int y = (( Point )frame.getLocation()).y + frame.getSize().height/2 - getSize().height/2;

         setLocation( x, y );
      }
      catch ( Exception ex )
      {
         // Any exception during setup is logged here instead of being thrown, so the constructor
         // always returns, possibly with a partly built dialog.
         Debug.exception( this, "PaletteEditDialog", ex, true );
      }
   }

   public PaletteOrganizeDialog( )
   {
      // Delegates with no owner frame, no Palettes, an empty added list, and an empty title and
      // key.
      this( null, "", new ArrayList(), null, "" );
   }

   /**
    * Wires the buttons, builds the tree model from palettes before the CTree is created, lays out
    * the panels and installs the renderer and editor. Remove and edit start disabled until
    * valueChanged enables them.
    */
   private void jbInit() throws Exception
   {
      paletteTitle = new TitledBorder( i18n.getString( "PaletteEditDialog.palettes" ));

      dialogPane.setLayout( new BorderLayout());
      dialogPane.add( buttonPanel, BorderLayout.NORTH);
      dialogPane.add( palettePanel, BorderLayout.CENTER);
      dialogPane.add( okCancelPanel, BorderLayout.SOUTH);

      initButton( newButton, "newButton", new ActionListener()
      {
         public void actionPerformed( ActionEvent e )
         {
            createButton_actionPerformed( e );
         }
      });
      initButton( loadButton, "loadButton", new ActionListener()
      {
         public void actionPerformed( ActionEvent e )
         {
            loadButton_actionPerformed( e );
         }
      });
      initButton( removeButton, "removeButton", new ActionListener()
      {
         public void actionPerformed( ActionEvent e )
         {
            removeButton_actionPerformed( e );
         }
      });
      initButton( editButton, "editButton", new ActionListener()
      {
         public void actionPerformed( ActionEvent e )
         {
            editButton_actionPerformed( e );
         }
      });
      initButton( cancelButton, "cancelButton", new ActionListener()
      {
         public void actionPerformed( ActionEvent e )
         {
            cancelButton_actionPerformed( e );
         }
      });

      buttonPanel.setLayout( new GridBagLayout());
      getContentPane().add( dialogPane );

      // With no old model, buildTree always creates a fresh root and model.
      paletteTreeModel = buildTree( palettes, null, false );
      paletteTree = new CTree( paletteTreeModel );
      palettePanel.setLayout( new BorderLayout());
      palettePanel.setBorder( paletteTitle );

      JScrollPane paletteTreeScroller = new JScrollPane( paletteTree );
      paletteTreeScroller.setBorder( new EmptyBorder( 0, 0, 0, 0 ));
      palettePanel.add( paletteTreeScroller, BorderLayout.CENTER);

      okCancelPanel.setLayout( new GridBagLayout());

      {
         // Columns are numbered left to right. In each panel, an empty JPanel with weightx 1 and
         // horizontal fill takes the spare width. In the top row it comes last, keeping the four
         // buttons at the left. In the bottom row it comes first, pushing Cancel to the right.
         int index = 0;

         buttonPanel.add( newButton, new GridBagConstraint( index++, 0, 1, 1, 0, 0,
            GridBagConstraint.CENTER, GridBagConstraint.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ));
         buttonPanel.add( loadButton, new GridBagConstraint( index++, 0, 1, 1, 0, 0,
            GridBagConstraint.CENTER, GridBagConstraint.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ));
         buttonPanel.add( removeButton, new GridBagConstraint( index++, 0, 1, 1, 0, 0,
            GridBagConstraint.CENTER, GridBagConstraint.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ));
         buttonPanel.add( editButton, new GridBagConstraint( index++, 0, 1, 1, 0, 0,
            GridBagConstraint.CENTER, GridBagConstraint.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ));
         buttonPanel.add( new JPanel(), new GridBagConstraint( index++, 0, 1, 1, 1, 0,
            GridBagConstraint.CENTER, GridBagConstraint.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0, 0 ));

         index = 0;
         okCancelPanel.add( new JPanel(), new GridBagConstraint( index++, 0, 1, 1, 1, 0,
            GridBagConstraint.CENTER, GridBagConstraint.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0, 0 ));
         okCancelPanel.add( cancelButton, new GridBagConstraint( index++, 0, 1, 1, 0, 0,
            GridBagConstraint.CENTER, GridBagConstraint.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ));
      }

      // The root is hidden so source files appear as top-level rows, and root handles stay shown
      // so those rows can be collapsed.
      paletteTree.setRootVisible( false );
      paletteTree.setShowsRootHandles( true );
      // The renderer and editor are separate instances, each with its own renderEntry. Painting
      // other rows through the renderer therefore does not change the entry the editor's check box
      // acts on.
      paletteTree.setCellRenderer( new PaletteRenderer( this, paletteTree ));
      paletteTree.setCellEditor( new PaletteRenderer( this, paletteTree ));
      // Editing must be on for isCellEditable to be consulted. It allows editing only on palette
      // rows.
      paletteTree.setEditable( true );
      paletteTree.setSelectionModel( new DefaultTreeSelectionModel());
      paletteTree.addTreeSelectionListener( this );
      expandAll( paletteTree );
      paletteTree.addMouseListener( new MouseListener()
      {
         public void mouseReleased(MouseEvent e) {}
         public void mousePressed(MouseEvent e) {}
         public void mouseExited(MouseEvent e) {}
         public void mouseEntered(MouseEvent e) {}
         public void mouseClicked(MouseEvent e)
         {
            // A click on empty space clears the selection. Through valueChanged, this disables
            // remove and edit.
            TreePath path = paletteTree.getPathForLocation( e.getX(), e.getY());
            if ( path == null )
            {
               paletteTree.clearSelection();
            }
         }
      });

      removeButton.setEnabled( false );
      editButton.setEnabled( false );
   } // jbInit()

   /**
    * Each lookup sits in its own try, so a missing text, icon or tooltip key does not stop the
    * others. The listener is always attached.
    */
   private void initButton( JButton button, String buttonName, ActionListener listener )
   {
      String buttonData = "PaletteEditDialog." + buttonName;

      try
      {
         button.setText( i18n.getString( buttonData + "Text" ));
      }
      catch ( Exception e ) {}
      try
      {
         button.setIcon( i18n.getIcon( buttonData + "Icon" ));

         // A button left with null or empty text after the lookups is treated as icon-only and
         // given a fixed 32 by 32 size.
         if (  button.getText() == null ||
               "".equals( button.getText()))
         {
            button.setPreferredSize( new Dimension( 32, 32 ));
         }
      }
      catch ( Exception e ) {}
      try
      {
         button.setToolTipText( i18n.getString( buttonData + "ToolTip" ));
      }
      catch ( Exception e ) {}

      button.addActionListener( listener );
   }

   /**
    * Enables the remove and edit buttons only when a user-added palette file
    * is selected; any other selection is cleared.
    */
   public void valueChanged( TreeSelectionEvent e )
   {
      boolean visible = false;
      // Only the lead node is checked. With several rows selected, the added-file test covers just
      // that one row.
      DefaultMutableTreeNode node = ( DefaultMutableTreeNode )paletteTree.getLastSelectedPathComponent();

      if ( node != null )
      {
         Object nodeInfo = node.getUserObject();

         // Palette rows have no user object, so they take the else branch and clear the selection.
         if ( nodeInfo instanceof String || nodeInfo instanceof PalettesFileListEntry )
         {
            String path = "**";
            Object info = node.getUserObject();

            if ( info instanceof String )
            {
               path = ( String )info;
            }
            else if ( info instanceof PalettesFileListEntry )
            {
               path = (( PalettesFileListEntry )info ).getPath();
            }

            // The path is matched against addedPalettes by exact string equality.
            if ( addedPalettes.contains( path ))
            {
               visible = true;
            }
            else
            {
               // Clear selection if some actions disabled:
               //
               paletteTree.clearSelection();
            }
         }
         else
         {
            paletteTree.clearSelection();
         }
      }
      // Remove accepts any number of selected rows, but edit requires exactly one.
      removeButton.setEnabled(( paletteTree.getSelectionCount() > 0 ) && visible );
      editButton.setEnabled(( paletteTree.getSelectionCount() == 1 )&& visible );
   }

   private void expandAll( JTree tree )
   {
      // getRowCount is re-read on every pass because expanding a row adds rows below it. This lets
      // the loop reach nested rows as well.
      for ( int row = 0 ; row < tree.getRowCount() ; row++ )
      {
         tree.expandRow( row );
      }
   }

   // Action Handlers:
   //
   final void cancelButton_actionPerformed( ActionEvent e )
   {
      // The dialog is only hidden, not disposed. Changes to palettes and addedPalettes were
      // applied as each action ran, so Cancel does not undo them.
      hide();
   }

   final void loadButton_actionPerformed( ActionEvent e )
   {
      // Falls back to the platform default only when no earlier load has set a start point.
      if ( defaultDirectory == null )
      {
         defaultDirectory = Platform.getDefaultDir();
      }

      JFileChooser chooser = new CFileChooser( defaultDirectory );

      chooser.setDialogTitle( i18n.getString( "PaletteEditDialog.browseTitle" ));
      chooser.resetChoosableFileFilters();
      // Removing the accept-all filter leaves only PaletteFileFilter, so the chooser shows just
      // palette files. Multi-selection allows several files to be loaded at once.
      chooser.removeChoosableFileFilter( chooser.getAcceptAllFileFilter());
      chooser.addChoosableFileFilter( new PaletteFileFilter());
      chooser.setMultiSelectionEnabled( true );

      if ( chooser.showOpenDialog( this ) == JFileChooser.APPROVE_OPTION )
      {
         File files[] = chooser.getSelectedFiles();

         // When getSelectedFiles returns an empty array, the single selected file is used instead.
         if ( files.length == 0 )
         {
            files = new File[1];
            files[0] = chooser.getSelectedFile();
         }

         defaultDirectory = files[0];

         // Save count before new files are added:
         //
         int startingCount = palettes.getFileArrayList().size();
         boolean fileAdded = false;

         for ( int i = 0; i < files.length; i++ )
         {
            // Null entries and non-files, such as directories, are skipped.
            if ( files[i] != null && files[i].isFile())
            {
               // loadPaletteFile returns true only when at least one image was added. fileAdded
               // ORs these results, so a single success is enough to rebuild the tree.
               boolean added = palettes.loadPaletteFile( files[i], true );

               fileAdded |= added;

               String canonicalPath;

               try
               {
                  // The canonical path is stored in addedPalettes, falling back to getPath if it
                  // cannot be resolved. It is stored only for files that added images, and only
                  // once.
                  canonicalPath = files[i].getCanonicalPath();
               }
               catch ( Exception ex )
               {
                  canonicalPath = files[i].getPath();
               }

               if ( added && ! addedPalettes.contains( canonicalPath ))
               {
                  addedPalettes.add( canonicalPath );
               }
            }
         }

         if ( fileAdded )
         {
            // The tree is rebuilt from scratch and fully expanded so new files and palettes
            // appear.
            paletteTree.setModel( buildTree( palettes, null, true ));
            expandAll( paletteTree );
            paletteTree.repaint();
         }
         else
         {
            // Shown when no chosen file yielded any image. In that case the tree is left
            // unchanged.
            JOptionPane.showMessageDialog( this, i18n.getString( "PaletteEditDialog.noFilesAdded" ), i18n.getString( "PaletteEditDialog.noFilesAddedTitle" ), JOptionPane.INFORMATION_MESSAGE );
         }
      }
   }

   final void editButton_actionPerformed( ActionEvent e )
   {
      // Relies on the edit button being enabled only when exactly one row is selected.
      TreePath selectedPath = paletteTree.getSelectionPath();
      Object object = selectedPath.getLastPathComponent();

      if ( object instanceof DefaultMutableTreeNode )
      {
         DefaultMutableTreeNode node = ( DefaultMutableTreeNode )object;

         if ( node.getUserObject() instanceof String || node.getUserObject() instanceof PalettesFileListEntry )
         {
            String path = "**";
            Object info = node.getUserObject();

            if ( info instanceof String )
            {
               path = ( String )info;
            }
            else if ( info instanceof PalettesFileListEntry )
            {
               path = (( PalettesFileListEntry )info ).getPath();
            }

            // The path is checked against addedPalettes again, so a file not added by the user
            // gets a message instead of the builder.
            if ( addedPalettes.contains( path ))
            {
               PaletteBuilderDialog builder = new PaletteBuilderDialog( frame, i18n.getString( "PaletteEditDialog.createTitle" ), true, path, addedPalettesKey );
               builder.show();

               // Read after show returns. A null path leaves palettes and the tree unchanged.
               String savedPath = builder.getSavedFilePath();

               if ( savedPath != null )
               {
                  // First, remove old file:
                  //
                  palettes.removeFile( path );

                  LinkedList list = new LinkedList();
                  list.add( new PalettesFileListEntry( savedPath, savedPath ));

                  // Loads only the saved file, using it as both path and URL, in editable mode.
                  // Null properties mean no palette starts hidden.
                  Palettes newPalette = Palettes.palettesFactory( "com.dormelio.util.imageLoading.palette", list, true, this, null, addedPalettesKey );

                  // Now, merge new file:
                  //
                  palettes.mergePalette( this, newPalette );

                  paletteTree.setModel( buildTree( palettes, null, false ));
                  expandAll( paletteTree );
                  addedPalettes.add( savedPath );
                  paletteTree.repaint();
               }

               // The builder is disposed whether or not anything was saved.
               builder.dispose();
               builder = null;
            }
            else
            {
               JOptionPane.showMessageDialog( this, i18n.getString( "PaletteEditDialog.cannotEdit", path ), i18n.getString( "PaletteEditDialog.cannotEditTitle" ), JOptionPane.INFORMATION_MESSAGE );
            }
         }
      }
   }

   final void removeButton_actionPerformed( ActionEvent e )
   {
      boolean removed = false;
      TreePath paths[] = new TreePath[ paletteTree.getSelectionCount()];

      // A single selection is read with getSelectionPath. Otherwise all selected paths are used.
      if ( paths.length == 1 )
      {
         paths[0] = paletteTree.getSelectionPath();
      }
      else
      {
         paths = paletteTree.getSelectionPaths();
      }

      for ( int pathIndex = 0; pathIndex < paths.length; pathIndex++ )
      {
         Object object = paths[pathIndex].getLastPathComponent();

         if ( object instanceof DefaultMutableTreeNode )
         {
            DefaultMutableTreeNode node = ( DefaultMutableTreeNode )object;

            if ( node.getUserObject() instanceof String || node.getUserObject() instanceof PalettesFileListEntry )
            {
               Object userObject = node.getUserObject();
               String path = "";

               if ( userObject instanceof String )
               {
                  path = (( String )node.getUserObject());
               }
               else if ( userObject instanceof PalettesFileListEntry )
               {
                  PalettesFileListEntry entry = ( PalettesFileListEntry )userObject;

                  path = entry.getPath();
               }

               // Each added file is confirmed separately. Files that are not in addedPalettes get
               // a message and are left alone.
               if ( addedPalettes.contains( path ))
               {
                  if ( JOptionPane.showConfirmDialog( this, i18n.getString( "PaletteEditDialog.confirm", path ), i18n.getString( "PaletteEditDialog.confirmTitle" ), JOptionPane.OK_CANCEL_OPTION ) == JOptionPane.OK_OPTION )
                  {
                     // Removes the file's images from palettes, along with any palette left empty,
                     // then drops the path from the caller's list.
                     palettes.removeFile( path );
                     addedPalettes.remove( path );
                     removed = true;
                  }
               }
               else
               {
                  JOptionPane.showMessageDialog( this, i18n.getString( "PaletteEditDialog.cannotEdit", path ), i18n.getString( "PaletteEditDialog.cannotEditTitle" ), JOptionPane.INFORMATION_MESSAGE );
               }
            }
         }
      }

      // The tree is rebuilt once, after the loop, and only when at least one file was actually
      // removed.
      if ( removed )
      {
         paletteTree.setModel( buildTree( palettes, null, false ));
         expandAll( paletteTree );
         paletteTree.repaint();
      }
      System.gc();
   }

   final void createButton_actionPerformed( ActionEvent e )
   {
      // Opens the builder with no existing file, so it starts a new palette file.
      PaletteBuilderDialog builder = new PaletteBuilderDialog( frame, i18n.getString( "PaletteEditDialog.createTitle" ), true );
      builder.show();

      String savedPath = builder.getSavedFilePath();

      if ( savedPath != null )
      {
         LinkedList list = new LinkedList();
         list.add( new PalettesFileListEntry( savedPath, savedPath ));

         // Loads the new file on its own, with an empty key, and mergePalette then adds only
         // package names not already present.
         Palettes newPalette = Palettes.palettesFactory( "com.dormelio.util.imageLoading.palette", list, true, this, null, "" );

         palettes.mergePalette( this, newPalette );
         paletteTree.setModel( buildTree( palettes, null, true ));

         // The contains check keeps addedPalettes free of duplicates if the builder saved over a
         // path already listed.
         if ( ! addedPalettes.contains( savedPath ))
         {
            addedPalettes.add( savedPath );
         }
         expandAll( paletteTree );
         paletteTree.repaint();
      }
      builder.dispose();
      builder = null;
   }

   /**
    * Works in two passes. The first groups every palette by the source file of each of its images,
    * so a palette with images from two files appears under both, and a palette with no images
    * appears nowhere. The second pass inserts file rows and palette rows into the root in sorted
    * position. When merge is true, a row whose key equals an existing sibling is reused instead of
    * inserted again.
    */
   private DefaultTreeModel buildTree( Palettes palettes, DefaultTreeModel oldModel, boolean merge )
   {
      DefaultTreeModel model = oldModel;
      DefaultMutableTreeNode root = null;

      // Maps source file to an inner map from package name to node. Both maps are ordered by
      // StringComparator.
      TreeMap fileMap = new TreeMap( new StringComparator());
      HashMap urlMapping = new HashMap();

      Iterator paletteEntryIterator = palettes.paletteEntryIterator();

      while ( paletteEntryIterator.hasNext())
      {
         PaletteEntry paletteEntry = ( PaletteEntry )paletteEntryIterator.next();

         Iterator imageDataIterator = paletteEntry.imageDataIterator();

         while ( imageDataIterator.hasNext())
         {
            ImageData imageData = ( ImageData )imageDataIterator.next();

            if ( ! urlMapping.containsKey( imageData.getSourceFile()))
            {
               // Keeps the URL of the first image seen for each source file. That URL becomes the
               // row's label.
               urlMapping.put( imageData.getSourceFile(), imageData.getURL());
            }

            TreeMap fileMapEntry = ( TreeMap )fileMap.get( imageData.getSourceFile());

            if ( fileMapEntry == null )
            {
               fileMapEntry = new TreeMap( new StringComparator());
               fileMap.put( imageData.getSourceFile(), fileMapEntry );
            }

            // Keyed by package name, so the first palette entry seen for a package under a given
            // file is the one kept.
            PaletteTreeNode paletteTreeNode = ( PaletteTreeNode )fileMapEntry.get( paletteEntry.getPackageName());

            if ( paletteTreeNode == null )
            {
               paletteTreeNode = new PaletteTreeNode( paletteEntry );
               fileMapEntry.put( paletteEntry.getPackageName(), paletteTreeNode );
            }
         }
      }

      // An old model's root is reused so merge can match existing rows. Without an old model, a
      // new root and model are created.
      if ( model != null )
      {
         root = ( DefaultMutableTreeNode )model.getRoot();
      }

      if ( root == null )
      {
         root = new DefaultMutableTreeNode();
         model = new DefaultTreeModel( root );
      }

      Iterator fileMapIterator = fileMap.entrySet().iterator();

      while ( fileMapIterator.hasNext())
      {
         Map.Entry fileEntry = ( Map.Entry )fileMapIterator.next();
         String pathName = ( String )fileEntry.getKey();
         String url = ( String )urlMapping.get( pathName );
         PalettesFileListEntry entry = new PalettesFileListEntry( pathName, url );
         DefaultMutableTreeNode node = null;
         int index = 0;
         // compare starts at -1, so an empty root still gets an insert even when merge is true.
         int compare = -1;
         int limit = root.getChildCount();

         // Finds the first child whose path is not less than the new one, using String.compareTo.
         // For example, with children "a.jar" and "c.jar", inserting "b.jar" stops at index 1. A
         // path greater than all children leaves index at the child count, so the row is appended.
         for ( ; index < limit; index++ )
         {
            node = ( DefaultMutableTreeNode )root.getChildAt( index );

            String nodePathName;
            Object userObject = node.getUserObject();

            if ( userObject instanceof String )
            {
               nodePathName = ( String )userObject;
            }
            else if ( userObject instanceof PalettesFileListEntry )
            {
               nodePathName = (( PalettesFileListEntry )userObject ).getPath();
            }
            else
            {
               // A child whose user object is neither type sorts as the empty string.
               nodePathName = "";
            }

            compare = pathName.compareTo( nodePathName );

            if ( compare <= 0 )
            {
               break;
            }
         }

         // If the loop broke on an exact match and merge is on, node is already that child, and
         // the palettes attach under it. Without merge, an equal path is inserted before the match
         // as a separate row.
         if ( ! merge || compare != 0 )
         {
            node = new DefaultMutableTreeNode( entry );
            model.insertNodeInto( node, root, index );
         }

         TreeMap fileMapEntry = ( TreeMap )fileEntry.getValue();

         paletteEntryIterator = fileMapEntry.entrySet().iterator();

         while ( paletteEntryIterator.hasNext())
         {
            Map.Entry palette = ( Map.Entry )paletteEntryIterator.next();
            // Only the palette entry is taken from the first pass. A fresh PaletteTreeNode is
            // built for the tree.
            PaletteEntry paletteEntry = (( PaletteTreeNode )palette.getValue()).getPaletteEntry();
            String packageName = paletteEntry.getPackageName();

            index = 0;
            compare = -1;

            PaletteTreeNode paletteTreeNode = null;

            // Palette rows under a file are placed in order of package name by the same linear
            // scan, with the same merge rule.
            for ( limit = node.getChildCount(); index < limit; index++ )
            {
               paletteTreeNode = ( PaletteTreeNode )node.getChildAt( index );

               String oldPackageName = paletteTreeNode.getPaletteEntry().getPackageName();

               compare = packageName.compareTo( oldPackageName );

               if ( compare <= 0 )
               {
                  break;
               }
            }
            if ( ! merge || compare != 0 )
            {
               paletteTreeNode = new PaletteTreeNode( paletteEntry );

               model.insertNodeInto( paletteTreeNode, node, index );
            }
         }
      }
      return model;
   }

   /**
    * Lists the added paths separated by commas, followed by the Palettes object's own text on a
    * new line.
    */
   public String toString()
   {
      StringBuffer buf = new StringBuffer();

      buf.append( "PaletteEditDialog: addedPalettes: " );

      for ( Iterator iter = addedPalettes.iterator(); iter.hasNext(); )
      {
         String path = ( String )iter.next();

         buf.append( path );

         if ( iter.hasNext() )
         {
            buf.append( ", " );
         }
      }
      buf.append( "\n  " + palettes );

      return buf.toString();
   }

   /**
    * A row for one palette. It has no user object, which is how valueChanged and the renderer tell
    * it apart from file rows. Its text is the package name.
    */
   public class PaletteTreeNode extends DefaultMutableTreeNode
   {
      private PaletteEntry paletteEntry;
      private boolean selected = false;

      public PaletteTreeNode( PaletteEntry paletteEntry )
      {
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

      public void setSelected( boolean selected )
      {
         this.selected = selected;
      }

      public String toString()
      {
         return paletteEntry.getPackageName();
      }
   }

   /**
    * Renders palette files as labels and palettes as check boxes, and lets
    * the check boxes be toggled in place.
    */
   public static class PaletteRenderer extends DefaultTreeCellRenderer implements TreeCellEditor
   {
      protected JCheckBox checkboxRenderer;
      protected JLabel fileRenderer;
      private JTree tree;
      private LinkedList listeners;
      PaletteEntry editEntry;
      private PaletteEntry renderEntry;
      /**
       * Both fonts are derived lazily from the label's font on first render. systemFont is bold
       * italic and 4 points larger, so a 12-point font gives 16.
       */
      private Font systemFont;
      private Font userFont;

      public PaletteRenderer( PaletteOrganizeDialog dialog, JTree tree )
      {
         super();
         
         this.dialog = dialog;
         checkboxRenderer = new JCheckBox();
         fileRenderer = new JLabel();
         this.tree = null;
         this.listeners = new LinkedList();
         this.editEntry = null;
         this.renderEntry = null;
         this.systemFont = null;
         this.userFont = null;
         this.tree = tree;

         checkboxRenderer.setOpaque( true );
         fileRenderer.setOpaque( true );
         
         // Set listener for spacebar toggling
         checkboxRenderer.addActionListener( new ActionListener()
            {
            
               // Fires when the check box is toggled while it is the edited row. It writes the new
               // state to renderEntry, the entry this instance last rendered, and repaints so the
               // row shows the change.
               public void actionPerformed( ActionEvent e )
               {
                  if (renderEntry != null)
                  {
                     renderEntry.setVisible( checkboxRenderer.isSelected() );
                     tree.repaint();
                  }
               }
            });            
      }

      /**
       * One label and one check box are shared by all rows. Each call therefore resets text,
       * selection, font and background before returning one of them. Rows that are neither
       * palettes nor files keep the placeholder text.
       */
      public Component getTreeCellRendererComponent ( JTree tree,
                                                      Object value,
                                                      boolean selected,
                                                      boolean expanded,
                                                      boolean leaf,
                                                      int row,
                                                      boolean hasFocus )
      {
         fileRenderer.setText( "Uknown" );

         if ( userFont == null )
         {
            userFont = fileRenderer.getFont();
            systemFont = new Font( userFont.getName(), Font.BOLD | Font.ITALIC, userFont.getSize() + 4 );
         }
         Component component = fileRenderer;

         // PaletteTreeNode is tested first because it is also a DefaultMutableTreeNode and would
         // otherwise be drawn as a file row.
         if ( value instanceof PaletteTreeNode )
         {
            PaletteTreeNode paletteTreeNode = ( PaletteTreeNode )value;
          
            renderEntry = paletteTreeNode.getPaletteEntry();

            checkboxRenderer.setSelected( renderEntry.isVisible());
            checkboxRenderer.setText( renderEntry.getPackageName());
            component = checkboxRenderer;
         }
         else if ( value instanceof DefaultMutableTreeNode )
         {
            DefaultMutableTreeNode node = ( DefaultMutableTreeNode )value;
            String path = null;
            String name = null;

            if ( node.getUserObject() instanceof String )
            {
               path = ( String )node.getUserObject();
               name = path;
            }
            else if ( node.getUserObject() instanceof PalettesFileListEntry )
            {
               PalettesFileListEntry entry = ( PalettesFileListEntry )node.getUserObject();

               path = entry.getPath();
               // The label shows the entry's URL, while the path alone decides the font.
               name = entry.getURL();
            }
            if ( path != null )
            {
               fileRenderer.setText( name );
               component = fileRenderer;

               // Files not in the dialog's addedPalettes list are drawn in the larger bold italic
               // font. User-added files use the label's own font.
               if ( ! dialog.addedPalettes.contains( path ))
               {
                  fileRenderer.setFont( systemFont );
               }
               else
               {
                  fileRenderer.setFont( userFont );
               }
            }
         }
         // Each row follows the tree's enabled state. A selected row gets a light grey background,
         // and any other row gets the tree's background.
         component.setEnabled( tree.isEnabled());

         if ( selected )
         {
            component.setBackground( Color.lightGray );
         }
         else
         {
            component.setBackground( tree.getBackground());
         }
         return component;
      }

      private String listToString( ArrayList list )
      {
         StringBuffer buf = new StringBuffer();

         for ( int i = 0; i < list.size(); i++ )
         {
            buf.append( "Entry: " + i + "\"" + list.get( i ) + "\"," );
         }
         return buf.toString();
      }

      /**
       * Reuses the renderer's component so the edited row looks the same as when painted. It also
       * captures the palette entry that the check box listener will change.
       */
      public Component getTreeCellEditorComponent(JTree tree,
                                                  Object value,
                                                  boolean isSelected,
                                                  boolean expanded,
                                                  boolean leaf,
                                                  int row)
      {
         Component c = getTreeCellRendererComponent( tree, value, isSelected,
            expanded, leaf, row, true);
         editEntry = renderEntry;
         return c;
      }

      /**
       * Returns null because the check box listener has already written visibility to the
       * PaletteEntry directly.
       */
      public Object getCellEditorValue()
      {
         return null;
      }

      /**
       * Only a mouse event over a palette row starts editing. Any other event type, or a click on
       * a file row or on empty space, does not.
       */
      public boolean isCellEditable( EventObject anEvent )
      {
         boolean isEditable = false;

         if ( anEvent instanceof MouseEvent )
         {
            MouseEvent mouseEvent = ( MouseEvent )anEvent;
            TreePath path = tree.getPathForLocation( mouseEvent.getX(),
                                                     mouseEvent.getY());
            if ( path != null )
            {
               Object node = path.getLastPathComponent();
               
               isEditable = ( ( node instanceof PaletteTreeNode ) );
               
            }
         }
         
         return isEditable;
      }

      public boolean shouldSelectCell( EventObject anEvent )
      {
         // Clicks that start editing a check box do not change the selection. Toggling visibility
         // therefore leaves the remove and edit buttons as they were.
         return !isCellEditable( anEvent );
      }

      /**
       * Editing always stops at once when asked, since there is no pending value to keep.
       */
      public boolean stopCellEditing()
      {
         return true;
      }

      public void cancelCellEditing()
      {
      }

      public void addCellEditorListener( CellEditorListener l )
      {
         // A listener is added only once, even if registered again.
         if ( !listeners.contains( l ))
         {
            listeners.add( l );
         }
      }

      public void removeCellEditorListener( CellEditorListener l )
      {
         listeners.remove( l );
      }
      /**
       * The class is static, so it needs this explicit reference to read the dialog's
       * addedPalettes while rendering.
       */
      private final PaletteOrganizeDialog dialog;
   } // PaletteRenderer class
} // PaletteOrganizeDialog class

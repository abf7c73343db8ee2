/*
 * A modal dialog that lets the user choose the StarOffice executable and stores the choice on the
 * WhiteboardBean's StarOfficeInformation when OK is pressed. The user can take the path that
 * StarOfficeImport.findStarOffice() detects, or pick another one in a file chooser. The
 * constructor calls jbInit, which builds the layout, wires the listeners and fills the read-only
 * path field from the bean. The field oldExecutable is shared by the setup, the browse action and
 * the default checkbox. The explicit flag written to the bean records whether the saved path
 * differs from the detected one.
 */
package com.dormelio.groupware.whiteboard.module.presentations;

import com.dormelio.compatibility.CFileChooser;
import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.compatibility.whiteboard.module.presentations.StarOfficeImport;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.module.StarOfficeInformation;
import com.dormelio.groupware.whiteboard.module.WhiteboardBean;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

/**
 * This class is for setting the full path of the StarOffice executable from a
 * file dialog.
 */
public class StarOfficeBrowser extends JDialog
{
   
   /**
    * Supplies the starting path and explicit flag, and receives the new path when OK accepts it.
    */
   WhiteboardBean bean;
   private WhiteboardContext context;
   
   /**
    * Holds the bean's path, or the detected path, or the last accepted browse result. Unticking
    * the checkbox restores it, and when it is non-empty the file chooser starts there.
    */
   String oldExecutable = "";
   
   // The anonymous object ties the resource lookup to this package
   static I18n i18n = I18n.create(new Object()
   {
   });

   private JPanel buttonPanel = new JPanel();
   JButton okButton = new JButton();
   private JButton cancelButton = new JButton();
   private JPanel fillerPanel = new JPanel();
   private GridBagLayout gridBagLayout1 = new GridBagLayout();
   private JPanel pathPanel = new JPanel();
   private JButton browseButton = new JButton();
   JTextField starOfficePath = new JTextField();
   private GridBagLayout gridBagLayout2 = new GridBagLayout();
   /**
    * Owner used both to center the dialog and as the parent of the file chooser.
    */
   private Frame frame;
   private TitledBorder titledBorder1;
   /**
    * When ticked, the field shows the detected default path; on platforms other than Windows it is
    * hidden.
    */
   JCheckBox defaultPath = new JCheckBox();

	/**
	 * Constructs the StarOfficeBrowser.
	 * 
	 * @param bean
	 * @param context
	 * @param frame
	 * @param title
	 */
   public StarOfficeBrowser(WhiteboardBean bean, WhiteboardContext context, Frame frame, String title)
   {
      // The true argument makes the dialog modal, so showing it blocks the caller until close()
      // hides it.
      super(frame, title, true);
      this.bean = bean;
      this.context = context;
      this.frame = frame;
      try
      {
         jbInit();
      }
      catch (Exception ex)
      {
         // Setup failures are only printed, so the dialog may be left partly built.
         ex.printStackTrace();
      }
   }

   private void jbInit() throws Exception
   {
      //--------------------------------------------------------------
      // Initialize the visual components.
      //--------------------------------------------------------------

      titledBorder1 = new TitledBorder(BorderFactory.createLineBorder(new Color(153, 153, 153), 2), i18n.getString("StarOfficeBrowser.path"));
      okButton.setText(i18n.getString("StarOfficeBrowser.ok"));
      cancelButton.setText(i18n.getString("StarOfficeBrowser.cancel"));
      buttonPanel.setLayout(gridBagLayout1);
      browseButton.setText(i18n.getString("StarOfficeBrowser.browse"));
      starOfficePath.setText("");
      pathPanel.setLayout(gridBagLayout2);
      pathPanel.setBorder(titledBorder1);
      defaultPath.setText(i18n.getString("StarOfficeBrowser.explicit"));
      starOfficePath.setPreferredSize(new Dimension(500, 24));

      //--------------------------------------------------------------
      // Lay the components out in the content pane.
      //--------------------------------------------------------------

      // On other platforms we will hide the checkbox that determines
      // whether the default path is to be used.  Also, the
      // path will be in a compact form
      boolean defaultVisible = true;
      int browseLocationY = 0;
      // With gridwidth 0 (GridBagConstraints.REMAINDER), the path field fills the rest of row 1 on
      // Windows. Off Windows it takes width 1, and the browse button moves to column 1 of the same
      // row.
      int fill = 0;
      if (Platform.getPlatform() != Platform.PLATFORM_WINDOWS)
      {
         defaultVisible = false;
         browseLocationY = 1;
         fill = 1;
      }

      getContentPane().add(pathPanel, BorderLayout.NORTH);

      pathPanel.add(defaultPath, new GridBagConstraint(0, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));
      pathPanel.add(browseButton, new GridBagConstraint(1, browseLocationY, 1, 1,
            1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
      pathPanel.add(starOfficePath, new GridBagConstraint(0, 1, fill, 1, 1.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 0), 0, 0));

      getContentPane().add(buttonPanel, BorderLayout.SOUTH);

      buttonPanel.add(fillerPanel, new GridBagConstraint(0, 0, 1, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 0), 0, 0));
      buttonPanel.add(okButton, new GridBagConstraint(1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
      buttonPanel.add(cancelButton, new GridBagConstraint(2, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

      //--------------------------------------------------------------
      // Connect the event listeners.
      //--------------------------------------------------------------

      browseButton.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            browseAction(e);
            // The checkbox is ticked only if the field now equals the detected path. A cancelled
            // browse leaves the text as it was, and this check still runs against it.
            boolean explicit = !StarOfficeImport.findStarOffice().getStarApplicationPath()
                  .equals(starOfficePath.getText());
            defaultPath.setSelected(!explicit);
         }
      });

      cancelButton.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            close();
         }
      });

      okButton.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            // An invalid path shows an error and clears the field, and the dialog stays open.
            if (!StarOfficeInformation.isValidApp(starOfficePath.getText()))
            {
               JOptionPane.showMessageDialog(okButton, i18n.getString(
                     "StarofficeBrowser.notApplication", starOfficePath.getText()),
                     i18n.getString("StarofficeBrowser.notApplicationTitle"),
                     JOptionPane.ERROR_MESSAGE);
               starOfficePath.setText("");
            }
            else
            {
               // The bean is written only when the text differs from the stored program path. The
               // explicit flag is then true if the stored application path differs from the
               // detected one.
               if (!starOfficePath.getText().equals(
                     bean.getStarOfficeInformation().getStarOfficeProgramPath()))
               {
                  bean.getStarOfficeInformation().setStarOfficeApplicationPath(
                        starOfficePath.getText());
                  bean.setStarOfficeExplicit(!StarOfficeImport.findStarOffice()
                        .getStarApplicationPath().equals(
                              bean.getStarOfficeInformation().getStarApplicationPath()));
               }
               // Hiding happens only after a valid path, so OK never closes the dialog with a
               // rejected entry.
               close();
            }
         }
      });
      
      defaultPath.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            // Unticking brings back the last stored or browsed path, and ticking shows the
            // detected path.
            if (!defaultPath.isSelected())
               starOfficePath.setText(oldExecutable);
            else
               starOfficePath.setText(StarOfficeImport.findStarOffice()
                     .getStarApplicationPath());
         }
      });

      //--------------------------------------------------------------
      // Initialize the contents of the path field.
      //--------------------------------------------------------------
      oldExecutable = bean.getStarOfficeInformation().getStarApplicationPath();
      boolean explicit = bean.getStarOfficeExplicit();
      // If the stored path is not an existing regular file, or already equals the detected path,
      // the detected path is used instead and counts as not explicit.
      if (!(new File(oldExecutable)).isFile()
            || StarOfficeImport.findStarOffice().getStarApplicationPath()
                  .equals(oldExecutable))
      {
         oldExecutable = StarOfficeImport.findStarOffice().getStarApplicationPath();
         explicit = false;
      }

      // When the checkbox is hidden, explicit is forced to true, so it is left unticked and the
      // field's path is treated as explicit.
      defaultPath.setVisible(defaultVisible);
      // override the explicit setting if not choosing default
      if (!defaultVisible)
         explicit = true;
      
      // The field is read-only, so only browsing or the checkbox can change this text.
      starOfficePath.setText(oldExecutable);
      defaultPath.setSelected(!explicit);
      
      // make sure the path isnt editable - its only settable by browse
      starOfficePath.setEditable(false);

      //--------------------------------------------------------------
      // Set the dialog size.
      //--------------------------------------------------------------

      pack();
      // This must follow pack() so the dialog's bounds are its real size. For example, a frame at
      // x=100 with width 800 and a dialog 600 wide gives x = 100 + (800-600)/2 = 200.
      Point location = frame.getLocation();
      location.translate(
            (frame.getBounds().width - getBounds().width) / 2,
            (frame.getBounds().height - getBounds().height) / 2);
      setLocation(location);
   }

   
	/**
	 * Closes the dialog
	 */
   final void close()
   {
      // The dialog is hidden, not disposed, so its fields keep their state if it is shown again.
      setVisible(false);
   }

   
	/**
	 * Handles the AWT ActionEvent for the browse button.
	 * 
	 * @param e
	 */
   final StarOfficeInformation browseAction(ActionEvent e)
   {
      // The chosen path is passed on through starOfficePath and oldExecutable.
      StarOfficeInformation information = new StarOfficeInformation();
      String starOfficeExecutable = "";

      // put up the file dialog to browse for the StarOffice executable
      // if this is being done on MAC then set the dialog to allow
      // directories only as StarOffice is a package
      boolean macOSX = Platform.getOS() == Platform.OS_MAC_OS_X;
      CFileChooser starChooser = new CFileChooser();
      starChooser.resetChoosableFileFilters();
      // On Mac OS X only directories can be chosen, because the application is a package.
      // Elsewhere the accept-all filter is replaced by the soffice filter.
      if (!macOSX)
      {
         starChooser.removeChoosableFileFilter(starChooser.getAcceptAllFileFilter());
         starChooser.addChoosableFileFilter(new StarOfficeFilter());
      }
      else
         starChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

      if (!oldExecutable.equals(""))
         starChooser.setCurrentDirectory(new File(oldExecutable));
      File execFile;
      // The chooser reopens until the selection exists and is a directory (Mac OS X) or a regular
      // file (elsewhere). Each pick is written into the field even if it is then rejected.
      do
      {
         int returnVal = starChooser.showOpenDialog(frame);
         // On cancel, oldExecutable stays unchanged, but the field may still hold an earlier
         // rejected pick.
         if (returnVal != JFileChooser.APPROVE_OPTION)
            return information;
         execFile = starChooser.getSelectedFile();
         starOfficeExecutable = execFile.getPath();
         starOfficePath.setText(starOfficeExecutable);
      }
      while (!(macOSX ? execFile.isDirectory() : execFile.isFile())
         || !execFile.exists());
      // Only a selection that passed the loop's check becomes the path the checkbox restores.
      oldExecutable = starOfficeExecutable;
      return information;
   }

	/**
	 * Filter to allow only StarOffice's executables to be selected.
	 */
   class StarOfficeFilter extends FileFilter
   {
      /**
       * Directories always pass so the user can navigate. Files pass if their lower-cased name
       * starts with "soffice" and is not "soffice.ini". For example, "SOffice.exe" becomes
       * "soffice.exe" and is accepted, while "SOFFICE.INI" is rejected.
       */
      public boolean accept(File file)
      {
         if (file.isDirectory())
            return true;
         String fileName = file.getName().toLowerCase();
         boolean accept = fileName.startsWith("soffice");
         accept &= !fileName.equalsIgnoreCase("soffice.ini");
         return accept;
      }

      public String getDescription()
      {
         // This label is shown in the chooser's filter list.
         return i18n.getString("StarOfficeBrowser.Filter_for_StarOffice");
      }
   }
}

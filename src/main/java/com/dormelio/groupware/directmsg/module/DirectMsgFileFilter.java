package com.dormelio.groupware.directmsg.module;

import com.dormelio.platform.Platform;
import com.dormelio.util.io.FileSysUtils;
import com.dormelio.util.I18n;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Handles text file filtering for folder file. (*.TXT)
 */
public class DirectMsgFileFilter extends FileFilter
{
    private I18n i18n = new I18n(this);

    /**
     * Add entries here to accept more extensions; they are compared without a leading dot.
     */
    private static final String[] extensions = { "txt" };

   private final static JFileChooser chooser = new JFileChooser();

   /************************************************************************
    * Whether the given file is accepted by this filter.
    *
    * @param f File to be tested.
    *
    * @return true for traversable directories and text files, otherwise false.
    */
   public boolean accept( File f )
   {
      // Directories that pass the platform check are accepted before any extension test, so the
      // user can still browse into folders.
      if ( Platform.isTraversableDirectory( f ) )
         return true;
 
      String extension = FileSysUtils.getExtension( f );
      // A file with no extension never matches.
      if ( extension == null )
         return false;
 
      for ( int i = 0; i < extensions.length; i++ )
      {
         // The match ignores case, so both "notes.txt" and "NOTES.TXT" are accepted.
         if ( extension.equalsIgnoreCase( extensions[i] ) )
            return true;
      }
 
      return false;
   }

   /*************************************************************************
    * Gets the description of the file accepted by this filter.
    *
    * @return Description of this filter.
    */
   public String getDescription(  )
   {
      return i18n.getString(StringsProperties.DIRECTMSGFILEFILTER_DESCRIPTION);
   }
}

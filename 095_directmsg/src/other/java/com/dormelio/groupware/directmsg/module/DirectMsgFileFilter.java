/*
 * File chooser filter that accepts traversable directories and files whose extension matches txt
 * in any case, and whose description is a localized string.
 */
package com.dormelio.groupware.directmsg.module;

import com.dormelio.compatibility.Utils;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * File filter accepting traversable directories and text files.
 */
public class DirectMsgFileFilter extends FileFilter {
   private I18n i18n = new I18n(this);

   /**
    * Supported extensions.
    */
   private static final String[] extensions = new String[] { "txt" };

   private static final JFileChooser chooser = new JFileChooser();

   public boolean accept(File f) {
      // Directories are accepted before any extension check.
      if (Platform.isTraversableDirectory(f))
         return true;
      String extension = Utils.getExtension(f);
      // Files with no extension are rejected.
      if (extension == null)
         return false;
      for (int i = 0; i < extensions.length; i++) {
         // The comparison ignores case, so notes.TXT and notes.txt both pass.
         if (extension.equalsIgnoreCase(extensions[i]))
               return true;
      }
      return false;
   }

   public String getDescription() {
      return i18n.getString("DirectMsgFileFilter.description");
   }
}

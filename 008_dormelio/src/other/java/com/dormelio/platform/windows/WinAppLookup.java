/*
 * Finds the program that opens files with a given extension by reading the Windows registry under
 * HKEY_CLASSES_ROOT. The extension's default value gives an ID, and that ID's shell\open\command
 * default value holds a command line. The first path on that command line is returned only if it
 * names an existing file. Lookup by MIME type throws instead.
 */
package com.dormelio.platform.windows;

import com.dormelio.platform.AppLookupAPI;

import java.io.File;
import java.util.StringTokenizer;

/**
 * Windows-specific implementation of the AppLookupAPI using the registry.
 * 
 */
public class WinAppLookup implements AppLookupAPI
{
   /**
    * Not supported on this platform.
    */
   public File findAppByMIME(String mimeType)
   {
      throw new UnsupportedOperationException("Method findAppByMIME() not implemented.");
   }

   /**
    * {@inheritDoc}
    */
   public File findAppByExtension(String ext)
   {
      String appID = WinRegistry.getRegKeySZValue(
            "HKEY_CLASSES_ROOT", "." + ext, "");
      File execFile = null;
      String executable = "";
      if (appID != null)
      {
         String shellOpenCmdKey = appID + "\\shell\\open\\command";
         String shellOpenCmd = WinRegistry.getRegKeySZValue(
               "HKEY_CLASSES_ROOT", shellOpenCmdKey, "");
         // Falls back to the expandable-string form when no plain string value is found.
         if (shellOpenCmd == null)
         {
            shellOpenCmd = WinRegistry.getRegKeyExpandSZValue(
                  "HKEY_CLASSES_ROOT", shellOpenCmdKey, "", true);
         }
         if (shellOpenCmd != null)
         {
            // Parse out the executable file. 
            StringTokenizer tokens = new StringTokenizer(shellOpenCmd, "\" ", true);
            // The delimiters come back as tokens, so quotes and spaces can be tracked. For
            // "C:\Program Files\a.exe" "%1", the space inside the quotes is kept and the closing
            // quote stops the loop, giving C:\Program Files\a.exe. For notepad.exe %1, the first
            // token is taken and the loop stops.
            boolean quoted = false;
            while (tokens.hasMoreTokens())
            {
               String token = tokens.nextToken();
               if (token.equals("\""))
               {
                  if (!quoted)
                  {
                     quoted = true;
                     continue;
                  }
                  // The closing quote ends the executable path.
                  break;
               }
               else if (token.equals(" "))
               {
                  if (quoted)
                  {
                     executable += token;
                  }
                  continue;
               }

               executable += token;

               // Break out if there was no starting quote. 
               if (!quoted)
               {
                  break;
               }
            }
            // When nothing was parsed, the path is empty, so the isFile check fails and null is
            // returned.
            execFile = new File(executable);
            if (!execFile.isFile())
            {
               execFile = null;
            }
         }
      }
      return execFile;
   }
}

/*
 * Finds the program registered to open a file extension by reading the Windows registry: the
 * extension key names an application ID, whose shell\open\command value is parsed for the
 * executable path. Lookup by MIME type throws instead. Null comes back when a registry read yields
 * nothing or the parsed path is not an existing file.
 */
package com.dormelio.platform.windows;

import com.dormelio.platform.AppLookupAPI;

import java.io.File;
import java.util.StringTokenizer;

/**
 * <b>Windows</b> implementation of finding a default app. installed for the
 * given mime type/file extension.<p>
 */
public class WinAppLookup implements AppLookupAPI
{
    public WinAppLookup()
    {
    }

    /**
     * Find an application installed to handle the specified mime type.
     * This is currently not implemented for the Windows platform.
     */
    public File findAppByMIME(String mime)
    {
        throw new UnsupportedOperationException("Method findAppByMIME() not implemented.");
    }

    /**
     * Find the default app. installed to handle the given extension.<p>
     */
    public File findAppByExtension(String exten)
    {
        // The extension is given without its dot. The default (unnamed) value of that key holds
        // the application ID.
        String appID = WinRegistry.getRegKeySZValue("HKEY_CLASSES_ROOT", "." + exten, "");
        File execFile = null;
        
        if (appID != null)
        {
            String regKey = null;
            String appCmd = null;
            String appExec = "";
            boolean inQuotes = false;
            
            regKey = appID + "\\shell\\open\\command";
            appCmd = WinRegistry.getRegKeySZValue("HKEY_CLASSES_ROOT", regKey, "");
            // A command stored as an expandable string is not returned by the plain string read,
            // so it is re-read with variables expanded.
            if (appCmd == null)
            {
                appCmd = WinRegistry.getRegKeyExpandSZValue("HKEY_CLASSES_ROOT", regKey, "", true);
            }
            
            if (appCmd != null)
            {
                StringTokenizer st = null;
                
                // Quotes and spaces come back as tokens too, so the loop can keep spaces inside a
                // quoted path. For example, "C:\Program Files\App\app.exe" "%1" yields C:\Program
                // Files\App\app.exe.
                st = new StringTokenizer(appCmd, "\" ", true);
                while (st.hasMoreTokens())
                {
                    String tok = st.nextToken();
                    // A quote seen while already in quotes closes the path and falls through to
                    // the break.
                    if (tok.equals("\""))
                    {
                        if (!inQuotes)
                        {
                            inQuotes = true;
                            continue;
                        }
                    }
                    else if (tok.equals(" "))
                    {
                        if (inQuotes)
                        {
                            appExec += tok;
                        }
                        continue;
                    }
                    else
                    {
                        // An unquoted command such as app.exe %1 stops after its first word,
                        // because the break below is reached when not in quotes.
                        appExec += tok;
                        
                        if (inQuotes)
                        {
                            continue;
                        }
                    }
                    
                    break;
                }

                execFile = new File(appExec);
                
                if (!execFile.isFile())
                {
                    execFile = null;
                }
            }
        }
        
        return execFile;
    }
}

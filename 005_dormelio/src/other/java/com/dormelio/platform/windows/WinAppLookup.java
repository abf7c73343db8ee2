package com.dormelio.platform.windows;

import com.dormelio.platform.AppLookupAPI;
import com.dormelio.platform.Platform;
import com.ice.jni.registry.Registry;
import com.ice.jni.registry.RegistryKey;

import java.io.File;
import java.util.StringTokenizer;

/**
 * Windows application lookup.
 */

public class WinAppLookup implements AppLookupAPI {

    /**
     * Given a MIME type, find the associated application.
     * 
     * @param mimeType
     *            required MIME type of interesting data (not extension)
     * @return an application File or <code>null</code> if one cannot be found
     */
    public File findAppByMIME(String mimeType)
    {
        throw new UnsupportedOperationException(
                "Method findAppByMIME() not implemented.");
    }

    /**
     * Given an extension, find the associated application using OS provided
     * extension mapping.
     * 
     * @param extension
     *            required extension (not MIME type)
     * @return and application File or <code>null</code> if one cannot be found
     */
    public File findAppByExtension(String extension)
    {
        String executable = "";
        File execFile = null;
        
        // Any failure below, registry errors included, leaves execFile null, so callers get null
        // rather than an exception.
        if ((Platform.getPlatform() == 1) && Registry.isConnected()) {
            try {
                
                // A leading dot is added to the extension, so pass "txt", not ".txt". A null
                // extension is looked up as ".null".
                RegistryKey hkcrKey = Registry
                        .getTopLevelKey("HKEY_CLASSES_ROOT");
                RegistryKey appKey = null;
    
                // first, get the command associated by the OS for the extension
    
                if (hkcrKey != null)
                    appKey = hkcrKey.openSubKey(
                            ".".concat(String.valueOf(extension)),
                            1);
    
                if (appKey != null) {
                    // The empty name reads the key's default value, which names the file type
                    // whose open command is read next.
                    String path = appKey.getStringValue("");
    
                    appKey = hkcrKey
                            .openSubKey(String.valueOf(path)
                                    .concat("\\shell\\open\\command"),
                                    1);
    
                    // command looks like: cmdline.exe /switch /switch "%1"
                    // therefore, we return the first word or the first quoted string
    
                    if (appKey != null) {
                        path = appKey.getStringValue("");
                        // Delimiters come back as tokens so quotes and spaces can be told apart.
                        // Example: "C:\Program Files\app.exe" "%1" yields C:\Program
                        // Files\app.exe, and notepad.exe %1 yields notepad.exe.
                        StringTokenizer tokens = new StringTokenizer(path,
                                "\" ", true);
                        boolean quoted = false;
    
                        while (tokens.hasMoreTokens()) {
                            String token = tokens.nextToken();
                            if (token.equals("\"")) {
                                // A second quote ends the quoted path. Without one, everything to
                                // the end of the command is taken.
                                if (quoted)
                                    break;
                                else
                                    quoted = true;
                            } else if (token.equals(" ")) {
                                // Spaces belong to the path only inside quotes, so unquoted
                                // leading spaces are skipped.
                                if (quoted)
                                    executable = String.valueOf(executable)
                                            .concat(String.valueOf(token));
                            } else {
                                executable = String.valueOf(executable)
                                        .concat(String.valueOf(token));
                                if (!quoted)
                                    break;
                            }
                        }
    
                        // An empty or nonexistent path gives null.
                        execFile = new File(executable);
                        if (!execFile.isFile())
                            execFile = null;
                    }
                }
                
            } catch (Exception e) {
            }
        }

        return (execFile);
    }

}

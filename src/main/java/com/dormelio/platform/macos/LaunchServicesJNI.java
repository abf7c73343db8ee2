/*
 * Looks up applications and bundle identifiers through a native Launch Services library and
 * exposes them as the platform's application-lookup API. The static initializer loads the library
 * and logs its version before any lookup can run. Each lookup except the bundle-ID one first
 * fetches the shared Carbon lock, then runs the native call inside an anonymous RunnableResult
 * whose run method stores the native result and whose accessor hands it back. The caller turns
 * that status into null, an exception or a File built from the text the native code wrote into a
 * StringBuffer. A main method drives the lookups from the command line.
 */
package com.dormelio.platform.macos;

import com.dormelio.platform.AppLookupAPI;
import com.dormelio.platform.MacOSXPlatform;
import com.dormelio.util.log.LogSupport;

import java.io.File;

public class LaunchServicesJNI implements AppLookupAPI
   {
   /**
    * Status that the extension, creator and bundle lookups treat as "no application bound" and
    * turn into a null return instead of an exception.
    */
   public static final int kLSApplicationNotFoundErr = -10814;

   /**
    * Fetched from MacOSXPlatform on the first lookup that needs it and then reused by every
    * instance, since the field is static.
    */
   private static MacOSXPlatform.CarbonLock    carbonLock = null;

   /**
    * Returns the library version packed into one int; the static initializer below unpacks it. The
    * int-returning lookups after it return a status code and append their answer to the supplied
    * buffer.
    */
   private static native int getVersionNative ();
   private static native int appForMimeNative(String mimeType, StringBuffer path);
   private static native int appForExtensionNative(String extension, StringBuffer path);
   private static native int appForCreatorNative(int creator, StringBuffer path);
   private static native int appForBundleNative(String bundleIdentifier, StringBuffer path);
   private static native int getBundleIDNative(String path, StringBuffer bundleIdentifier);
   private static native String getNativePathNative (String posixPath, boolean isDirectory);

   static
      {
      System.loadLibrary("LaunchServices");

      // Must run after loadLibrary, because the native method cannot be bound until the library is
      // loaded.
      int version = getVersionNative();

      // Unpacks the version as 16 bits of major, then 8 bits each of minor and patch; for example
      // 0x00010203 gives "1.2.3".
      StringBuffer versionStr = new StringBuffer();
      versionStr.append((version >> 16) & 0xFFFF);
      versionStr.append('.');
      versionStr.append((version >>  8) & 0x00FF);
      versionStr.append('.');
      versionStr.append((version      ) & 0x00FF);

      LogSupport.message("Loaded native library LaunchServices, version " + versionStr.toString());
      }

   public File findAppByMIME(final String mime)
      {
      // Receives the application path from the native call; 4096 is only the initial capacity.
      final StringBuffer path = new StringBuffer(4096);

      // Null or empty input is rejected before the lock is fetched or any native code runs.
      if ((mime == null) || (mime.length() < 1))
         throw new IllegalArgumentException("Invalid MIME type: " + mime);

      if (carbonLock == null)
         carbonLock = MacOSXPlatform.getCarbonLock();
      
      // The callback starts result at -1, so if run never assigns it, the accessor still reports a
      // nonzero value.
      int err = carbonLock.runCarbonInt(new MacOSXPlatform.RunnableResult()
         {
         int result = -1;
         
         public void run ()
            {
            result = appForMimeNative(mime, path);
            }

         public int intResult() { return result; }
         });
                
      // Here every nonzero status, including the not-found code, becomes a RuntimeException
      // carrying the MIME type and code.
      if (err != 0)
         throw new RuntimeException("Mac OS Error finding app for MIME type " +
                                    mime + ": " + err);

      // A zero status with nothing written to the buffer is reported as no application.
      if (path.length() < 1)
         return null;

      return new File(path.toString());
      }

   public File findAppByExtension(final String ext)
      {
      final StringBuffer path = new StringBuffer(4096);

      if ((ext == null) || (ext.length() < 1))
         throw new IllegalArgumentException("Invalid extension binding: " + ext);

      if (carbonLock == null)
         carbonLock = MacOSXPlatform.getCarbonLock();
      
      int err = carbonLock.runCarbonInt(new MacOSXPlatform.RunnableResult()
         {
         int result = -1;
         
         public void run ()
            {
            result = appForExtensionNative(ext, path);
            }

         public int intResult() { return result; }
         });
                
      // This check must precede the general nonzero check; otherwise an unbound extension would
      // throw instead of returning null.
      if (err == kLSApplicationNotFoundErr)
         return null;

      if (err != 0)
         throw new RuntimeException("Mac OS Error finding app for extension " +
                                    ext + ": " + err);

      if (path.length() < 1)
         return null;

      return new File(path.toString());
      }

   /**
    * Same sequence as the extension lookup, but takes no input check since any int is passed
    * through; errors show the code in hexadecimal.
    */
   public File findAppByCreator(final int creatorCode)
      {
      final StringBuffer path = new StringBuffer(4096);

      if (carbonLock == null)
         carbonLock = MacOSXPlatform.getCarbonLock();
      
      int err = carbonLock.runCarbonInt(new MacOSXPlatform.RunnableResult()
         {
         int result = -1;
         
         public void run ()
            {
            result = appForCreatorNative(creatorCode, path);
            }

         public int intResult() { return result; }
         });
             
      if (err == kLSApplicationNotFoundErr)
         return null;

      if (err != 0)
         throw new RuntimeException("Mac OS Error finding app for Creator code 0x" +
                                    Integer.toHexString(creatorCode) + ": " + err);

      if (path.length() < 1)
         return null;

      return new File(path.toString());
      }

   /**
    * Returns null when no application is bound or no path was written, and throws on any other
    * nonzero status.
    */
   public File findAppByBundle(String bundleID)
      {
      // This lookup calls the native method directly, without the Carbon lock used by the other
      // lookups.
      StringBuffer path = new StringBuffer(4096);

      int err = appForBundleNative(bundleID, path);

      if (err == kLSApplicationNotFoundErr)
         return null;

      if (err != 0)
         throw new RuntimeException("Mac OS Error finding app for Bundle ID " +
                                    bundleID + ": " + err);

      if (path.length() < 1)
         return null;

      return new File(path.toString());
      }

   /**
    * Passes the file's absolute path to native code; a nonzero status throws, and an empty result
    * buffer means the path has no bundle identifier, so null is returned.
    */
   public String getBundleID(final File path)
      {
      final StringBuffer bundleID = new StringBuffer(256);

      if (carbonLock == null)
         carbonLock = MacOSXPlatform.getCarbonLock();
      
      int err = carbonLock.runCarbonInt(new MacOSXPlatform.RunnableResult()
         {
         int result = -1;
         
         public void run ()
            {
            result = getBundleIDNative(path.getAbsolutePath(), bundleID);
            }

         public int intResult() { return result; }
         });
                   
      if (err != 0)
         throw new RuntimeException("Mac OS Error getting Bundle ID for " + path +
                                    ": " + err);

      if (bundleID.length() < 1)
         return null;

      return bundleID.toString();
      }

   /**
    * Converts a POSIX file path to the native path form, which main prints under the label hfs.
    */
   public String getNativePath(final File posixPath)
      {
      if (carbonLock == null)
         carbonLock = MacOSXPlatform.getCarbonLock();
      
      String result = carbonLock.runCarbonStr(new MacOSXPlatform.RunnableResult()
         {
         String result = null;
         
         public void run ()
            {
            // The directory test runs inside the callback so the flag and the conversion use the
            // same file state.
            boolean isDir = posixPath.isDirectory();
            String path = posixPath.getPath();
            result = getNativePathNative(path, isDir);

            // make sure directories end with a ':'
            if (isDir && !result.endsWith(":"))
               result = result + ':';
            }

         public String strResult() { return result; }
         });

      // A null native result becomes an exception, so callers never receive null from this method.
      if (result == null)
         throw new RuntimeException("Failed to get native path for: " + posixPath);

      return result;
      }

   /**
    * Each recognised flag consumes the following argument as its value; unrecognised arguments are
    * skipped, and all output goes to standard error.
    */
   public static void main (String[] args)
      {
      LaunchServicesJNI   ls = new LaunchServicesJNI();

      for (int ix = 0; ix < args.length; ix++)
         {
         if (args[ix].equals("-ext") || args[ix].equals("-extension"))
            {
            ix++;

            try
               {
               File app = ls.findAppByExtension(args[ix]);

               String bndlID = null;
               
               if (app != null)
                  {
                  try
                     {
                     // A bundle-ID failure is reported but does not stop the mapped application
                     // from being printed with ID=null.
                     bndlID = ls.getBundleID(app);
                     }
                  catch (Throwable t)
                     {
                     System.err.println("Error getting bundle " + app + ":");
                     t.printStackTrace();
                     }
                  }

               // The suffix is F for a file, D for a directory, X for something that exists but is
               // neither, and empty when no application was found.
               System.err.println("'" +  args[ix] + "' mapped to " + app + " " +
                                  ((app == null) ? "" : (app.isFile() ? "F" : (app.isDirectory() ? "D" : (app.exists() ? "X" : "")))) + " ID=" +
                                  bndlID);
               }
            catch (Exception ex)
               {
               System.err.println("Error processing extension " + args[ix]);
               ex.printStackTrace();
               }
            }
         else if (args[ix].equals("-crt") || args[ix].equals("-creator"))
            {
            ix++;

            try
               {
               // Converts the text argument into the int creator code that findAppByCreator
               // expects; the printout shows both forms.
               int creatorType = MacOSXPlatform.convertFileType(args[ix]);

               File app = ls.findAppByCreator(creatorType);

               String bndlID = null;

               if (app != null)
                  {
                  try
                     {
                     bndlID = ls.getBundleID(app);
                     }
                  catch (Throwable t)
                     {
                     System.err.println("Error getting bundle " + app + ":");
                     t.printStackTrace();
                     }
                  }

               System.err.println("'" +  args[ix] + "' 0x" +
                                  Integer.toHexString(creatorType) +
                                  " mapped to " + app + " " +
                                  ((app == null) ? "" : (app.isFile() ? "F" : (app.isDirectory() ? "D" : (app.exists() ? "X" : "")))) + " ID=" +
                                  bndlID);
               }
            catch (Exception ex)
               {
               System.err.println("Error processing creator '" + args[ix] + "'");
               ex.printStackTrace();
               }
            }
         else if (args[ix].equals("-bndl") || args[ix].equals("-bundle"))
            {
            ix++;

            try
               {
               // Relies on findAppByBundle's own status handling; a null app prints as "mapped to
               // null".
               File app = ls.findAppByBundle(args[ix]);

               System.err.println(args[ix] + " mapped to " + app);
               }
            catch (Exception ex)
               {
               System.err.println("Error processing bundle ID: " + args[ix]);
               ex.printStackTrace();
               }
            }
         else if (args[ix].equals("-f") || args[ix].equals("-path"))
            {
            ix++;

            File f = new File(args[ix]);
            
            try
               {
               // The native path is computed first; if it throws, the outer catch reports the path
               // and the bundle lookup is skipped.
               String  hfs = ls.getNativePath(f);
               String bndlID = null;
               try
                  {
                  bndlID = ls.getBundleID(f);
                  }
               catch (Throwable t)
                  {
                  System.err.println("Error processing path for bundle: " + f);
                  t.printStackTrace();
                  bndlID = null;
                  }
               // Here a path that exists but is neither file nor directory prints O, and a missing
               // path prints a dash.
               System.err.println(f + " " + hfs + " " + (f.isFile() ? "F" : (f.isDirectory() ? "D" : (f.exists() ? "O" : "-"))) + " ID=" + bndlID);
               }
            catch (Exception ex)
               {
               System.err.println("Error processing path " + args[ix]);
               ex.printStackTrace();
               }
            }
         }

      // Exits explicitly once all arguments are processed, ending the process with status 0.
      System.exit(0);
      }

   }

package com.dormelio.platform.windows;

import com.dormelio.platform.WindowsPlatform;
import com.dormelio.util.log.LogSupport;

/**
 * Windows interface that indicates whether or not a screen reader is in use.
 * 
 */
public class WinScreenReaderInfo implements WindowsPlatform.ScreenReaderInfoAPI
{
   private static final String LIB_NAME = "WinPlatform";
   
   static
   {
      // This runs once, at class initialization; if the library can't be loaded, the class can't
      // be initialized.
      System.loadLibrary(LIB_NAME);
   }

   /**
    * {@inheritDoc}
    */
   public int usingScreenReader()
   {
      // The result is 1 for a reader in use and 0 for none; any failure, including a link error,
      // is logged and gives -1.
      try
      {
         return (nativeUsingScreenReader() ? 1 : 0);
      } 
      catch  (Throwable t)
      {
         LogSupport.message(this, "usingScreenReader", 
            "Cannot tell if using screen reader: " + t);
         return -1;
      }
   }

   /**
    * Indicates whether or not a reader is currently used. 
    * 
    * @return <code>true</code> if a reader is used
    */
   private native static boolean nativeUsingScreenReader();
}

package com.dormelio.util.imageLoading;

import java.io.File;

/**
 * This is a simplified class for storing a list of recents in a default
 * palettes file and given palettesFileName.
 */
public class PalettesFileListEntry implements com.sun.java.util.collections.Comparable {
   private String path;
   private String url;


   /**
    * Initializes the palettesFileName and palettesFileURL for the
    * default palettes file.
    *
    * @param path the pathname of the file
    * @param url the URL to the file for accessing via a http
    */
   public PalettesFileListEntry(String path, String url) {
      setPath(path);
      this.url = url;
   }


   /**
    * Gets the palettesFileName property (String) value.
    *
    * @return The palettesFileName property value.
    * @see #setPath
    */
   public String getPath() {
      return path;
   }


   /**
    * This is a trick for setting the palettesFileName.  Some parts of the
    * application use a File name, and other a canonicalPath, without
    * specifying it.  This routine tries to do both.
    *
    * @param newPath the new palettesFileName
    * @see #getPath
    */
   public void setPath(String newPath) {
      try {
         // The canonical form is stored so that relative and absolute names of the same file
         // compare equal. If canonicalizing throws, including for a null name, the name is kept as
         // given.
         path = new File(newPath).getCanonicalPath();
      } catch (Exception e) {
         path = newPath;
      }
   }


   /**
    * Gets the palettesFileURL property (String) value.
    *
    * @return The palettesFileURL property value.
    * @see #setURL
    */
   public String getURL() {
      return url;
   }


   /**
    * Sets the palettesFileURL property (String) value.
    *
    * @param newURL The new value for the property.
    * @see #getURL
    */
   public void setURL(String newURL) {
      url = newURL;
   }


   /**
    * Compares this object with the specified object for order based only
    * on the filenames.  The URLs are ignored.
    *
    * @param oo the object to be compared
    * @return a negative integer, zero, or a positive integer as
    *    this object is less than, equal to, or greater than the
    *    specified object.
    */
   public int compareTo(Object oo) {
      // A String argument is canonicalized the same way as in setPath before comparing. Any other
      // argument must be a PalettesFileListEntry, or the cast throws.
      if (oo instanceof String) {
         String p;
         try {
            p = new File((String)oo).getCanonicalPath();
         } catch (Exception e) {
            p = (String)oo;
         }
         return(path.compareTo(p));
      } else {
         // Ordering is plain lexicographic String order of the stored paths; the URL plays no
         // part.
         return(path.compareTo(((PalettesFileListEntry)oo).getPath()));
      }
   }


   /**
    * Compares this object with the specified object for a match based
    * only on the filenames.  The URLs are ignored.
    *
    * @param o the object to be compared
    * @return true if the filenames match.
    */
   public boolean equals(Object o) {
      if (o instanceof PalettesFileListEntry) {
         PalettesFileListEntry f = (PalettesFileListEntry)o;
         return(f.getPath().equals(path));
      } else if (o instanceof String) {
         // A String is matched against the stored path exactly as given, so it must already be in
         // canonical form to match.
         return(path.equals((String)o));
      } else {
         return(false);
      }
   }


   /**
    * Generates a String output of the object containing the filename of
    * the palettes file and the URL to the palettes file.
    *
    * @return the String description of the object
    */
   public String toString() {
      return("File: " + path + ", URL: " + url);
   }
}

package com.dormelio.util.imageLoading;

import java.io.File;

/**
 * Entries are ordered and matched by canonical path. The URL plays no part in comparison or
 * equality.
 */
public class PalettesFileListEntry implements Comparable {

  private String path;
  private String url;

  /**
   * Constructance.
   *
   * @param pathname String
   * @param urlString String
   */

  public PalettesFileListEntry(String pathname, String urlString) {
    setPath(pathname);
    url = urlString;
  }

  /**
   * Returns the path.
   *
   * @return the path.
   */

  public String getPath() {
    return path;
  }

  /**
   * Sets the path.
   *
   * @param path the path.
   */

  public void setPath(String path) {
    try {
      // Canonicalising lets two spellings of the same file compare equal. If it fails, the path is
      // kept exactly as given.
      this.path = new File(path).getCanonicalPath();
    } catch (Exception e) {
      this.path = path;
    }
  }

  /**
   * Returns the url.
   *
   * @return the url.
   */

  public String getURL() {
    return url;
  }

  /**
   * Sets the url.
   *
   * @param url the url.
   */

  public void setURL(String url) {
    this.url = url;
  }

  /**
   * Compares 'this.path' with the path of another {@link PalettesFileListEntry}, or with the
   * canonical form of a path given as a {@link String}.
   *
   * @param o Object to compare, either a {@link PalettesFileListEntry} or a {@link String}
   * @return int Comparison
   */

  public int compareTo(Object o) {
    int comp;

    // A String argument is canonicalised first, so an entry can be looked up by a raw path. Any
    // other type that is not an entry throws ClassCastException.
    if (o instanceof String) {
      String p;

      // Attempt to get canonical path
      try {
        p = new File((String)o).getCanonicalPath();
      } catch (Exception e) {
        p = (String)o;
      }

      // Compare path
      comp = path.compareTo(p);
    } else {
      comp = path.compareTo(((PalettesFileListEntry)o).getPath());
    }
    return comp;
  }

  /**
   * @see java.lang.Object#equals
   */

  public boolean equals(Object o) {
    if (o instanceof PalettesFileListEntry) {
      PalettesFileListEntry entry = (PalettesFileListEntry)o;
      return entry.getPath().equals(path);
    } else if (o instanceof String) {
      return path.equals((String)o);
    } else {
      return false;
    }
  }

  /**
   * @see java.lang.Object#toString
   */

  public String toString() {
    return "File: " + path + ", URL: " + url;
  }
}

package com.dormelio.gui.imageLoading;

import java.io.File;

/**
 *
 * This class represents a file that should be retained in the palette
 * settings so that the user can persist these items easily across
 * invocations of the app.  We also do some smart things when getting paths
 * so that we never allow the user to try and load more than 1 file into
 * the list.
 */

public
class PalettesFileListEntry implements Comparable {

	/** represents canonical path or URL */
	private String path = null;

	/** url address */
	private String url = null;

	/** Short name of the file without any path at all. */
	private String name = null;

	/**
	 * This entry will look for the palette file/resource/etc. based on the
	 * path.  Using this information we create/compute the string to use
	 * when saving the information to preferences.  Mostly we need to make sure
	 * that we have the cannonical path used as this is initialized at
	 * startup and thereafter each path is checked to see if it is in the list
	 * or not.
	 */
	public PalettesFileListEntry( String path, String url) {

		// the path is stored in its canonical form so that the same file
		// always resolves to the same entry.
		setPath( path);
		// The URL is stored as given; only the path is normalized.
		this.url = url;
	}

	/**
	 * This accessor returns the path as represented in the cache.
	 */
	public String getPath() {
		return( path);
	}

	/**
	 * This mutator sets the path.
	 * This method is called to store the specified file path into the system
	 * including normalizing the path to the cannonical form that we want it
	 * to be as part of whatever we store in the persistent storage.
	 * @param path String representation to represent the path.
	 */
	public void setPath( String path) {
		// name is set before canonicalization and survives if it fails. Only the last extension is
		// cut: "/x/shapes.jar" gives "shapes" and "a.tar.gz" gives "a.tar". If getCanonicalPath
		// throws, the raw path is kept.
		try {
			File f = new File( path);
			// normalize on the way in.
			// get the short name of the file without any extension at all.
			name = f.getName();
			int pos = name.lastIndexOf( '.');
			if( pos != -1) {
				name = name.substring( 0, pos);
			}
			this.path =f.getCanonicalPath();
		}
		catch ( Exception e ) {
			this.path = path;
		}
	}

	/**
	 * Accessor for the URL that is associated with this palette entry.
	 */
	public String getURL() {
		return( url);
	}

	/**
	 * Mutator for the URL.
	 */
	public void setURL( String url) {
		this.url = url;
	}

	/**
	 * Returns the short name of the file without its extension.
	 */
	public String getName() {
		return( name);
	}

	/**
	 * This method will compare the two entries for a PaletteListEntry or for
	 * a string.<br/>
	 * <br/>
	 * We compare entries by compacting them to the cannonical paths and then
	 * doing a compareTo method on the String representations.
	 */
	public int compareTo(Object other) {
		// A String argument is made canonical before comparing. Any type other than String or
		// PalettesFileListEntry throws ClassCastException below.
		if(other instanceof String) {
			String otherPath;
			try {
				otherPath = new File( (String)other).getCanonicalPath();
			}
			catch ( Exception e ) {
				otherPath = (String)other;
			}
			return( path.compareTo( otherPath));
		}
		// otherwise we'll retrieve the path of this entry and compare to the
		// path of the other list entry by using the String comparison
		// methods.
		String otherPath =((PalettesFileListEntry)other).getPath();
		return( path.compareTo( otherPath));
	}
	/**
	 * Equality uses the stored canonical path. A String argument is compared as given, without
	 * making it canonical as compareTo does.
	 */
	public boolean equals( Object other) {
		if( other instanceof PalettesFileListEntry) {
			PalettesFileListEntry entry = (PalettesFileListEntry)other;
			return( entry.getPath().equals( path));
		}
		else if( other instanceof String)
			return( path.equals((String)other));
		else
			return( false);
	}

	/**
	 * This method will dump the parts of the class instance to a string
	 * buffer for eating up.<br/>
	 */
	public String toString() {
		return( "File: " + path + ", URL: " + url);
	}
}

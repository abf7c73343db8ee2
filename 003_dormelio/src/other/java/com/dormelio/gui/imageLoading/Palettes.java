package com.dormelio.gui.imageLoading;

import com.dormelio.compatibility.TempFile;
import com.dormelio.compatibility.Utils;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.dormelio.util.StringComparator;
import com.dormelio.util.UtilDebug;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;

/**
 * This class will hold information on the palettes that are currently commited.
 * Specifically if a palette hasn't been saved to disk but been commited to
 * the active palette it will be part of this class.
 */
public class Palettes implements Cloneable {
	private static I18n i18n = new I18n(Palettes.class);
	private
	/** this controls if PALETTE entries will be read from folders listed in the
	classpath.  They will be read if set to <code>true</code>.  The default
	value is <code>false</code> because we don't want to spend a bunch of
	time scanning the entire classpath looking for a "palette" folder in the
	root of each item in the classpath (especially since there will be many
	folders in that list that don't have a holding space folder.
	*/
	static boolean PROCESS_FILES_IN_FOLDER = false;

	/**
	This is the maximum size of a file that will be accepted to be part of the
	holding space pool.  If a file is over this maximum the user is shown an
	error message and the file is rejected.
	*/
	public static final long MAX_CLIPART_FILE_SIZE=1048576; // 1 MB

	/**
	 * This string defines what package should be used in palette imports
	 */
	public static final String PALETTE_PACKAGE_NAME =
			"com.dormelio.util.imageLoading.palette";

	/**
	 * This holds the list of packages in the palette
	 */
	TreeMap packages = new TreeMap( new StringComparator());

	/**
	 * This is an array list of {@link PalettesFileListEntry} objects that
	 * represent the files that this {@link Palettes} object has been generated
	 * out of.  As {@link #mergePalette(Component, Palettes)} is called palettes
	 * passed into that method will have their lists included into this list.
	 */
	ArrayList fileList = new ArrayList();

	/**
	 * This string holds the package URL from which to load palette images.
	 */
	String packageURL = "";

	/**
	 * This stores the {@link Component} that will host any dialog that must be
	 * presented to the user.
	 */
	private Component hostComponent = null;

    /**
     * This set stores the names (not titles) of PaletteEntry to not display.
     */
    private HashSet disabledTabs = new HashSet();

	/**
	This classes main factory method.<br/>
	Reads the palettes found in the folders and archives listed in the
	classpath and returns a Palettes object holding them.
	*/
	public static Palettes palettesFactory( String packageURL, Component hostComponent) {
		// A null file list makes the other factory scan the classpath. The result is not editable,
		// uses an empty preference key and has no preferences, so no tabs start hidden.
		return palettesFactory( packageURL, null, false, hostComponent, "", null);
	}

	/**
	This form of the factory will load up a palette using the list of
	entries passed in.
	@param packageURL - the base package that palette entries are read from
	@param fileCollectionList - a {@link List} of {@link PalettesFileListEntry}
	objects that specify a location from which palette files are to be read.
	Each entry may be a palettes archive or a directory containing packages
	that actually contain palette entries.
	If this parameter is <code>null</code> then by default the class
	path will be put together into a list.
	@param editablePalette - this flag indicates whether the palette should be
	marked editable or not.  If true then the user can remove items from the
	palette.  If false, then the palette will not allow changes to be made
	to anything once read in.
	@param hostComponent-a visual component, if any, that should host message
	dialogs.
	@param addedPalettesKey- a properties base key that palettes added via
	checkboxes are stored under the preferences
	@param preferences- the preferences to use to store property values in
	related to this key.
	*/
	public static Palettes palettesFactory( String packageURL,
												List fileCollectionList,
												boolean editablePalette,
												Component hostComponent,
												String addedPalettesKey,
												Preferences preferences) {
		// A non-null list is used as given and is not copied here.
		List paths = fileCollectionList;

		if( fileCollectionList == null) {
			// Parse and load palette resources from all folders in classpath
			// ONLY if null was passed in
			paths = new ArrayList();
			String classPath = System.getProperty( "java.class.path");
			StringTokenizer parser = new StringTokenizer( classPath,
														  File.pathSeparator);
			while( parser.hasMoreTokens()) {
				String token = parser.nextToken();
				if( UtilDebug.PALETTE_LOAD.show())
					Debug.message(Palettes.class,
							"palettesFactory", "creating list " +
							"entry from classpath: " + token);
				// Path and URL are both the raw classpath token. Only the path is made canonical
				// by the entry's constructor.
				PalettesFileListEntry entry = new PalettesFileListEntry(token, token);
				paths.add(entry);
			}
		}

		// now that we have a list it doesn't matter if the list was passed in
		// or built from the system path.  Create the palettes object to use
		// later.
		Palettes palette = new Palettes( packageURL, paths, editablePalette,
										 hostComponent, addedPalettesKey,
										 preferences);

		return( palette);
	}

	/**
	 * This will create a Palettes object with the list specified as the
	 * mechanism for retrieving palette image resource items from.  These
	 * items may be listed as file paths or as http/file URLs.
	 */
	private Palettes( String packageURL, List paths,
							boolean editablePalette, Component hostComponent,
							String addedPalettesKey, Preferences preferences) {
		this.packageURL = packageURL;
		this.hostComponent = hostComponent;

		// make sure we look for settings for controlling the display of tabs
		if ( preferences != null)
		  loadPreferences( addedPalettesKey, preferences);

		// loadPreferences must already have filled disabledTabs at this point. processFile and
		// processFolder check it only when they first create a PaletteEntry, so a later load would
		// not hide tabs already built.
		Iterator iter = paths.iterator();

		while(iter.hasNext()) {
			PalettesFileListEntry entry =(PalettesFileListEntry) iter.next();
			// url starts as the entry's canonical path. It is replaced only when it parses as an
			// http or file URL, while entry.getURL() is what gets recorded for the images.
			String url = entry.getPath();
			// First we check if the Palette file is a file or directory
			// if directory: look for palette sub dir
			// if file: call processFile to read it in
			if(UtilDebug.PALETTE_LOAD.show())
				Debug.message(this,
							  "<init>", "processing list entry: " + url);

			// A plain path with no scheme makes the URL constructor throw MalformedURLException.
			// The catch below treats that as the normal case and uses the path unchanged.
			try {
				// first try and get a URL from it
				URL earl = new URL( url);

				// now use the protocol to see what we need to do
				if( earl.getProtocol().equalsIgnoreCase( "http")) {
					// this is a URL, get the contents and then and treat it
					// as a normal file.

					InputStream in = null;
					OutputStream out = null;
					try {
						in = new BufferedInputStream( earl.openStream());
						// The download is saved with a ".jar" suffix because processFile reads
						// only zip and jar extensions. The temp file is deleted when the JVM
						// exits.
						File outFile = TempFile.get( "palettes", ".jar");
						TempFile.deleteOnExit( outFile);
						try {
							// From here on url names the local copy, so the File built after the
							// try points at the downloaded archive.
							url = outFile.getCanonicalPath();
						}
						catch( Exception e) {
							url = outFile.getPath();
						}
						out = new BufferedOutputStream(
								new FileOutputStream( url));
						byte data[] = new byte[1024];
						int bytes;
						while( (bytes = in.read( data)) != -1) {
							out.write( data, 0, bytes);
						}
						// close it off so it does not remain locked if
						// we get rid of it/replace it.
						out.close();
						// Setting the streams to null after closing them stops the finally block
						// from closing them a second time.
						out = null;
						in.close();
						in = null;
					}
					catch( IOException ioe) {
						Debug.exception( this, "Palettes", ioe, true);
						// skip this item of the list.
						continue;
					}
					finally {
						// close streams left open if we had an error
						if ( in != null) {
							try {
								in.close();
							}
							catch( IOException eee) {
								// swallow and try the next two calls
							}
						}
						if ( out != null) {
							try {
								out.close();
							}
							catch( IOException eee) {
								// swallow and continue
							}
						}
					}
				}
				else if( earl.getProtocol().equalsIgnoreCase( "file")) {
					// A file: URL is reduced to its file part, which is then opened as a local
					// path.
					url = earl.getFile();
				}
				else {
					// this is not a protocol we can handle
					Debug.error( "Unknown protocol: " + earl.getProtocol() +
								" for palette specification: " + url);
					// This item is skipped; later list entries are still processed.
					continue;
				}
			}
			catch( MalformedURLException mue) {
				// this is normal, just a path that is not a URL.
				if( UtilDebug.PALETTE_LOAD.show()) {
					Debug.message( this, "<init>", mue.toString());
				}
			}

			// now that we have a file create an object reference to work
			// with when determining how to process the file information
			File classPathEntry = new File( url);
			// Entries that are neither an existing file nor a directory are skipped without a
			// message.
			if( classPathEntry.isFile()) {
				// process this as a file, hopefully a jar file
				processFile( classPathEntry, entry.getURL(), packageURL,
							 editablePalette);
			}
			else if( classPathEntry.isDirectory()) {
				// sub-directory
				processFolder( classPathEntry, entry.getURL(),packageURL,
							   editablePalette);
			}
		}
	}

	/**
	 * This returns the package URL that the palette folder resides in.
	 */
	public String getPackageURL() {
		return packageURL;
	}

	/**
	 * This method processes the internals of a file object looking for palette
	 * entries.  Only files with a "zip" or "jar" extension are read.
	 * @param packageURL- the base package URL we are looking for.
	 * @return <code>true</code> if at least one image was added.
	 */
	private boolean processFile( File file, String fileURL, String packageURL,
									boolean editablePalette) {
		// Reads in two passes. The first pass records every Palette.properties under the package
		// and collects the other entries. The second pass reads images only for packages that had
		// a properties file in this same archive, so entry order inside the archive does not
		// matter. Example: "com/dormelio/util/imageLoading/palette/shapes/star.gif" gives
		// package "com.dormelio.util.imageLoading.palette.shapes" and image name "star.gif".
		BufferedInputStream bis = null;
		boolean acceptEntries = false;
		boolean imageAdded = false;
		PaletteEntry paletteEntry = null;
		ArrayList entries = null;
		Properties properties = null;
		String packageTitle = null;
		// This map is local to one archive. It maps package name to title, and it decides which
		// deferred entries the second pass keeps.
		HashMap packageMap = new HashMap();	// package name to package title
		PalettesFileListEntry entry = null;

		if( UtilDebug.PALETTE_LOAD.show())
			Debug.message( this, "processFile", "processing file: " + file);

		// next see if the file is a zip or jar archive
		String suffix = null;
		// A null file, or one without a zip or jar extension, returns false without opening
		// anything.
		if( file != null ) {
			suffix = Utils.getExtension( file);
			if( suffix != null)
				suffix = suffix.toLowerCase();

			entry = new PalettesFileListEntry(file.getAbsolutePath(), fileURL);

			if( suffix != null &&
				(suffix.equals( "zip")|| suffix.equals( "jar"))) {
				ZipFile zipFile = null;
				try {
					zipFile = new ZipFile( file);

					entries = new ArrayList();

					// get the list of items from the ZipFile
					Enumeration enumeration = zipFile.entries();
					while( enumeration.hasMoreElements()) {
						ZipEntry zipEntry = (ZipEntry) enumeration.nextElement();

						// if the item is not a directory then process this
						// entry
						if( !zipEntry.isDirectory()) {
							int cutIndex = zipEntry.getName().lastIndexOf( '/');

							// a normal file without a 'package' is skipped
							if( cutIndex < 0) {
								continue;
							}

							// get the package name for this entry
							String packageName = zipEntry.getName().replace(
								'/', '.').substring( 0, cutIndex);

							// get here only if we have a package path to look
							// at.  See if this matches the key we are looking
							// for so we can process the items.
							acceptEntries = packageName.startsWith( packageURL);
							if( acceptEntries) {
								// The limit is applied to the size of the whole archive, not the
								// entry. It is checked only once an entry in the package is found,
								// and an archive over the limit adds nothing.
								if( file.length() > MAX_CLIPART_FILE_SIZE) {
									ModalDialog.showMessageDialog(hostComponent,
										i18n.getString(
											"PaletteEntry.addImageExceeds",
											file.getAbsolutePath(),
											new Long(file.length()),
											new Long( MAX_CLIPART_FILE_SIZE)),
										i18n.getString(
											"PaletteEntry.addImageExceedsTitle"),
											JOptionPane.ERROR_MESSAGE);
									return( false);
								}
								if( UtilDebug.PALETTE_LOAD.show())
									Debug.message( this, "processFile",
												   "processing entry: " + file +
												   "::" + zipEntry.getName() +
												   " as " + packageName);

								String entryName = zipEntry.getName().substring(cutIndex + 1);
								// The match is exact and case-sensitive. Any other name in the
								// package is treated as a possible image.
								if( entryName.equals( "Palette.properties")) {
									// get the properties for this package.
									// then put them into the table.
									bis = new BufferedInputStream(zipFile.getInputStream(zipEntry));
									properties = new Properties();
									properties.load(bis);
									bis.close();

									// In this method packages is keyed by the title, so packages
									// from any archive that share a title share one PaletteEntry.
									packageTitle = PaletteEntry.getTitle( properties, packageName);

									// see if we already have a paletteEntry tied to the title
									paletteEntry = (PaletteEntry)packages.get( packageTitle);
									// The editable flag and the hidden state are set only when the
									// entry is first created. A later archive with the same title
									// does not change them.
									if( paletteEntry == null) {
										paletteEntry = new PaletteEntry(packageTitle,properties, null);
										paletteEntry.setEditable( editablePalette);
										// disabledTabs holds package names, so a tab is hidden by
										// its name, not its title.
										if ( disabledTabs.contains( paletteEntry.getPackageName()) )
											paletteEntry.setVisible( false);

										packageMap.put( packageName, packageTitle);
										packages.put(packageTitle, paletteEntry);
										// The archive goes into fileList only for editable
										// palettes, and only once. Entries are equal when their
										// canonical paths are equal.
										if( editablePalette && ! fileList.contains( entry))
											fileList.add( entry);
									}
									else {
										// if this is the first time to see the
										// package name as a key, store it.
										if( !packageMap.containsKey( packageName)) {
											packageMap.put( packageName, packageTitle);
											if( editablePalette && ! fileList.contains( entry))
												fileList.add( entry);
										}
									}
								}
								else {
									// Images are held back until every properties file in the
									// archive has been seen.
									entries.add(zipEntry);
								}
							}
						}
					} // done checking list of entries

					// iff size>0 process the image data
					if( entries.size()>0) {
						Iterator iter = entries.iterator();
						boolean running = true;
						// running turns false once an add reports stop, which ends the second
						// pass.
						while( iter.hasNext() && running) {
							ZipEntry zipEntry =(ZipEntry)iter.next();
							if(UtilDebug.PALETTE_LOAD.show())
								Debug.message( this, "processFile",
											   "Processing list entry: " +
											   zipEntry.getName());
							int cutIndex = zipEntry.getName().lastIndexOf( '/');

							if( cutIndex < 0) {
								break;
							}

							// get the package name for this entry
							String packageName = zipEntry.getName().replace(
								'/', '.').substring( 0, cutIndex);

							// now get the paletteEntry and see if we found it or
							// not.  Then get the image data and inject it iff the
							// entry is non-null
							packageTitle = (String)packageMap.get( packageName);
							// Images whose package had no Palette.properties in this archive are
							// dropped here.
							if( packageTitle != null) {
								paletteEntry = (PaletteEntry)packages.get( packageTitle);
								if( paletteEntry != null) {
									if(UtilDebug.PALETTE_LOAD.show())
										Debug.message( this, "processFile",
											"  get image data for: " + zipEntry.getName());

									// read the image data, dropping the
									// "directory" hierarchy from the name.
									int nread = 0;
									int total = 0;
									String entryName;
									byte bytes[];
									try {
										bis = new BufferedInputStream(zipFile.getInputStream(zipEntry));
										entryName = zipEntry.getName().substring(cutIndex+1);

										// setup a buffer that is large enough to read
										// all the bytes of this entry
										bytes = new byte[(int)zipEntry.getSize()];

										// now read in the bytes of the image
										do {
											// The loop ends when read returns -1, or returns 0
											// because the requested length is 0. Example: a
											// 3000-byte entry may arrive as 2048 and then 952
											// bytes, after which a call with length 0 returns 0.
											nread = bis.read( bytes, total, bytes.length-total);
											if ( nread > 0)
												total += nread;

											// this is a big time assist for debugging
											// download issues!  If needed.
											if(UtilDebug.PALETTE_LOAD.show())
												System.out.println( "Palettes, " +
													"entry: " + zipEntry.getName() +
													", bytes: " + bytes.length +
													", nread: " + nread +
													", total: " + total);
										} while( nread > 0);
									}
									finally {
										// clean up either way
										try {
											if( bis != null)
												bis.close();
										}
										catch( Exception e) {
										}
									}

									if(UtilDebug.PALETTE_LOAD.show())
										Debug.message( this, "processFile",
													   "  read " + total + " / " + bytes.length + " bytes");

									// create the ImageData object from this
									// the data, file name, source path, source
									// URL (not archive URL).
									ImageData data = new ImageData(bytes,
														 entryName,
														 file.getPath(),
														 entry.getURL(),
														 null);

									// Entries that do not decode as an image are skipped quietly.
									if( data.hasImage()) {
										if(UtilDebug.PALETTE_LOAD.show())
											Debug.message( this, "processFile",
												"adding " + zipEntry.getName() + " to palette " + packageTitle);

										// now, add the image to the palette entry
										AddResult addResult = paletteEntry.addImage( data, hostComponent);
										// A stop result ends this archive. imageAdded stays true
										// once any add has succeeded.
										if ( addResult.isStop())
											running = false;
										imageAdded |= addResult.isAdded();
									}
								}
							}
							if(UtilDebug.PALETTE_LOAD.show())
								Debug.message( this, "processFile",
											   "  finished with entry " +
											   zipEntry.getName());
						}
					}

					// make sure we close the zip file as finished with it
					zipFile.close();
				}
				catch ( IOException ioe ) {
					// An IOException is logged, and the method returns whatever images were added
					// before it.
					Debug.exception( this, "processFile", ioe, true,
									 "Processing file " + file);
				}
				finally {
					if(UtilDebug.PALETTE_LOAD.show())
						Debug.message( this, "processFile",
									   "Finished with zip file " + file);
					try {
						if( zipFile != null)
							zipFile.close();
					}
					catch( Exception e) {
					}
				}
			}
		}
		return( imageAdded);
	}

	/**
	 * This method is called to process a directory.  This occurs when the
	 * specified assets point to a folder or an already expanded jar directory
	 * structure.  The palettes are expected in sub-folders of the folder
	 * named by the package URL.
	 */
	private void processFolder( File folder, String fileURL, String packageURL, boolean editablePalette) {
		// Expected layout is folder/<packageURL as directories>/<sub>/Palette.properties plus
		// image files. Each sub-folder becomes one PaletteEntry keyed by its dotted package name.
		InputStream is = null;
		Properties properties = null;

		if( UtilDebug.PALETTE_LOAD.show())
			Debug.message( this, "processFolder", "Processing " + folder);

		// first try and process any file objects in the folder as possible
		// palette files.  This code is dependent on the static field
		// PROCESS_FILES_IN_FOLDER as to whether we will actually call
		// processFile on each one or not.  Since we use classpath we tend to
		// scan all items and process them as file objects takes time when
		// there are literally tons of them.
		if( PROCESS_FILES_IN_FOLDER) {
			// Only direct children of the folder are tried as archives; the scan is not recursive.
			String entries[] = folder.list();
			if(entries!=null) {
				for( int i = 0; i < entries.length; ++i) {
					File file = new File( folder, entries[i]);

					if( file.isFile()) {
						processFile( file, fileURL, packageURL, editablePalette);
					}
				}
			}
		}

		// next look in the package folder and if found process the items
		// under that directory.
		File holdingFolder = new File( folder,
								  packageURL.replace( '.', File.separatorChar));
		if( holdingFolder != null && holdingFolder.isDirectory()) {
			if( UtilDebug.PALETTE_LOAD.show())
				Debug.message( this, "processFolder",
								"Scanning pkg folder " + holdingFolder);

			String subFolders[] = holdingFolder.list();
			for( int j = 0; j < subFolders.length; ++j) {
				File subFolder = new File( holdingFolder, subFolders[j]);
				String subFolderPackage = packageURL + "." + subFolders[j];
				// Here packages is keyed by the dotted package name, not by a title.
				PaletteEntry paletteEntry = (PaletteEntry)packages.get( subFolderPackage);
				if( paletteEntry == null) {
					// create the properties for this package.
					// then put them into the table.
					try {
						// Example: packageURL "a.b" and sub-folder "shapes" give "/a/b/shapes/"
						// when the separator is '/'. That is appended to the folder, followed by
						// "Palette.properties".
						String propURL = "." + subFolderPackage + ".";
						propURL = folder + propURL.replace('.', File.separatorChar) +
								"Palette.properties";
						is = new FileInputStream( propURL);
						properties = new Properties();
						properties.load( is);
						if(UtilDebug.PALETTE_LOAD.show())
							Debug.message( this, "processFolder",
								"Read properties file " + propURL +
								": " + properties);
					}
					catch ( FileNotFoundException fnfe ) {
						// when it is not found we just skip this
						// sub-folder.
					    continue;
					}
					catch ( IOException ioe ) {
					    // An unreadable properties file returns from the whole method,
					    // so sub-folders after this one are not scanned.
					    return;
					}
					finally {
						try {
							if ( is != null) {
								is.close();
							}
						}
						catch ( Exception e ) {
						}
					}
					paletteEntry = new PaletteEntry(	subFolderPackage,
													properties, null);
					paletteEntry.setEditable( editablePalette);
					if ( disabledTabs.contains( paletteEntry.getPackageName()))
						paletteEntry.setVisible( false);

					// The entry is registered before its images are read, so it stays in packages
					// even if no image is added.
					packages.put(subFolderPackage, paletteEntry);
				}
				// Every file in the sub-folder, Palette.properties included, is passed to
				// ImageData. hasImage decides what is kept.
				String entries[] = subFolder.list();
				for(int i = 0; i < entries.length; ++i) {
					File file = new File( subFolder, entries[i]);
					if(UtilDebug.PALETTE_LOAD.show())
						Debug.message( this, "processFolder",
							"Getting image data " + file);

					try {
						// now read in the bytes of the image
						is = new FileInputStream( file);
						// available() is taken as the file length, and the file is read with a
						// single read call.
						byte bytes[] = new byte[is.available()];
						is.read( bytes);

						// create the ImageData object from this the data,
						// file name, source path, source URL (not archive
						// URL).
						ImageData data = new ImageData(bytes, entries[i],
													 file.getPath(), fileURL, null);
						if( data.hasImage()) {
							if(UtilDebug.PALETTE_LOAD.show())
								Debug.message( this, "processFolder",
									"adding image to palette " + paletteEntry.getPackageTitle());

							AddResult addResult = paletteEntry.addImage( data, hostComponent);
							// A stop result ends the scan of this folder entirely, not just this
							// sub-folder.
							if ( addResult.isStop())
								return;
						}
					}
					catch(Throwable t) {
						// A failure on one file is logged and the next file is tried.
						Debug.exception( this, "processFolder", t, true,
										"processing folder " + folder);
					}
					finally {
						try {
							if ( is != null) {
								is.close();
							}
						}
						catch ( Exception e ) {
						}
					}
				}
			}
		}
	}

	/**
	 * This provides access to the PaletteEntry objects store in this object.
	 */
	public Iterator paletteEntryIterator() {
		// Entries come back sorted by key using StringComparator.
		return( packages.values().iterator());
	}

	/**
	 * This iterator can be used to step through a list of PalettesFileList-
	 * Entry objects that may be modified by other classes.  This is supported
	 * to allow modified of these entries by other classes but should be used
	 * with care.
	 */
	public Iterator fileIterator() {
		// The iterator is live, so remove() on it changes this object's file list.
		return( fileList.iterator());
	}

	/**
	 * This method will return the File list ArrayList object.
	 */
	public ArrayList getFileArrayList() {
		// This is the live list, not a copy.
		return( fileList);
	}

	/**
	 * This method will merge/union the specified palette with this palette
	 * @param component - the host component (not used).
	 * @param palette - the Palette to merge into this palette.
	 */
	public void mergePalette( Component component, Palettes palette) {
		Iterator iter = palette.paletteEntryIterator();
		PaletteEntry paletteEntry;

		while( iter.hasNext()) {
			paletteEntry = (PaletteEntry)iter.next();
			// On a key clash the existing entry wins. A new entry is shared with the other
			// Palettes object, not cloned.
			if( ! packages.containsKey( paletteEntry.getPackageName())) {
				packages.put( paletteEntry.getPackageName(), paletteEntry);
			}
		}

		// now we need to merge the file list so items are not duplicated
		iter = palette.fileIterator();
		PalettesFileListEntry fileListEntry;
		while( iter.hasNext()) {
			fileListEntry = (PalettesFileListEntry)iter.next();
			// Duplicates are detected by canonical path through PalettesFileListEntry.equals.
			if( ! fileList.contains( fileListEntry)) {
				fileList.add( fileListEntry);
			}
		}
	}

	/**
	 * Removes the specified palette entry from the {@link #packages} Map,
	 * if it is present.
	 * @param paletteEntry Pallette entry to remove
	 */
	public void removePaletteEntry(PaletteEntry paletteEntry) {
		// The entry is found by its package name. An entry stored under its title is only removed
		// when the two strings match.
		packages.remove(paletteEntry.getPackageName());
	}

	/**
	 * This method will remove the specified palette file from the list of
	 * files in this collection and remove its associated items from the
	 * PaletteEntry list.
	 */
	public void removeFile( String path) {
		// Images are removed only when their source path string equals path exactly, with no
		// canonical form applied. Entries left empty are removed as well.
		Iterator iter = paletteEntryIterator();
		PaletteEntry paletteEntry;
		while( iter.hasNext()) {
			paletteEntry = (PaletteEntry)iter.next();
			Iterator imageDataIterator = paletteEntry.imageDataIterator();
			while( imageDataIterator.hasNext()) {
				ImageData data = (ImageData)imageDataIterator.next();
				String sourcePath = data.getSourceFile();
				if( path.equals( sourcePath))
					imageDataIterator.remove();
			}

			// if after removing all images this paletteEntry is now empty
			// we should go ahead and remove this from the list
			if( paletteEntry.isEmpty()) iter.remove(); //  remove it
		}

		// get the list of PalettesFileListEntry objects in our array
		// list and remove any that match our path.
		iter = fileList.iterator();
		PalettesFileListEntry fileListEntry;
		while( iter.hasNext()) {
			fileListEntry = (PalettesFileListEntry)iter.next();
			// File list entries hold canonical paths, so a non-canonical path removes none of
			// them.
			if( fileListEntry.getPath().equals( path))
				iter.remove();
		}
	}

	/**
	 * This method will load the specified palette file to the list of image
	 * items in this palette.   This new source will be marked as editable
	 * or not based on the new parameter specified on the method.  The
	 * file will only be added to the file list if it is editable.
	 * @param paletteFile- the File object that specifies the file to load.
	 * Only files with a "zip" or "jar" extension are read.
	 * @param editable- the flag to indicate whether this source should be
	 * modifiable or not.
	 * @return boolean- <code>true</code> if at least one image was added
	 * and false otherwise.
	 */
	public boolean loadPaletteFile( File paletteFile, boolean editable) {
		// The file's absolute path is recorded as the URL of the images loaded from it.
		return( processFile( paletteFile, paletteFile.getAbsolutePath(),
					 getPackageURL(), editable));
	}

    /**
     * Returns a "deep clone" of this object; the returned object will have a
     * distinct list, as well a distinct PaletteEntry objects.
     *
     * @exception                 CloneNotSupportedException - won't be thrown!
     *
     * @return                    A clone of this instance
     * @throws CloneNotSupportedException
     */
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies the references to hostComponent and disabledTabs, so the clone shares
        // them with this object.
        Palettes newPalettes = (Palettes) super.clone();

        // start with empty collections.
        newPalettes.packages = new TreeMap( new StringComparator());
        newPalettes.fileList = new ArrayList();

        // clone Palette objects.
        Iterator iter = paletteEntryIterator();
        PaletteEntry paletteEntry;
        while( iter.hasNext()) {
            paletteEntry = (PaletteEntry)iter.next();
            // Each entry is cloned and keyed in the clone by its package name.
            newPalettes.packages.put( paletteEntry.getPackageName(), paletteEntry.clone());
        }

        // copy the file list entries.
        iter = fileIterator();
        // The list is new, but the PalettesFileListEntry objects in it are shared.
        while( iter.hasNext())
            newPalettes.fileList.add( iter.next());

        newPalettes.packageURL = this.packageURL;
        return( newPalettes);
    }

	/**
	 * This setups the properties that should be used to check if the
	 * palette tab should be made visible or not.
	 * @param prefix prefix of the preference keys
	 * @param preferences holds the list of settings
	 */
    public void loadPreferences(String prefix, Preferences preferences) {
        // Only the values are used, and each is a package name. The numbered keys written by
        // savePreferences just keep the settings distinct.
        String propertyNameKey = prefix+".disableTab";
        Map map = preferences.getSettings(propertyNameKey);
        synchronized(map) {
            Iterator itr = map.keySet().iterator();
            while( itr.hasNext()) {
                String prop = (String)itr.next();
                String tabName = (String)map.get(prop);
                // Names are only added here. Calling this again never un-hides a tab.
                disabledTabs.add(tabName);
            }
        }
    }

	/**
	 * This method is called to save all the information for this palette
	 * object's property information under the passed in prefix, also a key/value
	 * pair for each PaletteEntry that is not visible.
	 * @param prefix prefix of the preference keys
	 * @param preferences preferences to store the settings in
	 */
    public void savePreferences(String prefix, Preferences preferences) {
        // make sure we clean out any previously held preferences
        preferences.clearSettings(prefix);

        // save each of the file entries in a single comma delimited string.
        StringBuffer arguments = new StringBuffer();

        // Clearing the prefix first keeps old disableTab.N keys from surviving when fewer tabs are
        // hidden now. The paths are joined with commas, e.g. "/p/a.jar,/p/b.jar".
        Iterator iter = fileList.iterator();
        while( iter.hasNext()) {
            PalettesFileListEntry entry =(PalettesFileListEntry) iter.next();
            arguments.append(entry.getPath());
            if( iter.hasNext()) arguments.append(",");
        }
        preferences.setSetting(prefix, arguments.toString());

        // now save entries for the PaletteEntry objects that are not visible
        iter = paletteEntryIterator();
        int disableCount = 0;
        while( iter.hasNext()) {
            PaletteEntry paletteEntry = (PaletteEntry)iter.next();
            if( !paletteEntry.isVisible()) {
                // The counter moves only for hidden entries, so keys run 0, 1, 2 with no gaps.
                // loadPreferences reads them back under prefix + ".disableTab".
                String paletteName = prefix+".disableTab."+(disableCount++);
                     preferences.setSetting(paletteName, paletteEntry.getPackageName());
            }
        }
    }

	/**
	 * Override toString method to generate a readable version of fields and
	 * values for debugging.
	 * @return - String representation of this class.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append( "Palettes: packageURL" + packageURL);
		buf.append( "\nPalettes: FileList: ");
		Iterator iter = fileList.iterator();
		while( iter.hasNext()) {
			buf.append( iter.next());
			if( iter.hasNext()) buf.append( ", ");
		}
		buf.append( "Pakettes: packages: ");
		iter = packages.entrySet().iterator();
		Map.Entry entry;
		while( iter.hasNext()) {
			entry = (Map.Entry)iter.next();
			buf.append( "\n  package: " + (String)entry.getKey() + ", " +
						entry.getValue());
		}

		return( buf.toString());
	}
}

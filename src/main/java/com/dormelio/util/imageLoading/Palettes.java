package com.dormelio.util.imageLoading;

import com.dormelio.compatibility.TempFile;
import com.dormelio.compatibility.Utils;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.StringComparator;
import com.dormelio.util.UtilDebug;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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

public class Palettes implements Cloneable
{
	private static I18n i18n = new I18n(new Object(){});

    /** Whether plain files directly inside a folder are processed as well */
    private static boolean PROCESS_FILES_IN_FOLDER = false;

    /**
     * 1024 * 1024 = 1048576 bytes.
     */
    public static final long MAX_CLIPART_FILE_SIZE = 1024 * 1024;    // 1Megabyte
    public static final String PALETTE_PACKAGE_NAME = "com.dormelio.util.imageLoading.palette";

    /**
     * Keys are kept in StringComparator order, which is the order paletteEntryIterator returns.
     */
    TreeMap packages = new TreeMap(new StringComparator());
    ArrayList fileList = new ArrayList();
    String packageURL = "";

    private Component hostComponent=null;
    private HashSet disabledTabs = new HashSet();

	/**
	 * Creates a new Palettes by setting the default package and scanning the
	 * entries of the class path, since no list of files is passed in.
	 * @param packageURL - default package of the palette
	 * @param hostComponent - parent component for messages shown while loading.
	 * See the other version of palettesFactory for a list of files.
	 * @returns palettes
	 */
	public static Palettes palettesFactory (
		String packageURL,
		Component hostComponent)
	{
		return palettesFactory(packageURL, null, false, hostComponent, null, "");
	}

	/**
	 * Creates a new Palettes by setting the default package. Checks to see
	 * if the file list is pased in. If it is loop through and set palette files
	 * else default to the classpath.
	 * @param packageURL - default package of the palette
	 * @param fileList - list of files to be included in the palette
	 * @param editable - determines whether the palette is editable
	 * @param properties - stores the properties for the palette
	 * @param propertyName - prefix of the properties listing disabled tabs
	 * @param hostComponent - parent component for messages shown while loading
	 * @returns palettes
	 */
    public static Palettes palettesFactory (
        String packageURL,
		List fileList,
		boolean editable,
        Component hostComponent,
        Properties properties,
        String propertyName)
    {
		// A null list means every class path entry becomes a palette source. On Unix, "a.jar:lib"
		// gives two entries.
		if (fileList==null)
		{
			fileList = new ArrayList();
	        String classPath = System.getProperty("java.class.path");
	        StringTokenizer parser = new StringTokenizer(classPath, File.pathSeparator);
	        // Tokens are split on File.pathSeparator, ';' on Windows and ':' elsewhere.
	        while (parser.hasMoreTokens())
	        {
	            String token = parser.nextToken();
	            if (UtilDebug.PALETTE_LOAD.show())
	                Debug.message(paletteClass==null ? paletteClass=loadClass("com.dormelio.util.imageLoading.Palettes") : paletteClass, "palettesFactory", "creating list entry from classpath: "+token);
				// Path and URL are both the raw class path token.
				PalettesFileListEntry entry = new PalettesFileListEntry(token,token);
				fileList.add(entry);
	        }
		}
		return new Palettes (packageURL, fileList, editable, hostComponent, properties, propertyName);
    }

	/**
	 * Goes through the entries of the fileList. An http URL is first copied to
	 * a temporary file, a file URL is used as a local path. Files are then
	 * processed as zip or jar archives and folders are scanned for palette
	 * packages.
	 *
	 * @param packageURL - default package of the palette
	 * @param fileList - list of files to be included in the palette
	 * @param editable - determines whether the palette is editable
	 * @param hostComponent - parent component for messages shown while loading
	 * @param properties - stores the properties for the palette
	 * @param packagePropertyName - prefix of the properties listing disabled tabs
	 */
    private Palettes (
		String packageURL,
		List fileList,
		boolean editable,
        Component hostComponent,
        Properties properties,
        String packagePropertyName)
    {
        this.packageURL = packageURL;
        this.hostComponent = hostComponent;
        // Disabled tabs are loaded before any palette is created, so new entries can be hidden as
        // they are made.
        if (properties!=null)
            loadProperties(properties, packagePropertyName);

        for (Iterator iter=fileList.iterator(); iter.hasNext();)
        {
			PalettesFileListEntry entry = (PalettesFileListEntry)iter.next();
			String fileName = entry.getPath();
            if (UtilDebug.PALETTE_LOAD.show())
                Debug.message(this, "<init>", "processing list entry: "+fileName);

	        // first go and see if this points to a URL
	        try
	        {
	            URL url = new URL(fileName);

	            // if it is an http URL then copy it to a temp file
	            if (url.getProtocol().equalsIgnoreCase("http"))
	            {
	                // open the URL
	                try
	                {
	                    InputStream in = url.openStream();
	                    FileOutputStream outFile = null;
	                    try
	                    {
	                        // available() may report 0 before any data arrives
	                        byte[] buffer = new byte[Math.max(Math.min(in.available(), 100000), 4096)];

	                        // The ".jar" suffix makes processFile treat the download as an archive.
	                        File localFile = TempFile.get("palettes", ".jar");
	                        TempFile.deleteOnExit(localFile);
	                        try
	                        {
	                            // The canonical path is preferred; if it cannot be resolved, the plain
	                            // path is used.
	                            fileName = localFile.getCanonicalPath();
	                        }
	                        catch (Exception e)
	                        {
	                            fileName = localFile.getPath();
	                        }

	                        outFile = new FileOutputStream(fileName);
	                        int bytes = 1;
	                        // Copies until read returns -1 at end of stream.
	                        while (bytes > 0)
	                        {
	                            bytes = in.read(buffer);
	                            if (bytes > 0)
	                                outFile.write(buffer, 0, bytes);
	                        }

	                        outFile.close();
	                    }
	                    finally
	                    {
	                        try{if (outFile!=null) outFile.close();}catch(Exception e){}
	                        try{in.close();}catch(Exception e){}
	                    }
	                }
	                catch (IOException ioe)
	                {
	                    Debug.exception(this, "Palettes", ioe, true);
	                    // A failed download skips this entry; later list entries are still
	                    // processed.
	                    continue;
	                }
	            }
	            else
	            if (url.getProtocol().equalsIgnoreCase("file")) // just treat this as a local file
	            {
	                // For a file URL only the path part is kept and handled like a local path.
	                fileName = url.getFile();
	            }
	            else
	            {
	                Debug.error("Unknown protocol: "+url.getProtocol()+" for palette specification: "+fileName);
	                continue;
	            }
	        }
	        catch (MalformedURLException mue)
	        {
	            // Anything that does not parse as a URL is taken as a plain path; the exception is
	            // only logged.
	            if (UtilDebug.PALETTE_LOAD.show())
	                Debug.message(this, "<init>", mue.toString());
	        }

	        // A path that is neither file nor directory is skipped without a message.
	        File classPathEntry = new File(fileName);
	        // Only names ending in zip or jar (any case) are read; processFile ignores other
	        // files.
	        if (classPathEntry.isFile())
			{
	            processFile (classPathEntry, entry.getURL(), packageURL, editable);
			}
	        else
	        if (classPathEntry.isDirectory())
	        {
	            processFolder(classPathEntry, entry.getURL(), packageURL, editable);
	        }
        }
    }

    public String getPackageURL() { return packageURL; }

	/**
	 * Processes a zip or jar file by opening it up and looping through its
	 * entries. Entries inside the given package are collected; a
	 * Palette.properties entry creates or registers the palette entry for its
	 * package. The collected entries are then read, set up as ImageData and
	 * added to their palette entry.
	 *
	 * @param file - file to be processed
	 * @param filePath - URL recorded for the file
	 * @param packageURL - name of the package
	 * @param editable - determines whether the palette is editable
	 * @return whether an image was added
	 */
    private boolean processFile(File file, String filePath, String packageURL, boolean editable)
    {
        BufferedInputStream bis = null;
        boolean reject = false;
        boolean addedImage = false;
        PaletteEntry paletteEntry = null;
        ArrayList list = null;
        Properties properties = null;

        String packageTitle = null;
        HashMap map = new HashMap();
		PalettesFileListEntry entry = null;

        if (UtilDebug.PALETTE_LOAD.show())
            Debug.message(this, "processFile", "processing file: "+file);

		String extension = null;
        if (file!=null)
        {
			extension = Utils.getExtension(file);
			if (extension!=null)
				extension = extension.toLowerCase();
			entry = new PalettesFileListEntry(file.getAbsolutePath(), filePath);
	        if (extension!=null && (extension.equals("zip") || extension.equals("jar")))
	        {
				int index;
            	int count = 0;
	            int bytesread;
	            String name;
	            byte[] bytes;
	            ZipFile zipFile = null;

	            try
	            {
	                zipFile = new ZipFile(file);
	                list = new ArrayList();

	                for (Enumeration enum1 = zipFile.entries(); enum1.hasMoreElements(); )
	                {
	                    ZipEntry entry1;

	                    entry1 = (ZipEntry) enum1.nextElement();
	                    if(!entry1.isDirectory())
	                    {
	                        // Example: "com/x/palette/animals/cat.gif" gives index 21. Replacing
	                        // '/' with '.' keeps the length, so the substring up to 21 is the
	                        // package "com.x.palette.animals".
	                        index = entry1.getName().lastIndexOf('/');
	                        if (index < 0)
	                            continue;   // skip entries outside any folder
	                        String fullPackage = (entry1.getName()).replace('/', '.');
	                        String pkg = fullPackage.substring(0, index);
	                        // This is a plain prefix test, so "com.x.palette2" also passes for
	                        // packageURL "com.x.palette".
	                        reject = !(pkg.startsWith(packageURL));
	                        if (!reject)
	                        {
								// The whole archive's length is tested, not the entry's, when the
								// first matching entry is met. Anything over 1048576 bytes shows
								// an error dialog, and no image of the archive is added.
								if (file.length() > MAX_CLIPART_FILE_SIZE)
								{
									String title = i18n.getString("PaletteEntry.addImageExceedsTitle");
									String message = i18n.getString("PaletteEntry.addImageExceeds", file.getAbsolutePath(), new Long(file.length()), new Long(MAX_CLIPART_FILE_SIZE));
									JOptionPane.showMessageDialog (hostComponent, message, title, JOptionPane.ERROR_MESSAGE);
									return false;
								}
								if (UtilDebug.PALETTE_LOAD.show())
					                Debug.message(this, "processFile", "processing entry: " + file +"::"+entry1.getName()+" as "+ pkg);

								String shortName = entry1.getName().substring(index+1);
								if (shortName.equals("Palette.properties"))
								{
					                bis = new BufferedInputStream(zipFile.getInputStream(entry1));
					                properties = new Properties();

					                properties.load(bis);
					                bis.close();
									packageTitle = PaletteEntry.getTitle(properties, pkg);
									// packages is keyed by title here. map links each package name
									// to that title so the second pass can find the entry.
									if ((paletteEntry=(PaletteEntry)packages.get(packageTitle))==null)
					                {
					                	paletteEntry = new PaletteEntry (packageTitle, properties, null);
										paletteEntry.setEditable(editable);
										if (disabledTabs.contains(paletteEntry.getPackageName()))
											paletteEntry.setVisible(false);
										map.put(pkg, packageTitle);
										packages.put(packageTitle, paletteEntry);
										// The archive is recorded in fileList only for editable
										// palettes, so storeProperties writes it back.
										if (editable && !(fileList.contains(entry)))
											fileList.add(entry);
									}
									else if (!map.containsKey(pkg))
									{
										map.put(pkg, packageTitle);
										if (editable && !(fileList.contains(entry)))
											fileList.add(entry);
									}
								}
								else
				                    list.add(entry1);
	                        }
	                    }
	                }

					// Images are read in this second pass, after every Palette.properties has been
					// seen. The order of entries inside the archive then does not decide which
					// images find their palette.
					if (list.size() > 0)
                    {
						boolean stop = false;
						// Once addImage reports stop, the rest of the archive's images are left
						// unread.
						for (Iterator iter=list.iterator(); iter.hasNext() && !stop; )
	                    {
	                        ZipEntry entry1 = (ZipEntry) iter.next();
							if (UtilDebug.PALETTE_LOAD.show())
								Debug.message(this, "processFile", "Processing list entry: "+entry1.getName());

							index = entry1.getName().lastIndexOf('/');
							if (index >= 0)
							{
		                    	String fullPackage = entry1.getName().replace('/', '.');
								String pkg = fullPackage.substring(0, index);
								// Images whose package has no Palette.properties in this archive
								// are skipped.
								if ((packageTitle=(String)map.get(pkg))!=null)
								{
									if ((paletteEntry=(PaletteEntry)packages.get(packageTitle))!=null)
									{
										if (UtilDebug.PALETTE_LOAD.show())
											Debug.message(this, "processFile", "  get image data for: "+entry1.getName());

										// Read the zip entries bytes into an array
										try
										{
											bis = new BufferedInputStream(zipFile.getInputStream(entry1));
											name =  entry1.getName().substring(index+1);
											ByteArrayOutputStream out = new ByteArrayOutputStream();
											byte[] buffer = new byte[4096];
											count = 0;
											// Reads until read returns -1; count holds the running
											// total.
											do
											{
												bytesread = bis.read(buffer, 0, buffer.length);
												if (bytesread > 0)
												{
													out.write(buffer, 0, bytesread);
													count += bytesread;
												}
												if (UtilDebug.PALETTE_LOAD.show())
													System.out.println("Palettes, entry: "+entry1.getName()+", bytes: "+entry1.getSize()+", nread: "+bytesread+", total: "+count);
											} while (bytesread > 0);
											bytes = out.toByteArray();
										}
										finally
										{
											try{if (bis!=null) bis.close();}catch(Exception e){}
										}
						                if (UtilDebug.PALETTE_LOAD.show())
						                    Debug.message(this, "processFile", "  read "+bytesread+" / "+bytes.length+" bytes");

										ImageData id = new ImageData(bytes, name, file.getPath(), entry.getURL(), null);
										// Entries that do not decode as images are dropped
										// quietly.
										if (id.hasImage())
										{
											if (UtilDebug.PALETTE_LOAD.show())
												Debug.message(this, "processFile", "adding "+entry1.getName()+" to palette "+packageTitle);
											AddResult addResult = paletteEntry.addImage(id, hostComponent);
											if (addResult.isStop())
												stop = true;
											// Stays true once any image of the archive was added.
											addedImage |= addResult.isAdded();
										}
									}
								}
							}
							if (UtilDebug.PALETTE_LOAD.show())
								Debug.message(this, "processFile", "  finished with entry "+entry1.getName());
						}
					}
                    zipFile.close();
	            }
	            catch (IOException ioe)
	            {
	                Debug.exception(this, "processFile", ioe, true, "Processing file "+file);
	            }
				finally
				{
	                if (UtilDebug.PALETTE_LOAD.show())
	                    Debug.message(this, "processFile", "Finished with zip file "+file);
	                try{if (zipFile!=null) zipFile.close();}catch(Exception e){}
	            }
	        }
        }

        return addedImage;
    }

	/**
	 * Scans the package folder below the given folder. Each sub folder is a
	 * palette; if no palette entry exists for it yet, its Palette.properties
	 * is read and a PaletteEntry is created. The files of the sub folder are
	 * then read as image data and added to the palette entry.
	 *
	 * @param folder - folder we are looking through from the beginning
	 * @param fileName - URL recorded for the images of the folder
	 * @param packageURL - name of the package
	 * @param editable - determines whether the palette is editable
	 */
    private void processFolder(File folder, String fileName, String packageURL, boolean editable)
    {
        Properties properties=null;
        InputStream is = null;
        ImageData id;
        byte[] data;

        if (UtilDebug.PALETTE_LOAD.show())
            Debug.message(this, "processFolder", "Processing "+ folder);

        if (PROCESS_FILES_IN_FOLDER)
        {
            String[] list = folder.list();

            if (list!=null)
            {
                for (int i=0; i < list.length; ++i)
                {
                    File file = new File(folder, list[i]);
                    if (file.isFile())
                        processFile(file, fileName, packageURL, editable);
                }
            }
        }

        // Example: packageURL "com.x.palette" looks for folder/com/x/palette. Every sub folder
        // there is one palette.
        File dir = new File(folder, packageURL.replace('.', File.separatorChar));
        if (dir!=null && dir.isDirectory())
        {
            if (UtilDebug.PALETTE_LOAD.show())
                Debug.message(this, "processFolder", "Scanning pkg folder "+dir);

            String[] palettes = dir.list();
            for (int i=0; i < palettes.length; ++i)
            {
                File palette = new File(dir, palettes[i]);
                // Example: sub folder "animals" gives "com.x.palette.animals", the key into
                // packages.
                String pkg = packageURL+"."+palettes[i];
                PaletteEntry paletteEntry = (PaletteEntry)packages.get(pkg);
                if (paletteEntry==null)
                {
					// read Palette.properties to create the palette entry
					String propName = "."+pkg+".";
                    try
                    {
						// propName ".com.x.palette.animals." turns into separators on both ends.
						// The result is folder/com/x/palette/animals/Palette.properties.
						String fileProps=(""+folder)+propName.replace('.', File.separatorChar)+"Palette.properties";
						is = new FileInputStream(fileProps);
						properties = new Properties();
						properties.load(is);
						if (UtilDebug.PALETTE_LOAD.show())
						    Debug.message(this, "processFolder", "Read properties file "+fileProps+": "+properties);
                    }
                    catch (FileNotFoundException fnfe)
                    {
                        continue;
                    }
                    catch (IOException ioe)
                    {
                        return;
                    }
                    finally
                    {
                        try{if (is!=null) is.close();} catch (Exception e){}
                    }

                    paletteEntry = new PaletteEntry(pkg, properties, null);
					paletteEntry.setEditable(editable);
					if (disabledTabs.contains(paletteEntry.getPackageName()))
						paletteEntry.setVisible(false);
                    // Folder palettes are keyed by package name, where archive palettes are keyed
                    // by title.
                    packages.put(pkg, paletteEntry);
                }
                String[] images = palette.list();
                for (int j=0; j < images.length; ++j)
                {
                    File file = new File(palette, images[j]);
                    if (UtilDebug.PALETTE_LOAD.show())
                        Debug.message(this, "processFolder", "Getting image data "+file);
                    try
                    {
                        is = new FileInputStream(file);
                        data = new byte[is.available()];
                        is.read(data);
                        id = new ImageData(data, images[j], file.getPath(), fileName, null);
                        if (id.hasImage())
                        {
                            if (UtilDebug.PALETTE_LOAD.show())
                                Debug.message(this, "processFolder", "adding image to palette "+paletteEntry.getPackageTitle());
                            AddResult addResult = paletteEntry.addImage(id, hostComponent);
							if (addResult.isStop())
                                return;
                        }
                    }
                    catch(Throwable e)
                    {
                        Debug.exception(this, "processFolder", e, true, "processing folder "+folder);
                    }
                    finally
                    {
                        try{if (is!=null) is.close();} catch (Exception e){}
                    }
                }
            }
        }
    }

    public Iterator paletteEntryIterator() {return packages.values().iterator();}
    public Iterator fileIterator() {return fileList.iterator();}
    public ArrayList getFileArrayList() { return fileList; }

	/**
	 * Loops through the paletteEntries to check if the package already exists,
	 * if it does not exist than it adds the source palette to the packages.
	 * Then it adds the file entries of the source that are not yet in the
	 * file list.
	 *
	 * @param dstComponent - destination component
	 * @param srcPalette - source of the palette
	 */
    public void mergePalette (Component dstComponent, Palettes srcPalette)
    {
        PaletteEntry paletteEntry;
        PalettesFileListEntry fileEntry;

        for (Iterator iter=srcPalette.paletteEntryIterator(); iter.hasNext();)
        {
            paletteEntry = (PaletteEntry)iter.next();
            // Keys already present win. Source entries are put in as the same objects, not copies.
            if (!(packages.containsKey(paletteEntry.getPackageName())))
                packages.put(paletteEntry.getPackageName(), paletteEntry);
        }

        for (Iterator iter=srcPalette.fileIterator(); iter.hasNext();)
        {
			fileEntry = (PalettesFileListEntry)iter.next();
			// Only file entries not already in the list are appended, in source order.
			if (!(fileList.contains(fileEntry)))
            	fileList.add(fileEntry);
        }
    }

    public void removePaletteEntry(PaletteEntry entry)
    {
        packages.remove(entry.getPackageName());
    }

	/**
	 * Goes through all of the paletteEntries and removes the image data whose
	 * source file equals the path. It checks to see if the entry is empty and
	 * then removes the entry. It then removes the file list entries with the
	 * same path.
	 *
	 * @param file - path of the source file
	 */
    public void removeFile(String file)
    {
        String sourceFile;

        // remove any entries for the file
        for (Iterator iter1 = paletteEntryIterator(); iter1.hasNext(); )
        {
            PaletteEntry entry = (PaletteEntry)iter1.next();
            for (Iterator iter2 = entry.imageDataIterator(); iter2.hasNext();)
            {
                sourceFile = ((ImageData)iter2.next()).getSourceFile();
                if(file.equals(sourceFile))
                    iter2.remove();
            }
            // A palette emptied by the removal is dropped from packages.
            if (entry.isEmpty())
                iter1.remove();
        }

        // remove any file entries
        for(Iterator iter = fileList.iterator(); iter.hasNext(); )
        {
            PalettesFileListEntry entry = (PalettesFileListEntry)iter.next();
            // Matches on the stored path, which must equal the string passed in exactly.
            if (entry.getPath().equals(file))
                iter.remove();
        }
    }

    public boolean loadPaletteFile(File f, boolean editable)
    {
		// The file's absolute path is also recorded as its URL.
		return processFile(f, f.getAbsolutePath(), getPackageURL(), editable);
	}

	/**
	 * Clones the palettes and their palette entries, going through the iterator
	 * and setting them in the cloned object.
	 */
    public Object clone() throws CloneNotSupportedException
    {
        // super.clone shares hostComponent and disabledTabs with this object. Palette entries are
        // cloned one by one, while file list entries are shared.
        Palettes clone = (Palettes)super.clone();

        clone.packages = new TreeMap(new StringComparator());
        clone.fileList = new ArrayList();

        for (Iterator iter=paletteEntryIterator(); iter.hasNext();)
        {
            PaletteEntry entry = (PaletteEntry)iter.next();
			clone.packages.put(entry.getPackageName(), entry.clone());
        }

        for(Iterator iter = fileIterator();iter.hasNext();)
            clone.fileList.add(iter.next());

        clone.packageURL = packageURL;

        return clone;
    }

	// collects the names of the tabs disabled under the given property prefix
	public void loadProperties(Properties props, String name)
	{
		String prop;
		Enumeration iter = props.keys();
		// String.valueOf turns a null prefix into "null.disableTab". Matching keys look like
		// "tabs.disableTab.0".
		String disablePrefix = String.valueOf(name)+".disableTab";
		while (iter.hasMoreElements())
		{
			prop = (String)iter.nextElement();
			if (prop.startsWith(disablePrefix))
			{
				String tab = props.getProperty(prop);
				disabledTabs.add(tab);
			}
		}
	}

	public void storeProperties(Properties props, String name)
	{
		String prop;
		StringBuffer s = new StringBuffer();

		// Every key starting with name is removed first, old disableTab keys included. Renumbering
		// from 0 then leaves no stale ones; other keys that merely share the prefix go too.
		for (Enumeration e = props.keys(); e.hasMoreElements();)
		{
			prop = (String)e.nextElement();
			if(prop.startsWith(name))
				props.remove(prop);
		}
		for(Iterator iter = fileList.iterator(); iter.hasNext(); )
		{
			PalettesFileListEntry entry = (PalettesFileListEntry)iter.next();
			s.append(entry.getPath());
			if(iter.hasNext())
				s.append(",");
		}

		// Example: two entries give "a.jar,b.jar" with no trailing comma.
		props.put(name,s.toString());

		String entryName;
		int i=0;
		for(Iterator iter = paletteEntryIterator(); iter.hasNext(); )
		{
			PaletteEntry entry = (PaletteEntry)iter.next();
			if (!entry.isVisible())
			{
				// i counts only hidden entries, so keys run 0, 1, 2 without gaps.
				entryName = name+".disableTab."+i++;
				props.put(entryName, entry.getPackageName());
			}
		}
	}

    public String toString()
    {
        StringBuffer buf = new StringBuffer();

        buf.append("Palettes: packageURL");
        buf.append(packageURL);
        buf.append("\nPalettes: FileList: ");
        for(Iterator iter=fileList.iterator();iter.hasNext();)
        {
            buf.append(iter.next());
            if(iter.hasNext())
                buf.append(", ");
        }
        buf.append("Pakettes: packages: ");
        for(Iterator iter = packages.entrySet().iterator(); iter.hasNext();)
        {
            Map.Entry entry = (Map.Entry)iter.next();
            buf.append("\n  package: ");
            buf.append((String)entry.getKey());
            buf.append(", ");
            buf.append(entry.getValue());
        }
        return buf.toString();
    }

    /**
     * Cached Class for debug messages from static code; it is filled on first use.
     */
    static Class paletteClass;

    static Class loadClass(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch(ClassNotFoundException cnfe)
        {
            // The checked exception is turned into an Error so callers inside an expression need
            // no try block.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}

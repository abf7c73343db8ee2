package com.dormelio.util.imageLoading;

import com.dormelio.compatibility.TempFile;
import com.dormelio.compatibility.Utils;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.StringComparator;
import com.dormelio.util.UtilDebug;
import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;
import com.sun.java.util.collections.HashSet;
import com.sun.java.util.collections.Iterator;
import com.sun.java.util.collections.List;
import com.sun.java.util.collections.Map;
import com.sun.java.util.collections.TreeMap;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;

/**
 * This class accepts zero or more entries and encodes the list as the
 * value for an application configuration property.  The Palettes
 * consists of zero or more PaletteEntry objects, each of which corresponds
 * to a Palette.
 * <p/>
 * The Palettes class is constructed with an initial list of files that
 * need resources to be loaded.  Entries can represent a local file, or a URL to a
 * remote file.  When a remote http URL is specified, the data is copied to a
 * temporary jar file, which is deleted on exit, and that file is processed.
 */
public class Palettes
        implements Cloneable
{
    private static I18n i18n = new I18n(new Object()
    {
    });
    private static boolean PROCESS_FILES_IN_FOLDER = false;
    /**
     * 1024 * 1024 = 1,048,576 bytes. This limit applies to a whole archive and to each archive
     * entry, but not to files in package folders.
     */
    public static final long MAX_CLIPART_FILE_SIZE = 1024 * 1024;
    public static final String PALETTE_PACKAGE_NAME =
            "com.dormelio.util.imageLoading.palette";
    /**
     * Keys are palette titles for archives and package names for folders, ordered by
     * StringComparator.
     */
    TreeMap packages = new TreeMap(new StringComparator());
    ArrayList fileList = new ArrayList();
    String packageURL = "";
    /**
     * Used as the parent for size and add-image dialogs; may be null.
     */
    private Component hostComponent = null;
    private HashSet disabledTabs = new HashSet();

    /**
     * @param packageURLIn  package name prefix under which palettes are located
     * @param hostComponent parent component to be used to launch dialogs
     * @return a Palettes object
     */
    public static Palettes palettesFactory(String packageURLIn,
            Component hostComponent)
    {
        // Uses the class path as the file list, not editable, with no properties to read.
        return palettesFactory(packageURLIn,
                null,
                false,
                hostComponent,
                null,
                "");
    }

    /**
     * Create a new Palettes object according to the parameters specified.
     *
     * @param packageURLIn  package name prefix under which palettes are located
     * @param fileList      either null, to construct the file list from the
     *                      class path, or a list of PalettesFileListEntry objects representing the files to
     *                      be parsed for palette objects.  An empty list only is treated
     *                      differently; in this case, no palette objects are loaded.
     * @param editable      true if this Palettes object is being created
     *                      for the purpose of editing
     * @param hostComponent parent component to be used for making
     *                      dialogs, if necessary
     * @param properties    the set of properties to be scanned for palette
     *                      entries
     * @param propertyName  name of the property to be processed
     * @return a Palettes object
     */
    public static Palettes palettesFactory(String packageURLIn,
            List fileList, boolean editable, Component hostComponent,
            Properties properties, String propertyName)
    {
        List fl = fileList;

        // Only null means "use the class path". An empty list is kept as given, so no palettes are
        // loaded.
        if (fileList == null) {
            fl = new ArrayList();

            // get at the class path
            String cp = System.getProperty("java.class.path");
            // The class path is split on the platform path separator. Each element serves as both
            // the path and the URL of its entry.
            StringTokenizer st = new StringTokenizer(cp,
                    File.pathSeparator);
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                if (UtilDebug.PALETTE_LOAD.show()) {
                    Debug.message(Palettes.class,
                            "palettesFactory",
                            "creating list entry from classpath: " + s);
                }
                PalettesFileListEntry entry =
                        new PalettesFileListEntry(s, s);
                fl.add(entry);
            }
        }

        Palettes p = new Palettes(packageURLIn,
                fl,
                editable,
                hostComponent,
                properties,
                propertyName);
        return p;
    }

    /**
     * Create a new Palettes object by processing the file name list,
     * looking for and loading any files containing palettes.  Cache
     * remote resources as necessary.
     *
     * @param packageURLIn  package name prefix under which palettes are located
     * @param fileList      List of PalettesFileListEntry objects related to this Palettes
     *                      object, each of which can either be a local or a remote resource.
     * @param editable      True if this Palettes is being constructed for
     *                      the purpose of editting.  Files containing palettes are then
     *                      remembered in the file list.
     * @param hostComponent parent component to be used to launch dialogs
     * @param properties    the set of properties to be scanned for palette
     *                      entries
     * @param propertyName  name of the property to be processed
     */
    private Palettes(String packageURLIn,
            List fileList, boolean editable, Component hostComponent,
            Properties properties, String propertyName)
    {
        this.packageURL = packageURLIn;
        this.hostComponent = hostComponent;

        // Properties are read before any file is processed so disabledTabs is filled when each
        // PaletteEntry is created and can be hidden at once.
        if (properties != null) {
            this.loadProperties(properties, propertyName);
        }

        // iterate through the file list and process each file
        for (Iterator it = fileList.iterator();
                it.hasNext();
                ) {
            PalettesFileListEntry entry = (PalettesFileListEntry) it.next();
            String path = entry.getPath();

            if (UtilDebug.PALETTE_LOAD.show()) {
                Debug.message(this,
                        "<init>",
                        "processing list entry: " + path);
            }

            // Is this an http url?
            try {
                // A plain local path is not a URL. It throws MalformedURLException, which is only
                // logged, and the path is then used unchanged as a file name.
                URL url = new URL(path);
                if (url.getProtocol().equalsIgnoreCase("http")) {
                    try (InputStream in = url.openStream()) {

                        // available() is only an estimate, so it just sets the chunk size. It is
                        // capped at 100000, and 100000 is used when it reports 0. For example,
                        // 5000 gives a 5000-byte buffer and 250000 gives 100000. The copy loop
                        // below reads until end of stream either way.
                        int size = in.available();
                        byte[] buf =
                                new byte[size > 0 ? Math.min(size, 100000) : 100000];

                        File f =
                                TempFile.get("palettes", ".jar");
                        // The downloaded copy exists only for this run; it is registered to be
                        // deleted when the JVM exits.
                        TempFile.deleteOnExit(f);
                        try {
                            // path now names the downloaded copy, so the local file checks below
                            // open the copy. entry.getURL() is still passed on, so images keep the
                            // original source URL.
                            path = f.getCanonicalPath();
                        } catch (Exception e) {
                            path = f.getPath();
                        }

                        try (FileOutputStream outFile = new FileOutputStream(path)) {
                            // n starts at 1 so the loop body runs at least once. The buffer is never
                            // empty, so read only stops the loop by returning -1 at end of stream.
                            int n = 1;
                            while (n > 0) {
                                n = in.read(buf);
                                if (n > 0) {
                                    outFile.write(buf, 0, n);
                                }
                            }
                        }
                    } catch (IOException e) {
                        Debug.exception(this, "Palettes", e, true);
                        continue;
                    }
                } else if (url.getProtocol().equalsIgnoreCase("file")) {
                    // URL.getFile returns the path part as written, so escapes such as %20 are not
                    // decoded.
                    path = url.getFile();
                } else {
                    Debug.error("Unknown protocol: " + url.getProtocol() +
                            " for palette specification: " + path);
                    continue;
                }
            } catch (MalformedURLException mue) {
                if (UtilDebug.PALETTE_LOAD.show()) {
                    Debug.message(this,
                            "<init>",
                            mue.toString());
                }
            }


            // A path that is neither a file nor a directory, such as a missing one, is skipped
            // without a message.
            File f = new File(path);
            if (f.isFile()) {
                processFile(f,
                        entry.getURL(),
                        packageURLIn,
                        editable);
            } else
                if (f.isDirectory()) {
                    processFolder(f,
                            entry.getURL(),
                            packageURLIn,
                            editable);
                }
        }
    }

    /**
     * @return the package URL for this Palettes object
     */
    public String getPackageURL()
    {
        return packageURL;
    }

    /**
     * @param file       file to be examined for palette(s)
     * @param fileURL    repesenting the source of the file
     * @param packageURL package URL for the current palette
     * @param editable   true if the palette has been constructed
     *                   for the purpose of editing
     * @return true if any images were added, false otherwise
     */
    private boolean processFile(File file, String fileURL,
            String packageURL, boolean editable)
    {
        boolean imageAdded = false;

        boolean acceptFile = false;
        BufferedInputStream bis = null;
        PaletteEntry pe = null;
        Properties props = null;
        ArrayList zipFiles = null;
        String packageTitle = null;
        // This map lives for one archive only: package name to palette title.
        HashMap imageMap = new HashMap();
        PalettesFileListEntry entry = null;

        if (UtilDebug.PALETTE_LOAD.show()) {
            Debug.message(this,
                    "processFile",
                    "processing file: " + file);
        }

        String suffix = null;
        // get it as a zip file and process all resources into images, remembering
        // the palette title for each package we are interested in

        if (file != null) {
            // determine whether we want to parse the file
            suffix = Utils.getExtension(file);
            if (suffix != null) {
                suffix = suffix.toLowerCase();
            }

            entry = new PalettesFileListEntry(file.getAbsolutePath(),
                    fileURL);

            // check for jar or zip
            if (suffix != null &&
                    (suffix.equals("zip") ||
                    suffix.equals("jar"))) {
                try (ZipFile zipFile = new ZipFile(file)) {
                    zipFiles = new ArrayList();

                    // get list of elements
                    for (Enumeration enumeration = zipFile.entries();
                            enumeration.hasMoreElements();) {
                        ZipEntry zipEntry = (ZipEntry) enumeration.nextElement();

                        // Directory entries carry no data; only file entries can be palettes or
                        // images.
                        if (zipEntry.isDirectory()) {
                            continue;
                        }

                        int lastSlash = zipEntry.getName().lastIndexOf('/');
                        if (lastSlash < 0) {
                            continue;
                        }

                        // replace swaps one character for one, so lastSlash is still a valid
                        // index. For example, "a/b/palette/animals/cat.gif" gives the package
                        // "a.b.palette.animals".
                        String pkgName = zipEntry.getName().replace('/',
                                '.').substring(
                                        0,
                                        lastSlash);
                        // This is a plain text prefix test on the dotted package name, not a match
                        // on package boundaries.
                        acceptFile = pkgName.startsWith(packageURL);

                        if (acceptFile) {
                            // reject archives that are too large
                            if (file.length() > MAX_CLIPART_FILE_SIZE) {
                                JOptionPane.showMessageDialog(hostComponent,
                                        i18n.getString(
                                        "PaletteEntry.addImageExceeds",
                                        file.getAbsolutePath(),
                                        new Long(file.length()),
                                        new Long(
                                        MAX_CLIPART_FILE_SIZE)),
                                        i18n.getString(
                                        "PaletteEntry.addImageExceedsTitle"),
                                        JOptionPane.ERROR_MESSAGE);
                                return false;
                            }
                            if (UtilDebug.PALETTE_LOAD.show()) {
                                Debug.message(this,
                                        "processFile",
                                        "processing entry: " + file +
                                        "::" + zipEntry.getName() +
                                        " as " + pkgName);
                            }

                            // check if we need to read the properties file
                            String name =
                                    zipEntry.getName().substring(lastSlash + 1);
                            // Only Palette.properties files create palettes in this first pass.
                            // Every other accepted entry is queued and read in the second pass,
                            // after all properties files are seen. This lets an image be matched
                            // to its palette whatever the entry order in the archive.
                            if (name.
                                    equals("Palette.properties")) {
                                bis = new BufferedInputStream(
                                        zipFile.getInputStream(
                                        zipEntry));

                                // read in the properties file
                                props = new Properties();
                                props.load(bis);
                                bis.close();

                                packageTitle = PaletteEntry.getTitle(props,
                                        pkgName);

                                // fetch the palette that corresponds to the title; if none, then create a new one and add it to
                                // the map keyed by title
                                pe = (PaletteEntry) packages.get(packageTitle);
                                if (pe == null) {
                                    pe = new PaletteEntry(packageTitle,
                                            props,
                                            null);
                                    pe.setEditable(editable);
                                    if (disabledTabs.contains(pe.getPackageName())) {
                                        pe.setVisible(false);
                                    }
                                    imageMap.put(pkgName,
                                            packageTitle);
                                    packages.put(packageTitle,
                                            pe);
                                    // The file is remembered only when editing, only once, and
                                    // only when the archive defines at least one palette.
                                    if (editable &&
                                            !fileList.contains(
                                            entry)) {
                                        fileList.add(entry);
                                    }
                                } else
                                    if (!imageMap.containsKey(
                                            pkgName)) {
                                        imageMap.put(pkgName,
                                                packageTitle);
                                        if (editable &&
                                                !fileList.contains(
                                                entry)) {
                                            fileList.add(entry);
                                        }
                                    }
                            } else {
                                zipFiles.add(zipEntry);
                            }
                        }
                    }

                    // process embedded image files
                    if (zipFiles.size() > 0) {
                        boolean okContinue = true;
                        ImageData id = null;
                        for (Iterator iter = zipFiles.iterator();
                                iter.hasNext() && okContinue;) {
                            ZipEntry zipEntry = (ZipEntry) iter.next();

                            if (UtilDebug.PALETTE_LOAD.show()) {
                                Debug.message(this,
                                        "processFile",
                                        "Processing list entry: " +
                                        zipEntry.getName());
                            }

                            // determine package name to identify palette associated with the zip entry
                            int lastSlash = zipEntry.getName().
                                    lastIndexOf('/');
                            if (lastSlash < 0) {
                                continue;
                            }

                            String pkgName =
                                    zipEntry.getName().replace('/', '.').substring(
                                    0,
                                    lastSlash);
                            // imageMap only holds packages whose Palette.properties was found in
                            // this same archive. Images in any other package get no title and are
                            // not loaded.
                            packageTitle = (String) imageMap.get(pkgName);
                            if (packageTitle != null) {
                                pe = (PaletteEntry) packages.get(
                                        packageTitle);
                                if (pe != null) {
                                    if (UtilDebug.PALETTE_LOAD.show()) {
                                        Debug.message(this,
                                                "processFile",
                                                "  get image data for: " + zipEntry.getName());
                                    }

                                    long entrySize = zipEntry.getSize();
                                    // getSize returns -1 when the size is not recorded in the
                                    // archive. Such entries, and entries over
                                    // MAX_CLIPART_FILE_SIZE, are skipped. Because of this, the int
                                    // cast below cannot overflow and each buffer holds at most
                                    // 1,048,576 bytes.
                                    if (entrySize < 0 ||
                                            entrySize > MAX_CLIPART_FILE_SIZE) {
                                        if (UtilDebug.PALETTE_LOAD.show()) {
                                            Debug.message(this,
                                                    "processFile",
                                                    "  skipping entry " + zipEntry.getName() +
                                                    " of size " + entrySize);
                                        }
                                        continue;
                                    }

                                    int n = 0;
                                    int total = 0;
                                    String name;
                                    byte[] result;

                                    try {
                                        bis = new BufferedInputStream(
                                                zipFile.getInputStream(
                                                zipEntry));

                                        // read the element
                                        name =
                                                zipEntry.getName().substring(lastSlash + 1);
                                        result =
                                                new byte[(int) entrySize];

                                        // The loop ends when read returns -1 at the end of the
                                        // entry, or 0 once the buffer is full. A read asking for
                                        // zero bytes returns 0. If the entry is shorter than its
                                        // recorded size, total stays below result.length and the
                                        // tail stays zero.
                                        do {
                                            n = bis.read(result,
                                                    total,
                                                    result.length - total);
                                            if (n > 0) {
                                                total += n;
                                            }

                                            if (UtilDebug.PALETTE_LOAD.show()) {
                                                System.out.println(
                                                        "Palettes, entry: " +
                                                        zipEntry.getName() +
                                                        ", bytes: " +
                                                        result.length +
                                                        ", nread: " +
                                                        n +
                                                        ", total: " +
                                                        total);
                                            }
                                        } while (n > 0);
                                    } finally {
                                        try {
                                            if (bis != null) {
                                                bis.close();
                                            }
                                        } catch (Exception e) {
                                            ;
                                        }
                                    }
                                    // At this point n holds the last read result (0 or -1), not
                                    // the byte count; total holds the count.
                                    if (UtilDebug.PALETTE_LOAD.show()) {
                                        Debug.message(this,
                                                "processFile",
                                                "  read " + n + " / " + result.length + " bytes");
                                    }

                                    id = new ImageData(result,
                                            name,
                                            file.getPath(),
                                            entry.getURL(),
                                            null);
                                    if (id.hasImage()) {
                                        if (UtilDebug.PALETTE_LOAD.show()) {
                                            Debug.message(this,
                                                    "processFile",
                                                    "adding " + zipEntry.getName() + " to palette " + packageTitle);
                                        }
                                        AddResult addResult =
                                                pe.addImage(id,
                                                hostComponent);
                                        // A stop result ends loading of the remaining images in
                                        // this archive. Images already added are kept.
                                        if (addResult.isStop()) {
                                            okContinue = false;
                                        }
                                        // The result is true if any single image in the archive
                                        // was added.
                                        imageAdded |= addResult.isAdded();
                                    }
                                }
                            }
                            if (UtilDebug.PALETTE_LOAD.show()) {
                                Debug.message(this,
                                        "processFile",
                                        "  finished with entry " +
                                        zipEntry.getName());
                            }
                        }
                    }
                    zipFile.close();
                } catch (IOException e) {
                    Debug.exception(this,
                            "processFile",
                            e,
                            true,
                            "Processing file " +
                            file);
                } finally {
                    if (UtilDebug.PALETTE_LOAD.show()) {
                        Debug.message(this,
                                "processFile",
                                "Finished with zip file " + file);
                    }
                }
            }
        }
        return imageAdded;
    }

    /**
     * @param folder     folder to be examined for palette(s)
     * @param fileURL    describing the source of the file
     * @param packageURL package URL for the current palette
     * @param editable   True if the palette has been constructed
     *                   for the purpose of editing.
     */
    private void processFolder(File folder, String fileURL,
            String packageURL, boolean editable)
    {
        InputStream is = null;
        Properties props = null;

        if (UtilDebug.PALETTE_LOAD.show()) {
            Debug.message(this,
                    "processFolder",
                    "Processing " + folder);
        }

        // This is always false, so loose files at the top of a class path folder are not scanned;
        // only the package folders below are.
        if (PROCESS_FILES_IN_FOLDER) {
            // get list of files in the folder and process all those check for jar or zip
            String[] list = folder.list();
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    File file = new File(folder,
                            list[i]);
                    if (file.isFile()) {
                        processFile(file,
                                fileURL,
                                packageURL,
                                editable);
                    }
                }
            }
        }

        // check if the package exists
        File pkgLoc =
                new File(folder,
                packageURL.replace('.',
                File.separatorChar));
        if (pkgLoc != null &&
                pkgLoc.isDirectory()) {
            if (UtilDebug.PALETTE_LOAD.show()) {
                Debug.message(this,
                        "processFolder",
                        "Scanning pkg folder " + pkgLoc);
            }

            String[] pkgs = pkgLoc.list();
            for (int i = 0; i < pkgs.length; i++) {
                File pkgDir = new File(pkgLoc,
                        pkgs[i]);
                String packageName =
                        packageURL + "." + pkgs[i];

                // if this package is not already found, then fetch the properties file for it
                PaletteEntry pe =
                        (PaletteEntry) packages.get(packageName);
                if (pe == null) {

                    try {
                        // Dots on both ends become separators, so the result is folder +
                        // "/a/b/palette/animals/" + "Palette.properties".
                        String qualName = "." + packageName + ".";
                        String name =
                                (folder + qualName.replace(
                                '.',
                                File.separatorChar) +
                                "Palette.properties");

                        is = new FileInputStream(name);

                        // read in the properties file
                        props = new Properties();
                        props.load(is);

                        if (UtilDebug.PALETTE_LOAD.show()) {
                            Debug.message(this,
                                    "processFolder",
                                    "Read properties file " + name + ": " + props);
                        }

                        pe = new PaletteEntry(packageName,
                                props,
                                null);
                        pe.setEditable(editable);
                        if (disabledTabs.contains(pe.getPackageName())) {
                            pe.setVisible(false);
                        }
                        packages.put(packageName,
                                pe);
                    } catch (FileNotFoundException fnfe) {
                        continue; // nothing here
                    } catch (IOException ioe) {
                        return;
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (Exception e) {
                                ;
                            }
                        }
                    }
                }

                // process package files
                String[] pkgFiles = pkgDir.list();
                // Every file in the package folder is offered as image data, Palette.properties
                // included. Only those for which hasImage is true are added.
                for (int j = 0; j < pkgFiles.length; j++) {
                    File file = new File(pkgDir,
                            pkgFiles[j]);

                    if (UtilDebug.PALETTE_LOAD.show()) {
                        Debug.message(this,
                                "processFolder",
                                "Getting image data " + file);
                    }

                    try {
                        is = new FileInputStream(file);
                        byte[] buf = new byte[is.available()];
                        is.read(buf);

                        ImageData id = new ImageData(buf,
                                pkgFiles[j],
                                file.getPath(),
                                fileURL,
                                null);
                        if (id.hasImage()) {
                            if (UtilDebug.PALETTE_LOAD.show()) {
                                Debug.message(this,
                                        "processFolder",
                                        "adding image to palette " + pe.getPackageTitle());
                            }
                            AddResult addResult = pe.addImage(id,
                                    hostComponent);
                            if (addResult.isStop()) {
                                // A stop result ends the whole folder scan, not just this package.
                                return;
                            }
                        }
                    } catch (Throwable e) {
                        Debug.exception(this,
                                "processFolder",
                                e,
                                true,
                                "processing folder " +
                                folder);
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (Exception e) {
                                ;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Iterate through the package entries
     */
    public Iterator paletteEntryIterator()
    {
        return packages.values().iterator();
    }

    /**
     * Iterate through the file list
     */
    public Iterator fileIterator()
    {
        return fileList.iterator();
    }

    /**
     * Return file list, as an array list
     *
     * @return list of files
     */
    public ArrayList getFileArrayList()
    {
        return fileList;
    }

    /**
     * Iterate through the provided palette; if there are any entries
     * that are not already represented in the current palette, merge
     * that palette entry into the current palette.  If there are any
     * file list entries from the provided palette that do not exist
     * in the current palette, then merge that file list entry into
     * the current palette.
     */
    public void mergePalette(Component parent, Palettes pal)
    {
        // Entries already present win. Entries taken from pal are the same objects, so later
        // changes show in both Palettes objects.
        Iterator it = pal.paletteEntryIterator();
        while (it.hasNext()) {
            PaletteEntry pe = (PaletteEntry) it.next();
            // if the entry is not already in the current palette, add
            if (packages.containsKey(pe.getPackageName())) {
                continue;
            }
            packages.put(pe.getPackageName(), pe);
        }

        it = pal.fileIterator();
        while (it.hasNext()) {
            PalettesFileListEntry pfe = (PalettesFileListEntry) it.next();
            // if the entry is not already in the current palette, add
            if (fileList.contains(pfe)) {
                continue;
            }
            fileList.add(pfe);
        }
    }

    /**
     * Remove a paletteEntry from the list of package entries.
     *
     * @param pe entry to be removed
     */
    public void removePaletteEntry(PaletteEntry pe)
    {
        packages.remove(pe.getPackageName());
    }

    /**
     * Remove a palette entry, as well as a filelist entry, related
     * to the specified file name.
     *
     * @param fileName file to be removed
     */
    public void removeFile(String fileName)
    {
        // Images are matched by exact source file path. A palette left with no images is dropped
        // from the map through the iterator.
        Iterator it = paletteEntryIterator();
        while (it.hasNext()) {
            PaletteEntry pe = (PaletteEntry) it.next();
            // get all image data
            Iterator imageIt = pe.imageDataIterator();
            while (imageIt.hasNext()) {
                ImageData id = (ImageData) imageIt.next();
                String file = id.getSourceFile();
                // if source file and fileName are same, remove the image data
                if (fileName.equals(file)) {
                    imageIt.remove();
                }
            }
            // if the pe is empty now, remove it
            if (pe.isEmpty()) {
                it.remove();
            }
        }

        // File list entries are matched by exact path as well.
        it = fileList.iterator();
        while (it.hasNext()) {
            PalettesFileListEntry pfe = (PalettesFileListEntry) it.next();
            if (pfe.getPath().equals(fileName)) {
                it.remove();
            }
        }
    }

    /**
     * Given a user-selected file, attempt to load the palette entry, adding
     * it if not already attached to this Palettes object.
     *
     * @param file     selected by user for loading
     * @param editable true if the palette is intended to be manipulated
     * @return true if any images were added,
     * false otherwise
     */
    public boolean loadPaletteFile(File file, boolean editable)
    {
        return processFile(file,
                file.getAbsolutePath(),
                getPackageURL(),
                editable);
    }

    /**
     * Return a new Palettes object that is a duplicate of the
     * current one.
     *
     * @return a duplicate Palettes object
     */
    public Object clone()
            throws CloneNotSupportedException
    {
        // super.clone is shallow, so disabledTabs and hostComponent stay shared with this object.
        // packages and fileList get fresh containers so adding or removing in one copy leaves the
        // other alone.
        Palettes dup = (Palettes) super.clone();

        // The same comparator keeps the copy's palettes in the same order as the original.
        dup.packages = new TreeMap(new StringComparator());
        dup.fileList = new ArrayList();

        for (Iterator iter = paletteEntryIterator();
                iter.hasNext();) {
            PaletteEntry pe = (PaletteEntry) iter.next();
            // Palette entries are cloned, but file list entries below are shared objects.
            dup.packages.put(pe.getPackageName(),
                    pe.clone());
        }

        for (Iterator iter = fileIterator();
                iter.hasNext();) {
            dup.fileList.add(iter.next());
        }

        dup.packageURL = this.packageURL;

        return dup;
    }

    /**
     * Load settings for palettes
     *
     * @param props        the properties
     * @param propNameKey  the propName prefix for disabled tabs
     */
    public void loadProperties(Properties props,
            String propNameKey)
    {
        // Parse the 'disableTab' entries
        String discKey = propNameKey + ".disableTab";

        // Any key beginning with propNameKey + ".disableTab", such as "palettes.disableTab.0",
        // adds its value, a package name. Names build up across calls and are never cleared here.
        Enumeration enumeration = props.keys();
        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            if (key.startsWith(discKey)) {
                String val = props.getProperty(key);
                disabledTabs.add(val);
            }
        }
    }

    /**
     * Store some information in a properties file.
     *
     * @param props    the properties
     * @param prefix   the prefix for the strings
     */
    public void storeProperties(Properties props, String prefix)
    {
        // add the list of file list entries
        StringBuffer temp = new StringBuffer();

        // Remove old mappings
        Enumeration enumeration = props.keys();
        // Every key starting with prefix is dropped before rewriting. This includes old disableTab
        // keys and any other key sharing that text.
        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            if (key.startsWith(prefix)) {
                props.remove(key);
            }
        }

        Iterator iter;
        for (iter = fileList.iterator();
                iter.hasNext();) {
            PalettesFileListEntry entry =
                    (PalettesFileListEntry) iter.next();

            // persist the entry path, with a separator, so it can be parsed back out again
            temp.append(entry.getPath());
            if (iter.hasNext()) {
                temp.append(",");
            }
        }

        props.put(prefix,
                temp.toString());

        int i = 0;
        iter = paletteEntryIterator();
        while (iter.hasNext()) {
            PaletteEntry pe = (PaletteEntry) iter.next();
            if (!pe.isVisible()) {
                // i only counts hidden palettes, so keys run prefix.disableTab.0, .1 and so on
                // with no gaps. loadProperties reads these back when given the same prefix.
                String key = prefix + ".disableTab." + i++;
                props.put(key,
                        pe.getPackageName());
            }
        }
    }

    /**
     * debugging aid; print out important information about the
     * contents of this object
     *
     * @return information about this Palettes object
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("Palettes: packageURL" +
                packageURL);
        buf.append("\nPalettes: FileList: ");

        for (Iterator iter = fileList.iterator();
                iter.hasNext();) {
            buf.append(iter.next());
            if (iter.hasNext()) {
                buf.append(", ");
            }
        }

        buf.append("Pakettes: packages: ");

        for (Iterator iter = packages.entrySet().iterator();
                iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();

            buf.append("\n  package: " +
                    entry.getKey() +
                    ", " +
                    entry.getValue());
        }

        return buf.toString();
    }
}

package com.dormelio.gui.imageLoading;

import com.dormelio.gui.ModalDialog;
import com.dormelio.util.Debug;
import com.dormelio.util.FileSysUtils;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.dormelio.util.StringComparator;
import com.dormelio.util.UtilDebug;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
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
 *  This class implements the Palettes object that loads palettes from
 *  archive files and folders.
 *
 */
public class Palettes implements Cloneable
{
    /**
     *  I18n language translation source.
     */
    private static I18n i18n = new I18n(Palettes.class);
    /**
     *  Flag indicating whether the loader should handle processing files
     *  in a folder that is in the current classpath.
     */
    private static boolean PROCESS_FILES_IN_FOLDER = false;
    /**
     *  Maximum clip art file size.  Archives larger than this are rejected.
     */
    public static final long MAX_CLIPART_FILE_SIZE = 1024 * 1024;
    /**
     *  Package name for the palettes collection.
     */
    public static final String PALETTE_PACKAGE_NAME = "com.dormelio.util.imageLoading.palette";
    /**
     *  TreeMap sorted map of the PaletteEntry objects.
     */
    TreeMap packages = new TreeMap(new StringComparator());
    /**
     *  ArrayList of referenced files that host palette entries.
     */
    ArrayList fileList = new ArrayList();
    /**
     *  packageName to display for this palette.
     */
    String packageURL = "";

    /**
     *  Parent component for modal dialogs.
     */
    private Component hostComponent = null;
    /**
     *  HashSet to contain the tabs that are disabled.
     */
    private HashSet disabledTabs = new HashSet();

    /**
     *  Create a palette using the given package URL and the class path entries.
     *
     *  @param  packageURL  Package name for this palette source.
     *  @param  hostComponent   Component for modal dialog display.
     *  @return Palettes object
     */
    public static Palettes palettesFactory(String packageURL, Component hostComponent)
    {
        // Class path mode: a null list makes the other overload scan java.class.path. No
        // preferences are read, so no tab starts hidden.
        return palettesFactory(packageURL, null, false, hostComponent, "", null);
    }

    /**
     *  Create a palette using the given package URL string and URL list.
     *
     *  @param  packageURL  root URL location for the package hierarchy.
     *  @param  urlList list of PalettesFileListEntry objects for files containing
     *      class or resource archive collections, or null to use the class path.
     *  @param  editable    Whether the images in the palette are editable.
     *  @param  hostComponent   Component for modal dialog display.
     *  @param  addedPalettesKey    Key for looking up the added palettes from a
     *      user properties file.
     *  @param  preferences Preferences that have file information.
     *  @return Palettes object
     */
    public static Palettes palettesFactory(String packageURL, List urlList, boolean editable,
        Component hostComponent, String addedPalettesKey, Preferences preferences)
    {
        List paths = urlList;

        // Each class path element becomes an entry whose path and URL are the same string. Plain
        // paths such as "lib/x.jar" are not URLs, so the constructor falls back to using them as
        // file paths.
        if (urlList == null) {
            paths = new ArrayList();

            String classPath = System.getProperty("java.class.path");
            StringTokenizer parser = new StringTokenizer(classPath, File.pathSeparator);

            while (parser.hasMoreTokens()) {
                String token = parser.nextToken();

                if (UtilDebug.PALETTE_LOAD.show())
                    Debug.message(Palettes.class, "palettesFactory", "creating list entry from classpath: " + token);

                PalettesFileListEntry entry = new PalettesFileListEntry(token, token);

                paths.add(entry);
            }
        }

        Palettes palette = new Palettes(packageURL, paths, editable, hostComponent, addedPalettesKey, preferences);

        return palette;
    }

    /**
     *  Constructor that uses the specified package name and list of urls.
     *
     *  @param  packageURL  Package name for this palette source.
     *  @param  paths   list of PalettesFileListEntry objects for files containing
     *      class or resource archive collections.
     *  @param  editable    Whether the images in the palette are editable.
     *  @param  hostComponent   Component for modal dialog display.
     *  @param  addedPalettesKey    Key for looking up the added palettes from a
     *      user properties file.
     *  @param  preferences Preferences that have file information.
     */
    private Palettes(String packageURL, List paths, boolean editable, Component hostComponent,
        String addedPalettesKey, Preferences preferences)
    {
        this.packageURL = packageURL;
        this.hostComponent = hostComponent;

        // Disabled tabs must be loaded before any entry is processed. Each new PaletteEntry checks
        // disabledTabs only once, at creation, to set its visibility.
        if (preferences != null)
            loadPreferences(addedPalettesKey, preferences);

        Iterator iter = paths.iterator();

        while (iter.hasNext()) {
            PalettesFileListEntry entry = (PalettesFileListEntry) iter.next();
            String url = entry.getPath();

            if (UtilDebug.PALETTE_LOAD.show())
                Debug.message(this, "<init>", "processing list entry: " + url);

            try {
                // A path that is not a URL throws MalformedURLException here. url then keeps its
                // original value and is opened below as a local file or folder.
                URL earl = new URL(url);

                // Only http is downloaded; any other scheme except file falls to the else branch
                // and ends the constructor.
                if (earl.getProtocol().equalsIgnoreCase("http")) {
                    InputStream in = null;
                    OutputStream out = null;

                    try {
                        in = new BufferedInputStream(earl.openStream());

                        // Create a temporary file and delete it at the end of the program run
                        //
                        File outFile = File.createTempFile("palettes", ".jar");

                        // The archive is read from this local copy, while entry.getURL() still
                        // records the remote address as the source.
                        outFile.deleteOnExit();

                        try {
                            // Replacing url makes the File check below see the temporary copy
                            // instead of the web address.
                            url = outFile.getCanonicalPath();
                        } catch (Exception e) {
                            url = outFile.getPath();
                        }

                        out = new BufferedOutputStream(new FileOutputStream(url));

                        // Copy the internet location to this file
                        //
                        byte[] buffer = new byte[1024];
                        int bytesRead;

                        // Copies in 1 KB blocks until end of stream. The copy is named .jar so
                        // processFile accepts it by extension.
                        while ((bytesRead = in.read(buffer)) != -1)
                            out.write(buffer, 0, bytesRead);

                        // Streams are nulled after a clean close so the finally block does not
                        // close them a second time.
                        out.close();
                        out = null;
                        in.close();
                        in = null;
                    } catch (IOException ioe) {
                        Debug.exception(this, "Palettes", ioe, true);

                        // A failed download skips this entry; later list entries are still
                        // processed, and palettes already loaded are kept.
                        continue;
                    } finally {
                        if (in != null)
                            try {
                                in.close();
                            } catch (IOException ex) {
                                // Never mind.
                            }

                        if (out != null)
                            try {
                                out.close();
                            } catch (IOException ex) {
                                // Never mind.
                            }
                    }
                } else if (earl.getProtocol().equalsIgnoreCase("file"))
                    url = earl.getFile();
                else {
                    // Any protocol besides http and file is logged and, like a failed download,
                    // skips this entry.
                    Debug.error("Unknown protocol: " + earl.getProtocol() + " for palette specification: " + url);

                    continue;
                }
            } catch (MalformedURLException mue) {
                if (UtilDebug.PALETTE_LOAD.show())
                    Debug.message(this, "<init>", mue.toString());
            }

            //  File and folder loads know nothing about palette entry business -- they're generic.  The file load
            //  will get confused if I send it a folder, so I divide it right here.
            //
            File classPathEntry = new File(url);

            // Paths that are neither a file nor a directory, such as missing ones, are skipped
            // without a message.
            if (classPathEntry.isFile())
                processFile(classPathEntry, entry.getURL(), packageURL, editable);
            else if (classPathEntry.isDirectory())
                processFolder(classPathEntry, entry.getURL(), packageURL, editable);
        }
    }

    /**
     *  Returns the current package URL.
     *
     *  @return packageURL String
     */
    public String getPackageURL()
    {
        return packageURL;
    }

    /**
     *  Load images from a JAR or ZIP file.
     *
     *  @param  file            file containing images.
     *  @param  fileURL         file source name.
     *  @param  packageURL      package name to use for processing.
     *  @param  editable        whether palettes are editable
     *  @return whether any palette image was added from this file.
     */
    private boolean processFile(File file, String fileURL, String packageURL, boolean editable)
    {
        BufferedInputStream bis = null;
        boolean acceptEntries = false;
        boolean imageAdded = false;
        PaletteEntry paletteEntry = null;
        ArrayList entries = null;
        Properties properties = null;
        String packageTitle = null;
        HashMap packageMap = new HashMap();
        PalettesFileListEntry entry = null;

        if (UtilDebug.PALETTE_LOAD.show())
            Debug.message(this, "processFile", "processing file: " + file);

        String suffix = null;

        // A null file returns false with no palette changes.
        if (file != null) {
            suffix = FileSysUtils.getExtension(file);

            if (suffix != null)
                suffix = suffix.toLowerCase();

            // Records this archive under its absolute path. fileList uses this entry's equality to
            // avoid adding the same file twice.
            entry = new PalettesFileListEntry(file.getAbsolutePath(), fileURL);

            // Only .zip and .jar are opened, compared without regard to case; other files return
            // false.
            if ((suffix != null) && (suffix.equals("zip") || suffix.equals("jar"))) {
                try (ZipFile zipFile = new ZipFile(file)) {

                    entries = new ArrayList();

                    Enumeration enumeration = zipFile.entries();

                    while (enumeration.hasMoreElements()) {
                        ZipEntry zipEntry = (ZipEntry) enumeration.nextElement();

                        if (zipEntry.isDirectory())
                            // process the next entry.
                            continue;

                        // Entry names use '/' separators. Example: "com/x/pal/animals/cat.png"
                        // cuts at index 17, giving package "com.x.pal.animals".
                        int cutIndex = zipEntry.getName().lastIndexOf('/');

                        // A file at the archive root is skipped; later entries are still examined.
                        if (cutIndex < 0)
                            continue;

                        // Replacing '/' with '.' keeps the length, so cutIndex still marks the end
                        // of the package part.
                        String packageName = zipEntry.getName().replace('/', '.').substring(0, cutIndex);

                        // This is a plain string prefix test, so "com.x.pal2" also matches a
                        // packageURL of "com.x.pal".
                        acceptEntries = packageName.startsWith(packageURL);

                        if (acceptEntries) {
                            // The limit applies to the whole archive and is checked at the first
                            // accepted entry, before any palette is created, so a rejected archive
                            // leaves this object unchanged. Archives with no matching entries are
                            // never rejected.
                            if (file.length() > MAX_CLIPART_FILE_SIZE) {
                                ModalDialog.showMessageDialog(hostComponent,
                                    i18n.getString(StringsProperties.PALETTEENTRY_ADDIMAGEEXCEEDS,
                                        file.getAbsolutePath(), new Long(file.length()),
                                        new Long(MAX_CLIPART_FILE_SIZE)),
                                    i18n.getString(StringsProperties.PALETTEENTRY_ADDIMAGEEXCEEDSTITLE),
                                    JOptionPane.ERROR_MESSAGE);

                                return false;
                            }

                            if (UtilDebug.PALETTE_LOAD.show())
                                Debug.message(this, "processFile",
                                    "processing entry: " + file + "::" + zipEntry.getName() + " as " + packageName);

                            String entryName = zipEntry.getName().substring(cutIndex + 1);

                            // Two passes are needed because Palette.properties may come after its
                            // images in archive order. Images can only be placed once packageMap
                            // knows their package's title, so this pass only collects them.
                            if (entryName.equals("Palette.properties")) {
                                bis = new BufferedInputStream(zipFile.getInputStream(zipEntry));
                                properties = new Properties();
                                properties.load(bis);
                                bis.close();
                                packageTitle = PaletteEntry.getTitle(properties, packageName);
                                // Archive palettes are keyed by title, so packages that share a
                                // title feed one PaletteEntry.
                                paletteEntry = (PaletteEntry) packages.get(packageTitle);

                                if (paletteEntry == null) {
                                    paletteEntry = new PaletteEntry(packageTitle, properties, null);
                                    paletteEntry.setEditable(editable);

                                    if (disabledTabs.contains(paletteEntry.getPackageName()))
                                        paletteEntry.setVisible(false);

                                    packageMap.put(packageName, packageTitle);
                                    packages.put(packageTitle, paletteEntry);

                                    // Only editable palettes record their source file;
                                    // savePreferences writes this list out.
                                    if (editable && !fileList.contains(entry))
                                        fileList.add(entry);
                                } else if (!packageMap.containsKey(packageName)) {
                                    // reload attempt
                                    packageMap.put(packageName, packageTitle);

                                    // The title already exists from another source or an earlier
                                    // load. Mapping this package lets this file's images join that
                                    // entry instead of creating a second one.
                                    if (editable && !fileList.contains(entry))
                                        fileList.add(entry);
                                }
                            } else
                                entries.add(zipEntry);
                        }
                    }

                    // Images whose package had no Palette.properties in this archive find no title
                    // in packageMap and are dropped.
                    if (entries.size() > 0) {
                        Iterator iter = entries.iterator();
                        boolean running = true;

                        while (iter.hasNext() && running) {
                            ZipEntry zipEntry = (ZipEntry) iter.next();

                            if (UtilDebug.PALETTE_LOAD.show())
                                Debug.message(this, "processFile", "Processing list entry: " + zipEntry.getName());

                            int cutIndex = zipEntry.getName().lastIndexOf('/');

                            if (cutIndex < 0)
                                continue;

                            String packageName = zipEntry.getName().replace('/', '.').substring(0, cutIndex);

                            packageTitle = (String) packageMap.get(packageName);

                            if (packageTitle != null) {
                                paletteEntry = (PaletteEntry) packages.get(packageTitle);

                                if (paletteEntry != null) {
                                    if (UtilDebug.PALETTE_LOAD.show())
                                        Debug.message(this, "processFile",
                                            "  get image data for: " + zipEntry.getName());

                                    int nread = 0;
                                    int total = 0;

                                    // retrieve image data
                                    //
                                    String entryName;
                                    byte[] bytes;

                                    try {
                                        bis = new BufferedInputStream(zipFile.getInputStream(zipEntry));
                                        entryName = zipEntry.getName().substring(cutIndex + 1);
                                        long declaredSize = zipEntry.getSize();
                                        // ZipEntry.getSize() returns -1 when the size is unknown.
                                        // That case, and any size above the limit, starts at 1024
                                        // bytes, so a header value cannot force a large
                                        // allocation. Example: a declared 5000 starts the buffer
                                        // at 5000.
                                        int initialSize = (declaredSize > 0 && declaredSize <= MAX_CLIPART_FILE_SIZE)
                                            ? (int) declaredSize : 1024;
                                        ByteArrayOutputStream collected = new ByteArrayOutputStream(initialSize);
                                        byte[] chunk = new byte[4096];

                                        // Reads until end of stream; collected grows as needed, so
                                        // the declared size is only a starting hint.
                                        do {
                                            nread = bis.read(chunk, 0, chunk.length);

                                            if (nread > 0) {
                                                collected.write(chunk, 0, nread);
                                                total += nread;
                                            }

                                            if (UtilDebug.PALETTE_LOAD.show())
                                                System.out.println("Palettes, entry: " + zipEntry.getName() +
                                                    ", bytes: " + declaredSize + ", nread: " + nread + ", total: " +
                                                    total);
                                        } while (nread > 0);

                                        bytes = collected.toByteArray();
                                    } finally {
                                        try {
                                            if (bis != null)
                                                bis.close();
                                        } catch (Exception e) { /* ignored */
                                        }
                                    }

                                    // Here nread holds the last read result, -1 at end of stream;
                                    // bytes.length is the real count.
                                    if (UtilDebug.PALETTE_LOAD.show())
                                        Debug.message(this, "processFile",
                                            "  read " + nread + " / " + bytes.length + " bytes");

                                    // Both the local path and the list entry's URL are kept, so a
                                    // downloaded archive still reports its web address.
                                    ImageData data =
                                        new ImageData(bytes, entryName, file.getPath(), entry.getURL(), null);

                                    if (data.hasImage()) {
                                        //  add the imageData to paletteEntry
                                        //
                                        if (UtilDebug.PALETTE_LOAD.show())
                                            Debug.message(this, "processFile",
                                                "adding " + zipEntry.getName() + " to palette " + packageTitle);

                                        AddResult addResult = paletteEntry.addImage(data, hostComponent);

                                        // A stop result skips the rest of this archive's images;
                                        // images already added stay.
                                        if (addResult.isStop())
                                            running = false;

                                        // Becomes true once any image is added and stays true even
                                        // if a later image is refused.
                                        imageAdded |= addResult.isAdded();
                                    }
                                }
                            }

                            if (UtilDebug.PALETTE_LOAD.show())
                                Debug.message(this, "processFile", "  finished with entry " + zipEntry.getName());
                        }
                    }

                    zipFile.close();

                    return imageAdded;
                } catch (IOException ioe) {
                    // An I/O error is logged, and the method returns whether any image was added
                    // before it.
                    Debug.exception(this, "processFile", ioe, true, "Processing file " + file);
                } finally {
                    if (UtilDebug.PALETTE_LOAD.show())
                        Debug.message(this, "processFile", "Finished with zip file " + file);
                }
            }
        }

        return imageAdded;
    }

    /**
     *  Load image data from the image files in an entry within this folder
     *  hierarchy.
     *
     *  @param  folder  Folder to load from
     *  @param  fileURL File URL for the entry loaded
     *  @param  packageURL  Package URL for this folder
     *  @param  editable    whether this folder is editable
     */
    private void processFolder(File folder, String fileURL, String packageURL, boolean editable)
    {
        InputStream is = null;
        Properties properties = null;

        if (UtilDebug.PALETTE_LOAD.show())
            Debug.message(this, "processFolder", "Processing " + folder);

        // With PROCESS_FILES_IN_FOLDER false, archives lying directly in a class path folder are
        // not opened.
        if (PROCESS_FILES_IN_FOLDER) {
            String[] entries = folder.list();

            if (entries != null)
                for (int i = 0; i < entries.length; i++) {
                    File file = new File(folder, entries[i]);

                    if (file.isFile())
                        processFile(file, fileURL, packageURL, editable);
                }
        }

        // The package name maps to a subfolder, so "com.x.pal" under folder becomes
        // folder/com/x/pal. Each child of that folder is treated as one palette.
        File packageFolder = new File(folder, packageURL.replace('.', File.separatorChar));

        if ((packageFolder != null) && packageFolder.isDirectory()) {
            if (UtilDebug.PALETTE_LOAD.show())
                Debug.message(this, "processFolder", "Scanning pkg folder " + packageFolder);

            String[] palettes = packageFolder.list();

            for (int i = 0; i < palettes.length; i++) {
                File palette = new File(packageFolder, palettes[i]);
                String packageName = packageURL + "." + palettes[i];
                // Folder palettes are keyed by full package name. An existing entry receives this
                // folder's images without its properties being read again.
                PaletteEntry paletteEntry = (PaletteEntry) packages.get(packageName);

                if (paletteEntry == null) {
                    try {
                        // Example: folder "/cp" and packageName "com.x.pal.animals" give
                        // "/cp/com/x/pal/animals/Palette.properties".
                        String path = "." + packageName + ".";
                        path = folder + path.replace('.', File.separatorChar) + "Palette.properties";
                        is = new FileInputStream(path);
                        properties = new Properties();
                        properties.load(is);

                        if (UtilDebug.PALETTE_LOAD.show())
                            Debug.message(this, "processFolder", "Read properties file " + path + ": " + properties);
                    } catch (FileNotFoundException fnfe) {
                        // A palette folder without a readable Palette.properties is passed over;
                        // later palette folders are still visited.
                        continue;
                    } catch (IOException ioe) {
                        return;
                    } finally {
                        if (is != null)
                            try {
                                is.close();
                            } catch (Exception e) { /* ignored */
                            }
                    }

                    paletteEntry = new PaletteEntry(packageName, properties, null);
                    paletteEntry.setEditable(editable);

                    if (disabledTabs.contains(paletteEntry.getPackageName()))
                        paletteEntry.setVisible(false);

                    packages.put(packageName, paletteEntry);
                }

                String[] entries = palette.list();

                // Every file in the palette folder is read, including Palette.properties.
                // ImageData.hasImage() decides what is kept.
                for (int j = 0; j < entries.length; j++) {
                    File file = new File(palette, entries[j]);

                    if (UtilDebug.PALETTE_LOAD.show())
                        Debug.message(this, "processFolder", "Getting image data " + file);

                    try {
                        is = new FileInputStream(file);

                        byte[] bytes = new byte[is.available()];

                        is.read(bytes);

                        ImageData data = new ImageData(bytes, entries[j], file.getPath(), fileURL, null);

                        if (data.hasImage()) {
                            if (UtilDebug.PALETTE_LOAD.show())
                                Debug.message(this, "processFolder",
                                    "adding image to palette " + paletteEntry.getPackageTitle());

                            AddResult addResult = paletteEntry.addImage(data, hostComponent);

                            // A stop result ends the whole folder scan, not only the current
                            // palette.
                            if (addResult.isStop())
                                return;
                        }
                    } catch (Throwable e) {
                        // Any failure on one file, errors included, is logged and the next file is
                        // tried.
                        Debug.exception(this, "processFolder", e, true, "processing folder " + folder);

                        continue;
                    } finally {
                        if (is != null)
                            try {
                                is.close();
                            } catch (Exception e) { /* ignored */
                            }
                    }
                }
            }
        }
    }

    /**
     *  Get an Iterator over the PaletteEntry objects.
     *
     *  @return Iterator over the palette packages.
     */
    public Iterator paletteEntryIterator()
    {
        // Iterates in key order as set by StringComparator.
        return packages.values().iterator();
    }

    /**
     *  Get an Iterator over the list of files that are used by this Palette
     *  (module) package.
     *
     *  @return Iterator over the files that have entries
     */
    public Iterator fileIterator()
    {
        return fileList.iterator();
    }

    /**
     *  Return a reference to the underlying file list.
     *
     *  @return ArrayList the list of Files that house palette images.
     */
    public ArrayList getFileArrayList()
    {
        // Returns the live list, so changes made by the caller affect this object.
        return fileList;
    }

    /**
     *  Merge in source palette with destination.
     *
     *  @param  component   the component used for object display.
     *  @param  sourcePalette   the palette to merge with.
     */
    public void mergePalette(Component component, Palettes sourcePalette)
    {
        //  Merge the packages
        //
        Iterator iter = sourcePalette.paletteEntryIterator();

        while (iter.hasNext()) {
            PaletteEntry paletteEntry = (PaletteEntry) iter.next();

            // Names already present win, and a source entry with a matching name is ignored. Added
            // entries are shared with the source, not copied.
            if (!packages.containsKey(paletteEntry.getPackageName()))
                packages.put(paletteEntry.getPackageName(), paletteEntry);
        }

        //  Merge the file list
        //
        iter = sourcePalette.fileIterator();

        while (iter.hasNext()) {
            PalettesFileListEntry fileListEntry = (PalettesFileListEntry) iter.next();

            if (!fileList.contains(fileListEntry))
                fileList.add(fileListEntry);
        }
    }

    /**
     *  Remove a palette.
     *
     *  @param  paletteEntry    The PaletteEntry that will be removed.
     */
    public void removePaletteEntry(PaletteEntry paletteEntry)
    {
        // Removes by package name, the key used by mergePalette and clone.
        packages.remove(paletteEntry.getPackageName());
    }

    /**
     *  Remove a file from the Palettes.
     *
     *  @param  path    The path to be removed
     */
    public void removeFile(String path)
    {
        //  Remove any images that have this source file name.
        //
        Iterator iter = paletteEntryIterator();

        while (iter.hasNext()) {
            PaletteEntry paletteEntry = (PaletteEntry) iter.next();
            Iterator imageDataIterator = paletteEntry.imageDataIterator();

            while (imageDataIterator.hasNext()) {
                String sourcePath = ((ImageData) imageDataIterator.next()).getSourceFile();

                // The image's source file must equal path exactly; no path normalization is done.
                if (path.equals(sourcePath))
                    imageDataIterator.remove();
            }

            // A palette left with no images is dropped through the iterator, which keeps the
            // iteration valid.
            if (paletteEntry.isEmpty())
                iter.remove();
        }

        //  Remove the file entry from the file list
        //
        iter = fileList.iterator();

        while (iter.hasNext()) {
            PalettesFileListEntry fileListEntry = (PalettesFileListEntry) iter.next();

            // The stored path must equal path exactly.
            if (fileListEntry.getPath().equals(path))
                iter.remove();
        }
    }

    /**
     *  Load the specified file into this palette package.
     *
     *  @param  paletteFile File that we're loading
     *  @param  editable    Whether the loaded palette is editable.
     *
     *  @return whether a palette file was loaded.
     */
    public boolean loadPaletteFile(File paletteFile, boolean editable)
    {
        // The file's own absolute path serves as its URL.
        return processFile(paletteFile, paletteFile.getAbsolutePath(), getPackageURL(), editable);
    }

    /**
     *  Overrides Object.clone().
     *
     *  @return new clone object.
     *  @exception    CloneNotSupportedException
     */
    public Object clone() throws CloneNotSupportedException
    {
        // super.clone() copies field references, so packages and fileList are replaced to keep the
        // copy's collections separate. disabledTabs and hostComponent stay shared with the
        // original.
        Palettes newPalettes = (Palettes) super.clone();
        newPalettes.packages = new TreeMap(new StringComparator());
        newPalettes.fileList = new ArrayList();

        // Clone the packages
        //
        Iterator iter = paletteEntryIterator();

        while (iter.hasNext()) {
            PaletteEntry paletteEntry = (PaletteEntry) iter.next();

            // Each entry is cloned and stored under its package name.
            newPalettes.packages.put(paletteEntry.getPackageName(), paletteEntry.clone());
        }

        //  Copy the file list
        //
        iter = fileIterator();

        // File list entries are shared with the original, not copied.
        while (iter.hasNext())
            newPalettes.fileList.add(iter.next());

        newPalettes.packageURL = this.packageURL;

        return newPalettes;
    }

    /**
     *  Load the preferences for disabled tabs.
     *
     *  @param  prefix  Prefix to use for loading the 'disableTab.#'
     *      preference keys.
     *  @param  preferences Preferences that are being used for storing user
     *      configuration.
     */
    public void loadPreferences(String prefix, Preferences preferences)
    {
        // Lookup disabled tabs
        //
        String propertyNameKey = prefix + ".disableTab";
        // Only the values, the disabled package names, are used; the numbered keys are ignored.
        Map map = preferences.getSettings(propertyNameKey);

        // The map's lock is held for the whole iteration.
        synchronized (map) {
            for (Iterator itr = map.keySet().iterator(); itr.hasNext();) {
                String prop = (String) itr.next();
                String tabName = (String) map.get(prop);

                disabledTabs.add(tabName);
            }
        }
    }

    /**
     *  Save the preferences for disabled tabs and the palette file sources.
     *
     *  @param  prefix  Prefix to use for saving the 'disableTab.#'
     *      preference keys.  Also used to save the list of palette source files
     *      during palette sessions.
     *  @param  preferences Preferences that are being used for storing user
     *      configuration.
     */
    public void savePreferences(String prefix, Preferences preferences)
    {
        // Clearing runs before any setSetting, so nothing written below is erased.
        preferences.clearSettings(prefix);

        Iterator iter;

        //  Fill out the list of files
        //
        StringBuffer arguments = new StringBuffer();
        iter = fileList.iterator();

        while (iter.hasNext()) {
            PalettesFileListEntry entry = (PalettesFileListEntry) iter.next();

            // Example: two files give "/a/x.jar,/b/y.jar", and an empty list stores "".
            arguments.append(entry.getPath());

            if (iter.hasNext())
                arguments.append(",");
        }

        preferences.setSetting(prefix, arguments.toString());

        //  Set the property keys (numbered sequentially) for all the disabled tabs.
        //
        iter = paletteEntryIterator();

        // Disabled tabs are numbered 0, 1, 2 with no gaps, as in "pfx.disableTab.0", under the
        // same key prefix that loadPreferences reads.
        int disableCount = 0;

        while (iter.hasNext()) {
            PaletteEntry paletteEntry = (PaletteEntry) iter.next();

            if (!paletteEntry.isVisible()) {
                String paletteName = prefix + ".disableTab." + disableCount++;

                preferences.setSetting(paletteName, paletteEntry.getPackageName());
            }
        }
    }

    /**
     *  Provide a String representation of this palettes object.
     *
     *  @return the package URL, file list and packages as a String
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();

        buf.append("Palettes: packageURL" + packageURL);
        buf.append("\nPalettes: FileList: ");

        Iterator iter = fileList.iterator();

        while (iter.hasNext()) {
            buf.append(iter.next());

            if (iter.hasNext())
                buf.append(", ");
        }

        buf.append("Pakettes: packages: ");
        iter = packages.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();

            buf.append("\n  package: " + entry.getKey() + ", " + entry.getValue());
        }

        return buf.toString();
    }
}

package com.dormelio.util.imageLoading;

import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.Component;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 *  Encapsulates the idea of a palette entry. Each entry has a package title and
 * the files associated with the package.
 */
public class PaletteEntry
    implements Cloneable
{
    // I18n support
    private static I18n i18n = new I18n(new Object(){});

    // Property key for ordering of images within the palette. Since Properties
    // is based on HashTable, we can't count on getting entries back in order
    // so we use this property to match up the images with the ordering.
    public final static String PALETTE_ORDER_KEY = "paletteOrder";

    // Property key for a user supplied palette title.
    public final static String PALETTE_TITLE_KEY = "paletteTitle";

    // Palette state
    private String packageTitle = null;
    private String packageName = null;
    /**
     * May be null. getTitle then falls back to the default title, and no saved order is read.
     */
    private Properties properties = null;
    private boolean editable = false;
    private boolean visible = true;

    // Map for the individual images.
    private HashMap imageMap = new HashMap();

    // We also maintain a List of the image keys so we can maintain the user
    // ordering as specified by the palette editor.
    private LinkedList fileList = new LinkedList();

    // Number of bytes in use
    private long memoryUsed = 0;

    // Keep track of the component the pane is displayed in
    private JComponent hostPane;

    /**
     * Constructor for building a palette from a property bundle.
     *
     * @param packageName the palette top level package name
     * @param properties the Properties object for the palette bundle.
     * May be null.
     */
    public PaletteEntry(final String packageName, final Properties properties,
        JComponent hostPane)
    {
        // packageName must be non-null; lastIndexOf is called on it below.
        this.packageName = packageName;
        this.properties = properties;

        // Get the package title
        int cutIndex = packageName.lastIndexOf('.') + 1;
        // The default title is the text after the last '.'. For "a.b.shapes", cutIndex is 4,
        // giving "shapes"; with no '.', cutIndex is 0 and the whole name is used.
        this.packageTitle = getTitle(properties, packageName.substring(cutIndex));

        // Get the order of the images in the palette if available.
        if ( properties != null )
        {
            // The order is a comma-separated list of names. StringTokenizer skips empty tokens, so
            // "x.png,,y.png" yields two names; a missing key yields none.
            String order = properties.getProperty(PALETTE_ORDER_KEY,"");
            StringTokenizer tokens = new StringTokenizer(order, ",");

            while (tokens.hasMoreTokens() )
            {
                fileList.add(tokens.nextToken());
            }
        }
    }

    /**
     * Return the palette title. If we have a properties map and it contains a
     * palette title, use it.
     *
     * @param properties the properties object to use
     * @param defaultTitle
     *
     * @return String the palette title
     */
    public static String getTitle(Properties properties, String defaultTitle)
    {
        return (properties == null
                ? defaultTitle
                : properties.getProperty(PALETTE_TITLE_KEY, defaultTitle));
    }

    /**
     * Add an ImageData instance to the palette. Only add it if we haven't yet
     * exceeded the max palette size. Return a boolean result True if the
     * add succeeded, False if it did not. Also return a boolean stop
     * parameter, True if we should stop the current add operation, otherwise
     * False. Be sure to add the newly added keys to the end of the internal
     * fileList LinkedList to maintain the proper insertion ordering in the
     * table.
     *
     * @param data the ImageData instance to add to the palette
     * @param hostComponent the Component to display a warning, may be null
     *
     * @return AddResult a boolean result (True if added, False if not)
     * and a boolean stop indication.
     */
    public AddResult addImage(ImageData data, Component hostComponent)
    {
        // The size limit is 1048576 bytes of image data across the palette. With memoryUsed at
        // 900000, a 200000-byte image gives 1100000, which is over the limit. The check only
        // applies when hostComponent is non-null.
        boolean added = false;
        boolean stop = false;

        // Check to see if the maximum palette size has been exceeded
        if (data.getImageBytes() != null &&
            (memoryUsed + data.getImageBytes().length) > 1048576L &&
             hostComponent != null)
        {
            // Either answer returns without adding the image. Only Cancel sets stop; closing the
            // dialog gives CLOSED_OPTION, which does not.
            if (JOptionPane.showConfirmDialog(
                hostComponent,
                i18n.getString("PaletteEntry.addImageExceeds",
                    data.getPathname(),
                    new Long(data.getImageBytes().length),
                    new Long(1048576L)),
                i18n.getString("PaletteEntry.addImageExceedsTitle"),
                JOptionPane.OK_CANCEL_OPTION)
                == JOptionPane.CANCEL_OPTION)
            {
                stop = true;
            }

            return new AddResult(added,stop);
        }

        // At this point, go ahead and add the file
        String name = data.getSuffixedFileName();
        String translatedName = name;

        // Look up a translated name to use as the image's tool tip.
        try
        {
            // The tooltip comes from the suffixed name, then the plain name, then the plain name
            // itself. On an exception the error is logged and the value reached so far is kept.
            if (properties != null)
                translatedName = properties.getProperty(name, "");
            if (translatedName.equals(""))
                translatedName = properties.getProperty(data.getName(), data.getName());
        }
        catch (Exception e)
        {
            Debug.error(i18n.getString("PaletteEntry.cannotTranslate",
                            name,
                            packageName));
        }

        // If this image is already in the palette, ignore the image and
        // signal a stop.
        if(imageMap.containsKey(data.getSuffixedFileName()))
        {
            // Create result and return
            return new AddResult(added,true);
        }

        // Set the tooltip and add the image
        data.setToolTipString(translatedName);
        imageMap.put(data.getSuffixedFileName(), data);

        // Add it to the list of entries. This is where the ordering
        // comes from.
        if(!fileList.contains(data.getSuffixedFileName()))
        {
            // Names loaded from the saved order are already listed and keep their position; only
            // new names go to the end.
            fileList.add(data.getSuffixedFileName());
        }
        // Entries without image bytes add nothing to memoryUsed.
        if (data.getImageBytes() != null)
            memoryUsed += data.getImageBytes().length;

        added = true;

        // Create result and return
        return new AddResult(added,stop);
    }

    /**
     * Increment the file position
     *
     * @param filename the filename to promote
     *
     */
    public void incrementFilePosition(String filename)
    {
        // Moves the name one step toward the end: [a,b,c] with "a" gives [b,a,c]. An absent name
        // or the last one is left alone.
        int index = fileList.indexOf(filename);
        if((index >= 0) && (index <  (fileList.size() - 1)))
        {
            fileList.remove(filename);
            fileList.add(index + 1, filename);
        }
    }

    /**
     * Decrement the file position
     *
     * @param filename the filename to demote
     *
     */
    public void decrementFilePosition(String filename)
    {
        // Moves the name one step toward the front: [a,b,c] with "c" gives [a,c,b]. An absent name
        // or the first one is left alone.
        int index = fileList.indexOf(filename);
        if((index > 0) && (index <  fileList.size()))
        {
            fileList.remove(filename);
            fileList.add(index - 1, filename);
        }
    }

    /**
     * Get the palette title
     */
    public String getPackageTitle()
    {
        return this.packageTitle;
    }

    /**
     * Get the palette package name (the path part only).
     */
    public String getPackageName()
    {
        return this.packageName;
    }

    public long getMemoryUsed()
    {
        return memoryUsed;
    }

    /**
     * Return an iterator for the images in this palette. The iterator returns
     * an ImageData instance for each image in the palette.
     *
     * @return Iterator on the internal Map
     */
    public Iterator imageDataIterator()
    {
        // Iteration follows fileList order and skips listed names that have no image in imageMap.
        return new ImageIterator();
    }

    /**
     * Return whether the palette entry is empty.
     */
    public boolean isEmpty()
    {
        // Names in the saved order without a loaded image do not count.
        return imageMap.isEmpty();
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public boolean isEditable()
    {
        return editable;
    }

    public void setEditable(boolean editable)
    {
        this.editable = editable;
    }

    /**
     * toString method
     *
     * @return a printable representation of the PaletteEntry object
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("PaletteEntry: packageTitle: ".concat(String.valueOf((packageTitle))));
        buf.append("".concat(String.valueOf(String.valueOf(new StringBuffer(", packageName: ").append(packageName).append(" visible=").append(visible).append(
        ",editable=").append(editable)))));

        // Entries print in HashMap order, not palette order.
        Iterator iter = imageMap.entrySet().iterator();
        while(iter.hasNext())
        {
            Map.Entry entry = (Map.Entry)iter.next();
            buf.append("".concat(String.valueOf(String.valueOf(new StringBuffer("\n    key: ").append(entry.getKey()).append(", ").append(entry.getValue())))));
            if(iter.hasNext())
            {
                buf.append(", ");
            }
        }
        return buf.toString();
    }

    public Object clone()
        throws CloneNotSupportedException
    {
        // Start with a shallow copy
        PaletteEntry newPaletteEntry = (PaletteEntry)super.clone();

        // Do a deep copy of the properties object.
        newPaletteEntry.properties = (this.properties == null ? null : new Properties());
        newPaletteEntry.imageMap = new HashMap();
        newPaletteEntry.fileList = new LinkedList();
        newPaletteEntry.memoryUsed = 0;

        // A null properties object stays null in the copy. Values are copied with getProperty,
        // so only String values carry over.
        if (this.properties != null)
        {
            for (Enumeration enumeration = this.properties.keys(); enumeration.hasMoreElements(); )
            {
                String key = (String)enumeration.nextElement();
                newPaletteEntry.properties.put(key, this.properties.getProperty(key));
            }
        }

        // Clone each entry in the image list. Add them to the new list
        // in the same order as the original.
        Iterator iter = imageDataIterator();
        AddResult addResult;

        for (boolean running = true; running && iter.hasNext(); )
        {
            ImageData entry = (ImageData)iter.next(),
                      copy = (ImageData)entry.clone();

            // A null host skips the size prompt for copies. The loop ends at the first result
            // flagged stop, such as a duplicate name.
            addResult = newPaletteEntry.addImage(copy, null);
            running = !addResult.isStop();
        }

        // Add each entry of the image list. Add them to the new list
        // in the same order as the original.
        newPaletteEntry.fileList.clear();
        iter = this.fileList.iterator();

        while ( iter.hasNext() )
            newPaletteEntry.fileList.add(iter.next());

        // Copy intrinsic data, and return the cloned object
        newPaletteEntry.packageTitle = this.packageTitle;
        newPaletteEntry.packageName = this.packageName;

        return newPaletteEntry;
    }

    /**
     * An iterator for PaletteEntry ImageData instances.
     */
    class ImageIterator
        implements Iterator
    {
        // Hold on to an iterator on the ordered file list
        private Iterator realIterator = null;

        // The next entry, if it exists
        private String realKey = null;

        // The key we returned as next
        private String iteratorKey = null;

        /**
         * Construct the iterator.
         */
        public ImageIterator()
        {
            // Create the iterator for the file list
            realIterator = fileList.iterator();
        }

        /**
         * Return the entry corresponding to the key.
         */
        public Object next()
        {
            if (hasNext())
            {
                Object result = imageMap.get(realKey);

                iteratorKey = realKey;
                realKey = null;
                return result;
            }
            else
            {
                // Reached only when the file list is exhausted, so realIterator.next() throws
                // NoSuchElementException.
                iteratorKey = (String)realIterator.next();
                return iteratorKey;
            }
        }

        /**
         * Does this iterator have a next entry.
         */
        public boolean hasNext()
        {
            // A pending realKey is cached, so repeated hasNext calls do not advance past an image.
            if (realKey != null)
                return true;
            else
            {
                while(realIterator.hasNext())
                {
                    // Get the next file name
                    realKey = (String)realIterator.next();

                    // Validate if the image still exists
                    if(imageMap.containsKey(realKey))
                    {
                        return true;
                    }
                }
                realKey = null;
                return false;
            }
        }

        /**
         * Remove the entry last returned by next.
         */
        public void remove()
        {
            // Must follow next() with no hasNext() in between. Otherwise realIterator has moved on
            // and drops a different name from fileList than the one removed from imageMap.
            realIterator.remove();
            imageMap.remove(iteratorKey);
            realKey = null;
        }
    }
}

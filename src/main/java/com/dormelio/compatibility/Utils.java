package com.dormelio.compatibility;

import com.dormelio.util.StringComparator;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JLayeredPane;
import javax.swing.JViewport;

/**
 * This class is a collection of general AWT/Swing, file and string utilities.
 * 
 */
public class Utils {
    /**
     * The character that starts filename extensions.
     */
    private static final char extensionSeparator = '.';

    /**
     * Component to use for locking.
     */
    private static final Component sComponent = new Component() {
    };

    /**
     * MediaTracker to use to wait for images to load.
     */
    private static final MediaTracker sTracker = new MediaTracker(sComponent);

    /**
     * Next MediaTracker ID to hand out.
     */
    private static int sID = 0;

    /**
     * Return a file found in the "java.library.path".
     *
     * @param file
     *            the name of a file to find
     * @return the File found, or null if no file found.
     */
    final public static File findFileInPath(String file) {
        String sep = System.getProperty("path.separator");
        String path = System.getProperty("java.library.path");
        String dirPath = "";

        // index starts at 1 only to enter the loop. Each pass checks the text before the next
        // separator. After the last entry the remainder is "", the next pass finds index 0, and
        // the loop ends, so "a:b" checks a, then b.
        for (int index = 1; index > 0 || path.length() > 0;) {
            index = path.indexOf(sep);
            if (index < 0) {
                index = path.length();
            }
            dirPath = path.substring(0, index);

            if (!dirPath.equals("")) {
                File test = new File(dirPath, file);
                if (test.isFile()) {
                    return test;
                }
            }

            if (index + 1 > path.length()) {
                path = "";
            } else {
                path = path.substring(index + 1);
            }
        }

        return null;
    }

    /**
     * Get the extension for a file, in lower case.
     *
     * @param f
     *            the File to get the extension from.
     * @return the extension. If none, return null.
     */
    final public static String getExtension(File f) {
        String name = f.getName();

        return getExtensionString(name);
    }

    /**
     * Get the extension from a filename. If a '.' exists in the last part of the name, and it is not the very first
     * character, the first part of the name is assumed to be the file name, and the latter parts of the name (after the
     * '.') is the file's extension.
     *
     * @param name
     *            the filename to parse for extension
     * @return the file extension in lower case. If none, return null.
     */
    final public static String getExtensionString(String name) {
        if (name == null) {
            return null;
        }

        String ext = null;

        int i = name.lastIndexOf(extensionSeparator);
        // i > 0 gives no extension for names like ".profile", and i < length - 1 gives none for a
        // trailing dot. "Photo.JPG" yields "jpg".
        if (i > 0 && i < name.length() - 1) {
            ext = name.substring(i + 1).toLowerCase();
        }

        return ext;
    }

    /**
     * Set the extension to file "file" to be "ext". If an extension is already set, and it matches, the file is not
     * changed.
     *
     * @param file
     *            the file to change the extension on.
     * @param ext
     *            the extension to set on the file (if an extension is not already set).
     * @return the new (or original if extension already set) file.
     */
    final public static File setExtensionDefault(File file, String ext) {
        String name = file.getName();
        String extension = getExtensionString(name);
        // A different extension is appended, not replaced: "report.txt" with "pdf" becomes
        // "report.txt.pdf". A matching extension, in any case, leaves the name as is, though a new
        // File is still returned.
        if ((extension == null) || !extension.equalsIgnoreCase(ext)) {
            name = name + extensionSeparator + ext;
        }
        return new File(file.getParent(), name);
    }

    /**
     * Wait for an image to load.
     *
     * @param image
     *            the Image to wait for
     *
     * @return true if the image was loaded OK; false on error
     */
    public static boolean waitForImage(Image image) {
        int id;
        synchronized (sComponent) {
            // IDs come from one counter under the sComponent lock, so concurrent callers wait on
            // distinct IDs of the shared tracker. Past Integer.MAX_VALUE the counter wraps to
            // negative values.
            id = sID++;
        }
        sTracker.addImage(image, id);
        try {
            sTracker.waitForID(id);
            // An interrupted wait counts as a failed load.
            return !sTracker.isErrorID(id);
        } catch (Exception ex) {
            return false;
        } finally {
            // Removing the image keeps the shared tracker from holding every image ever waited on.
            sTracker.removeImage(image, id);
        }
    }

    /**
     * Create a BufferedImage from an image.
     *
     * @param image
     *            the image to model this BufferedImage after
     *
     * @return constructed BufferedImage
     */
    public static BufferedImage makeBufferedImage(Image image) {
        return makeBufferedImage(image, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * Create a BufferedImage from an image.
     *
     * @param image
     *            the image to model this BufferedImage after
     * @param imageType
     *            one of BufferedImage.TYPE_<i>xxx</i>
     *
     * @return constructed BufferedImage
     */
    public static BufferedImage makeBufferedImage(Image image, int imageType) {
        // getWidth and getHeight return -1 while the image is not yet loaded, and BufferedImage
        // rejects non-positive sizes, so the image must be fully loaded first, e.g. via
        // waitForImage.
        BufferedImage bufferedImage = new BufferedImage(image.getWidth(null),
                image.getHeight(null), imageType);
        Graphics2D g2 = bufferedImage.createGraphics();

        g2.drawImage(image, null, null);
        g2.dispose();

        return bufferedImage;
    }

    /**
     * Prints the system properties to System.out
     */
    public static void printSystemProperties() {
        printSystemProperties("");
    }

    /**
     * Prints the System Properties to System.out
     *
     * @param title
     *            Arbitrary String up to you, specify or use null
     */
    public static void printSystemProperties(String title) {
        System.out.println(title);

        // where records the current step, so the error message names it.
        String where = "getting properties";
        try {
            Properties sys = System.getProperties();

            where = "printing properties";
            printProperties(sys);

        } catch (Throwable t) {
            System.out.println("Exception while: " + where);
            t.printStackTrace();
        }
    }

    /**
     * Utility method to print out a Properties object, sorted by key.
     *
     * @param properties
     *            The properties object to loop through and print
     */
    public static void printProperties(Properties properties) {
        //
        // Loop through every property key
        //
        Enumeration namesEnumeration = properties.keys();
        // Sorted in the order StringComparator defines. Every key must be a String or the cast
        // below fails, and getProperty yields null for a non-String value.
        Map propertyMap = new TreeMap(new StringComparator());
        while (namesEnumeration.hasMoreElements()) {
            // Get current property key (property name)
            String key = (String) namesEnumeration.nextElement();

            // Look the value up in the given properties
            String value = properties.getProperty(key);

            // Store to display in sorted order
            propertyMap.put(key, value);
        }

        // Display Sorted Property Table
        Iterator it = propertyMap.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();

            // Print it out our way
            System.out.println(" " + key + "=\"" + propertyMap.get(key) + "\"");
        }

        // Just a buffer line
        System.out.println();
    }

    /**
    * Generate a JDesktopPane for the specified component. If none exists, returns null.
    *
    * @param c the component
    * @return the JDesktopPane or null
    */
    public static JDesktopPane getDesktopPane(Component c) {
        // The search starts at c itself, so a JDesktopPane passed in is returned as is.
        while (c != null) {
            if (c instanceof JDesktopPane) {
                return (JDesktopPane) c;
            }
            c = c.getParent();
        }
        return null;
    }

    /**
     * Generate a JLayeredPane for the specified component. If none exists, returns null.
     *
     * @param c the component
     * @return the JLayeredPane or null
     */
    public static JLayeredPane getLayeredPane(Component c) {
        while (c != null) {
            if (c instanceof JLayeredPane) {
                return (JLayeredPane) c;
            }
            c = c.getParent();
        }
        return null;
    }

    /**
     * Generate a Frame for the specified Component. If none exists, returns null.
     *
     * @param c the component
     * @return the Frame or null
     */
    public static Frame getFrame(Component c) {
        while (c != null) {
            if (c instanceof Frame) {
                return (Frame) c;
            }
            c = c.getParent();
        }
        return null;
    }

    /**
     * Converts a string to a string xml formated string. All characters outside the ascii range are converted
     * to numeric character refs.
     *
     * @param inString
     *            A (Java)String which is to be output as a string in the XML data file.
     * @return outString the escaped String.
     */
    public static String stringToXML(StringBuffer inString) {
        return stringToXML(inString.toString());
    }

    /**
     * Converts a string to a string xml formated string. All characters outside the ascii range are converted
     * to numeric character refs.
     *
     * @param inString
     *            A (Java)String which is to be output as a string in the XML data file.
     * @return outString the escaped String.
     */
    public static String stringToXML(String inString) {
        // Reserves room for about 10% growth, e.g. 110 for 100 characters; the buffer still grows
        // if more is needed.
        StringBuffer outString = new StringBuffer((int) (inString.length() * 1.1));

        for (int i = 0; i < inString.length(); i++) {
            char c = inString.charAt(i);

            // The following are ugly, but they are fast. Java compiler makes
            // a jumptable.
            switch (c) {
                case '<':
                    outString.append("&lt;");
                    break;
                case '>':
                    outString.append("&gt;");
                    break;
                case '\'':
                    outString.append("&apos;");
                    break;
                case '\"':
                    outString.append("&quot;");
                    break;
                case '&':
                    outString.append("&amp;");
                    break;
                default:
                    // é (0xE9) becomes "&#233;" and a surrogate pair one reference for its code
                    // point. Characters below 0x80, control characters included, pass through
                    // unchanged.
                    if (c < 0x80) {
                        // Standard ascii, just write it as it is.
                        outString.append(c);
                    } else {
                        // Non-ascii characters are written as decimal
                        // character references.
                        int code = inString.codePointAt(i);
                        i += Character.charCount(code) - 1;
                        outString.append("&#");
                        outString.append(Integer.toString(code) + ";");
                    }
                    break;
            }
        }

        return outString.substring(0);
    }

    /**
     * Enables backing store scroll mode for A Swing component in the Viewport. This doesn't work for AWT components
     * under Swing components.
     *
     * @param viewport
     *            Swing Viewport in a ScrollPane.
     */
    public static void setBackingStoreScrollMode(JViewport viewport) {
        viewport.setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);
    }

    /**
     * Our local copies of hex characters for maximum performance.
     */
    final static char[] hexChars = {
        '0',
        '1',
        '2',
        '3',
        '4',
        '5',
        '6',
        '7',
        '8',
        '9',
        'A',
        'B',
        'C',
        'D',
        'E',
        'F'
        };

    /**
     * Convert a array of bytes to String with a hexadecimal representation of that sequence of bytes.
     *
     * @param bytes
     *            the byte[] to convert
     * @return hexadecimal representation, or "" for null
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }

        // Two hex characters per byte; an empty array gives "".
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The shift sign-extends a negative byte, and the mask keeps only the high digit: byte
            // -91 (0xA5) gives 'A' then '5'.
            hex[i * 2] = hexChars[(bytes[i] >> 4) & 0xF];
            hex[i * 2 + 1] = hexChars[bytes[i] & 0xF];
        }

        return new String(hex);
    }

    /**
     * Converts a byte[] which is represented in hex (two hex base-16 digits per byte) into an actual byte[]. "A0B0..."
     * becomes new byte { 0xa0, 0xb0, ...)
     *
     * <p>
     * This method does no error checking, and is intended for internal use only.
     * </p>
     *
     * @param hex
     *            String of hex-encoded bytes.
     *
     * @return byte[] representing the equivalent data of the hex String.
     */
    public static byte[] bytesFromHex(String hex) {
        // An odd length leaves the last character unread. Characters that are not hex digits count
        // as 0, so "G1" gives 0x01.
        byte[] result = new byte[hex.length() / 2];
        byte value = 0;

        for (int i = 0; (i + 1) < hex.length(); i += 2) {
            // First digit - upper 4 bits, need << 4 to match the placement
            // in the byte[]
            value = 0;
            switch (hex.charAt(i)) {
                case '0':
                    value = 0;
                    break;
                case '1':
                    value = 1;
                    break;
                case '2':
                    value = 2;
                    break;
                case '3':
                    value = 3;
                    break;
                case '4':
                    value = 4;
                    break;
                case '5':
                    value = 5;
                    break;
                case '6':
                    value = 6;
                    break;
                case '7':
                    value = 7;
                    break;
                case '8':
                    value = 8;
                    break;
                case '9':
                    value = 9;
                    break;
                case 'A':
                case 'a':
                    value = 10;
                    break;
                case 'B':
                case 'b':
                    value = 11;
                    break;
                case 'C':
                case 'c':
                    value = 12;
                    break;
                case 'D':
                case 'd':
                    value = 13;
                    break;
                case 'E':
                case 'e':
                    value = 14;
                    break;
                case 'F':
                case 'f':
                    value = 15;
                    break;
            }

            // value is a byte, so the shift narrows the result. "A0" ends as byte -96, whose bit
            // pattern is 0xA0, and adding the low digit keeps that pattern.
            value <<= 4;

            // Second digit - lower 4 bits
            switch (hex.charAt(i + 1)) {
                case '0':
                    value += 0;
                    break;
                case '1':
                    value += 1;
                    break;
                case '2':
                    value += 2;
                    break;
                case '3':
                    value += 3;
                    break;
                case '4':
                    value += 4;
                    break;
                case '5':
                    value += 5;
                    break;
                case '6':
                    value += 6;
                    break;
                case '7':
                    value += 7;
                    break;
                case '8':
                    value += 8;
                    break;
                case '9':
                    value += 9;
                    break;
                case 'A':
                case 'a':
                    value += 10;
                    break;
                case 'B':
                case 'b':
                    value += 11;
                    break;
                case 'C':
                case 'c':
                    value += 12;
                    break;
                case 'D':
                case 'd':
                    value += 13;
                    break;
                case 'E':
                case 'e':
                    value += 14;
                    break;
                case 'F':
                case 'f':
                    value += 15;
                    break;
            }

            result[i / 2] = value;
        }
        return result;
    }

    /**
     * Returns the contents of a StringBuffer as a String.
     */
    public static String StringBufferToString(StringBuffer buffer) {
        return buffer.substring(0);
    }

    /**
     * Return a double value as a String without trailing zeroes in the fraction; a fraction that is all zeroes is
     * dropped together with its decimal point, so 1.0 becomes "1".
     * 
     * @param val the double value to convert into a String without extra padding zeroes.
     * @return a String representation of the double.
     */
    public static String doubleToString(double val) {
        // Double.toString(1.0) is "1.0": the trailing zero and then the dot are dropped, giving
        // "1". For 100.0 the scan stops at the dot, so the integer zeros stay and the result is
        // "100".
        String text = Double.toString(val);
        if (text.indexOf('E') >= 0) {
            return text;
        }
        char[] value = text.toCharArray();

        int lastZero = 0;

        // We assume at least three characters, so strip it down by hand
        for (lastZero = value.length - 1; (lastZero > 1)
                && (value[lastZero] == '0'); lastZero--) {
        }

        // When the scan stopped on the dot, the fraction was all zeroes, so the dot goes too.
        if (value[lastZero] == '.') {
            lastZero--;
        }

        return new String(value, 0, lastZero + 1);
    }

    /**
     * Register an Action with a JComponent's ActionMap.
     * 
     * @param c the JComponent to register the Action with.
     * @param actioName the name of the Action to register.
     * @param action the Action to register.
     */
    public static void actionMapPut(JComponent c, String actioName,
            Action action) {
        ActionMap actionMap = c.getActionMap();
        actionMap.put(actioName, action);
    }

    /**
     * Force a full garbage collection, and run any pending finalizers.
     */
    public static void fullGC() {
        Runtime rt = Runtime.getRuntime();
        long wasFree;
        long isFree = rt.freeMemory();

        // Each pass runs pending finalizers before collecting. The loop repeats while free memory
        // keeps rising and ends after the first pass that frees nothing more.
        do {
            wasFree = isFree;

            rt.runFinalization();
            rt.gc();
            isFree = rt.freeMemory();
        } while (isFree > wasFree);
    }
}

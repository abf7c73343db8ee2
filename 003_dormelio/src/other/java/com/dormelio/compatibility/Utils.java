/*
 * Collects static helpers used across the program: finding a file on the native library path,
 * reading and defaulting file-name extensions, waiting for AWT images to load and copying them
 * into BufferedImages, printing sorted property lists, walking up the Swing containment tree,
 * escaping text for XML, converting between bytes and hex text, trimming doubles and forcing
 * garbage collection. The only shared state is a MediaTracker, its host component and an id
 * counter, and only waitForImage uses them. setExtensionDefault builds on getExtensionString, and
 * bytesFromHex reads the upper-case hex that bytesToHex writes.
 */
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

public class Utils {
    private final static char extensionSeparator = '.';
    /**
     * A bare anonymous Component exists only because a MediaTracker needs one to be built; it is
     * also the lock that hands out tracker ids.
     */
    private static final Component sComponent = new Component() { };
    private static final MediaTracker sTracker = new MediaTracker(sComponent);
    /**
     * Next MediaTracker id; each waitForImage call takes a fresh value, so concurrent waits never
     * share an id.
     */
    private static int sID = 0;

    /**
     * Splits java.library.path on the platform path separator and returns the first entry that
     * holds a regular file with the given name, or null when none does. Empty entries, as in
     * "a::b", are skipped. For "a:b" the loop tests a/name, then b/name, then makes one more pass
     * over the empty remainder before it stops.
     */
    public final static File findFileInPath(String fileName) {
        String pathSeparator = System.getProperty("path.separator");
        String treePath = System.getProperty("java.library.path");

        int separatorIndex = 1;
        String nodeStr = "";
        while (separatorIndex > 0 || treePath.length() > 0) {
            separatorIndex = treePath.indexOf(pathSeparator);
            if (separatorIndex < 0) {
                separatorIndex = treePath.length();
            }
            nodeStr = treePath.substring(0, separatorIndex);
            if (!nodeStr.equals("")) {
                File test = new File(nodeStr, fileName);
                if (test.isFile()) {
                    return test;
                }
            }
            // When the separator was the last character, or there was none,
            // substring(separatorIndex + 1) would run past the end, so the remainder is set to
            // empty instead.
            if (separatorIndex + 1 > treePath.length()) {
                treePath = "";
            } else {
                treePath = treePath.substring(separatorIndex + 1);
            }
        }
        return null;
    }

    /*
     * Get the extension of a file.
     */

    public static final String getExtension(File f) {
        // Only the last name component is examined, so dots in parent directory names never count.
        String s = f.getName();
        return getExtensionString(s);
    }

    /**
     * Returns the text after the last dot, lower-cased: "Photo.JPG" gives "jpg" and "a.tar.gz"
     * gives "gz". A dot at index 0 (".profile") or at the end ("name.") yields null, as does a
     * name with no dot or a null name.
     */
    public static final String getExtensionString(String s) {
        if (s == null) {
            return null;
        }

        String ext = null;
        int i = s.lastIndexOf(extensionSeparator);
        if (i > 0 && i < s.length() - 1) {
            ext = s.substring(i+1).toLowerCase();
        }
        return ext;
    }

    /*
     * Allow programs to set the extension of a file; they often know
     * the file type mandated by an output application. If the name
     * doesn't already carry the given extension, append it.
     */

    public static final File setExtensionDefault(File file, String ext) {
        // Keeps the parent directory and rewrites only the last name component.
        String name = file.getName();
        return new File(file.getParent(), setExtensionDefault(name, ext));
    }

    /**
     * The comparison ignores case, so "report.PDF" with "pdf" comes back unchanged, while
     * "report.txt" with "pdf" becomes "report.txt.pdf"; a different existing extension is kept,
     * not replaced.
     */
    public static final String setExtensionDefault(String file, String ext) {
        String extension = getExtensionString(file);

        if ((extension == null) || (!extension.equalsIgnoreCase(ext)))  {
            file = file + extensionSeparator + ext;
        }
        return file;
    }


    /* *************************************************************************/
    /* ***** waitForImage **********************************************************/
    /* *************************************************************************/

    public static boolean waitForImage(Image image) {
        // The wait is capped at 3000 ms. False comes only from a null image, a tracker error for
        // this id or an exception, so reaching the cap by itself leaves the result true.
        boolean result = true;

        if (image == null) {
            return false;
        }

        int id;

        // sID++ is not atomic, so the increment happens under the shared component's lock.
        synchronized (sComponent) {
            id = sID++;
        }

        sTracker.addImage(image, id);
        try {
            sTracker.waitForID(id, 3000);
            if (sTracker.isErrorID(id)) {
                result = false;
            }
        } catch (Exception ie) {
            result = false;
		 } finally {
		     // Removing the image in finally keeps entries from piling up in the shared tracker,
		     // whatever the outcome of the wait.
		     sTracker.removeImage(image, id);
		 }
        return result;
    }

    /**
     * Defaults to TYPE_INT_ARGB, so any transparency in the source survives the copy.
     */
    public static BufferedImage makeBufferedImage(Image image) {
        return makeBufferedImage(image, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * The size comes from getWidth(null) and getHeight(null), which are -1 while the image is
     * still loading, and BufferedImage rejects such a size. The image should therefore be fully
     * loaded first, for example through waitForImage.
     */
    public static BufferedImage makeBufferedImage(Image image, int imageType) {
     // Rebuild image as a BufferedImage
        BufferedImage bufferedImage = new BufferedImage(image.getWidth(null), image.getHeight(null), imageType);
        Graphics2D g2 = bufferedImage.createGraphics();
        g2.drawImage(image, null, null);
        // dispose releases the graphics context's resources once the drawing is done.
        g2.dispose();
        return bufferedImage;
    }

    /* *************************************************************************/
    /* ***** printSystemProperties *********************************************/
    /* *************************************************************************/

    /**
     * Reads the current system properties and prints them to standard output.
     */

    public static void printSystemProperties() {
        printSystemProperties("");
    }
    
    /**
     * "where" names the step in progress, so the message shows whether reading or printing failed;
     * any Throwable is caught and reported rather than passed on.
     */
    public static void printSystemProperties(String title) {
	    String where;

        System.out.println(title);

        where = "getting properties";
        try {
            Properties sys = System.getProperties();
	
            where = "printing properties";
            Utils.printProperties(sys);
        } catch (Throwable t) {
            System.out.println("Exception while: " + where);
            t.printStackTrace();
        } // end catch
    } // end printSystemProperties()

    /* *************************************************************************/
    /* ***** printProperties ***************************************************/
    /* *************************************************************************/

    /**
     * Prints a given set of properties to standard output.
     *
     * @param   properties  The properties object to print out.
     */

    public static void printProperties(Properties properties) {
        // Keys go into a TreeMap ordered by StringComparator, so the output order does not depend
        // on how the hash-based Properties enumerates them. Every key must be a String, or the
        // cast throws ClassCastException.
        Enumeration namesEnumeration = properties.keys();
        Map            propertyMap = new TreeMap(new StringComparator());

        while (namesEnumeration.hasMoreElements()) {
            String  key = (String) namesEnumeration.nextElement();
            String value = System.getProperty(key);

            propertyMap.put(key, value);
        } // end while enumerating remaining names

        for (Iterator it = propertyMap.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();

            // Each entry prints as a leading space, the key, '=' and the value in double quotes; a
            // blank line follows the whole list.
            System.out.println(" " + key + "=\"" + propertyMap.get(key)	+ "\"");
        } // end while iterating over the sorted properties

        System.out.println();
    } // end printProperties()

    /* *************************************************************************/
    /* ***** getDesktopPane ****************************************************/
    /* *************************************************************************/

    /**
     * Starts ascending the containment tree from the specified component
     * looking for the JDesktopPane to which it is related.  The starting
     * component itself, or any of its ancestors in the tree can be the
     * desktop pane.
     *
     * @param c The component to begin searching at.
     *
     * @return  The closest JDesktopPane which contains this component as
     *      a descendent, or null if no desktop pane is found.
     */

    static public JDesktopPane getDesktopPane(Component c) {
        for (; c != null; c = c.getParent()) {
            if (c instanceof JDesktopPane) {
                return (JDesktopPane)c;
            }
        }
        return null;
    }

    /**
     * The same upward walk as getDesktopPane, stopping at the nearest JLayeredPane; JDesktopPane
     * extends JLayeredPane, so a desktop pane also matches.
     */
    static public JLayeredPane getLayeredPane(Component c) {
        for (; c != null; c = c.getParent()) {
            if (c instanceof JLayeredPane) {
                return (JLayeredPane)c;
            }
        }
        return null;
    }

    /**
     * Starts ascending the containment tree from the specified component
     * looking for the Frame to which it is related.  The starting component
     * itself, or any of its ancestors in the tree can be the frame.
     *
     * @param c The component to begin searching at.
     *
     * @return  The closest Frame which contains this component as
     *      a descendent, or null if no frame is found.
     */

    static public Frame getFrame(Component c) {
        for (; c != null; c = c.getParent()) {
            if (c instanceof Frame) {
                return (Frame)c;
            }
        }
        return null;
    }

    /**
     * Converts the buffer to a String and applies the same escaping.
     */
    public static String stringToXML(StringBuffer inString) {
        return Utils.stringToXML(inString.toString());
    }

    /**
     * A simple/naive hack to create XML strings. Escapes & < > ' " and
     * non-ASCII characters. Doesn't check for invalid characters.
     */
    public static String stringToXML(String inString) {
        // The buffer starts with 10% headroom over the input length because escapes lengthen the
        // output; it still grows as needed.
        StringBuffer outString = new StringBuffer((int) (inString.length() * 1.1));
        for (int i = 0; i < inString.length(); i++) {
            char c = inString.charAt(i);
            switch (c) {
                case '&':
                    outString.append("&amp;");
                    break;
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
                default:
                    // Every character at or above 0x80 becomes a decimal character reference, e.g. 0xE9
                    // gives "&#233;". A surrogate pair gives one reference for its code point.
                    if (c >= 0x80) {
                        int x = inString.codePointAt(i);
                        // charCount is 2 for a supplementary code point, so i also moves past the
                        // low surrogate that codePointAt already consumed.
                        i += Character.charCount(x) - 1;
                        outString.append("&#");
                        outString.append(Integer.toString(x) + ";");
                    } else {
                        outString.append(c);
                    }
            }
        }
        // substring(0) returns the buffer's contents as a new String.
        return outString.substring(0);
    }

    public static void setBackingStoreScrollMode(JViewport viewport) {
        // 2 is the value of the JViewport.BACKINGSTORE_SCROLL_MODE constant.
        int BACKINGSTORE_SCROLL_MODE = 2;
        viewport.setScrollMode(BACKINGSTORE_SCROLL_MODE);
    }
    
    /**
     * Upper-case digits indexed by nibble value, used by bytesToHex.
     */
    static final char[] hexChars = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
        'A', 'B', 'C', 'D', 'E', 'F',
    };

    /**
     * Writes two upper-case hex digits per byte, high nibble first; a null array gives "". The &
     * 0xf masks drop the sign bits that >> copies down, so the byte 0xAB (-85) still gives 'A'
     * then 'B'.
     */
    public static String bytesToHex(byte bytes[]) {
        
        if(bytes == null) {
            return "";
        }
        
        char hex[] = new char[bytes.length * 2];

        for (int i = 0; i < bytes.length; i++) {
            hex[i * 2] = hexChars[(int) (bytes[i] >> 4) & 0xf];
            hex[i * 2 + 1] = hexChars[(int) bytes[i] & 0xf];
        }

        return new String(hex);
    }

    /**
     * Reads pairs of hex digits in either case, the first digit of each pair as the high nibble.
     * The array has length / 2 entries, so an odd trailing character is never read, and a
     * character that is not a hex digit counts as zero.
     */
    public static byte[] bytesFromHex(String hexString) {

        byte result[] = new byte[hexString.length() / 2];
        byte value = 0;

        for (int i = 0; (i + 1) < hexString.length(); i += 2) {
            value = 0;

            switch (hexString.charAt(i)) {
                case '0': {
                    value = 0x0;
                    break;
                }
                case '1': {
                    value = (byte) 0x1;
                    break;
                }
                case '2': {
                    value = (byte) 0x2;
                    break;
                }
                case '3': {
                    value = (byte) 0x3;
                    break;
                }
                case '4': {
                    value = (byte) 0x4;
                    break;
                }
                case '5': {
                    value = (byte) 0x5;
                    break;
                }
                case '6': {
                    value = (byte) 0x6;
                    break;
                }
                case '7': {
                    value = (byte) 0x7;
                    break;
                }
                case '8': {
                    value = (byte) 0x8;
                    break;
                }
                case '9': {
                    value = (byte) 0x9;
                    break;
                }
                case 'A':
                case 'a': {
                    value = (byte) 0xa;
                    break;
                }
                case 'B':
                case 'b': {
                    value = (byte) 0xb;
                    break;
                }
                case 'C':
                case 'c': {
                    value = (byte) 0xc;
                    break;
                }
                case 'D':
                case 'd': {
                    value = (byte) 0xd;
                    break;
                }
                case 'E':
                case 'e': {
                    value = (byte) 0xe;
                    break;
                }
                case 'F':
                case 'f': {
                    value = (byte) 0xf;
                    break;
                }
            }

            // The shift is done in int and cast back, which keeps the low eight bits: for "Ab",
            // 0xa becomes 0xa0, stored as -96, and adding 0xb gives -85, the byte 0xAB.
            value = (byte) ((int) value << 4);

            switch (hexString.charAt(i + 1)) {
                case '0': {
                    value += 0x0;
                    break;
                }
                case '1': {
                    value += (byte) 0x1;
                    break;
                }
                case '2': {
                    value += (byte) 0x2;
                    break;
                }
                case '3': {
                    value += (byte) 0x3;
                    break;
                }
                case '4': {
                    value += (byte) 0x4;
                    break;
                }
                case '5': {
                    value += (byte) 0x5;
                    break;
                }
                case '6': {
                    value += (byte) 0x6;
                    break;
                }
                case '7': {
                    value += (byte) 0x7;
                    break;
                }
                case '8': {
                    value += (byte) 0x8;
                    break;
                }
                case '9': {
                    value += (byte) 0x9;
                    break;
                }
                case 'A':
                case 'a': {
                    value += (byte) 0xa;
                    break;
                }
                case 'B':
                case 'b': {
                    value += (byte) 0xb;
                    break;
                }
                case 'C':
                case 'c': {
                    value += (byte) 0xc;
                    break;
                }
                case 'D':
                case 'd': {
                    value += (byte) 0xd;
                    break;
                }
                case 'E':
                case 'e': {
                    value += (byte) 0xe;
                    break;
                }
                case 'F':
                case 'f': {
                    value += (byte) 0xf;
                    break;
                }
            }

            result[i / 2] = value;
        }
        return result;
    }

    /**
     * substring(0) copies the buffer's current contents into a String.
     */
    public static String StringBufferToString(StringBuffer buffer) {
        return buffer.substring(0);
    }

    /**
     * Converts a double to a string without unnecessary trailing 0s.
     * @param val the double to convert
     * @return a string representation of val
     */
    public static String doubleToString(double val) {
        // Double.toString writes non-exponent values with at least one fractional digit, so "2.0"
        // becomes "2" and "10.0" becomes "10", while "1.5" is unchanged.
        String text = Double.toString(val);
        // Zeros at the end of an exponent are significant
        if (text.indexOf('E') >= 0) {
            return text;
        }
        char[] value = text.toCharArray();
        int lastZero = 0;
        // The scan moves back over trailing '0's. Stopping at index 1 keeps at least the first
        // character, so "0.0" shrinks to "0" rather than to nothing.
        for (lastZero = value.length - 1; lastZero > 1; lastZero--) {
            if (value[lastZero] != '0') {
                break;
            }
        }
        // A dot left bare by the trimming is dropped. In "10.0" the scan stops at the dot, so the
        // integer zero is kept.
        if (value[lastZero] == '.') {
            lastZero--;
        }
        return new String(value, 0, lastZero + 1);
    }



    /**
     * Stores the action in the component's ActionMap under the given name, replacing any action
     * already stored under that key.
     */
    public static void actionMapPut(JComponent c, String actioName, Action action) {
        ActionMap actionMap = c.getActionMap();
        actionMap.put(actioName, action);
    }

    /**
     * Repeats finalization and collection until a pass no longer raises free memory, so it runs at
     * least once and stops as soon as free memory stays level or drops.
     */
    public static void fullGC() {
        Runtime rt = Runtime.getRuntime();
        long   isFree = rt.freeMemory();
        long wasFree;

        do {
            wasFree = isFree;
            rt.runFinalization();
            rt.gc();
            isFree = rt.freeMemory();
        } while (isFree > wasFree);
    } // end fullGC()

} // end class Utils

package com.dormelio.util;

import com.dormelio.compatibility.Compatibility;
import com.dormelio.platform.Platform;
import com.dormelio.util.image.ImageSupport;
import com.dormelio.util.log.LogSupport;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;

/**
 * Internationalization support class. Localized java <code>ResourceBundle</code>s
 * are used to obtain translations for all user-visible strings.
 * Package-specific naming of the <code>ResourceBundle</code> 'classes' prevents
 * name space clobbering in the flat JAR file namespace, and supports accommodating
 * the inclusion of multiple component libraries or applications in one application.
 * The bundles of the class's package and of the packages of its superclasses
 * are searched in order.
 *
 * <code>I18nUI</code> should be used in most cases; it is created by
 * {@link #create(Object)} when available.
 *
 * @see Resource
 */
public class I18n
{
    /** Size of the reading buffer used when retrieving resources. */
    protected static final int READ_BLOCK_SIZE = 8192;

    /** The lock used while accessing the strings maps. */
    private static final Object LOCK = new Object()
    {
    };

    /** The name of the UI wrapper class. */
    private static final String UI_CLASS_NAME = "com.dormelio.gui.I18nUI";

    /** Constructor to wrap an instance in an I18n object. */
    private final static Constructor UI_CTOR;

    /**
     * The UI constructor is looked up by name, so this class loads even when the UI class is
     * absent. It stays null when headless or when loading fails, and then create() always returns
     * a plain I18n.
     */
    static
    {
        Constructor uiCtor = null;

        if (!GraphicsEnvironment.isHeadless())
        {
            try
            {
                Class uiClass = Class.forName(UI_CLASS_NAME);
                uiCtor = uiClass.getConstructor(Object.class);
            }

            catch (Throwable t)
            {
                // Throwable also catches linkage errors from loading the UI class. The failure is
                // only logged when the I18N debug flag is on.
                uiCtor = null;

                if (UtilDebug.I18N.show())
                {
                    LogSupport.message(I18n.class, "<clinit>",
                        "Error loading " + UI_CLASS_NAME + ": " + Debug.getStackTrace(t));
                }
            }
        }

        UI_CTOR = uiCtor;
    }

    /**
     * Special Image used in place of defective images to cause some visible
     * annoyance. The image paints itself as a small crossed-out box.
     */
    protected static class DummyImage extends BufferedImage
    {
        protected DummyImage()
        {
            // The 13x13 RGB size is fixed, so every failed image has the same small footprint.
            super(13, 13, BufferedImage.TYPE_INT_RGB);
            paintImageData();
        }

        /**
         * Paint a default image. This version only does Graphics2D.
         */
        private void paintImageData()
        {
            int w = getWidth();
            int h = getHeight();
            Graphics2D g = null;

            try
            {
                g = createGraphics();
                g.setColor(Color.YELLOW);
                // fillRect covers pixels 0 to 11, while drawRect's outline spans 0 to 12, so the
                // black border closes the last row and column.
                g.fillRect(0, 0, w - 1, h - 1);
                g.setColor(Color.BLACK);
                g.drawRect(0, 0, w - 1, h - 1);
                g.setStroke(new BasicStroke(1.3F));
                g.setColor(Color.RED);
                g.drawLine(0, 0, w - 1, h - 1);
                g.drawLine(0, h - 1, w - 1, 0);
            }

            finally
            {
                // The graphics context is released even if painting throws.
                if (g != null)
                    g.dispose();
            }
        }
    }

    /**
     * Creates an <code>I18n</code> instance for the given class.
     *
     * @param cls
     *            A <code>Class</code> or <code>Object</code> for which to find
     *            resources
     *
     * @return An instance of <code>I18n</code> based on the source class
     */
    public static I18n create(Object cls)
    {
        return create(cls, true);
    }

    /**
     * Creates an <code>I18n</code> instance for the given class.
     *
     * @param cls
     *            A <code>Class</code> or <code>Object</code> for which to find
     *            resources
     * @param uiRequested
     *            <code>true</code> opt to create an initialized
     *            <code>I18nUI</code> object.
     *
     * @return An instance of I18n based on the source class
     */
    public static I18n create(Object cls, boolean uiRequested)
    {
        // A plain I18n is returned when uiRequested is false, when headless, or when the UI class
        // could not be loaded. A failing UI constructor surfaces as a RuntimeException, not a
        // fallback.
        if (uiRequested && UI_CTOR != null)
        {
            try
            {
                return (I18n)UI_CTOR.newInstance(cls);
            }

            catch (Throwable t)
            {
                throw new RuntimeException("Failed to create " + UI_CLASS_NAME + " instance for: " + cls, t);
            }
        }

        else
        {
            return new I18n(cls);
        }
    }

    /**
     * ResourceBundles found for each package name.
     */
    private static HashMap<String, List<ResourceBundle>> rsrcMap;

    /**
     * List of ResourceBundles in precedence order for a given class.
     */
    private static HashMap<String, LinkedList<ResourceBundle>> listMap;

    static
    {
        rsrcMap = new HashMap<String, List<ResourceBundle>>();
        listMap = new HashMap<String, LinkedList<ResourceBundle>>();
    }

    /** Map of runtime overrides of resource strings. */
    private HashMap overrides = new HashMap();

    /** Precedence-ordered list of <code>ResourceBundle</code>s. */
    private LinkedList resources = new LinkedList();

    /** Convenient cache of class's fully-qualified name */
    private String fullName = null;

    /**
     * The <code>Class</code> of the <code>Object</code> used to initialize the
     * resources.
     */
    protected Class cls = null;

    /**
     * Create an I18n instance which will provide access to <code>ResourceBundle
     * </code>s associated with <code>obj</code>'s class and its ancestors. The
     * bundles of the class's own package come first, followed by those of the
     * ancestors' packages in order toward the root class.
     *
     * @param obj
     *            The <code>Class</code> or <code>Object</code> for which
     *            resources are desired
     */
    public I18n(Object obj)
    {
        if (obj instanceof Class)
        {
            cls = (Class) obj;
        }

        else
        {
            // A null obj throws NullPointerException here.
            cls = obj.getClass();
        }

        fullName = cls.getName();
        // This list is the cached one shared by every instance for the same class name, so it must
        // never be modified. Per-instance changes belong in overrides.
        resources = getResourceList(cls);
    }

    /**
     * Returns a large <code>String</code> summary of all resources discovered
     * for the original class. Header lines start with a '#' such that the
     * <code>String</code> could be saved as a master resource file.
     *
     * @return a <code>String</code> representation of all included resources
     */
    @Override
    public String toString()
    {
        StringBuffer result = new StringBuffer(4096);
        result.append("# Resources for: " + fullName + "\n");

        Iterator i = resources.iterator();

        while (i.hasNext())
        {
            try
            {
                ResourceBundle rsrc = (ResourceBundle) i.next();
                // An exception anywhere in this bundle skips the rest of its keys and moves on to
                // the next bundle.
                result.append("# " + rsrc.getClass().getName() + " @ " + rsrc.hashCode() + ": " + rsrc.toString() + "\n");

                Enumeration keys = rsrc.getKeys();

                while (keys.hasMoreElements())
                {
                    Object key = null;
                    Object val = null;

                    try
                    {
                        key = keys.nextElement();
                        val = rsrc.getObject(key.toString());
                    }

                    catch (Throwable t)
                    {
                        // A failing lookup records the exception text as the value. If nextElement
                        // itself threw, key stays null and the line is skipped.
                        val = t.toString();
                    }

                    if (key != null)
                    {
                        result.append(key.toString() + " = " + escapeNewlines(val.toString()) + "\n");
                    }
                }
            }

            catch (Throwable t)
            {
            }
        }

        return result.toString();
    }

    /**
     * Override a resource. This method only effects the one resource instance.
     * No <code>String</code> values may be <code>null</code>.
     *
     * @param key
     *            property key
     * @param value
     *            new value
     */
    public void override(String key, String value)
    {
        // Overrides apply only to this instance. Lookups treat a null value as absent, so the
        // bundles would answer instead.
        overrides.put(key, value);
    }

    /**
     * Throw a <code>MissingResourceException</code> exception if this key is not
     * already defined. If the key is defined, then nothing is done.
     *
     * @param key
     *            The property key for which to check
     *
     * @exception MissingResourceException
     *                key is not defined
     */
    public void checkDefined(String key) throws MissingResourceException
    {
        // This checks in the same order as getString(String): overrides first, then bundles.
        String value = (String) overrides.get(key);

        if (value != null)
        {
            return;
        }

        Iterator i = resources.iterator();

        while (i.hasNext())
        {
            try
            {
                ResourceBundle rsrc = (ResourceBundle) i.next();
                // The value itself is discarded. A bundle value that is not a String throws
                // ClassCastException, which is not caught here.
                rsrc.getString(key);

                return;
            }

            catch (MissingResourceException ex)
            {
            } // ignore and continue
        }

        throw new MissingResourceException("Can't find resource for class " + fullName + ", key " + key, fullName, key);
    }

    // PUBLIC ResourceBundle accessor methods

    /**
     * Retrieve a <code>Resource</code> for the requested key. The resource is
     * assumed to be located in the same package as <code>object</code>.
     * <code>obj</code> and <code>key</code> identify a value in an I18n properties
     * file.
     *
     * @param key
     *            the key to look up
     *
     * @return an object representing the resource for the given <code>key</code>
     */
    public Resource getResource(PropertiesEnum propKey)
    {
        return getResource(propKey.propName());
    }

    public Resource getResource(String key)
    {
        // An unknown key throws MissingResourceException here instead of returning null.
        String path = getString(key);

        if (path == null)
        {
            return null;
        }

        // The path is resolved relative to cls, the class this instance was created for.
        return new Resource(cls, path);
    }

    /**
     * Return the data from the requested resource. <code>key</code> identifies
     * a value in an I18n properties file, which should contain the
     * <em>filename</em> of the resource.
     *
     * @param key
     *            the key to look up
     *
     * @return a byte array containing the contents of the resource
     *
     * @exception IOException
     *                on error opening or reading resource
     */
    public byte[] getBytes(String key) throws IOException
    {
        String path = getString(key);

        if (path == null)
        {
            return null;
        }

        // Resources resolve against cls, the class this instance was created for, so relative
        // paths are relative to the target's package.
        InputStream stream = cls.getResourceAsStream(path);

        if (stream == null)
        {
            throw new IllegalArgumentException("Failed to open resource file " + path + " for " + key);
        }

        try
        {
        ByteArrayOutputStream os = new ByteArrayOutputStream(READ_BLOCK_SIZE);
        int read = 0;
        byte buf[] = new byte[READ_BLOCK_SIZE];

        // DEBUG DATA only
        int count = 0;
        int len = 0;
        // min starts above any possible read size and max below zero, so the first non-empty read
        // sets both.
        int min = buf.length + 1;
        int max = -1;

        do
        {
            // read() returns -1 only at end of stream. A zero-length read writes nothing, and the
            // loop continues.
            read = stream.read(buf);

            if (read > 0)
            {
                os.write(buf, 0, read);

                // DEBUG DATA only
                count++;
                len += read;

                if (read < min)
                {
                    min = read;
                }

                if (read > max)
                {
                    max = read;
                }

                // END DEBUG DATA only
            }

        } while (read >= 0);

        if (UtilDebug.RESOURCE_READ.show())
        {
            LogSupport.message(this,
                               "getBytes",
                               path + ":\t" + len + "\t" + min + "\t" + max + "\t" + count + "\t" +
                                             ((len + count / 2) / count));
        }

        os.flush();

        return os.toByteArray();
        }

        finally
        {
            stream.close();
        }
    }

    /**
     * Returns the value for the <code>key</code> in <code>cls</code>'
     * <code>Strings...properties</code> file.
     *
     * @param key
     *            A resource key of type <code>String</code>
     *
     * @return A <code>String</code> representing the requested property
     */
    public String getString(PropertiesEnum propKey)
    {
        return getString(propKey.propName());
    }

    /**
     * Returns the value for the <code>key</code> and given <code>params</code> in
     * <code>cls</code>'s <code>Strings...properties</code> file.
     *
     * @param key
     *            A resource key of type <code>String</code>
     * @param params
     *            A list of <code>String</code> items to fill in the returned
     *            message
     *
     * @return A <code>String</code> representing the requested property
     */
    public String getString(PropertiesEnum propKey, Object ... params)
    {
        return getString(propKey.propName(), params);
    }

    /**
     * Returns the value for the <code>key</code> in <code>cls</code>' <code>
     * Strings...properties</code> file. This is the legacy <code>String key
     * overload</code> - please use the PropertiesEnum overrides when possible.
     *
     * @param key
     *            A resource key of type <code>String</code>
     *
     * @return A <code>String</code> representing the requested property
     */
    public String getStringLegacy(String key)
    {
        return getString(key);
    }

    /**
     * Returns the value for the <code>key</code> and given <code>params</code> in
     * <code>cls</code>'s <code>Strings...properties</code> file. This is the
     * legacy <code>String key</code> overload - please use the PropertiesEnum
     * overrides when possible.
     *
     * @param key
     *            A resource key of type <code>String</code>
     * @param params
     *            A list of <code>String</code> items to fill in the returned
     *            message
     *
     * @return A <code>String</code> representing the requested property
     */
    public String getStringLegacy(String key, Object ... params)
    {
        return getString(key, params);
    }

    /**
     * Given a string resource key string and an array of parameter names, return a
     * properly formatted string with the parameter names replaced by "appropriate"
     * values. The String returned is created using MessageFormat.
     *
     * @param propName
     *            resource property name
     * @param parms
     *            array of parameter values
     *
     * @return a String containing the resultant message
     */
    public String getFormattedString(PropertiesEnum propKey, Object[] params)
    {
        return getFormattedString(propKey.propName(), params);
    }

    /**
     * Given a number resource key string, possibly with a radix prefix, return a
     * decoded int.
     *
     * @param propName
     *            resource property name
     *
     * @return the decoded int value
     */
    public int getInt(PropertiesEnum propKey)
    {
        return getInt(propKey.propName());
    }

    /**
     * Returns the message for the <code>key</code> in <code>cls</code>'
     * <code>Messages...properties</code> file.
     *
     * @param key
     *            A resource key of type <code>String</code>
     *
     * @return An <code>I18nMessage</code> representing the message
     */
    public I18nMessage getMessage(PropertiesEnum propKey)
    {
        return getMessage(propKey.propName());
    }

    /**
     * Returns the message for the <code>key</code> and given <code>params</code> in
     * <code>cls</code>'s <code>Messages...properties</code> file.
     *
     * @param propName
     *            A resource key of type <code>String</code>
     * @param parms
     *            A list of <code>Object</code> items to fill in the returned
     *            message
     *
     * @return An <code>I18nMessage</code> representing the requested message
     */
    public I18nMessage getMessage(PropertiesEnum propKey, Object ... parms)
    {
        return getMessage(propKey.propName(), parms);
    }

    /**
     * Returns the message for the <code>key</code> in <code>cls</code>'
     * <code>Messages...properties</code> file. This is the legacy <code>String key
     * overload</code> - please use the PropertiesEnum overrides when possible.
     *
     * @param key
     *            A resource key of type <code>String</code>
     *
     * @return An <code>I18nMessage</code> representing the message
     */
    public I18nMessage getMessageLegacy(String key)
    {
        return getMessage(key);
    }

    /**
     * Returns the message for the <code>key</code> and given <code>params</code> in
     * <code>cls</code>'s <code>Messages...properties</code> file. This is the
     * legacy <code>String key</code> overload - please use the PropertiesEnum
     * overrides when possible.
     *
     * @param key
     *            A resource key of type <code>String</code>
     * @param params
     *            A list of <code>String</code> items to fill in the returned
     *            message
     *
     * @return An <code>I18nMessage</code> representing the requested message
     */
    public I18nMessage getMessageLegacy(String key, Object ... params)
    {
        return getMessage(key, params);
    }

    /**
     * Return a URL which may be used to load a resource. <code>key</code>
     * should identify a property whose value is the path to the file. If the
     * property is not defined, a <code>MissingResourceException</code> is
     * thrown.
     *
     * @param key
     *            the key to look up
     *
     * @return a URL from which the resource may be loaded
     */
    public URL getImageUrl(PropertiesEnum propKey)
    {
        return getImageUrl(propKey.propName());
    }

    /**
     * Return a URL for the given package path. The path should come from a
     * getResource(PropertiesEnum) call.
     *
     * @param key
     *            the path to look up relative to the class file
     * @return a URL from which the resource may be loaded. Null if the resource is
     *         not found.
     */
    public URL getURLforPath(PropertiesEnum propKey)
    {
        return getURLforPath(propKey.propName());
    }

    /**
     * Return a URL for the given package path. The path should come from a
     * getResource(PropertiesEnum) call.
     *
     * @param path
     *            the path to look up relative to the class file
     * @return a URL from which the resource may be loaded. Null if the resource is
     *         not found.
     */
    public URL getURLforPath(String path)
    {
        URL url;

        // Absolute package path: load as a class resource
        if (path.startsWith("/"))
        {
            url = cls.getResource(path);
        }

        // Otherwise at least try to load as an external URL
        else
        {
            try
            {
                // Any string that parses as a URL, such as "http:..." or "file:...", is used as-is
                // without checking that it exists. Anything else falls back to a class-relative
                // resource.
                url = new URL(path);
            }

            catch (MalformedURLException mux)
            {
                url = cls.getResource(path);
            }
        }

        // fixJarURL repeats this check, so calling it directly on an unaffected runtime is a
        // no-op.
        if (HAS_JAR_URL_BUG)
        {
            // Repair malformed jar URLs on affected runtimes
            url = fixJarURL(url);
        }

        return url;
    }

    /**
     * Returns the image for the <code>key</code> in <code>cls</code>' <code>
     * Resources...properties</code> file. The image is assumed to be located in
     * the same package as <code>cls</code>. The returned image should be
     * configured later by the client with various <code>setxxx(...)</code> methods
     * as appropriate.
     *
     * @param key
     *            the key to look up
     *
     * @return an image from the obtained resource file
     */
    public Image getImage(String key)
    {
        String path = getString(key);

        if (path == null)
        {
            return null;
        }

        return loadImage(path, key);
    }

    /**
     * Returns the image for the <code>key</code> in <code>cls</code>' <code>
     * Resources...properties</code> file. The image is assumed to be located in
     * the same package as <code>cls</code>.
     *
     * @param key
     *            the key to look up
     *
     * @return an image from the obtained resource file
     */
    public Image getImage(PropertiesEnum propKey)
    {
        return getImage(propKey.propName());
    }

    /**
     * Indicate whether a given image is a dummy stub, which cannot be eligible for
     * further processing.
     *
     * @param img The image in question
     *
     * @return <em>true</em> if the image is a dummy
     */
    public boolean isDummyImage(Image img)
    {
        // Only the placeholder that loadImage substitutes for a failed image matches here.
        return (img instanceof DummyImage);
    }

    /**
     * Icon resources are not supported here.
     *
     * @param key
     *            the key to look up
     *
     * @return never returns normally
     */
    public ImageIcon getIcon(String key)
    {
        // This always throws, whatever the key.
        throw new UnsupportedOperationException("Icon resources not supported: " + key);
    }

    /**
     * Icon resources are not supported here.
     *
     * @param key
     *            the key to look up
     *
     * @return never returns normally
     */
    public ImageIcon getIcon(PropertiesEnum propKey)
    {
        throw new UnsupportedOperationException("Icon resources not supported: " + propKey);
    }

    // PROTECTED ResourceBundle accessor methods

    /**
     * Here is where the keys are ultimately looked up. Overrides are checked
     * first, then the resource bundles in precedence order.
     *
     * @param key
     *            The <code>String</code> key to look up
     *
     * @return A <code>String</code> value representing the requested key
     */
    public String getString(String key) throws MissingResourceException
    {
        // Overrides win. After them, the first bundle in precedence order that has the key
        // answers, so the class's own package shadows its ancestors'.
        String value = (String) overrides.get(key);

        if (value != null)
        {
            return (value);
        }

        Iterator i = resources.iterator();

        while (i.hasNext())
        {
            try
            {
                ResourceBundle rsrc = (ResourceBundle) i.next();

                // MissingResourceException moves on to the next bundle. Any other exception, such
                // as ClassCastException for a non-String value, ends the lookup.
                return rsrc.getString(key);
            }

            catch (MissingResourceException ex)
            {
            } // ignore and continue
        }

        // A key found nowhere always throws here. This method never returns null for it.
        throw new MissingResourceException("Can't find resource for class " + fullName + ", key " + key, fullName, key);
    }

    /**
     * Returns the value for the <code>key</code> and given <code>params</code> in
     * <code>cls</code>'s <code>Strings...properties</code> file.
     *
     * @param key
     *            A resource key of type <code>String</code>
     * @param params
     *            A list of <code>String</code> items to fill in the returned
     *            message
     *
     * @return A <code>String</code> representing the requested property
     */
    public String getString(String key, Object ... params) throws MissingResourceException
    {
        // This always goes through MessageFormat, even with no params, so quote and brace rules
        // apply to the stored text.
        return getFormattedString(key, params);
    }

    /**
     * Decode a resource string that starts with a "0x" or "0X" or a "#" sequence
     * indicating a hex encoding.
     *
     * @param key
     *            property to look up and decode
     *
     * @return decoded int
     */
    public int getInt(String key)
    {
        String value = getString(key);

        // Hex prefixes are stripped before parsing, so "0x1F" gives 31 and "#FF" gives 255. Hex
        // values above 7FFFFFFF, such as "#FF000000", exceed int range and throw
        // NumberFormatException, as does any surrounding whitespace.
        if ((value.startsWith("0x") || value.startsWith("0X")))
        {
            return Integer.parseInt(value.substring(2), 16);
        }

        else if (value.startsWith("#"))
        {
            return Integer.parseInt(value.substring(1), 16);
        }

        else
        {
            return Integer.parseInt(value);
        }
    }

    /**
     * Given a string resource key string and an array of parameter names, return a
     * properly formatted string with the parameter names replaced by "appropriate"
     * values. The String returned is created using MessageFormat.
     *
     * @param key
     *            resource property name
     * @param parms
     *            array of parameter values
     *
     * @return a String containing the resultant message
     */
    protected String getFormattedString(String key, Object[] parms)
    {
        String fmtStr = getString(key);

        // MessageFormat treats single quotes as escapes, so a literal apostrophe in the property
        // must be doubled ("it''s"), and {n} refers to parms[n].
        return MessageFormat.format(fmtStr, parms);
    }

    /**
     * Returns the message for the <code>key</code> in <code>cls</code>'
     * <code>Messages...properties</code> file.
     *
     * @param key
     *            A resource key of type <code>String</code>
     *
     * @return An <code>I18nMessage</code> representing the requested message
     */
    public I18nMessage getMessage(String key) throws MissingResourceException
    {
        // The key is checked now so a missing one fails here, not when the message is later
        // rendered.
        checkDefined(key);
        return new I18nMessage(fullName, key);
    }

    /**
     * Returns the message for the <code>key</code> and given <code>params</code> in
     * <code>cls</code>'s <code>Messages...properties</code> file.
     *
     * @param key
     *            A resource key of type <code>String</code>
     * @param params
     *            A list of <code>String</code> items to fill in the returned
     *            message
     *
     * @return An <code>I18nMessage</code> representing the requested message
     */
    public I18nMessage getMessage(String key, Object... params)
      throws MissingResourceException
    {
        checkDefined(key);

        // Params are converted to strings here. A null element throws NullPointerException.
        String[] sParams = new String[params.length];

        for (int i = 0; i < sParams.length; i++)
        {
            sParams[i] = params[i].toString();
        }

        return new I18nMessage(fullName, key, sParams);
    }

    /**
     * Load an <code>Image</code> from the given path, falling back to a dummy
     * image if it cannot be loaded.
     *
     * @param path
     *            path of the image
     * @param key
     *            property key from which the image path was obtained
     * @return the loaded image
     */
    protected Image loadImage(String path, String key)
    {
        // An unresolvable path throws. A path that resolves but fails to load falls back to
        // DummyImage, so this never returns null.
        URL url = getURLforPath(path);

        if (url == null)
        {
            throw new IllegalArgumentException("Image resource " + path + " not found for " + key);
        }

        Image result = null;

        try
        {
            result = ImageSupport.loadImage(url);
        }

        catch (Throwable t)
        {
            LogSupport.exception(I18n.class, "loadImage", t, true);
        }

        if (result == null)
        {
            LogSupport.message(I18n.class, "loadImage",
                "Failed to load image '" + path + "' for key " + key + ", using default image.");

            // Callers can detect this placeholder with isDummyImage.
            result = new DummyImage();
        }

        return result;
    }

    /**
     * Return a URL which may be used to load a resource. <em>key</em> must
     * identify a property whose value is the path to the file.
     *
     * @param key
     *            the key to look up the property
     *
     * @return a URL from which the resource may be loaded
     */
    protected URL getImageUrl(String key)
    {
        String path = getString(key);

        return getURLforPath(path);
    }

    /**
     * Return the <code>Class</code> associated with the <code>I18nMessage</code>.
     *
     * @param msg
     *            The <code>I18nMessage</code> to inspect
     *
     * @return the <code>Class</code> associated with the <code>I18nMessage</code>
     */
    protected static Class getMessageContext(I18nMessage msg)
    {
        if (msg != null)
            return (msg.getContext());

        else
            return null;
    }

    /**
     * Return the <code>String</code> containing the key associated with the <code>
     * I18nMessage</code>.
     *
     * @param msg
     *            The <code>I18nMessage</code> to inspect
     *
     * @return the <code>String</code> containing the key associated with the <code>
     *         I18nMessage</code>
     */
    protected static String getMessageName(I18nMessage msg)
    {
        return (msg.getMessageName());
    }

    /**
     * This is set per instance when the object is built. It is true when the runtime does not
     * match "1.5.0_19+".
     */
    protected final boolean HAS_JAR_URL_BUG = !Platform.checkJavaVersion("1.5.0_19+");

    /**
     * If required, fix up the given JAR URL if it has the broken URL protocol
     *
     * @param url The broken URL
     *
     * @return The fixed URL (or the original URL if no fix was needed)
     */
    protected URL fixJarURL(URL url)
    {
        // A null URL passes through unchanged, so callers need not check first.
        if (url == null)
            return url;

        // Only runtimes with the jar URL bug need fixing
        if (!HAS_JAR_URL_BUG)
            return url;

        // Is this a jar-protocol URL?
        if (!"jar".equals(url.getProtocol()))
            return url;

        // If the JAR usage is already correct, there's nothing to do
        if (url.toString().indexOf("!/") >= 0)
            return url;

        // The path is captured before the rebuild and becomes the entry name after "!/". For
        // example, a JAR at /lib/a.jar with path img/x.png becomes jar:file:/lib/a.jar!/img/x.png.
        String path = url.getPath();
        URL result = url;

        try
        {
            // The connection's permission name holds the JAR file's path
            URLConnection con = url.openConnection();
            // Opening the connection or reading its permission may throw. That is handled below by
            // returning the original URL.
            String permitName = con.getPermission().getName();

            // The permission name might be null for OS-provided resources
            if (permitName == null)
                return url;

            File f = new File(permitName);

            // Without the JAR file there is nothing to fix
            if (f.exists() == false)
                return url;

            // Rebuild as a proper jar URL with the "!/" separator
            result = new URL("jar:"+f.toURL().toExternalForm()+"!/"+path);
        }

        catch (Throwable t)
        {
            // Any failure leaves the URL unchanged and only prints the trace. The debug log below
            // is reached only on success.
            t.printStackTrace();

            return url;
        }

        if (UtilDebug.RESOURCE_URL.show())
            LogSupport.message(I18n.class, "fixJarURL", "Fixing " + url + " => " + result);

        return result;
    }

    /**
     * Change all of the direct LF and CR chars in the input string to '\n' and '\r'
     * (literal backslashes followed by 'n' or 'r', respectively), so that the
     * values can be written to properties files without losing the newlines.
     *
     * @param s
     *            string to process
     *
     * @return string with all line feed and carriage return characters replaced
     *         by printable escapes
     */
    private String escapeNewlines(String s)
    {
        // The capacity is only a guess. Each CR or LF grows from one char to two.
        StringBuffer result = new StringBuffer(s.length() * 3 / 2);
        // With returnDelims set to true, CR and LF come back as their own tokens. For example,
        // "a\r\nb" becomes a\r\nb with literal backslashes.
        StringTokenizer parser = new StringTokenizer(s, "\n\r", true);

        while (parser.hasMoreTokens())
        {
            String token = parser.nextToken();

            if ("\n".equals(token))
            {
                result.append("\\n");
            }

            else if ("\r".equals(token))
            {
                result.append("\\r");
            }

            else
            {
                result.append(token);
            }
        }

        return result.toString();
    }

    /**
     * Gets all ResourceBundles, in precedence order, for a given class.
     *
     * @param cls
     *            Class of interest
     * @return List of ResourceBundle objects (empty list if no resources available).
     *         This list is shared and cached.
     *
     * @see getRsrcFor( String, Class)
     */
    private LinkedList getResourceList(Class cls)
    {
        Class scan = cls;
        String cName = scan.getName();
        LinkedList rsrcList;

        // LOCK guards both listMap and rsrcMap. getRsrcFor has no lock of its own and is only
        // called from inside this block.
        synchronized (LOCK)
        {
            // The cache is keyed by class name alone, so same-named classes from different class
            // loaders get the same list.
            if (listMap.containsKey(cName))
            {
                LinkedList result = listMap.get(cName);

                if (UtilDebug.RESOURCE_LOAD.show())
                {
                    LogSupport.message(this, "getResourceList", fullName + ": reusing resources for " + cName + ": " +
                                                                 result.hashCode());
                }

                return result;
            }

            rsrcList = new LinkedList();
            LinkedList pkgList = new LinkedList();

            // This walks up the superclass chain, collecting packages until a class name starts
            // with "java". For an ordinary class, java.lang.Object ends the walk. A class that is
            // itself a java.* class yields an empty list.
            for (String sName = cName; !sName.startsWith("java");)
            {
                int lastDot = sName.lastIndexOf('.');
                String pkg;

                if (lastDot < 0)
                {
                    // A class in the default package maps to the empty package name.
                    pkg = "";
                }

                else
                {
                    pkg = sName.substring(0, lastDot);
                }

                // Packages are deduplicated in first-seen order. For example, p.x.A extends p.y.B
                // extends p.x.C gives [p.x, p.y].
                if (!pkgList.contains(pkg))
                {
                    pkgList.addLast(pkg);
                }

                scan = scan.getSuperclass();
                sName = scan.getName();
            }

            Iterator i = pkgList.iterator();

            while (i.hasNext())
            {
                String pkg = (String) i.next();
                // The original class is passed for every package, including those of its
                // ancestors.
                List<ResourceBundle> rsrc = getRsrcFor(pkg, cls);

                if (rsrc != null)
                {
                    if (UtilDebug.RESOURCE_LOAD.show())
                    {
                        LogSupport.message(this, "getResourceList", fullName + ": including package " + pkg);
                    }

                    for (ResourceBundle bundle : rsrc)
                    {
                        rsrcList.addLast(bundle);
                    }
                }
            }

            // The list is cached before it is returned, so every later instance for this class
            // name receives this same object.
            listMap.put(cName, rsrcList);
        }

        if (UtilDebug.RESOURCE_LOAD.show())
        {
            LogSupport.message(this, "getResourceList", fullName + ": created resource list for " + cName + ": " +
                                                         rsrcList.hashCode());
        }

        if (rsrcList.isEmpty())
        {
            // This logs unconditionally. With no bundles, every lookup throws
            // MissingResourceException unless an override supplies the key.
            LogSupport.message(this, "getResourceList", "No resources available for " + cls.getName());
        }

        return rsrcList;
    }

    /**
     * Gets ResourceBundles for a given package. This method maintains a map so that
     * ResourceBundles are reused when accessed.
     *
     * @param pkg
     *            Package name
     * @param cls
     *            Class to use for retrieving ResourceBundles
     * @return List of ResourceBundle in precedence order for the package. The
     *         Strings bundle, if found, comes first, followed by the Resources
     *         bundle.
     *
     * @see getResourceList( Class)
     */
    private static List<ResourceBundle> getRsrcFor(String pkg, Class cls)
    {
        // Later hits return the cached list itself, not a copy. getResourceList only iterates over
        // it.
        if (rsrcMap.containsKey(pkg))
        {
            return rsrcMap.get(pkg);
        }

        List<ResourceBundle> bundles = new ArrayList<ResourceBundle>();
        // Strings is added before Resources, so a key present in both resolves to the Strings
        // value.
        ResourceBundle strings = Compatibility.getResourceFor(pkg, "Strings", cls);

        if (strings != null)
        {
            bundles.add(strings);
        }

        ResourceBundle resources = Compatibility.getResourceFor(pkg, "Resources", cls);

        if (resources != null)
        {
            bundles.add(resources);
        }

        // An empty list is cached too, so a package without bundles is not searched again.
        rsrcMap.put(pkg, bundles);

        return new ArrayList<ResourceBundle>(bundles);
    }

}

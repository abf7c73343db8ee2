package com.dormelio.util;

import com.dormelio.compatibility.Compatibility;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 *  Extended application preferences with support for preference change
 *  notification.
 */
public class Preferences
{
//
//  Member Variables
/////////////////////

    private File file;
    /**
     * Searched in insertion order by load() only when the main file is missing.
     */
    private ArrayList alternateFiles = new ArrayList();
    private String comments;
    /**
     * Properties is a Hashtable, so each single call is synchronized; sequences of calls here are
     * not.
     */
    private Properties settings = new Properties();
    private CPropertyChangeSupport propertySupport =
        new CPropertyChangeSupport(this);

//
//  Member Methods
///////////////////

    /**
     *  Default constructor
     */
    public Preferences()
    {
    }

    /**
     * Copy constructor
     * @param other the object to be copied
     */
    public Preferences(Preferences other)
    {
        // Copies only the settings; file, alternates, comments and listeners start empty.
        synchronized (other)
        {
            for (Enumeration enm = other.settings.keys(); enm.hasMoreElements(); )
            {
                Object key = enm.nextElement();
                settings.put(key, other.settings.get(key));
            }
        }
    }

    public Properties getStore()
    {
        // Returns the live store; changes made through it fire no change events.
        return settings;
    }

    /**
     *  Sets the file to be used when loading and saving preferences.
     *
     *  @param  file  file specification
     */
    public void setFile(File file)
    {
        this.file = file;
    }

    /**
     *  Returns the file that will be used when loading and saving preferences.
     *
     *  @return  the File
     */
    public File getFile()
    {
        return  file;
    }

    /**
     *  Adds an alternate file to be used in looking for a file to read
     *  preferences out of in the load() call.  Alternates will be tried
     *  in the order in which they were added.  Note, that if the main
     *  file doesn't exist and no alternate files are added, a load() call
     *  has no effect.
     *
     *  @param  alternateFile  the fully specified file spec for the
     *      alternate file
     */
    public void addAlternateFile(File alternateFile)
    {
        alternateFiles.add(alternateFile);
    }

    /**
     *  Removes the given file from the set of alternate files
     */
    public void removeAlternateFile(File alternateFile)
    {
        alternateFiles.remove(alternateFile);
    }

    /**
     *  Sets the comments to be saved when preferences are written out.
     *
     *  @param  comments  the comments
     */
    public void setComments(String comments)
    {
        this.comments = comments;
    }

    /**
     *  Returns the preferences comments.
     *
     *  @return  the comments
     */
    public String getComments()
    {
        return  comments;
    }

    /**
     *  Load the preferences.
     *
     *  <p> Load all the preferences out of the preferences file.  If the file
     *      specified in setFile() doesn't exist (if the file is null, it definitely
     *      doesn't exist), then try all the alternate files, in the order they were
     *      added.  If the specified file or a suitable alternate existed, then all
     *      the stored preferences from the file will be added to the current list.
     *      Note that the preferences in memory at the time of the load will not be
     *      removed.  If a preference is present in memory but not in the file,
     *      it will remain in memory.</p>
     */
    public void load() throws IOException
    {
    	File f = file;

        // Determine if the file to load exists - if not try the alternates

        synchronized (alternateFiles)
        {
            // Stops at the first existing file, checking the main file before any alternate. If
            // none exists, load does nothing.
            for (int index = 0; (f == null || !f.exists()) &&
                 index < alternateFiles.size(); index++)
                f = (File)alternateFiles.get(index);
        }

        if (f != null && f.exists())
        {
            FileInputStream in = null;

            try
            {
                in = new FileInputStream(f);
                // Entries are merged into memory without firing change events. Read errors
                // propagate; close errors below are ignored.
                settings.load(in);
            }
            finally
            {
                if (in != null)
                {
                    try
                    {
                        in.close();
                    }
                    catch (IOException ex)
                    {
                    }
                }
            }
        }
    }

    /**
     *  Save the preferences.
     *
     *  <p> Write the preferences out to the file specified in setFile().
     *      All existing preferences in the file will be overwritten. </p>
     */
    public void save() throws IOException
    {
        // No file set: saving silently does nothing.
        if (file == null)
            return ;

        {
            File dir = file.getParentFile();

            // A failed mkdirs is not checked; opening the stream below then throws.
            if (dir != null && !dir.exists())
                dir.mkdirs();
        }

        FileOutputStream out = null;

        try
        {
            // Truncates the existing file; every setting is rewritten.
            out = new FileOutputStream(file);
            Compatibility.storeProperties(settings, out, comments);
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ex)
                {
                }
            }
        }
    }

    /**
     *  Clear a specified setting in memory.
     *
     *  @param  name   setting name
     */
    public void clearSetting(String name)
    {
        // Goes through setSetting, so listeners see the new value as null.
        setSetting(name, (String)null);
    }

    /**
     *  Clear a group of settings in memory.
     *
     *  @param  nameStart   starting string of any settings to be cleared
     */
    public void clearSettings(String nameStart)
    {
        for (Enumeration enm = settings.keys(); enm.hasMoreElements(); )
        {
            String key = (String)enm.nextElement();

            // An empty prefix clears every setting; a null prefix throws NullPointerException.
            if (key.startsWith(nameStart))
                clearSetting(key);
        }
    }

    /**
     *  Retrieve a specified setting from memory as a String.
     *
     *  @param  name  setting name
     */
    public String getSetting(String name)
    {
        return  getSetting(name, null);
    }

    /**
     *  Retrieve a specified setting from memory as a String with a default.
     *
     *  @param  name  setting name
     */
    public String getSetting(String name, String dfault)
    {
        return  settings.getProperty(name, dfault);
    }

    /**
     *  Store a specified setting in memory as a String.
     *
     *  @param  name    setting name
     *  @param  value   setting value
     */
    public void setSetting(String name, String value)
    {
        String oldValue = settings.getProperty(name);

        // == compares references: this returns early only when both are null or the same String
        // instance. An equal but distinct value is stored again and still passed to
        // firePropertyChange.
        if (oldValue == value)
            return;

        // A null value removes the key, as Properties cannot hold nulls.
        if (value == null)
            settings.remove(name);
        else
            settings.setProperty(name, value);

        propertySupport.firePropertyChange(name, oldValue, value);
    }

    /**
     *  Retrieve a specified setting from memory as a boolean.
     *
     *  @param  name    setting name
     *  @param  dfault  default value of setting
     */
    public boolean getBooleanSetting(String name, boolean dfault)
    {
        // Only true, yes, false and no, in any case, are recognised; "1" yields dfault.
        return  booleanValue(getSetting(name), dfault);
    }

    /**
     *  Store a specified setting in memory as a boolean.
     *
     *  @param  name    setting name
     *  @param  value   setting value
     */
    public void setSetting(String name, boolean value)
    {
        setSetting(name, value ? "true" : "false");
    }

    /**
     *  Retrieve a specified setting from memory as an int.
     *
     *  @param  name    setting name
     *  @param  dfault  default value of setting
     */
    public int getIntegerSetting(String name, int dfault)
    {
        return  integerValue(getSetting(name), dfault);
    }

    /**
     *  Store a specified setting in memory as an int.
     *
     *  @param  name    setting name
     *  @param  value   setting value
     */
    public void setSetting(String name, int value)
    {
        setSetting(name, String.valueOf(value));
    }

    /**
     *  Retrieve a specified setting from memory as a Rectangle.
     *
     *  @param  name    setting name
     *  @param  dfault  default value of setting
     */
    public Rectangle getRectangleSetting(String name, Rectangle dfault)
    {
        return  rectangleValue(getSetting(name), dfault);
    }

    /**
     *  Store a specified setting in memory as a Rectangle.
     *
     *  @param  name    setting name
     *  @param  bounds  setting value
     */
    public void setSetting(String name, Rectangle bounds)
    {
        // Written as "x,y,width,height", e.g. "10,20,300,200", the form rectangleValue() parses. A
        // null bounds throws NullPointerException.
        StringBuffer b = new StringBuffer();

        b.append(bounds.x);
        b.append(",");
        b.append(bounds.y);
        b.append(",");
        b.append(bounds.width);
        b.append(",");
        b.append(bounds.height);
        setSetting(name, b.toString());
    }

    /**
     *  Tells whether a setting is stored.
     *
     *  @param  name  setting name
     */
    public boolean hasSetting(String name)
    {
        return settings.getProperty(name) != null;
    }

    /**
     *  Retrieve a specified setting from memory as a double.
     *
     *  @param  name    setting name
     *  @param  dfault  default value of setting
     */
    public double getDoubleSetting(String name, double dfault)
    {
        String val = getSetting(name);

        try
        {
            return (val == null) ? dfault : Double.parseDouble(val);
        }
        catch (NumberFormatException ex)
        {
            return dfault;
        }
    }

    /**
     *  Store a specified setting in memory as a double.
     *
     *  @param  name    setting name
     *  @param  value   setting value
     */
    public void setSetting(String name, double value)
    {
        setSetting(name, String.valueOf(value));
    }

    /**
     *  Retrieve a specified setting from memory as a Point.
     *
     *  @param  name    setting name
     *  @param  dfault  default value of setting
     */
    public Point getPointSetting(String name, Point dfault)
    {
        int[] v = intValues(getSetting(name), 2);

        return (v == null) ? dfault : new Point(v[0], v[1]);
    }

    /**
     *  Store a specified setting in memory as a Point, written "x,y".
     *
     *  @param  name    setting name
     *  @param  point   setting value
     */
    public void setSetting(String name, Point point)
    {
        setSetting(name, point.x + "," + point.y);
    }

    /**
     *  Retrieve a specified setting from memory as a Dimension.
     *
     *  @param  name    setting name
     *  @param  dfault  default value of setting
     */
    public Dimension getDimensionSetting(String name, Dimension dfault)
    {
        int[] v = intValues(getSetting(name), 2);

        return (v == null) ? dfault : new Dimension(v[0], v[1]);
    }

    /**
     *  Store a specified setting in memory as a Dimension, written "width,height".
     *
     *  @param  name    setting name
     *  @param  size    setting value
     */
    public void setSetting(String name, Dimension size)
    {
        setSetting(name, size.width + "," + size.height);
    }

    /**
     *  Retrieve a specified setting from memory as a Color.
     *
     *  @param  name    setting name
     *  @param  dfault  default value of setting
     */
    public Color getColorSetting(String name, Color dfault)
    {
        return  colorValue(getSetting(name), dfault);
    }

    /**
     *  Store a specified setting in memory as a Color, written "red,green,blue,alpha".
     *
     *  @param  name    setting name
     *  @param  color   setting value
     */
    public void setSetting(String name, Color color)
    {
        setSetting(name, color.getRed() + "," + color.getGreen() + "," + color.getBlue() + "," + color.getAlpha());
    }

    /**
     *  Retrieve a specified setting from memory as a Font.
     *
     *  @param  name    setting name
     *  @param  dfault  default value of setting
     */
    public Font getFontSetting(String name, Font dfault)
    {
        return  fontValue(getSetting(name), dfault);
    }

    /**
     *  Store a specified setting in memory as a Font, written "name,style,size".
     *
     *  @param  name    setting name
     *  @param  font    setting value; null removes the setting
     */
    public void setSetting(String name, Font font)
    {
        setSetting(name, font == null ? null : font.getName() + "," + font.getStyle() + "," + font.getSize());
    }

    /**
     *  Set the tuning parameters that the settings name: each setting
     *  "tuning.<i>param</i>" gives the value of tuning parameter <i>param</i>.
     *
     *  @throws UnknownTuningParamException if a setting names no known parameter
     */
    public void updateTuningParameters() throws UnknownTuningParamException
    {
        TuningParamReader.read(settings, "tuning");
    }

    /**
     *  Returns a Map containing String key/value entries for each setting whose
     *  name begins with the given String.
     *
     *  @param  nameStart  starting string of any settings to be included in the Map
     */
    public Map getSettings(String nameStart)
    {
        // A snapshot: later setting changes do not show in the map. Values are cast to String.
        HashMap map = new HashMap();

        for (Enumeration enm = settings.keys(); enm.hasMoreElements(); )
        {
            String key = (String)enm.nextElement();

            if (key.startsWith(nameStart))
            {
                String value = (String)settings.get(key);

                map.put(key, value);
            }
        }

        return  map;
    }

    /**
     *  Replaces the settings with those of the given Preferences.  Settings
     *  not present in the given Preferences are cleared.
     *  <P>
     *  This method will trigger change events for anyone listening on any
     *  modified setting.
     *
     *  @param  other  a Preferences from which to supply the settings values
     */
    public void setSettings(Preferences other)
    {
        // Properties is a Map, so the other object's store is passed as is.
        setSettings(other.settings);
    }

    /**
     *  Replaces the settings with the String key/value entries of the given
     *  Map.  Settings not present in the Map are cleared.
     *  <P>
     *  This method will trigger change events for anyone listening on any
     *  modified setting.
     *
     *  @param  map  Map of settings
     */
    public void setSettings(Map map)
    {
        // Two passes: existing keys are updated or cleared first, then keys found only in the map
        // are added, each change firing through setSetting. Only the map is locked. Keys and
        // values must be Strings, or the casts throw ClassCastException.
        synchronized (map)
        {
            for (Enumeration enm = settings.keys(); enm.hasMoreElements(); )
            {
                String key = (String)enm.nextElement();
                String oldValue = (String)settings.get(key);
                String newValue = null;

                if (map.containsKey(key))
                    newValue = (String)map.get(key);

                // A key absent from the map, or mapped to null, is cleared.
                if (newValue == null)
                {
                    clearSetting(key);
                }
                else
                if (!newValue.equals(oldValue))
                {
                    setSetting(key, newValue);
                }
            }

            for (Iterator itr = map.keySet().iterator(); itr.hasNext(); )
            {
                String key = (String)itr.next();

                if (!settings.containsKey(key))
                {
                    String value = (String)map.get(key);

                    // A null value for a new key stores nothing, since setSetting returns early
                    // when both values are null.
                    setSetting(key, value);
                }
            }
        }
    }

    /**
     *  Registers a PropertyChangeListener that will be notified every time any
     *  setting changes.  This allows setting changes to be monitored as they
     *  happen.
     *
     *  @param l  the listener
     */
    public void addSettingChangeListener(PropertyChangeListener l)
    {
        propertySupport.addPropertyChangeListener(l);
    }

    /**
     *  Registers a PropertyChangeListener on a given setting so that it will be
     *  notified every time the named setting changes.  This allows a particular
     *  setting change to be monitored as it happens.
     *
     *  @param setting  the name of the setting to be monitored
     *  @param l        the listener
     */
    public void addSettingChangeListener(String setting,
            PropertyChangeListener l)
    {
        propertySupport.addPropertyChangeListener(setting, l);
    }

    /**
     *  Removes the given PropertyChangeListener from the global notification list
     *  for setting changes.
     *
     *  @param l  the listener
     */
    public void removeSettingChangeListener(PropertyChangeListener l)
    {
        propertySupport.removePropertyChangeListener(l);
    }

    /**
     *  Removes the given PropertyChangeListener from a given setting so that it
     *  will no longer be notified when the named setting changes.
     *
     *  @param setting  the name of the setting to be no longer monitored
     *  @param l        the listener
     */
    public void removeSettingChangeListener(String setting,
            PropertyChangeListener l)
    {
        propertySupport.removePropertyChangeListener(setting, l);
    }

    /**
     *  A general purpose utility method for transforming a value into a String.
     *
     *  @param  value   value to be evaluated
     *  @param  dfault  default value
     *
     *  @return a String value for the given value
     */
    public static String stringValue(Object value, String dfault)
    {
        if ( value == null)
            return dfault;

        return String.valueOf(value);
    }

    /**
     *  A general purpose utility method for transforming a value into a boolean.
     *
     *  @param  value   value to be evaluated
     *  @param  dfault  default value
     *
     *  @return a boolean value for the given value
     */
    public static boolean booleanValue(Object value, boolean dfault)
    {
        if ( value == null)
            return dfault;

        String val = String.valueOf(value);

        if ( val.equalsIgnoreCase("true") || val.equalsIgnoreCase("yes") )
            return true;
        else
        if ( val.equalsIgnoreCase("false") || val.equalsIgnoreCase("no") )
            return false;
        else
            return dfault;
    }

    /**
     *  A general purpose utility method for transforming a value into an int.
     *
     *  @param  value   value to be evaluated
     *  @param  dfault  default value
     *
     *  @return an int value for the given value
     */
    public static int integerValue(Object value, int dfault)
    {
        if ( value == null)
            return dfault;

        String val = String.valueOf(value);

        try
        {
            // parseInt allows no surrounding spaces, so " 5" yields dfault, as does an
            // out-of-range value such as "3000000000".
            return Integer.parseInt(val);
        }
        catch (NumberFormatException ex)
        {
        }

        return dfault;
    }

    /**
     *  A general purpose utility method for transforming a value, a Color or a
     *  setting written "red,green,blue[,alpha]", into a Color.
     *
     *  @param  value   value to be evaluated
     *  @param  dfault  default value
     *
     *  @return a Color value for the given value
     */
    public static Color colorValue(Object value, Color dfault)
    {
        if (value instanceof Color)
            return (Color) value;

        int[] v = intValues(value, 4);
        if (v == null)
            v = intValues(value, 3);

        try
        {
            return (v == null) ? dfault : new Color(v[0], v[1], v[2], (v.length > 3) ? v[3] : 255);
        }
        catch (IllegalArgumentException ex)
        {
            return dfault;
        }
    }

    /**
     *  A general purpose utility method for transforming a value, a Font or a
     *  setting written "name,style,size", into a Font.
     *
     *  @param  value   value to be evaluated
     *  @param  dfault  default value
     *
     *  @return a Font value for the given value
     */
    public static Font fontValue(Object value, Font dfault)
    {
        if (value instanceof Font)
            return (Font) value;

        if (value == null)
            return dfault;

        String val = String.valueOf(value);
        int sizeAt = val.lastIndexOf(',');
        int styleAt = (sizeAt > 0) ? val.lastIndexOf(',', sizeAt - 1) : -1;

        if (styleAt <= 0)
            return dfault;

        try
        {
            return new Font(val.substring(0, styleAt),
                            Integer.parseInt(val.substring(styleAt + 1, sizeAt)),
                            Integer.parseInt(val.substring(sizeAt + 1)));
        }
        catch (NumberFormatException ex)
        {
            return dfault;
        }
    }

    /**
     *  Parses a value written as <code>count</code> integers separated by
     *  commas.
     *
     *  @return the integers, or null if the value is not of that form
     */
    private static int[] intValues(Object value, int count)
    {
        if (value == null)
            return null;

        StringTokenizer st = new StringTokenizer(String.valueOf(value), ",");

        if (st.countTokens() != count)
            return null;

        int[] result = new int[count];
        try
        {
            for (int i = 0; i < count; i++)
                result[i] = Integer.parseInt(st.nextToken());
        }
        catch (NumberFormatException ex)
        {
            return null;
        }
        return result;
    }

    /**
     *  A general purpose utility method for transforming a value into a
     *  Rectangle.
     *
     *  @param  value   value to be evaluated
     *  @param  dfault  default value
     *
     *  @return a Rectangle value for the given value
     */
    public static Rectangle rectangleValue(Object value, Rectangle dfault)
    {
        if ( value == null)
            return dfault;

        String val = String.valueOf(value);

        // StringTokenizer skips empty tokens, so "1,,2,3,4" counts as four and gives
        // Rectangle(1,2,3,4). A token with a space, such as " 20", fails to parse and gives
        // dfault.
        StringTokenizer st = new StringTokenizer(val, ",");

        if (st.countTokens() != 4)
            return dfault;

        try
        {
            int x = Integer.parseInt(st.nextToken());
            int y = Integer.parseInt(st.nextToken());
            int w = Integer.parseInt(st.nextToken());
            int h = Integer.parseInt(st.nextToken());

            return new Rectangle(x, y, w, h);
        }
        catch (Exception ex)
        {
            return dfault;
        }
    }
}

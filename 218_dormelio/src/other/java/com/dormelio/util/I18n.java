package com.dormelio.util;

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
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;

/**
 * I18n offers routines for accessing internationalized resources,
 * formatted messages, messages that become invalid as locale is changed, etc.
 *
 * <p>The use signature is:</p>
 *
 * <blockquote><pre>
 *  public class Foobar
 *  {
 *    private static final I18n i18n = I18n.create( new Foobar() );
 *
 *    public void doit()
 *    {
 *      I18nMessage msg = i18n.getMessage( "ErrorMessage" );
 *      System.out.println( msg.getText() );
 *    }
 * }
 * </pre></blockquote>
 *
 */
public class
        I18n
{
  /** Size in bytes used to read blocks during getBytes() */
  protected static final int READ_BLOCK_SIZE = 8192;

  private static final String UI_CLASS_NAME =
          "com.dormelio.gui.I18nUI";
  private static final Constructor UI_CTOR;

  /**
   * The UI subtype is looked up by name only when a display exists. Any failure, such as a missing
   * class or no public (Object) constructor, leaves UI_CTOR null, and create() then falls back to
   * plain I18n.
   */
  static
  {
    Constructor uiCtor = null;

    if ( !GraphicsEnvironment.isHeadless() )
    {
      try
      {
        Class uiClass = Class.forName( UI_CLASS_NAME );

        uiCtor = uiClass.getConstructor( new Class[]{Object.class} );
      }
      catch ( Throwable t )
      {
        uiCtor = null;
        //noinspection ConstantConditions
        if ( UtilDebug.I18N.show() )
        {
          LogSupport.message( I18n.class, "<clinit>",
                              "Error loading " +
                              UI_CLASS_NAME + ": " +
                              Debug.getStackTrace( t ) );
        }
      }
    }

    UI_CTOR = uiCtor;
  }

  /**
   * Creates an I18n instance for the named class. The I18n instance will be
   * of the {@code I18nUI} subtype if GUI support is available.
   * As a special case, if the passed parameter is an instance of
   * {@code java.lang.Class}, it will be used directly.
   */
  public static I18n create( Object obj )
  {
    return create( obj, true );
  }

  /**
   * Creates an I18n instance for the named class. The I18n instance will be
   * of the I18nUI subtype if the uiRequested flag is true and GUI support is
   * available.  As a special case, if the passed parameter is an instance of
   * java.lang.Class, it will be used directly.
   */
  public static I18n create( Object obj, boolean uiRequested )
  {
    // If the UI constructor was found but fails here, the error is rethrown and there is no
    // fallback to plain I18n.
    if ( uiRequested && UI_CTOR != null )
    {
      try
      {
        return (I18n)UI_CTOR.newInstance( new Object[]{obj} );
      }
      catch (Throwable t)
      {
        throw new RuntimeException( "Failed to create " +
                                    UI_CLASS_NAME +
                                    " instance for: " + obj, t );
      }
    }
    else
    {
      return new I18n( obj );
    }
  }


  /**
   * Maps package names to their string resource bundles.
   */
  private static HashMap rsrcMap = new HashMap();

  /**
   * Resource lists are cached so that there is one list per class.
   */
  private static HashMap listMap = new HashMap();

  /**
   * Gets (creating if necessary) a list of resources to be searched for a
   * requested resource given a class name.  If this routine has been
   * previously called for the class name, the previously created list is
   * returned.
   *
   * @param cls the class to build the list for, and per which there can be
   * only one
   */
  private LinkedList getResourceList( Class cls )
  {
    // Lists are cached per class name and shared by every I18n for that class. Per-instance
    // overrides never change them.
    Class scan = cls;
    String cName = scan.getName();

    if ( listMap.containsKey(cName) )
    {
      LinkedList result = (LinkedList) listMap.get(cName);

      if ( UtilDebug.RESOURCE_LOAD.show() )
      {
        LogSupport.message(this, "getResourceList",
                           fullName + ": reusing resources for " + cName + ": " +
                                result.hashCode());
      }

      return result;
    }
    else
    {
      LinkedList rsrcList = new LinkedList();
      LinkedList pkgList = new LinkedList();
      String sName = cName;

      //  Walk up the class hierarchy, saving each class's package name once,
      //  so the nearest package is searched first.

      while ( ! sName.startsWith("java") )
      {
        String pkg;
        int lastDot = sName.lastIndexOf('.');

        if ( lastDot < 0 )
        {
          // A class in the default package searches the "" package.
          pkg = "";
        }
        else
        {
          pkg = sName.substring( 0, lastDot );
        }

        if ( ! pkgList.contains(pkg) )
        {
          pkgList.addLast(pkg);
        }

        scan = scan.getSuperclass();
        sName = scan.getName();
      }

      Iterator i = pkgList.iterator();

      while ( i.hasNext() )
      {
        String pkg = (String) i.next();
        ResourceBundle rsrc = getRsrcFor( pkg, cls );

        if ( rsrc != null )
        {
          if ( UtilDebug.RESOURCE_LOAD.show() )
          {
            LogSupport.message(this, "getResourceList",
                               fullName + ": including package " + pkg);
          }

          rsrcList.addLast(rsrc);
        }
      }

      if ( UtilDebug.RESOURCE_LOAD.show() )
      {
        LogSupport.message(this, "getResourceList",
                           fullName + ": created resources for " + cName + ": " +
                                rsrcList.hashCode());
      }

      listMap.put( cName, rsrcList );

      // An empty list is still cached and only logged. Every later lookup for this class then
      // throws MissingResourceException.
      if ( rsrcList.isEmpty() )
      {
        LogSupport.message( this, "getResourceList",
                            "No resources available for " + cls.getName() );
      }

      return rsrcList;
    }
  }

  private static ResourceBundle getRsrcFor( String pkg, Class cls )
  {
    // A null bundle is cached too, through containsKey, so a package with no bundle is not
    // searched again.
    if ( rsrcMap.containsKey(pkg) )
    {
      return (ResourceBundle)rsrcMap.get(pkg);
    }
    else
    {
      ResourceBundle rsrc = Resource.getResourceFor(pkg, "Strings", cls);
      rsrcMap.put(pkg, rsrc);
      return rsrc;
    }
  }

  private HashMap overrides = new HashMap();
  private LinkedList resources = new LinkedList();
  private String fullName = null;

  protected Class cls = null;


  /**
   * Creates an I18n for the class of the given object, or for the object
   * itself if it is a Class.
   */
  protected I18n( Object obj )
  {
    // Passing a Class lets static code use X.class without an instance.
    if ( obj instanceof Class )
    {
      cls = (Class)obj;
    }
    else
    {
      cls = obj.getClass();
    }

    fullName = cls.getName();
    resources = getResourceList( cls );
  }

  public String toString()
  {
    StringBuffer result = new StringBuffer( 4096 );

    result.append( "# Resources for: " + fullName );

    Iterator i = resources.iterator();

    while ( i.hasNext() )
    {
      // A failure while reading one bundle skips the rest of that bundle without any message. An
      // error on a single key is shown as that key's value.
      try
      {
        ResourceBundle rsrc = (ResourceBundle)i.next();

        result.append( "# " + rsrc.getClass().getName() +
                       " @ " + rsrc.hashCode() +
                       ": " + rsrc.toString() );

        for ( Enumeration keys = rsrc.getKeys(); keys.hasMoreElements(); )
        {
          Object key = null;
          Object val = null;

          try
          {
            key = keys.nextElement();
            val = rsrc.getObject( key.toString() );
          }
          catch ( Throwable t )
          {
            val = t.toString();
          }

          if ( key != null )
          {
            result.append( key.toString() + " = " +
                           escapeNewlines(val.toString()) + "\n" );
          }
        }
      }
      catch (Throwable t) {}
    }

    return ( result.toString() );
  }

  /**
   * This allows String resources to be overriden programmatically. The
   * override even takes effect if the original string wasn't previously
   * defined.
   */
  public void override( String key, String value )
  {
    // Overrides apply only to this instance and win over every bundle. A null value behaves as if
    // there were no override.
    overrides.put( key, value );
  }

  /**
   * Makes sure a given key has a value available for it, either in the
   * resource group or an override.
   */
  public void checkDefined( String key )
  {
    String value = (String)overrides.get( key );

    if ( value != null )
    {
      return;
    }

    // The first bundle holding the key wins, so nearer packages shadow farther ones.
    Iterator i = resources.iterator();

    while ( i.hasNext() )
    {
      try
      {
        ResourceBundle rsrc = (ResourceBundle)i.next();

        rsrc.getString( key );
        return;
      }
      catch ( MissingResourceException ex )
      {
      }
    }

    throw ( new MissingResourceException( "Can't find resource for class " +
                                          fullName + ", key " + key,
                                          fullName, key ) );
  }

  /**
   * Gets a Resource for the path stored under the given key.
   */
  public Resource getResource(PropertiesEnum propKey)
  {
    return getResource( propKey.propName() );
  }

  /**
   * Gets a Resource for the path stored under the given key.
   */
  public Resource getResource(String key)
  {
    String path = getString( key );

    if ( path == null )
    {
      return null;
    }

    return new Resource( cls, path );
  }

  /**
   * Returns a byte array with the contents of the resource file whose path
   * is stored under the given key. An exception indicates an I/O error.
   * <p>
   * This value is always intended to be loaded by key, so this can process
   * and report on some resource file information like the minimum,
   * maximum and average read sizes.
   */
  public byte[] getBytes(String key)
          throws IOException
  {
    String path = getString( key );

    if ( path == null )
    {
      return null;
    }

    // The path resolves against cls, the class this I18n object was created for.
    InputStream stream = cls.getResourceAsStream(path);

    if ( stream == null )
    {
      throw new IllegalArgumentException( "Failed to open resource file " +
                                          path + " for " + key );
    }

    ByteArrayOutputStream os = new ByteArrayOutputStream(READ_BLOCK_SIZE);
    int read = 0;
    byte[] buf = new byte[READ_BLOCK_SIZE];
    // min starts above any possible read size, so the first read replaces it.
    int count = 0, len = 0, min = buf.length + 1, max = -1;

    try
    {
      do
      {
        read = stream.read( buf );
        // A read of 0 bytes just loops again. Only -1 ends the loop.
        if (read > 0)
        {
          os.write(buf, 0, read);
          count++;
          len += read;
          if (read < min) min = read;
          if (read > max) max = read;
        }
      }
      while ( read >= 0 );
    }
    finally
    {
      // The stream is closed even when a read throws.
      stream.close();
    }

    //noinspection ConstantConditions
    if (UtilDebug.RESOURCE_READ.show())
    {
      // The columns are path, total, min, max, reads and the rounded average. For 20000 bytes in 3
      // reads the average is (20000 + 1) / 3 = 6667.
      LogSupport.message(this, "getBytes",
                         path + ":\t" + len + "\t" + min + "\t" + max + "\t" +
                              count + "\t" +
                              (count > 0 ? (len + count / 2) / count : 0));
    }

    os.flush();
    return os.toByteArray();
  }

  /**
   * Gets a string from the resource group.  An undefined key causes a
   * MissingResourceException.
   */
  public String getString( PropertiesEnum propKey )
  {
    return getString( propKey.propName() );
  }

  /**
   * Formats a string from the resource group.  An undefined key causes a
   * MissingResourceException.
   */
  public String getString( PropertiesEnum propKey, Object... params )
  {
    return getString( propKey.propName(), params );
  }

  /**
   * Gets a string from the resource group.  An undefined key causes a
   * MissingResourceException.
   */
  public String getStringLegacy( String key )
  {
    return getString( key );
  }

  /**
   * Formats a string from the resource group.  An undefined key causes a
   * MissingResourceException.
   */
  public String getStringLegacy( String key, Object... params )
  {
    return getString( key, params );
  }

  /**
   * Formats a string from the resource group.  An undefined key causes a
   * MissingResourceException.
   */
  public String getFormattedString( PropertiesEnum propKey, Object[] params )
  {
    return getFormattedString( propKey.propName(), params );
  }

  /**
   * Converts an integer resource value of the form:
   * <ul>
   *   <li>"0xNNN" (hex)</li>
   *   <li>"0XNNN" (hex)</li>
   *   <li>"#NNN"  (hex)</li>
   *   <li>"NNN"   (decimal)</li>
   * </ul>
   * to an integer.
   */
  public int getInt( PropertiesEnum propKey )
  {
    return getInt( propKey.propName() );
  }

  /**
   * Constructs an I18n message object. The message is used by "stringing" it.
   * Once known to be defined, it can also contain stuff like title and icon.
   * An undefined key causes a MissingResourceException.
   */
  public I18nMessage getMessage( PropertiesEnum propKey )
  {
    return getMessage( propKey.propName() );
  }

  /**
   * Constructs an I18n message object. The message is used by "stringing" it.
   * Once known to be defined, it can also contain stuff like title and icon.
   * An undefined key causes a MissingResourceException.
   */
  public I18nMessage getMessage( PropertiesEnum propKey, Object... params )
  {
    return getMessage( propKey.propName(), params );
  }

  /**
   * Constructs an I18n message object. The message is used by "stringing" it.
   * Once known to be defined, it can also contain stuff like title and icon.
   * An undefined key causes a MissingResourceException.
   */
  public I18nMessage getMessageLegacy( String key )
  {
    return getMessage( key );
  }

  /**
   * Constructs an I18n message object. The message is used by "stringing" it.
   * Once known to be defined, it can also contain stuff like title and icon.
   * An undefined key causes a MissingResourceException.
   */
  public I18nMessage getMessageLegacy( String key, Object... params )
  {
    return getMessage( key, params );
  }

  /**
   * Gets the URL of the image whose path is stored under the given key.
   */
  public URL getImageUrl( PropertiesEnum propKey )
  {
    return getImageUrl( propKey.propName() );
  }

  /**
   * <p>Creates a URL object from a String.
   * If the string starts with a '/', we assume a resource name, and load
   * it accordingly.  Otherwise we try to get a good URL using the normal
   * method, falling back to a relative resource.  So this will give either
   * a good working URL or a null.</p>
   */
  public URL getURLforPath( PropertiesEnum propKey )
  {
    return getURLforPath( propKey.propName() );
  }

  /**
   * <p>Creates a URL object from a String.
   * If the string starts with a '/', we assume a resource name, and load
   * it accordingly.  Otherwise we try to get a good URL using the normal
   * method, falling back to a relative resource.  So this will give either
   * a good working URL or a null.</p>
   */
  public URL getURLforPath( String path )
  {
    URL url = null;

    // A leading "/" is a classpath-absolute resource. Anything else is first tried as a full URL,
    // then as a resource relative to the package of cls.
    if ( path.startsWith("/") )
    {
      url = cls.getResource( path );
    }
    else
    {
      try
      {
        url = new URL( path );
      }
      catch ( MalformedURLException mux )
      {

        //  Not a good URL (like a path only).  Let's try maybe a relative
        //  reference (may not be full URL).

        url = cls.getResource( path );
      }
    }

    if (HAS_JAR_URL_BUG)
    {
      url = fixJarURL(url);
    }

    return url;
  }

  /**
   * Gets an image from the resource group.  If the image can't be loaded,
   * a placeholder image is returned.
   */
  public Image getImage( String key )
  {
    String path = getString( key );

    if ( path == null )
    {
      return null;
    }

    return ( loadImage(path, key) );
  }

  /**
   * Gets an image from the resource group.  If the image can't be loaded,
   * a placeholder image is returned.
   */
  public Image getImage( PropertiesEnum propKey )
  {
    return getImage( propKey.propName() );
  }

  /**
   * Gets an ImageIcon from the resource group.
   *
   * @throws UnsupportedOperationException Icon functionality is not
   * supported when UI support is not available
   */
  public ImageIcon getIcon( String key )
  {
    // This class always throws for icons.
    throw new UnsupportedOperationException( "Icon resources not supported: " + key );
  }

  /**
   * Gets an ImageIcon from the resource group.
   *
   * @throws UnsupportedOperationException Icon functionality is not
   * supported when UI support is not available
   */
  public ImageIcon getIcon( PropertiesEnum propKey )
  {
    throw new UnsupportedOperationException( "Icon resources not supported: " + propKey );
  }

  //--- PROTECTED METHODS

  /**
   * The lookup all the rest go through: overrides first, then the resource
   * bundles in order.  An undefined key causes a MissingResourceException.
   */
  protected String getString( String key )
  {
    // Every string lookup and format goes through here, so overrides also affect formatted
    // strings, ints and paths.
    String value = (String) overrides.get(key);

    if ( value != null )
    {
      return value;
    }

    Iterator i = resources.iterator();

    while ( i.hasNext() )
    {
      try
      {
        ResourceBundle rsrc = (ResourceBundle)i.next();
        return rsrc.getString( key );
      }
      catch ( MissingResourceException ex )
      {
      }
    }

    throw ( new MissingResourceException( "Can't find resource for class " +
                                          fullName + ", key " + key,
                                          fullName, key ) );
  }

  protected String getString( String key, Object... params )
  {
    return ( getFormattedString( key, params ) );
  }

  protected int getInt( String key )
  {
    String value = getString( key );

    // "0x1F" gives 31, "#FF" gives 255 and "42" gives 42. Malformed text throws
    // NumberFormatException, and so does a value above 0x7FFFFFFF such as "#FFFFFFFF".
    if ( value.startsWith("0x") || value.startsWith("0X") )
    {
      return ( Integer.parseInt(value.substring(2), 16) );
    }
    else if ( value.startsWith("#") )
    {
      return ( Integer.parseInt(value.substring(1), 16) );
    }
    else
    {
      return ( Integer.parseInt(value) );
    }

  }

  /**
   * Formats a string from the resource group.  An undefined key causes a
   * MissingResourceException.
   */
  protected String getFormattedString( String key, Object[] params )
  {
    // MessageFormat treats single quotes in the resource as quoting, so "it's {0}" needs "it''s
    // {0}".
    return ( MessageFormat.format(getString(key), params) );
  }

  /**
   * Constructs an I18n message object. The message is used by "stringing" it.
   * Once known to be defined, it can also contain stuff like title and icon.
   * An undefined key causes a MissingResourceException.
   */
  protected I18nMessage getMessage( String key )
  {
    // The check runs now, so a missing key fails here rather than when the message text is later
    // used.
    checkDefined( key );
    return ( new I18nMessage(fullName, key) );
  }

  /**
   * Constructs an I18n message object. The message is used by "stringing" it.
   * Once known to be defined, it can also contain stuff like title and icon.
   * An undefined key causes a MissingResourceException.
   */
  protected I18nMessage getMessage( String key, Object... params )
  {
    checkDefined( key );
    String[] sParams = new String[params.length];
    for ( int i = 0; i < sParams.length; i++ )
    {
      // Parameters are stored as strings. A null element throws NullPointerException.
      sParams[i] = params[i].toString();
    }
    return ( new I18nMessage( fullName, key, sParams ) );
  }

  protected Image loadImage( String path, String key )
  {
    Image result = null;
    URL url = getURLforPath( path );

    // A path that cannot be resolved throws, while an image that resolves but fails to load falls
    // back to the placeholder.
    if ( url == null )
    {
      throw new IllegalArgumentException("Image resource " + path +
                                         " not found for " + key);
    }

    try
    {
      result = ImageSupport.loadImage(url);
    }
    catch (Throwable t)
    {
      LogSupport.exception(I18n.class, "loadImage", t, true);
    }

    if ( result == null )
    {
      LogSupport.message( I18n.class, "loadImage",
                          "Failed to load image '" + path +
                          "' for key " + key +
                          ", using default image." );

      // The placeholder is a 13x13 image.
      result = createDummyImage( 13, 13 );
    }

    return result;
  }

  protected static Image createDummyImage( int w, int h )
  {
    // The result is a yellow box with a black border and a red X, drawn 0..w-1 so the edges stay
    // inside the image.
    BufferedImage img = new BufferedImage( w, h, BufferedImage.TYPE_INT_RGB );
    Graphics2D g = null;

    try
    {
      g = img.createGraphics();

      g.setColor( Color.YELLOW );
      g.fillRect( 0, 0, w - 1, h - 1 );
      g.setColor( Color.BLACK );
      g.drawRect( 0, 0, w - 1, h - 1 );
      g.setStroke( new BasicStroke( 1.3F ) );
      g.setColor( Color.RED );
      g.drawLine( 0, 0, w - 1, h - 1 );
      g.drawLine( 0, h - 1, w - 1, 0 );
    }
    finally
    {
      if ( g != null )
        g.dispose();
    }

    return img;
  }

  protected URL getImageUrl( String key )
  {
    String path = getString( key );

    return ( getURLforPath(path) );
  }

  protected static Class getMessageContext( I18nMessage msg )
  {
    if ( msg != null )
    {
      return msg.getContext();
    }

    return null;
  }

  protected static String getMessageName( I18nMessage msg )
  {
    return msg.getMessageName();
  }

  /**
   * This is evaluated once per instance, when the instance is constructed.
   */
  protected final boolean
          HAS_JAR_URL_BUG =
          // Bug fixed in Java 1.5.0_19
          !Platform.checkJavaVersion( "1.5.0_19+" );

  protected URL fixJarURL(URL url)
  {
    if (url == null)
    {
      return url;
    }

    if ( ! HAS_JAR_URL_BUG )
    {
      return url;
    }

    if ( ! "jar".equals( url.getProtocol() ) )
    {
      return url;
    }

    // A jar URL that already has the "!/" separator is left as is.
    if ( url.toString().indexOf("!/") >= 0 )
    {
      return url;
    }

    String path = url.getPath();
    URL result = url;

    try
    {
      URLConnection con = url.openConnection();
      // The connection's permission name is taken as the jar file's path. The URL is then rebuilt
      // as jar:file:/dir/a.jar!/ followed by the path.
      String permitName = con.getPermission().getName();

      if ( permitName == null )
      {
        return url;
      }

      File f = new File( permitName );

      if ( !f.exists() )
      {
        return url;
      }

      result = new URL( "jar:" + f.toURL().toExternalForm() + "!/" + path );
    }
    catch ( Throwable t )
    {
      // Any failure keeps the URL unchanged.
      t.printStackTrace();

      return url;
    }

    //noinspection ConstantConditions
    if (UtilDebug.RESOURCE_URL.show())
    {
      LogSupport.message( I18n.class, "fixJarURL", "Fixing " + url + " => " + result);
    }

    return result;
  }

  /**
   * Converts an input string by escaping embedded newline characters.
   * e.g.  Make sure resource strings are on one line.
   */
  private String escapeNewlines( String s )

  {
    // Capacity is 1.5 times the length because each newline grows to two characters. Delimiters
    // come back as tokens, so "a\r\nb" becomes a\r\nb as literal text.
    StringBuffer result = new StringBuffer( s.length() * 3 / 2 );
    StringTokenizer parser =
            new StringTokenizer( s, "\n\r", true );

    while ( parser.hasMoreTokens() )
    {
      String token = parser.nextToken();

      if ( "\n".equals( token ) )
      {
        result.append( "\\n" );
      }
      else if ( "\r".equals( token ) )
      {
        result.append( "\\r" );
      }
      else
      {
        result.append( token );
      }
    }

    return result.toString();

  }
}

package com.dormelio.vclass.client;

import com.dormelio.util.ExceptionHandler;
import com.dormelio.util.I18n;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.VersionManager;
import com.dormelio.util.WorkerThread;
import com.dormelio.util.log.LogSupport;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Primary conduit from the OS to the VClass application space.
 */
public class Main
  extends WorkerThread
{
  /**
   * Installed when the class loads, before the logging setup in the later static block and before
   * any instance exists.
   */
  static
  {
    Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
  }

  /**
   * Arguments of the form "-XB:key=value" override branding resources. For example,
   * "-XB:title=Acme" sets "VClass.titlePrefix" to "Acme".
   */
  private static final String BRANDING_PREFIX = "-XB:";

  /**
   * Branding switch names to resource keys mapping.
   */
  private static final HashMap brandingArgs = new HashMap();

  /**
   * Environment for branding key overrides
   */
  private I18n branding = I18n.create(this);

  /**
   * Command line arguments.
   */
  private String[] args;

  /**
   * Special configuration options used by special editions.
   */
  private Map editionOptions;

  /**
   * Constructs this product and registers it with the version manager.
   *
   * @param args command line arguments
   */

  public Main(String[] args)
  {
    this(args, null);
  }

  /**
   * Constructs this product and registers it with the version manager.
   *
   * @param args command line arguments
   * @param editionOptions special configuration options used by special editions
   */

  public Main(String[] args, Map editionOptions)
  {
    super("Main");

    this.editionOptions = editionOptions;

    LinkedList arglist = new LinkedList();
    for ( int i = 0; i < args.length; i++ )
    {
      String arg = args[i];
      if ( arg.startsWith(BRANDING_PREFIX) )
      {
        String key = arg.substring(BRANDING_PREFIX.length());
        int eq = key.indexOf('=');
        // An argument with no '=' or with an empty key (eq == 0, as in "-XB:=x") is passed on
        // unchanged. A well-formed key not in brandingArgs is dropped without notice.
        if ( eq > 0 )
        {
          String value = key.substring(eq + 1);
          key = key.substring(0, eq);

          // Set the branding key only if the key is valid.
          if ( brandingArgs.containsKey(key) )
            branding.override((String)brandingArgs.get(key), value);
        }
        else
          arglist.add(arg);
      }
      else
        arglist.add(arg);
    }
    // The remaining arguments keep their original order.
    this.args = (String[])arglist.toArray(new String[0]);
    VersionManager verMgr = VersionManager.getInstance();
    verMgr.registerProduct(this);
  }

  /**
   * Static blocks run in textual order, so the first static block has already run, and
   * brandingArgs is filled before any constructor can read it.
   */
  static
  {
    brandingArgs.put("siteIcon", "VClass.webSiteIcon");
    brandingArgs.put("siteURL", "VClass.webSiteURL");
    brandingArgs.put("siteTip", "VClass.webSiteTip");
    brandingArgs.put("title", "VClass.titlePrefix");
    brandingArgs.put("supportURL", "VClass.supportURL");
    brandingArgs.put("participantHelp", "VClass.participantHelpURL");
    brandingArgs.put("moderatorHelp", "VClass.chairHelpURL");

    // start the logging subsystem as early as possible
    LogSupport.initialize();
  }

  /**
   * Launches the VClass application on the Swing event thread with the processed command line arguments.
   */

  public void run()
  {
    // The worker thread only hands off to the event thread and returns at once. The application
    // itself starts on the event thread.
    SwingRunnerSupport.invokeLater(new Runnable()
    {
      public void run()
      {
        VClass.launch(args, branding, editionOptions);
      }
    });
  }

  /**
   * Pulls out a locale from the args array and returns a new args array with the locale argument and value removed.
   *
   * @param args the full list of command line arguments
   *
   * @return the command line arguments with the -locale pair removed
   */

  protected static String[] checkLocale(String[] args)
  {
    LinkedList arglist = new LinkedList();
    for ( int i = 0; i < args.length; i++ )
    {
      String arg = args[i];
      // "-locale en_US" sets the JVM-wide default to Locale("en", "US", ""), and "-locale fr"
      // gives Locale("fr", "", ""). Tokens after the third are ignored, and both the switch and
      // its value are removed from the returned arguments.
      if ( arg.equals("-locale") )
      {
        String lang = "";
        String country = "";
        String variant = "";
        String value;
        try
        {
          // Advancing i consumes the value. A trailing "-locale" with no value is kept as an
          // ordinary argument.
          value = args[++i];
        }
        catch ( IndexOutOfBoundsException oobx )
        {
          arglist.add(arg);
          continue;
        }
        StringTokenizer parser = new StringTokenizer(value, "_");
        try
        {
          lang = parser.nextToken();
          country = parser.nextToken();
          variant = parser.nextToken();
        }
        catch ( NoSuchElementException nsx )
        {
        }
        if ( lang != null )
          Locale.setDefault(new Locale(lang, country, variant));
      }
      else
        arglist.add(arg);
    }
    return (String[])arglist.toArray(new String[0]);
  }
}

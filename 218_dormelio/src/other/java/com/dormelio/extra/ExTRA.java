package com.dormelio.extra;

import com.dormelio.platform.Platform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.CodeSource;
import java.security.MessageDigest;
import java.security.ProtectionDomain;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * The class to handle extra information and reporting (ExTRA) for Java based products.  This class
 * is used to initialize and control the submission of error reports, including exception traces,
 * to a report server.
 * <p>
 * Before use, the class must be initialized using <code>init()</code>.  The arguments are a context
 * object, used to determine the codebase of the application, the URL of an ExTRA report server and
 * a prefix used for the keys of the stored preferences.
 * <p>
 * After <code>init()</code> all that is necessary is to add reporting calls to the error handling
 * code, i.e., in <code>catch</code> blocks.  E.g.:
 * <pre>
 * ....try {
 * ........
 * ....}
 * ....catch (Exception ex) {
 * ........ExTRA.postException("SomeClass.someMethod", ex);
 * ....}
 * </pre>
 * The above will conditionally post reports when exceptions are thrown in the application code.
 * Reports are ignored if ExTRA has not been initialized, if the exception trace does not contain
 * one of the packages added with addHeirarchy(), or if the same trace has already been reported.
 * <p>
 * The dialog shows a help message, fields for the user's eMail address and a description, and
 * buttons to preview, send or discard the report.  The help message may be replaced by using one
 * of the following calls:
 * <pre>
 * ...ExTRA.setMessageResource("/resource/path/in/your/jar/...html");
 * </pre>
 * or
 * <pre>
 * ...ExTRA.setMessageURL(...someURL...);
 * </pre>
 * or
 * <pre>
 * ...ExTRA.setMessageHtml("&lt;html&gt;&lt;body&gt;Help message html&lt;/body&gt;&lt;/html&gt;");
 * </pre>
 * <p>
 * The first call will load HTML content from the specified resource in the classloader, the second
 * will load the message from a URL, and the final call sets the content to be used directly.  Each
 * call erases any previously set values.
 * <p>
 * The user's eMail address and the client UID are loaded from and saved to the file set with
 * setPropertySaveFile().  If no file is set, nothing is loaded or stored, but an eMail address may
 * still be supplied by the user.
 * <p>
 * Error reports also contain additional data about the running application and system.  User
 * defined information can be included with each error report by using setField().  Values may be
 * <code>null</code>, in which case the field is removed, or may be String, Collection, Map or
 * array types - other types will be converted to a string.  Embedded loops or cycles in the values
 * are not tested for.
 */
public class ExTRA extends JFrame
{
    /**
     * The ExTRA report protocol version number.
     */
    public static final String		 VERSION		= "1.1";

    /**
     * The line in a thread trace that indicates the code was started from the event thread.  Packages
     * found at or after this line are not considered when checking the heirarchy.
     */
    private static final String		 EVENT_LOOP		= "at java.awt.EventDispatchThread.pumpOneEvent";

    /**
     * The default embedded html message resource.
     */
    private static final String		 DFT_MESSAGE		= "/com/dormelio/extra/ExTRA.html";

    /**
     * The indentation to use in the report to allow easier processing.
     */
    private static final String		 INDENT			= "    ";

    /**
     * The default height of the dialog.
     */
    private static final int		 DFT_HEIGHT		= 320;

    /**
     * The default width of the dialog.
     */
    private static final int		 DFT_WIDTH		= 480;
    
    /**
     * The flag to indicate if the current platform is Mac. Used to
     * customize some UI conventions.
     */
    private static final boolean	 IS_MAC			= 
        System.getProperty("os.name", "").startsWith("Mac");
    
    /**
     * The name of the ExTRA settings file.
     */
    public static final String		 EXTRA_SETTINGS		= "ExTRA.properties";

    /**
     * The property file to be read/written for simple properties such as the user's email address
     * and previous UID.
     */
    private static File			 propFile		= null;

    /**
     * The i18n specific strings.
     */
    private static ResourceBundle	 i18n			= null;

    /**
     * The fields that are to be included in the ExTRA report.
     */
    private static TreeMap<String, Object>	 fields		= new TreeMap<String, Object>();

    /**
     * The target collection server.
     */
    private static URL			 target			= null;

    /**
     * The prefix used to select specific property names for preferences.
     */
    private static String		 prefix			= null;

    /**
     * The message file resource to include (should be HTML).
     */
    private static String		 messageRsrc		= DFT_MESSAGE;

    /**
     * The message URL to include (should be HTML).
     */
    private static URL			 messageURL		= null;

    /**
     * The message HTML to include.
     */
    private static String		 messageHtml		= null;

    /**
     * The icon to be used on the window.
     */
    private static ImageIcon		 icon			= null;

    /**
     * The exception history to suppress reports concerning previously encountered problems.  The
     * objects contain MD5's of the stack traces of the exceptions, or the traces themselves.
     */
    private static LinkedList		 history		= new LinkedList();

    /**
     * The actively used dialogs.
     */
    private static LinkedList		 active			= new LinkedList();

    /**
     * The flag to indicate that ExTRA has been ordered to exit the application.
     */
    private static boolean		 exiting		= false;

    /**
     * The exit status to use when exiting the application.
     */
    private static int			 exitStatus		= 0;

    /**
     * The packages of the application used to choose which exceptions are reported.  If no
     * heirarchy packages are provided, or the exceptions do not contain any of these packages in
     * the stack trace, the exception is ignored.
     */
    private static LinkedList<String>	 heirarchies		= new LinkedList<String>();

    /**
     * The package heirarchies to be ignored, such as sub-packages that come from a different
     * source.
     */
    private static LinkedList<String>	 toIgnore		= new LinkedList<String>();

    /**
     * The list of serial numbers of extras sent by this user.
     */
    private static String		 sentList		= null;

    /**
     * The method to call to handle messages (if any).  The method should be public static void
     * handleMessage(Object, String, String) {...}
     */
    private static volatile Method	 msgHandler		= null;

    /**
     * The method to call to handle errors (if any).  The method should be public static void
     * handleError(Object, String, String) {...}
     */
    private static volatile Method	 errHandler		= null;

    /*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-
    |
    |	Following are the fields used to store data while processing the reports.
    |
    *-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*/

    /**
     * The final fields to be used in the error report for this session.
     */
    private TreeMap<String, Object>		 reportFields		= null;

    /**
     * The exception to report on.
     */
    private Throwable		 exception		= null;

    /*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-
    |
    |	Following are the fields used to create the GUI dialog.
    |
    *-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*/

    /**
     * The panel containing and controlling all the action buttons.
     */
    private JPanel		 actionPanel		= new JPanel();

    /**
     * The panel holding the Send and Don't Send buttons.
     */
    private JPanel		 buttonPanel		= new JPanel();

    /**
     * The Send button.
     */
    private JButton		 sendBtn		= new JButton();

    /**
     * The Don't Send button.
     */
    private JButton		 abortBtn		= new JButton();

    /**
     * The button panel layout manager.
     */
    private GridLayout		 buttonLayout		= new GridLayout();

    /**
     * The action panel layout manager.
     */
    private BorderLayout	 actionLayout		= new BorderLayout(6, 0);

    /**
     * The content panel.
     */
    private JPanel		 contentPanel		= new JPanel();

    /**
     * The content panel layout manager.
     */
    private GridBagLayout	 contentLayout		= new GridBagLayout();

    /**
     * The eMail label.
     */
    private JLabel		 emailLabel		= new JLabel();

    /**
     * The description label.
     */
    private JLabel		 descLabel		= new JLabel();

    /**
     * The user's eMail box.
     */
    private JTextField		 email			= new JTextField();

    /**
     * The description box scroll panel.
     */
    private JScrollPane		 descScroller		= new JScrollPane();

    /**
     * The user's description box.
     */
    private JTextArea		 desc			= new JTextArea();

    /**
     * The preview button.
     */
    private JButton		 previewBtn		= new JButton();

    /**
     * The message text to show.
     */
    private JEditorPane		 message		= null;

    /**
     * The scroller for the message edit box.
     */
    private JScrollPane		 messageScroller	= null;

    /**
     * Prepare the ExTRA state to generate bug reports.  Loads the i18n strings, sets the report
     * server and preference prefix and initializes the application fields, such as codebase, start
     * time, client UID, run UID, JVM arguments, locale and look and feel.
     */
    public static void init (Object context, URL sendTo, String pfx)
    {
	// The bundle is named after this package: "com.dormelio.extra.Strings". If loading it
	// throws, target is never set and ExTRA stays uninitialised.
	i18n = ResourceBundle.getBundle (ExTRA.class.getPackage ().getName () + ".Strings");
	target = sendTo;
	prefix = pfx;

	initFields (context);
    }

    /**
     * Set the name of the application.  Sets the "application" field to the application name and
     * the "version" field to version.  Uses setField() to set values.
     */
    public static void setApplication (String appName, String version)
    {
	setField ("application", appName);
	setField ("version", version);
    }

    /**
     * Initialize all application specific fields.
     */
    protected static void initFields (Object context)
    {
	setField ("codebase", getCodebase (context));

	DateFormat fmt = new SimpleDateFormat ("yyyy.MM.dd HH:mm:ss Z");
	setField ("startTime", fmt.format (new Date ()));

	String uid = getUID ();
	// A stored id shorter than 16 characters is replaced. The id is written back only when a new
	// one had to be generated. The uid persists through the property file, while runUID below is
	// fresh on every run.
	if (uid == null || uid.length () < 16) {
	    uid = generateClientID ();
	    if (uid != null)
		setUID (uid);
	}
	setField ("uid", uid);

	String sessionID = generateClientID ();
	setField ("runUID", sessionID);

	RuntimeMXBean rtmxBean = ManagementFactory.getRuntimeMXBean ();
	if (rtmxBean != null) {
	    StringBuilder argInfo = new StringBuilder ();
	    for (Iterator<String> itr = rtmxBean.getInputArguments ().iterator (); itr.hasNext ();) {
		if (argInfo.length () > 0)
		    argInfo.append (" ");
		argInfo.append (itr.next ());
	    }
	    setField ("jvm.args", argInfo.toString ());
	}

	setField ("processors", "" + Runtime.getRuntime ().availableProcessors ());

	Locale locale = Locale.getDefault ();
	// Stored as the code and the English name on two lines, such as "en_US" and "English (United
	// States)".
	setField ("locale", locale.toString () + "\n" + locale.getDisplayName (Locale.US));
	setField ("language", locale.getLanguage () + "\n" + locale.getDisplayLanguage (Locale.US));

	String lafInfo = null;
	// Any failure reading the look and feel just omits that field.
	try {
	    LookAndFeel laf = UIManager.getLookAndFeel ();
	    lafInfo = laf.getName () + " (" + laf.getID () + ") " + laf.getClass ().getName () + "\n" + laf.getDescription ();
	}
	catch (Throwable t) {
	}
	if (lafInfo != null)
	    setField ("lookAndFeel", lafInfo);
    }

    /*
     * Determine the application codebase.  The method priority is as follow:
     * <ol>
     * <li>Try to get it as a JNLP application.
     * <li>Use the code source of the context object, or of ExTRA.class if no context is given.
     * </ol>
     * In the second case the result starts with "ref=" and the reference class, followed by the
     * location on a new line if it is known.
     */
    private static String getCodebase (Object context)
    {
	// JNLP classes are reached by reflection, so this also runs without them. Any failure falls
	// back to the code source.
	try {
	    Class serviceManagerClass = Class.forName ("javax.jnlp.ServiceManager");
	    Method lookupMethod = serviceManagerClass.getMethod ("lookup", String.class);
	    Object basicService = lookupMethod.invoke (null, "javax.jnlp.BasicService");
	    Method get = basicService.getClass ().getMethod ("getCodeBase");
	    Object cbase = get.invoke (basicService);
	    if (cbase != null)
		return "JNLP codebase=" + cbase.toString ();
	}
	catch (Throwable t) {
	}
	if (context == null)
	    context = ExTRA.class;
	Class cls = (context instanceof Class ? (Class) context : context.getClass ());
	ProtectionDomain dom = cls.getProtectionDomain ();
	CodeSource src = (dom == null ? null : dom.getCodeSource ());
	URL loc = (src == null ? null : src.getLocation ());
	return "ref=" + cls.getName () + (loc != null ? "\nlocation=" + loc.toString () : "");
    }

    /*
     * Generate a string containing all of the System properties sanitized to remove user names and
     * paths from values.
     */
    private static String getSanitizedProperties ()
    {
	StringBuilder result = new StringBuilder ();
	Properties props = System.getProperties ();
	ArrayList<String> redactionList = new ArrayList<String> ();

	// # Collect and sanitize things like paths, user names, etc.
	String javaHome = props.getProperty ("java.home");
	if (javaHome != null && IS_MAC) {
	    // on mac the javaHome path usually ends in ...Java/Home, we
	    // want to sanitize any sub-folder under the version directories
	    // because that can sometimes include user names. e.g.,
	    //   /Library/Java/JavaVirtualMachines/JamVM-1.5.4.jdk/Contents/Home
	    // is in the java.home property
	    javaHome = new File( javaHome ).getParent( );
	}
	// Order matters here, because the patterns are applied one after another to the
	// already-redacted text. The whole Java and home paths are listed before the user name, so
	// each path is replaced as one unit. If the name inside it were cut out first, the path would
	// no longer match.
	redactionList.add (javaHome);
	redactionList.add (props.getProperty ("user.home"));

	// The URI form, such as "file:/opt/java/", also covers properties that hold the path as a URL.
	String javaUri = new File (javaHome).toURI ().toString ();
	redactionList.add (javaUri);

	String userName = props.getProperty ("user.name");
	// User names of three characters or fewer are not redacted. For "tester" the list gains
	// "TESTER" and "Tester". The capitalised form is added only when the first character has an
	// upper case form that differs from itself.
	if (userName != null && userName.length () > 3) {
	    redactionList.add (userName);
	    String s = userName.toLowerCase ();
	    if (!redactionList.contains (s))
		redactionList.add (s);
	    s = userName.toUpperCase ();
	    if (!redactionList.contains (s))
		redactionList.add (s);
	    char ch = userName.charAt (0);
	    if (!Character.isUpperCase (ch) && ch != Character.toUpperCase (ch)) {
		s = Character.toUpperCase (ch) + userName.substring (1);
		if (!redactionList.contains (s))
		    redactionList.add (s);
	    }
	}

	// End of Collect and sanitize things like paths, user names, etc.

	TreeSet keys = new TreeSet(props.keySet());
	Iterator itr = keys.iterator();
	while (itr.hasNext()) {
	    Object key = itr.next();
	    if (key == null)
		continue;

	    // A property that fails is logged and skipped, and the remaining properties are still
	    // listed.
	    try {
		String val = props.getProperty (key.toString ());
		if (result.length () > 0)
		    result.append ("\n");
		result.append (key + " = " + sanitizeProperty (val, redactionList));
	    }
	    catch (Throwable t) {
		reportMessage (ExTRA.class, "getSanitizedProperties", "ignoring " + key + ": " + getStackTrace (t));
	    }
	}

	return result.toString ();
    }

    /*
     * Replace any instance of the supplied redaction strings in s.
     */
    private static String sanitizeProperty (String s, ArrayList<String> redactionList)
    {
	if (s == null)
	    return null;

	Iterator<String> itr = redactionList.iterator ();
	while (itr.hasNext ()) {
	    String pattern = itr.next ();
	    if (pattern == null)
		continue;
	    s = sanitizeProperty (s, pattern);
	}
	return s;
    }

    /*
     * Replace instances of pattern in s if the pattern is delimited.  The sanitization replaces the
     * string with "@@@@@".
     */
    private static String sanitizeProperty (String s, String pattern)
    {
	// Returns s with each qualifying occurrence of pattern replaced by "@@@@@". Text between
	// matches is copied unchanged.
	StringBuilder result = new StringBuilder (s.length ());

	int pos = 0;
	while (pos < s.length ()) {
	    int next = s.indexOf (pattern, pos);
	    if (next < 0)
		next = s.length ();

	    // pattern.length() > 8 is considered sufficiently unique to not require testing, smaller strings
	    // must check for valid delimiters to be replaced.
	    result.append (s.substring (pos, next));
	    pos = next;
	    if (next < s.length ()) {
		// Patterns longer than 8 characters are replaced wherever they occur. Shorter ones are
		// replaced only when neither neighbouring character is a letter or digit. With the pattern
		// "tester", "/home/tester/x" becomes "/home/@@@@@/x", while "protesters" is kept as is.
		if (pattern.length () <= 8 && ((next != 0 && Character.isLetterOrDigit (s.charAt (next - 1))) || (next + pattern.length () < s
			.length () && Character.isLetterOrDigit (s.charAt (next + pattern.length ())))))
		{
		    // When a match is part of a longer word, the scan advances one character at a time.
		    // This lets a delimited match that starts inside the skipped one still be found.
		    result.append (s.charAt (next));
		    ++pos;
		}
		else {
		    result.append ("@@@@@");
		    pos += pattern.length ();
		}
	    }
	}

	return result.toString ();
    }

    /**
     * Determine if ExTRA has been initialized.
     */
    public static boolean isInitialized ()
    {
	return target != null;
    }

    /**
     * Set the name of a resource that will be opened from the classloader that loaded this class.
     * This must be a file loadable via JEditorPane(URL), which means it must be loadable by the
     * HTML kit.
     */
    public static void setMessageResource (String resource)
    {
	// Each setter clears the other two sources, so jbInit() shows exactly the one set last.
	messageRsrc = resource;
	messageURL = null;
	messageHtml = null;
    }

    /**
     * Set an URL for the HTML to be loaded from.
     */
    public static void setMessageURL (URL url)
    {
	messageURL = url;
	messageRsrc = null;
	messageHtml = null;
    }

    /**
     * Set the literal HTML to be displayed.
     */
    public static void setMessageHtml (String html)
    {
	messageHtml = html;
	messageURL = null;
	messageRsrc = null;
    }

    /**
     * Set the icon image to be used on the ExTRA dialog.  Must be set before the dialog is
     * displayed to take effect.
     */
    public static void setIcon (ImageIcon dlgIcon)
    {
	icon = dlgIcon;
    }

    /**
     * Get the icon image to be used on the ExTRA dialog.  Will be <code>null</code> unless
     * setIcon() has been used to set the icon.
     */
    public static ImageIcon getIcon ()
    {
	return icon;
    }

    /**
     * Add a heirarchy package to the list of valid reportable exceptions.  If the exception stack
     * trace contains one of these entries within the displayed trace prior to terminating on the
     * event queue, the report will be processed.
     */
    public static void addHeirarchy (String pkg)
    {
	heirarchies.add (pkg);
    }

    /**
     * Remove a package from the list of valid reportable exceptions.  Note the first matching entry
     * will be removed.
     */
    public static void removeHeirarchy (String pkg)
    {
	// LinkedList.remove removes only the first equal entry, so a package added twice must be
	// removed twice.
	heirarchies.remove (pkg);
    }

    /**
     * Add a package heirarchy to be ignored when searching the trace for a reported heirarchy.
     * This may be used to ignore entries for packages that start with the name of a heirarchy
     * package but do not belong to the primary application.
     */
    public static void addIgnored (String pkg)
    {
	toIgnore.add (pkg);
    }

    /**
     * Remove a package from the list of ignored heirarchies.  Note the first matching entry will be
     * removed.
     */
    public static void removeIgnored (String pkg)
    {
	toIgnore.remove (pkg);
    }

    /**
     * Conditionally report the exception provided.
     */
    public static void postException (Throwable t)
    {
	postException (null, t, null, null);
    }

    /**
     * Conditionally report the exception and source provided.  Typically a method within a class
     * will generate the exception. E.g.,
     * <code>postException("NotificationProcessor.run", t);</code>.
     */
    public static void postException (String src, Throwable t)
    {
	postException (src, t, null, null);
    }

    /**
     * Conditionally report the exception, source, and message provided.  Typically a method within
     * a class will generate the exception. E.g.,
     * <code>postException("NotificationProcessor.run", t, "Processing failure");</code>.
     */
    public static void postException (String src, Throwable t, String msg)
    {
	postException (src, t, msg, null);
    }

    /**
     * Conditionally report the exception, source, and message provided along with the provided
     * extra fields.  Extra fields do not override fields already present, and entries with null
     * values are skipped.
     * <p>
     * Typically a method within a class will generate the exception. E.g.,
     * <code>postException("NotificationProcessor.run", t, "Processing failure", null);</code>.
     */
    public static void postException (String src, Throwable t, String msg, Map<String, Object> extraFields)
    {
	// The checks run in this order. Because the history check records the trace, a report that the
	// exiting check then suppresses is still remembered.
	if (target == null)
	    return;

	if (!checkHeirarchy (t))
	    return;

	if (!checkHistory (t))
	    return;

	if (exiting)
	    return;

	// This is a copy, so the source, message and extra fields stay in this report and never reach
	// the shared fields.
	TreeMap<String, Object> reportFields = new TreeMap<String, Object> (fields);
	if (src != null)
	    reportFields.put ("source", src);
	if (msg != null)
	    reportFields.put ("message", msg);

	if (extraFields != null)
	    mergeFields (reportFields, extraFields);

	ExTRA extra = new ExTRA (reportFields, t);
	if (target == null) {
	    extra.dispose ();
	    return;
	}
	// The dialog is centred on the default screen: on a 1920x1080 screen the 480x320 dialog is
	// placed at 720,380.
	Dimension screen = Toolkit.getDefaultToolkit ().getScreenSize ();
	extra.setBounds ((screen.width - DFT_WIDTH) / 2, (screen.height - DFT_HEIGHT) / 2, DFT_WIDTH, DFT_HEIGHT);
	activate (extra);
    }

    /**
     * Set a user defined field.  A <code>null</code> value removes the field.  Map, collection and
     * array values are written as nested elements, other values as text.
     */
    public static void setField (String name, Object value)
    {
	// Removing rather than storing null keeps iterator() free of null-valued names.
	if (value == null)
	    fields.remove (name);
	else
	    fields.put (name, value);
    }

    /**
     * Obtain the field value for the supplied name.  May be an object - the string value will be
     * used in the generated report.  Returns <code>null</code> if the value is not defined.
     */
    public static Object getField (String name)
    {
	return fields.get (name);
    }

    /**
     * Merge two collections of fields handling any errors.
     */
    private static void mergeFields (Map<String, Object> flds, Map<String, Object> adds)
    {
	Iterator<String> it = adds.keySet().iterator ();
	while (it.hasNext ()) {
	    String key = it.next ();
	    try {
		if (key == null)
		    continue;
		// Fields already present win over extra ones. Null keys and null values are skipped, and a
		// failure on one key is logged without stopping the rest.
		if (flds.containsKey (key))
		    continue;

		Object value = adds.get (key);
		if (value != null)
		    flds.put (key, value);
	    }
	    catch (Throwable t) {
		reportError (ExTRA.class, "mergeFields", "Caught exception processing " + key + ": " + getStackTrace (t));
	    }
	}
    }

    /**
     * Obtain an iterator over the list of names for all our user defined fields.  Note any fields
     * with a null value will not appear in the field names.
     */
    public static Iterator<String> iterator ()
    {
	// This is the live key set of a TreeMap, so names come in sorted order.
	return fields.keySet ().iterator ();
    }

    /**
     * Exit with the status provided.  If no ExTRA dialogs are active the application exits at
     * once; otherwise all other visible frames are hidden and the application exits when the last
     * active dialog is closed.
     */
    public static void exit (int status)
    {
	// Exits at once when no dialog is open. Otherwise only the first call counts: its status is
	// kept, the other visible frames are hidden, and deactivate() exits when the last dialog
	// closes.
	LinkedList closeList = new LinkedList ();
	synchronized (active) {
	    if (exiting)
		return;

	    if (active.isEmpty ())
		System.exit (status);

	    exiting = true;
	    exitStatus = status;

	    try {
		// getFrames is looked up reflectively. If that fails, the frames stay visible, but the
		// exit still waits for the open dialogs.
		Method getFrames = Frame.class.getMethod ("getFrames");
		Frame[] frames = (Frame[]) (Frame[]) getFrames.invoke (null);
		for (int i = 0; i < frames.length; ++i) {
		    if (active.contains (frames[i]))
			continue;
		    if (!frames[i].isVisible ())
			continue;
		    closeList.add (frames[i]);
		}
	    }
	    catch (Exception ex) {
		// Ignore exceptions - the frames are just not closed.
	    }
	}

	// Do it outside the sync lock so as not to get dead-locked with the call to deactivate().
	Iterator i = closeList.iterator ();
	while (i.hasNext ()) {
	    Frame f = (Frame) i.next ();
	    f.setVisible (false);
	}
    }

    /**
     * Mark the dialog as active and show it.
     */
    private static void activate (ExTRA dlg)
    {
	synchronized (active) {
	    // The dialog joins the active list and is shown under the same lock that exit() checks.
	    // This way a concurrent exit() sees it as open.
	    active.add (dlg);
	    dlg.setVisible (true);
	}
    }

    /**
     * Remove active status for this dialog.
     */
    private static void deactivate (ExTRA dlg)
    {
	synchronized (active) {
	    active.remove (dlg);
	    dlg.setVisible (false);

	    // This completes a deferred exit(): closing the last dialog ends the application with the
	    // saved status.
	    if (exiting && active.isEmpty ())
		System.exit (exitStatus);
	}
    }

    /**
     * Check the stack trace history of this request to determine if we've already seen this one
     * and should ignore it.  Returns true for new exceptions, false for repeats.
     */
    private static boolean checkHistory (Throwable t)
    {
	// The signature is the MD5 of the printed trace, held as a BigInteger. When hashing fails, the
	// trace text itself is used. Exceptions with identical printed traces therefore count as the
	// same problem.
	PrintWriter printer = null;
	Object sig = null;
	try {
	    // First try computing an MD5 of the stack trace.
	    ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
	    printer = new PrintWriter (bytes);
	    MessageDigest md = MessageDigest.getInstance ("md5");
	    t.printStackTrace (printer);
	    printer.close ();
	    byte[] digest = md.digest (bytes.toByteArray ());
	    sig = new BigInteger (digest);
	}
	catch (Exception ex) {
	}

	if (sig == null) {
	    try {
		// If that doesn't work, try just using the full string as the signature.
		StringWriter writer = new StringWriter ();
		printer = new PrintWriter (writer);
		t.printStackTrace (printer);
		printer.close ();
		sig = writer.toString ();
	    }
	    catch (Exception ex) {
		// If even this fails, don't report the exception.
		return false;
	    }
	}

	// Now check if we've already seen it.
	Iterator i = history.iterator ();
	while (i.hasNext ()) {
	    if (sig.equals (i.next ()))
		return false;
	}

	// Each new signature stays in history for the life of the process. A trace is offered once,
	// even if its dialog is later discarded.
	history.add (sig);
	return true;
    }

    /**
     * Test for the existence of a class heirarchy for any of the package names in the exception
     * stack trace.  Allow processing only if the heirarchy has been identified.
     */
    private static boolean checkHeirarchy (Throwable t)
    {
	// Causes are checked first, recursing down the chain. If any cause's own trace qualifies, the
	// whole exception is reportable. The chained != t test stops an exception that is its own
	// cause.
	Throwable chained = t.getCause ();
	if (chained != null && chained != t) {
	    if (checkHeirarchy (chained))
		return true;
	}

	// Convert the exception trace to text so we can be independent of Throwable, etc.
	String trace;
	try {
	    StringWriter writer = new StringWriter ();
	    PrintWriter printer = new PrintWriter (writer);
	    t.printStackTrace (printer);
	    printer.close ();
	    trace = writer.toString ();
	}
	catch (Exception ex) {
	    // If even this fails, don't report the exception.
	    return false;
	}

	// Now test for any package name in the trace.  Note if the trace looks sick, assume it is safe to display.
	int linePos = trace.indexOf ('\n');
	if (linePos < 0)
	    return true;

	if (trace.indexOf (" at ", linePos) < 0 && trace.indexOf ("\tat ", linePos) < 0)
	    return true;

	// Only text before the event pump frame, or before the first "Caused by:" section, counts.
	// When neither is present the limit is one past the end, so any match counts.
	int cutOff = trace.indexOf (EVENT_LOOP);
	if (cutOff < 0)
	    cutOff = trace.length () + 1;

	int causedBy = trace.indexOf ("\nCaused by:");
	if (causedBy > 0 && causedBy < cutOff)
	    cutOff = causedBy;

	// Packages are matched as plain substrings of the whole trace text, including the exception
	// message line. With no registered packages, a normal trace is never reported.
	for (String heir : heirarchies) {
	    int pos = findPackage (trace, heir);
	    if (pos >= 0 && pos < cutOff)
		return true;
	}

	return false;
    }

    /**
     * Find the package in the trace, skipping occurrences that start an ignored heirarchy.
     */
    private static int findPackage (String trace, String heir)
    {
	// An occurrence that begins one of the ignored prefixes is skipped, and the search resumes
	// after that prefix. With the package "com.app" and the ignored prefix "com.app.lib",
	// "com.app.lib.X" is skipped but "com.app.ui.Y" is found.
	int pos = trace.indexOf (heir);
	search:
	while (pos >= 0) {
	    for (String ign : toIgnore) {
		if (trace.substring (pos).startsWith (ign)) {
		    pos = trace.indexOf (heir, pos + ign.length ());
		    continue search;
		}
	    }
	    return pos;
	}
	return -1;
    }

    /**
     * Generate an identifier for a client.  The id is generated from a random UUID type 4.
     */
    private static String generateClientID ()
    {
	UUID uuid = UUID.randomUUID ();
	StringBuilder s = new StringBuilder (32);
	// Long.toHexString drops leading zeros, so each half is padded to 16 digits, giving a fixed 32
	// character id. If the high half prints as 14 digits, two zeros go in front. The second loop
	// pads the low half at index 16.
	s.append (Long.toHexString (uuid.getMostSignificantBits ()));
	while (s.length () < 16)
	    s.insert (0, '0');
	s.append (Long.toHexString (uuid.getLeastSignificantBits ()));
	while (s.length () < 32)
	    s.insert (16, '0');
	return s.toString ();
    }

    /**
     * Set a message handler to be used when a message is to be reported.  A <code>null</code> value
     * will remove the method and cause the default handler on System.err to be used.
     */
    public static void setMessageHandler (Method handler)
    {
	msgHandler = handler;
    }

    /**
     * Set an error handler to be used when an error is to be reported.  A <code>null</code> value
     * will remove the method and cause System.err to be used.
     */
    public static void setErrorHandler (Method handler)
    {
	errHandler = handler;
    }

    /**
     * Report a standard message using the handler if available.
     */
    static void reportMessage (Object source, String method, String message)
    {
	// The volatile handler is read once, so a concurrent setMessageHandler(null) cannot clear it
	// between the test and the call. The handler is invoked as a static method with (source,
	// method, message). If it throws, its trace is printed and the message falls back to
	// System.err.
	Method handler = msgHandler;
	if (handler != null) {
	    try {
		handler.invoke (null, source, method, message);
		return;
	    }
	    catch (Throwable t) {
		t.printStackTrace ();
	    }
	}

	String attrib = prepareAttribution (source, method);
	if (attrib == null)
	    System.err.println (message);
	else
	    System.err.println (attrib + ": " + message);
    }

    /**
     * Report an error using the handler if available.
     */
    static void reportError (Object source, String method, String message)
    {
	// Same pattern as reportMessage: one read of the volatile handler, and a fallback to
	// System.err if the handler throws.
	Method handler = errHandler;
	if (handler != null) {
	    try {
		handler.invoke (null, source, method, message);
		return;
	    }
	    catch (Throwable t) {
		t.printStackTrace ();
	    }
	}

	String attrib = prepareAttribution (source, method);
	if (attrib == null)
	    System.err.println (message);
	else
	    System.err.println (attrib + ": " + message);
    }

    /**
     * Determine the stack trace and report it.
     */
    static void reportException (Object source, String method, Throwable t)
    {
	reportError (source, method, getStackTrace (t));
    }

    /**
     * Report the standard message that includes an exception stack trace.
     */
    static void reportException (Object source, String method, Throwable t, String message)
    {
	if (message != null && message.length () > 0)
	    reportError (source, method, message + "\n" + getStackTrace (t));
	else
	    reportError (source, method, getStackTrace (t));
    }

    /**
     * Prepare the attribution text for a message or error, i.e., Class.method as follows:
     * <ul>
     * <li><code>null</code> source and <code>null</code> method = <code>null</code>
     * <li><code>String</code> source = the string itself
     * <li><code>Class</code> source = the class name without its package
     * <li>other source = the class name of the object without its package
     * <li>a non-empty method is appended as ".method", or "method" without a source
     * </ul>
     */
    private static String prepareAttribution (Object source, String method)
    {
	if (source == null && (method == null || method.length () == 0))
	    return null;

	// A com.app.Worker instance with the method "run" gives "Worker.run". A null source with "run"
	// gives just "run".
	StringBuilder attribution = new StringBuilder ();
	if (source != null) {
	    if (source instanceof String)
		attribution.append ((String) source);
	    else
		if (source instanceof Class)
		    attribution.append (getClassName ((Class) source));
		else
		    attribution.append (getClassName (source.getClass ()));
	}

	if (method != null && method.length () > 0) {
	    if (attribution.length () > 0)
		attribution.append (".");
	    attribution.append (method);
	}

	if (attribution.length () == 0)
	    return null;
	return attribution.toString ();
    }

    /**
     * Remove the package name from the supplied class reference.
     */
    private static String getClassName (Class cls)
    {
	String name = cls.getName ();
	int pos = name.lastIndexOf ('.');
	if (pos >= 0)
	    return name.substring (pos + 1);
	return name;
    }

    /**
     * Return a string representing the stack trace of the throwable argument.  The trace starts
     * with "Exception Trace - ", and the trace of each cause follows, starting with
     * "Target Exception Trace - ".
     */
    static String getStackTrace (Throwable t)
    {
	// The output starts with "Exception Trace - " and the printed trace, then a "Target Exception
	// Trace - " block for each cause. If printing reports a failure, only that failure text is
	// returned and the partial trace is dropped.
	StringWriter writer = null;
	PrintWriter printer = null;
	try {
	    writer = new StringWriter (2048); // Start out with a 2K buffer.
	    printer = new PrintWriter (writer);
	    String err = getStackTrace (t, printer);
	    if (err != null) {
		try {
		    printer.flush ();
		}
		catch (Throwable t3) {
		    // Ignored, the error text is returned anyway.
		}
		try {
		    writer.flush ();
		    return err;
		}
		catch (Throwable t2) {
		    // Ignored, the error text is returned anyway.
		    return err;
		}
	    }
	    printer.flush ();
	    return writer.toString ();
	}
	catch (OutOfMemoryError oome) {
	    if (t instanceof OutOfMemoryError)
		return "Out-of-memory";
	    return "Out-of-memory: processing " + t;
	}
	catch (Throwable failure) {
	    return "Exception (" + failure + ") encountered while processing: " + t;
	}
    }

    /**
     * Print the stack trace information into the PrintWriter provided.  Returns <code>null</code>
     * on success, otherwise a text describing the failure.
     */
    private static String getStackTrace (Throwable t, PrintWriter print)
    {
	try {
	    print.print ("Exception Trace - ");
	    try {
		t.printStackTrace (print);
	    }
	    catch (Throwable failure) {
		print.println ("Exception (" + failure + ") encountered while tracing " + t);
	    }

	    // Each cause in the chain is printed again as a separate block, in addition to any "Caused
	    // by:" sections that printStackTrace writes.
	    Throwable wrapped = t.getCause ();
	    while (wrapped != null) {
		print.print ("Target Exception Trace - ");
		try {
		    wrapped.printStackTrace (print);
		}
		catch (Throwable failure) {
		    print.println ("Exception (" + failure + ") encountered tracing wrapped exception " + wrapped);
		}
		wrapped = wrapped.getCause ();
	    }
	    return null;
	}
	catch (OutOfMemoryError oome) {
	    if (t instanceof OutOfMemoryError)
		return "Out-of-memory(PrintWriter)";
	    return "Out-of-memory: printing " + t;
	}
	catch (Throwable failure) {
	    return "Exception (" + failure + ") encountered while printing: " + t;
	}
    }

    /**
     * Store memory data to a map of information.
     */
    private static void storeMemoryData (Map<String, Object> fld)
    {
	MemoryMXBean mmxBean = ManagementFactory.getMemoryMXBean ();
	if (mmxBean != null) {
	    fld.put ("memoryMX.heap", "" + mmxBean.getHeapMemoryUsage ());
	    fld.put ("memoryMX.non-heap", "" + mmxBean.getNonHeapMemoryUsage ());
	}

	List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans ();
	if (pools != null && pools.size () > 0) {
	    StringBuilder poolInfo = new StringBuilder ();
	    for (Iterator<MemoryPoolMXBean> poolItr = pools.iterator (); poolItr.hasNext ();) {
		MemoryPoolMXBean mpmxBean = poolItr.next ();
		if (mpmxBean == null || !mpmxBean.isValid ())
		    continue;
		if (poolInfo.length () > 0)
		    poolInfo.append ("\n");
		poolInfo.append (mpmxBean.getName () + " " + mpmxBean.getType () + ": " + mpmxBean.getUsage ());
	    }
	    if (poolInfo.length () > 0)
		fld.put ("memoryMX.pools", poolInfo.toString ());
	}
    }

    /**
     * Store thread data to the supplied map of information.
     */
    private static void storeThreadData (Map<String, Object> fld)
    {
	ThreadMXBean tBean = ManagementFactory.getThreadMXBean ();
	if (tBean == null)
	    return;

	StringBuilder tData = new StringBuilder ();
	tData.append (tBean.getThreadCount () + " running, " + tBean.getPeakThreadCount () + " peak, "
		+ tBean.getTotalStartedThreadCount () + " started\n");
	// A depth of 1 fetches only the top frame of each thread, which is all that is reported. A
	// line looks like "12 'main' state=RUNNABLE -- at ..." with an optional lock part.
	for (ThreadInfo ti : tBean.getThreadInfo (tBean.getAllThreadIds (), 1)) {
	    if (ti == null)
		continue;
	    String lockInfo = "";
	    if (ti.getLockName () != null) {
		// A negative owner id means no thread owns the lock, so the owner part is left out.
		lockInfo = " [lock=" + ti.getLockName ()
			+ (ti.getLockOwnerId () < 0 ? "" : " vs=" + ti.getLockOwnerId () + " " + ti.getLockOwnerName ()) + "]";
	    }
	    String frameInfo = "";
	    StackTraceElement[] frame = ti.getStackTrace ();
	    if (frame != null && frame.length > 0 && frame[0] != null) {
		frameInfo = " -- at " + frame[0];
	    }
	    tData.append (ti.getThreadId () + " '" + ti.getThreadName () + "' state=" + ti.getThreadState () + lockInfo + frameInfo + "\n");
	}
	fld.put ("threadInfo", tData.toString ());
    }

    /**
     * Store display data to the supplied map of information.
     */
    private static void storeDisplayData (Map<String, Object> fld)
    {
	GraphicsEnvironment gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment ();
	GraphicsDevice[] gDev = gEnv.getScreenDevices ();
	if (gDev == null || gDev.length < 1)
	    return;

	GraphicsDevice dftDev = gEnv.getDefaultScreenDevice ();
	StringBuilder dispInfo = new StringBuilder ();
	for (int idx = 0; idx < gDev.length; ++idx) {
	    try {
		DisplayMode mode = gDev[idx].getDisplayMode ();
		Rectangle bnds = gDev[idx].getDefaultConfiguration ().getBounds ();
		if (dispInfo.length () > 0)
		    dispInfo.append ("\n");
		dispInfo.append (idx + ": " + gDev[idx].getIDstring () + " " + mode.getWidth () + "x" + mode.getHeight () + "x"
			+ mode.getBitDepth () + " @ " + mode.getRefreshRate () + " pos=" + bnds.x + "," + bnds.y);
		if (gDev[idx] == dftDev)
		    dispInfo.append (" (Default)");
	    }
	    catch (Throwable t) {
		// Skip displays that cannot be queried.
	    }
	}

	fld.put ("displays", dispInfo.toString ().trim ());
    }

    /**
     * Store system data to the supplied map of information.
     */
    private static void storeSystemData (Map<String, Object> fld)
    {
	OperatingSystemMXBean osmxBean = ManagementFactory.getOperatingSystemMXBean ();
	if (osmxBean != null) {

	    // The methods are looked up by name since they may not exist in every Java version.
	    try {
		Method m = osmxBean.getClass ().getMethod ("getSystemLoadAverage");
		Object val = m.invoke (osmxBean);
		if (val != null)
		    fld.put ("load", val.toString ());
	    }
	    catch (Throwable ignored) {
	    }

	    Class osmxClass = null;
	    try {
		// May not exist, use the name to avoid static binding done by the compiler.
		osmxClass = Class.forName ("com.sun.management.OperatingSystemMXBean");
	    }
	    catch (Throwable ignored) {
	    }

	    if (osmxClass != null) {
		try {
		    Method m = osmxClass.getMethod ("getTotalPhysicalMemorySize");
		    long totalMem = ((Long) m.invoke (osmxBean)).longValue ();
		    m = osmxClass.getMethod ("getFreePhysicalMemorySize");
		    long freeMem = ((Long) m.invoke (osmxBean)).longValue ();
		    // Memory and swap are recorded only when both values are positive. A total of 8000
		    // with 3000 free gives "5000/8000 free=3000".
		    if (totalMem > 0 && freeMem > 0)
			fld.put ("osMemory", (totalMem - freeMem) + "/" + totalMem + " free=" + freeMem);
		}
		catch (Throwable ignored) {
		}

		try {
		    Method m = osmxClass.getMethod ("getTotalSwapSpaceSize");
		    long totalSwap = ((Long) m.invoke (osmxBean)).longValue ();
		    m = osmxClass.getMethod ("getFreeSwapSpaceSize");
		    long freeSwap = ((Long) m.invoke (osmxBean)).longValue ();
		    if (totalSwap > 0 && freeSwap > 0)
			fld.put ("swap", (totalSwap - freeSwap) + "/" + totalSwap + " free=" + freeSwap);
		}
		catch (Throwable ignored) {
		}

		try {
		    Method m = osmxClass.getMethod ("getProcessCpuTime");
		    long cpu = ((Long) m.invoke (osmxBean)).longValue ();
		    // The process CPU time is recorded only when positive.
		    if (cpu > 0)
			fld.put ("processCPU", "" + cpu);
		}
		catch (Throwable ignored) {
		}
	    }
	}
    }

    /**
     * Store disk data to the supplied map of information.  Java 1.6+ code uses standard API,
     * Pre-1.6 supported versions have no disk information.
     */
    private static void storeDiskData (Map<String, Object> fld)
    {
	if (!Platform.checkJavaVersion ("1.6+"))
	    return;

	File[] roots = File.listRoots ();
	Class[] emptySig = new Class[]{};
	Method totalSpace = null;
	Method freeSpace = null;
	Method usableSpace = null;

	try {
	    totalSpace = File.class.getMethod ("getTotalSpace", emptySig);
	    freeSpace = File.class.getMethod ("getFreeSpace", emptySig);
	    usableSpace = File.class.getMethod ("getUsableSpace", emptySig);

            StringBuffer buf = new StringBuffer ();
            
            for (File file : roots) {
        	long total = (Long) totalSpace.invoke (file, (Object[]) emptySig);

        	// Roots that report zero total space are left out. Any reflection failure drops the
        	// whole disk field. Sizes are in bytes.
        	if (total == 0)
        	    continue;

                long free = (Long) freeSpace.invoke (file, (Object[]) emptySig);
        	long usable = (Long) usableSpace.invoke (file, (Object[]) emptySig);

                buf.append (file);
        	buf.append (", Total:  " + total);
        	buf.append (", Free:   " + free);
        	buf.append (", Usable: " + usable);
        	buf.append ("\n");
            }

            fld.put ("disk", buf.toString ());
	}
	catch (Exception ignored) {
	}
    }

    /**
     * Create the dialog to be submitted.
     */
    private ExTRA (TreeMap<String, Object> fld, Throwable t)
    {
	super (i18n.getString ("ExTRA.title"));

	Runtime.getRuntime ();
	DateFormat fmt = new SimpleDateFormat ("yyyy.MM.dd HH:mm:ss Z");

	reportFields = fld;
	exception = t;

	// The exception field lists the class names of the whole chain, outermost first, one per line.
	StringBuilder exInfo = new StringBuilder ();
	for (Throwable cur = t; cur != null; cur = cur.getCause ()) {
	    if (exInfo.length () > 0)
		exInfo.append ("\n");
	    exInfo.append (cur.getClass ().getName ());
	}
	fld.put ("exception", exInfo.toString ());

	storeMemoryData (fld);
	storeThreadData (fld);
	storeSystemData (fld);
	storeDisplayData (fld);
	storeDiskData (fld);

	fld.put ("properties", getSanitizedProperties ());
	// sentList stays null until a report has been sent. Null values are skipped when the report is
	// written.
	fld.put ("previousExtras", sentList);
	fld.put ("thread", Thread.currentThread ().getName ());
	fld.put ("date", fmt.format (new Date ()));

	// Include the dump of the exception trace and of each wrapped exception.
	String stackTrace = generateTrace (t);
	fld.put ("trace", stackTrace);

	// Causes are stored under "wrapped", "wrapped-2", "wrapped-3", and so on.
	int wrapCount = 0;
	Throwable w = t.getCause ();
	while (w != null) {
	    ++wrapCount;
	    if (w != null) {
		fld.put ("wrapped" + (wrapCount <= 1 ? "" : "-" + wrapCount), generateTrace (w));
	    }
	    w = w.getCause ();
	}

	// If it doesn't appear to be a proper trace, include the call trace in this code to
	// the report.
	int linePos = stackTrace.indexOf ('\n');
	if (linePos < 0 || stackTrace.indexOf (" at ", linePos) < 0 && stackTrace.indexOf ("\tat ", linePos) < 0) {
	    UUID uid = UUID.randomUUID ();
	    fld.put ("reporter", generateTrace (new Throwable ("Unknown " + uid)));
	}

	// Build the dialog, trying up to three times before giving up on reporting.
	boolean failed = false;
	Throwable cause = null;
	for (int retry = 0; retry < 3; ++retry) {
	    try {
		jbInit ();
		failed = false;
		break;
	    }
	    catch (Throwable failure) {
		failed = true;
		if (cause == null)
		    cause = failure;
		continue;
	    }
	}

	// Clearing target makes isInitialized() false and stops every later postException() call. Only
	// the first build failure is reported.
	if (failed) {
	    target = null;
	    reportException (this, "ExTRA", cause);
	}
    }

    /**
     * Create the dialog.
     */
    private ExTRA ()
    {
	try {
	    jbInit ();
	}
	catch (Exception ex) {
	    target = null;
	    reportException (this, "ExTRA", ex);
	}

    }

    /**
     * Initialize the dialog.
     */
    private void jbInit () throws Exception
    {

	// Literal HTML takes priority over the URL, and the URL over the resource. The resource is
	// resolved through this class's loader.
	if (messageHtml != null) {
	    message = new JEditorPane ("text/html", messageHtml);
	}
	else {
	    if (messageURL != null) {
		message = new JEditorPane (messageURL);
	    }
	    else {
		if (messageRsrc != null) {
		    URL rsrcUrl = getClass ().getResource (messageRsrc);
		    message = new JEditorPane (rsrcUrl);
		}
	    }
	}

	// The window icon is not set on Mac.
	if (icon != null && !IS_MAC)
	    setIconImage (icon.getImage ());

	// Ensure that the enter and escape keys map the send and don't send buttons.
	String defaultButtonAction = "default-button";
	Action sendAction = new AbstractAction ()
	{
	    public void actionPerformed (ActionEvent e)
	    {
		sendBtn.doClick ();
	    }
	};
	message.getInputMap ().put (KeyStroke.getKeyStroke (KeyEvent.VK_ENTER, 0), defaultButtonAction);
	message.getActionMap ().put (defaultButtonAction, sendAction);
	// With this binding, Enter in the description box sends the report instead of inserting a line
	// break.
	desc.getInputMap ().put (KeyStroke.getKeyStroke (KeyEvent.VK_ENTER, 0), defaultButtonAction);
	desc.getActionMap ().put (defaultButtonAction, sendAction);

	String cancelButtonAction = "cancel-button";
	Action cancelAction = new AbstractAction ()
	{
	    public void actionPerformed (ActionEvent e)
	    {
		abortBtn.doClick ();
	    }
	};
	message.getInputMap ().put (KeyStroke.getKeyStroke (KeyEvent.VK_ESCAPE, 0), cancelButtonAction);
	message.getActionMap ().put (cancelButtonAction, cancelAction);
	desc.getInputMap ().put (KeyStroke.getKeyStroke (KeyEvent.VK_ESCAPE, 0), cancelButtonAction);
	desc.getActionMap ().put (cancelButtonAction, cancelAction);

	// Make sure the edit window knows it isn't editable...
	message.setEditable (false);
	message.setMargin (new Insets (6, 10, 6, 10));

	// Prepare the scroller used to handle long help messages
	message.setBackground (Color.WHITE);
	messageScroller = new JScrollPane (message, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

	// Place the action buttons before laying out the rest of the panels
	sendBtn.setText (i18n.getString ("ExTRA.send"));
	sendBtn.addActionListener (new ExTRA_sendBtn_actionAdapter (this));
	abortBtn.setText (i18n.getString ("ExTRA.dontSend"));
	abortBtn.addActionListener (new ExTRA_abortBtn_actionAdapter (this));
	buttonPanel.setLayout (buttonLayout);
	actionPanel.setLayout (actionLayout);
	buttonLayout.setRows (1);
	buttonLayout.setColumns (0);
	buttonLayout.setHgap (6);

	// Now load/initialize the remaining components
	contentPanel.setLayout (contentLayout);
	emailLabel.setText (i18n.getString ("ExTRA.eMail"));
	descLabel.setText (i18n.getString ("ExTRA.description"));

	// Set the previous email (if available)
	email.setText (getEmail ());
	email.setToolTipText (i18n.getString ("ExTRA.eMailToolTipText"));

	// Initialize the description
	desc.setText ("");
	desc.setToolTipText (i18n.getString ("ExTRA.descriptionToolTipText"));

	// Set up the report preview button.
	previewBtn.setText (i18n.getString ("ExTRA.preview"));
	previewBtn.addActionListener (new ExTRA_previewBtn_actionAdapter (this));

	// Set the final layout
	actionPanel.setBorder (BorderFactory.createEmptyBorder (14, 14, 14, 14));
	actionPanel.add (previewBtn, BorderLayout.WEST);
	actionPanel.add (buttonPanel, BorderLayout.EAST);
	buttonPanel.add (abortBtn);
	buttonPanel.add (sendBtn);

	descScroller.setViewportView (desc);
	messageScroller.setBorder (BorderFactory.createMatteBorder (0, 0, 1, 0, Color.GRAY));
	messageScroller.setBackground (message.getBackground ());
	contentPanel.add (messageScroller,
		new GridBagConstraints (0, 0, 2, 1, 1.0, 10.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets (0, 0, 0, 0), 0, 0));
	contentPanel.add (emailLabel,
		new GridBagConstraints (0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets (6, 14, 0, 0), 0, 0));
	contentPanel.add (email,
		new GridBagConstraints (1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets (6, 6, 0, 14), 0, 0));
	contentPanel.add (descLabel,
		new GridBagConstraints (0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets (6, 14, 0, 0), 0, 0));
	contentPanel.add (descScroller,
		new GridBagConstraints (1, 2, 1, 1, 1.0, 3.5, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets (6, 6, 0, 14), 0, 0));

	JPanel content = (JPanel) getContentPane ();
	content.add (contentPanel, BorderLayout.CENTER);
	content.add (actionPanel, BorderLayout.SOUTH);

	// Identify the Send button as the default button.
	this.getRootPane ().setDefaultButton (sendBtn);
    }

    /**
     * Let the dialog know when it is being closed to release itself from the active list.
     */
    @Override
    protected void processWindowEvent (WindowEvent e)
    {
	// super runs first, so normal closing handling happens before the dialog leaves the active
	// list. Leaving that list may exit the application.
	super.processWindowEvent (e);
	if (e.getID () == WindowEvent.WINDOW_CLOSING)
	    deactivate (this);
    }

    /**
     * Get the user's eMail.
     */
    private String getEmail ()
    {
	Properties props = loadProps ();
	// The key is the prefix plus ".email"; the prefix "app" gives "app.email".
	return props.getProperty (prefix + ".email");
    }

    /**
     * Set the user's eMail.
     */
    private void setEmail (String address)
    {
	Properties props = loadProps ();
	String key = prefix + ".email";
	if (address != null && !address.equals (""))
	    props.put (key, address);
	else
	    props.remove (key);
	storeProps (props);
    }

    /**
     * Get the previous uid (if any).
     */
    private static String getUID ()
    {
	Properties props = loadProps ();
	// The key is the prefix plus ".uid", stored in the same file as the email.
	return props.getProperty (prefix + ".uid");
    }

    /**
     * Set the UID known by this client.
     */
    private static void setUID (String uid)
    {
	Properties props = loadProps ();
	String key = prefix + ".uid";
	if (uid != null && !uid.equals (""))
	    props.put (key, uid);
	else
	    props.remove (key);
	storeProps (props);
    }

    /**
     * Set the property file to use for storing preferences.
     */
    public static void setPropertySaveFile (File f)
    {
	propFile = f;
    }

    /**
     * Get the property save file.
     */
    public static File getPropertySaveFile ()
    {
	return propFile;
    }

    /**
     * Load the current property file into a Properties instance for later use.
     */
    private static Properties loadProps ()
    {
	// Returns empty properties when no file is set, the file is missing, or reading fails.
	Properties props = new Properties ();
	if (propFile != null) {
	    try {
		if (propFile.exists ()) {
		    FileInputStream propStream = new FileInputStream (propFile);
		    props.load (propStream);
		    propStream.close ();
		}
	    }
	    catch (Exception ex) {
		// Not critical, the properties are simply left empty.
	    }
	}
	return props;
    }

    /**
     * Write the supplied preference settings to the property save file, if one is set.  Exceptions
     * while writing are ignored.
     */
    private static void storeProps (Properties props)
    {
	if (propFile != null) {
	    // The parent directory is created if needed. Write failures are ignored, so a preference
	    // is lost rather than the report failing.
	    File dir = propFile.getParentFile ();
	    if (dir != null && !dir.exists ())
		dir.mkdirs ();

	    FileOutputStream out = null;
	    try {
		out = new FileOutputStream (propFile);
		props.store (out, "ExTRA Preferences");
	    }
	    catch (Exception ex) {
		// Not critical, the preferences are simply not saved.
	    }
	    finally {
		if (out != null) {
		    try {
			out.close ();
		    }
		    catch (Throwable ignored) {
		    }
		}
	    }
	}
    }

    /**
     * Generate the actual error report XML codes in memory.
     */
    private String generateReport ()
    {
	// Write the fields as a simple XML document.
	StringBuilder report = new StringBuilder ();
	report.append ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
	report.append ("<ExTRA version=\"" + VERSION + "\">\n");
	// The eMail and description come first. All fields follow in sorted name order, each field
	// name used directly as the element name.
	appendField (report, "eMail", email.getText ());
	appendField (report, "description", desc.getText ());

	Iterator<String> i = reportFields.keySet ().iterator ();
	while (i.hasNext ()) {
	    String name = i.next ();
	    Object value = reportFields.get (name);
	    appendField (report, name, value);
	}

	report.append ("</ExTRA>\n");
	return report.toString ();
    }

    /**
     * Generate the text for a stack trace, cleaning up the provided trace values to exclude blank
     * lines, etc.
     */
    private String generateTrace (Throwable t)
    {
	StringWriter write = new StringWriter ();
	PrintWriter print = new PrintWriter (write);
	t.printStackTrace (print);
	String trace = write.toString ();
	// Splitting on both \r and \n drops blank lines and normalises line ends; "x\r\n" becomes
	// "x\n".
	StringTokenizer parser = new StringTokenizer (trace, "\n\r");
	StringBuilder buf = new StringBuilder ();
	while (parser.hasMoreTokens ()) {
	    String line = parser.nextToken ();
	    if (!line.equals ("")) {
		buf.append (line);
		buf.append ("\n");
	    }
	}
	return buf.toString ();
    }

    /**
     * Append the field to the report with the default indentation.
     */
    private void appendField (StringBuilder report, String field, Object value)
    {
	appendField (report, INDENT, field, value);
    }

    /**
     * Append the field to the user data block with the specified indentation value.
     */
    private void appendField (StringBuilder report, String indent, String field, Object value)
    {
	// Null values are skipped. A map becomes an element holding one child per key. Collections and
	// arrays name each child field.index: a list "files" yields <files.0> and <files.1> inside
	// <files>. Empty maps, collections and arrays are left out entirely. A failing entry is logged
	// and skipped.
	if (value == null)
	    return;

	if (value instanceof Map) {
	    // Recursively append map entries.
	    Map map = (Map) value;
	    if (map.size () > 0) {
		appendMarker (report, indent, field);
		Iterator itr = map.keySet ().iterator ();
		while (itr.hasNext ()) {
		    Object key = itr.next ();
		    if (key == null)
			continue;
		    Object subval = map.get (key);
		    if (subval == null)
			continue;
		    try {
			appendField (report, indent + INDENT, String.valueOf (key), subval);
		    }
		    catch (Throwable t) {
			reportError (ExTRA.class, "appendField", "Caught exception processing map " + field + ": " + getStackTrace (t));
		    }
		}
		appendMarker (report, indent, "/" + field);
	    }
	}
	else {
	    if (value instanceof Collection) {
		// Recursively append collection objects
		Collection col = (Collection) value;
		if (col.size () > 0) {
		    appendMarker (report, indent, field);
		    int idx = 0;
		    Iterator itr = col.iterator ();
		    while (itr.hasNext ()) {
			Object subval = itr.next ();
			try {
			    appendField (report, indent + INDENT, field + "." + idx, subval);
			}
			catch (Throwable t) {
			    reportError (ExTRA.class, "appendField", "Caught exception processing collection " + field + ": "
				    + getStackTrace (t));
			}
			++idx;
		    }
		    appendMarker (report, indent, "/" + field);
		}
	    }
	    else {
		if (value.getClass ().isArray ()) {
		    // Append array element text
		    int len = Array.getLength (value);
		    if (len > 0) {
			appendMarker (report, indent, field);
			for (int idx = 0; idx < len; ++idx) {
			    try {
				Object subval = Array.get (value, idx);
				appendField (report, indent + INDENT, field + "." + idx, subval);
			    }
			    catch (Throwable t) {
				reportError (ExTRA.class, "appendField", "Caught exception processing array " + field + ": "
					+ getStackTrace (t));
			    }
			}
			appendMarker (report, indent, "/" + field);
		    }
		}
		else {
		    // Append the simple text field.
		    appendTextField (report, indent, field, String.valueOf (value));
		}
	    }
	}
    }

    /**
     * Append a simple text field to the ExTRA report.
     */
    private void appendTextField (StringBuilder report, String indent, String field, String value)
    {
	if (value == null)
	    return;
	// Blank values produce no element at all.
	if (value.trim ().equals (""))
	    return;

	appendMarker (report, indent, field);
	appendText (report, indent + INDENT, value);
	appendMarker (report, indent, "/" + field);
    }

    /**
     * Append a section marker into the report in a hierarchical nature.
     */
    private void appendMarker (StringBuilder report, String indent, String field)
    {
	report.append (indent);
	report.append ("<");
	report.append (field);
	report.append (">\n");
    }

    /**
     * Append the text lines of the value to the report with the given indentation.
     */
    private void appendText (StringBuilder report, String indent, String value)
    {
	// Extract the individual lines and store them with indentation
	StringTokenizer parser = new StringTokenizer (value, "\n");
	while (parser.hasMoreTokens ()) {
	    String line = parser.nextToken ().trim ()
		.replace ("&", "&amp;").replace ("<", "&lt;").replace (">", "&gt;");
	    report.append (indent);
	    report.append (line);
	    report.append ("\n");
	}
    }

    /**
     * Send the report.
     */
    void sendBtn_actionPerformed (ActionEvent e)
    {
	String report = generateReport ();
	String serial = null;
	try {
	    OutputStream ostr = null;
	    InputStream istr = null;
	    HttpURLConnection connection = (HttpURLConnection) target.openConnection ();
	    // The XML report is sent as the body of a PUT to the target URL.
	    connection.setRequestMethod ("PUT");

	    connection.setDoOutput (true);
	    connection.connect ();
	    ostr = connection.getOutputStream ();
	    OutputStreamWriter out = new OutputStreamWriter (ostr, "UTF-8");
	    BufferedWriter write = new BufferedWriter (out);
	    write.write (report);
	    write.close ();

	    int response = connection.getResponseCode ();
	    // A status outside 200-299 is logged, and the report is not treated as sent.
	    if (response < 200 || response >= 300) {
		reportError (ExTRA.class, "send", "Unable to send ExTRA report to " + target + "\n    " + response + " "
			+ connection.getResponseMessage ());
		connection.disconnect ();
		return;
	    }

	    istr = connection.getInputStream ();
	    InputStreamReader in = new InputStreamReader (istr);
	    BufferedReader read = new BufferedReader (in);
	    // The first line of the response is taken as the report serial. It is shown to the user
	    // and appended to sentList, giving for example "A1, A2".
	    serial = read.readLine ();
	    connection.disconnect ();
	}
	catch (IOException ex) {
	    reportError (ExTRA.class, "send", "Unable to send ExTRA report to " + target + "\n     " + ex);
	    return;
	}

	// Store the email provided by the user for later use
	setEmail (email.getText ());
	if (sentList == null)
	    sentList = serial;
	else
	    sentList += ", " + serial;

	// Report the ExTRA submission information to the user.
	reportMessage (this, null, "ExTRA report " + serial + " sent.");
	JOptionPane.showMessageDialog (getParent (),
		MessageFormat.format (i18n.getString ("ExTRA.reportSent"), new Object[]{serial}),
		i18n.getString ("ExTRA.sentTitle"), JOptionPane.INFORMATION_MESSAGE);
	deactivate (this);
    }

    /**
     * Don't send.
     */
    void abortBtn_actionPerformed (ActionEvent e)
    {
	deactivate (this);
    }

    /**
     * Create the preview dialog to display the full report.
     */
    void previewBtn_actionPerformed (ActionEvent e)
    {
	String report = generateReport ();
	PreviewExTRA preview = new PreviewExTRA (this, i18n.getString ("ExTRA.reportTitle"), i18n.getString ("ExTRA.ok"),
		i18n.getString ("ExTRA.save"), report);
	preview.setResizable (true);
	preview.setBounds (this.getBounds ());
	preview.show ();
    }
}

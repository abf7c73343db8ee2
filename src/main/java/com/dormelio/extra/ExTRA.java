package com.dormelio.extra;

import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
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
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.CodeSource;
import java.security.MessageDigest;
import java.security.ProtectionDomain;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.ImageIcon;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 *
 *
 * An ExTRA report describes an unexpected exception (throwable) that occurred
 * during program execution.  It generates an XML formatted description of the
 * exception including the fields (XML tags) shown below.  Some fields may
 * be absent if they cannot be computed.
 *<pre>
 *<?xml version="1.0" encoding="UTF-8"?>
 *<ExTRA version="1.1">
 *    <codebase>
 *        ...
 *    </codebase>
 *    <date>
 *        ...
 *    </date>
 *    <disk>
 *        ...
 *    </disk>
 *    <displays>
 *        ...
 *    </displays>
 *    <exception>
 *        ...
 *    </exception>
 *    <load>
 *        ...
 *    </load>
 *    <locale>
 *        ...
 *    </locale>
 *    <memoryMX.heap>
 *        ...
 *    </memoryMX.heap>
 *    <memoryMX.non-heap>
 *        ...
 *    </memoryMX.non-heap>
 *    <thread>
 *        ...
 *    </thread>
 *    <trace>
 *        ...
 *    </trace>
 *</ExTRA>
 *</pre>
 *<p>
 * The user must configure ExTRA support through a {@link #init} call by specifying the following:
 *     <li>A context object - used to determine the codebase.</li>
 *     <li>A destination URL - for deciding if any exception is collected, and to deliver them.</li>
 *     <li>A prefix string - used to generate local settings field names.</li>
 * </p>
 *<p>
 * The prefix string should be unique to the application.  For example: "app.name", or "com.company.app", or
 * something that is likely unique to the program and prevents this application's ExTRA settings from being
 * confused with other applications that also use ExTRA.
 *</p>
 *<p>
 * ExTRA uses the settings prefix to store the following data in the preferences properties file:
 *     <li>The user's send policy preference -- NEVER, QUERY, ALWAYS.</li>
 *     <li>The user's email address -- optional, usually obtained by a query dialog.</li>
 *     <li>A UUID identifying the user's machine (client).</li>
 *</p>
 *<p>
 * History management is important since reentrant and repetitive exception conditions are fairly common.  ExTRA
 * determines to suppress or allow an exception to be sent based on the contents of the exception stack trace and
 * checks exceptions against previously posted exceptions.  History is maintained to suppress any
 * exception that is identical to one previously posted.
 *</p>
 *<p>
 * Heirarchies can be provided to the ExTRA static interface through the "addHeirarchy" call.
 *</p>
 *<p>
 * An exception passes the heirarchy test in either of two cases.  First, if the exception was caused by another
 * exception that passes the test.  Second, if an active heirarchy is found on the stack that is not
 * the start of an ignored package, then the exception is acceptible.  Ignore
 * package names can be provided to the ExTRA static interface through the "addIgnored" call.
 *</p>
 */
public class ExTRA
{
    /**
     * The number of reports that can be posted in total.
     */
    private static final int    POST_LIMIT         = 10;

    /**
     * The last entry in a stack trace for exceptions that result from an
     * invocation on the event dispatch thread.
     */
    private static final String EVENT_LOOP         = "at java.awt.EventDispatchThread.pumpOneEvent";

    private static final String DFT_MESSAGE        = "/com/dormelio/extra/ExTRA.html";

    /**
     * These are the query dialog's height and width in pixels.
     */
    private static final int    DFT_HEIGHT         =  320;

    private static final int    DFT_WIDTH          =  480;

    /**
     * On Mac the redaction list uses the parent of java.home.
     */
    private static final boolean IS_MAC = System.getProperty("os.name", "").startsWith("Mac");

    /**
     * Indicates the ways in which reports can be sent to the report server.
     * UNDEFINED indicates that the user has not expressed a preference and
     * must be queried each time an extra is available.
     */
    public enum SendPolicy
    {
        UNDEFINED , NEVER , QUERY , ALWAYS
    }

    /**
     * Properties that were cached during a call to storeProps and not yet written out.
     */
    private static Properties encachedProps = null;

    /**
     * Is the EXTRA properties cache dirty from a previous call to storeProps()?
     *
     * @return true if previous changes haven't been flushed out to disk.
     */
    private static boolean isCacheDirty()
    {
        // The cache is dirty exactly while it exists: it is created on the first store and set
        // back to null after a write.
        return encachedProps != null;
    }

    /**
     * Add the new properties to the encached properties and persist the encached
     * properties to the given stream, then clear the cache.
     *
     * @param props the properties we want to save.
     * @param stream the stream the properties are written to.
     * @throws IOException if the properties can't be written out for some reason.
     */
    private static void storeEncachedExTRAProperties(Properties props, FileOutputStream stream) throws IOException
    {
        cacheExTRAProperties(props);
        // The on-disk file is replaced by the whole cache, with the new properties already merged
        // in. Setting the cache to null afterwards is what marks it clean for isCacheDirty.
        getPropertyCache().store(stream, EXTRA_PREFERENCES_HEADER);
        encachedProps = null;
    }

    /**
     * Move props to the cache and return.
     *
     * @param props the props to push onto the cache
     */
    private static void cacheExTRAProperties(Properties props)
    {
        Iterator<Map.Entry<Object, Object>> iterator = props.entrySet().iterator();
        Properties propertyCache = getPropertyCache();
        Map.Entry<Object, Object> entry = null;
        while (iterator.hasNext())
        {
            entry = iterator.next();
            if (propertyCache.contains(entry.getKey()))
            {
                propertyCache.remove(entry.getKey());
            }
            propertyCache.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * The cache where we store the properties while we are trying to defer the save as
     * governed by deferSave.
     *
     * @return the properties object where we save the properties while we are trying to
     *         batch disk writes.
     */
    private static Properties getPropertyCache()
    {
        if (encachedProps == null)
        {
            encachedProps = new Properties();
        }
        return encachedProps;
    }

    /**
     * Trigger the flush of the cached ExTRA properties. This will use the path information
     * to attempt a save. If for some reason the properties can't be saved, then the save
     * request will be ignored. By calling this method you are indicating that you
     * don't expect to save your ExTRA properties again.
     */
    public static void flushExTRAProperties()
    {
        // Call this only after the property file path and name have been set. It ends defer mode
        // for good and writes any cached properties to that file.
        deferSave = false;
        File dir = new File(getPropertyFilePath());
        if (!dir.exists())
        {
            dir.mkdirs();
        }
        setPropertySaveFile(new File(dir, getPropertyFileName()));
        if (isCacheDirty())
        {
            storeProps(new Properties());
        }
    }

    //----------------------------------------------------------//
    //------------------- Helper Elements ----------------------//
    //----------------------------------------------------------//

    /**
     * ExTRA report elements appear as XML.  A hierarchical relation between elements is maintained
     * by the report class, not by the elements.
     */
    static class Elem
    {
        protected String field;
        protected String value;

        public Elem(String name, String val)
        {
            this.field = name;
            this.value = val;
        }

        public void append(StringBuilder report, String indent)
        {
            appendTextField(report, indent, field, value);
        }

        protected void appendTextField(StringBuilder report, String indent, String field, String value)
        {
            // A null or blank value produces no tag at all, so empty fields vanish from the
            // report.
            if (value == null)
            {
                return;
            }
            if (value.trim().equals(""))
            {
                return;
            }

            appendMarker(report, indent, field);
            appendText(report, indent+INDENT, value);
            appendMarker(report, indent, "/"+field);
        }

        protected void appendMarker(StringBuilder report, String indent, String field)
        {
            report.append(indent);
            report.append("<");
            report.append(field);
            report.append(">\n");
        }

        protected void appendText(StringBuilder report, String indent, String value)
        {
            // StringTokenizer skips empty tokens, so blank lines are dropped. Each line is
            // trimmed, so the original indentation is replaced by the report's indent.
            StringTokenizer parser = new StringTokenizer(value, "\n");
            while (parser.hasMoreTokens())
            {
                String line = parser.nextToken().trim()
                                    .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                report.append(indent);
                report.append(line);
                report.append("\n");
            }
        }
    }

    //----------------------------------------------------------//
    //------------------- Helper Operations --------------------//
    //----------------------------------------------------------//

    /**
     * Transmit the accepted exception/error (ExTRA report) using a background thread.
     */
    static class DeliveryAgent extends Thread
    {
        private ExTRA extra;

        public DeliveryAgent(ExTRA report)
        {
            extra = report;
        }

        public void run()
        {
            URL dest = ExTRA.getTarget();
            if (dest != null)
            {
                try
                {
                    String serial = extra.send(dest);
                    reportMessage(this, null, "ExTRA report "+serial+" sent.");
                    ExTRA.addSent(serial);
                } catch (Throwable t)
                {
                    reportError(ExTRA.class, "send", "Unable to send ExTRA report to "+dest+"\n     "+t);
                }
            }
        }
    }

    /**
     * Manage the process of asking the user to deliver the accepted exception/error (ExTRA Report) using
     * a foreground thread.
     */
    static class QueryAgent implements Runnable
    {
        private ExTRA extra;

        public QueryAgent(ExTRA report)
        {
            extra = report;
        }

        public void run()
        {
            QueryExTRA query = new QueryExTRA(extra);
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            // The dialog is centred on the default screen. For example, on a 1920x1080 screen it
            // is placed at 720,380.
            query.setBounds((screen.width-DFT_WIDTH)/2, (screen.height-DFT_HEIGHT)/2, DFT_WIDTH, DFT_HEIGHT);
            query.activate();
        }
    }
    //----------------------------------------------------------//
    //----- Static Configuration and Query/Update Support ------//
    //----------------------------------------------------------//

    public static final String EXTRA_SETTINGS = "ExTRA.properties";
    private static File propFile = null;
    private static String propertyFileName = null;
    private static String propertyFilePath = null;

    /**
     * @return the propertyFileName
     */
    public static String getPropertyFileName()
    {
        return propertyFileName;
    }

    /**
     * @param propertyFileName the propertyFileName to set
     */
    public static void setPropertyFileName(String propertyFileName)
    {
        ExTRA.propertyFileName = propertyFileName;
    }

    /**
     * @return the propertyFilePath
     */
    public static String getPropertyFilePath()
    {
        return propertyFilePath;
    }

    /**
     * @param propertyFilePath the propertyFilePath to set
     */
    public static void setPropertyFilePath(String propertyFilePath)
    {
        ExTRA.propertyFilePath = propertyFilePath;
    }

    private static Object lock = new Object();
    private static Map<String, String> staticFields = new TreeMap<String, String>();
    private static URL target = null;
    private static String prefix = null;
    private static String messageRsrc = DFT_MESSAGE;
    private static URL messageURL = null;
    private static String messageHtml = null;
    private static ImageIcon icon = null;
    private static Set<ExTRA> history = new HashSet<ExTRA>();
    private static boolean exiting = false;
    private static int exitStatus = 0;

    private static LinkedList<String> heirarchies = new LinkedList<String>();
    private static LinkedList<String> toIgnore = new LinkedList<String>();
    private static String sentList = null;

    private static final AtomicInteger postCount = new AtomicInteger();

    private static volatile Method msgHandler = null;
    private static volatile Method errHandler = null;

    /**
     * Initialize the system using context, URL and prefix.
     *
     * @param context   Determines the codebase
     * @param sendTo    Determine if reports are collected and sent to the given location
     * @param pfx       A prefix for local persistence (designed to be application unique)
     */
    public static void init(Object context, URL sendTo, String pfx)
    {
        target = sendTo;
        prefix = pfx;

        initFields(context);
    }

    public static void setApplication(String appName, String version)
    {
        setField("application", appName);
        setField("version", version);
    }

    public static void setPropertySaveFile(File f)
    {
        propFile = f;
    }

    public static File getPropertySaveFile()
    {
        return propFile;
    }

    public static boolean isInitialized()
    {
        return target != null;
    }


    public static void setMessageResource(String resource)
    {
        messageRsrc = resource;
        messageURL = null;
        messageHtml = null;
    }


    public static void setMessageURL(URL url)
    {
        messageURL = url;
        messageRsrc = null;
        messageHtml = null;
    }

    /**
     * Set the html message to be displayed in the ExTRA message panel.
     * This will take precedence over resources and URLs.
     *
     * @param html the html message to display in the ExTRA message panel.
     */
    public static void setMessageHtml(String html)
    {
        messageHtml = html;
        messageURL = null;
        messageRsrc = null;
    }


    public static void setIcon(ImageIcon dlgIcon)
    {
        icon = dlgIcon;
    }

    public static ImageIcon getIcon()
    {
        return icon;
    }

    public static void addHeirarchy(String pkg)
    {
        heirarchies.add(pkg);
    }

    public static void removeHeirarchy(String pkg)
    {
        heirarchies.remove(pkg);
    }

    public static void addIgnored(String pkg)
    {
        toIgnore.add(pkg);
    }

    public static void removeIgnored(String pkg)
    {
        toIgnore.remove(pkg);
    }

    //----------------------------------------------------------//
    //--------------- Primary Function Access ------------------//
    //----------------------------------------------------------//

    public static void postException(Throwable t)
    {
        postException(null, t, null, null);
    }

    public static void postException(String src, Throwable t)
    {
        postException(src, t, null, null);
    }

    public static void postException(String src, Throwable t, String msg)
    {
        postException(src, t, msg, null);
    }

    public static void postException(String src, Throwable t, String msg, Map<String, String> extraFields)
    {
        if (target == null)
        {
            return;
        }

        if (!checkHeirarchy(t))
        {
            return;
        }

        ExTRA report = new ExTRA(t);
        // The report enters history here, before the exiting and limit checks. A duplicate is
        // therefore suppressed even if the first copy was later dropped by those checks.
        if (!checkHistory(report))
        {
            return;
        }

        if (exiting)
        {
            return;
        }

        // Only reports that pass the hierarchy and history checks are counted. Ordinals 1 to
        // POST_LIMIT are posted, and from 11 on every report is dropped until the program ends.
        int ordinal = postCount.incrementAndGet();
        if (ordinal > POST_LIMIT)
        {
            return;         // Discard further exceptions (up to program termination).
        }

        report.addElement("ordinal", ""+ordinal);
        if (src != null)
        {
            report.addElement("source", src);
        }
        if (msg != null)
        {
            report.addElement("message", msg);
        }
        if (extraFields != null)
        {
            // Extra fields are merged after all built-in elements, so they can add tags but never
            // replace one that is already present.
            report.merge(extraFields);
        }

        SendPolicy policy = getSendPolicy();
        // ALWAYS sends on a background thread. QUERY and UNDEFINED both ask the user, on the event
        // dispatch thread.
        switch (policy)
        {
            case NEVER :
                return;
            case ALWAYS :
                new DeliveryAgent(report).start();
                return;
            case QUERY :
            case UNDEFINED :
                SwingUtilities.invokeLater(new QueryAgent(report));
                return;
        }
    }

    public static void setField(String name, String value)
    {
        if (value == null)
        {
            staticFields.remove(name);
        }
        else
        {
            staticFields.put(name, value);
        }
    }

    /**
     * Get the results policy setting from a persistent storage location.
     * If undefined, return UNDEFINED (when local preferences are not established).
     */
    public static SendPolicy getSendPolicy()
    {
        Properties props = loadProps();
        // Until init has set the prefix, the key starts with "null". A missing or unrecognised
        // stored value reads as UNDEFINED.
        String key = prefix+".sendPolicy";
        String value = props.getProperty(key, SendPolicy.UNDEFINED.name());

        SendPolicy policy;
        try
        {
            policy = SendPolicy.valueOf(value);
        } catch (Throwable t)
        {
            policy = SendPolicy.UNDEFINED;
        }
        return policy;
    }

    /**
     * Set the results policy setting to a persistent storage location.
     */
    public static void setSendPolicy(SendPolicy level)
    {
        Properties props = loadProps();
        String key = prefix+".sendPolicy";

        props.put(key, level.toString());
        storeProps(props);
    }

    public static String getEmail()
    {
        Properties props = loadProps();
        return props.getProperty(prefix+".email");
    }

    public static void setEmail(String address)
    {
        Properties props = loadProps();
        String key = prefix+".email";

        // A null or empty address removes the key rather than storing an empty value.
        if ((address == null)
            || address.equals(""))
        {
            props.remove(key);
        }
        else
        {
            props.put(key, address);
        }
        storeProps(props);
    }

    public static List<ExTRA> getHistory()
    {
        TreeMap<Long, ExTRA> sorted = new TreeMap<Long, ExTRA>();
        for (ExTRA extra : history)
        {
            sorted.put(extra.getReportTime(), extra);
        }

        ArrayList<ExTRA> values = new ArrayList(sorted.values());
        return values;
    }

    /**
     * Underlying failure may have resulted in a condition that requires
     * termination of the application.  To that end, we provide an exit
     * method that pauses for users to inspect an exception.
     * This initiates an exit processes, that when complete results in only
     * the ExTRA window being visible on all screens.  In this context, the
     * user must terminate the application.
     * This does not prevent ExTRA windows from opening.
     */
    public static void exit(int status)
    {
        // If no query dialog is open, the process exits at once. Otherwise the exit is recorded,
        // every other visible frame is hidden, and conditionalExit finishes the exit later. Once
        // exiting is set, postException drops new reports and further calls to exit return at
        // once.
        LinkedList<Frame> closeList = new LinkedList<Frame>();

        // Get list of all frames.
        synchronized (lock)
        {
            if (exiting)
            {
                return;
            }

            if (QueryExTRA.getActive().isEmpty())
            {
                System.exit(status);
            }

            exiting = true;
            exitStatus = status;

            try
            {
                Set<QueryExTRA> active = QueryExTRA.getActive();

                // Query dialogs are kept out of the close list so the user can still read the
                // report.
                Method getFrames = Frame.class.getMethod("getFrames");
                Frame[] frames = (Frame[]) getFrames.invoke(null);
                for (int i = 0; i < frames.length; i++)
                {
                    if (!active.contains(frames[i])
                        && frames[i].isVisible())
                    {
                        closeList.add(frames[i]);
                    }
                }
            } catch (Exception ex)
            {
            }
        }

        // Now that we don't hold lock, close the frames. (callbacks can
        // access ExTRA)
        Iterator<Frame> feach = closeList.iterator();
        while (feach.hasNext())
        {
            Frame f = feach.next();
            f.setVisible(false);
        }
    }

    public static void setMessageHandler(Method handler)
    {
        msgHandler = handler;
    }

    public static void setErrorHandler(Method handler)
    {
        errHandler = handler;
    }


    //----------------------------------------------------------//
    //------ Field Collection Process ------------------------//
    //----------------------------------------------------------//

    protected static void initFields(Object context)
    {
        setField("codebase", getCodebase(context));

        DateFormat fmt = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss Z");
        setField("startTime", fmt.format(new Date()));

        // The stored client ID is kept across runs. It is regenerated when missing or shorter than
        // 16 characters, and generateClientID always returns 32.
        String uid = getUID();              // Long-lived client ID.
        if ((uid == null)
            || uid.length() < 16)
        {
            uid = generateClientID();
            if (uid != null)
            {
                setUID(uid);
            }
        }
        setField("uid", uid);

        // A new runUID is made on every call, so it identifies this run only.
        String sessionID = generateClientID();          // Short-lived service ID.
        setField("runUID", sessionID);

        RuntimeMXBean rtmxBean = ManagementFactory.getRuntimeMXBean();
        if (rtmxBean != null)
        {
            // See if we can dump the JVM launch arguments.
            StringBuilder argInfo = new StringBuilder();
            Iterator<String> itr = rtmxBean.getInputArguments().iterator();
            while (itr.hasNext())
            {
                if (argInfo.length()>0)
                {
                    argInfo.append(" ");
                }
                argInfo.append(itr.next());
            }
            setField("jvm.args", argInfo.toString());
        }

        Runtime runTime = Runtime.getRuntime();
        String procInfo = ""+runTime.availableProcessors();
        setField("processors", procInfo);

        Locale locale = Locale.getDefault();
        // Each value holds the code on the first line and its English name on the second, for
        // example "en_US" and "English (United States)".
        setField("locale", locale.toString()+"\n"+locale.getDisplayName(Locale.US));
        setField("language", locale.getLanguage()+"\n"+locale.getDisplayLanguage(Locale.US));

        String lafInfo = null;
        try
        {
            LookAndFeel laf = UIManager.getLookAndFeel();
            lafInfo = laf.getName()+" ("+laf.getID()+") "+laf.getClass().getName()+"\n"+laf.getDescription();
        } catch (Throwable ignored)
        {
        }
        if (lafInfo != null)
        {
            setField("lookAndFeel", lafInfo);
        }
    }

    private static String getCodebase(Object context)
    {
        // First try JNLP
        try
        {
            // The JNLP service is reached by reflection, so the class loads without it. Any
            // failure falls through to the context.
            Class<?> serviceManagerClass = Class.forName("javax.jnlp.ServiceManager");
            Method lookupMethod = serviceManagerClass.getMethod("lookup", new Class[] {String.class});
            Object basicService = lookupMethod.invoke(null, new Object[] {"javax.jnlp.BasicService"});
            Method get = basicService.getClass().getMethod("getCodeBase");
            Object cbase = get.invoke(null);
            if (cbase != null)
            {
                return "JNLP codebase="+cbase.toString();
            }

        } catch (Throwable ignored)
        {
        }

        // Otherwise, go with context.
        if (context == null)
        {
            context = ExTRA.class;
        }

        Class cls = context instanceof Class ? (Class) context : context.getClass();
        ProtectionDomain dom = cls.getProtectionDomain();
        CodeSource src = dom==null ? null : dom.getCodeSource();
        URL loc = src==null ? null : src.getLocation();

        return "ref="+cls.getName()+(loc==null ? "" : "\nlocation="+loc.toString());
    }

    private static String getSanitizedProperties()
    {
        StringBuilder result = new StringBuilder();
        Properties props = System.getProperties();

        ArrayList<String> redactionList = new ArrayList();

        String javaHome = props.getProperty("java.home");
        if ((javaHome != null)
            && IS_MAC)
        {
            // On Mac the parent of java.home is redacted, so the wider directory tree is covered.
            javaHome = new File(javaHome).getParent();
        }
        // Whole paths are listed before the user name variants. A home directory that contains the
        // user name is then replaced as one piece, before the name inside it would be.
        redactionList.add(javaHome);
        redactionList.add(props.getProperty("user.home"));

        String javaUri = new File(javaHome).toURI().toString();
        redactionList.add(javaUri);

        String userName = props.getProperty("user.name");
        // Names of 3 characters or fewer are not redacted. The lower-case, upper-case and
        // capitalised forms are added without duplicates. For example, "jdoe" gives "jdoe", "JDOE"
        // and "Jdoe".
        if ((userName != null)
            && (userName.length()>3))
        {
            redactionList.add(userName);

            String s = userName.toLowerCase();
            if (!redactionList.contains(s))
            {
                redactionList.add(s);
            }

            s = userName.toUpperCase();
            if (!redactionList.contains(s))
            {
                redactionList.add(s);
            }

            char ch = userName.charAt(0);
            // Capitalise only when the first character has an upper-case form that differs from
            // itself.
            if (!Character.isUpperCase(ch)
                && (ch!=Character.toUpperCase(ch)))
            {
                s = Character.toUpperCase(ch)+userName.substring(1);
                if (!redactionList.contains(s))
                {
                    redactionList.add(s);
                }
            }
        }

        // Sorting the keys keeps the property listing in a stable order from one report to the
        // next.
        TreeSet<Object> keys = new TreeSet<Object>(props.keySet());
        Iterator<Object> itr = keys.iterator();
        while (itr.hasNext())
        {
            Object key = itr.next();
            if (key == null)
            {
                continue;
            }

            try
            {
                String val = props.getProperty(key.toString());
                if (result.length()>0)
                {
                    result.append("\n");
                }
                result.append(key+" = "+sanitizeProperty(val, redactionList));
            } catch (Throwable t)
            {
                // A property that fails is reported and skipped, so the rest of the listing still
                // appears.
                reportMessage(ExTRA.class, "getSanitizedProperties", "ignoring "+key+": "+getStackTrace(t));
            }
        }

        return result.toString();
    }

    private static String sanitizeProperty(String s, ArrayList<String> redactionList)
    {
        if (s == null)
        {
            return null;
        }

        Iterator<String> itr = redactionList.iterator();
        while (itr.hasNext())
        {
            String pattern = itr.next();
            if (pattern==null)
            {
                continue;
            }
            s = sanitizeProperty(s, pattern);
        }

        return s;
    }

    /**
     * Replaces each occurrence of pattern with "@@@@@". A pattern of 8 characters or fewer is left
     * as it is when a letter or digit touches it on either side. For example, "jdoe" is redacted
     * in "/home/jdoe/x" but kept in "jdoes".
     */
    private static String sanitizeProperty(String s, String pattern)
    {
        StringBuilder result = new StringBuilder(s.length());
        int pos = 0;
        while (pos<s.length())
        {
            int next = s.indexOf(pattern, pos);
            if (next<0)
            {
                next = s.length();
            }
            result.append(s.substring(pos, next));
            pos = next;
            if (next < s.length())
            {
                // Exempt username strings found in runs of characters.
                if ((pattern.length()<=8)
                    && (((next!=0)
                         && Character.isLetterOrDigit(s.charAt(next-1)))
                        || (((next+pattern.length()) < s.length())
                            && Character.isLetterOrDigit(s.charAt(next+pattern.length())))))
                {
                    // On an exempt match only one character is copied, so a later occurrence that
                    // overlaps this one is still checked.
                    result.append(s.charAt(next));
                    pos++;
                    continue;
                }

                result.append("@@@@@");
                pos += pattern.length();
            }
        }

        return result.toString();
    }

    private static boolean checkHistory(ExTRA r)
    {
        synchronized(history)
        {
            if (history.contains(r))
            {
                return false;
            }
            history.add(r);
            return true;
        }
    }

    private static boolean checkHeirarchy(Throwable t)
    {
        //----------------------------------------------------------//
        // [1] Exception causation that leads to the current exception
        //     definitively sets heirarchy relation.  Prefer it.
        //----------------------------------------------------------//
        Throwable chained = t.getCause();
        // A cause that passes the test is enough on its own. The recursion walks the chain cause
        // by cause, and the check against t avoids recursing into a throwable that reports itself
        // as its own cause.
        if (chained != null
            && chained != t
            && checkHeirarchy(chained))
        {
            return true;        // Caused by declared heirarchy.
        }

        //----------------------------------------------------------//
        // [2] Get stack trace as String. Use it to determine heirarchy.
        //----------------------------------------------------------//
        String trace;
        try
        {
            StringWriter writer = new StringWriter();
            PrintWriter prt = new PrintWriter(writer);
            t.printStackTrace(prt);
            prt.close();
            trace = writer.toString();
        } catch (Exception ex)
        {
            return false;           // Exception trace cannot be computed.
        }

        //----------------------------------------------------------//
        // [3] Easy ways to pass through heirarchy test:
        //       1- Single line trace
        //       2- No stack frames in the trace
        //----------------------------------------------------------//
        int linePos = trace.indexOf('\n');
        // A trace with one line, or with no "at" frames after the first line, gives nothing to
        // test, so the exception is accepted.
        if (linePos < 0)
        {
            return true;
        }
        if ((trace.indexOf(" at ", linePos) < 0)
            && (trace.indexOf("\tat ", linePos) < 0))
        {
            return true;
        }

        //----------------------------------------------------------//
        // [4] Establish scan lengths for stack heirarchy:
        //       1- cutOff end for java event handling thread
        //       2- cutOff end for chained causation
        //----------------------------------------------------------//
        int cutOff = trace.indexOf(EVENT_LOOP);
        // Frames from the event loop onward belong to the dispatch machinery, not to the code that
        // failed. With no event loop, length+1 puts every match inside the bound.
        if (cutOff < 0)
        {
            cutOff = trace.length()+1;
        }

        int causedBy = trace.indexOf("\nCaused by:");
        // The trace text is cut at the first "Caused by" section, since each cause was already
        // tested on its own in step 1.
        if ((causedBy > 0)
            && (causedBy < cutOff))
        {
            cutOff = causedBy;
        }

        //----------------------------------------------------------//
        // [5] Search through trace for a valid heirarchy leak.
        //     To be valid, it cannot overrun the bounds set in [4]
        //       above, and it cannot be an ignored package.
        //----------------------------------------------------------//
        Iterator<String> itr = heirarchies.iterator();
        while (itr.hasNext())
        {
            String heir = itr.next();
            // Matching is plain substring search over the whole printed trace. A package name in
            // the exception's class name or its message on the first line also counts.
            int pos = findPackage(trace, heir);

            if ((pos >= 0)
                && (pos < cutOff))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first place where heir occurs and no ignored name begins, or -1. Ignored names
     * are compared as prefixes at the match. For example, with heir "com.app" and ignored
     * "com.app.util", a match in "com.app.util.Foo" is skipped, and the search resumes just past
     * the ignored name.
     */
    private static int findPackage(String trace, String heir)
    {
        int pos = trace.indexOf(heir);

        search:
        while (pos >= 0)
        {
            Iterator<String> iter = toIgnore.iterator();
            while (iter.hasNext())
            {
                String ign = iter.next();
                if (trace.substring(pos)
                         .startsWith(ign))
                {
                    pos = trace.indexOf(heir, pos+ign.length());
                    continue search;
                }
            }
            return pos;
        }
        return -1;
    }

    /**
     * This never throws: failures, including running out of memory, come back as a short message
     * in place of the trace.
     */
    static String getStackTrace(Throwable t)
    {
        StringWriter writer = null;
        PrintWriter printer = null;

        try
        {
            writer = new StringWriter(2048);
            printer = new PrintWriter(writer);

            String err = getStackTrace(t, printer);

            if (err != null)
            {
                try
                {
                    printer.flush();
                } catch (Throwable ignored)
                {
                }
                try
                {
                    writer.flush();
                } catch (Throwable ignored)
                {
                }
                return err;
            }
            else
            {
                printer.flush();
                return writer.toString();
            }
        } catch (OutOfMemoryError oome)
        {
            // Out of memory gets fixed short strings so that building the reply needs as little
            // memory as possible.
            if (t instanceof OutOfMemoryError)
            {
                return "Out-of-memory";
            }
            return "Out-of-memory: processing "+t;
        } catch (Throwable failure)
        {
            return "Exception ("+failure+") encountered "
                   +"while processing: "+t;
        }
    }

    private static String getStackTrace(Throwable t, PrintWriter print)
    {
        try
        {
            print.print("Exception Trace - ");
            try
            {
                t.printStackTrace(print);
            } catch (Throwable failure)
            {
                print.println("Exception ("+failure+") encountered "
                            +"while tracing "+t);
            }

            // printStackTrace already prints "Caused by" sections, so each cause then appears
            // again in full under its own heading.
            Throwable wrapped = t.getCause();
            while (wrapped != null)
            {
                print.print("Target Exception Trace - ");
                try
                {
                    wrapped.printStackTrace(print);
                } catch (Throwable failure)
                {
                    print.println("Exception ("+failure+") encountered "
                                +"tracing wrapped exception "+wrapped);
                }
                wrapped = wrapped.getCause();
            }

            return null;
        } catch (OutOfMemoryError oome)
        {
            if (t instanceof OutOfMemoryError)
            {
                return "Out-of-memory(PrintWriter)";
            }
            return "Out-of-memory: printing "+t;
        } catch (Throwable failure)
        {
            return "Exception ("+failure+") encountered while printing: "+t;
        }
    }

    /**
     * Each 64-bit half of a random UUID becomes 16 hex digits. Long.toHexString drops leading
     * zeros, so each half is left-padded: a high half printed as 15 digits gets one '0' in front,
     * and the low half is padded at index 16. The result is always 32 lowercase hex characters.
     */
    private static String generateClientID()
    {
        UUID uuid = UUID.randomUUID();
        StringBuilder s = new StringBuilder(32);

        s.append(Long.toHexString(uuid.getMostSignificantBits()));
        while (s.length() < 16)
        {
            s.insert(0, '0');
        }
        s.append(Long.toHexString(uuid.getLeastSignificantBits()));
        while (s.length() < 32)
        {
            s.insert(16, '0');
        }
        return s.toString();
    }

    //----------------------------------------------------------//
    // Utilities for Prefix and Attribution Processing
    //----------------------------------------------------------//

    /**
     * Prepare a String indicating the class and method of the provided
     * Class and method String.
     */
    private static String prepareAttribution(Object source, String method)
    {
        // The attribution is a String source as given, or the simple class name of a Class or an
        // object, joined to the method with a dot. For example, ExTRA.class with "send" gives
        // "ExTRA.send". It is null when both parts are empty.
        if ((source == null)
            && ((method == null)
                || (method.length()==0)))
        {
            return null;
        }

        StringBuilder attribution = new StringBuilder();
        if (source != null)
        {
            if (source instanceof String)
            {
                attribution.append((String) source);
            }
            else
            if (source instanceof Class<?>)
            {
                attribution.append(getClassName((Class<?>) source));
            }
            else
            {
                attribution.append(getClassName(source.getClass()));
            }
        }

        if ((method != null)
            && (method.length()>0))
        {
            if (attribution.length() > 0)
            {
                attribution.append(".");
            }
            attribution.append(method);
        }

        if (attribution.length()==0)
        {
            return null;
        }

        return attribution.toString();
    }

    private static String getClassName(Class<?> cls)
    {
        String name = cls.getName();
        // Only the package is stripped, so a nested class keeps its outer name, for example
        // "ExTRA$DeliveryAgent".
        int pos = name.lastIndexOf('.');
        if (pos >= 0)
        {
            return name.substring(pos+1);
        }
        return name;
    }

    private static String getUID()
    {
        Properties props = loadProps();
        return props.getProperty(prefix+".uid");
    }

    private static void setUID(String uid)
    {
        Properties props = loadProps();
        String key = prefix+".uid";

        // A null or empty ID removes the key rather than storing an empty value.
        if ((uid == null)
            || uid.equals(""))
        {
            props.remove(key);
        }
        else
        {
            props.put(key, uid);
        }
        storeProps(props);
    }

    private static Properties loadProps()
    {
        Properties props = new Properties();
        if (propFile != null)
        {
            try
            {
                if (propFile.exists())
                {
                    FileInputStream propStream = new FileInputStream(propFile);
                    props.load(propStream);
                    propStream.close();
                    // Reading an existing file ends defer mode, so every later storeProps writes
                    // straight to disk. The properties are reread from the file on every call, and
                    // the cache's unwritten ones laid over them, so each getter sees the last stored state.
                    deferSave = false;
                }
            } catch (Exception ex)
            {
            }
        }
        if (encachedProps != null)
        {
            props.putAll(encachedProps);
        }
        return props;
    }

    /**
     * Indicate whether or not to attempt to save the extra properties to disk. The
     * saving of extra properties to disk is batched by storing the properties into
     * a properties object. Since the load operation will typically happen at the beginning of the
     * application run and and save operation will typically happen at the end of the
     * run, it makes sense to batch all of the disk operations to the end of the run.
     *
     * This class will be forced out of defer mode whenever data is loaded from the disk.
     */
    private static boolean deferSave = true;

    /**
     * While deferSave is true nothing touches the disk: the given properties are only merged into
     * the cache. Once a load has found an existing file, or flushExTRAProperties has run, each
     * call rewrites the whole file from the cache plus the given properties. Write errors are
     * dropped silently, and with no save file set nothing is written.
     */
    private static void storeProps(Properties props)
    {
        if (deferSave)
        {
            cacheExTRAProperties(props);
        }
        else if (ExTRA.propFile != null)
        {
            File dir = ExTRA.propFile.getParentFile();
            if (dir != null && !dir.exists())
            {
                dir.mkdirs();
            }

            FileOutputStream stream = null;
            try
            {
                stream = new FileOutputStream(ExTRA.propFile);
                storeEncachedExTRAProperties(props, stream);
            } catch (Exception ex)
            {
            } finally
            {
                if (stream != null)
                {
                    try
                    {
                        stream.close();
                    } catch (Throwable ignored)
                    {
                    }
                }
            }
        }
    }

    private static final String EXTRA_PREFERENCES_HEADER = "ExTRA Preferences";

    public static String getMessageHtml()
    {
        return messageHtml;
    }

    public static URL getMessageUrl()
    {
        // A URL wins over a resource. Html is read separately through getMessageHtml, and each
        // setter clears the other two, so only one source is ever set.
        if (messageURL != null)
        {
            return messageURL;
        }
        if (messageRsrc != null)
        {
            return ExTRA.class.getResource(messageRsrc);
        }
        return null;
    }

    public static URL getTarget()
    {
        return target;
    }

    static void addSent(String serial)
    {
        // Serials build up as a comma-separated list that goes into later reports as
        // "previousExtras". Until the first send the list is null, so that tag is left out.
        if (sentList == null)
        {
            sentList = serial;
        }
        else
        {
            sentList += ", "+serial;
        }
    }

    /**
     * This completes an exit deferred by exit(), using the status saved there. It does nothing
     * when no exit is pending.
     */
    static void conditionalExit()
    {
        if (exiting)
        {
            System.exit(exitStatus);
        }
    }

    static void reportMessage(Object source, String method, String message)
    {
        Method handler = msgHandler;
        if (handler!=null)
        {
            try
            {
                // The handler is invoked with no receiver, so it must be a static method taking
                // (Object, String, String). If it throws, the message goes to System.err instead.
                handler.invoke(null, source, method, message);
                return;
            } catch (Throwable t)
            {
                t.printStackTrace();
            }
        }

        String attrib = prepareAttribution(source, method);
        if (attrib==null)
        {
            System.err.println(message);
        }
        else
        {
            System.err.println(attrib+": "+message);
        }
    }

    static void reportError(Object source, String method, String message)
    {
        Method handler = errHandler;
        if (handler!=null)
        {
            try
            {
                // Same contract as the message handler: a static method taking (Object, String,
                // String), falling back to System.err if it throws.
                handler.invoke(null, source, method, message);
                return;
            } catch (Throwable t)
            {
                t.printStackTrace();
            }
        }

        String attrib = prepareAttribution(source, method);
        if (attrib==null)
        {
            System.err.println(message);
        }
        else
        {
            System.err.println(attrib+": "+message);
        }
    }

    static void reportException(Object source, String method, Throwable t)
    {
        reportError(source, method, getStackTrace(t));
    }

    static void reportException(Object source, String method, Throwable t, String message)
    {
        if ((message!=null)
            && (message.length()>0))
        {
            reportError(source, method, message+"\n"+getStackTrace(t));
        }
        else
        {
            reportError(source, method, getStackTrace(t));
        }
    }

    //----------------------------------------------------------//
    //------------------- ExTRA Classes ------------------------//
    //----------------------------------------------------------//

    private String serial = null;
    public static final String     VERSION          = "1.1";
    private static final String    INDENT           = "    ";
    private Map<String, Elem>      elements         = null;
    private BigInteger             signature        = null;
    private Throwable              throwable        = null;
    private long                   clock            = 0;

    private ExTRA(Throwable t)
    {
        DateFormat fmt = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss Z");
        clock = System.currentTimeMillis();
        throwable = t;

        // Elements live in a TreeMap, so the XML tags come out in alphabetical order whatever
        // order they were added in. Adding an element with an existing name replaces the earlier
        // value, including one copied from the static fields.
        elements = new TreeMap<String, Elem>();
        for (Map.Entry<String,String> entry : staticFields.entrySet())
        {
            String k = entry.getKey();
            String v = entry.getValue();
            this.addElement(k, v);
        }
        // The signature comes only from the printed stack trace, not from the fields or the time.
        // Two reports of the same trace are therefore equal and share a hash code, and
        // checkHistory accepts only the first of them for the life of the JVM.
        computeSignature();

        StringBuilder exInfo = new StringBuilder();
        Throwable cause = throwable;
        while (cause != null)
        {
            if (exInfo.length()>0)
            {
                exInfo.append("\n");
            }
            exInfo.append(cause.getClass().getName());
            cause = cause.getCause();
        }
        addElement("exception", exInfo.toString());

        storeMemoryData();
        storeThreadData();
        storeSystemData();
        storeDisplayData();
        storeDiskData();

        addElement("properties", getSanitizedProperties());
        addElement("previousExtras", sentList);
        addElement("thread", Thread.currentThread().getName());
        addElement("date", fmt.format(new Date()));

        String stackTrace = generateTrace(throwable);
        addElement("trace", stackTrace);

        int wrapCount = 0;
        Throwable w = throwable.getCause();
        while (w != null)
        {
            wrapCount++;

            if (w != null)
            {
                // The first cause is stored as "wrapped" and later ones as "wrapped-2",
                // "wrapped-3", and so on.
                addElement("wrapped"+((wrapCount<=1) ? "" : "-"+wrapCount), generateTrace(w));
            }
            w = w.getCause();
        }

        int linePos = stackTrace.indexOf('\n');
        // When the throwable carries no stack frames, a fresh trace is added that records where
        // this report was built.
        if ((linePos < 0)
            || ((stackTrace.indexOf(" at ", linePos) < 0)
                && (stackTrace.indexOf("\tat ", linePos) < 0)))
        {
            UUID uid = UUID.randomUUID();
            addElement("reporter", generateTrace(new Throwable("Unknown "+uid)));
        }
    }

    void addElement(String name, String value)
    {
        elements.put(name, new Elem(name, value));
    }

    public Throwable getThrowable()
    {
        return throwable;
    }

    public long getReportTime()
    {
        return clock;
    }

    public String send(URL target) throws IOException
    {
        // After one successful send the server's serial is cached, and later calls return it
        // without connecting again.
        if (serial != null)
        {
            return serial;
        }

        InputStream istr = null;
        OutputStream ostr = null;

        HttpURLConnection connection = (HttpURLConnection) target.openConnection();

        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        connection.connect();

        ostr = connection.getOutputStream();
        OutputStreamWriter out = new OutputStreamWriter(ostr, "UTF-8");
        BufferedWriter write = new BufferedWriter(out);
        write.write(toString());
        write.close();

        int response = connection.getResponseCode();
        // Any status outside 200 to 299 fails the send with an IOException, and no serial is
        // stored.
        if ((response < 200)
            || (response >= 300))
        {
            throw new IOException("Response "+connection.getResponseMessage());
        }

        istr = connection.getInputStream();
        InputStreamReader in = new InputStreamReader(istr);
        BufferedReader read = new BufferedReader(in);
        // The server is expected to answer with the serial as the first line of the response body.
        this.serial = read.readLine();
        connection.disconnect();

        return serial;
    }

    @Override
    public boolean equals(Object o)
    {
        try
        {
            ExTRA x = (ExTRA) o;
            // A non-ExTRA or null argument fails the cast or the dereference and yields false.
            return signature.equals(x.signature);
        } catch (Throwable t)
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        return signature.hashCode();
    }

    /**
     * Generate the contents of the ExTRA report.
     * @return contents of the ExTRA report.
     */
    @Override
    public String toString()
    {
        StringBuilder report = new StringBuilder();
        report.append ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        report.append ("<ExTRA version=\""+VERSION+"\">\n");

        Iterator<Elem> it = elements.values().iterator();
        while (it.hasNext())
        {
            Elem elem = it.next();
            elem.append(report, INDENT);
        }
        report.append ("</ExTRA>\n");

        return report.toString();
    }

    private void computeSignature()
    {
        PrintWriter prt = null;

        try
        {
            MessageDigest md = MessageDigest.getInstance("md5");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            prt = new PrintWriter(bytes);
            throwable.printStackTrace(prt);
            prt.close();

            byte[] digest = md.digest(bytes.toByteArray());
            // The digest is read as a signed two's-complement number, so the signature can be
            // negative. Only equality and the hash code use it.
            signature = new BigInteger(digest);
        } catch (Exception ex)
        {
        }

        if (signature == null)
        {
            try
            {
                StringWriter writer = new StringWriter();
                prt = new PrintWriter(writer);
                throwable.printStackTrace(prt);
                prt.close();
                signature = BigInteger.valueOf(writer.toString().hashCode());
            } catch (Exception ex)
            {
                // This is the last resort. Every report that lands here has signature 0, so all of
                // them compare equal to each other.
                signature = BigInteger.valueOf(0);
            }
        }
    }

    private void merge(Map<String, String> adds)
    {
        Iterator itr = adds.keySet()
                           .iterator();
        while (itr.hasNext())
        {
            String key = (String) itr.next();
            if (key == null)
            {
                continue;
            }
            // Keys already present, null keys and null values are all skipped.
            if (elements.containsKey(key))
            {
                continue;
            }
            String value = adds.get(key);
            if (value != null)
            {
                elements.put(key, new Elem(key, value));
            }
        }
    }


    //----------------------------------------------------------//
    //----------------- Data Collection Section ----------------//
    //----------------------------------------------------------//

    private void storeMemoryData()
    {
        java.lang.management.MemoryMXBean mmxBean = java.lang.management.ManagementFactory.getMemoryMXBean();
        if (mmxBean != null)
        {
            addElement("memoryMX.heap", ""+mmxBean.getHeapMemoryUsage());
            addElement("memoryMX.non-heap", ""+mmxBean.getNonHeapMemoryUsage());
        }

        List<java.lang.management.MemoryPoolMXBean> pools
            = java.lang.management.ManagementFactory.getMemoryPoolMXBeans();
        if ((pools != null)
            && (pools.size()>0))
        {
            StringBuilder poolInfo = new StringBuilder();

            Iterator<java.lang.management.MemoryPoolMXBean> poolItr = pools.iterator();
            while (poolItr.hasNext())
            {
                java.lang.management.MemoryPoolMXBean mpmxBean = poolItr.next();
                if ((mpmxBean==null) || (!mpmxBean.isValid()))
                {
                    continue;
                }

                if (poolInfo.length()>0)
                    poolInfo.append("\n");
                poolInfo.append(mpmxBean.getName()+" "+mpmxBean.getType()+": "+mpmxBean.getUsage());
            }
            if (poolInfo.length()>0)
            {
                addElement("memoryMX.pools", poolInfo.toString());
            }
        }
    }

    private void storeThreadData()
    {
        java.lang.management.ThreadMXBean tBean = java.lang.management.ManagementFactory.getThreadMXBean();
        if (tBean == null)
        {
            return;
        }

        StringBuilder tData = new StringBuilder();
        tData.append(     tBean.getThreadCount()+" running, "
                    +tBean.getPeakThreadCount() +" peak, "
                    +tBean.getTotalStartedThreadCount()+" started\n");

        // A maximum depth of 1 captures only the top frame of each thread.
        for (java.lang.management.ThreadInfo ti : tBean.getThreadInfo(tBean.getAllThreadIds(), 1))
        {
            if (ti == null)
                continue;
            String lockInfo = "";
            if (ti.getLockName()!=null)
            {
                lockInfo = " [lock="+ti.getLockName()
                           +(ti.getLockOwnerId()<0L ? ""
                             : " vs="+ti.getLockOwnerId()+" "+ti.getLockOwnerName())+"]";
            }

            String frameInfo = "";

            StackTraceElement[] frame = ti.getStackTrace();
            if (frame!=null && frame.length>0 && frame[0]!=null)
            {
                frameInfo = " -- at "+frame[0];
            }

            tData.append(ti.getThreadId()+" '"+ti.getThreadName()
                         +"' state="+ti.getThreadState()
                         +lockInfo+frameInfo+"\n");
        }

        addElement("threadInfo", tData.toString());
    }

    private void storeDisplayData()
    {
        GraphicsEnvironment gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gDev = gEnv.getScreenDevices();
        if ((gDev == null)
            || (gDev.length < 1))
        {
            return;
        }

        GraphicsDevice dftDev = gEnv.getDefaultScreenDevice();
        StringBuilder dispInfo = new StringBuilder();

        for (int ix=0; ix<gDev.length; ix++)
        {
            try
            {
                DisplayMode mode = gDev[ix].getDisplayMode();
                Rectangle bnds = gDev[ix].getDefaultConfiguration().getBounds();

                if (dispInfo.length()>0)
                    dispInfo.append("\n");

                dispInfo.append(ix+": "+gDev[ix].getIDstring()
                                +" "+mode.getWidth()+"x"+mode.getHeight()
                                +"x"+mode.getBitDepth()+" @ "+mode.getRefreshRate()
                                +" pos="+bnds.x+","+bnds.y);
                if (gDev[ix] == dftDev)
                {
                    dispInfo.append(" (Default)");
                }
            } catch (Throwable ignored)
            {
            }
        }

        addElement("displays", dispInfo.toString().trim());
    }

    private void storeSystemData()
    {
        java.lang.management.OperatingSystemMXBean osmxBean = java.lang.management.ManagementFactory.getOperatingSystemMXBean();
        if (osmxBean == null)
        {
            return;
        }

        try
        {
            Method m;
            Object val;
            // Reflection lets this run where the method is missing. If the call fails, no load
            // element is added.
            m = osmxBean.getClass().getMethod("getSystemLoadAverage");
            val = m.invoke(osmxBean);
            if (val!=null)
            {
                addElement("load", val.toString());
            }
        } catch (Throwable ignored)
        {
        }

        Class<?> osmxClass = null;
        try
        {
            osmxClass = Class.forName("com.sun.management.OperatingSystemMXBean");
        } catch (Throwable ignored)
        {
        }

        if (osmxClass!=null)
        {
            try
            {
                Method m;
                long totalMem, freeMem;
                m = osmxClass.getMethod("getTotalPhysicalMemorySize");
                totalMem = ((Long) m.invoke(osmxBean)).longValue();
                m = osmxClass.getMethod("getFreePhysicalMemorySize");
                freeMem = ((Long) m.invoke(osmxBean)).longValue();
                if ((totalMem > 0)
                    && (freeMem > 0))
                {
                    // Used memory is total minus free. For example, a total of 8000 and free of
                    // 3000 gives "5000/8000 free=3000". A zero in either value leaves the element
                    // out.
                    addElement("osMemory", (totalMem-freeMem)+"/"+totalMem+" free="+freeMem);
                }
            } catch (Throwable ignored)
            {
            }

            try
            {
                Method m;
                long totalSwap, freeSwap;
                m = osmxClass.getMethod("getTotalSwapSpaceSize");
                totalSwap = ((Long) m.invoke(osmxBean)).longValue();
                m = osmxClass.getMethod("getFreeSwapSpaceSize");
                freeSwap = ((Long) m.invoke(osmxBean)).longValue();
                if ((totalSwap > 0)
                    && (freeSwap > 0))
                {
                    addElement("swap", (totalSwap-freeSwap)+"/"+totalSwap+" free="+freeSwap);
                }
            } catch (Throwable ignored)
            {
            }

            try
            {
                Method m;
                long cpu;
                m = osmxClass.getMethod("getProcessCpuTime");
                cpu = ((Long) m.invoke(osmxBean)).longValue();
                if (cpu > 0)
                {
                    addElement("processCPU", ""+cpu);
                }
            } catch (Throwable ignored)
            {
            }
        }
    }

    /**
     * See if we can dump out free disk storage information.
     */
    private void storeDiskData()
    {
        File[] roots = File.listRoots();
        Class<?>[] emptySig = new Class[] {};
        Method totalSpace = null;
        Method freeSpace = null;
        Method usableSpace = null;

        try
        {
            totalSpace = File.class.getMethod("getTotalSpace", emptySig);
            freeSpace = File.class.getMethod("getFreeSpace", emptySig);
            usableSpace = File.class.getMethod("getUsableSpace", emptySig);

            StringBuffer buf = new StringBuffer();
            for (File file : roots)
            {
                long total = (Long) totalSpace.invoke(file, (Object[]) emptySig);
                // Roots that report zero total space are skipped. Any reflective failure drops the
                // whole disk element.
                if (total == 0)
                {
                    continue;
                }

                long free = (Long) freeSpace.invoke(file, (Object[]) emptySig);
                long usable = (Long) usableSpace.invoke(file, (Object[]) emptySig);

                buf.append(file);
                buf.append(", Total:  "+total);
                buf.append(", Free:   "+free);
                buf.append(", Usable: "+usable);
                buf.append("\n");
            }
            addElement("disk", buf.toString());
        } catch (Exception e)
        {
            return;
        }
    }

    private String generateTrace(Throwable t)
    {
        StringWriter write = new StringWriter();
        PrintWriter print = new PrintWriter(write);
        t.printStackTrace(print);

        String trace = write.toString();
        // Splitting on both \r and \n normalises line endings to \n and drops blank lines.
        StringTokenizer parser = new StringTokenizer(trace, "\n\r");
        StringBuilder buf = new StringBuilder();

        while (parser.hasMoreTokens())
        {
            String line = parser.nextToken();
            if (line.equals(""))
            {
                continue;
            }
            buf.append(line);
            buf.append("\n");
        }
        return buf.toString();
    }
}

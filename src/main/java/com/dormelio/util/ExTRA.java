package com.dormelio.util;

import com.dormelio.compatibility.Compatibility;
import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.platform.Platform;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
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
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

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
import javax.swing.border.Border;

/**
 * ExTRA manages posting of exception reports from the application to a
 * remote trauma center.  Exceptions can also be manually reported with
 * postException().
 */
public class ExTRA extends JFrame
{
    private final static String DFT_MESSAGE = "/com/dormelio/util/ExTRA.html";
    private final static int DFT_HEIGHT = 320;
    private final static int DFT_WIDTH = 480;
    public final static String EXTRA_SETTINGS = ".ExTRA.properties";

    // for localizing strings
    private static I18n i18n = new I18n(ExTRA.class);

    private static TreeMap fields = new TreeMap(new StringComparator());
    private static URL target = null;
    private static String prefix = null;
    private static String messageRsrc = DFT_MESSAGE;
    private static URL messageURL = null;
    private static String messageHtml = null;
    private static ImageIcon icon = null;
    private static LinkedList history = new LinkedList();
    private static LinkedList active = new LinkedList();
    private static boolean exiting = false;
    private static int exitStatus = 0;
    private static LinkedList heirarchies = new LinkedList();

    /**
     * Configure the ExTRA system with the URL for the target trauma center
     * (sendTo) and a brief character prefix string that identifies the
     * application (pfx).
     */
    public static void init(URL sendTo, String pfx)
    {
        target = sendTo;
        prefix = pfx;
        heirarchies.add("com.dormelio");
    }

    /**
     * Sets a new message resource to be displayed in the dialog before
     * the user clicks 'Send Report'.
     */
    public static void setMessageResource(String resource)
    {
        messageRsrc = resource;
        messageURL = null;
        messageHtml = null;
    }

    /**
     * Sets a new message URL to be displayed in the dialog before
     * the user clicks 'Send Report'.
     */
    public static void setMessageURL(URL url)
    {
        messageURL = url;
        messageRsrc = null;
        messageHtml = null;
    }

    /**
     * Sets a the HTML to be displayed in the dialog before the user
     * clicks 'Send Report'.
     */
    public static void setMessageHtml(String html)
    {
        messageHtml = html;
        messageURL = null;
        messageRsrc = null;
    }

    /**
     * Set the icon to be displayed in the dialog frame.
     */
    public static void setIcon(ImageIcon dlgIcon)
    {
        icon = dlgIcon;
    }

    /**
     * Retruns the icon currently being displayed in the dialog frame.
     */
    public static ImageIcon getIcon()
    {
        return icon;
    }

    /**
     * Registers a package heirarchy in which exceptions will be reported.
     * If a stack trace for an exception does not contain any of these
     * heirarchies, the exception will be ignored.  By default only
     * classes in the "com.dormelio" heirarchy are reported.  This
     * function can be used to change the default heirarchy and/or to
     * allow additional heirarchies to be monitored.
     */
    public static void addHeirarchy(String pkg)
    {
        heirarchies.add(pkg);
    }

    /**
     * Un-registers a package as a heirarchy in which to report exceptions.
     * This is the opposite of the addHeirarchy().
     */
    public static void removeHeirarchy(String pkg)
    {
        heirarchies.remove(pkg);
    }

    /**
     * Posts a new exeception and the associated trauma report.
     */
    public static void postException(Throwable t)
    {
        postException(null, t, null);
    }

    /**
     * Posts a new exeception and the associated trauma report.
     */
    public static void postException(String src, Throwable t)
    {
        postException(src, t, null);
    }

    /**
     * This is the main entry point for initiating the generation of
     * an exception report.
     */
    public static void postException(String src, Throwable t, String msg)
    {
        // Nothing is reported until init() has set a target, or after a dialog failed to build and
        // cleared it. The hierarchy test runs before the history test so that ignored exceptions
        // are never recorded in the history.
        if (target == null)
            return;

        if (!checkHeirarchy(t))
            return;

        if (!checkHistory(t))
            return;

        // This comes after checkHistory(), so a trace first seen while exiting is still recorded
        // and will not be reported later.
        if (exiting)
            return;

        // Each report works on its own copy, so "source", "message" and the fixed fields added by
        // the constructor never reach the shared field map.
        TreeMap reportFields = (TreeMap)fields.clone();

        if (src != null)
            reportFields.put("source", src);

        if (msg != null)
            reportFields.put("message", msg);

        ExTRA extra = new ExTRA(reportFields, t);
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the dialog on the screen. For example, a 1024x768 screen gives x = (1024-480)/2
        // = 272 and y = (768-320)/2 = 224.
        extra.setBounds((screen.width-DFT_WIDTH)/2,
            (screen.height-DFT_HEIGHT)/2, DFT_WIDTH, DFT_HEIGHT);

        activate(extra);
    }

    /**
     * Sets a field, or removes it if the value is null
     */
    public static void setField(String name, String value)
    {
        if (value == null)
            fields.remove(name);
        else
            fields.put(name, value);
    }

    /**
     * Gets a field
     */
    public static String getField(String name)
    {
        return (String)fields.get(name);
    }

    /**
     * Returns an iterator over all defined field names
     */
    public static Iterator iterator()
    {
        return fields.keySet().iterator();
    }

    /**
     * Exits the JVM.  If ExTRA dialogs are still open, all other visible
     * frames are hidden and the exit happens when the last dialog closes.
     */
    public static void exit(int status)
    {
        LinkedList closeList = new LinkedList();

        synchronized (active)
        {
            if (exiting)
                return;

            // With no dialogs open, the JVM exits at once. Otherwise the exit is deferred until
            // deactivate() closes the last dialog, using the status saved here.
            if (active.isEmpty())
                System.exit(status);

            // While exiting is set, postException() opens no new dialogs and further exit() calls
            // do nothing.
            exiting = true;
            exitStatus = status;

            // create list of frames to be closed (this will be every frame
            // that is currently visible and that is not an ExTRA dialog)

            try
            {
                // The frame class is looked up once and cached in frameClass. If the lookup or the
                // call fails, no frames are hidden but the exit stays deferred.
                Method getFrames =
                    (frameClass == null ? (frameClass =
                        classForName("java.awt.Frame")) : frameClass).
                        getMethod("getFrames");
                Frame [] frames = (Frame [])getFrames.invoke(null);

                for (int i=0; i < frames.length; i++)
                    if (!active.contains(frames[i]) && frames[i].isVisible())
                        closeList.add(frames[i]);
            }
            catch (Exception ex)
            {
            }
        }

        // Frames are hidden after the lock on active has been released.
        for (Iterator i=closeList.iterator(); i.hasNext(); )
        {
            Frame f = (Frame)i.next();
            f.setVisible(false);
        }
    }

    /**
     * Adds a dialog to the list of open ExTRA dialogs and shows it.
     */
    private static void activate(ExTRA dlg)
    {
        synchronized (active)
        {
            active.add(dlg);
            dlg.setVisible(true);
        }
    }

    /**
     * Removes a report from the list of open ExTRA dialogs.
     */
    private static void deactivate(ExTRA dlg)
    {
        synchronized (active)
        {
            active.remove(dlg);
            dlg.setVisible(false);

            // This is the deferred exit requested by exit() while dialogs were still open.
            if (exiting && active.isEmpty())
                System.exit(exitStatus);
        }
    }

    /**
     * Checks to see if a trauma report with the same stack trace has already
     * been posted.  This function keeps a list of stack traces for reported
     * exceptions and if the same function currently throws an exception that
     * matches one already reported, the traum report is suppressed.
     */
    private static boolean checkHistory(Throwable t)
    {
        PrintWriter prt = null;
        Object sig = null;

        try
        {
            /*
             * Read stack trace and generate a unique key for the history list.
             * The first attempt will be to generate an MD5 checksum of the
             * stack trace.  If former attempt is unsuccessful, the entire text
             * of the stack trace will be used as the key.
             */

            ByteArrayOutputStream str = new ByteArrayOutputStream();
            prt = new PrintWriter(str);
            MessageDigest md = MessageDigest.getInstance ("md5");

            t.printStackTrace(prt);
            prt.close();

            byte[] digest = md.digest (str.toByteArray());
            // The digest is wrapped in a BigInteger because a byte array has no value equality,
            // which equals() below relies on.
            sig = new BigInteger(digest);
        }
        catch (Exception ex)
        {
        }

        // if the md5 key could not be extracted, use the stack trace itself

        if (sig == null)
            try
            {
                StringWriter str = new StringWriter();
                prt = new PrintWriter(str);
                t.printStackTrace(prt);
                prt.close();

                sig = str.toString();
            }
            catch (Exception ex)
            {
                // If the trace cannot even be printed, the report is suppressed.
                return false;
            }

        // check the stack trace against the history list.  If a duplicate is
        // found, return false, else add the current stack trace to the history
        // and return true.

        for (Iterator i=history.iterator(); i.hasNext(); )
            if (sig.equals(i.next()))
                return false;

        // The history only grows, so each distinct trace is reported at most once per run.
        history.add(sig);
        return true;
    }

    /**
     * Returns true if any registered package string occurs anywhere in the printed trace. The
     * match is a plain substring test, so message text can match too. With no hierarchies
     * registered, this always returns false.
     */
    private static boolean checkHeirarchy(Throwable t)
    {
        String trace;

        try
        {
            StringWriter str = new StringWriter();
            PrintWriter prt = new PrintWriter(str);
            t.printStackTrace(prt);
            prt.close();

            trace = str.toString();
        }
        catch (Exception ex)
        {
            return false;
        }

        for (Iterator i=heirarchies.iterator(); i.hasNext(); )
        {
            String heir = (String)i.next();

            if (trace.indexOf(heir) >= 0)
                return true;
        }

        return false;
    }

    /*************************************************************************
     *** This section contains the implementation details for the ExTRA
     *** dialog
     *************************************************************************/

    private TreeMap reportFields = null;
    private Throwable exception = null;
    private JPanel actionPanel = new JPanel();
    private JPanel buttonPanel = new JPanel();
    private JButton sendBtn = new JButton();
    private JButton abortBtn = new JButton();
    private GridLayout buttonLayout = new GridLayout();
    private BorderLayout actionLayout = new BorderLayout();
    private Border blankBorder;
    private JPanel contentPanel = new JPanel();
    private GridBagLayout contentLayout = new GridBagLayout();
    private JLabel emailLabel = new JLabel();
    private JLabel descLabel = new JLabel();
    private JTextField email = new JTextField();
    private JScrollPane descScroller = new JScrollPane();
    private JTextArea desc = new JTextArea();
    private JButton previewBtn = new JButton();
    private JEditorPane message = null;
    private JScrollPane messageScroller = null;

    private ExTRA(TreeMap fld, Throwable t)
    {
        super(i18n.getString("ExTRA.title"));
        DateFormat fmt = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

        reportFields = fld;
        exception = t;

        /*
         * Add fixed fields to the report
         */

        fld.put("jre", Platform.getJavaInfo());
        // The fixed fields are put after the caller's fields, so they replace any caller field
        // with the same name.
        fld.put("os", Platform.getOSName() + " " + Platform.getVersionString());
        fld.put("memory", Platform.getExtendedMemoryStatus());
        fld.put("thread", Thread.currentThread().getName());
        fld.put("version", VersionManager.getInstance().getVersions());
        fld.put("date", fmt.format(new Date()));
        fld.put("trace", generateTrace(t));

        // For these two wrapper types the cause's trace is added under "wrapped".
        if (t instanceof InvocationTargetException)
        {
            InvocationTargetException ite = (InvocationTargetException)t;
            fld.put("wrapped", generateTrace(ite.getTargetException()));
        }
        else if (t instanceof ExceptionInInitializerError)
        {
            ExceptionInInitializerError err = (ExceptionInInitializerError)t;
            fld.put("wrapped", generateTrace(err.getException()));
        }

        /*
         * Initialize GUI
         */

        try
        {
            jbInit();
        }
        catch(Exception e)
        {
            // A dialog that failed to build clears the target, which turns off all later reports
            // in this run.
            target = null;
            Debug.exception(this, "ExTRA", e, true);
        }
    }

    private ExTRA()
    {
        try
        {
            jbInit();
        }
        catch(Exception e)
        {
            target = null;
            Debug.exception(this, "ExTRA", e, true);
        }
    }

    //Component initialization
    private void jbInit() throws Exception
    {
        // the message is taken from the html text if one was provided,
        // else from the message URL, else from the message resource.

        if (messageHtml != null)
            message = new JEditorPane ("text/html", messageHtml);
        else if (messageURL != null)
            message = new JEditorPane(messageURL);
        else if (messageRsrc != null)
        {
            // The resource path is resolved relative to this class.
            URL rsrcUrl = getClass().getResource(messageRsrc);
            message= new JEditorPane(rsrcUrl);
        }

        if (icon != null)
            setIconImage(icon.getImage());

        message.setEditable(false);
        messageScroller = new JScrollPane(message, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        blankBorder = BorderFactory.createEmptyBorder(5,5,5,5);
        sendBtn.setText(i18n.getString("ExTRA.send"));
        sendBtn.addActionListener(new ExTRA_sendBtn_actionAdapter(this));
        abortBtn.setText(i18n.getString("ExTRA.dontSend"));
        abortBtn.addActionListener(new ExTRA_abortBtn_actionAdapter(this));
        buttonPanel.setLayout(buttonLayout);
        actionPanel.setLayout(actionLayout);
        buttonLayout.setColumns(2);
        buttonLayout.setHgap(5);
        buttonLayout.setRows(1);
        buttonLayout.setVgap(5);
        buttonPanel.setBorder(blankBorder);
        contentPanel.setLayout(contentLayout);
        emailLabel.setText(i18n.getString("ExTRA.eMail"));
        descLabel.setText(i18n.getString("ExTRA.description"));
        email.setText(getEmail());
        desc.setText("");
        previewBtn.setText(i18n.getString("ExTRA.preview"));
        previewBtn.addActionListener(new ExTRA_previewBtn_actionAdapter(this));
        getContentPane().add(actionPanel, BorderLayout.SOUTH);
        actionPanel.add(buttonPanel, java.awt.BorderLayout.EAST);
        buttonPanel.add(previewBtn, null);
        buttonPanel.add(abortBtn, null);
        buttonPanel.add(sendBtn, null);
        getContentPane().add(contentPanel, BorderLayout.CENTER);
        contentPanel.add(emailLabel, new GridBagConstraint(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 0, 3), 0, 0));
        contentPanel.add(descLabel, new GridBagConstraint(0, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(5, 5, 0, 3), 0, 0));
        contentPanel.add(email, new GridBagConstraint(1, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 5), 0, 0));
        contentPanel.add(descScroller, new GridBagConstraint(1, 2, 1, 1, 1.0, 3.5
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 5), 0, 0));
        // The message occupies row 0 across both columns. Its weighty of 10.0, against 3.5 for the
        // description, gives it most of the spare height.
        contentPanel.add(messageScroller, new GridBagConstraint(0, 0, 2, 1, 1.0, 10.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 3, 5), 0, 0));
        descScroller.getViewport().add(desc, null);
    }

    protected void processWindowEvent(WindowEvent e)
    {
        // Closing the window counts as "Don't Send" and removes the dialog from the active list.
        super.processWindowEvent(e);

        if (e.getID() == WindowEvent.WINDOW_CLOSING)
            deactivate(this);
    }

    private String getEmail()
    {
        Properties props = loadProps();
        // Returns null when no address has been saved under this application's prefix.
        return props.getProperty(prefix + ".email");
    }

    private void setEmail(String address)
    {
        Properties props = loadProps();
        String key = prefix + ".email";

        // An empty address removes the saved key rather than storing a blank one.
        if ((address != null) && !address.equals(""))
            props.put(key, address);
        else
            props.remove(key);

        // Rewrites the whole settings file, keeping any other keys that loadProps() read.
        storeProps(props);
    }

    private File getPropsFile()
    {
        String home = System.getProperty("user.home");

        // Without user.home, loading returns empty properties and storing does nothing.
        if (home == null)
            return null;

        return new File(home, EXTRA_SETTINGS);
    }

    private Properties loadProps()
    {
        Properties  props = new Properties ();
        File propFile = getPropsFile();

        if (propFile != null)
            try
            {
                if (propFile.exists())
                {
                    FileInputStream propStream = new FileInputStream (propFile);
                    props.load (propStream);
                    propStream.close ();
                }
            }
            catch(Exception e)
            {
            }

        return props;
    }

    private void storeProps(Properties props)
    {
        File propFile = getPropsFile();

        if (propFile != null)
            try
            {
                FileOutputStream str = new FileOutputStream (propFile);
                Compatibility.storeProperties (props, str, "ExTRA Properties");
                str.close ();
            }
            catch (Exception e)
            {
            }
    }

    private String generateReport()
    {
        StringBuffer report = new StringBuffer();

        report.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        report.append("<ExTRA>\n");

        // The e-mail and description come first. The other fields follow in the comparator's key
        // order.
        appendField(report, "eMail", email.getText());
        appendField(report, "description", desc.getText());

        for (Iterator i=reportFields.keySet().iterator(); i.hasNext(); )
        {
            String name = (String)i.next();
            String value = (String)reportFields.get(name);

            // Field names are used as element names without escaping. Only the values are escaped.
            appendField(report, name, value);
        }

        report.append("</ExTRA>\n");
        return report.toString();
    }

    /**
     * Produces the stack trace with CR and CRLF line endings turned into "\n" and blank lines
     * dropped.
     */
    private String generateTrace(Throwable t)
    {
        StringWriter write = new StringWriter();
        PrintWriter print = new PrintWriter(write);

        t.printStackTrace(print);

        String trace = write.toString();
        StringTokenizer parser = new StringTokenizer(trace, "\n\r");
        StringBuffer buf = new StringBuffer();

        while (parser.hasMoreTokens())
        {
            String line = parser.nextToken();

            if (!line.equals(""))
            {
                buf.append(line);
                buf.append("\n");
            }
        }

        return buf.toString();
    }


    private void appendField(StringBuffer report, String field, String value)
    {
        if (value == null)
            return;

        // Null or whitespace-only values produce no element.
        if (value.trim().equals(""))
            return;

        report.append("    <");
        report.append(field);
        report.append(">\n");

        StringTokenizer parser = new StringTokenizer(value, "\n");

        while (parser.hasMoreTokens())
        {
            // Each line is trimmed, so stack frames lose their leading indentation, and the
            // tokenizer drops empty lines.
            String line = escapeXml(parser.nextToken().trim());

            report.append("        ");
            report.append(line);
            report.append("\n");
        }

        report.append("    </");
        report.append(field);
        report.append(">\n");
    }

    // escapes the XML markup characters in a field value
    private static String escapeXml(String text)
    {
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);

            if (c == '&')
                buf.append("&amp;");
            else if (c == '<')
                buf.append("&lt;");
            else if (c == '>')
                buf.append("&gt;");
            else
                buf.append(c);
        }

        return buf.toString();
    }


    void sendBtn_actionPerformed(ActionEvent e)
    {
        String report = generateReport();
        String serial = null;

        try
        {
            HttpURLConnection connection =
                (HttpURLConnection)target.openConnection();

            // The report is sent as the body of an HTTP PUT.
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.connect();

            OutputStream ostr = connection.getOutputStream();
            OutputStreamWriter out = new OutputStreamWriter(ostr, "UTF-8");
            BufferedWriter write = new BufferedWriter(out);

            write.write(report);
            write.close();

            int response = connection.getResponseCode();

            // A non-2xx response is logged. getInputStream() then usually throws for error codes,
            // and that is handled by the catch below.
            if ((response < 200) || (response >= 300))
                Debug.error(this, "send",
                    "Unable to send ExTRA report to " +
                    target +
                    "\n    " +
                    response +
                    " " +
                    connection.getResponseMessage());

            InputStream istr = connection.getInputStream();
            InputStreamReader in = new InputStreamReader(istr);
            BufferedReader read = new BufferedReader(in);

            // The first line of the response is taken as the report serial number. It stays null
            // if sending failed.
            serial = read.readLine();
            connection.disconnect();
        }
        catch (IOException ex)
        {
            Debug.error(this, "send",
                "Unable to send ExTRA report to " +
                target +
                "\n     " +
                ex);
        }

        // The address is saved and the "sent" message is shown whether or not the send succeeded.
        setEmail(email.getText());

        JOptionPane.showMessageDialog(
            getParent(),
            i18n.getString("ExTRA.reportSent", serial),
            i18n.getString("ExTRA.sentTitle"),
            JOptionPane.INFORMATION_MESSAGE);

        deactivate(this);
    }

    void abortBtn_actionPerformed(ActionEvent e)
    {
        deactivate(this);
    }

    void previewBtn_actionPerformed(ActionEvent e)
    {
        // The preview builds the same XML as a send but transmits nothing.
        String report = generateReport();
        PreviewExTRA preview = new PreviewExTRA(this,
            i18n.getString("ExTRA.reportTitle"),
            i18n.getString("ExTRA.ok"), report);

        preview.setResizable(true);
        preview.setBounds(getBounds());
        preview.show();
    }

    /**
     * Turns a checked lookup failure into an unchecked NoClassDefFoundError.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    static Class frameClass;
}

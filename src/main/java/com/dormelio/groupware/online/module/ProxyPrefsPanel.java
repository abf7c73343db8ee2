/*
 * Swing preferences panel for choosing how the client reaches the network: inherit the default
 * proxy, connect directly, or use a SOCKS, HTTPS or HTTP proxy, where HTTP can carry half-duplex
 * and direct-route options. populate reads the stored proxy URL string, picks the matching combo
 * entry and fills the host and port fields. Edits run checkSettings, which sets the shared valid
 * flag and the red error text. apply turns the selection and fields into a URLString, saves it
 * under PREF_PROXY and passes it to ProxyUtils. One ProxyParams per combo label remembers host and
 * port, so switching methods back and forth restores what was typed.
 */
package com.dormelio.groupware.online.module;

import com.dormelio.classroom.client.GeneralPrefsOwner;
import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.gui.component.InvalidPreferenceSettingException;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.net.EndpointCaller;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.dormelio.util.net.ProxyUtils;
import com.dormelio.util.net.URLString;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Guice binds this panel as a singleton, so all injections in one injector share the same instance
 * and its remembered per-method host and port values.
 */
@Singleton
public class ProxyPrefsPanel
    extends AbstractPreferencesPanel
{
    private static I18n i18n = I18n.create(new Object() {});
    /**
     * Set this preference to the text representation of a URLString to set the proxy to use.
     */
    public static final String PREF_PROXY = "classroom.proxy";
    // language strings
    private String useInherit;
    /**
     * Localized combo labels; they double as paramMap keys, and the selected method is identified
     * only by comparing the selected item to them with equals.
     */
    private String overrideDirect;
    private String overrideHTTPS;
    private String overrideHTTP;
    private String overrideHalfHTTP;
    private String overrideDirectHTTP;
    private String overrideDirectHalfHTTP;
    private String overrideSOCKS;

    /**
     * Item order in this combo is relied on by populate, which selects entries by index rather
     * than by label.
     */
    private JComboBox methodPopup;
    private JLabel serverLabel;
    private JTextField serverField;
    private JLabel portLabel;
    private JTextField portField;
    private MultilineLabel messageField;

    /**
     * Written by checkSettings and populate; apply refuses to save while it is false.
     */
    private boolean valid = false;

    /**
     * Host and port remembered for one proxy method, so each combo entry keeps its own values
     * while the user switches between methods.
     */
    class ProxyParams
    {
        private String host;
        private int port;

        public ProxyParams(String method)
        {
            // A null method gets the fallback proxy:8080; "inherit" takes the system default
            // proxy; any other value asks ProxyUtils for that proxy type's defaults. A null host
            // from either lookup falls back to proxy:8080 too.
            if(method == null)
            {
                host = "proxy";
                port = 8080;
            }
            else if(method == "inherit")
            {
                host = ProxyUtils.getDefaultProxyHost();
                port = ProxyUtils.getDefaultProxyPort();
            }
            else
            {
                host = ProxyUtils.getDefaultHostForProxyType(method);
                port = ProxyUtils.getDefaultPortForProxyType(method);
            }
            if(host == null)
            {
                host = "proxy";
                port = 8080;
            }
        }

        /**
         * Captures what the user typed before another method's values overwrite the fields; an
         * unparsable port, such as an empty field, is stored as 8080.
         */
        public void update()
        {
            host = serverField.getText();
            try
            {
                port = Integer.parseInt(portField.getText());
            }
            catch(Throwable t)
            {
                port = 8080;
            }
        }

        /**
         * setText fires the document listeners, which call setModified(true); the flag is saved
         * first and restored afterwards, so merely showing stored values does not mark the panel
         * as changed.
         */
        public void apply()
        {
            boolean mod = isModified();
            serverField.setText(host);
            portField.setText(Integer.toString(port));
            setModified(mod);
        }
    }

    /**
     * Filled once in createContent with one entry per label, including labels whose combo items
     * are never added.
     */
    private Map<String, ProxyParams> paramMap = new HashMap<String, ProxyParams>();

    private ProxyParams currentParams = null;

    @Inject
    public ProxyPrefsPanel(GeneralPrefsOwner owner)
    {
        // The localized title goes to the superclass; the components are built later in
        // createContent.
        super(owner, i18n.getString(StringsProperties.PROXYSETTINGS_TITLE));
    }

    @Override
    protected void createContent()
    {
        GridBagConstraints gbc;
        JPanel p;
        JLabel l;

        setLayout(new BorderLayout());
        p = new JPanel(new GridBagLayout());
        add(p, BorderLayout.NORTH);
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        // The inherit label is formatted with the current default proxy type, so the user sees
        // what will be inherited.
        useInherit = i18n.getString(StringsProperties.PROXYSETTINGS_INHERIT, new Object[]{ProxyUtils.getDefaultProxyType()});
        overrideDirect = i18n.getString(StringsProperties.PROXYSETTINGS_DIRECT);
        overrideSOCKS = i18n.getString(StringsProperties.PROXYSETTINGS_SOCKSPROXY);
        overrideHTTPS = i18n.getString(StringsProperties.PROXYSETTINGS_HTTPSPROXY);
        overrideHTTP = i18n.getString(StringsProperties.PROXYSETTINGS_HTTPPROXY);
        overrideHalfHTTP = i18n.getString(StringsProperties.PROXYSETTINGS_HALFHTTPPROXY);
        overrideDirectHTTP = i18n.getString(StringsProperties.PROXYSETTINGS_DIRECTHTTPPROXY);
        overrideDirectHalfHTTP = i18n.getString(StringsProperties.PROXYSETTINGS_DIRECTHALFHTTPPROXY);
        // Both HTTP half-duplex variants share the "http" defaults; the direct and direct-route
        // entries use the proxy:8080 fallback.
        paramMap.put(useInherit, new ProxyParams("inherit"));
        paramMap.put(overrideDirect, new ProxyParams(null));
        paramMap.put(overrideSOCKS, new ProxyParams("socks"));
        paramMap.put(overrideHTTPS, new ProxyParams("https"));
        paramMap.put(overrideHTTP, new ProxyParams("http"));
        paramMap.put(overrideHalfHTTP, new ProxyParams("http"));
        paramMap.put(overrideDirectHTTP, new ProxyParams(null));
        paramMap.put(overrideDirectHalfHTTP, new ProxyParams(null));
        gbc.gridy = 0;
        gbc.insets.top = 0;
        gbc.insets.left = 0;
        l = new JLabel(i18n.getString(StringsProperties.PROXYSETTINGS_METHODLABEL));
        l.setLabelFor(methodPopup);
        p.add(l, gbc);
        gbc.insets.left = 6;
        methodPopup = new JComboBox();
        methodPopup.addItem(useInherit);
        methodPopup.addItem(overrideDirect);
        methodPopup.addItem(overrideSOCKS);
        // HTTPS and HTTP entries exist only when EndpointCaller reports that tunnel method
        // available, which shifts the indexes populate must compute.
        if(EndpointCaller.isTunnelMethodAvailable("https"))
        {
            methodPopup.addItem(overrideHTTPS);
        }
        if(EndpointCaller.isTunnelMethodAvailable("http"))
        {
            methodPopup.addItem(overrideHTTP);
            methodPopup.addItem(overrideHalfHTTP);
            methodPopup.addItem(overrideDirectHTTP);
            methodPopup.addItem(overrideDirectHalfHTTP);
        }
        p.add(methodPopup, gbc);
        // Selection happens before the action listener is registered below, so building the panel
        // does not run doMethodPopup or mark it modified.
        methodPopup.setSelectedIndex(0);
        gbc.gridy++;
        gbc.insets.top = 6;
        gbc.insets.left = 0;
        serverLabel = new JLabel(i18n.getString(StringsProperties.PROXYSETTINGS_SERVERLABEL));
        serverLabel.setLabelFor(serverField);
        p.add(serverLabel, gbc);
        gbc.insets.left = 6;
        serverField = new JTextField(20);
        p.add(serverField, gbc);
        gbc.gridy++;
        gbc.insets.top = 6;
        gbc.insets.left = 0;
        portLabel = new JLabel(i18n.getString(StringsProperties.PROXYSETTINGS_PORTLABEL));
        portLabel.setLabelFor(portField);
        p.add(portLabel, gbc);
        gbc.insets.left = 6;
        portField = new JTextField(4);
        p.add(portField, gbc);
        gbc.gridy++;
        gbc.insets.top = 6;
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 100.0;
        gbc.insets.left = 0;
        messageField = new MultilineLabel();
        // Dark red text; checkSettings fills this label with the validation errors or clears it.
        messageField.setForeground(new Color(192, 0, 0));
        p.add(messageField, gbc);
        methodPopup.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                doMethodPopup();
            }
        });
        serverField.getDocument().addDocumentListener(new DocumentListener()
        {
            public void insertUpdate(DocumentEvent e)
            {
                doServerField();
            }

            public void removeUpdate(DocumentEvent e)
            {
                doServerField();
            }

            public void changedUpdate(DocumentEvent e)
            {
                doServerField();
            }
        });
        portField.getDocument().addDocumentListener(new DocumentListener()
        {
            public void insertUpdate(DocumentEvent e)
            {
                doPortField();
            }

            public void removeUpdate(DocumentEvent e)
            {
                doPortField();
            }

            public void changedUpdate(DocumentEvent e)
            {
                doPortField();
            }
        });
        ((AbstractDocument)portField.getDocument()).setDocumentFilter(new DocumentFilter()
        {
            @Override
            public void insertString(final DocumentFilter.FilterBypass fb, final int offset, final String text, final AttributeSet attr) throws BadLocationException
            {
                final String txt = filter(text);
                if(txt != null && txt.length() > 0)
                {
                    fb.insertString(offset, txt, attr);
                }
            }

            @Override
            public void replace(final DocumentFilter.FilterBypass fb, final int offset, final int length, final String text, final AttributeSet attrs) throws BadLocationException
            {
                final String txt = filter(text);
                if(txt != null && txt.length() > 0)
                {
                    fb.replace(offset, length, txt, attrs);
                }
            }

            private String filter(final String text)
            {
                if(text == null)
                {
                    return null;
                }
                final StringBuffer b = new StringBuffer();
                for(int i = 0; i < text.length(); i++)
                {
                    final char ch = text.charAt(i);
                    if(Character.isDigit(ch))
                    {
                        b.append(ch);
                    }
                }
                return b.toString();
            }
        });
    }

    @Override
    protected synchronized void populate(Preferences preferences)
    {
        String serverName;
        String portName;
        String protocol;
        URLString current = null;
        String url;

        // A missing or malformed stored URL leaves current null, which is treated like the inherit
        // choice below.
        url = preferences.getSetting(PREF_PROXY);
        if(url != null)
        {
            try
            {
                current = new URLString(url);
            }
            catch(MalformedURLException ex)
            {
                url = null;
            }
        }
        // Messages are cleared and valid is reset here; checkSettings at the end recomputes both
        // for the restored values.
        messageField.setText(null);
        valid = true;
        if(current == null)
        {
            methodPopup.setSelectedIndex(0);
            protocol = "inherit";
            serverName = "proxy";
            portName = String.valueOf(8080);
        }
        else
        {
            protocol = current.getProtocol();
            serverName = current.getHost();
            if(serverName == null)
            {
                serverName = "";
            }
            // A URL without a positive port yields an empty port field rather than a number.
            portName = (current.getPort() > 0 ? Integer.toString(current.getPort()) : "");
            // Indexes follow the order items are added in createContent: 1 direct, 2 SOCKS, 3
            // HTTPS when available, then the four HTTP variants.
            int idx = 1;
            // Protocols with no matching entry, including "direct" or a tunnel type that is not
            // available, fall back to index 1, the direct entry.
            if(protocol.equals("socks"))
            {
                idx = 2;
            }
            else if(protocol.equals("https") && EndpointCaller.isTunnelMethodAvailable("https"))
            {
                idx = 3;
            }
            else if(protocol.equals("http") && EndpointCaller.isTunnelMethodAvailable("http"))
            {
                final String opts = current.getName();
                // The HTTP base index is 4 with HTTPS present, else 3. The options bits then
                // select the variant in the order the items were added: duplex=half adds 1,
                // route=direct adds 2. For example "duplex=half,route=direct" with HTTPS available
                // gives 4 + 3 = 7, the direct half-duplex entry.
                idx = EndpointCaller.isTunnelMethodAvailable("https") ? 4 : 3;
                if(opts != null)
                {
                    final StringTokenizer parser = new StringTokenizer(opts, ",");
                    int adjust = 0;
                    while(parser.hasMoreTokens())
                    {
                        final String option = parser.nextToken();
                        if(option.equalsIgnoreCase("duplex=half"))
                        {
                            adjust |= 0x1;
                        }
                        else if(option.equalsIgnoreCase("route=direct"))
                        {
                            adjust |= 0x2;
                        }
                    }
                    idx += adjust;
                }
            }
            else
            {
                idx = 1;
            }
            methodPopup.setSelectedIndex(idx);
        }
        // Setting the text fires the document listeners, so checkSettings and setModified run here
        // as well.
        serverField.setText(serverName);
        portField.setText(portName);
        String method = (String)methodPopup.getSelectedItem();
        // Tracks the restored method so the first doMethodPopup afterwards updates the right
        // ProxyParams. Only inherit has its fields overwritten with the inherited defaults; other
        // methods keep the values from the stored URL.
        currentParams = paramMap.get(method);
        if(method.equals(useInherit))
        {
            // initializing with inherit settings
            currentParams.apply();
        }
        enableFields();
        checkSettings();
    }

    @Override
    protected void apply(Preferences preferences) throws InvalidPreferenceSettingException
    {
        // The exception hands this panel to the caller when checkSettings last found errors.
        if(!valid)
        {
            throw new InvalidPreferenceSettingException(this);
        }
        // Defaults used by the direct choices, which store host "none" and port 1 instead of
        // reading the disabled fields.
        String host = "none";
        int port = -1;
        final String selected = (String)methodPopup.getSelectedItem();
        URLString current;
        String proto, options = null;
        boolean directOption = false;

        if(selected.equals(useInherit))
        {
            current = null;
        }
        else
        {
            proto = null;
            if(selected.equals(overrideDirect))
            {
                proto = "direct";
                host = "none";
                port = 1;
            }
            else if(selected.equals(overrideHTTPS))
            {
                proto = "https";
            }
            else if(selected.equals(overrideHTTP))
            {
                proto = "http";
            }
            else if(selected.equals(overrideHalfHTTP))
            {
                proto = "http";
                options = "duplex=half";
            }
            else if(selected.equals(overrideDirectHTTP))
            {
                proto = "http";
                host = "none";
                port = 1;
                directOption = true;
                options = "route=direct";
            }
            else if(selected.equals(overrideDirectHalfHTTP))
            {
                proto = "http";
                host = "none";
                port = 1;
                directOption = true;
                options = "duplex=half,route=direct";
            }
            else if(selected.equals(overrideSOCKS))
            {
                proto = "socks";
            }

            // Only methods that go through a proxy server read the fields. A non-numeric port, a
            // port outside 1 to 65535, or an empty host makes apply return without changing the
            // stored preference or the active proxy.
            if(proto != "direct" && !directOption)
            {
                try
                {
                    port = Integer.parseInt(portField.getText());
                }
                catch(NumberFormatException ex)
                {
                    return;
                }
                if(port < 1 || port > 65535)
                {
                    return;
                }
                host = serverField.getText();
                if(host == null || host.equals(""))
                {
                    return;
                }
            }

            // For example the half-duplex HTTP entry with host "proxy" and port 3128 builds
            // URLString("http", "proxy", 3128, "duplex=half"); populate later decodes the same
            // options back into that entry.
            current = new URLString(proto, host, port, options);
        }
        // Inherit removes the setting entirely and passes null to ProxyUtils, so the default proxy
        // applies again.
        if(current == null)
        {
            preferences.clearSetting(PREF_PROXY);
            ProxyUtils.applyProxy(null);
        }
        else
        {
            preferences.setSetting(PREF_PROXY, current.toString());
            ProxyUtils.applyProxy(current);
        }
    }

    @Override
    protected void reset(Preferences preferences)
    {
        // Resetting behaves like choosing inherit: the stored URL is removed and a null proxy is
        // applied.
        preferences.clearSetting(PREF_PROXY);
        ProxyUtils.applyProxy(null);
    }

    private void doMethodPopup()
    {
        // Fields are enabled and validated for the new method before its remembered values are
        // loaded. The later setText calls run checkSettings again through the document listeners.
        setModified(true);
        enableFields();
        checkSettings();
        String method = (String)methodPopup.getSelectedItem();
        // update must run before currentParams is replaced, otherwise the fields would already
        // hold the new method's values and the old entry would lose what was typed.
        if(currentParams != null)
        {
            // update the current to remember host and port in case switching to previously selected method
            currentParams.update();
        }
        currentParams = paramMap.get(method);
        if(currentParams != null)
        {
            currentParams.apply();
        }
    }

    /**
     * Called on every insert, remove or attribute change in the server field, so validation
     * follows each keystroke.
     */
    private void doServerField()
    {
        setModified(true);
        checkSettings();
    }

    private void doPortField()
    {
        setModified(true);
        checkSettings();
    }

    /**
     * The server and port fields are disabled for inherit, direct, and both route=direct HTTP
     * choices, matching the choices for which apply ignores them.
     */
    private void enableFields()
    {
        String which = (String)methodPopup.getSelectedItem();
        boolean enabled = !which.equals(useInherit) && !which.equals(overrideDirect) && !which.equals(overrideDirectHTTP) && !which.equals(overrideDirectHalfHTTP);
        serverLabel.setEnabled(enabled);
        serverField.setEnabled(enabled);
        portLabel.setEnabled(enabled);
        portField.setEnabled(enabled);
    }

    /**
     * Validates only when a proxy server is needed; otherwise both errors stay null and the panel
     * is valid. Host must be non-blank after trimming and contain only letters, digits, '.' and
     * '-'; the first bad character is quoted, for example "_" in "proxy_1".
     */
    private void checkSettings()
    {
        String serverErr = null, portErr = null, which;
        int i;
        char c;
        String host, portStr;
        int port;

        which = (String)methodPopup.getSelectedItem();
        if(!which.equals(useInherit) && !which.equals(overrideDirect) && !which.equals(overrideDirectHTTP) && !which.equals(overrideDirectHalfHTTP))
        {
            host = serverField.getText();
            if(host == null || host.trim().length() == 0)
            {
                serverErr = i18n.getString(StringsProperties.PROXYSETTINGS_SERVERBLANKERROR);
            }
            else
            {
                host = host.trim();
                for(i = 0; i < host.length(); i++)
                {
                    c = host.charAt(i);
                    if(!Character.isLetterOrDigit(c) && c != '.' && c != '-')
                    {
                        serverErr = i18n.getString(StringsProperties.PROXYSETTINGS_SERVERINVALIDERROR, new Object[]{host.substring(i, i + 1)});
                        break;
                    }
                }
            }
            // A blank port gets its own message. A non-numeric value or one outside 1 to 65535,
            // such as 70000, gets the range message.
            try
            {
                portStr = portField.getText();
                if(portStr == null || portStr.trim().length() == 0)
                {
                    portErr = i18n.getString(StringsProperties.PROXYSETTINGS_PORTBLANKERROR);
                }
                else
                {
                    port = Integer.parseInt(portStr);
                    if(port < 1 || port > 65535)
                    {
                        portErr = i18n.getString(StringsProperties.PROXYSETTINGS_PORTRANGEERROR);
                    }
                }
            }
            catch(NumberFormatException nfx)
            {
                portErr = i18n.getString(StringsProperties.PROXYSETTINGS_PORTRANGEERROR);
            }
        }
        // Server and port messages are joined with one space in that order, and valid is set false
        // whenever either is present.
        if(serverErr == null && portErr == null)
        {
            valid = true;
            messageField.setText(null);
        }
        else
        {
            valid = false;
            final StringBuffer b = new StringBuffer();
            if(serverErr != null)
            {
                b.append(serverErr);
            }
            if(portErr != null)
            {
                if(b.length() != 0)
                {
                    b.append(' ');
                }
                b.append(portErr);
            }
            messageField.setText(b.toString());
        }
    }

}

package com.dormelio.util;

import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.net.EndpointCaller;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * A <code>JPanel</code> that you can use to prompt for HTTP, HTTPS, and SOCKS
 * proxies, allowing users to connect via non-default proxies.
 */
public class ProxyDialog extends JPanel
{
	// Proxy method

	/**
	 * A proxy inherited from the previous retry. This may be a direct
	 * connection, an HTTPS proxy, or a SOCKS proxy.
	 */
	public static final String INHERIT = "inherit";

	/**
	 * A direct connection proxy override.
	 */
	public static final String DIRECT  = "direct";


	/**
	 * A SOCKS v4 proxy override.
	 */
	public static final String SOCKS   = "socks";

	/**
	 * An HTTPS proxy override.
	 */
	public static final String HTTPS   = "https";

	/**
	 * An HTTP proxy override.
	 */
	public static final String HTTP    = "http";

	// Default ports and host name

	/**
	 * The default host name, "proxy".
	 */
	public static final String DEFAULT_HOST  = "proxy";

	/**
	 * The default SOCKS port, 1080.
	 */
	public static final int    SOCKS_PORT    = 1080;

	/**
	 * The default HTTPS port, 8080.
	 */
	public static final int    HTTPS_PORT    = 8080;

	/**
	 * The default HTTP port, 8080.
	 */
	public static final int    HTTP_PORT     = 8080;

	// Properties

	/**
	 * The name of the SOCKS proxy host property. This property is global to the
	 * VM.
	 */
	public static final String SOCKS_HOST_PROP = "socksProxyHost";

	/**
	 * The name of the SOCKS proxy port property. This property is global to the
	 * VM.
	 */
	public static final String SOCKS_PORT_PROP = "socksProxyPort";

	/**
	 * The name of the HTTPS proxy host property. This property is global to the
	 * VM.
	 */
	public static final String HTTPS_HOST_PROP = "https.proxyHost";

	/**
	 * The name of the HTTPS proxy port property. This property is global to the
	 * VM.
	 */
	public static final String HTTPS_PORT_PROP = "https.proxyPort";

	/**
	 * The name of the optional HTTPS proxy option property. This property is global to the
	 * VM.
	 */
	public static final String HTTPS_OPTS_PROP = "https.proxyOptions";

	/**
	 * The name of the HTTP proxy host property. This property is global to the
	 * VM.
	 */
	public static final String HTTP_HOST_PROP = "http.proxyHost";

	/**
	 * The name of the HTTP proxy port property. This property is global to the
	 * VM.
	 */
	public static final String HTTP_PORT_PROP = "http.proxyPort";

	/**
	 * The name of the optional HTTP proxy option property. This property is global to the
	 * VM.
	 */
	public static final String HTTP_OPTS_PROP = "http.proxyOptions";

	// Old properties

	/**
	 * The name of the old HTTP proxy host property. This property is global to the
	 * VM.
	 */
	public static final String OLD_HOST_PROP = "proxyHost";

	/**
	 * The name of the old HTTP proxy port property. This property is global to the
	 * VM.
	 */
	public static final String OLD_PORT_PROP = "proxyPort";

	/**
	 * The name of the old HTTP proxy set property. This property is global to the
	 * VM.
	 */
	public static final String OLD_SET_PROP = "proxySet";

	/**
	 * The name of the old SOCKS proxy host property. This property is global to the
	 * VM.
	 */
	public static final String FW_HOST_PROP = "firewallHost";

	/**
	 * The name of the old SOCKS proxy port property. This property is global to the
	 * VM.
	 */
	public static final String FW_PORT_PROP = "firewallPort";

	/**
	 * The name of the old SOCKS proxy set property. This property is global to the
	 * VM.
	 */
	public static final String FW_SET_PROP = "firewallSet";

	/**
	 * The name of the proxy override property. This property is global to the
	 * VM.
	 */
	public static final String OVERRIDE_PROP = "proxyOverride";

	/**
	 * An array of system properties that must be frozen to (re)apply inherited
	 * proxy environments.
	 */
	private static final String[] PROXY_PROPS = {
		HTTPS_HOST_PROP, HTTPS_PORT_PROP, HTTPS_OPTS_PROP,
		HTTP_HOST_PROP, HTTP_PORT_PROP, HTTP_OPTS_PROP,
		SOCKS_HOST_PROP, SOCKS_PORT_PROP,
		OLD_HOST_PROP, OLD_PORT_PROP, OLD_SET_PROP,
		FW_HOST_PROP, FW_PORT_PROP, FW_SET_PROP
	};

	/**
	 * The prefix used when saving proxy properties.
	 */
	private static final String SAVE_PREFIX = "ProxyDialog.save.";

	/**
	 * The localization "bundle".
	 */
	static I18n i18n = new I18n(new Object() {});

	/**
	 * The flag that indicates properties have been saved.
	 */
	static boolean saved = false;

	Border border1;
	TitledBorder titledBorder1;
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	JLabel proxyHostLabel = new JLabel();
	JTextField proxyHost = new JTextField();
	JLabel proxyPortLabel = new JLabel();
	JTextField proxyPort = new JTextField();
	JComboBox proxyType = new JComboBox();

	/**
	 * A string that indicates an inherited proxy. This is only included when
	 * inheriting is allowed.
	 */
	String useInherit;

	/**
	 * A string that overrides any proxies currently set.
	 */
	String overrideDirect;

	/**
	 * A string that overrides any proxies currently set to require an HTTP CONNECT
	 * tunnel, typically over an HTTPS connection.
	 */
	String overrideHTTPS;

	/**
	 * A string that overrides any proxies currently set to require an HTTP CONNECT
	 * tunnel, typically over an HTTP connection.
	 */
	String overrideHTTP;

	/**
	 * A string that overrides any proxies currently set to require an HTTP CONNECT
	 * tunnel, typically over an HTTP connection, and uses HTTP options to indicate
	 * a half-duplex connection.
	 */
	String overrideHalfHTTP;

	/**
	 * A string that overrides any proxies currently set to require a SOCKS
	 * tunnel.
	 */
	String overrideSOCKS;

	public ProxyDialog()
	{
		try  {
			jbInit();
		}
		catch (Exception e)  {
			// Failures while building the panel are reported rather than thrown, so the
			// constructor always returns a panel, which may be partly built.
			Debug.exception(this, "ProxyDialog", e, true);
		}
	}

	private void jbInit() throws Exception
	{
		// Before anything else, we save the current Java proxy properties.

		String saved = getSaved();

		useInherit = i18n.getString("ProxyDialog.inherit", saved);
		overrideDirect = i18n.getString("ProxyDialog.direct");
		overrideHTTPS = i18n.getString("ProxyDialog.httpsProxy");
		overrideHTTP = i18n.getString("ProxyDialog.httpProxy");
		overrideHalfHTTP = i18n.getString("ProxyDialog.halfHttpProxy");
		overrideSOCKS = i18n.getString("ProxyDialog.socks4Proxy");

		border1 = BorderFactory.createEtchedBorder(Color.white,new Color(148, 145, 140));
		titledBorder1 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(148, 145, 140)),i18n.getString("ProxyDialog.panelTitle"));
		this.setBorder(titledBorder1);
		this.setLayout(gridBagLayout1);
		proxyHostLabel.setText(i18n.getString("ProxyDialog.serverLabel"));
		proxyPortLabel.setText(i18n.getString("ProxyDialog.portLabel"));
		proxyHost.setText(DEFAULT_HOST);
		proxyPort.setText("0");
		proxyType.addItem(overrideDirect);
		proxyType.addItem(overrideSOCKS);
		// Tunnel entries appear only when EndpointCaller supports that method. The selection
		// indexes in showProxyDialog depend on this order.
		if (EndpointCaller.isTunnelMethodAvailable(HTTPS))
		{
			proxyType.addItem(overrideHTTPS);
		}
		if (EndpointCaller.isTunnelMethodAvailable(HTTP))
		{
			proxyType.addItem(overrideHTTP);
			proxyType.addItem(overrideHalfHTTP);
		}
		proxyType.setEditable(false);
		proxyType.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				proxyType_itemStateChanged(e);
			}
		});
		// Row 0 holds the type combo box across two columns. Row 1 holds host label, host, port
		// label and port. The host field takes the extra width, and the port field gets 30 pixels
		// of padding.
		this.add(proxyHostLabel, new GridBagConstraint(0, 1, 1, 1, 0.0, 0.0
			,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 50, 0, 5), 0, 0));
		this.add(proxyPortLabel, new GridBagConstraint(2, 1, 1, 1, 0.0, 0.0
			,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 0, 5), 0, 0));
		this.add(proxyType, new GridBagConstraint(0, 0, 2, 1, 0.0, 0.0
			,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		this.add(proxyHost, new GridBagConstraint(1, 1, 1, 1, 5.0, 0.0
			,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));
		this.add(proxyPort, new GridBagConstraint(3, 1, 1, 1, 0.0, 0.0
			,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 0, 0, 5), 30, 0));
	}

	/**
	 * Toggles whether we allow "inherit proxy" as an option.
	 */

	void setInheritOK(boolean inherit)
	{
		// Without this guard, repeated calls would insert a second inherit entry, or remove the
		// direct entry when inherit is absent.
		if (inherit == isInheritOK())
			return;

		if (inherit)
			proxyType.insertItemAt(useInherit, 0);
		else
			proxyType.removeItemAt(0);
	}

	/**
	 * Returns whether the "inherit proxy" option is available.
	 */

	boolean isInheritOK()
	{
		// Index 0 always exists, because direct and SOCKS are added unconditionally.
		String first = (String) proxyType.getItemAt(0);
		return (first.equals(useInherit));
	}

	/**
	 * Enables or disables the other fields based on the selected type.
	 */

	void enableItems()
	{
		String which = (String) proxyType.getSelectedItem();
		// Host and port mean nothing for inherit or direct, so they are disabled then.
		boolean enabled = !which.equals(useInherit) && !which.equals(overrideDirect);

		proxyHost.setEnabled(enabled);
		proxyPort.setEnabled(enabled);
	}

	void proxyType_itemStateChanged(ItemEvent e) {
		enableItems();
	}

	/**
	 * Displays the proxy dialog and returns:<ul>
	 * <li><code>null</code> to indicate the previous proxy settings
	 *   should be inherited, or</li>
	 * <li>a '<code>http</code>' or '<code>https</code>' URL with a callable host
	 *   name and port number set to the chosen proxy if the OK button is pressed, or</li>
	 * <li>a '<code>socks</code>' URL with a callable host name and port number
	 *   set to the chosen SOCKS proxy if the OK button is pressed, or</li>
	 * <li>a '<code>direct</code>' URL with the host name '<code>none</code>' and
	 *   port number <code>1</code> indicating that no proxy should be used, or</li>
	 * <li>the given <code>current</code> value if the dialog is cancelled.</li>
	 * </ul>
	 * <p><b>Note:</b> This method traverses all of the proxy-related system
	 * properties the first time it executes and saves their values. On subsequent
	 * invokations, the traversal is a no-op. If you change any of these properties
	 * outside of this class, all bets as to what will happen are off. Save things
	 * before you change them!
	 * @param parent    the parent component for the dialog when needed.
	 * @param title     the string to use for the dialog title.
	 * @param current   a '<code>http</code>', '<code>https</code>', or
	 *   '<code>socks</code>' URL pre-set to your default proxy. The host name
	 *   should be a callable name or a dotted-quad literal.
	 * @param canInherit <code>true</code> to offer an option to continue using
	 *   whatever decisions have already been made.
	 * @return <code>null</code> to use the previous proxy, or:<br>
	 *   A <code>URLString</code> containing the selected options by protocol,
	 *   host, and port.
	 */

	public static URLString showProxyDialog(Component parent, String title, URLString current, boolean canInherit)
	{
		// Create the pane and load in the defaults.

		final ProxyDialog panel = new ProxyDialog();

		// Before anything else, we save the current Java proxy properties.

		setSaved();
		panel.setInheritOK(canInherit);

		String proto, hName, pName;

		if (current == null)
		{
			// Index 0 is inherit when it is offered, and direct otherwise.
			panel.proxyType.setSelectedIndex(0);
			if (!canInherit)
				current = new URLString(DIRECT, DEFAULT_HOST, -1, null);

			proto = canInherit ? INHERIT : DIRECT;
			hName = "proxy";
			pName = "0";
		}
		else
		{
			proto = current.getProtocol();

			hName = current.getHost();
			if (hName == null)
				hName = "";

			// A port of 0 or less shows as an empty field.
			pName = current.getPort() > 0 ? Integer.toString(current.getPort()) : "";

			int idx=0;
			// These indexes follow the order jbInit adds entries: direct, SOCKS, HTTPS, HTTP,
			// half-duplex HTTP. An HTTP URL whose options field is non-empty selects the
			// half-duplex entry.
			if (proto.equals(SOCKS)) {
				idx = 1;
			}
			else if (proto.equals(HTTPS) && EndpointCaller.isTunnelMethodAvailable(HTTPS)) {
				idx = 2;
			}
			else if (proto.equals(HTTP) && EndpointCaller.isTunnelMethodAvailable(HTTP)) {
				// use full-duplex index by default, but may choose half-duplex below
				idx = EndpointCaller.isTunnelMethodAvailable(HTTPS) ? 3 : 2;

				// we have more information than we give to the dialog box, judge half
				// duplex by the options field
				if (current.getName() != null && !current.getName().equals("")) {
					// for now a non-empty options field can only mean half duplex
					idx++;
				}
			} else
				idx = 0;

			// The inherit entry, when offered, sits at index 0 and shifts every other entry down
			// by one, so the computed index is bumped to match.
			if (canInherit) idx++;
			panel.proxyType.setSelectedIndex(idx);
		}

		panel.proxyHost.setText(hName);
		panel.proxyPort.setText(pName);
		panel.enableItems();

		// Do the modal dialog.

		Object[] message = { panel };

		// The dialog is rebuilt on each pass. A validation error ends with continue, which shows
		// it again with the panel's current entries kept, until the user either picks OK with
		// valid input or cancels.
		while (true)
		{
			JOptionPane pane = new JOptionPane(message, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, null, null);
			JDialog dialog = pane.createDialog(parent, title);
			dialog.addWindowListener(new WindowAdapter() {
				public void windowActivated(WindowEvent we) {
					// Focus goes to the panel each time the dialog becomes active.
					panel.requestFocus();
				}
			});
			dialog.show();

			int option = -1;
			Object selectedValue = pane.getValue();
			// If the window is closed without pressing a button, the value is not an Integer, so
			// option stays -1 and the call is treated as cancel.
			if (selectedValue instanceof Integer) option = ((Integer) selectedValue).intValue();

			if (option != JOptionPane.OK_OPTION) break;

			// Out with the old...

			String host = "none", options = null;
			int port = -1;
			String selected = (String) panel.proxyType.getSelectedItem();
			// Picking inherit returns null, which applyProxy takes to mean "restore the saved
			// settings".
			if (selected.equals(panel.useInherit))
				return null;
			else if (selected.equals(panel.overrideDirect))
			{
				proto = DIRECT;
				host = "none";
				// A direct choice is reported as host "none", port 1, and skips host and port
				// validation.
				port = 1;
			}
			else if (selected.equals(panel.overrideHTTPS))
				proto = HTTPS;
			else if (selected.equals(panel.overrideHTTP))
				proto = HTTP;
			else if (selected.equals(panel.overrideHalfHTTP)) {
				proto = HTTP;
				// Only the half-duplex HTTP choice carries an options value. A null options value
				// leaves the options properties unset in applyProxy.
				options = "duplex=half";
			}
			else if (selected.equals(panel.overrideSOCKS))
				proto = SOCKS;

			// In with the new...

			if (proto != DIRECT)
			{
				try
				{
					port = Integer.parseInt(panel.proxyPort.getText());
				}
				catch (NumberFormatException ex)
				{
					JOptionPane.showMessageDialog(
						parent,
						i18n.getString("ProxyDialog.invalidProxyPort", panel.proxyPort.getText()),
						i18n.getString("ProxyDialog.invalidProxyTitle"),
						JOptionPane.ERROR_MESSAGE);
					continue;
				}

				// Only 1 to 65535 is accepted, so the initial "0" or an empty port field is
				// rejected.
				if (port < 1 || port > 65535)
				{
					JOptionPane.showMessageDialog(
						parent,
						i18n.getString("ProxyDialog.invalidProxyPort", panel.proxyPort.getText()),
						i18n.getString("ProxyDialog.invalidProxyTitle"),
						JOptionPane.ERROR_MESSAGE);
					continue;
				}

				host = panel.proxyHost.getText();
				if (host == null || host.equals(""))
				{
					JOptionPane.showMessageDialog(
						parent,
						i18n.getString("ProxyDialog.invalidProxyHost", host),
						i18n.getString("ProxyDialog.invalidProxyTitle"),
						JOptionPane.ERROR_MESSAGE);
					continue;
				}
			}

			return new URLString(proto, host, port, options);
		}

		// On cancel this returns the caller's value. When it was null and inheriting was not
		// allowed, it has been replaced by a direct URLString with port -1.
		return (current);
	}

	/**
	 * Returns the current default proxy type. This method returns one of
	 * <code>SOCKS</code>, <code>HTTPS</code>, <code>HTTP</code>, or <code>DIRECT</code>.
	 */

	public static String getCurrentProxyType()
	{
		// setSaved runs first so that on a 1.1 JVM the old properties are copied to the new names
		// before they are checked. Precedence here is SOCKS, then HTTPS, then HTTP. A protocol
		// counts only if both its host and port are set.
		Properties props = System.getProperties();
		setSaved();

		if (props.getProperty(SOCKS_HOST_PROP) != null && props.getProperty(SOCKS_PORT_PROP) != null)
			return (SOCKS);

		if (props.getProperty(HTTPS_HOST_PROP) != null && props.getProperty(HTTPS_PORT_PROP) != null &&
				EndpointCaller.isTunnelMethodAvailable(HTTPS))
			return (HTTPS);

		if (props.getProperty(HTTP_HOST_PROP) != null && props.getProperty(HTTP_PORT_PROP) != null &&
				EndpointCaller.isTunnelMethodAvailable(HTTP))
			return (HTTP);

		return (DIRECT);
	}

	/**
	 * Returns <code>true</code> if the use of system proxy properties is being
	 * overridden, <code>false</code> otherwise.
	 */

	public static boolean isOverride()
	{
		// A missing override property reads as false. Any casing of "true" counts.
		String override = System.getProperty(OVERRIDE_PROP, "false");

		return (override.equalsIgnoreCase("true"));
	}

	/**
	 * Saves the current proxy properties when it first executes. If
	 * already saved, we just return.
	 */

	static void setSaved()
	{
		Properties props = System.getProperties();

		// The snapshot is taken only once per JVM, on the first call. Later changes to the proxy
		// properties made outside this class are never captured, and applySaved will restore the
		// first values.
		if (!saved)
		{
			// See if this is an old 1.1.x JVM.

			if (System.getProperty("java.version", "1.1.8").startsWith("1.1."))
			{
				if (props.getProperty(OLD_SET_PROP, "false").equalsIgnoreCase("true"))
				{
					String host = props.getProperty(OLD_HOST_PROP);
					String port = props.getProperty(OLD_PORT_PROP);

					if (host != null && port != null)
					{
						// The old proxyHost and proxyPort pair covers both HTTP and HTTPS.
						props.put(HTTP_HOST_PROP, host);
						props.put(HTTP_PORT_PROP, port);
						props.put(HTTPS_HOST_PROP, host);
						props.put(HTTPS_PORT_PROP, port);
					}
				}

				if (props.getProperty(FW_SET_PROP, "false").equalsIgnoreCase("true"))
				{
					String host = props.getProperty(FW_HOST_PROP);
					String port = props.getProperty(FW_PORT_PROP);

					if (host != null && port != null)
					{
						props.put(SOCKS_HOST_PROP, host);
						props.put(SOCKS_PORT_PROP, port);
					}
				}
			}

			// Save the other properties by prefixing their names.

			for (int i=0; i<PROXY_PROPS.length; i++)
			{
				// Only properties that are set get a saved copy. A missing saved key therefore
				// means "was unset", and applySaved relies on that to remove the property.
				String value = props.getProperty(PROXY_PROPS[i]);
				if (value != null)
					props.put(SAVE_PREFIX + PROXY_PROPS[i], value);
			}

			saved = true;
		}
	}

	/**
	 * Returns the saved proxy properties as a string (in URL format). The format
	 * of the string is "<i>proto</i>://<i>host</i>[:<i>port</i>]" where "<i>proto</i>"
	 * is one of "socks", "http", or "https", "<i>host</i>" is the host name, and
	 * "<i>port</i>" is the port (maybe). If nothing is saved, "direct" is returned.
	 */

	static String getSaved()
	{
		Properties props = System.getProperties();
		setSaved();

		String host = props.getProperty(SAVE_PREFIX + HTTPS_HOST_PROP);
		String port = props.getProperty(SAVE_PREFIX + HTTPS_PORT_PROP);

		if (host != null)
			return (HTTPS+"://"+host+(port == null ? "" : (":"+port)));

		host = props.getProperty(SAVE_PREFIX + SOCKS_HOST_PROP);
		port = props.getProperty(SAVE_PREFIX + SOCKS_PORT_PROP);

		if (host != null)
			return (SOCKS+"://"+host+(port == null ? "" : (":"+port)));

		host = props.getProperty(SAVE_PREFIX + HTTP_HOST_PROP);
		port = props.getProperty(SAVE_PREFIX + HTTP_PORT_PROP);

		if (host != null)
			return (HTTP+"://"+host+(port == null ? "" : (":"+port)));

		return (DIRECT);
	}

	/**
	 * Applies any saved proxy settings to the local JVM, thereby "undoing" any
	 * of our local overrides, and clears the override flag.
	 */

	static void applySaved()
	{
		Properties props = System.getProperties();
		setSaved();

		for (int i=0; i<PROXY_PROPS.length; i++)
		{
			String value = props.getProperty(SAVE_PREFIX + PROXY_PROPS[i]);

			// A property with no saved copy is removed, so proxies this class set later are undone
			// rather than left in place.
			if (value == null)
				props.remove(PROXY_PROPS[i]);
			else
				props.put(PROXY_PROPS[i], value);
		}

		// Restoring the snapshot ends any override.
		props.put(OVERRIDE_PROP, "false");
	}

	/**
	 * Clears all of the SOCKS, HTTPS, and HTTP proxy properties.
	 */

	static void clearProps()
	{
		Properties props = System.getProperties();

		// This removes the old property names too, and marks the JVM settings as overridden.
		for (int i=0; i<PROXY_PROPS.length; i++)
			props.remove(PROXY_PROPS[i]);

		props.put(OVERRIDE_PROP, "true");
	}

	/**
	 * Applies a proxy, defaults, or <code>null</code> to the proxy properties for
	 * the local JVM. <code>null</code> indicates that previously saved information
	 * should be used, while a protocol of "direct" will clear any and all proxy
	 * properties. If your proxy is an unknown protocol, the previously saved
	 * information is restored.
	 * @param proxy a URL with the proxy protocol (can be null to restore
	 *   previous).
	 */

	public static void applyProxy(URLString proxy)
	{
		Properties props = System.getProperties();
		setSaved();
		String proxyPort;

		if (proxy == null)
		{
			applySaved();
			return;
		}

		String proto = proxy.getProtocol();
		String proxyHost = proxy.getHost();
		String proxyOpts = proxy.getName();

		// Each branch clears every proxy property first, so no host from an earlier protocol
		// lingers. If https or http is chosen but its tunnel method is unavailable, the call falls
		// to the last branch and the saved settings are restored.
		if (proxy.getProtocol().equals(SOCKS))
		{
			clearProps();
			// Only a negative port takes the default, for example -1 becomes "1080". A port of 0
			// is kept as "0".
			if (proxy.getPort() < 0)
				proxyPort = Integer.toString(SOCKS_PORT);
			else
				proxyPort = Integer.toString(proxy.getPort());
			props.put(SOCKS_HOST_PROP, proxyHost);
			props.put(SOCKS_PORT_PROP, proxyPort);
			// The old firewall properties are set alongside the SOCKS ones, so both naming schemes
			// agree.
			props.put(FW_HOST_PROP, proxyHost);
			props.put(FW_PORT_PROP, proxyPort);
			props.put(FW_SET_PROP, "true");
		}
		else if (proxy.getProtocol().equals(HTTPS) && EndpointCaller.isTunnelMethodAvailable(HTTPS))
		{
			clearProps();
			if (proxy.getPort() < 0)
				proxyPort = Integer.toString(HTTPS_PORT);
			else
				proxyPort = Integer.toString(proxy.getPort());
			props.put(HTTPS_HOST_PROP, proxyHost);
			props.put(HTTPS_PORT_PROP, proxyPort);
			if (proxyOpts != null)
			  props.put(HTTPS_OPTS_PROP, proxyOpts);
			// Both the HTTPS and HTTP branches also set the old proxyHost, proxyPort and proxySet
			// properties.
			props.put(OLD_HOST_PROP, proxyHost);
			props.put(OLD_PORT_PROP, proxyPort);
			props.put(OLD_SET_PROP, "true");
		}
		else if (proxy.getProtocol().equals(HTTP) && EndpointCaller.isTunnelMethodAvailable(HTTP))
		{
			clearProps();
			if (proxy.getPort() < 0)
				proxyPort = Integer.toString(HTTP_PORT);
			else
				proxyPort = Integer.toString(proxy.getPort());
			props.put(HTTP_HOST_PROP, proxyHost);
			props.put(HTTP_PORT_PROP, proxyPort);
			if (proxyOpts != null)
			  props.put(HTTP_OPTS_PROP, proxyOpts);
			props.put(OLD_HOST_PROP, proxyHost);
			props.put(OLD_PORT_PROP, proxyPort);
			props.put(OLD_SET_PROP, "true");
		}
		else if (proxy.getProtocol().equals(DIRECT))
		{
			clearProps();
		}
		else
			applySaved();
	}

}

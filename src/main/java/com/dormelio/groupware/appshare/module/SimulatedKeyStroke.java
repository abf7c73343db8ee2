package com.dormelio.groupware.appshare.module;

import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.component.KeyConfigPanel;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

/**
 * Class that encapsulates a simulated KeyStroke that might be sent to a shared
 * application.
 */

public class SimulatedKeyStroke implements Cloneable
{
	// Class Constants:
	
	/** Host type: all hosts */
	public static final int HOST_ALL = 0;
	
	/** Host type: Windows */
	public static final int HOST_WIN = 1;
	
	/** Host type: Mac */
	public static final int HOST_MAC = 2;
	
	/** Host type: X11 */
	public static final int HOST_X11 = 3;
	
	/** I18n object for this class */
	private static I18n i18n = new I18n(SimulatedKeyStroke.class);
	
	/** Un-localized names for each host type, used in encoded properties and debug output */
	private final static String[] HOST_NAMES = { "All", "Win", "Mac", "X11" };

	/** Localized display names for each host type, for the user interface */
	private final static String [] HOST_LOCAL_NAMES = {
		null,							// no local name for ALL
		i18n.getString("SimulatedKeyStroke.hostWindows"),
		i18n.getString("SimulatedKeyStroke.hostMac"),
		i18n.getString("SimulatedKeyStroke.hostX11")
		};
	
	// Instance Data Members:

	/** Primary key code of the keystroke to simulate */
	private int sendCode = 0;

	/** Modifiers for the keystroke to simulate */
	private int sendMods = 0;

	/** Optional trigger key code */
	private int triggerCode = 0;

	/** Modifiers for the trigger key */
	private int triggerMods = 0;

	/** Host type where this keystroke may be simulated */
	private int hostType = 0;

	// Methods:

	/**
	 * Default no-argument constructor sets only defaults
	 */
	public SimulatedKeyStroke()
	{
		// nothing to do
	}

	/**
	 * Initialization constructor sets the primary key and modifier bits, and
	 * does not set a trigger keystroke.
	 *
	 * @param	code primary key code for the keystroke
	 * @param	mods modifiers for the main keystroke
	 */
	public SimulatedKeyStroke(int code, int mods)
	{
		sendCode = code;
		sendMods = mods;
	}

	/**
	 * Initialization constructor sets the primary key, modifier bits and
	 * host type, but does not set a trigger keystroke.
	 *
	 * @param	code primary key code for the keystroke.
	 * @param	mods modifiers for the main keystroke.
	 * @param	host host type where this keystroke applies.
	 */
	public SimulatedKeyStroke(int code, int mods, int host)
	{
		// The host type is stored unchecked. A value outside HOST_ALL..HOST_X11 encodes as "?" and
		// decodes back as HOST_ALL.
		this(code, mods);
		hostType = host;
	}

	/**
	 * Initialization constructor sets the primary keystroke, the trigger
	 * keystroke and the host type.
	 *
	 * @param	code primary key code for the keystroke.
	 * @param	mods modifiers for the main keystroke.
	 * @param	triggerCode trigger key code.
	 * @param	triggerMods modifiers for the trigger key.
	 * @param	host host type where this keystroke applies.
	 */
	public SimulatedKeyStroke(int code, int mods,
			int triggerCode, int triggerMods,
			int host)
	{
		this(code, mods, host);
		this.triggerCode = triggerCode;
		this.triggerMods = triggerMods;
	}

	/**
	 * Create and return a copy of this object.
	 *
	 * @return	a new object with values copied from this object.
	 */
	public Object clone()
	{
		// All five fields are ints, so a new object built from them is a fully independent copy.
		return new SimulatedKeyStroke(sendCode, sendMods,
				triggerCode, triggerMods, hostType);
	}

	/**
	 * Return true if this object describes a valid keystroke to fire, which is
	 * nominally all we test.
	 *
	 * @return	true if a primary key code is set.
	 */
	public boolean isValid()
	{
		// Key code 0 means no primary key. Modifiers, trigger and host type play no part in
		// validity.
		return sendCode != 0;
	}

	/**
	 * Return the primary keystroke for simulation.
	 *
	 * @return	primary keycode for this object
	 */
	public int getKeyCode()
	{
		return sendCode;
	}

	/**
	 * Return the keymodifiers for the primary keystroke.
	 *
	 * @return	modifiers for this object
	 */
	public int getKeyModifiers()
	{
		return sendMods;
	}
	
	/**
	 * Return the keystroke description text (e.g., "Ctrl+Shift+A")
	 *
	 * @return	keystroke description text
	 */
	public String getKeystroke()
	{
		return Platform.getKeystrokeText(sendCode, sendMods);
	}

	/**
	 * Set the trigger keystroke.
	 *
	 * @param	code trigger key code
	 * @param	mods modifiers for the trigger key
	 */
	public void setTriggerKey(int code, int mods)
	{
		triggerCode = code;
		triggerMods = mods;
	}

	/**
	 * Clear the trigger keystroke.
	 */
	public void clearTriggerKey()
	{
		// Zero in both fields is the "no trigger" state that isTriggerKeyDefined tests.
		triggerCode = triggerMods = 0;
	}

	/**
	 * Return the key code of the trigger key.
	 *
	 * @return	trigger key code, or 0 if none
	 */
	public int getTriggerKeyCode()
	{
		return triggerCode;
	}

	/**
	 * Return the special modifiers for the trigger key.
	 *
	 * @return	special modifiers for the trigger key
	 */
	public int getTriggerKeyModifiers()
	{
		return triggerMods;
	}

	/**
	 * Return description text of the trigger keystroke, like "Alt + Backspace"
	 *
	 * @return	trigger key description text, or "" if none is defined
	 */
	public String getTriggerKeyText()
	{
		if (isTriggerKeyDefined()) {
			return Platform.getKeystrokeText(triggerCode, triggerMods);
		}
		else {
			return "";
		}
	}

	/**
	 * Return the trigger keystroke.
	 *
	 * @return	trigger keystroke; null if no trigger key is defined
	 */
	public KeyStroke getTriggerKeyStroke()
	{
		// Returns null rather than a keystroke for trigger code 0, so callers must check before
		// using the result.
		return isTriggerKeyDefined() ?
			KeyStroke.getKeyStroke(triggerCode, triggerMods) :
			null;
	}

	/**
	 * Test whether a trigger keystroke is defined.
	 *
	 * @return	true if a trigger key code is set.
	 */
	public boolean isTriggerKeyDefined()
	{
		// A trigger with modifiers but code 0 still counts as undefined.
		return triggerCode != 0;
	}
	
	/**
	 * Return the host type where this keystroke simulation will apply
	 *
	 * @return	host type; HOST_ALL means all hosts
	 */
	public int getHostType()
	{
		return hostType;
	}
	
	/**
	 * Return the name/value of a particular host.  This method is very specific
	 * to the host enumeration in this class, and is very different semantically
	 * than the {@link #getLocalizedHostName} method.
	 *
	 * @return	host type code enumeration name
	 */
	private String getHostName()
	{
		// An out-of-range host type yields "" here, whereas encodeProperty and toString use "?".
		return ((hostType >= 0) && (hostType < HOST_NAMES.length) ?
				HOST_NAMES[hostType] : "");
	}

	/**
	 * Return localized version of the name to display for the host, or NULL if
	 * there is no name for this host type; similar to {@link #getHostName}, but
	 * returns specific text for the user to see.
	 *
	 * @return	localized host name, or null if there is none
	 */
	public String getLocalizedHostName()
	{
		// HOST_ALL maps to the null table entry, so "all hosts" returns null, the same as an
		// out-of-range type.
		return (hostType >= 0) && (hostType < HOST_LOCAL_NAMES.length) ?
			HOST_LOCAL_NAMES[hostType] :
			null;
	}
	
	/**
	 * Encode this item as a property string, suitable for writing into a
	 * property file.
	 *
	 * @return	an encoded String describing this keystroke.
	 */
	public String encodeProperty()
	{
		String hostName = "?";
		if ((hostType >= 0) && (hostType < HOST_NAMES.length)) {
			hostName = HOST_NAMES[hostType];
		}

		// The layout is sendCode|sendMods|triggerCode|triggerMods|host. For example, Ctrl+Tab for
		// all hosts with no trigger gives "9|2|0|0|All" (VK_TAB 9, CTRL_MASK 2). Every field is an
		// int or a fixed name, so neither "|" nor "," can appear inside a field.
		return String.valueOf(sendCode) + "|" +
			String.valueOf(sendMods) + "|" +
			String.valueOf(triggerCode) + "|" +
			String.valueOf(triggerMods) + "|" +
			hostName;
	}

	/**
	 * Parse a property string produced by {@link #encodeProperty}, and set the
	 * data members in this object.
	 *
	 * @param	val property string to decode, presumably from a property file
	 */
	public void decodeProperty(String val)
	{
		// Zeroing first means a host name that matches nothing leaves HOST_ALL rather than the
		// previous host. If a later token is missing or non-numeric, the fields set before it keep
		// their new values when the exception is thrown.
		triggerCode = sendCode = triggerMods = sendMods = hostType = 0;
		String item;

		// StringTokenizer skips empty tokens, so "9||0|0|All" shifts the fields left and fails on
		// "All". All five fields must be present and non-empty.
		StringTokenizer parser = new StringTokenizer(val, "|");
		sendCode = Integer.parseInt(parser.nextToken());
		sendMods = Integer.parseInt(parser.nextToken());
		triggerCode = Integer.parseInt(parser.nextToken());
		triggerMods = Integer.parseInt(parser.nextToken());
		// Any tokens after the fifth are ignored.
		item = parser.nextToken();
		for (int ix = 0; ix < HOST_NAMES.length; ix++) {
			// Host names match case-insensitively; "?" or an unknown name leaves HOST_ALL.
			if (item.equalsIgnoreCase(HOST_NAMES[ix])) {
				hostType = ix;
				break;
			}
		}
	}

	/**
	 * Return a short description of this keystroke, useful for debugging.
	 *
	 * @return	descriptive string for this object
	 */
	public String toString()
	{
		StringBuffer result = new StringBuffer(32);
		result.append(getClass().getName())
			.append(" key=")
			.append(getKeySequence(sendCode, sendMods));
		if (isTriggerKeyDefined()) {
			result.append(" trigger=")
				.append(getKeySequence(triggerCode, triggerMods));
		}
		// The host is omitted for HOST_ALL, so output with no "host=" part means the keystroke
		// applies to every host.
		if (hostType != HOST_ALL) {
			String hostName = "?";
			if ((hostType >= 0) && (hostType < HOST_NAMES.length)) {
				hostName = HOST_NAMES[hostType];
			}
			result.append(" host=").append(hostName);
		}

		return result.toString();
	}

	/**
	 * Return the text describing a keystroke sequence, where the text reflects
	 * the key code and the modifiers.
	 *
	 * @param	code primary keycode for this sequence
	 * @param	mods modifiers for the keysequence
	 *
	 * @return	readable description of the modifiers and key
	 */
	private String getKeySequence(int code, int mods)
	{
		StringBuffer result = new StringBuffer(16);

		// With no modifiers only the key name is written, so the text never starts with "+".
		if (mods != 0) {
			result.append(
					KeyEvent.getKeyModifiersText(mods))
				.append("+");
		}
		result.append(KeyEvent.getKeyText(code));
		return result.toString();
	}

	/**
	 * Show the configure dialog, allowing the user to select a different
	 * keystroke, trigger key and host type.
	 *
	 * @param	parent component to use for location within the screen.
	 *
	 * @return	true if the user clicked "OK"; return false on cancel
	 */
	public boolean showConfigureDialog(Component parent)
	{
		// The pane works on copies of this object's values; nothing here changes unless the user
		// confirms.
		final ConfigPane content = new ConfigPane(this, sendCode, sendMods);
		final EasyDialog d = new EasyDialog(
				parent, i18n.getString("SimulatedKeyStroke.configTitle"));
		d.setContent(content);
		d.addActionButton(d.makeButton(1), true);
		d.addCancelButton(d.makeButton(0));
		d.setInitialFocus(content.keystrokePanel.getPrimaryComponent());
		d.show();

		// On cancel this object is left exactly as it was before the dialog.
		if (d.wasCanceled()) {
			return false;
		}

		// Propagate the keystrokes that may have been changed
		sendCode = content.getKeyCode();
		sendMods = content.getKeyModifiers();
		if (content.triggerCheck.isSelected()) {
			setTriggerKey(content.triggerCode, content.triggerMods);
		}
		else {
			clearTriggerKey();
		}

		// update the host settings, too
		hostType = content.curHost;
		return true;
	}

	/**
	 * Return an encoded String that describes the entire set of keystrokes in
	 * this array.
	 *
	 * @param	keys collection of simulated keystrokes
	 *
	 * @return	comma-delimited representation of the encoded keys
	 */
	public static String formatSet(ArrayList keys)
	{
		// Entries are joined with "," because encoded keys contain none. An empty list gives "",
		// and two keys give e.g. "9|2|0|0|All,27|2|0|0|All".
		StringBuffer b = new StringBuffer(256);

		Iterator it = keys.iterator();
		while (it.hasNext()) {
			SimulatedKeyStroke key = (SimulatedKeyStroke) it.next();
			if (b.length() > 0) {
				b.append(",");
			}
			b.append(key.encodeProperty());
		}

		return b.toString();
	}

	/**
	 * Return an array list of simulated keystroke objects that were represented
	 * in the string provided.
	 *
	 * @param	data property string; comma-delimited conforming to
	 *			{@link #formatSet}.
	 *
	 * @return	Arraylist of decoded keystrokes
	 */
	public static ArrayList parseSet(String data)
	{
		ArrayList keys = new ArrayList();

		// Empty input or repeated commas produce no tokens, so "" yields an empty list.
		StringTokenizer parser = new StringTokenizer(data, ",");
		while (parser.hasMoreTokens()) {
			String encoded = parser.nextToken();
			try {
				SimulatedKeyStroke key = new SimulatedKeyStroke();
				key.decodeProperty(encoded);
				keys.add(key);
			}
			catch (Throwable t) {
				// A malformed entry is logged and skipped, since it is added only after decoding
				// succeeds; the rest of the set is still parsed.
				Debug.exception(
						SimulatedKeyStroke.class,
						"parseSet", t, true,
						"KeyStroke=" + encoded);
			}
		}

		return keys;
	}

	/**
	 * Make the default set of shared-app keys, based upon the platform type.
	 *
	 * @return	Arraylist of default keystrokes for this platform
	 */
	public static ArrayList makeDefaultSet()
	{
		ArrayList keys = new ArrayList();

		// A platform value with no case here returns an empty list.
		switch (Platform.getPlatform()) {
			case 1:
				keys.add(new SimulatedKeyStroke(KeyEvent.VK_ESCAPE, KeyEvent.CTRL_MASK));
				keys.add(new SimulatedKeyStroke(KeyEvent.VK_TAB, KeyEvent.CTRL_MASK));
				keys.add(new SimulatedKeyStroke(KeyEvent.VK_TAB, KeyEvent.ALT_MASK));
				keys.add(new SimulatedKeyStroke(KeyEvent.VK_TAB,
						KeyEvent.ALT_MASK | KeyEvent.SHIFT_MASK));
				// Meta+C/X/V for Mac hosts, with Ctrl+C/X/V as trigger
				keys.add(new SimulatedKeyStroke(KeyEvent.VK_C,
							KeyEvent.META_MASK, KeyEvent.VK_C, KeyEvent.CTRL_MASK,
							SimulatedKeyStroke.HOST_MAC));
				keys.add(new SimulatedKeyStroke(KeyEvent.VK_X,
							KeyEvent.META_MASK, KeyEvent.VK_X, KeyEvent.CTRL_MASK,
							SimulatedKeyStroke.HOST_MAC));
				keys.add(new SimulatedKeyStroke(KeyEvent.VK_V,
							KeyEvent.META_MASK, KeyEvent.VK_V, KeyEvent.CTRL_MASK,
							SimulatedKeyStroke.HOST_MAC));
				break;

			case 2:
				keys.add(new SimulatedKeyStroke(KeyEvent.VK_SPACE, KeyEvent.META_MASK));
				keys.add(new SimulatedKeyStroke(KeyEvent.VK_TAB, KeyEvent.META_MASK));
				keys.add(new SimulatedKeyStroke(KeyEvent.VK_TAB,
						KeyEvent.META_MASK | KeyEvent.SHIFT_MASK));

				// F9 to F12 without modifiers are added only when this OS check also matches.
				if (Platform.getOS() == Platform.OS_MAC_OS_X) {
					keys.add(new SimulatedKeyStroke(KeyEvent.VK_F9, 0));
					keys.add(new SimulatedKeyStroke(KeyEvent.VK_F10, 0));
					keys.add(new SimulatedKeyStroke(KeyEvent.VK_F11, 0));
					keys.add(new SimulatedKeyStroke(KeyEvent.VK_F12, 0));
				}

				break;

			case 3:
				keys.add(new SimulatedKeyStroke(KeyEvent.VK_ESCAPE, KeyEvent.CTRL_MASK));
				keys.add(new SimulatedKeyStroke(KeyEvent.VK_TAB, KeyEvent.ALT_MASK));
				keys.add(new SimulatedKeyStroke(KeyEvent.VK_TAB,
						KeyEvent.ALT_MASK | KeyEvent.SHIFT_MASK));
				keys.add(new SimulatedKeyStroke(KeyEvent.VK_ESCAPE,
						KeyEvent.ALT_MASK));
				keys.add(new SimulatedKeyStroke(KeyEvent.VK_SPACE,
						KeyEvent.ALT_MASK));
				// Meta+C/X/V for Mac hosts, with Ctrl+C/X/V as trigger
				keys.add(new SimulatedKeyStroke(KeyEvent.VK_C,
							KeyEvent.META_MASK, KeyEvent.VK_C, KeyEvent.CTRL_MASK,
							SimulatedKeyStroke.HOST_MAC));
				keys.add(new SimulatedKeyStroke(KeyEvent.VK_X,
							KeyEvent.META_MASK, KeyEvent.VK_X, KeyEvent.CTRL_MASK,
							SimulatedKeyStroke.HOST_MAC));
				keys.add(new SimulatedKeyStroke(KeyEvent.VK_V,
							KeyEvent.META_MASK, KeyEvent.VK_V, KeyEvent.CTRL_MASK,
							SimulatedKeyStroke.HOST_MAC));
				break;
		}

		return keys;
	}

	/**
	 * The configuration pane displays the current key, and allows the user to
	 * press a new binding, choose a trigger key and restrict the host type.
	 */
	static class ConfigPane extends Box
	{
		/** the pane allowing selection of a new key */
		protected KeyConfigPanel keystrokePanel;

		/** Trigger key selection checkbox */
		protected JCheckBox triggerCheck;

		/** Trigger keyboard capture field */
		protected JTextField triggerField;

		/** Special host selector checkbox */
		protected JCheckBox hostCheck;

		/** Specific host selector combo box */
		protected JComboBox hostSelect;

		/** Current trigger key */
		protected int triggerCode;

		/** Modifiers for the trigger key */
		protected int triggerMods;

		/** Current host type */
		protected int curHost;

		/** Our "parent", the overall item we're configuring */
		private final SimulatedKeyStroke keyStroke;

		/**
		 * Initialize this panel, with initial keystroke bound to the trigger
		 * panel.
		 *
		 * @param	keyStroke our parent keystroke which is changing.
		 * @param	code key code for top-level keystroke
		 * @param	mods modifiers for the top-level keystroke
		 */
		public ConfigPane(final SimulatedKeyStroke keyStroke,
				final int code, final int mods)
		{
			super(BoxLayout.Y_AXIS);
			this.keyStroke = keyStroke;

			triggerCheck = new JCheckBox(
					i18n.getString("SimulatedKeyStroke.triggerCheckbox"));
			triggerField = new JTextField();
			hostCheck = new JCheckBox(
					i18n.getString("SimulatedKeyStroke.hostCheckbox"));
			hostSelect = new JComboBox();

			// initialize to the current key, and then update it later.
			triggerCode = this.keyStroke.triggerCode;
			triggerMods = this.keyStroke.triggerMods;
			curHost = this.keyStroke.hostType;

			// initConfigPane reads keyStroke, curHost and the components created above, so all of
			// these must be assigned before this call.
			initConfigPane(code, mods);
		}

		/**
		 * Return the current key code that we're configured to perform.
		 *
		 * @return	keycode of the current primary keystroke, or 0 for none
		 */
		public int getKeyCode()
		{
			// Reads the key capture panel live, so the value reflects what the user pressed, not
			// the original code.
			return keystrokePanel.getKeyCode();
		}

		/**
		 * Return the modifiers of the current key we'll see.
		 *
		 * @return	modifiers of the current keystroke, or 0 for none
		 */
		public int getKeyModifiers()
		{
			return keystrokePanel.getKeyModifiers();
		}

		/**
		 * Create the contents of the config panel.
		 */
		private void initConfigPane(int code, int mods)
		{
			keystrokePanel = new KeyConfigPanel(code, mods, true);
			String title = i18n.getString("SimulatedKeyStroke.keyBorderTitle");
			keystrokePanel.setBorder(new TitledBorder(title));
			triggerCheck.setToolTipText(
					i18n.getString("SimulatedKeyStroke.triggerCheckboxTip"));

			// The keymap is cleared so keys pressed here are not bound to editing actions; the
			// text is set only by the trigger listeners.
			triggerField.setKeymap(null);		// no key bindings in this field
			triggerField.setColumns(24);
			triggerField.setToolTipText(
					i18n.getString("SimulatedKeyStroke.triggerFieldTip"));
			// The field's enabled state and the checkbox both start from whether a trigger exists,
			// which matches what TriggerCheckListener sets later.
			triggerField.setEnabled(keyStroke.isTriggerKeyDefined());
			triggerField.setText(keyStroke.getTriggerKeyText());
			triggerField.addKeyListener(new TriggerKeyListener(this));

			// The initial state is set before the listener is attached, so setting it does not
			// fire the listener, refocus or retext the field.
			triggerCheck.setSelected(keyStroke.isTriggerKeyDefined());
			triggerCheck.addItemListener(new TriggerCheckListener(this));

			hostCheck.setToolTipText(
					i18n.getString("SimulatedKeyStroke.hostCheckboxTip"));
			hostCheck.setSelected(curHost != SimulatedKeyStroke.HOST_ALL);
			hostCheck.addItemListener(new HostCheckListener(this));

			hostSelect.setToolTipText(
					i18n.getString("SimulatedKeyStroke.hostSelectorTip"));
			hostSelect.addItem(i18n.getString("SimulatedKeyStroke.hostWindows"));
			hostSelect.addItem(i18n.getString("SimulatedKeyStroke.hostMac"));
			hostSelect.addItem(i18n.getString("SimulatedKeyStroke.hostX11"));
			// Combo items follow host-constant order without HOST_ALL, so index = host type − 1;
			// for example, HOST_MAC (2) selects index 1.
			if (curHost != SimulatedKeyStroke.HOST_ALL) {
				hostSelect.setEnabled(true);
				hostSelect.setSelectedIndex(curHost - 1);
			}
			else {
				hostSelect.setEnabled(false);
			}
			// Added after the initial selection, so setSelectedIndex above does not reach this
			// listener.
			hostSelect.addItemListener(new HostSelectListener(this));

			// lay out the trigger and host rows
			JPanel triggerPanel = new JPanel(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();

			gbc.anchor = GridBagConstraints.WEST;
			gbc.gridwidth = 1;
			gbc.weightx = 0.0;
			triggerPanel.add(triggerCheck, gbc);
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.weightx = 1.0;
			// The shared constraints are changed in place: the field gets 8 extra on each side,
			// and the -= below undoes it so the host checkbox lines up with the trigger checkbox.
			gbc.insets.left += 8;
			gbc.insets.right += 8;
			triggerPanel.add(triggerField, gbc);

			JPanel hostPanel = new JPanel(new GridBagLayout());
			gbc.gridwidth = 1;
			gbc.weightx = 0.0;
			gbc.insets.left -= 8;
			gbc.insets.right -= 8;
			hostPanel.add(hostCheck, gbc);
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.weightx = 1.0;
			gbc.insets.left += 8;
			gbc.insets.right += 8;
			hostPanel.add(hostSelect, gbc);

			add(Box.createVerticalStrut(8));
			add(keystrokePanel);
			add(Box.createVerticalStrut(18));
			add(triggerPanel);
			add(Box.createVerticalStrut(18));
			add(hostPanel);
			add(Box.createVerticalStrut(12));
		}
	}
}

package com.dormelio.gui;

import com.dormelio.platform.HotKey;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.StringComparator;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * This class handles hot-keys. 
 */
public class HotKeyMgr
	implements TableModel
{
	/** Character separator. */
	private static final char SEPARATOR = '|';
	
	/** Internal key infomration. */
	class KeyInfo
	{
		/** Name of the key. */
		public String name;
		
		/** Description of the key. */
		public String desc;
		
		/** The hot key that this describes. */
		public ManagedHotKey hotKey;
		
		/**
		 * Construct using the given data.
		 * @param name Name of the key.
		 * @param desc Description of the key.
		 * @param hotKey Resolved hot-key.
		 */
		public KeyInfo(String name, String desc, ManagedHotKey hotKey)
		{
			this.name = name;
			this.desc = desc;
			this.hotKey = hotKey;
		}
	}
	
	
	/** Column names. */
	private static final String[] COL_NAMES =
		new String[] { "desc", "keySeq", "valid" };
	
	/** Column classes. */
	private static final Class[] COL_CLASS =
		new Class[] {
			classForName("java.lang.String"),
			classForName("java.lang.String"),
			classForName("java.lang.Boolean")
		};
	
	/** I18n to use for popups. */
	private I18n i18n = I18n.create(this);
	
	/** Property map used for storage. */
	private Properties props = null;
	
	/** Dictionary of hot keys by name. */
	private HashMap byName = new HashMap();
	
	/** List of hot keys sorted by my description. */
	private ArrayList byDesc = new ArrayList();
	
	/** Lock for the listener list. */
	private Object lock = new Object();
	
	/** List of listeners. */
	private ArrayList listeners = new ArrayList();
	
	/**
	 * Construct a basic hotkey manager with no storage.
	 */
	public HotKeyMgr()
	{
	}

	
	/**
	 * Set the property store that this hot-key manager shuold use to 
	 * manage properties.
	 * @param properties Property map.
	 */
	public void setPropertyStore(Properties properties)
	{
		// Null means no storage: register and changeKey then neither read nor write properties.
		props = properties;
	}
	
	
	/**
	 * Register a new hot-key. If the Properties has a value for the key
	 * it will use that value, otherwise it will use the specified 
	 * defaults. On return, the properties will reflect the value of the
	 * registered key.
	 * @param name Name of the hot-key.
	 * @param desc Descriptive name of the hot key.
	 * @param run Runnable that is invoked when the key is pressed.
	 * @param dftKey Default key code.
	 * @param dftMod Default modifiers.
	 * @return The hot key that was registered.
	 */
	public ManagedHotKey register(String name, String desc, Runnable run,
		int dftKey, int dftMod)
	{
		// Defaults hold unless a stored property decodes completely.
		int key = dftKey;
		int mod = dftMod;
		String prop = null;
		
		// Check for duplicate name:
		if (byName.containsKey(name))
			throw new IllegalArgumentException("Duplicate hot-key name '" + name + "'"); 
		
		if (props != null)
			prop = props.getProperty(name);
		if (prop != null) {
			// Use the values from the properties:
			try {
				// Both parts are decoded before either is assigned, so a malformed value keeps
				// both defaults rather than a mix of stored and default parts.
				int tKey = decodePropKey(prop);
				int tMod = decodePropMod(prop);
				key = tKey;
				mod = tMod;

			}
			catch (NumberFormatException ex) {
				// Ignore, uses defaults.
			}
		}
		
		// Register the key with the platform:
		ManagedHotKey k  = new ManagedHotKey(key, mod, run);
		
		// Add to the mapping:
		byName.put(name, k);
		// Rows are re-sorted after every add, so the row index of an existing key can shift; all
		// row-index lookups go through byDesc.
		byDesc.add(new KeyInfo(name, desc, k));
		Collections.sort(byDesc, new Comparator() {
			Comparator strcmp = new StringComparator(false);
			public int compare(Object l, Object r)
			{
				KeyInfo kiL = (KeyInfo)l;
				KeyInfo kiR = (KeyInfo)r;
				return strcmp.compare(kiL.desc, kiR.desc);
			}
		});

		// Copy back to the properties:
		if (props != null)
			props.put(name, encodeProp(key, mod));
		
		// Let listeners know about the new data:
		fireTableChanged(new TableModelEvent(this));
		
		// By now the property, if a store is set, holds this key in canonical form, e.g. "0041|2"
		// is rewritten as "41|2".
		return k;
	}
	
	
	/**
	 * Encode a key code and its modifiers into one value, the key code in the
	 * low 32 bits and the modifiers in the high 32 bits.
	 */
	public static long serializeHotKey(int keyCode, int modifiers)
	{
		return (((long)modifiers) << 32) | (keyCode & 0xFFFFFFFFL);
	}
	
	
	/**
	 * The key code of a value made by serializeHotKey.
	 */
	public static int deserializeHotKeyCode(long encoded)
	{
		return (int)encoded;
	}
	
	
	/**
	 * The modifiers of a value made by serializeHotKey.
	 */
	public static int deserializeHotKeyModifiers(long encoded)
	{
		return (int)(encoded >>> 32);
	}
	
	
	/**
	 * Decode a hot key preference ("key|modifiers" in hex, as stored here)
	 * into the serializeHotKey form.
	 */
	public static long parseHotKey(String prop)
		throws NumberFormatException
	{
		int separator = prop.indexOf(SEPARATOR);
		if (separator <= 0 || separator >= prop.length() - 1)
			throw new NumberFormatException("Invalid hot key encoding '" + prop + "'");
		return serializeHotKey(Integer.parseInt(prop.substring(0, separator), 16),
			Integer.parseInt(prop.substring(separator + 1), 16));
	}
	
	
	/**
	 * Encode a serializeHotKey value into its preference form ("key|modifiers" in hex).
	 */
	public static String formatHotKey(long encoded)
	{
		return Integer.toHexString(deserializeHotKeyCode(encoded)) + SEPARATOR
			+ Integer.toHexString(deserializeHotKeyModifiers(encoded));
	}
	
	
	/**
	 * Lookup a hot key by name.
	 */
	public HotKey lookup(String name)
	{
		return (HotKey)byName.get(name);
	}
	
	
	/**
	 * Clear all the registered hot keys. On return, the state of the 
	 * hk manager is as if it was freshly constructed, but no properties
	 * are changed.
	 */
	public void cleanup()
	{
		Iterator i = byDesc.iterator();
		while (i.hasNext()) {
			KeyInfo info = (KeyInfo)i.next();
			try {
				// A failure on one key is logged so the remaining keys are still disposed.
				info.hotKey.mgrDispose();
			}
			catch (Throwable t) {
				Debug.exception(this, "cleanup", t, true);
			}
		}
		
		byName.clear();
		byDesc.clear();
		
		fireTableChanged(new TableModelEvent(this));
		
		// Called after the lists are cleared and listeners notified. The property store is left
		// untouched.
		Platform.shutDownHotKeys();
	}
	
	
	/**
	 * Obtain the key code of the hot key from the row.
	 */
	int getKeyCode(int idx)
	{
		// idx is a row in description order; an out-of-range index throws
		// IndexOutOfBoundsException.
		KeyInfo info = (KeyInfo)byDesc.get(idx);
		return info.hotKey.getKeyCode();
	}
	
	
	/**
	 * Obtain the modifiers of the hot key from the row.
	 */
	int getModifiers(int idx)
	{
		KeyInfo info = (KeyInfo)byDesc.get(idx);
		return info.hotKey.getModifiers();
	}
	
	
	/**
	 * Obtain the descriptive name of the key sequence.
	 * @param idx Row index.
	 */
	String getKeyDesc(int idx)
	{
		KeyInfo info = (KeyInfo)byDesc.get(idx);
		return info.hotKey.getKeyDesc();
	}
	
	
	/**
	 * Change the key code on a row to some new value.
	 * @param idx Index of the row to change.
	 * @param key New key code.
	 * @param mod New modifiers code.
	 * @return If the key required substitution, false is returned.
	 */
	boolean changeKey(int idx, int key, int mod)
	{
		KeyInfo info = (KeyInfo)byDesc.get(idx);
		// A false result means the key needed substitution; the requested values are still written
		// to the properties below.
		boolean result = info.hotKey.mgrChangeKey(key, mod);
		
		// Write the new values back to the properties table:
		if (props != null)
			props.put(info.name, encodeProp(key, mod));
		
		// Only the changed row is reported to listeners.
		fireTableChanged(new TableModelEvent(this, idx)); 
		return result;
	}
	
	
	/////////////////////////////////////////////////////////////////////
	//
	// TableModel implementation.
	//
	/////////////////////////////////////////////////////////////////////
	
	/**
	 * Add a new table model listener.
	 */
	public void addTableModelListener(TableModelListener lst)
	{
		// Copy-on-write: a new list replaces the field, so fireTableChanged can iterate the old
		// list without the lock. A listener already present is not added twice.
		Debug.lockEnter(this, "addTableModelListener", "lock", lock);
		synchronized(lock) {
			if (!listeners.contains(lst)) {
				ArrayList newList = new ArrayList(listeners);
				newList.add(lst);
				listeners = newList;
			}
		}
		Debug.lockLeave(this, "addTableModelListener", "lock", lock);
	}
	
	
	/**
	 * Remove a table model listener.
	 */
	public void removeTableModelListener(TableModelListener lst)
	{
		Debug.lockEnter(this, "addTableModelListener", "lock", lock);
		synchronized(lock) {
			ArrayList newList = new ArrayList(listeners);
			// Removing a listener that was never added leaves the list unchanged.
			newList.remove(lst);
			listeners = newList;
		}
		Debug.lockLeave(this, "addTableModelListener", "lock", lock);
	}
	
	
	/**
	 * Obtain the number of rows in the model.
	 */
	public int getRowCount()
	{
		return byDesc.size();
	}
	

	/**
	 * Return the number of cols in the table.
	 */
	public int getColumnCount()
	{
		// Must match the length of COL_NAMES and COL_CLASS.
		return 3;
	}

	
	/**
	 * Obtain the name of a particular columm
	 */
	public String getColumnName(int col)
	{
		// Column 1 looks up "HotKeyMgr.keySeqColumn". A column outside 0..2 throws
		// ArrayIndexOutOfBoundsException.
		return i18n.getString("HotKeyMgr." + COL_NAMES[col] + "Column");
	}

	
	/**
	 * Obtain the class of a particular column
	 */
	public Class getColumnClass(int col)
	{
		return COL_CLASS[col];
	}
	
	
	/**
	 * Obtain the value of a particular cell.
	 */
	public Object getValueAt(int row, int col)
	{
		// A bad row or any other failure returns null instead of throwing.
		try {
			KeyInfo info = (KeyInfo)byDesc.get(row);
			
			switch(col) {
				case 0:
					return info.desc;
				case 1:
					return info.hotKey.getKeyDesc();
				case 2:
					return info.hotKey.isValid() ? 
						Boolean.TRUE : Boolean.FALSE;
			}
		}
		catch (Throwable e) {
			// Ignore, shouldn't happen
		}

		// No match: Program error:
		return null;
	}
	

	/**
	 * Change the value of a cell.
	 */
	public void setValueAt(Object value, int row, int col)
	{
		// No editable cells.
		throw new IllegalStateException("Set called on non-ediable cell.");
	}


	/**
	 * See if a cell is editable.
	 */
	public boolean isCellEditable(int row, int col)
	{
		// Never ediable:
		return false;
	}
	
	
	/**
	 * Scan the listeners and fire a table changed event to all of them.
	 */
	private void fireTableChanged(TableModelEvent e)
	{
		// Iterates whichever list the field holds right now. A failing listener is logged and the
		// rest are still notified.
		Iterator i = listeners.iterator();
		while (i.hasNext()) {
			TableModelListener lst = (TableModelListener)i.next();
			try {
				lst.tableChanged(e);
			}
			catch (Throwable t) {
				Debug.exception(this, "fireTableChanged", t, true);
			}
		}
	}
	
	
	//////////////////////////////////////////////////////////////////////
	//
	// Property handling. The key code and modifiers are stored as hex
	// values separated by the separator character.
	//
	//////////////////////////////////////////////////////////////////////
	
	/**
	 * Encode an int and modifier into a property string.
	 */
	private String encodeProp(int key, int mod)
	{
		// Format is hex key, '|', hex modifiers, e.g. key 0x41 with modifiers 2 gives "41|2".
		StringBuffer buf = new StringBuffer(20);
		encodeInt(buf, key);
		buf.append(SEPARATOR);
		encodeInt(buf, mod);
		return buf.toString();
	}
	
	
	/**
	 * Encode a single integer into a string buffer in hex.
	 */
	private void encodeInt(StringBuffer buf, int value)
	{
		// Clip leading zeros, but make sure it's a single zero if there are
		// no other digits:
		boolean trim = true;
		// Walks the eight nibbles from the most significant. Once a nonzero digit is seen, later
		// zeros are kept, so 0x100 gives "100".
		for (int i = 7; i >= 0; --i) {
			int digit = (value >> (i * 4)) & 0xF;
			if (!trim || digit > 0) {
				trim = false;
				buf.append(Character.forDigit(digit, 16));
			}
		}
		// A value of zero yields "0" rather than an empty string.
		if (trim)
			buf.append('0');
	}
	
	
	/**
	 * Decode a property key from it's encoded form.
	 */
	private int decodePropKey(String prop) 
		throws NumberFormatException
	{
		// Locate the separator:
		int separator = prop.indexOf(SEPARATOR);
		// separator > 0 requires a non-empty key part, so "|2" or a missing '|' is rejected.
		if (separator > 0) {
			String keyPart = prop.substring(0, separator);
			
			// Parse as a big integer:
			try {
				// Parsing through BigInteger turns over-long input into a bitLength check instead
				// of overflow. Only values with bitLength under 31 are accepted, so "ffffffff" is
				// rejected. Whitespace is not trimmed and fails the parse.
				BigInteger value = new BigInteger(keyPart, 16);
				if (value.bitLength() < 31)
					return value.intValue();
			}
			catch (Exception ex) {
				// Ignore, we'll handle below.
			}
		}
		
		throw new NumberFormatException("Invalid hot key encoding '" + prop + "'");
	}
	
	
	/**
	 * Decode a property modifier from it's encoded form.
	 */
	private int decodePropMod(String prop) 
		throws NumberFormatException
	{
		// Locate the separator:
		int separator = prop.indexOf(SEPARATOR);
		// Requires at least one character after the first '|'. Everything after it is parsed, so
		// "41|2|3" fails.
		if (separator > 0 && separator < prop.length() - 1) {
			String keyPart = prop.substring(separator + 1);
			
			// Parse as a big integer:
			try {
				BigInteger value = new BigInteger(keyPart, 16);
				if (value.bitLength() < 31)
					return value.intValue();
			}
			catch (Exception ex) {
				// Ignore, we'll handle below.
			}
		}
		
		throw new NumberFormatException("Invalid hot key encoding '" + prop + "'");
	}
	
	
	/**
	 * Conveneince for avoiding the try/catch in the 
	 * static initializer.
	 */
	static Class classForName(String className)
	{
		// Used from static initializers, where a checked exception cannot be thrown, so a missing
		// class becomes an Error.
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}

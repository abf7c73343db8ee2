/*
 * Translates vCard property headers such as "home.TEL;TYPE=WORK,VOICE" into compact byte codes and
 * back. The static block fills lookup maps once through item() and define(), and every instance
 * then reads those maps. The constructor splits a header into an optional group, an item code (or
 * an extension name stored as text) and a list of Param objects. The getters search that list by
 * parameter name. getName() rebuilds the header text from the parsed parts, and Param.send writes
 * each parameter as a code byte followed by any text values.
 */
package com.dormelio.groupware.profile;

import com.dormelio.jinx.Bytes;
import com.dormelio.util.I18n;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * One parsed property header. The item code is kept in id, and ext holds the item text only when
 * id is VC_EXTENSION.
 */
public class VCardItemID
{
	private static I18n i18n = new I18n(classForName("com.dormelio.groupware.profile.VCardItemID"));

	public static final byte VCARD_VER_21 = (byte)0x21;
	public static final byte VCARD_VER_30 = (byte)0x30;

	/**
	 * VC_MORE_MASK is the high bit that Param.send sets when another parameter follows. The masks
	 * below split the rest of a code byte.
	 */
	public static final byte VC_MORE_MASK = (byte)0x80;
	public static final byte VC_GROUP_MASK = (byte)0x40;
	public static final byte VC_CONTENT_MASK = (byte)0x20;
	/**
	 * Item codes 0x00 to 0x1d fit in these low five bits, leaving 0x1f free for VC_EXTENSION.
	 */
	public static final byte VC_ITEM_MASK = (byte)0x1f;
	public static final byte VC_PARAM_MASK = (byte)0x7f;

	public static final byte VC_N = (byte)0x0;
	public static final byte VC_FN = (byte)0x1;
	public static final byte VC_NICKNAME = (byte)0x2;
	public static final byte VC_PHOTO = (byte)0x3;
	public static final byte VC_ADR = (byte)0x4;
	public static final byte VC_TEL = (byte)0x5;
	public static final byte VC_EMAIL = (byte)0x6;
	public static final byte VC_TITLE = (byte)0x7;
	public static final byte VC_ROLE = (byte)0x8;
	public static final byte VC_LOGO = (byte)0x9;
	public static final byte VC_ORG = (byte)0xa;
	public static final byte VC_AGENT = (byte)0xb;
	public static final byte VC_NOTE = (byte)0xc;
	public static final byte VC_URL = (byte)0xd;
	public static final byte VC_VERSION = (byte)0xe;
	public static final byte VC_BDAY = (byte)0xf;
	public static final byte VC_CATEGORIES = (byte)0x10;
	public static final byte VC_GEO = (byte)0x11;
	public static final byte VC_LABEL = (byte)0x12;
	public static final byte VC_MAILER = (byte)0x13;
	public static final byte VC_TZ = (byte)0x14;
	public static final byte VC_PRODID = (byte)0x15;
	public static final byte VC_REV = (byte)0x16;
	public static final byte VC_SORT_STRING = (byte)0x17;
	public static final byte VC_SOUND = (byte)0x18;
	public static final byte VC_UID = (byte)0x19;
	public static final byte VC_CLASS = (byte)0x1a;
	public static final byte VC_KEY = (byte)0x1b;
	public static final byte VC_BEGIN = (byte)0x1c;
	public static final byte VC_END = (byte)0x1d;

  /**
   * Uses the highest five-bit value so that no named item can collide with an extension.
   */
  public static final byte VC_EXTENSION = VC_ITEM_MASK;

	// Parameter encodings:
	public static final byte VC_P_ENC_DEFAULT = (byte)0x0;
	public static final byte VC_P_ENC_8BIT = (byte)0x1;
	public static final byte VC_P_ENC_B64 = (byte)0x2;
	public static final byte VC_P_ENC_QP = (byte)0x3;

	// Value encodings
	public static final byte VC_P_VAL_DEFAULT = (byte)0x10;
	public static final byte VC_P_VAL_INLINE = (byte)0x11;
	public static final byte VC_P_VAL_URL = (byte)0x12;

	// type encodings
	public static final byte VC_P_TYPE_GIF = (byte)0x20;
	public static final byte VC_P_TYPE_CGM = (byte)0x21;
	public static final byte VC_P_TYPE_WMF = (byte)0x22;
	public static final byte VC_P_TYPE_BMP = (byte)0x23;
	public static final byte VC_P_TYPE_MET = (byte)0x24;
	public static final byte VC_P_TYPE_PMB = (byte)0x25;
	public static final byte VC_P_TYPE_DIB = (byte)0x26;
	public static final byte VC_P_TYPE_PICT = (byte)0x27;
	public static final byte VC_P_TYPE_TIFF = (byte)0x28;
	public static final byte VC_P_TYPE_PS = (byte)0x29;
	public static final byte VC_P_TYPE_PDF = (byte)0x2a;
	public static final byte VC_P_TYPE_JPEG = (byte)0x2b;
	public static final byte VC_P_TYPE_MPEG = (byte)0x2c;
	public static final byte VC_P_TYPE_MPEG2 = (byte)0x2d;
	public static final byte VC_P_TYPE_AVI = (byte)0x2e;
	public static final byte VC_P_TYPE_QTIME = (byte)0x2f;
	public static final byte VC_P_TYPE_DOM = (byte)0x30;
	public static final byte VC_P_TYPE_INTL = (byte)0x31;
	public static final byte VC_P_TYPE_POSTAL = (byte)0x32;
	public static final byte VC_P_TYPE_PARCEL = (byte)0x33;
	public static final byte VC_P_TYPE_HOME = (byte)0x34;
	public static final byte VC_P_TYPE_WORK = (byte)0x35;
	public static final byte VC_P_TYPE_PREF = (byte)0x36;
	public static final byte VC_P_TYPE_VOICE = (byte)0x37;
	public static final byte VC_P_TYPE_FAX = (byte)0x38;
	public static final byte VC_P_TYPE_MSG = (byte)0x39;
	public static final byte VC_P_TYPE_CELL = (byte)0x3a;
	public static final byte VC_P_TYPE_PAGER = (byte)0x3b;
	public static final byte VC_P_TYPE_BBS = (byte)0x3c;
	public static final byte VC_P_TYPE_MODEM = (byte)0x3d;
	public static final byte VC_P_TYPE_CAR = (byte)0x3e;
	public static final byte VC_P_TYPE_ISDN = (byte)0x3f;
	public static final byte VC_P_TYPE_VIDEO = (byte)0x40;
	public static final byte VC_P_TYPE_AOL = (byte)0x41;
	public static final byte VC_P_TYPE_APPLELINK = (byte)0x42;
	public static final byte VC_P_TYPE_ATTMAIL = (byte)0x43;
	public static final byte VC_P_TYPE_CIS = (byte)0x44;
	public static final byte VC_P_TYPE_EWORLD = (byte)0x45;
	public static final byte VC_P_TYPE_INTERNET = (byte)0x46;
	public static final byte VC_P_TYPE_IBMMAIL = (byte)0x47;
	public static final byte VC_P_TYPE_MCIMAIL = (byte)0x48;
	public static final byte VC_P_TYPE_POWERSHARE = (byte)0x49;
	public static final byte VC_P_TYPE_PRODIGY = (byte)0x4a;
	public static final byte VC_P_TYPE_TLX = (byte)0x4b;
	public static final byte VC_P_TYPE_X400 = (byte)0x4c;
	public static final byte VC_P_TYPE_WAVE = (byte)0x4d;
	public static final byte VC_P_TYPE_PCM = (byte)0x4e;
	public static final byte VC_P_TYPE_AIFF = (byte)0x4f;
	public static final byte VC_P_TYPE_X509 = (byte)0x50;
	public static final byte VC_P_TYPE_PGP = (byte)0x51;

	public static final byte VC_P_CHARSET = (byte)0x70;
	public static final byte VC_P_LANGUAGE = (byte)0x71;
	public static final byte VC_P_EXT = (byte)0x7f;

	/**
	 * checkType treats only parameter codes in this inclusive range, 0x20 to 0x51, as TYPE values.
	 */
	public static final byte MIN_TYPE = VC_P_TYPE_GIF;
	public static final byte MAX_TYPE = VC_P_TYPE_PGP;

	/**
	 * The seven maps are filled only by the static block below. Keys and values are boxed Byte
	 * codes and upper-case strings, and the REV maps run from string to code.
	 */
	private static HashMap VC_NAMES = new HashMap();
	private static HashMap VC_VALUES = new HashMap();
	private static HashMap VC_P_NAMES = new HashMap();
	private static HashMap VC_P_VALUES = new HashMap();
	private static HashMap VC_P_ALT = new HashMap();
	private static HashMap VC_P_REV_VALUES = new HashMap();
	private static HashMap VC_P_REV_NAMES = new HashMap();

	private static final String[] EMPTY = new String[0];

	/**
	 * Registers an item in both directions, so that getName can turn a code into text and the
	 * constructor can turn text into a code.
	 */
	private static void item(byte enc, String nm)
	{
		Byte key = Bytes.get(enc);
		VC_NAMES.put(key, nm);
		VC_VALUES.put(nm, key);
	}

	private static void define(byte enc, String nm, String val)
	{
		// Using val as alt makes the 3.0 spelling the same as the 2.1 one.
		define(enc, nm, val, val);
	}

	/**
	 * val is the vCard 2.1 spelling and alt the 3.0 spelling. A null val registers only the name,
	 * as CHARSET and LANGUAGE do. When alt differs from val, both spellings parse to the same
	 * code; for example, "BASE64" and "B" both give VC_P_ENC_B64.
	 */
	private static void define(byte enc, String nm, String val, String alt)
	{
		Byte key = Bytes.get(enc);
		VC_P_NAMES.put(key, nm);
		VC_P_REV_NAMES.put(nm, key);
		if (val != null)
		{
			VC_P_VALUES.put(key, val);
			VC_P_REV_VALUES.put(val, key);
		}
		if (alt != null)
		{
			VC_P_ALT.put(key, alt);
			if (!alt.equals(val))
				VC_P_REV_VALUES.put(alt, key);
		}
	}

	/**
	 * This block runs after the map fields above have been initialised, because static
	 * initialisers run in text order. Moving it above them would fail with a NullPointerException.
	 */
	static
	{
		item(VC_N, "N");
		item(VC_FN, "FN");
		item(VC_NICKNAME, "NICKNAME");
		item(VC_PHOTO, "PHOTO");
		item(VC_ADR, "ADR");
		item(VC_TEL, "TEL");
		item(VC_EMAIL, "EMAIL");
		item(VC_TITLE, "TITLE");
		item(VC_ROLE, "ROLE");
		item(VC_LOGO, "LOGO");
		item(VC_ORG, "ORG");
		item(VC_AGENT, "AGENT");
		item(VC_NOTE, "NOTE");
		item(VC_URL, "URL");
		item(VC_VERSION, "VERSION");
		item(VC_BDAY, "BDAY");
		item(VC_CATEGORIES, "CATEGORIES");
		item(VC_GEO, "GEO");
		item(VC_LABEL, "LABEL");
		item(VC_MAILER, "MAILER");
		item(VC_TZ, "TZ");
		item(VC_PRODID, "PROGID");
		item(VC_REV, "REV");
		item(VC_SORT_STRING, "SORT-STRING");
		item(VC_SOUND, "SOUND");
		item(VC_UID, "UID");
		item(VC_CLASS, "CLASS");
		item(VC_KEY, "KEY");
		item(VC_BEGIN, "BEGIN");
		item(VC_END, "END");

		// 8BIT has a null alt, so getValue(VCARD_VER_30) returns null for it.
		define(VC_P_ENC_8BIT, "ENCODING", "8BIT", null);
		define(VC_P_ENC_B64, "ENCODING", "BASE64", "B");
		define(VC_P_ENC_QP, "ENCODING", "QUOTED-PRINTABLE", "Q");

    define(VC_P_VAL_INLINE, "VALUE", "INLINE");
    define(VC_P_VAL_URL, "VALUE", "URL", "URI");

    define(VC_P_TYPE_GIF, "TYPE", "GIF");
		define(VC_P_TYPE_CGM, "TYPE", "CGM");
		define(VC_P_TYPE_WMF, "TYPE", "WMF");
		define(VC_P_TYPE_BMP, "TYPE", "BMP");
		define(VC_P_TYPE_MET, "TYPE", "MET");
		define(VC_P_TYPE_PMB, "TYPE", "PMB");
		define(VC_P_TYPE_DIB, "TYPE", "DIB");
		define(VC_P_TYPE_PICT, "TYPE", "PICT");
		define(VC_P_TYPE_TIFF, "TYPE", "TIFF");
		define(VC_P_TYPE_PS, "TYPE", "PS");
		define(VC_P_TYPE_PDF, "TYPE", "PDF");
		define(VC_P_TYPE_JPEG, "TYPE", "JPEG");
		define(VC_P_TYPE_MPEG, "TYPE", "MPEG");
		define(VC_P_TYPE_MPEG2, "TYPE", "MPEG2");
		define(VC_P_TYPE_AVI, "TYPE", "AVI");
		define(VC_P_TYPE_QTIME, "TYPE", "QTIME");
		define(VC_P_TYPE_DOM, "TYPE", "DOM");
		define(VC_P_TYPE_INTL, "TYPE", "INTL");
		define(VC_P_TYPE_POSTAL, "TYPE", "POSTAL");
		define(VC_P_TYPE_PARCEL, "TYPE", "PARCEL");
		define(VC_P_TYPE_HOME, "TYPE", "HOME");
		define(VC_P_TYPE_WORK, "TYPE", "WORK");
		define(VC_P_TYPE_PREF, "TYPE", "PREF");
		define(VC_P_TYPE_VOICE, "TYPE", "VOICE");
		define(VC_P_TYPE_FAX, "TYPE", "FAX");
		define(VC_P_TYPE_MSG, "TYPE", "MSG");
		define(VC_P_TYPE_CELL, "TYPE", "CELL");
		define(VC_P_TYPE_PAGER, "TYPE", "PAGER");
		define(VC_P_TYPE_BBS, "TYPE", "BBS");
		define(VC_P_TYPE_MODEM, "TYPE", "MODEM");
		define(VC_P_TYPE_CAR, "TYPE", "CAR");
		define(VC_P_TYPE_ISDN, "TYPE", "ISDN");
		define(VC_P_TYPE_VIDEO, "TYPE", "VIDEO");
		define(VC_P_TYPE_AOL, "TYPE", "AOL");
		define(VC_P_TYPE_APPLELINK, "TYPE", "APPLELINK");
		define(VC_P_TYPE_ATTMAIL, "TYPE", "ATTMAIL");
		define(VC_P_TYPE_CIS, "TYPE", "CIS");
		define(VC_P_TYPE_EWORLD, "TYPE", "EWORLD");
		define(VC_P_TYPE_INTERNET, "TYPE", "INTERNET");
		define(VC_P_TYPE_IBMMAIL, "TYPE", "IBMMAIL");
		define(VC_P_TYPE_MCIMAIL, "TYPE", "MCIMAIL");
		define(VC_P_TYPE_POWERSHARE, "TYPE", "POWERSHARE");
		define(VC_P_TYPE_PRODIGY, "TYPE", "PRODIGY");
		define(VC_P_TYPE_TLX, "TYPE", "TLX");
		define(VC_P_TYPE_X400, "TYPE", "X400");
		define(VC_P_TYPE_WAVE, "TYPE", "WAVE");
		define(VC_P_TYPE_PCM, "TYPE", "PCM");
		define(VC_P_TYPE_AIFF, "TYPE", "AIFF");
		define(VC_P_TYPE_X509, "TYPE", "X509");
		define(VC_P_TYPE_PGP, "TYPE", "PGP");

    // Only the names are registered here. Values come from the header and are held in ValParam.
    define(VC_P_CHARSET, "CHARSET", null);
    define(VC_P_LANGUAGE, "LANGUAGE", null);
	}

	/**
	 * Only the constructor sets these fields. params stays null until the first parameter is kept.
	 */
	private byte id;
	private String ext = null;
	private LinkedList params = null;
	private String group = null;

	/**
	 * Parses a header with no trailing colon or value. Trace for "home.TEL;TYPE=WORK,VOICE": item
	 * becomes "HOME.TEL", then group "HOME" and id VC_TEL; the parameter text yields
	 * Param(VC_P_TYPE_WORK) and then Param(VC_P_TYPE_VOICE). A null name throws a
	 * NullPointerException.
	 */
	public VCardItemID(String name)
	{
		int sep = name.indexOf(';');
		String item = null;
		String parse = null;
		if (sep < 0)
			item = name.toUpperCase();
		else
		{
			// Uppercasing happens before the group split, so both group and item come out in upper
			// case.
			item = name.substring(0, sep).toUpperCase();
			parse = name.substring(sep + 1);
		}

		sep = item.indexOf('.');
		// The check is sep > 0, so a leading dot is not taken as an empty group; in that case the
		// dot stays part of the item text.
		if (sep > 0)
		{
			group = item.substring(0, sep);
			item = item.substring(sep + 1);
		}

		Byte enc = (Byte) VC_VALUES.get(item);
		if (enc != null)
			id = enc.byteValue();
		else
		{
			// An unknown item keeps its upper-case text so that getName can write it back.
			id = VC_EXTENSION;
			ext = item;
		}

		// Parameter text is consumed one ';' segment at a time until nothing is left, and each
		// segment is uppercased whole, values included.
		while (parse != null)
		{
			Param param = null;
			sep = parse.indexOf(';');
			if (sep < 0)
			{
				item = parse.toUpperCase();
				parse = null;
			}
			else
			{
				item = parse.substring(0, sep).toUpperCase();
				parse = parse.substring(sep + 1);
			}
			sep = item.indexOf('=');
			// A bare value such as "PREF" is looked up only among known values. If no match is
			// found, the segment is dropped silently.
			if (sep < 0)
			{
				enc = (Byte) VC_P_REV_VALUES.get(item);
				if (enc != null)
					param = new Param(enc);
				if (param != null)
				{
					if (params == null)
						params = new LinkedList();
					params.addLast(param);
				}
			}
			else
			{
				String pnm = item.substring(0, sep);
				String pval = item.substring(sep + 1);

				// Comma lists expand to one Param per value. For example, "TYPE=WORK,VOICE" adds
				// two entries in order.
				while (pval != null)
				{
					String p1val;

					sep = pval.indexOf(',');
					if (sep < 0)
					{
						p1val = pval;
						pval = null;
					}
					else
					{
						p1val = pval.substring(0, sep);
						pval = pval.substring(sep + 1);
					}

					// CHARSET and LANGUAGE keep their text as given, already uppercased. A known
					// name paired with a known value is stored as that value's shared code, and
					// anything else becomes an ExtParam holding both strings.
					if (pnm.equals("CHARSET"))
						param = new ValParam(VC_P_CHARSET, p1val);
					else if (pnm.equals("LANGUAGE"))
						param = new ValParam(VC_P_LANGUAGE, p1val);
					else if (VC_P_REV_NAMES.containsKey(pnm)
							&& VC_P_REV_VALUES.containsKey(p1val))
					{
						enc = (Byte) VC_P_REV_VALUES.get(p1val);
						param = new Param(enc);
					}
					else
						param = new ExtParam(pnm, p1val);

					if (param != null)
					{
						if (params == null)
							params = new LinkedList();
						params.addLast(param);
					}
				}
			}
		}
	}

	/**
	 * Builds group, dot, item name, then each parameter in list order using its 2.1 spelling. For
	 * example, the header traced above comes back as "HOME.TEL;TYPE=WORK;TYPE=VOICE".
	 */
	public String getName()
	{
		StringBuffer buf = new StringBuffer();
		if (group != null)
		{
			buf.append(group);
			buf.append('.');
		}
		if (id == VC_EXTENSION)
			buf.append(ext);
		else
			buf.append(VC_NAMES.get(Bytes.get(id)));
		if (params != null)
		{
			for (Iterator it = params.iterator(); it.hasNext();)
			{
				Param p = (Param) it.next();
				buf.append(p.toString());
			}
		}
		return buf.toString();
	}

	public byte getID()
	{
		return id;
	}

	/**
	 * When no CHARSET parameter is present, falls back to the JVM's file.encoding property, and
	 * then to Profile.ENC_ASCII if that property is unset.
	 */
	public String getCharset()
	{
		ValParam p = (ValParam) find("CHARSET");
		if (p == null)
			return System.getProperty("file.encoding", Profile.ENC_ASCII);
		else
			return p.getValue();
	}

	public String getLanguage()
	{
		ValParam p = (ValParam) find("LANGUAGE");
		if (p == null)
			return null;
		else
			return p.getValue();
	}

	/**
	 * Returns the 2.1 spelling of the first ENCODING parameter, for example "BASE64" even when the
	 * header said "B".
	 */
	public String getEncoding()
	{
		Param encoding = find("ENCODING");
		if (encoding == null)
			return null;
    else
			return encoding.getValue();
	}

	public byte getEncodingID()
	{
		Param encoding = find("ENCODING");
		if (encoding == null)
			return VC_P_ENC_DEFAULT;
		else
			return encoding.getID();
	}

	/**
	 * Returns the 2.1 spelling of the first VALUE parameter, or null when there is none.
	 */
	public String getLocation()
	{
		Param loc = find("VALUE");
		if (loc == null)
			return null;
		else
			return loc.getValue();
	}

	/**
	 * Collects the 2.1 spelling of every TYPE parameter in list order. Returns the shared EMPTY
	 * array when there are none.
	 */
	public String[] getType()
	{
		ArrayList list = null;

		if (params == null)
			return EMPTY;

		for (Iterator it = params.iterator(); it.hasNext();)
    {
			Param p = (Param) it.next();
			if (p.getName().equalsIgnoreCase("TYPE"))
      {
				if (list == null)
					list = new ArrayList();
				list.add(p.getValue());
			}
		}
		if (list == null)
			return EMPTY;
    // Passing the zero-length EMPTY array makes toArray allocate a String[] of the correct size.
    return (String[]) list.toArray(EMPTY);
	}


	/**
	 * An unknown type name returns false whatever dft is. dft is returned only when the header has
	 * no TYPE-range parameter at all. If such parameters exist but none matches, the result is
	 * false.
	 */
	public boolean checkType(String type, boolean dft)
	{
		Byte key = (Byte) VC_P_REV_VALUES.get(type.toUpperCase());
		if (key == null)
			return false;
		byte pid = key.byteValue();
		boolean found = false;
		if (params != null)
    {
			for (Iterator it = params.iterator(); it.hasNext();)
      {
				Param p = (Param) it.next();
				byte id = p.getID();
				// Skips non-TYPE codes such as ENCODING or extensions, so that they do not set
				// found.
				if (id < MIN_TYPE || id > MAX_TYPE)
					continue;
				if (p.getID() == pid)
					return true;
				found = true;
			}
		}
		if (!found)
			return dft;
		return false;
	}

	public String toString()
	{
		return getName();
	}

	/**
	 * Returns the first parameter whose name matches, ignoring case, so duplicate names later in
	 * the list are never seen by the getters.
	 */
	private Param find(String nm)
	{
		if (params == null)
			return null;

		for (Iterator it = params.iterator(); it.hasNext();)
    {
			Param p = (Param) it.next();
			if (nm.equalsIgnoreCase(p.getName()))
				return p;
		}
    return null;
	}

	/**
	 * A parameter identified by its code alone. Its name and value text come from the static maps.
	 */
	private class Param
	{
		protected byte encoding;

		public Param(byte enc)
		{
			this.encoding = enc;
		}

		public byte getID()
		{
			return encoding;
		}

		public String getName()
		{
			return (String) VC_P_NAMES.get(Bytes.get(encoding));
		}

		public String getValue()
		{
			return getValue(VCARD_VER_21);
		}

		/**
		 * VCARD_VER_21 reads VC_P_VALUES and VCARD_VER_30 reads VC_P_ALT. Any other version byte
		 * throws IllegalArgumentException.
		 */
		public String getValue(byte ver)
		{
			switch (ver)
			{
				case VCARD_VER_21:
					return (String) VC_P_VALUES.get(Bytes.get(encoding));

				case VCARD_VER_30:
					return (String) VC_P_ALT.get(Bytes.get(encoding));

				default:
					throw new IllegalArgumentException("Unknown vCard version " + ver);
			}
		}

		/**
		 * Writes one byte: the code, with the high bit set when more parameters follow. For
		 * example, TYPE=WORK (0x35) becomes 0xb5.
		 */
		public void send(DataOutputStream ostr, boolean more)
		throws IOException
		{
			if (more)
				ostr.writeByte(encoding | VC_MORE_MASK);
			else
				ostr.writeByte(encoding);
		}

		public void print(PrintWriter prt, byte ver)
		{
			prt.print(";" +
          getName() + "=" + getValue(ver));
		}

		public String toString()
		{
			return toString(VCARD_VER_21);
		}

		public String toString(byte ver)
		{
			return ";" +
          getName() + "=" + getValue(ver);
		}

		public int hashCode()
		{
			return encoding;
		}

		/**
		 * A failed cast or a null argument throws inside the try block and ends up as false. Only
		 * codes are compared.
		 */
		public boolean equals(Object o)
		{
			try
      {
				Param p = (Param) o;
				return p.encoding == encoding;
			}
			catch (Throwable t)
			{}
			return false;
		}
	}

	/**
	 * A parameter whose name is not a known pairing. Its code is always VC_P_EXT, and it keeps its
	 * own name text.
	 */
	private class ExtParam extends ValParam
	{
		private String name;

		public ExtParam(String nm, String val)
		{
			super(VC_P_EXT, val);
			name = nm;
		}

		public String getName()
		{
			return name;
		}

		/**
		 * The name is written after the code byte and the value that ValParam.send writes.
		 */
		public void send(DataOutputStream ostr, boolean more)
		throws IOException
		{
			super.send(ostr, more);
			ostr.writeUTF(name);
		}

		public int hashCode()
		{
			return super.hashCode() ^ name.hashCode();
		}

		public boolean equals(Object o)
		{
			try
			{
				ExtParam p = (ExtParam) o;
				return super.equals(o) && name.equals(p.name);
			}
			catch (Throwable t)
			{}
			return false;
		}
	}

	/**
	 * A parameter with free text. The same value is returned for every version, so it overrides
	 * the map-based lookup in Param.
	 */
	private class ValParam extends Param
	{
		protected String value;

		public ValParam(byte enc, String val)
		{
			super(enc);
			value = val;
		}

		public String getValue(byte ver)
		{
			return value;
		}

		/**
		 * Writes the code byte and then the value as modified UTF-8 via writeUTF.
		 */
		public void send(DataOutputStream ostr, boolean more)
		throws IOException
		{
			super.send(ostr, more);
			ostr.writeUTF(value);
		}

		public int hashCode()
		{
			return encoding ^ value.hashCode();
		}

		public boolean equals(Object o)
		{
			try
			{
				ValParam p = (ValParam) o;
				return p.encoding == encoding && value.equals(p.value);
			}
			catch (Throwable t)
			{}
			return false;
		}
	}
	/**
	 * Turns the checked ClassNotFoundException into an Error, so that the call can be used in the
	 * static field initialiser at the top of the class.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}

package com.dormelio.groupware.profile;

import com.dormelio.jinx.Bytes;
import com.dormelio.util.I18n;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;

import org.jdom.Element;

/**
 * A profile item identifier, which consists of an identification byte, and a
 * name.  The identification byte is used for efficiency on the network and in
 * in-memory data structures.  The name is used primarily for persistence.
 *
 */
public class ProfileItemID
{
	/**
	 * Used only by getLabel. Keys are "ProfileItemID." plus the name, e.g.
	 * "ProfileItemID.name.first".
	 */
	private static I18n			i18n = new I18n(ProfileItemID.class);

	/** Profile photo or video image identifier */
	public static final byte	ID_PHOTO = 0;
	/** Profile 'first name' identifier */
	public static final byte	ID_FIRST_NAME = 1;
	/** Profile 'last name' identifier */
	public static final byte	ID_LAST_NAME = 2;
	/** Profile 'full name' identifier */
	public static final byte	ID_FULL_NAME = 3;
	/** Profile 'job title' identifier */
	public static final byte	ID_TITLE = 16;
	/** Profile 'company' identifier */
	public static final byte	ID_COMPANY = 17;
	/** Profile home phone number identifier */
	public static final byte	ID_HOME_PHONE = 32;
	/** Profile work phone number identifier */
	public static final byte	ID_WORK_PHONE = 33;
	/** Profile cell phone number or identifier */
	public static final byte	ID_CELL_PHONE = 34;
	/** Profile 'home email address' identifier */
	public static final byte	ID_HOME_EMAIL = 48;
	/** Profile 'work email address' identifier */
	public static final byte	ID_WORK_EMAIL = 49;
	/** Profile home street address identifier */
	public static final byte	ID_HOME_ADR_STR = 64;
	/** Profile home locality (city) identifier */
	public static final byte	ID_HOME_ADR_LOC = 65;
	/** Profile home region (state/province) identifier */
	public static final byte	ID_HOME_ADR_REG = 66;
	/** Profile home zip/postal code identifier */
	public static final byte	ID_HOME_ADR_ZIP = 67;
	/** Profile home country identifier */
	public static final byte	ID_HOME_ADR_CNT = 68;
	/** Profile work street address identifier */
	public static final byte	ID_WORK_ADR_STR = 69;
	/** Profile work locality (city) identifier */
	public static final byte	ID_WORK_ADR_LOC = 70;
	/** Profile work region (state/province) identifier */
	public static final byte	ID_WORK_ADR_REG = 71;
	/** Profile work zip/postal code identifier */
	public static final byte	ID_WORK_ADR_ZIP = 72;
	/** Profile work country identifier */
	public static final byte	ID_WORK_ADR_CNT = 73;
	/** Profile 'url' identifier */
	public static final byte	ID_URL = 80;
	/** Non-standard profile item identifier */
	public static final byte	ID_CUSTOM = 127;

	// Must be initialized before the well-known identifiers below register themselves.
	private static HashMap	byName = new HashMap();
	/**
	 * byName holds every identifier, custom ones included. byID holds only well-known ones, so a
	 * custom ID can be found by name but never by byte.
	 */
	private static HashMap	byID = new HashMap();

	/** Commonly used 'photo' identifier */
	public static final ProfileItemID
		PHOTO = new ProfileItemID(ID_PHOTO, "photo");
	/** Commonly used 'first name' identifier */
	public static final ProfileItemID		FIRST_NAME =
		new ProfileItemID(ID_FIRST_NAME, "name.first");
	/** Commonly used 'last name' identifier */
	public static final ProfileItemID		LAST_NAME =
		new ProfileItemID(ID_LAST_NAME, "name.last");
	/** Commonly used 'full name' identifier */
	public static final ProfileItemID		FULL_NAME =
		new ProfileItemID(ID_FULL_NAME, "name.full");
	/** Commonly used 'job title' identifier */
	public static final ProfileItemID		TITLE =
		new ProfileItemID(ID_TITLE, "title");
	/** Commonly used 'company' identifier */
	public static final ProfileItemID		COMPANY =
		new ProfileItemID(ID_COMPANY, "company");
	/** Commonly used home phone number identifier */
	public static final ProfileItemID		HOME_PHONE =
		new ProfileItemID(ID_HOME_PHONE, "phone.home");
	/** Commonly used work phone number identifier */
	public static final ProfileItemID		WORK_PHONE =
		new ProfileItemID(ID_WORK_PHONE, "phone.work");
	/** Commonly used cell phone number identifier */
	public static final ProfileItemID		CELL_PHONE =
		new ProfileItemID(ID_CELL_PHONE, "phone.cell");
	/** Commonly used 'home email address' identifier */
	public static final ProfileItemID		HOME_EMAIL =
		new ProfileItemID(ID_HOME_EMAIL, "email.home");
	/** Commonly used 'work email address' identifier */
	public static final ProfileItemID		WORK_EMAIL =
		new ProfileItemID(ID_WORK_EMAIL, "email.work");
	/** Commonly used home street address identifier */
	public static final ProfileItemID		HOME_ADDRESS_STREET =
		new ProfileItemID(ID_HOME_ADR_STR, "address.home.street");
	/** Commonly used home locality (city) identifier */
	public static final ProfileItemID		HOME_ADDRESS_LOCALITY =
		new ProfileItemID(ID_HOME_ADR_LOC, "address.home.locality");
	/** Commonly used home region (state/province) identifier */
	public static final ProfileItemID		HOME_ADDRESS_REGION =
		new ProfileItemID(ID_HOME_ADR_REG, "address.home.region");
	/** Commonly used home zip/postal code identifier */
	public static final ProfileItemID		HOME_ADDRESS_POSTAL =
		new ProfileItemID(ID_HOME_ADR_ZIP, "address.home.postal");
	/** Commonly used home country identifier */
	public static final ProfileItemID		HOME_ADDRESS_COUNTRY =
		new ProfileItemID(ID_HOME_ADR_CNT, "address.home.country");
	/** Commonly used work street address identifier */
	public static final ProfileItemID		WORK_ADDRESS_STREET =
		new ProfileItemID(ID_WORK_ADR_STR, "address.work.street");
	/** Commonly used work locality (city) identifier */
	public static final ProfileItemID		WORK_ADDRESS_LOCALITY =
		new ProfileItemID(ID_WORK_ADR_LOC, "address.work.locality");
	/** Commonly used work region (state/province) identifier */
	public static final ProfileItemID		WORK_ADDRESS_REGION =
		new ProfileItemID(ID_WORK_ADR_REG, "address.work.region");
	/** Commonly used work zip/postal code identifier */
	public static final ProfileItemID		WORK_ADDRESS_POSTAL =
		new ProfileItemID(ID_WORK_ADR_ZIP, "address.work.postal");
	/** Commonly used work country identifier */
	public static final ProfileItemID		WORK_ADDRESS_COUNTRY =
		new ProfileItemID(ID_WORK_ADR_CNT, "address.work.country");
	/** Commonly used 'url' identifier */
	public static final ProfileItemID		URL =
		new ProfileItemID(ID_URL, "url");

	private byte			id;
	private String			name = null;

	/**
	 * For well-known profile items.
	 */
	private ProfileItemID(byte id, String name)
	{
		this.id = id;
		this.name = name;
		byName.put(name, this);
		// A repeated byte or name silently replaces the earlier entry. Each well-known ID needs
		// its own byte and name, and none may use ID_CUSTOM, or read would treat it as custom.
		byID.put(Bytes.get(id), this);
	}

	/**
	 * For user-defined (custom) profile items.
	 */
	private ProfileItemID(String nm)
	{
		// All custom IDs share byte 127, so on the wire, in equals and in hashCode they are told
		// apart by name alone.
		this.id = ID_CUSTOM;
		this.name = nm;
		// Registered so that a later get(nm) returns this same instance, which item equals methods
		// rely on when they compare ids by reference.
		byName.put(nm, this);
	}

	/**
	 * Returns the unique name for this profile item identifier.
	 *
	 * @return profile item identifier name
	 */
	public String getName() { return (name); }

	/**
	 * Returns the localized label for this identifier, or the name if no
	 * label can be found.
	 *
	 * @return the label for this identifier
	 */
	public String getLabel()
	{
		try
		{
			// Any failure, such as a missing resource key, falls back to the raw name.
			return i18n.getString("ProfileItemID."+name);
		}
		catch (Throwable t)
		{
			return (name);
		}
	}

	/**
	 * Returns an {@code ProfileItemID} object which represents
	 * the XML element specified by {@code e}.
	 *
	 * @param e  item element
	 * @return {@code ProfileItemID} object which identifies {@code e}
	 */
	public static ProfileItemID get(Element e)
	{
		String	nm = e.getName();

		return (get(nm));
	}

	/**
	 * Returns an {@code ProfileItemID} object which represents
	 * the name specified in the string {@code nm}.
	 *
	 * @param nm  name of a profile item
	 * @return {@code ProfileItemID} object which identifies {@code nm}
	 */
	public static ProfileItemID get(String nm)
	{
		ProfileItemID	id = null;

		// Lookup and creation happen under one lock, so concurrent callers asking for the same new
		// name share one instance.
		synchronized (byName)
		{
			id = (ProfileItemID)byName.get(nm);
			// A well-known name returns that instance. An element named "photo" therefore maps to
			// ID_PHOTO, not to a custom ID.
			if (id == null)
				id = new ProfileItemID(nm);
		}
		return (id);
	}

	/**
	 * Writes the profile item identifier into a stream of data.
	 *
	 * @param ostr  data stream
	 *
	 * @exception IOException  if an I/O error occurs while writing
	 */
	public void send(DataOutputStream ostr)
		throws IOException
	{
		// Wire form: one byte, followed only for custom IDs by the name in modified UTF-8.
		// writeUTF throws UTFDataFormatException for names over 65535 encoded bytes.
		ostr.writeByte(id);
		if (id == ID_CUSTOM)
			ostr.writeUTF(name);
	}

	/**
	 * Reads the profile item identifier from a stream of data.
	 *
	 * @param istr  data stream
	 * @return built profile item identifier
	 *
	 * @exception IOException  if an I/O error occurs while reading
	 */
	public static ProfileItemID read(DataInputStream istr)
		throws IOException
	{
		byte			iid = istr.readByte();
		ProfileItemID	item = null;

		// Must mirror send: a name follows only the custom byte.
		if (iid == ID_CUSTOM)
		{
			String	nm = istr.readUTF();
			synchronized (byName)
			{
				item = (ProfileItemID)byName.get(nm);
				if (item == null)
					item = new ProfileItemID(nm);
			}
		}
		else
		{
			try
			{
				// A byte with no registered well-known ID yields null, and the caller receives a
				// null identifier.
				item = (ProfileItemID)byID.get(Bytes.get(iid));
			}
			catch (ArrayIndexOutOfBoundsException oobx)
			{
				// If Bytes.get rejects the byte, the result is likewise null.
				item = null;
			}
		}
		return (item);
	}

	/**
	 * Converts this item into a string representation.
	 *
	 * @return string representation
	 */
	public String toString()
	{
		return (name+"("+id+")");
	}

	/**
	 * Computes the hash code for this object.
	 *
	 * @return the hash code
	 */
	public int hashCode()
	{
		// Consistent with equals: well-known IDs hash by byte, e.g. FIRST_NAME hashes to 1, custom
		// IDs by name.
		if (id == ID_CUSTOM)
			return (name.hashCode());
		else
			return (id);
	}

	/**
	 * Standard equality test.
	 *
	 * @param o  object to compare with
	 * @return true iff this object is equal to o
	 */
	public boolean equals(Object o)
	{
		try
		{
			ProfileItemID	p = (ProfileItemID)o;

			// Only this side's byte decides: a well-known ID equals any ID with the same byte. A
			// null or foreign argument throws inside the try and returns false.
			if (id != ID_CUSTOM)
				return (id == p.id);
			else
				return (name.equals(p.name));
		}
		catch (Throwable t)
		{
			return (false);
		}
	}

	/**
	 * An item identifier comparator.  Items are compared first by identifier
	 * byte, then by name.
	 */
	public static class ItemIDComparator
		implements Comparator
	{
		/**
		 * Standard order relation.
		 *
		 * @param o1  1st item
		 * @param o2  2nd item
		 * @return a negative integer, zero, or a positive integer as the 1st
		 * argument is less than, equal to, or greater than the 2nd
		 */
		public int compare(Object o1, Object o2)
		{
			ProfileItemID	id1 = (ProfileItemID)o1, id2 = (ProfileItemID)o2;

			// Well-known IDs sort in the order of their byte constants. All custom IDs come last,
			// because 127 is the largest byte value, and are ordered by name.
			if (id1.id < id2.id)
				return (-1);
			else if (id1.id > id2.id)
				return (1);
			else if (id1.id != ID_CUSTOM)
				return (0);
			else
				return (id1.name.compareTo(id2.name));
		}
	}
}

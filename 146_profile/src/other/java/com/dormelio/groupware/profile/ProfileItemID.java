package com.dormelio.groupware.profile;

import com.dormelio.jinx.Bytes;
import com.dormelio.util.I18n;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

/**
 * The profile item ID. Defines keys for profile item with a simple ID number
 * or a string name.
 */
public class ProfileItemID
{
    private static I18n i18n = I18n.create(ProfileItemID.class);

    /* Profile Item ID's */
    public static final byte ID_PHOTO = 0x00;
    public static final byte ID_FIRST_NAME = 0x01;
    public static final byte ID_LAST_NAME = 0x02;
    public static final byte ID_FULL_NAME = 0x03;

    public static final byte ID_TITLE = 0x10;
    public static final byte ID_COMPANY = 0x11;

    public static final byte ID_HOME_PHONE = 0x20;
    public static final byte ID_WORK_PHONE = 0x21;
    public static final byte ID_CELL_PHONE = 0x22;

    public static final byte ID_HOME_EMAIL = 0x30;
    public static final byte ID_WORK_EMAIL = 0x31;

    public static final byte ID_HOME_ADR_STR = 0x40;
    public static final byte ID_HOME_ADR_LOC = 0x41;
    public static final byte ID_HOME_ADR_REG = 0x42;
    public static final byte ID_HOME_ADR_ZIP = 0x43;
    public static final byte ID_HOME_ADR_CNT = 0x44;

    public static final byte ID_WORK_ADR_STR = 0x45;
    public static final byte ID_WORK_ADR_LOC = 0x46;
    public static final byte ID_WORK_ADR_REG = 0x47;
    public static final byte ID_WORK_ADR_ZIP = 0x48;
    public static final byte ID_WORK_ADR_CNT = 0x49;

    public static final byte ID_URL = 0x50;

    /**
     * Profile items with this ID must set the item ID by string name
     */
    public static final byte ID_CUSTOM = 0x7F;

    /* Static ProfileItemID instances for pre-defined ID's */
    public static final ProfileItemID PHOTO;
    public static final ProfileItemID FIRST_NAME;
    public static final ProfileItemID LAST_NAME;
    public static final ProfileItemID FULL_NAME;

    public static final ProfileItemID TITLE;
    public static final ProfileItemID COMPANY;

    public static final ProfileItemID HOME_PHONE;
    public static final ProfileItemID WORK_PHONE;
    public static final ProfileItemID CELL_PHONE;

    public static final ProfileItemID HOME_EMAIL;
    public static final ProfileItemID WORK_EMAIL;

    public static final ProfileItemID HOME_ADDRESS_STREET;
    public static final ProfileItemID HOME_ADDRESS_LOCALITY;
    public static final ProfileItemID HOME_ADDRESS_REGION;
    public static final ProfileItemID HOME_ADDRESS_POSTAL;
    public static final ProfileItemID HOME_ADDRESS_COUNTRY;

    public static final ProfileItemID WORK_ADDRESS_STREET;
    public static final ProfileItemID WORK_ADDRESS_LOCALITY;
    public static final ProfileItemID WORK_ADDRESS_REGION;
    public static final ProfileItemID WORK_ADDRESS_POSTAL;
    public static final ProfileItemID WORK_ADDRESS_COUNTRY;

    public static final ProfileItemID URL;

    /**
     * byName holds both predefined and custom IDs. byID holds only predefined ones, because every
     * custom ID shares 0x7F. Entries are never removed, so each new custom name stays registered.
     */
    private static Map<String, ProfileItemID> byName = new HashMap<String, ProfileItemID>();
    private static Map<Byte, ProfileItemID> byID = new HashMap<Byte, ProfileItemID>();

    private byte id;
    private String name = null;

    /* Static initialization of pre-defined ID's */
    static
    {
        // These constructors register into byName and byID. That needs both maps already created,
        // which holds only because their declarations come before this block in textual order.
        PHOTO = new ProfileItemID(ID_PHOTO, "photo");
        FIRST_NAME = new ProfileItemID(ID_FIRST_NAME, "name.first");
        LAST_NAME = new ProfileItemID(ID_LAST_NAME, "name.last");
        FULL_NAME = new ProfileItemID(ID_FULL_NAME, "name.full");

        TITLE = new ProfileItemID(ID_TITLE, "title");
        COMPANY = new ProfileItemID(ID_COMPANY, "company");

        HOME_PHONE = new ProfileItemID(ID_HOME_PHONE, "phone.home");
        WORK_PHONE = new ProfileItemID(ID_WORK_PHONE, "phone.work");
        CELL_PHONE = new ProfileItemID(ID_CELL_PHONE, "phone.cell");

        HOME_EMAIL = new ProfileItemID(ID_HOME_EMAIL, "email.home");
        WORK_EMAIL = new ProfileItemID(ID_WORK_EMAIL, "email.work");

        HOME_ADDRESS_STREET = new ProfileItemID(ID_HOME_ADR_STR, "address.home.street");
        HOME_ADDRESS_LOCALITY = new ProfileItemID(ID_HOME_ADR_LOC, "address.home.locality");
        HOME_ADDRESS_REGION = new ProfileItemID(ID_HOME_ADR_REG, "address.home.region");
        HOME_ADDRESS_POSTAL = new ProfileItemID(ID_HOME_ADR_ZIP, "address.home.postal");
        HOME_ADDRESS_COUNTRY = new ProfileItemID(ID_HOME_ADR_CNT, "address.home.country");

        WORK_ADDRESS_STREET = new ProfileItemID(ID_WORK_ADR_STR, "address.work.street");
        WORK_ADDRESS_LOCALITY = new ProfileItemID(ID_WORK_ADR_LOC, "address.work.locality");
        WORK_ADDRESS_REGION = new ProfileItemID(ID_WORK_ADR_REG, "address.work.region");
        WORK_ADDRESS_POSTAL = new ProfileItemID(ID_WORK_ADR_ZIP, "address.work.postal");
        WORK_ADDRESS_COUNTRY = new ProfileItemID(ID_WORK_ADR_CNT, "address.work.country");

        URL = new ProfileItemID(ID_URL, "url");
    }

    /**
     * Compare two ProfileItemID's.
     */
    public static class ItemIDComparator
            implements Comparator<ProfileItemID>
    {
        /**
         * Orders by numeric ID, so custom IDs (0x7F, the largest value) sort after every
         * predefined one and among themselves by name. All predefined values are non-negative, so
         * signed byte comparison matches their hex order.
         */
        public int compare(ProfileItemID id1, ProfileItemID id2)
        {
            if (id1.id < id2.id)
            {
                return -1;
            }
            else if (id1.id > id2.id)
            {
                return 1;
            }
            else if (id1.id == ID_CUSTOM)
            {
                return id1.name.compareTo(id2.name);
            }

            return 0;
        }
    }

    /**
     * Creates a new profile ID for a pre-defined profile item ID.
     * @param id the numeric ID.
     * @param name the symbolic name.
     */
    private ProfileItemID(byte id, String name)
    {
        // Registers under both keys. A repeated name or numeric ID would replace the earlier
        // entry.
        this.id = id;
        this.name = name;

        byName.put(name, this);
        byID.put(Bytes.get(id), this);
    }

    /**
     * Creates a new profile ID for a custom item.
     * @param nm the symbolic name.
     */
    private ProfileItemID(String nm)
    {
        // Custom IDs are left out of byID, since they are told apart only by name.
        id = ID_CUSTOM;
        name = nm;
        byName.put(nm, this);
    }

    /**
     * Gets the symbolic name for the item.
     * @return the name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Gets the localized label for the item, falling back to its name.
     * @return the label.
     */
    public String getLabel()
    {
        try {
            // Looks up e.g. "ProfileItemID.phone.home". Any failure, including a missing key,
            // falls back to the raw name.
            return i18n.getStringLegacy("ProfileItemID." + name);
        } catch (Throwable t) {
            return name;
        }
    }
    /**
     * Gets the ID for the given item. If the item represents a predefined ID
     * the IDs are searched by name. If the ID is custom, a new instance
     * will be created and saved.
     * @param e the XML element describing the item.
     * @return the item ID.
     */
    public static ProfileItemID get(Element e)
    {
        // The element's tag name is the key, so <phone.home> resolves to HOME_PHONE and any
        // unknown tag becomes a new custom ID.
        String nm = e.getName();
        return get(nm);
    }

    /**
     * Gets the ID for the given named item. If the item represents a predefined
     * ID the IDs are searched by name. If the ID is custom, a new instance
     * will be created and saved.
     * @param nm the name of the item.
     * @return the item ID.
     */
    public static ProfileItemID get(String nm)
    {
        ProfileItemID id = null;
        // Lookup and creation happen under one lock, so concurrent calls with the same new name
        // get the same instance.
        synchronized (byName)
        {
            id = byName.get(nm);
            if (id == null)
            {
                id = new ProfileItemID(nm);
            }
        }
        return id;
    }

    /**
     * Sends the item's ID.
     * @param ostr the output stream.
     * @throws IOException if the data cannot be transmitted.
     */
    public void send(DataOutputStream ostr) throws IOException
    {
        // Wire format: one ID byte, then for custom IDs only the name as modified UTF-8. read()
        // must consume exactly this.
        ostr.writeByte(id);
        if (id == ID_CUSTOM)
        {
            ostr.writeUTF(name);
        }
    }

    /**
     * Reads and returns a the item ID. If the item represents a predefined
     * ID the IDs are searched by numeric ID. If the ID is custom, it is
     * searched by name and a new instance will be created and saved if none exists.
     * @param istr the input stream.
     * @return the ID.
     * @throws IOException if the is input is missing or unavailable.
     */
    public static ProfileItemID read(DataInputStream istr) throws IOException
    {
        // An unregistered non-custom byte, or an ArrayIndexOutOfBoundsException from the lookup,
        // yields null rather than an exception.
        byte iid = istr.readByte();
        ProfileItemID item = null;
        if (iid == ID_CUSTOM)
        {
            String nm = istr.readUTF();
            synchronized (byName)
            {
                item = byName.get(nm);
                if (item == null)
                {
                    item = new ProfileItemID(nm);
                }
            }
        }
        else
        {
            try
            {
                item = byID.get(Bytes.get(iid));
            }
            catch(ArrayIndexOutOfBoundsException oobx)
            {
                item = null;
            }
        }
        return item;
    }

    @Override
	public String toString()
	{
		// For example HOME_PHONE prints as "phone.home(32)", since 0x20 is 32.
		return name + "(" + id + ")";
	}

	@Override
	public int hashCode()
	{
		// Matches equals(): predefined IDs hash by number, custom IDs by name.
		int ret = id;
		if (id == ID_CUSTOM)
		{
			ret = name.hashCode();
		}
		return ret;
	}

	@Override
	public boolean equals(Object o)
	{
		boolean ret = false;
		try
		{
			// A null argument fails on the field access below, and a non-ProfileItemID fails this
			// cast. Both are caught and give false.
			ProfileItemID p = (ProfileItemID)o;
			// The comparison is chosen by this object's kind: names for a custom ID, numbers
			// otherwise.
			if (id == ID_CUSTOM)
			{
				ret = name.equals(p.name);
			}
			else
			{
				ret = id == p.id;
			}
		}
		catch (Throwable t)
		{
			ret = false;
		}
		return ret;
	}
}

package com.dormelio.groupware.profile;

import com.dormelio.platform.Platform;
import com.dormelio.util.Base64;
import com.dormelio.util.I18n;
import com.dormelio.util.crypto.Hex;
import com.dormelio.util.image.ImageSupport;
import com.dormelio.util.log.LogSupport;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.PushbackReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.UIManager;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * The {@link Profile} class contains all of the user profile information
 * contained in a map of {@link ProfileItemID} keys to {@link ProfileItem}
 * values.
 * <P>
 * Since the point of this class is to enable the exchange of profile items
 * among multiple end points, the {@link Profile} object <B>must</B> be
 * updated when loading other people's profiles.  To help enable this, an
 * instance of the {@link Profile} defines a change clock object, which is
 * bumped whenever the object's state changes.  This change clock should be
 * sent along, as a unit, with the data contained in this profile.
 */
public class Profile implements Iterable<ProfileItemID>
{
    public static final String ENC_ASCII = "ASCII7";
    public static final int IMAGE_QUALITY = 70;

    private static final int HTML_BODY_PADDING_TOPBOTTOM=8;
    private static final int HTML_TABLE_CELLPADDING_TOPBOTTOM=5;
    private static final I18n i18n = I18n.create(Profile.class);
    private static ProfileItemFactory factory = new DefaultProfileItemFactory();

    /** The map associating profile item IDs with their values */
    private Map<ProfileItemID, ProfileItem> data =
        new TreeMap<ProfileItemID, ProfileItem>(new
            ProfileItemID.ItemIDComparator());
    /** The profile change clock value */
    private int changeClock = 1;
    /** The last generated HTML representation */
    private String html = null;
    /** URL base for embedded photo */
    private String href = null;

    /**
     * A parsed vCard line: the name with its parameters, and the value already decoded to bytes by
     * readLine.
     */
    class VCardLine
    {
        public VCardItemID name;
        public byte[] data;

        public VCardLine(VCardItemID id, byte[] val)
        {
            name = id;
            data = val;
        }
    }

    /**
     * Construct a profile object from the data contained in the given input
     * stream.
     *
     * @param istr                  input stream from which the profile data
     *                              is decoded
     * @throws IOException          if an error occurs while reading the data
     *                              from the stream
     */
    public Profile(DataInputStream istr) throws IOException
    {
        // Load values from the input stream. Continue to do this until the
        // profile factory object fails to retrieve another instance from the
        // stream (it will return null).
        ProfileItem item;

        // Items are read until the factory returns null. A later item with the same ID replaces an
        // earlier one.
        do
        {
            item = factory.getInstance(istr);
            if (item != null) data.put(item.getID(), item);
        }
        while (item != null);

        // After loading, the clock is 2, one past its initial value, whatever the number of items
        // read.
        changeClock++;
        html = null;
    }

    /**
     * Construct a profile object by loading values from the given JDOM
     * document file.
     *
     * @param f                the file containing the XML data
     * @throws Exception       if the XML file does not contain a valid
     *                         data per the JDOM specification
     */
    public Profile(File f) throws Exception
    {
        SAXBuilder builder = new SAXBuilder();
        Document doc = builder.build(f);
        Element root = doc.getRootElement();

        // Only a <profile> root is accepted. Child elements for which the factory returns null are
        // skipped.
        if (!root.getName().equals("profile"))
            throw new JDOMException("Root element is not <profile>");

        Iterator<?> i = root.getChildren().iterator();

        while (i.hasNext())
        {
            Element e = (Element)i.next();
            ProfileItem item = factory.getInstance(e);

            if (item != null) data.put(item.getID(), item);
        }

        changeClock++;
        html = null;
    }

    /**
     * Construct a profile object by loading values from the given URL.
     *
     * @param   u              the URL of the XML data
     * @throws  Exception      if the XML file does not contain a valid
     *                         data per the JDOM specification
     */
    public Profile(URL u) throws Exception
    {
        SAXBuilder builder = new SAXBuilder();
        Document doc = builder.build(u);
        Element root = doc.getRootElement();

        if (!root.getName().equals("profile"))
            throw new JDOMException("Root element is not <profile>");

        Iterator<?> i = root.getChildren().iterator();

        while (i.hasNext())
        {
            Element e = (Element)i.next();
            ProfileItem item = factory.getInstance(e);

            if (item != null) data.put(item.getID(), item);
        }

        changeClock++;
        html = null;
    }

    /**
     * Construct a profile object by copying the contents of <code>orig</code>.
     *
     * @param   orig        the profile object to copy
     */
    public Profile(Profile orig)
    {
        // The items are shared with orig, not copied. Each one goes through set, so the new clock
        // is 1 plus the item count, regardless of orig's clock.
        Iterator<?> i = orig.data.keySet().iterator();

        while (i.hasNext())
        {
            ProfileItemID id = (ProfileItemID)i.next();
            ProfileItem   pi = (ProfileItem)orig.data.get(id);
            set(pi);
        }
    }

    /**
     * Construct an empty profile object.
     */
    public Profile()
    {
    }

    /**
     * Retrieves the change clock value for this {@link Profile} object.
     *
     * @return                     the change clock value for this
     *                             {@link Profile} object
     */
    public int getChangeClock()
    {
        return(changeClock);
    }

    /**
     * Sets the change clock value for this {@link Profile} object.
     * <P>
     * This value <B>must</B> be set in conjunction with profile items when
     * loading profile items from other end points.
     *
     * @param cc                    the new change clock value for this
     *                              {@link Profile} object
     */
    public void setChangeClock(int cc)
    {
        // Setting the clock also drops the cached HTML, because the photo URL embeds the clock.
        changeClock = cc;
        html = null;
    }

    /**
     * Retrieve the {@link ProfileItem} associated with the specified ID.
     *
     * @param id                    the ID of the value to retrieve
     * @return                      the {@link ProfileItem} value associated
     *                              with <code>id</code> if it exists in this
     *                              profile; <code>null</code> if not
     */
    private ProfileItem getItem(ProfileItemID id)
    {
        return((ProfileItem)data.get(id));
    }

    /**
     * Returns the mime type of the data associated with the given ID.
     *
     * @param id                   the id of the profile item to return
     * @return                     the mime type for the data associated with
     *                             the ID if it exists in this profile;
     *                             <code>null</code> if not
     */
    public String getMimeType(ProfileItemID id)
    {
        ProfileItem item = getItem(id);
        if (item == null) return(null);

        return(item.getMime());
    }

    /**
     * Returns the HTML representation for this profile.
     *
     * @param useHref              photo URL prefix or <code>null</code> to
     *                             disable the photo
     * @param jinxName             a name to use for the profile if there
     *                             are no parts of the name present
     * @return                     the HTML representation for this profile
     *                             or <code>null</code> if this profile
     *                             contains no items
     */
    public String getHTML(String useHref, String jinxName)
    {
        // HTML is rebuilt when none is cached or the photo prefix differs from the last one,
        // compared null-safely. A different jinxName alone reuses the cached HTML. An empty
        // profile caches null, so it is rebuilt on every call.
        if ((html == null) || (useHref != href) && ((useHref == null) || !useHref.equals(href)))
        {
            href = useHref;
            html = makeHTML(jinxName);
        }

        return(html);
    }

    /**
     * Return the recommended minimum height for the HTML representation
     * of this profile.
     *
     * @return                      the recommended minimum hieght for the
     *                              HTML representation of this profile
     */
    public int getHtmlMinimumHeight()
    {
        // The base height of 26 covers the text. The photo's height is added whenever a photo
        // exists, whether or not the HTML shows it.
        int height = 26;

        if (data.containsKey(ProfileItemID.PHOTO))
            height += getHeight(ProfileItemID.PHOTO);

        return(height);
    }

    /**
     * Returns a color as an HTML formatted hex color value.
     * <P>
     * The format for the value is #rrggbb.
     *
     * @param color        the color object to format
     * @return             the HTML formatted color value
     */
    private static String color2html(Color color)
    {
        StringBuilder b = new StringBuilder();
        b.append("#");
        // Each channel becomes two lowercase hex digits, padded with a leading zero. Example: red
        // 255, green 8 and blue 0 give "#ff0800".
        String v = Integer.toHexString(color.getRed());
        if (v.length() == 1) b.append('0');
        b.append(v);
        v = Integer.toHexString(color.getGreen());
        if (v.length() == 1) b.append('0');
        b.append(v);
        v = Integer.toHexString(color.getBlue());
        if (v.length() == 1) b.append('0');
        b.append(v);

        return(b.toString());
    }

    /**
     * Generate an HTML representation for this profile object.
     *
     * @param jinxName             a name to use for the profile if there
     *                             are no parts of the name present
     * @return                     the HTML representation for this profile
     *                             or <code>null</code> if this profile
     *                             contains no items
     */
    private String makeHTML(String jinxName)
    {
        if (data.isEmpty()) return(null);

        // The text takes the Swing label font and tooltip foreground colour, on a fixed white
        // background.
        Font f = UIManager.getFont("Label.font");
        Color bg = Color.WHITE;
        UIManager.getColor("ToolTip.background");
        Color fg = UIManager.getColor("ToolTip.foreground");
        StringBuffer html = new StringBuffer();

        html.append("<html>\n");
        html.append("  <head>");
        html.append("  <style>\n");
        html.append("  body { color: " + color2html(fg) + ";\n");
        html.append("  background-color: " + color2html(bg) + ";\n");
        html.append("  font-family: " + f.getFamily() + ", sans-serif;\n");
        html.append("  font-size: " + f.getSize() + "pt;\n");
        html.append("  margin: 0;\n");
        html.append("  padding: 4px 8px;");
        html.append("}\n");
        html.append("  </style>\n");
        html.append("  </head>\n");
        html.append("  <body>\n");

        // The photo and its outer table appear only when a URL prefix was given. The closing tags
        // below use the same test, so both checks must change together.
        if ((href != null) && data.containsKey(ProfileItemID.PHOTO))
        {
            html.append("    <table cellpadding=" + HTML_TABLE_CELLPADDING_TOPBOTTOM + " cellspacing=0>\n");
            html.append("      <tr><td width=");
            html.append(getWidth(ProfileItemID.PHOTO));
            html.append("><img src=\"");
            html.append(href);
            html.append("/photo/");
            // The change clock is part of the photo URL, so the URL differs after every profile
            // change.
            html.append(changeClock);
            html.append("\"></td><td width=320>");
        }

        html.append("        <table width=320 cellpadding=1 cellspacing=0>\n");

        // Name precedence is the full name, then first and last name joined under the full-name
        // label, then either part alone, then jinxName. With none of these, no name row is
        // written.
        if (data.containsKey(ProfileItemID.FULL_NAME))
            insertHtml(ProfileItemID.FULL_NAME, html);
        else if (data.containsKey(ProfileItemID.FIRST_NAME))
        {
            if (data.containsKey(ProfileItemID.LAST_NAME))
            {
                String label = ProfileItemID.FULL_NAME.getLabel();
                String nm = getString(ProfileItemID.FIRST_NAME) + " " +
                    getString(ProfileItemID.LAST_NAME);
                insertHtml(label, nm, html);
            }
            else
                insertHtml(ProfileItemID.FIRST_NAME, html);
        }
        else
        {
            if (data.containsKey(ProfileItemID.LAST_NAME))
                insertHtml(ProfileItemID.LAST_NAME, html);
            else if (jinxName != null)
            {
                String label = ProfileItemID.FULL_NAME.getLabel();
                insertHtml(label, jinxName, html);
            }
        }

        insertHtml(ProfileItemID.TITLE, html);
        insertHtml(ProfileItemID.COMPANY, html);
        insertHtml(ProfileItemID.HOME_PHONE, html);
        insertHtml(ProfileItemID.WORK_PHONE, html);
        insertHtml(ProfileItemID.CELL_PHONE, html);
        insertHtml(ProfileItemID.HOME_EMAIL, html);
        insertHtml(ProfileItemID.WORK_EMAIL, html);
        insertHtmlAddr("address.home", html);
        insertHtmlAddr("address.work", html);

        html.append("        </table>\n");

        if ((href != null) && data.containsKey(ProfileItemID.PHOTO))
        {
            html.append("      </td></tr>\n");
            html.append("    </table>\n");
        }

        html.append("  </body>\n");
        html.append("</html>\n");

        return(html.toString());
    }

    /**
     * Insert the component represented by <code>id</code> as a part of
     * the HTML buffer (if present).
     *
     * @param id             the id of the item to insert into the HTML
     * @param html           the HTML StringBuffer to modify with the insert
     */
    private void insertHtml(ProfileItemID id, StringBuffer html)
    {
        if (data.containsKey(id))
        {
            String value = getString(id);
            String label = id.getLabel();
            insertHtml(label, value, html);
        }
    }

    /**
     * Insert a single HTML entry into the buffer.
     *
     * @param label           the label for the field
     * @param value           the value for the field
     * @param html            the buffer into which the HTML is inserted
     */
    private void insertHtml(String label, String value, StringBuffer html)
    {
        // Label and value are both escaped, and the label gets a trailing colon.
        html.append("          <tr><td width=120 align=right valign=top>");
        html.append(escape(label));
        html.append(":");
        html.append("</td><td>");
        html.append(escape(value));
        html.append("</td></tr>\n");
    }

    /**
     * Get the profile address part based on the <code>nm</code> name.
     *
     * @param nm             the name of the profile item
     * @return               the value of the address part or null if it
     *                       is not available
     */
    private String getAddressPart(String nm)
    {
        ProfileItemID id = ProfileItemID.get(nm);
        if (data.containsKey(id))
            return getString(id);
        return null;
    }

    /**
     * Carve the right address parts out of the profile and insert them
     * into the HTML buffer (if present).
     *
     * @param nm              the root name of the address parts
     * @param html            the buffer into which the HTML is inserted
     */
    private void insertHtmlAddr(String nm, StringBuffer html)
    {
        String[] addressParts = new String[5];
        addressParts[0] = getAddressPart(nm + ".street");
        addressParts[1] = getAddressPart(nm + ".locality");
        addressParts[2] = getAddressPart(nm + ".region");
        addressParts[3] = getAddressPart(nm + ".postal");
        addressParts[4] = getAddressPart(nm + ".country");

        // generate the formatted address from the parts using the address format
        // string from the properties file 
        String formattedAddress = getFormattedAddress(i18n.getString(StringsProperties.PROFILE_ADDRESSFORMAT), addressParts);
        // An address with no parts present formats to an empty string and adds no row.
        if (formattedAddress.length() > 0)
        {
            insertHtml(i18n.getStringLegacy("ProfileItemID." + nm), formattedAddress, html);
        }
    }

    /**
     * Generates a formatted address based on the passed address format and address parts
     * 
     * @param addressFormat     the format string
     * @param addressParts      the address part Strings
     * @return                  the formatted address string, this will be the empty string if all of the passed address parts are null or empty
     */
    private String getFormattedAddress(String addressFormat, String[] addressParts)
    {
        String finalFormat = "";
        
        // The format holds MessageFormat placeholders such as {2}. Indexes 0 to 4 pick street,
        // locality, region, postal code and country from addressParts, so any other index throws.
        int varStart = addressFormat.indexOf('{');
        int varEnd = addressFormat.indexOf('}');

        // Text before the first placeholder becomes the separator written ahead of the first part
        // that is present.
        String prefix = addressFormat.substring(0, varStart);
        String suffix = "";
        
        while (varStart > -1 && varEnd > -1)
        {
            suffix = "";
            
            int nextVarStart = addressFormat.indexOf('{', varEnd);

            String variable = addressFormat.substring(varStart + 1, varEnd);
            int varIndex = 0;
            if (variable.indexOf(',') > -1)
            {
                // For a placeholder with a format type, such as {3,number}, only the index before
                // the comma selects the part. The whole placeholder text is still copied into
                // finalFormat.
                varIndex = Integer.parseInt(variable.substring(0, variable.indexOf(',')).trim());
            }
            else
            {
                varIndex = Integer.parseInt(variable.trim());
            }

            if (nextVarStart > -1)
            {
                suffix = addressFormat.substring(varEnd + 1, nextVarStart);
                addressFormat = addressFormat.substring(nextVarStart);
            }
            else
            {
                suffix = addressFormat.substring(varEnd + 1);
                addressFormat = "";
            }

            // A present part is written after the pending separator, and the text after it becomes
            // the next separator. A missing part drops the text after it, unless that text holds a
            // line break, which then replaces the pending separator so the line structure
            // survives. Example: the format "{0}\n{1}, {2} {3}\n{4}" with only street and country
            // present reduces to "{0}\n{4}".
            if (addressParts[varIndex] != null && addressParts[varIndex].length() > 0)
            {
                finalFormat += prefix + "{" + variable + "}";
                prefix = suffix;
            }
            else if (suffix.indexOf('\n') > -1)
            {
                prefix = suffix;
            }

            varStart = addressFormat.indexOf('{');
            varEnd = addressFormat.indexOf('}');
        }

        // The text after the last placeholder is always appended, even when that part is missing.
        // If every part is missing, the result is only this trailing text, trimmed.
        finalFormat += suffix;
        // MessageFormat fills the kept placeholders from addressParts. trim removes whitespace and
        // line breaks left at either end by missing parts.
        return MessageFormat.format(finalFormat, (Object[]) addressParts).trim();
    }

    /**
     * Escape a string for HTML.
     *
     * @param src            the String to escape
     * @return               the escaped string or <code>src</code> if there
     *                       were no characters which needed to be escaped
     */
    private String escape(String src)
    {
        // buf stays unused until the first character that needs escaping. Then the text before it
        // is copied in and every later character follows. With nothing to escape, src itself is
        // returned. Only '<', '>' and newline are rewritten, newline as <br>.
        StringBuffer buf = new StringBuffer();
        boolean empty = true;

        for (int i = 0; i < src.length(); i++)
        {
            char c = src.charAt(i);

            if ((c == '<') || (c == '>') || (c == '\n'))
            {
                if (empty)
                {
                    buf.append(src.substring(0, i));
                    empty = false;
                }

                if (c == '<')
                    buf.append("&lt;");
                else if (c == '>')
                    buf.append("&gt;");
                else if (c == '\n')
                    buf.append("<br>");
            }
            else if (!empty) buf.append(c);
        }

        if (!empty) src = buf.toString();

        return(src);
    }

    /**
     * Retrieve the image data associated with the specified ID.
     *
     * @param id                    the ID of the value to retrieve
     * @return                      the raw image data associated with
     *                              <code>id</code> if it exists in this
     *                              profile; <code>null</code> if not
     */
    public byte[] getRaw(ProfileItemID id)
    {
        ProfileItem item = getItem(id);
        if (item == null) return(null);

        return(item.getRaw());
    }

    /**
     * Retrieve the string data associated with the specified ID.
     *
     * @param id                    the ID of the value to retrieve
     * @return                      the string data associated with
     *                              <code>id</code> if it exists in this
     *                              profile; <code>null</code> if not
     */
    public String getString(ProfileItemID id)
    {
        ProfileItem item = getItem(id);
        if (item == null) return(null);

        return(item.getText());
    }

    /**
     * Retrieve the string data associated with the specified ID.
     *
     * @param id                    the ID of the value to retrieve
     * @param dft                   the default value to return if the value
     *                              does not exist in this profile
     * @return                      the string data associated with
     *                              <code>id</code> if it exists in this
     *                              profile; <code>dft</code> if not
     */
    public String getString(ProfileItemID id, String dft)
    {
        ProfileItem item = getItem(id);
        if (item == null) return(dft);

        return(item.getText());
    }

    /**
     * Retrieve the picture data associated with the specified ID if it
     * exists in this profile.
     *
     * @param id                    the ID of the value to retrieve
     * @return                      the picture data associated with the
     *                              get parameter
     */
    public Image getImage(ProfileItemID id)
    {
        ProfileItem item = getItem(id);
        if (item == null) return(null);

        return(item.getImage());
    }

    /**
     * Return the width of the specified {@link ProfileItem}.
     *
     * @param id                    the profile item ID value to return
     * @return                      the width of the specified item if
     *                              it exists; 0 otherwise
     */
    public int getWidth(ProfileItemID id)
    {
        ProfileItem item = getItem(id);
        if (item == null) return(0);

        return(item.getWidth());
    }

    /**
     * Return the height of the specified {@link ProfileItem}.
     *
     * @param id                    the profile item ID value to return
     * @return                      the height of the specified item if
     *                              it exists; 0 otherwise
     */
    public int getHeight(ProfileItemID id)
    {
        ProfileItem item = getItem(id);
        if (item == null) return(0);

        return(item.getHeight());
    }

    /**
     * Associates the given string in the map with the given ID.  If
     * the given string is <code>null</code>, the given id item will be
     * removed from the map if it exists.
     * <P>
     * This method bumps the change clock value for this {@link Profile}
     * object.
     *
     * @param id                    the ID of the item to update
     * @param value                 the new value to associate with the
     *                              given ID
     */
    public void set(ProfileItemID id, String value)
    {
        // Null and "" both remove the item. The clock is bumped either way, even when there was
        // nothing to remove.
        if (value == null)
            data.remove(id);
        else
        {
            if (value.equals(""))
            {
                data.remove(id);
            }
            else
            {
                // Values longer than 64 characters keep only their first 64.
                if (value.length() > 64) value = value.substring(0, 64);
                ProfileItem item = factory.getInstance(id, value);
                data.put(id, item);
            }
        }

        changeClock++;
        html = null;
    }

    /**
     * Associates the given image in the map with the given ID.  If
     * the given image is <code>null</code>, the given id item will be
     * removed from the map if it exists.
     * <P>
     * This method bumps the change clock value for this {@link Profile}
     * object.
     *
     * @param id                    the ID of the item to update
     * @param icon                  the new image to associate with the
     *                              given id
     */
    public void set(ProfileItemID id, Image icon)
    {
        // The JPEG encoding only checks that the image can be encoded at IMAGE_QUALITY, and its
        // bytes are not kept here. An image that fails to encode removes the item.
        if ((icon == null) || (ImageSupport.encodeAsJPEG(icon, IMAGE_QUALITY) ==
            null))
            data.remove(id);
        else
        {
            ProfileItem item = factory.getInstance(id, icon);
            data.put(id, item);
        }

        changeClock++;
        html = null;
    }

    /**
     * Associate the given item in the map with the item's ID.
     * <P>
     * This method bumps the change clock value for this {@link Profile}
     * object.
     *
     * @param item                 the new item to associate with the
     *                             given id
     */
    public void set(ProfileItem item)
    {
        // Replaces any item with the same ID.
        data.put(item.getID(), item);

        changeClock++;
        html = null;
    }

    /**
     * Remove any profile items associated with the give ID.
     * <P>
     * This method bumps the change clock value for this {@link Profile}
     * object.
     *
     * @param id                   the id to remove
     */
    public void remove(ProfileItemID id)
    {
        data.remove(id);

        changeClock++;
        html = null;
    }

    /**
     * Clear the contents of this profile.
     */
    public void clear()
    {
        data.clear();

        changeClock++;
        html = null;
    }

    /**
     * Determine if the {@link ProfileItemID} associated with the given
     * item ID is present in the map.
     *
     * @param nm             the ID, by name, to check for existence
     *                       within this profile
     * @return               <code>true</code> if the correct item is in
     *                       this profile; <code>false</code> if not
     */
    public boolean contains(String nm)
    {
        return(data.containsKey(ProfileItemID.get(nm)));
    }

    /**
     * Determine if the {@link ProfileItemID} associated with the given
     * item ID is present in the map.
     *
     * @param id             the ID, by name, to check for existence
     *                       within this profile
     * @return               <code>true</code> if the correct item is in
     *                       this profile; <code>false</code> if not
     */
    public boolean contains(ProfileItemID id)
    {
        return(data.containsKey(id));
    }

    /**
     * Writes the contents of this profile to the given
     * <code>DataOutputStream</code>.
     *
     * @param ostr           the <code>DataOutputStream</code> to which
     *                       the contents of this profile will be written
     * @throws IOException   if an I/O error occurs
     */
    public void send(DataOutputStream ostr) throws IOException
    {
        // Items are written in the key order of the comparator, and a zero byte then ends the
        // list.
        Iterator<ProfileItem> i = data.values().iterator();

        while (i.hasNext()) ((ProfileItem)i.next()).send(ostr);

        ostr.writeByte(0);
    }

    /**
     * Writes the contents of this profile to the given
     * <code>DataOutputStream</code> in a deferred manner.
     *
     * @param ostr           the <code>DataOutputStream</code> to which
     *                       the contents of this profile will be written
     * @throws IOException   if an I/O error occurs
     */
    public void sendDeferred(DataOutputStream ostr) throws IOException
    {
        // As in send, a zero byte ends the list after the items.
        Iterator<ProfileItem> i = data.values().iterator();

        while (i.hasNext()) ((ProfileItem)i.next()).sendDeferred(ostr);

        ostr.writeByte(0);
    }

    /**
     * Writes the {@link ProfileItem} associated with the <code>id</code>
     * to the given <code>DataOutputStream</code>, if it exists.
     *
     * @param id             the profile's ID item to send
     * @param ostr           the <code>DataOutputStream</code> to which
     *                       the contents of this profile will be written
     * @throws IOException   if an I/O error occurs
     */
    public void sendItem(ProfileItemID id, DataOutputStream ostr)
        throws IOException
    {
        ProfileItem item = getItem(id);
        if (item != null) item.send(ostr);
    }

    /**
     * Saves the contents of this profile to the given file in XML format.
     *
     * @param f              the file to which the contents of this profile
     *                       will be written
     * @throws IOException   if an I/O error occurs
     */
    public void save(File f) throws IOException
    {
        Element       root = new Element("profile");
        Document       doc = new Document(root);
        Iterator<ProfileItem>          i = data.values().iterator();

        while (i.hasNext())
        {
            ((ProfileItem)i.next()).write(root);
        }

        // The XML is written as UTF-8.
        OutputStreamWriter     writer = new OutputStreamWriter(new
                FileOutputStream(f), "UTF-8");
        XMLOutputter         out = new XMLOutputter(Format.getPrettyFormat());

        out.output(doc, writer);
        writer.close();
    }

    /**
     * Returns whether this profile is empty or not.
     *
     * @return               true if the profile is empty and false otherwise
     */
    public boolean isEmpty()
    {
        return(data.isEmpty());
    }

    /**
     * Return <code>true</code> if this profile contains only ASCII
     * characters.
     *
     * @return                   <code>true</code> if this profile contains
     *                           only ASCII characters;
     *                           <code>false</code> if not
     */
    public boolean isAscii()
    {
        String txt;
        Iterator<ProfileItem> iter = data.values().iterator();

        while (iter.hasNext())
        {
            txt = ((ProfileItem)iter.next()).getText();

            if (txt != null)
            {
                for (int idx = 0; idx < txt.length(); idx++)
                {
                    // Any character above 0x7f makes the profile non-ASCII. Items with no text are
                    // skipped.
                    if (txt.charAt(idx) > 0x7f) return(false);
                }
            }
        }

        return(true);
    }

    /**
     * Returns an iterator over the item IDs of this profile.
     *
     * @return               the item ID iterator of this profile
     */
    public Iterator<ProfileItemID> iterator()
    {
        return data.keySet().iterator();
    }

    /**
     * Gets a comma-separated list of {@link ProfileItem} objects.
     *
     * @return               the comma-separated list of items present
     *                       in this profile
     */
    public String toString()
    {
        // Items appear in key order, separated by commas with no spaces.
        StringBuffer buf = new StringBuffer();
        Iterator<ProfileItem>  iter = data.values().iterator();
        boolean     first = true;

        while (iter.hasNext())
        {
            if (first)
                first = false;
            else
                buf.append(',');

            ProfileItem item = (ProfileItem)iter.next();
            buf.append(item);
        }

        return(buf.toString());
    }

    /**
     * Compare this profile with another profile for equality.
     *
     * @param o              the profile to comare with this profile
     * @return               <code>true</code> if the two profile are
     *                       the same; <code>false</code> if not
     */
    public boolean equals(Object o)
    {
        Profile       p = (Profile)o;

        // Profiles are equal when they have the same size and each key's item is equal by the
        // item's own equals.
        if (p.data.size() != data.size()) return(false);

        for (ProfileItemID key : this)
        {
            ProfileItem p1 = getItem(key);
            ProfileItem p2 = p.getItem(key);
            if (!p1.equals(p2)) return(false);
        }

        return(true);
    }

    /**
     * Returns the hash code for this object.
     *
     * @return                   the hash code for this object
     */
    public int hashCode()
    {
        // XOR does not depend on iteration order, so equal profiles get equal codes as long as the
        // items' hashCode agrees with their equals.
        int                       code = 0x14253647;
        Iterator<ProfileItem>  i = data.values().iterator();

        while (i.hasNext()) code = code ^ ((ProfileItem)i.next()).hashCode();

        return(code);
    }

    /**
     * Exports data from this file into a standard vCard representation.
     * <P>
     * The data will be stored in the UTF-8 character set.
     *
     * @param f                 the file to export the data to
     * @throws IOException      if an error occurs reading or writing
     *                          the file
     * @see #exportVCard(File,String)
     */
    public void exportVCard(File f) throws IOException
    {
        exportVCard(f, "UTF-8");
    }

    /**
     * Exports data from this file into a standard vCard representation.
     *
     * @param f                 the file to export the data to
     * @param encoding          the character set encoding to use for
     *                          the vCard data
     * @throws IOException      if an error occurs reading or writing
     *                          the file
     */
    public void exportVCard(File f, String encoding) throws IOException
    {
        // FileWriter uses the platform default charset. Everything the vCard writer emits is ASCII
        // anyway, since non-ASCII values are always quoted-printable and the photo is base64. enc
        // only chooses the bytes behind the escapes and the CHARSET name.
        FileWriter   fw = new FileWriter(f);
        PrintWriter print = new PrintWriter(fw);
        exportVCard(print, encoding);
        print.close();
    }

    /**
     * Exports data from this file into a standard vCard representation.
     * <P>
     * The data will be stored in the UTF-8 character set.
     *
     * @param out                the output stream to export
     *                           the data to
     * @see #exportVCard(PrintWriter, String)
     */
    public void exportVCard(PrintWriter out)
    {
        exportVCard(out, "UTF-8");
    }

    /**
     * Exports data from this file into a standard vCard representation.
     *
     * @param out                the output stream to export
     *                           the data to
     * @param enc                the character set encoding to use for
     *                           the vCard data
     */
    public void exportVCard(PrintWriter out, String enc)
    {
        // vCard 2.1 lines end in CRLF whatever the platform line separator is.
        out.print("BEGIN:VCARD\r\n");
        out.print("VERSION:2.1\r\n");

        // export the name if there is one or more parts for it
        if (data.containsKey(ProfileItemID.FIRST_NAME) || data.containsKey(ProfileItemID.LAST_NAME))
        {
            String f = getString(ProfileItemID.FIRST_NAME, "");
            String l = getString(ProfileItemID.LAST_NAME, "");
            // N lists the family name, then the given name, then three empty components.
            // importVCard reads the first two back in that order.
            String[] values = {l, f, "", "", ""};

            out.print(encode("N", values, enc));
        }

        exportItem(ProfileItemID.FULL_NAME, "FN", out, enc);
        exportItem(ProfileItemID.TITLE, "TITLE", out, enc);
        if (data.containsKey(ProfileItemID.COMPANY))
        {
            // ORG carries the company as the organisation name, followed by an empty unit.
            String[] values = {getString(ProfileItemID.COMPANY), ""};
            out.print(encode("ORG", values, enc));
        }
        exportItem(ProfileItemID.HOME_PHONE, "TEL;HOME;VOICE", out, enc);
        exportItem(ProfileItemID.WORK_PHONE, "TEL;WORK;VOICE", out, enc);
        exportItem(ProfileItemID.CELL_PHONE, "TEL;CELL;VOICE", out, enc);
        exportAddress("address.home", "ADR;HOME;POSTAL;PARCEL;INTL", out, enc);
        exportAddress("address.work", "ADR;WORK;POSTAL;PARCEL;INTL", out, enc);
        exportItem(ProfileItemID.URL, "URL", out, enc);
        exportItem(ProfileItemID.WORK_EMAIL, "EMAIL;WORK;INTERNET", out, enc);
        exportItem(ProfileItemID.HOME_EMAIL, "EMAIL;HOME;INTERNET", out, enc);

        if (data.containsKey(ProfileItemID.PHOTO))
        {
            StringBuffer b64 = new StringBuffer();
            out.println("PHOTO;TYPE=JPEG;ENCODING=BASE64:");
            Base64.encode(getRaw(ProfileItemID.PHOTO), b64);

            String str64 = b64.toString();
            int len = str64.length();

            // The base64 text is folded into 72-character lines, each starting with a space so it
            // reads as a continuation. Example: 150 characters give lines of 72, 72 and 6.
            for (int i = 0; i < len; i += 72)
            {
                int n = Math.min(len, i + 72);
                out.print(" " + str64.substring(i, n) + "\r\n");
            }
        }

        out.print("END:VCARD\r\n");
    }

    /**
     * Imports the data from a vCard file into this file.  This file is
     * first cleared, then the file read.
     *
     * @param f                 the file to import the data from
     * @throws IOException      if an error occurs reading or writing
     *                          the file
     */
    public void importVCard(File f) throws IOException
    {
        FileReader r = new FileReader(f);
        BufferedReader b = new BufferedReader(r);
        importVCard(b);
        b.close();
    }

    /**
     * Imports the data from a vCard file into this file.  This file is
     * first cleared, then the file read.
     *
     * @param r                 the reader to import the data from
     * @throws IOException      if an error occurs reading or writing
     *                          the file
     */
    public void importVCard(BufferedReader r) throws IOException
    {
        boolean begin = false;
        VCardLine line;
        PushbackReader pr = new PushbackReader(r);

        // The profile is cleared before reading, so input with no usable lines leaves it empty.
        // clear also bumps the change clock.
        clear();

        try
        {
            while ((line = readLine(pr)) != null)
            {
                String loc = line.name.getLocation();

                // Ignore any lines whose location is given as a URL...
                if ((loc != null) && loc.equalsIgnoreCase("URL")) continue;

                // Lines before BEGIN are skipped.
                if (!begin)
                {
                    // BEGIN
                    if (line.name.getID() == 28)
                        begin = true;
                }
                else
                {
                    String[] values;

                    switch (line.name.getID())
                    {
                        case 29: // END
                            // END stops the read by throwing EOFException, which the catch below
                            // swallows. Nothing after END is read.
                            throw new EOFException();

                        case 1: // FN
                            setText(ProfileItemID.FULL_NAME, line);
                            break;

                        case 3: // PHOTO
                            setImage(ProfileItemID.PHOTO, line);
                            break;

                        case 7: // TITLE
                            setText(ProfileItemID.TITLE, line);
                            break;

                        case 0: // N
                            values = getText(line);
                            if (values != null)
                            {
                                // Components come through set, so an empty one removes that part
                                // and long ones are cut to 64 characters.
                                if (values.length > 0)
                                    set(ProfileItemID.LAST_NAME, values[0]);

                                if (values.length > 1)
                                    set(ProfileItemID.FIRST_NAME, values[1]);
                            }

                            break;

                        case 10: // ORG
                            values = getText(line);
                            if ((values != null) && (values.length > 0))
                                set(ProfileItemID.COMPANY, values[0]);

                            break;

                        case 4: // ADR
                            values = getText(line);

                            // One ADR line can fill both addresses when checkType accepts both
                            // home and work.
                            if (line.name.checkType("home", false))
                                setAddress("address.home", values);

                            if (line.name.checkType("work", true))
                                setAddress("address.work", values);

                            break;

                        case 5: // TEL
                            // The TEL checks are independent, so a line typed both home and work
                            // fills both numbers.
                            if (line.name.checkType("home", false))
                                setText(ProfileItemID.HOME_PHONE, line);

                            if (line.name.checkType("work", false))
                                setText(ProfileItemID.WORK_PHONE, line);

                            if (line.name.checkType("cell", false))
                                setText(ProfileItemID.CELL_PHONE, line);

                            break;

                        case 6: // EMAIL
                            // EMAIL fills only one field: home first, then work. A line typed only
                            // as internet is stored as the work address.
                            if (line.name.checkType("home", false))
                                setText(ProfileItemID.HOME_EMAIL, line);
                            else if (line.name.checkType("work", false))
                                setText(ProfileItemID.WORK_EMAIL, line);
                            else if (line.name.checkType("internet", true))
                                setText(ProfileItemID.WORK_EMAIL, line);

                            break;

                        case 13: // URL
                            setText(ProfileItemID.URL, line);

                        default:
                            break;
                    }
                }
            }
        }
        catch (EOFException eof)
        {
        }
        catch (IOException iox)
        {
            // Read errors are logged, not rethrown. Items read before the error stay in the
            // profile.
            LogSupport.error
                (this, "importVCard", "Exception reading vCard: " +
                    iox.toString());
        }
    }


    /**
     * Encodes a value as either a 7 or 8 bit translated string.
     */
    private String encode(String nm, String[] values, String enc)
    {
        boolean encoding = false;
        boolean charset = false;
        boolean done = false;
        StringBuffer buf = new StringBuffer();

        // Pre-check each string to see if anything in it requires that the whole
        // string be translated.  If that's the case, then everything gets
        // translated.
        for (int i = 0; (i < values.length) && !done; i++)
        {
            for (int c = 0; (c < values[i].length()) && !done; c++)
            {
                char chr = values[i].charAt(c);

                // Control characters other than tab, CR and LF included, force quoted-printable. A
                // tab alone does not. Scanning continues in case a later character is non-ASCII.
                if (chr < 0x09 || chr > 0x09 && chr < 0x20)
                {
                    encoding = true;
                }
                // Anything beyond this is considered non-ascii stuff...
                else if (chr > 0x7f)
                {
                    // A character above 0x7f turns on both quoted-printable and the CHARSET
                    // parameter for every value on the line, so no further scanning is needed.
                    encoding = true;
                    charset = true;
                    done = true;
                }
            }
        }

        buf.append(nm);

        if (encoding)
            buf.append(";ENCODING=QUOTED-PRINTABLE");

        if (charset)
        {
            buf.append(";CHARSET=");
            buf.append(enc);
        }

        buf.append(':');

        // lineLen counts the characters on the current output line, starting after the name and
        // parameters, so soft breaks in encode1 account for the header.
        int lineLen = buf.length();

        for (int i = 0; i < values.length; i++)
        {
            if (i > 0)
            {
                // The ';' separating values counts toward the line length.
                buf.append(';');
                lineLen++;
            }

            lineLen = encode1(values[i], charset, encoding, lineLen, buf, enc);
        }

        buf.append("\r\n");

        return(buf.toString());
    }

    /**
     * Encode a string using the default encoding type.
     */
    private String encode(String nm, String value, String enc)
    {
        String[] values = {value};
        return(encode(nm, values, enc));
    }

    /**
     * Encode a single string into the buffer.
     */
    private int encode1(String value, boolean charset, boolean encode, int lineLen, StringBuffer buf, String enc)
    {
        byte[] data = null;

        // Values are converted with enc only when CHARSET is named on the line. Otherwise encode
        // has found them all ASCII. If conversion fails, this value is left out and lineLen is
        // returned unchanged.
        try
            { data = value.getBytes(charset ? enc : ENC_ASCII); }
        catch (Throwable t)
        {
            LogSupport.exception(this, "encode1", t, true);
            return(lineLen);
        }

        for (int i = 0; i < data.length; i++)
        {
            // Masking with 0xff turns the signed byte into 0 to 255, so bytes of non-ASCII
            // characters reach the escaped branch below.
            int val = data[i] & 0xff;

            // Unescaped semi-colons within vcards are illegal.  Escaped
            // semicolons are considered a pair of non-encoded characters
            // in a quoted-printable stream...
            if (val == ';')
            {
                // The escaped semicolon counts as two characters on the line.
                lineLen += 2;
                buf.append("\\;");
            }
            else if (encode)
            {
                // Newlines are always encoded.  And, we have to conform to
                // the 75 character limit on line lengths...
                if (val == 0x0a)
                {
                    buf.append("=0D=0A");
                    lineLen += 6;
                }
                else if (((val == 0x20) || (val == 0x09)) && (lineLen > 64))
                {
                    buf.append("=\r\n");
                    buf.append((char)val);
                    lineLen = 1;
                }
                else if ((val == 0x09) || ((val >= 0x20) && (val < 0x3d)) ||
                    ((val > 0x3d) && (val <= 0x7f)))
                {
                    buf.append((char)val);
                    lineLen++;
                }
                else
                {
                    // Everything else, such as CR, other control characters and bytes above 0x7f,
                    // becomes '=' followed by Hex.toString of the byte, counted as three
                    // characters.
                    buf.append('=');
                    buf.append(Hex.toString(data[i]));
                    lineLen += 3;
                }
            }
            else
            {
                // Without quoted-printable every byte is ASCII and is written unchanged, and no
                // folding is done on this path.
                lineLen++;
                buf.append((char)val);
            }
        }

        return(lineLen);
    }

    /**
     * Helper method to store an item in the <code>out</code> stream.
     */
    private void exportItem(ProfileItemID id, String nm, PrintWriter out, String encoding)
    {
        if (data.containsKey(id))
        {
            out.print(encode(nm, getString(id), encoding));
        }
    }

    /**
     * Helper method to export an address.
     */
    private void exportAddress(String base, String nm, PrintWriter out, String enc)
    {
        // ADR has seven components. The first two are always written empty, and the rest hold
        // street, locality, region, postal code and country, matching setAddress on import.
        String[] values = new String[7];

        values[0] = "";
        values[1] = "";
        values[2] = getString(ProfileItemID.get(base + ".street"), "");
        values[3] = getString(ProfileItemID.get(base + ".locality"), "");
        values[4] = getString(ProfileItemID.get(base + ".region"), "");
        values[5] = getString(ProfileItemID.get(base + ".postal"), "");
        values[6] = getString(ProfileItemID.get(base + ".country"), "");

        // The line is written once if any part is non-empty, and not at all otherwise.
        for (int i = 0; i < values.length; i++)
        {
            if (values[i].length() > 0)
            {
                out.print(encode(nm, values, enc));
                break;
            }
        }
    }

    /**
     * reads a line from the stream.
     */
    private VCardLine readLine(PushbackReader r) throws IOException
    {
        boolean haveEOL = false;
        boolean haveEquals = false;
        int c;
        StringBuffer buf = new StringBuffer();
        VCardItemID id = null;
        String value = null;
        byte[] data = null;
        byte encoding = 0;

        // Process the data stream for the current line
        for (c = r.read(); c >= 0; c = r.read())
        {
            // Characters up to the first colon form the item name, parameters included, and the
            // colon itself is not kept. Carriage returns after the colon are skipped, so CRLF and
            // LF line ends read the same.
            if (id == null)
            {
                if ((char)c == ':')
                {
                    id = new VCardItemID(buf.toString());
                    buf = new StringBuffer();
                    // The encoding ID decides how the value is turned into bytes below: 2 is
                    // base64, 3 is quoted-printable, and anything else is plain text.
                    encoding = id.getEncodingID();
                }
                else
                    buf.append((char)c);
            }
            else if (c != 0x0d)
            {
                // If this field is encoded as quoted-printable, then
                // look for the characters that terminate a section.
                if (encoding == 3)
                {
                    if (c == '=')
                    {
                        // Mark that an '=' has been seen.  If the next character
                        // indicates that a line break has occurred, then don't
                        // append this character.  Otherwise, don't append it 
                        // until the next character is read.
                        haveEquals = true;
                        continue;
                    }

                    // Line-break just handles special case when having just
                    // observed the final '=' in a quoted line
                    if (c == 0x0a)
                    {
                        // A newline is never kept in a quoted-printable value. After a soft break
                        // "=" the value simply goes on with the next line, and a newline without
                        // '=' continues only when the next line starts with a space or tab.
                        if (haveEquals)
                        {
                            haveEquals = false;
                            continue;
                        }

                        haveEOL = true;
                        continue;
                    }

                    // After a line break, a following space or tab continues
                    // the field; any other character marks the end of the
                    // quoted portion.
                    if (haveEOL)
                    {
                        // A continuation line must start with a space or tab, which is kept in the
                        // value. Any other character is pushed back, so the next readLine call
                        // starts the next item's name with it.
                        if ((c == ' ') || (c == 0x09))
                        {
                            haveEOL = false;
                            buf.append((char)c);
                        }
                        else
                        {
                            r.unread(c);
                            break;
                        }
                    }
                    else
                    {
                        if (haveEquals)
                        {
                            buf.append('=');
                            haveEquals = false;
                        }

                        buf.append((char)c);
                    }
                }
                else
                {
                    // This is the non quoted-printable case.
                    // Newline always marks the end of the field.
                    if (haveEOL)
                    {
                        // If the character following the newline is a white
                        // space, just continue, otherwise, break out and mark
                        // the end of this data field.
                        if ((c == ' ') || (c == 0x09))
                        {
                            haveEOL = false;
                            buf.append((char)c);
                        }
                        else
                        {
                            r.unread(c);
                            break;
                        }
                    }

                    // Line termination keeps us in the loop because it is
                    // possible that the next line is a continuation...
                    if (c == 0x0a)
                        haveEOL = true;
                    else
                        buf.append((char)c);
                }
            }
        }

        // End of stream reached before another item name
        if (id == null) return(null);

        // A value cut short by the end of the stream is still returned with its name. Null means
        // the stream ended before another colon was seen.
        value = buf.toString();

        switch (encoding)
        {
            case 2: // base64
                data = Base64.decode(value);
                break;

            case 3: // quoted-printable
                data = qpDecode(value);
                break;

            default:
                // Plain values go back to bytes in the platform file encoding, or ASCII7 if that
                // property is unset. setText and getText later decode them with the line's own
                // charset.
                String enc = System.getProperty("file.encoding", ENC_ASCII);
                data = value.getBytes(enc);
                break;
        }

        return(new VCardLine(id, data));
    }

    /**
     * Helper method to decode quoted printable values.
     */
    private byte[] qpDecode(String value)
    {
        // Each "=XY" shrinks to one byte and every other character stays one byte. The output is
        // therefore never longer than value, and the buffer is trimmed afterwards.
        byte[] buffer = new byte[value.length()];
        int off = 0;

        // Characters are narrowed to their low 8 bits, which leaves ASCII text unchanged.
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);

            if (c == '=')
            {
                try
                {
                    // Reading past the end throws into the catch, so a trailing "=" or "=X" is
                    // kept as a literal '='. Example: "A=3DB" decodes to the bytes of "A=B", while
                    // "A=ZZ" keeps "=ZZ" as it is.
                    int h1 = Character.digit(value.charAt(i + 1), 16);
                    int h2 = Character.digit(value.charAt(i + 2), 16);

                    if ((h1 < 0) || (h2 < 0))
                    {
                        buffer[off++] = '=';
                    }
                    else
                    {
                        buffer[off++] = (byte)((h1 << 4) | h2);
                        i += 2;
                    }
                }
                catch (Throwable t)
                {
                    buffer[off++] = '=';
                }
            }
            else
                buffer[off++] = (byte)c;
        }

        if (off < buffer.length)
        {
            byte[] sub = new byte[off];
            System.arraycopy(buffer, 0, sub, 0, off);
            buffer = sub;
        }

        return(buffer);
    }

    /**
     * Determine the image type and set the value for the given id.
     */
    private void setImage(ProfileItemID id, VCardLine line)
    {
        try
        {
            String[] type = line.name.getType();
            String mime = null;
            for (int i = 0; i < type.length; i++)
            {
                // Each TYPE parameter becomes the extension of a file name passed to
                // Platform.getMimeType, and the first type that maps wins. With no mapped type the
                // photo is ignored, and any failure is swallowed.
                String m = Platform.getMimeType("foo." + type[i].toLowerCase());
                if (m != null)
                {
                    mime = m;
                    break;
                }
            }

            if (mime != null)
                set(factory.getInstance(id, line.data, mime));
        }
        catch (Throwable t)
        {
        }
    }

    /**
     * Helper method to set a text field from a stream.
     */
    private void setText(ProfileItemID id, VCardLine line)
    {
        String charset = line.name.getCharset();

        try
        {
            // Decoding failures, an unsupported charset included, drop the line silently. Values
            // go through set, so they are capped at 64 characters and empty ones are removed.
            String value = new String(line.data, charset);
            set(id, value);
        }
        catch (Throwable t)
        {
        }
    }

    /**
     * Helper method to set address details on import.
     */
    private void setAddress(String root, String[] values)
    {
        if (values != null)
        {
            // ADR components 0 and 1 are skipped, and 2 to 6 are street, locality, region, postal
            // code and country. A short list leaves the later parts untouched, which after clear
            // in importVCard means absent.
            if (values.length > 2)
                set(ProfileItemID.get(root + ".street"), values[2]);

            if (values.length > 3)
                set(ProfileItemID.get(root + ".locality"), values[3]);

            if (values.length > 4)
                set(ProfileItemID.get(root + ".region"), values[4]);

            if (values.length > 5)
                set(ProfileItemID.get(root + ".postal"), values[5]);

            if (values.length > 6)
                set(ProfileItemID.get(root + ".country"), values[6]);
        }
    }

    /**
     * Helper method to split a vCard line into its semicolon-separated
     * fields.
     */
    private String[] getText(VCardLine line)
    {
        String charset = line.name.getCharset();
        String value;

        try
        {
            value = new String(line.data, charset);
        }
        catch (UnsupportedEncodingException uex)
        {
            // An unsupported charset returns null, and callers then ignore the line.
            return(null);
        }

        try
        {
            List<String>       list = new LinkedList<String>();
            StringBuffer    part = new StringBuffer();
            boolean         esc = false;

            // A backslash makes the next character literal, and a lone trailing backslash is
            // dropped. Example: "Doe\;Jr;John" splits into "Doe;Jr" and "John".
            for (int i = 0; i < value.length(); i++)
            {
                char c = value.charAt(i);

                if (esc)
                {
                    part.append(c);
                    esc = false;
                }
                else if (c == '\\')
                    esc = true;
                else if (c == ';')
                {
                    list.add(part.toString());
                    part.setLength(0);
                }
                else
                    part.append(c);
            }

            // The last component is always added, so the result has at least one element, an empty
            // string for an empty value.
            list.add(part.toString());
            return((String[])list.toArray(new String[0]));
        }
        catch (Throwable t)
        {
            return(null);
        }
    }

    public static void setProfileItemFactory(ProfileItemFactory f)
    {
        // The factory is static, so the change applies to all later item creation in every
        // Profile, existing instances included.
        factory = f;
    }
}

package com.dormelio.groupware.profile;

import com.dormelio.platform.Platform;
import com.dormelio.util.Base64;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.crypto.Hex;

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
import java.util.TreeMap;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * This class contains all of the information that can be stored in a
 * profile.  It can be read from and written to data streams and XML
 * files, imported from and exported as a vCard, and rendered as an
 * HTML summary.
 */
public class Profile
{
  /** Name of the 7-bit ASCII encoding on this JRE. */
  public static String ENC_ASCII;

  static
  {
    if (Platform.checkJREVersion("1.3+"))
      ENC_ASCII = "ASCII7";
    else
      ENC_ASCII = "ASCII";
  }

  /** Localized strings. */
  private static I18n i18n = new I18n(Profile.class);

  /** The factory used to create profile items. */
  private static ProfileItemFactory factory = new DefaultProfileItemFactory();

  /** This is where we store the profile items. */
  private TreeMap data = new TreeMap(new ProfileItemID.ItemIDComparator());

  /** Keep track of object changes. */
  private int changeClock = 1;

  /** Cache used for the HTML version of the profile. */
  private String html = null;

  /** The address to use for fetching photos, etc. */
  private String href = null;


  /**
   * This constructor initializes the profile to use the contents of
   * the specified input stream.
   *
   * @param istr  - input stream from which attributes are read.
   * @throws IOException if an error occurs reading the stream.
   */
  public Profile(DataInputStream istr)

    throws IOException
  {
    while (true)
    {
      // Items are read until the factory returns null. An item whose ID was already read replaces
      // the earlier one.
      ProfileItem item = factory.getInstance(istr);

      if (item != null)
        data.put(item.getID(), item);

      if (item == null)
        break;
    }

    // Any change to the clock or the items clears the cached HTML so getHTML rebuilds it.
    changeClock++;
    html = null;
  }


  /**
   * This constructor initializes the profile to use the contents of
   * the specified file.
   *
   * @param f  - file from which attributes are read.
   */
  public Profile(File f)

    throws Exception
  {
    SAXBuilder builder = new SAXBuilder();
    // These features stop the parser from loading external entities named in the file.
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    Document  doc = builder.build(f);

    Element root = doc.getRootElement();

    // The root must be <profile>, which is what save() writes. Children for which the factory
    // returns null are skipped.
    if (!root.getName().equals("profile"))
      throw new JDOMException("Root element is not <profile>");

    Iterator i = root.getChildren().iterator();

    while (i.hasNext())
    {
      Element     e = (Element) i.next();
      ProfileItem item = factory.getInstance(e);

      if (item != null)
        data.put(item.getID(), item);
    }

    changeClock++;
    html = null;
  }


  /**
   * This constructor initializes the profile to use the contents of
   * the specified URL.
   *
   * @param u  - URL from which attributes are read.
   */
  public Profile(URL u)

    throws Exception
  {
    SAXBuilder builder = new SAXBuilder();
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    // This builder has the same external-entity settings and <profile> root check as the File
    // constructor.
    Document  doc = builder.build(u);

    Element root = doc.getRootElement();

    if (!root.getName().equals("profile"))
      throw new JDOMException("Root element is not <profile>");

    Iterator i = root.getChildren().iterator();

    while (i.hasNext())
    {
      Element     e = (Element) i.next();
      ProfileItem item = factory.getInstance(e);

      if (item != null)
        data.put(item.getID(), item);
    }

    changeClock++;
    html = null;
  }


  /**
   * This copy constructor returns a new Profile, created using
   * the specified profile attributes.
   *
   * @param  orig  The profile to be copied.
   */
  public Profile(Profile orig)
    {
      // set() stores each item object as given, so both profiles hold the same ProfileItem
      // instances. The clock ends at 1 plus the number of items.
      Iterator i = orig.data.keySet().iterator();

      while (i.hasNext())
        {
          ProfileItemID id = (ProfileItemID) i.next();
          ProfileItem   pi = (ProfileItem) orig.data.get(id);

          set(pi);
        }
    }


  /**
   * Creates an empty profile.
   */
  public Profile()
    {
    }


  /**
   * Get the change number, a clock that is changed whenever the
   * contents of this profile are modified.
   */
  public int getChangeClock()
    { return changeClock; }


  /**
   * Force the value of the change number of this object.  This can
   * cause the 'changeClock' value in this object to step backward.
   */
  public void setChangeClock(int cc)
    {
      // The clock can move backward here, and the cached HTML is cleared so it is not reused for
      // the new value.
      changeClock = cc;
      html        = null;
    }


  /**
   * Get the specified profile item.
   */
  private ProfileItem getItem(ProfileItemID id)
    { return (ProfileItem) data.get(id); }


  /**
   * Get the MIME type associated with the given profile attribute.
   *
   * @param  id  The ID of the profile attribute.
   *
   * @return the attribute's MIME type, or <code>null</code> if
   * it is not set.
   */
  public String getMimeType(ProfileItemID id)
    {
      ProfileItem item = getItem(id);

      if (item == null)
        return null;

      return item.getMime();
    }


  /**
   * Get an HTML version of this profile.  This will only be
   * regenerated if this is the first time it has been asked for, or
   * if the profile has been modified, or if the href parameter
   * differs from that used the previous time it was invoked.
   *
   * @param  useHref  The base address used to construct URLs that can
   *                  fetch profile attributes, such as the photo image.
   */
  public String getHTML(String useHref)
    {
      // The cached HTML is rebuilt when it was cleared by a modification or when the href differs,
      // with null treated as equal to null. An empty profile makes makeHTML return null, so it is
      // rebuilt on every call.
      if ((html == null) ||
          !((useHref == href) || ((useHref != null) && useHref.equals(href))))
        {
          href = useHref;
          html = makeHTML();
        }

      return html;
    }

  /**
   * Gets the minimum height in pixels that an HTML view of this
   * profile needs to be in order to fully display the contents
   * of this profile.
   *
   * @return  the minimum height needed to display the profile HTML
   */
  public int getHtmlMinimumHeight()
    {
      // The fixed 10 is added to the photo height, or stands alone when there is no photo.
      int height=10;
      if (contains(ProfileItemID.PHOTO))
      {
        height+=getHeight(ProfileItemID.PHOTO);
      }

      return height;
    }


  /**
   * Generate and return a text string that contains HTML coded
   * to render as a human-readable summary of this profile.
   */
  private String makeHTML()
    {
      if (data.isEmpty())
        return null;

      StringBuffer html = new StringBuffer();

      html.append("<html>\n");
      html.append("  <head></head>\n");
      html.append("  <body>\n");

      if ((href != null) && contains(ProfileItemID.PHOTO))
        {
          html.append("    <table cellpadding=5 cellspacing=0>\n");
          html.append("      <tr><td width=");
          html.append(getWidth(ProfileItemID.PHOTO));
          html.append("><img src=\"");
          html.append(href);
          html.append("/photo/");
          // Including the change clock gives the photo a different address after every
          // modification.
          html.append(changeClock);
          html.append("\"></td><td width=320>");
        }

      html.append("        <table width=320 cellpadding=1 cellspacing=0>\n");

      // The name used is the full name if present, otherwise first and last joined, otherwise
      // whichever of the two exists. insertHtml writes nothing when the item is absent.
      if (contains(ProfileItemID.FULL_NAME))
        insertHtml(ProfileItemID.FULL_NAME, html);
      else if (contains(ProfileItemID.FIRST_NAME))
        {
          if (contains(ProfileItemID.LAST_NAME))
            {
              String label =
                ProfileItemID.FULL_NAME.getLabel();
              String nm =
                getString(ProfileItemID.FIRST_NAME) + " " +
                getString(ProfileItemID.LAST_NAME);

              insertHtml(label, nm, html);
            }
          else
            insertHtml(ProfileItemID.FIRST_NAME, html);
        }
      else
        insertHtml(ProfileItemID.LAST_NAME, html);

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

      if ((href != null) && contains(ProfileItemID.PHOTO))
        {
          html.append("      </td></tr>\n");
          html.append("    </table>\n");
        }

      html.append("  </body>\n");
      html.append("</html>\n");

      return html.toString();
    }


  /**
   * This utility method inserts an HTML snippet that contains the
   * contents of the specified profile item into an in-progress HTML
   * document.
   *
   * @param  id    The profile item ID of the object to be inserted.
   * @param  html  The HTML buffer, to the end of which the value
   *               snippet will be appended.
   */
  private void insertHtml(ProfileItemID id,
                          StringBuffer  html)
    {
      if (contains(id))
        {
          String value = getString(id);
          String label = id.getLabel();

          insertHtml(label, value, html);
        }
    }


  /**
   * This utility method inserts an HTML snippet that contains the
   * hand-supplied label and value into an in-progress HTML document.
   *
   * @param  label  The label of the field that is to be inserted.
   * @param  value  The value of the field that is to be inserted.
   * @param  html   The HTML buffer, to the end of which the value
   *                snippet will be appended.
   */
  private void insertHtml(String       label,
                          String       value,
                          StringBuffer html)
    {
      html.append("          <tr><td width=120 align=right valign=top>");
      html.append(escape(label));
      html.append(":");
      html.append("</td><td>");
      html.append(escape(value));
      html.append("</td></tr>\n");
    }


  //----------------------------------------------------------------------
  //  Returns the named address part, or null if it is not set.
  //
  private String getAddressPart(String nm)
    {
      ProfileItemID id = ProfileItemID.get(nm);

      if (contains(id))
        {
          return getString(id);
        }

      return null;
    }

  //----------------------------------------------------------------------
  //  Inserts the specified address into the HTML display.
  //
  private void insertHtmlAddr(String base,
                              StringBuffer html)
    {
      // The order of parts must match the {0} to {4} indexes in the address format.
      String[] addressParts = new String[]
               {
                 getAddressPart(base + ".street"),
                 getAddressPart(base + ".locality"),
                 getAddressPart(base + ".region"),
                 getAddressPart(base + ".postal"),
                 getAddressPart(base + ".country"),
               };

      String formattedAddress =
        getFormattedAddress(i18n.getString("Profile.addressFormat"), addressParts);

      // An empty result means no address row is written.
      if (formattedAddress.length()>0)
        insertHtml(
          i18n.getString("ProfileItemID." + base), formattedAddress, html);
    }

  /**
   * Format the address based on the specified MessageFormat-style
   * format string and array of address parts (street, locality,
   * region, postal code, country).  Placeholders for missing parts
   * are dropped together with the text before them; a line break
   * following a missing part is kept.
   */
  private String getFormattedAddress(String addressFormat, String[] addressParts)
  {
    // For a format such as "{0}\n{1}, {2} {3}\n{4}" with the locality missing, this builds
    // "{0}\n{2} {3}\n{4}". That gives, for example, "1 Main\nON K1A\nCA".
    String finalFormat = "";

    int varStart = addressFormat.indexOf('{');
    int varEnd = addressFormat.indexOf('}');

    // The prefix is the text waiting to go in front of the next placeholder that is kept.
    String prefix = addressFormat.substring(0, varStart);

    String suffix = "";
    int nextVarStart = -1;
    int varIndex = 0;
    String variable = "";

    while (varStart>-1 && varEnd>-1)
    {
      suffix = "";
      nextVarStart = addressFormat.indexOf('{', varEnd);

      variable = addressFormat.substring(varStart+1, varEnd);

      varIndex = 0;

      if (variable.indexOf(',') > -1)
      {
        // For placeholders such as "{3,number}", the index is the text before the comma.
        varIndex = Integer.parseInt(variable.substring(0, variable.indexOf(',')).trim());
      }
      else
      {
        varIndex = Integer.parseInt(variable.trim());
      }

      if (nextVarStart > -1)
      {
        suffix = addressFormat.substring(varEnd+1, nextVarStart);
        addressFormat = addressFormat.substring(nextVarStart);
      }
      else
      {
        suffix = addressFormat.substring(varEnd+1);
        addressFormat = "";
      }

      if (addressParts[varIndex] != null && addressParts[varIndex].length() > 0)
      {
        finalFormat += prefix + "{" + variable + "}";
        // The text after a kept part becomes the separator in front of the next kept part.
        prefix = suffix;
      }
      else if (suffix.indexOf('\n') > -1) // the address part isn't there, so keep the suffix's line break and move on
      {
        // The missing part's separator takes the place of the waiting prefix, so a line break
        // survives while the text before the missing part is dropped. Without a line break, the
        // older prefix stays waiting.
        prefix = suffix;
      }

      varStart = addressFormat.indexOf('{');
      varEnd = addressFormat.indexOf('}');

    }

    // Text after the last placeholder is always appended.
    finalFormat += suffix;

    // trim removes leading or trailing breaks left behind when the first or last parts are
    // missing.
    return MessageFormat.format(finalFormat, (Object[]) addressParts).trim();
  }


  //----------------------------------------------------------------------
  //  Escape angle brackets and turn line breaks into <br> tags.
  //
  private String escape(String src)
    {
      StringBuffer buf = new StringBuffer();
      // "empty" stays true until the first character that needs replacing. If none is found, the
      // original string is returned unchanged.
      boolean      empty = true;

      for (int i = 0;
          i < src.length();
          i++)
        {
          char c = src.charAt(i);

          if ((c == '<') || (c == '>') || (c == '\n'))
          {
            if (empty)
            {
              // On the first special character, the untouched text before it is copied in.
              buf.append(src.substring(0,
                i));
              empty = false;
            }

            if (c == '<')
              buf.append("&lt;");
            else if (c == '>')
              buf.append("&gt;");
            else if (c == '\n')
              buf.append("<br>");
          }
            else if (!empty)
              buf.append(c);
        }

      if (!empty)
        src = buf.toString();

      return src;
    }


  /**
   * Get the specified profile item, as a byte array.
   */
  public byte[] getRaw(ProfileItemID id)
    {
      ProfileItem item = getItem(id);

      if (item == null)
        return null;

      return item.getRaw();
    }


  /**
   * Get the specified profile item, as a text string.
   */
  public String getString(ProfileItemID id)
    {
      ProfileItem item = getItem(id);

      if (item == null)
        return null;

      return item.getText();
    }


  /**
   * Get the specified profile item, as a text string.  If the object
   * is not found, return the value of 'dft'.
   */
  public String getString(ProfileItemID id,
                          String        dft)
    {
      ProfileItem item = getItem(id);

      if (item == null)
        return dft;

      return item.getText();
    }


  /**
   * Get the specified profile item, as an image.
   */
  public Image getImage(ProfileItemID id)
    {
      ProfileItem item = getItem(id);

      if (item == null)
        return null;

      return item.getImage();
    }


  /**
   * Get the specified profile item's width, in pixels.
   */
  public int getWidth(ProfileItemID id)
    {
      ProfileItem item = getItem(id);

      if (item == null)
        return 0;

      return item.getWidth();
    }


  /**
   * Get the specified profile item's height, in pixels.
   */
  public int getHeight(ProfileItemID id)
    {
      ProfileItem item = getItem(id);

      if (item == null)
        return 0;

      return item.getHeight();
    }


  /**
   * Set the specified profile item, to be the supplied value
   * (truncated to 64 characters).  A null or empty value removes it.
   */
  public void set(ProfileItemID id,
                  String        value)
    {
      if (value == null)
        data.remove(id);
      else if (value.equals(""))
        data.remove(id);
      else
      {
        // Every string set, including vCard imports, is cut to 64 characters. A null or empty
        // value removes the item, and the clock advances either way.
        if (value.length()>64)
        {
          value = value.substring(0, 64);
        }

        ProfileItem item = factory.getInstance(id, value);

        data.put(id, item);
      }

      changeClock++;
      html = null;
    }


  /**
   * Set the specified profile item, to be the supplied image.
   */
  public void set(ProfileItemID id,
                  Image         icon)
    {
      if (icon == null)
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
   * Add the given item to this profile, replacing any item with the
   * same ID.
   */
  public void set(ProfileItem src)
    {
      data.put(src.getID(), src);

      changeClock++;
      html = null;
    }


  /**
   * Remove the specified profile item from the list.
   */
  public void remove(ProfileItemID id)
    {
      data.remove(id);

      changeClock++;
      html = null;
    }


  /**
   * Remove all profile items from this profile.
   */
  public void clear()
    {
      data.clear();

      changeClock++;
      html = null;
    }


  /**
   * Check the existence of the indicated profile item.
   */
  public boolean contains(String nm)
    { return contains(ProfileItemID.get(nm)); }


  /**
   * Check the existence of the indicated profile item.
   */
  public boolean contains(ProfileItemID id)
    { return data.containsKey(id); }


  /**
   * Transmit the profile's attributes by writing them to the
   * indicated output stream.  This is done using the
   * ProfileItem.send() method.
   *
   * @param  ostr  The output stream, to which this object writes
   *               its profile attributes.
   */
  public void send(DataOutputStream ostr)
    throws IOException
    {
      // Items are written in the map's ID order, so the output order is the same for equal
      // profiles.
      Iterator i = data.values().iterator();

      while (i.hasNext())
        {
          ProfileItem item = (ProfileItem) i.next();

          item.send(ostr);
        }

      // End-of-profile marker.
      ostr.writeByte(0);
    }


  /**
   * Transmit the profile's attributes by writing them to the
   * indicated output stream.  This is done using the
   * ProfileItem.sendDeferred() method.
   *
   * @param  ostr  The output stream, to which this object writes
   *               its profile attributes.
   */
  public void sendDeferred(DataOutputStream ostr)
    throws IOException
    {
      // This follows the same ID order and zero-byte end marker as send().
      Iterator i = data.values().iterator();

      while (i.hasNext())
        {
          ProfileItem item = (ProfileItem) i.next();

          item.sendDeferred(ostr);
        }

      // End-of-profile marker.
      ostr.writeByte(0);
    }


  /**
   * Transmit a single profile attribute, identified by the specified
   * item id.
   */
  public void sendItem(ProfileItemID   id,
                       DataOutputStream ostr)
    throws IOException
    {
      ProfileItem item = getItem(id);

      if (item != null)
        item.send(ostr);
    }


  /**
   * Save the contents of this profile, as an XML document, to the
   * indicated file.
   */
  public void save(File f)

    throws IOException
  {
    Element root = new Element("profile");
    Document doc = new Document(root);
    Iterator i = data.values().iterator();

    while (i.hasNext())
    {
      ProfileItem item = (ProfileItem) i.next();

      item.write(root);
    }

    // JDOM's pretty format declares UTF-8 by default, which matches this writer.
    OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(f),
        "UTF-8");
    XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());

    try
    {
      out.output(doc, writer);
    }
    finally
    {
      writer.close();
    }
  }

  /**
   * Returns true if there are no items in the profile.
   */
  public boolean isEmpty()
    { return data.isEmpty(); }


  /**
   * Returns true if there are only ASCII characters in the profile.
   */
  public boolean isAscii()
    {
      Iterator i = data.values().iterator();

      while (i.hasNext())
        {
          ProfileItem item = (ProfileItem) i.next();
          String      txt = item.getText();

          // Items without text, such as an image, do not affect the result.
          if (txt != null)
            for (int idx = 0; idx < txt.length(); idx++)
              if (txt.charAt(idx) > '\u007f')
                return false;
        }

      return true;
    }


  /**
   * Return an iterator, which can be used to scan the individual
   * items comprising this profile.
   */
  public Iterator iterator()
    { return data.keySet().iterator(); }


  /**
   * Return an image of this profile, suitable for debugging.
   */
  public String toString()
    {
      StringBuffer buf = new StringBuffer();
      boolean      first = true;

      Iterator i = data.values().iterator();

      while (i.hasNext())
      {
        ProfileItem item = (ProfileItem) i.next();

        if (first)
          first = false;
        else
          buf.append(',');

        buf.append(item);
      }

      return buf.toString();
    }


  /**
   * Return an indication as to whether this object is equivalent
   * to the one supplied.
   */
  public boolean equals(Object o)
    {
      if (!(o instanceof Profile))
        return false;

      Profile p = (Profile) o;

      if (p.data.size() != data.size())
        return false;

      Iterator i = iterator();

      while (i.hasNext())
      {
        ProfileItemID key = (ProfileItemID) i.next();
        ProfileItem   p1 = getItem(key);
        ProfileItem   p2 = p.getItem(key);

        if (!p1.equals(p2))
          return false;
      }

      return true;
    }


  /**
   * Return a hash code that reflects the content of this profile.
   */
  public int hashCode()
    {
      // XOR makes the hash independent of item order, and equal profiles give equal hashes
      // provided equal items do.
      int  code = 337983047;
      Iterator i = data.values().iterator();

      while (i.hasNext())
      {
        ProfileItem item = (ProfileItem) i.next();

        code ^= item.hashCode();
      }

      return code;
    }


  /**
   * Save the contents of this profile, as a vCard, to the indicated
   * file.
   *
   * @param f  The file to which the vCard will be written.
   *
   * @throws IOException if an error occurs.
   */
  public void exportVCard(File f)
    throws IOException
    {
      exportVCard(f, "UTF-8");
    }


  /**
   * Save the contents of this profile, as a vCard, to the indicated
   * file.
   *
   * @param f  The file to which the vCard will be written.
   *
   * @throws IOException if an error occurs.
   */
  public void exportVCard(File f,
                          String encoding)
    throws IOException
    {
      FileWriter  fw = new FileWriter(f);
      PrintWriter print = new PrintWriter(fw);

      exportVCard(print, encoding);
      print.close();
    }


  /**
   * This method writes the contents of this profile to the supplied
   * print writer, using the UTF-8 character set to encode non-US-ASCII
   * characters.
   *
   * @param  out  The print writer, to which the profile will be printed.
   */
  public void exportVCard(PrintWriter out)
    {
      exportVCard(out, "UTF-8");
    }


  /**
   * This method writes the contents of this profile to the supplied
   * print writer, using the specified character set to encode
   * non-US-ASCII characters.
   *
   * @param  out  The print writer, to which the profile will be printed.
   * @param  enc  The name of the character set to be used to encode
   *              text values (stored internally in Unicode).
   */
  public void exportVCard(PrintWriter out,
                          String      enc)
    {
      out.print("BEGIN:VCARD\r\n");
      out.print("VERSION:2.1\r\n");

      // N is written if either half exists, and the missing half is written as "".
      if (data.containsKey(ProfileItemID.FIRST_NAME) ||
          data.containsKey(ProfileItemID.LAST_NAME))
        {
          String   f = getString(ProfileItemID.FIRST_NAME, "");
          String   l = getString(ProfileItemID.LAST_NAME, "");
          // The vCard N order is family; given; additional; prefix; suffix, so the last name comes
          // first.
          String[] values = new String[] { l, f, "", "", "" };

          out.print(encode("N", values, enc));
        }

      exportItem(ProfileItemID.FULL_NAME, "FN", out, enc);

      exportItem(ProfileItemID.TITLE, "TITLE", out, enc);

      // ORG is organisation then unit, so the empty unit produces a trailing ';'.
      if (contains(ProfileItemID.COMPANY))
        {
          String[] values = new String[]
            {
              getString(ProfileItemID.COMPANY), ""
            };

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
          int    len = str64.length();

          // The base64 text is split into 72-character lines, each starting with a space so
          // readLine treats it as a continuation. For example, 200 characters become 72, 72 and
          // 56.
          for (int i = 0; i < len; i += 72)
            {
              // Math.min keeps the last chunk from reading past the end.
              int n = Math.min(len, i + 72);

              out.print(" " + str64.substring(i, n) + "\r\n");
            }
        }

      out.print("END:VCARD\r\n");
    }


  /**
   * This method reads a vCard from the given file, replacing the
   * contents of this profile with its content.
   */
  public void importVCard(File f)

    throws IOException
    {
      FileReader     fr = new FileReader(f);
      BufferedReader r = new BufferedReader(fr);

      importVCard(r);
      r.close();
    }


  /**
   * This method reads vCard content from the supplied reader, after
   * first erasing the current contents of this profile.
   */
  public void importVCard(BufferedReader r)

    throws IOException
    {
      PushbackReader pr = new PushbackReader(r);

      // Clearing first means the import replaces the old contents, even if the reader fails
      // partway.
      clear();

      try
        {
          VCardLine line;
          boolean   begin = false;

          while ((line = readLine(pr)) != null)
            {
              String loc = line.name.getLocation();

              if ((loc != null) && loc.equalsIgnoreCase("URL"))
                continue;

              // Every line before BEGIN is ignored.
              if (!begin)
                {
                  if (line.name.getID() == 28) // BEGIN
                    begin = true;

                  continue;
                }

              switch (line.name.getID())
                {
                  case 1: // FN
                    setText(ProfileItemID.FULL_NAME, line);
                    break;

                  case 0: // N
                    {
                      String[] values = getText(line);

                      if (values != null)
                        {
                          // Index 0 holds the family name because of the N order.
                          if (values.length > 0)
                            set(ProfileItemID.LAST_NAME, values[0]);

                          if (values.length > 1)
                            set(ProfileItemID.FIRST_NAME, values[1]);
                        }

                      break;
                    }

                  case 7: // TITLE
                    setText(ProfileItemID.TITLE, line);
                    break;

                  case 10: // ORG
                    {
                      String[] values = getText(line);

                      if ((values != null) && (values.length > 0))
                        set(ProfileItemID.COMPANY, values[0]);

                      break;
                    }

                  case 5: // TEL
                    if (line.name.checkType("home", false))
                      setText(ProfileItemID.HOME_PHONE, line);

                    if (line.name.checkType("work", false))
                      setText(ProfileItemID.WORK_PHONE, line);

                    if (line.name.checkType("cell", false))
                      setText(ProfileItemID.CELL_PHONE, line);

                    break;

                  case 4: // ADR
                    {
                      String[] values = getText(line);

                      if (line.name.checkType("home", false))
                        setAddress("address.home", values);

                      if (line.name.checkType("work", true))
                        setAddress("address.work", values);

                      break;
                    }

                  case 13: // URL
                    setText(ProfileItemID.URL, line);
                    break;

                  case 6: // EMAIL
                    // A line typed both home and work is stored only as home email. Unlike TEL, it
                    // never sets two items.
                    if (line.name.checkType("home", false))
                      setText(ProfileItemID.HOME_EMAIL, line);
                    else if (line.name.checkType("work", false))
                      setText(ProfileItemID.WORK_EMAIL, line);
                    else if (line.name.checkType("internet", true))
                      setText(ProfileItemID.WORK_EMAIL, line);

                    break;

                  case 3: // PHOTO
                    setImage(ProfileItemID.PHOTO, line);
                    break;

                  case 29: // END
                    // END stops reading through the EOFException handler below, which treats it as
                    // a normal finish.
                    throw new EOFException();

                  default:
                    break;
                }
            }
        }
      catch (EOFException eof)
        { }
      catch (IOException iox)
        {
          Debug.error(this,
                      "importVCard",
                      "Exception reading vCard: " + iox.toString());
        }
    }


  //----------------------------------------------------------------------
  //  Encode the supplied entity, based on whether its value contains any
  //  special characters that must be QP-encoded.
  //
  private String encode(String   nm,
                        String[] values,
                        String   enc)
    {
      boolean      encoding = false;
      boolean      charset = false;
      boolean      escape = true;
      boolean      done = false;
      StringBuffer buf = new StringBuffer();

      //  Set encoding, if appropriate.
      for (int i = 0;
          (i < values.length) && !done;
          i++)
        for (int c = 0;
            (c < values[i].length()) && !done;
            c++)
          {
            char chr = values[i].charAt(c);

            // Control characters other than tab, including line feeds, force quoted-printable. Any
            // non-ASCII character also adds the charset, and scanning stops there because nothing
            // can change after that.
            if ((chr < '\t') ||
                ((chr > '\t') && (chr < ' ')))
              encoding = true;
            else if (chr > '\u007f')
              {
                encoding = true;
                charset = true;
                done = true;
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

      // The count starts after "NAME;params:", so the first line's soft breaks take the property
      // name into account.
      int lineLen = buf.length();

      for (int i = 0;
          i < values.length;
          i++)
        {
          // Separators between values are plain ';'. Empty values still produce them: first "A"
          // and last "B" give "N:B;A;;;".
          if (i > 0)
            {
              buf.append(';');
              lineLen++;
            }

          lineLen = encode1(values[i], charset, encoding, lineLen, buf, enc);
        }

      buf.append("\r\n");

      return buf.toString();
    }


  private String encode(String nm, String value, String enc)
    {
      String[] values = { value };

      return encode(nm, values, enc);
    }


  //----------------------------------------------------------------------
  //  Encode the supplied value.
  //
  private int encode1(String       value,
                      boolean      charset,
                      boolean      encode,
                      int          lineLen,
                      StringBuffer buf,
                      String       enc)
    {
      byte[] data = null;

      try
        {
          // The charset is applied only when encode found a character above 0x7F, so the ASCII
          // encoding is enough otherwise. If conversion fails, the value is left out and the
          // length is returned unchanged, but any ';' separators already written stay.
          data = value.getBytes(charset ? enc : ENC_ASCII);
        }
      catch (Throwable t)
        {
          Debug.exception(this, "encode1", t, true);
          return lineLen;
        }

      for (int i = 0;
          i < data.length;
          i++)
        {
          // Semicolons are escaped even inside quoted-printable text, because getText splits
          // values on unescaped ';'. The escape adds two characters to the line.
          if (data[i] == ';')
            {
              lineLen += 2;
              buf.append("\\;");
            }
          else if (encode)
            {
              // A line feed inside a value is written as an encoded CRLF, which adds six
              // characters. This keeps the value on a single vCard line.
              if (data[i] == '\n')
                {
                  buf.append("=0D=0A");
                  lineLen += 6;
                }
              else if (((data[i] != ' ') && (data[i] != '\t')) ||
                       (lineLen <= 64))
                {
                  // Bytes written as =XX are control bytes other than tab, '=' itself, and every
                  // byte from 0x80 up, because Java bytes are signed and those compare below ' '.
                  // Everything else, including tab, is copied as is.
                  if ((data[i] != '\t') &&
                      ((data[i] < ' ') || (data[i] >= '=')) &&
                      ((data[i] <= '=') || (data[i] > 127)))
                    {
                      buf.append('=');
                      buf.append(Hex.toString(data[i]));
                      lineLen += 3;
                    }
                  else
                    {
                      buf.append((char) data[i]);
                      lineLen++;
                    }
                }
              else
                {
                  //  Soft line break before whitespace on a long line.
                  buf.append("=\r\n");
                  buf.append((char) data[i]);
                  // The whitespace just written begins the new line, so the count restarts at 1.
                  lineLen = 1;
                }
            }
          else
            {
              lineLen++;
              buf.append((char) data[i]);
            }
        }

      return lineLen;
    }


  //----------------------------------------------------------------------
  //  Utility method for exporting a field from a profile (if present).
  //
  private void exportItem(ProfileItemID id,
                          String        nm,
                          PrintWriter   out,
                          String        encoding)
    {
      if (data.containsKey(id))
        out.print(encode(nm, getString(id), encoding));
    }


  //----------------------------------------------------------------------
  //  Export an address (or skip, if empty).
  //
  private void exportAddress(String      base,
                             String      nm,
                             PrintWriter out,
                             String      enc)
    {
      // vCard ADR fields are PO box, extended, street, locality, region, postal code, country. The
      // first two are always empty here, and setAddress reads from index 2 on to match.
      String[] values = new String[7];

      values[0] = "";
      values[1] = "";
      values[2] = getString(ProfileItemID.get(base + ".street"), "");
      values[3] = getString(ProfileItemID.get(base + ".locality"), "");
      values[4] = getString(ProfileItemID.get(base + ".region"), "");
      values[5] = getString(ProfileItemID.get(base + ".postal"), "");
      values[6] = getString(ProfileItemID.get(base + ".country"), "");

      // The line is written only if at least one part is non-empty. Since indexes 0 and 1 are
      // always "", only the five stored parts decide this.
      for (int i = 0;
          i < values.length;
          i++)
        if (values[i].length() > 0)
        {
          out.print(encode(nm, values, enc));
          return;
        }
    }


  /**
   * This inner class provides a representation of a single possibly
   * encoded vCard line, which can be either text or binary data.
   */
  class VCardLine
  {
    /** The name of the field. */
    public VCardItemID name;

    /** The decoded value of the field. */
    public byte[] data;


    /**
     * Create a new vCard line.
     *
     * @param  id   The item ID for this line.
     * @param  val  The byte array containing this object's value.
     */
    public VCardLine(VCardItemID id,
                     byte[]      val)
      {
        name = id;
        data = val;
      }
  }


  //----------------------------------------------------------------------
  //  Scan a line from the vCard, decoding it if necessary.  Returns null
  //  once no further field can be read.
  //
  private VCardLine readLine(PushbackReader r)

    throws IOException
  {
    StringBuffer buf = new StringBuffer();
    VCardItemID  id = null;
    String       value = null;
    byte[]       data = null;
    byte         encoding = 0;
    boolean      haveEOL = false;
    boolean      haveEquals = false;

    // The last field is also ended by end of stream, not only by a following line.
    int c = r.read();

    while (c >= 0)
    {
      // Everything before the first ':' is the name with its parameters. Later colons stay in the
      // value.
      if (id == null)
      {
        if ((char) c == ':')
        {
          id = new VCardItemID(buf.toString());
          buf = new StringBuffer();
          encoding = id.getEncodingID();
        }
        else
          buf.append((char) c);
      }
      else if (c != '\r')
      {
        if (encoding == 3) // quoted-printable
        {
          // An '=' is held back until the next character is known. If a line feed follows, both
          // are dropped as a soft break; otherwise the '=' is restored.
          if (c == '=')
            haveEquals = true;
          else if (c == '\n')
          {
            if (haveEquals)
            {
              //  Soft EOL.  Drop the '='.
              haveEquals = false;
              haveEOL = false;
            }
            else if (haveEOL == false) //real vCard eol
            {
              haveEOL = true;
            }
          }
          else if (haveEOL)
          {
            if ((c != ' ') && (c != '\t'))
            {
              r.unread(c);
              break; //false eol - finish reading line
            }

            haveEOL = false;
            buf.append((char) c);
          }
          else
          {
            if (haveEquals)
            {
              buf.append('=');
              haveEquals = false;
            }

            buf.append((char) c);
          }
        }
        else
        {
          if (haveEOL)
          {
            if ((c != ' ') && (c != '\t'))
            {
              r.unread(c);
              break; //false eol - finish reading line
            }

            haveEOL = false;
            buf.append((char) c);
          }

          if (c == '\n')
            haveEOL = true;
          else
            buf.append((char) c);
        }
      }

      c = r.read();
    }

    // Null is returned only when the stream ends before any ':' is seen. Text after the last field
    // that has no colon is dropped.
    if (id == null)
      return null;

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
      {
        // Plain values become bytes here and are turned back into text with the line's charset in
        // setText or getText.
        String enc = System.getProperty("file.encoding", ENC_ASCII);
        data = value.getBytes(enc);
        break;
      }
    }

    return new VCardLine(id, data);
  }


  private byte[] qpDecode(String value)
  {
    // Each input character yields at most one byte, so the buffer cannot overflow. It is trimmed
    // to the bytes actually used at the end.
    byte[] buffer = new byte[value.length()];
    int    off = 0, h1, h2;
    char   c;

    for (int i = 0;
        i < value.length();
        i++)
    {
      c = value.charAt(i);

      if (c == '=')
        try
        {
          h1 = Character.digit(value.charAt(i + 1), 16);
          h2 = Character.digit(value.charAt(i + 2), 16);

          // An '=' that is not followed by two hex digits is kept literally.
          if ((h1 < 0) || (h2 < 0))
            buffer[off++] = (byte) '=';
          else
          {
            buffer[off++] = (byte) ((h1 << 4) | h2);
            i += 2;
          }
        }
        catch (Throwable t)
        {
          // This also handles an '=' within the last two characters, where charAt runs past the
          // end.
          buffer[off++] = (byte) '=';
        }
      else
        buffer[off++] = (byte) c;
    }

    if (off < buffer.length)
    {
      byte[] sub = new byte[off];

      System.arraycopy(buffer, 0, sub, 0, off);
      buffer = sub;
    }

    return buffer;
  }


  //----------------------------------------------------------------------
  //  Store an image, based on the supplied vCard line.
  //
  private void setImage(ProfileItemID id,
                        VCardLine     line)
    {
      try
        {
          String[] type = line.name.getType();
          String   mime = null;
          Image    image = null;

          for (int i = 0;
              i < type.length;
              i++)
            {
              // The dummy file name only carries the type as an extension. The first type that
              // gives a MIME type wins, and without one the photo is dropped.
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
        { }
    }


  //----------------------------------------------------------------------
  //  Store a string value, if possible.
  //
  private void setText(ProfileItemID id,
                       VCardLine     line)
    {
      String charset = line.name.getCharset();

      try
        {
          // If decoding fails, the value is skipped and the item stays unset after the earlier
          // clear().
          String value = new String(line.data, charset);
          set(id, value);
        }
      catch (Throwable t)
        { }
    }


  //----------------------------------------------------------------------
  //  Store the address fields, given an array of values from the vCard
  //  line.
  //
  private void setAddress(String   root,
                          String[] values)
    {
      // Indexes 0 and 1, PO box and extended address, are ignored, which matches exportAddress.
      if (values != null)
        {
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


  //----------------------------------------------------------------------
  //  Get the array of String values, given a vCard line.
  //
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
          // An unknown charset gives null, and every caller checks for null before using the
          // values.
          return null;
        }

      try
        {
          LinkedList   list = new LinkedList();
          StringBuffer part = new StringBuffer();
          // A backslash takes the next character literally, so "\;" stays in the current part.
          // Unescaped ';' starts a new part.
          boolean      esc = false;

          for (int i = 0;
              i < value.length();
              i++)
            {
              char c = value.charAt(i);

              if (esc)
                {
                  part.append(c);
                  esc = false;
                }
              else if (c == '\\')
                {
                  esc = true;
                }
              else if (c == ';')
                {
                  list.add(part.toString());
                  part.setLength(0);
                }
              else
                part.append(c);
            }

          // The last part is always added, so the result has at least one element and "" gives
          // {""}.
          list.add(part.toString());

          return (String[]) list.toArray(new String[0]);
        }
      catch (Throwable t)
        {
          return null;
        }
    }


  /**
   * Set the profile item factory used to format and parse profile items.
   * If you want to use alternate instances of {@link ProfileItem
   * ProfileItems} you can replace the factory with one that creates
   * your alternate profile items.
   */
  public static void setProfileItemFactory(ProfileItemFactory factory)
  {
    Profile.factory = factory;
  }
}

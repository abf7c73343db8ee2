package com.dormelio.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.MissingResourceException;

/**
 * A message that is localized when it is shown, rather than when it is made:
 * it holds the name of the class whose resources hold the text, the resource
 * key and the parameters to fill in. A message without a class is a plain
 * text that is shown as given. Messages travel between clients through
 * {@link #write(DataOutput)} and {@link #read(DataInput)}.
 *
 * @see I18n#getMessage(PropertiesEnum)
 */
public class I18nMessage
{
    /** Name of the class whose resources hold the message, or null for plain text. */
    private String className;

    /** The resource key, or the text itself for a plain text. */
    private String messageName;

    /** Parameters of the message, never null. */
    private String[] params;

    /**
     * Creates an empty plain text.
     */
    public I18nMessage()
    {
        this((String)null, "");
    }

    /**
     * Creates a plain text, shown as given.
     *
     * @param text the text
     */
    public I18nMessage(String text)
    {
        this((String)null, text);
    }

    /**
     * Creates a message for a resource key of the named class; a null class
     * name makes a plain text.
     *
     * @param className name of the class whose resources hold the message
     * @param key       the resource key
     */
    public I18nMessage(String className, String key)
    {
        this(className, key, new String[0]);
    }

    /**
     * Creates a message with parameters for a resource key of the named class.
     *
     * @param className name of the class whose resources hold the message
     * @param key       the resource key
     * @param params    the values for the message's {n} parameters
     */
    public I18nMessage(String className, String key, String[] params)
    {
        this.className = className;
        this.messageName = key;
        this.params = (params == null) ? new String[0] : params;
    }

    /**
     * Creates a message for a resource key of a class, given as a
     * <code>Class</code> or as an instance of it; a null context makes a plain
     * text.
     *
     * @param context the class, or an object of the class, holding the message
     * @param key     the resource key
     * @param params  the values for the message's {n} parameters
     */
    public I18nMessage(Object context, String key, String... params)
    {
        this(nameOf(context), key, params);
    }

    /**
     * Reads a message written by {@link #write(DataOutput)}.
     *
     * @param in the stream to read from
     * @throws IOException if the stream fails
     */
    public I18nMessage(DataInput in) throws IOException
    {
        String cls = in.readUTF();
        className = (cls.length() == 0) ? null : cls;
        messageName = in.readUTF();
        params = new String[in.readShort()];
        for (int i = 0; i < params.length; i++)
        {
            params[i] = in.readUTF();
        }
    }

    /**
     * Reads a message written by {@link #write(DataOutput)}.
     *
     * @param in the stream to read from
     * @return the message
     * @throws IOException if the stream fails
     */
    public static I18nMessage read(DataInput in) throws IOException
    {
        return new I18nMessage(in);
    }

    /**
     * Writes this message, to be read back with {@link #read(DataInput)}.
     *
     * @param out the stream to write to
     * @throws IOException if the stream fails
     */
    public void write(DataOutput out) throws IOException
    {
        out.writeUTF(className == null ? "" : className);
        out.writeUTF(messageName);
        out.writeShort(params.length);
        for (int i = 0; i < params.length; i++)
        {
            out.writeUTF(params[i]);
        }
    }

    /**
     * Returns the class whose resources hold this message.
     *
     * @return the class, or null for a plain text or a class that cannot be loaded
     */
    public Class getContext()
    {
        if (className == null)
        {
            return null;
        }

        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex)
        {
            return null;
        }
    }

    /**
     * Returns the resource key of this message, or the text of a plain text.
     *
     * @return the message name
     */
    public String getMessageName()
    {
        return messageName;
    }

    /**
     * Returns the message without localizing it: the text of a plain text,
     * else the key followed by any parameters in brackets.
     *
     * @return the unlocalized form of the message
     */
    public String getUnformattedString()
    {
        if (className == null || params.length == 0)
        {
            return messageName;
        }

        return messageName + Arrays.asList(params);
    }

    /**
     * Returns the message localized for the current locale, with its
     * parameters filled in. A key that the class's resources lack gives the
     * unlocalized form.
     *
     * @return the localized text
     */
    public String getText()
    {
        Class context = getContext();
        if (context == null)
        {
            return getUnformattedString();
        }

        try
        {
            I18n i18n = I18n.create(context, false);
            return (params.length == 0) ? i18n.getString(messageName)
                                        : i18n.getFormattedString(messageName, params);
        }
        catch (MissingResourceException ex)
        {
            return getUnformattedString();
        }
    }

    @Override
    public String toString()
    {
        return getText();
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof I18nMessage))
        {
            return false;
        }

        I18nMessage m = (I18nMessage)o;
        return StringUtils.isEqual(className, m.className) && messageName.equals(m.messageName)
            && Arrays.equals(params, m.params);
    }

    @Override
    public int hashCode()
    {
        return messageName.hashCode() ^ Arrays.hashCode(params);
    }

    private static String nameOf(Object context)
    {
        if (context == null)
        {
            return null;
        }

        return (context instanceof Class) ? ((Class)context).getName() : context.getClass().getName();
    }
}

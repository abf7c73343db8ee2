package com.dormelio.gui;

import com.dormelio.util.I18n;
import com.dormelio.util.I18nMessage;
import com.dormelio.util.PropertiesEnum;

import java.util.MissingResourceException;

import javax.swing.ImageIcon;

/**
 * The I18n of a program that has a display: it also loads icons. {@link
 * I18n#create(Object)} loads this class by name when GUI support is
 * available.
 */
public class I18nUI
    extends I18n
{
    /**
     * Creates an I18n for the class of the given object, or for the object
     * itself if it is a Class.
     */
    public I18nUI(Object obj)
    {
        super(obj);
    }

    /**
     * Loads the icon whose image path the resource key names. An undefined
     * key causes a MissingResourceException.
     */
    public ImageIcon getIcon(String key)
    {
        return new ImageIcon(loadImage(getString(key), key));
    }

    public ImageIcon getIcon(PropertiesEnum propKey)
    {
        return getIcon(propKey.propName());
    }

    /**
     * The icon that goes with a message: the resource named by the message
     * key followed by "Icon", looked up for the class the message belongs to.
     *
     * @return the icon, or null if the message has none
     */
    public static ImageIcon getIcon(I18nMessage msg)
    {
        Class context = getMessageContext(msg);
        if (context == null)
            return null;
        try
        {
            return new I18nUI(context).getIcon(getMessageName(msg) + "Icon");
        }
        catch (MissingResourceException ex)
        {
            return null;
        }
    }
}

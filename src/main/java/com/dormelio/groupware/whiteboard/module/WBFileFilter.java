package com.dormelio.groupware.whiteboard.module;

import com.dormelio.compatibility.Utils;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File filter for a single extension.
 */
public class WBFileFilter extends FileFilter
{
    /**
     * "*" accepts every file. The extension must be non-null, because accept calls equals on it.
     */
    private String ext = "*";
    private String description = null;


    /**
     * Initializes the filter to accept files with the specified extension.
     * Looks for a <tt>description</tt> value of the format
     * &quot;<tt>ClassName.description</tt>&quot; (the class name without its
     * package) in the resource bundle associated with this class.
     *
     * @param extension file extension.
     */
    public WBFileFilter(String extension)
    {
        this.ext = extension;

        // getClass gives the runtime class, so a subclass looks up its own key. For this class the
        // key is "WBFileFilter.description".
        String className = this.getClass().getName();
        int lastPeriodIndex = className.lastIndexOf(".");

        I18n i18n = I18n.create(this);
        String desc = className.substring(lastPeriodIndex + 1);
        description = i18n.getString(desc + ".description");
    }

    /**
     * Initializes the filter to accept files with the specified extension.
     * Looks for a <tt>description</tt> value of the format
     * &quot;<tt>fully.qualified.ClassName.description</tt>&quot; in the given
     * translations.
     *
     * @param i18n translations and text for filter.
     * @param extension file extension.
     */
    public WBFileFilter(I18n i18n, String extension)
    {
        // This key uses the full class name, e.g.
        // "com.dormelio.groupware.whiteboard.module.WBFileFilter.description".
        description = i18n.getString(this.getClass().getName() + ".description");
        this.ext = extension;
    }

    /**
     * Initializes the filter to accept files with the specified extension and
     * description.
     *
     * @param description a text description of the filter.
     * @param extension file extension.
     */
    public WBFileFilter(String description, String extension)
    {
        this.description = description;
        this.ext = extension;
    }


    /**
     * Null is rejected, and directories always pass so the chooser can still navigate. The suffix
     * match ignores case, so "JPG" matches "jpg".
     */
    public boolean accept(File f)
    {
        if(f == null)
            return false;

        return Platform.isTraversableDirectory(f) ||
            ext.equals("*") || ext.equalsIgnoreCase(
                Utils.getExtension(f));
    }

    public String getSuffix()
    {
        return ext;
    }

    public String getDescription()
    {
        return description;
    }
}

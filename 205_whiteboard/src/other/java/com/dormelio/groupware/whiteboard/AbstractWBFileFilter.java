/*
 * Swing file-chooser filter base that accepts traversable directories plus files matching one
 * extension, or every file for "*". It also carries an optional accessory component and a
 * multi-selection flag. addChoosableFileFilter registers the filter with a chooser and subscribes
 * it to filter-change events. propertyChange then installs this filter's accessory and selection
 * mode whenever the user picks it.
 */
package com.dormelio.groupware.whiteboard;

import com.dormelio.compatibility.Utils;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public abstract class AbstractWBFileFilter extends FileFilter
   implements PropertyChangeListener
{
    private I18n i18n = null;
    private String ext = "*";
    private String description = null;
    protected boolean multiMode = false;
    protected JComponent accessory = null;

    public AbstractWBFileFilter(String extension)
    {
        super();

        this.ext = extension;
        String className = this.getClass().getName();
        int lastPeriodIndex = className.lastIndexOf(".");
        this.i18n = new I18n(this);
        // The description key is the simple class name plus ".description"; for example, a
        // subclass named PngFilter looks up "PngFilter.description", while the I18n-taking
        // constructor uses the fully qualified name instead.
        String desc = className.substring(lastPeriodIndex + 1);
        this.description = i18n.getString(desc + ".description");
    }

    public AbstractWBFileFilter(I18n i18n, String extension)
    {
        super();

        this.description = i18n.getString(this.getClass().getName()
           + ".description");
        this.ext = extension;
    }

    public AbstractWBFileFilter(String description, String extension)
    {
        this.description = description;
        this.ext = extension;
    }

    public void setAccessory(JComponent accessory)
    {
        this.accessory = accessory;
    }

    public boolean accept(File f)
    {
        // Traversable directories pass so the user can navigate, and "*" passes every file;
        // otherwise the extension reported by Utils.getExtension must equal ext, ignoring case.
        if (f == null)
            return false;
        else
            return (Platform.isTraversableDirectory(f) || (ext.equals("*"))
               || (ext.equalsIgnoreCase(Utils.getExtension(f))));
    }

    public String getSuffix()
    {
        return ext;
    }

    public String getDescription()
    {
        return description;
    }

    public JComponent getAccessory()
    {
        return accessory;
    }

    public void addChoosableFileFilter(JFileChooser chooser)
    {
        chooser.addChoosableFileFilter(this);
        chooser.addPropertyChangeListener(JFileChooser.FILE_FILTER_CHANGED_PROPERTY, this);
        // The accessory is installed at once, so after several filters are added, the last one's
        // accessory (possibly null) shows until the user switches filters.
        chooser.setAccessory(getAccessory());
    }

    public void propertyChange(PropertyChangeEvent evt)
    {
        if (evt.getPropertyName().equals(JFileChooser.FILE_FILTER_CHANGED_PROPERTY))
        {
            JFileChooser chooser = (JFileChooser) evt.getSource();
            // Every filter added to the same chooser receives each change event, so each one acts
            // only when it is the newly chosen filter and its accessory is not already in place.
            if ((evt.getNewValue() == this) && (chooser.getAccessory() != getAccessory()))
            {

            // Turn off and nix any old accessory.

                if (chooser.getAccessory() != null)
                    chooser.getAccessory().setVisible(false);

            // Turn on and set up the new accessory, if any.

                if (getAccessory() != null)
            {
                    chooser.setAccessory(getAccessory());
                    chooser.getAccessory().setVisible(true);
            }

            // Apply this filter's multi-selection mode.

                chooser.setMultiSelectionEnabled(multiMode);
                chooser.invalidate();
            }
        }
    }

}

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

/**
 * Filter that, besides matching one extension, switches the chooser's accessory component and
 * multi-selection mode whenever it becomes the active filter. Subclasses set multiMode and the
 * accessory.
 */
public abstract class AbstractWBFileFilter extends FileFilter
    implements PropertyChangeListener
    {
    private I18n i18n = null;

    /**
     * "*" accepts every file. Any other value is compared case-insensitively with the file's
     * extension.
     */
    private String ext = "*";
    private String description = null;
    protected boolean multiMode = false;
    protected JComponent accessory = null;

    /**
     *  The constructor to use if the description can be retrieved from
     *  the class's resources.  The only requirements are that the extension
     *  must be passed to the constructor, and the description must be stored
     *  in the resources.
     */
    public AbstractWBFileFilter(String ext)
        {
        this.ext = ext;

        String classname = getClass().getName();
        // For a class with no package, lastIndexOf returns -1 and substring(0) keeps the whole
        // name. A subclass a.b.PngFilter looks up "PngFilter.description".
        int period = classname.lastIndexOf(".");
        i18n = new I18n(this);

        //  Get the description from the class's resources
        String key = classname.substring(period+1) + ".description";
        description = i18n.getString(key);
        }


    /**
     *  The constructor to use if the description can be retrieved from
     *  another <code>I18n</code> instance's resources.  The only requirements
     *  are that the extension must be passed to the constructor, and the
     *  description must be stored in the resources.
     */
    public AbstractWBFileFilter(I18n i18n, String ext)
        {
        //  Get the description from the provided I18n
        String key = getClass().getName() + ".description";
        // Unlike the one-argument constructor, this key uses the fully qualified class name, e.g.
        // "a.b.PngFilter.description".
        description = i18n.getString(key);

        this.ext = ext;
        }


    /**
     *  The constructor to use if the description is being supplied.
     */
    public AbstractWBFileFilter(String description, String ext)
        {
        this.description = description;
        this.ext = ext;
        }


    /**
     *  Sets the accessory component that is to be added to the
     *  <code>JFileChooser</code> when this filter is active.
     */
    public void setAccessory(JComponent accessory)
        {
        this.accessory = accessory;
        }


    /**
     *  Returns whether the given file is acceptable or not by this file
     *  filter.
     *
     *  A directory itself is acceptable, otherwise the filter allows any file
     *  with the extension specified at creation if one was specified.  Any
     *  file is accepted if an extension of "*" was specified.  All other files
     *  are rejected.
     *
     *  @param  f  <code>File</code> to somehow gauge the "acceptability" of.
     *  @return  <code>true</code> if the given file is acceptable,
     *      <code>false</code> otherwise.
     */
    public boolean accept(File f)
        {
        // A null file is rejected before any platform or extension check runs.
        if( f == null )
            return false;

        // Traversable directories always pass, so the user can navigate into folders whatever the
        // extension. With ext "WBD", "notes.wbd" is accepted.
        return ( (Platform.isTraversableDirectory(f)) ||
            (ext.equals("*")) ||
            (ext.equalsIgnoreCase(Utils.getExtension(f))) );
        }


    /**
     *  Retrieves the extension accepted by this file filter.
     *
     *  @return  The extension, or "*" if any file is accepted.
     */
    public String getSuffix()
        {
        return ext;
        }


    /**
     *  Retrieves the description of this file filter.
     *
     *  @return  The description of this file filter.
     */
    public String getDescription()
        {
        return description;
        }


    /**
     *  Retrieves the accessory component, if any, that has been defined as
     *  present when this file filter is applied to a <code>JFileChooser</code>.
     *
     *  @return  The accessory component, or <code>null</code> if there is none.
     */
    public JComponent getAccessory()
        {
        return accessory;
        }


    /**
     *  A convenience routine that adds this file filter to a
     *  <code>JFileChooser</code>.  In particular, this method will install a
     *  property change listener on the file chooser, register this file filter
     *  for use in the file chooser, and set the custom accessory component in
     *  the file chooser.
     *
     *  @param  chooser  The file chooser object to alter for use with this
     *      filter.
     */
    public void addChoosableFileFilter(JFileChooser chooser)
        {
        chooser.addChoosableFileFilter(this);
        chooser.addPropertyChangeListener("fileFilterChanged", this);
        // The listener only reacts to later filter switches, so the accessory is installed
        // directly here. multiMode is applied only in propertyChange.
        chooser.setAccessory(getAccessory());
        }


    /**
     *  Receives property change events from the <code>JFileChooser</code>
     *  passed to the method.
     *
     *  This method is used to detect the changing of this file filter within
     *  the <code>JFileChooser</code> and install or uninstall the custom
     *  accessory component appropriately.
     */
    public void propertyChange(PropertyChangeEvent evt)
        {
        if( evt.getPropertyName().equals("fileFilterChanged") )
            {
            JFileChooser chooser = (JFileChooser)evt.getSource();

            //Every registered filter gets the event, so check if we changed
            if( (evt.getNewValue() == this) &&
                (chooser.getAccessory() != getAccessory()) )
                {
                // The outgoing accessory is hidden, not removed. When this filter has no
                // accessory, the hidden one stays installed on the chooser.
                if( chooser.getAccessory() != null )
                    chooser.getAccessory().setVisible(false);

                if( getAccessory() != null )
                    {
                    chooser.setAccessory(getAccessory());
                    // Made visible again, since an earlier switch may have hidden this same
                    // component.
                    chooser.getAccessory().setVisible(true);
                    }

                // This runs only when the accessory actually changes. Switching between two
                // filters with the same accessory, or with none, leaves the selection mode
                // untouched.
                chooser.setMultiSelectionEnabled(multiMode);
                // Marks the chooser's layout stale so the swapped accessory gets laid out.
                chooser.invalidate();
                }
            }
        }
    }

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
 * This class takes a file extension and a string which depicts is meaning for:
 * <ol>
 * <li>Using as a file filter in a JFileChooser
 * <li>Showing a custom JComponent in the accessory of a JFileChooser. It gets
 * hidden/shown when you switch between file filters.
 * </ol>
 *
 */
public abstract class AbstractWBFileFilter extends FileFilter implements PropertyChangeListener
{
   private I18n i18n = null;
   private String ext = "*";
   private String description = null;

   protected boolean multiMode = false;
   protected JComponent accessory = null;

   public AbstractWBFileFilter(String extension)
   {
      // The extension is compared case-insensitively in accept(); "*" accepts every file.
      ext = extension;
      String className = getClass().getName();
      int lastPeriodIndex = className.lastIndexOf(".");

      i18n = I18n.create(this);
      // The description key is built from the simple class name, so a subclass named PngFilter
      // looks up "PngFilter.description".
      String desc = className.substring(lastPeriodIndex + 1);
      description = i18n.getString(desc + ".description");
   }

   public AbstractWBFileFilter(I18n i18n, String extension)
   {
      // This key uses the fully qualified class name, unlike the single-argument constructor,
      // which uses only the simple name.
      description = i18n.getString(getClass().getName() + ".description");
      ext = extension;
   }

   public AbstractWBFileFilter(String description, String extension)
   {
      this.description = description;
      ext = extension;
   }

   public void setAccessory(JComponent accessory)
   {
      this.accessory = accessory;
   }

   /**
    * Whether the given file is accepted by this filter.
    *
    * @param f The file being checked
    */
   public boolean accept(File f)
   {
      if (f == null)
      {
         return false;
      }

      // Directories always pass so the user can still navigate. A null file is rejected above.
      return Platform.isTraversableDirectory(f) || ext.equals("*") || ext.equalsIgnoreCase(Utils.getExtension(f));
   }

   public String getSuffix()
   {
      return ext;
   }

   /**
    * Returns the human readable description of this filter.
    */
   public String getDescription()
   {
      return description;
   }

   protected void setDescription(String d)
   {
      description = d;
   }

   public JComponent getAccessory()
   {
      return accessory;
   }

   public void addChoosableFileFilter(JFileChooser chooser)
   {
      chooser.addChoosableFileFilter(this);
      // Registering for filter changes lets propertyChange swap the accessory and the multi-select
      // mode when this filter is picked.
      chooser.addPropertyChangeListener(JFileChooser.FILE_FILTER_CHANGED_PROPERTY, this);
      chooser.setAccessory(getAccessory());
   }

   /**
    * This method responds to property change events fired from the chooser
    * when we change filters. We ensure the chooser knows whether we're
    * multi-select capable and that we provide an accessory component if any,
    * ensuring that the accessory is hidden/shown according to the focus.
    */
   public void propertyChange(PropertyChangeEvent evt)
   {
      if (evt.getPropertyName().equals(JFileChooser.FILE_FILTER_CHANGED_PROPERTY))
      {
         JFileChooser chooser = (JFileChooser)evt.getSource();
         // only mess with this when we get focus, as opposed to when we lose it
         if (evt.getNewValue() == this && chooser.getAccessory() != getAccessory())
         {
            if (chooser.getAccessory() != null)
            {
               // Hide the outgoing filter's accessory. If this filter has none, that component
               // stays set on the chooser but invisible.
               chooser.getAccessory().setVisible(false);
            }
            if (getAccessory() != null)
            {
               chooser.setAccessory(getAccessory());
               chooser.getAccessory().setVisible(true);
            }
            // Applied even when this filter has no accessory.
            chooser.setMultiSelectionEnabled(multiMode);
            // Forces a new layout after the accessory has changed.
            chooser.invalidate();
         }
      }
   }
}

package com.dormelio.gui.component;

import com.dormelio.util.Preferences;

import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Base class for panels implementing preferences dialogs.
 */
public abstract class AbstractPreferencesPanel
   extends JPanel
{
   public static final String SETTINGS_MODIFIED = "settingsModified";

   private PreferencesPanelOwner owner;
   private String title;
   private boolean modified = false;

   private boolean contentCreated = false;
   private boolean settingsValid = true;

   public AbstractPreferencesPanel(PreferencesPanelOwner owner, String title)
   {
      super();
      this.owner = owner;
      this.title = title;

      Insets ins = EasyDialog.getStandardInsets();
      setBorder(BorderFactory.createEmptyBorder(ins.top, ins.left, ins.bottom,
                                                ins.right));
   }

   public final PreferencesPanelOwner getOwner()
   {
      return owner;
   }

   public final String getOwnerPrefix()
   {
      return owner.getPrefix();
   }

   public final String getTitle()
   {
      return title;
   }

   /**
    * Override this and return true if this panel employs a store to hold its
    * settings.
    * 
    * @return true if {@link #getStore} and {@link #setStore} are supported
    */
   public boolean hasStore()
   {
      return false;
   }

   /**
    * Override this to return an object that packages the settings situated in
    * this panel.
    * 
    * @param copy
    *    true to request a copy of the store
    * @return a store object, default is null
    */
   public Object getStore(boolean copy)
   {
      return null;
   }

   /**
    * Override this to set the store and populate the panel from its content.
    * 
    * @param store
    *    the store object, as earlier provided by {@link #getStore}
    */
   public void setStore(Object store)
   {
      // default no-op
   }

   /**
    * Content is created lazily on the first call and only once, because the flag is read and set
    * under the lock. Populating then runs outside the lock. A Preferences argument goes to
    * populate(Preferences); anything else, including null, goes to populate(Object).
    */
   public final void populateSettings(Object settings)
   {
      synchronized (this)
      {
         if (!contentCreated)
         {
            createContent();
            contentCreated = true;
         }
      }

      if (settings instanceof Preferences)
         populate((Preferences) settings);
      else
         populate(settings);
   }

   protected abstract void createContent();

   protected void populate(Preferences preferences)
   {
      // default no-op
   }

   protected void populate(Object store)
   {
      // default no-op
   }

   /**
    * Uses the same dispatch as populateSettings, so null reaches apply(Object). Subclasses report
    * bad input by throwing InvalidPreferenceSettingException.
    */
   public final void applySettings(Object settings)
      throws InvalidPreferenceSettingException
   {
      if (settings instanceof Preferences)
         apply((Preferences) settings);
      else
         apply(settings);
   }

   protected void apply(Preferences preferences)
      throws InvalidPreferenceSettingException
   {
      // default no-op
   }

   protected void apply(Object store)
      throws InvalidPreferenceSettingException
   {
      // default no-op
   }

   /**
    * Uses the same dispatch again, with null going to reset(Object).
    */
   public final void resetSettings(Object settings)
   {
      if (settings instanceof Preferences)
         reset((Preferences) settings);
      else
         reset(settings);
   }

   protected void reset(Preferences preferences)
   {
      // default no-op
   }

   protected void reset(Object store)
   {
      // default no-op
   }

   public boolean isModified()
   {
      return modified;
   }

   /**
    * SETTINGS_MODIFIED is fired only on a real transition, so setting the same value twice
    * notifies listeners once.
    */
   public void setModified(boolean modified)
   {
      boolean oldModified = this.modified;
      this.modified = modified;
      if (modified != oldModified)
         firePropertyChange(SETTINGS_MODIFIED, oldModified, modified);
   }
}

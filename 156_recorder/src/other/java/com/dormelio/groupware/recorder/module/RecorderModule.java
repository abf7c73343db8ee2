/*
 * Puts a RecorderBean into the application when configured with a live client, and shows its
 * record and clear menu items only while the local client holds the chair and recording is not
 * forced. configure builds the bean and registers this module for "chair" and forced-property
 * changes on the client list, and propertyChange reacts to them; unconfigure removes those
 * listeners and drops the bean. Offline configuration is refused.
 */
package com.dormelio.groupware.recorder.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.groupware.recorder.RecorderProtocol;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.VersionManager;

import java.awt.Frame;
import java.beans.PropertyChangeEvent;

import javax.swing.JMenuItem;

/**
 * Handles the client-side facilities for recorder admin interface.
 *
 */
public class RecorderModule extends ModuleAdapter
{
   private RecorderBean rBean = null;
   private ClientList clients = null;

   /**
    * Creates a new instance.
    */
   public RecorderModule()
   {
      super("Recorder");
      // Register the module with the version manager.
      VersionManager.getInstance().registerComponent(this);
      registerModuleType(3);
   }

   /**
    * Overridden to prevent offline configuration. Throws an exception.
    */
   public void configure() throws ModuleInapplicableException
   {
      throw new ModuleInapplicableException("The "+
         getClass().getName() + " module is inapplicable offline.");
   }

   /* (non-Javadoc)
    * @see com.dormelio.groupware.ModuleAdapter#configure(com.dormelio.jinx.Client, java.awt.Frame)
    */
   public void configure(Client theClient, Frame top)
   {
      // The client list is stored first because propertyChange reads it to find the chair and the
      // forced flag.
      this.clients = theClient.getClientList();
      this.rBean = new RecorderBean();
      this.rBean.setAppFrame(top);
      this.rBean.setClient(theClient);
      // The bean registers its own listeners in setClient; these two drive only the menu items
      // here.
      this.clients.addPropertyChangeListener("chair", this);
      this.clients.addPropertyChangeListener(RecorderProtocol.FORCED_PROPERTY, this);
      setBean(this.rBean);
   }

   /* (non-Javadoc)
    * @see com.dormelio.groupware.ModuleAdapter#unconfigure()
    */
   public void unconfigure()
   {
      if(!isConfigured())
         return;
      this.clients.removePropertyChangeListener("chair", this);
      this.clients.removePropertyChangeListener(RecorderProtocol.FORCED_PROPERTY,
         this);
      this.clients = null;
      setBean(null);
   }

   /* (non-Javadoc)
    * @see com.dormelio.groupware.ModuleAdapter#propertyChange(java.beans.PropertyChangeEvent)
    */
   public void propertyChange(PropertyChangeEvent e)
   {
      super.propertyChange(e);

      if(e.getPropertyName().equals("chair") ||
         e.getPropertyName().equals(RecorderProtocol.FORCED_PROPERTY))
      {
         Chair chair = ChairProtocol.getChair(this.clients);

         JMenuItem clear = this.rBean.getClearMenuItem();
         JMenuItem record = this.rBean.getRecordMenuItem();
         boolean wasVisible = false;
         boolean isVisible = false;
         // Defaults to forced, so the items stay hidden if the client list is absent.
         boolean forced = true;

         if(super.app != null)
            wasVisible = super.app.isInterfaceItemVisible(this, record);
         if(this.clients != null)
            forced = this.clients.getProperty(RecorderProtocol.FORCED_PROPERTY, true);

         // Example: local client is chair and forced is false, so isVisible is true; if the record
         // item was not yet shown, both items are added.
         isVisible = chair.isMe() && !forced;

         // Items change only when visibility flips, so repeated events add no duplicates.
         if(isVisible && !wasVisible && super.app != null)
         {
            super.app.addInterfaceItem(this, 1, 2, record);
            super.app.addInterfaceItem(this, 1, 2, clear);
         }
         else if(!isVisible && wasVisible)
         {
            // Removal runs in the reverse order of addition.
            super.app.removeInterfaceItem(this, 1, 2, clear);
            super.app.removeInterfaceItem(this, 1, 2, record);
         }
      }
   }
}

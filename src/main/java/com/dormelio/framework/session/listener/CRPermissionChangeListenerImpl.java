package com.dormelio.framework.session.listener;

import com.dormelio.framework.session.CRSessionDebug;
import com.dormelio.framework.session.listener.event.CRPermissionChangeEvent;
import com.dormelio.util.log.LogSupport;

/**
 * A class to listen for changes in permission values.
 */
public class CRPermissionChangeListenerImpl implements CRPermissionChangeListener
{
   /**
    * The permission value for some workspace location has changed.
    *
    * @param evt   the change event
    */
   public void onPermissionValueChange(CRPermissionChangeEvent evt)
   {
      // Only value changes are logged; default-value changes are ignored below. The check keeps
      // the event string from being built when INFO is off.
      if (CRSessionDebug.INFO.isEnabled())
         LogSupport.message(this, "onPermissionValueChange", evt.toString());
   }

   /**
    * The default permission value for some workspace has changed.
    *
    * @param evt   the change event
    */
   public void onPermissionDefaultChange(CRPermissionChangeEvent evt)
   {
   }
}

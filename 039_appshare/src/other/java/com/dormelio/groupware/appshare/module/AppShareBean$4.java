/*
 * Rates how well the host keeps up with transmission and publishes it as a client-list property.
 * It is rated 1 when the window was open over half the short interval. Otherwise it is 3 when open
 * under 15% of the long interval, else 2.
 */
package com.dormelio.groupware.appshare.module;

class AppShareBean$4
   implements Runnable
{
   private final AppShareBean bean;

   AppShareBean$4(AppShareBean bean)
   {
      this.bean = bean;
   }

   public void run()
   {
      this.bean.xmitShortAvg.setOpen(this.bean.xmitWindow.isOpen());
      this.bean.xmitLongAvg.setOpen(this.bean.xmitWindow.isOpen());
      // When the property is absent this defaults to 1.
      byte prev = this.bean.getClientList().getProperty(
         "AppSharing.hostUpToDate", (byte)1);
      byte now;
      if (this.bean.xmitShortAvg.getOpenFraction() > 0.5)
      {
         now = 1;
      }
      else if (this.bean.xmitLongAvg.getOpenFraction() < 0.15)
      {
         now = 3;
      }
      else
      {
         now = 2;
      }
      // Writes only on change; for example short 0.4 and long 0.1 give 3.
      if (now != prev)
      {
         this.bean.getClientList().setProperty(
            "AppSharing.hostUpToDate", now);
      }
   }
}

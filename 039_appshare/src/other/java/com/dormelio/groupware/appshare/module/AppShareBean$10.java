/*
 * Runs on its own thread to hand control of the hosted application to another client. It first
 * shows a timed information dialog naming that client and the revoke key. Only if the bean is
 * still in share setup afterwards does it announce the grant, record the controller and switch
 * host input sharing on.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.groupware.appshare.AppShareMessage;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.platform.HotKey;
import com.dormelio.util.Debug;
import com.dormelio.util.ModalDialog;

import javax.swing.JOptionPane;

class AppShareBean$10
   extends Thread
{
   private final AppShareBean bean;
   private final ClientInfo ci;
   private final HotKey revokeKey;
   private final short to;

   AppShareBean$10(AppShareBean bean, ClientInfo ci, HotKey revokeKey, short to, String name)
   {
      super(name);
      this.bean = bean;
      this.ci = ci;
      this.revokeKey = revokeKey;
      this.to = to;
   }

   public void run()
   {
      try
      {
         ModalDialog.showMessageDialogTimeout(
            120,
            this.bean.getAppFrame(),
            this.bean.i18n.getString("AppShareBean.giveControlMsg",
               this.ci.getName(), this.revokeKey.getKeyDesc()),
            this.bean.i18n.getString("AppShareBean.giveControlTitle"),
            JOptionPane.INFORMATION_MESSAGE);
         // The dialog blocks until dismissed or timed out, so the state is checked again; if
         // another thread has left share setup, control is not handed over.
         if (this.bean.state != AppShareBean.STATE_SHARE_SETUP) return;
         AppShareMessage msg = new AppShareMessage.Control(this.to);
         msg.send(this.to, this.bean);
         // The same Control message goes both to the new controller and to address 0.
         msg.send((short)0, this.bean);
         this.bean.controller = this.to;
         this.bean.appHost.setSharing(true);
         this.bean.changeState(AppShareBean.STATE_SHARE_SETUP,
                          AppShareBean.STATE_SHARED);
      }
      catch (Throwable t)
      {
         // This only reverts when still in share setup, so a failure after the move to shared
         // leaves that state.
         this.bean.changeState(AppShareBean.STATE_SHARE_SETUP,
            AppShareBean.STATE_HOST);
         Debug.exception(this, "run", t, true);
      }
   }
}

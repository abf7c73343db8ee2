/*
 * Worker thread that asks the local user whether to accept a remote-control request from the
 * sender. If the user accepts, it performs remote control for that sender. Otherwise it sends the
 * sender a refusal reply naming the local user.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.groupware.appshare.AppShareMessage;
import com.dormelio.util.WorkerThread;

class AppShareBean$72
   extends WorkerThread
{
   private final short sender;
   private final String senderName;
   private final String myName;
   private final AppShareBean bean;


   AppShareBean$72(AppShareBean bean,
                   String threadName,
                   short sender,
                   String senderName,
                   String myName)
   {
      super(threadName);
      this.bean = bean;
      this.sender = sender;
      this.senderName = senderName;
      this.myName = myName;
   }


   public void run()
   {
      // The query's final argument is true here and false in the remote-start thread.
      if (bean.remoteStartQuery("AppShareBean.remoteControl", sender, senderName, true)) {
         bean.performRemoteControl(sender, true);
      } else {
         AppShareMessage reply =
            new AppShareMessage.RemoteReply(29, 104,
                            bean.i18n.getMessage("AppShareBean.remoteControlRefused",
                                                 myName));
         reply.send(sender, bean);
      }
      // No finally encloses this, so the pending query is cleared only when the branch above
      // returns normally.
      bean.rmtStartQuery = null;
   }

};

/*
 * Worker thread that asks the local user whether to accept a remote request to start, sent by the
 * sender. If the user accepts, it performs the start described by the received message. Otherwise
 * it replies to the sender with a refusal naming the local user.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.groupware.appshare.AppShareMessage;
import com.dormelio.util.WorkerThread;

class AppShareBean$73
   extends WorkerThread
{
   private final short sender;
   private final String senderName;
   /**
    * The request as received, passed whole to performRemoteStart when the user accepts.
    */
   private final AppShareMessage.RemoteStart msg;
   private final String myName;
   private final AppShareBean bean;


   AppShareBean$73(AppShareBean bean,
                   String threadName,
                   short sender,
                   String senderName,
                   AppShareMessage.RemoteStart msg,
                   String myName)
   {
      super(threadName);
      this.bean = bean;
      this.sender = sender;
      this.senderName = senderName;
      this.msg = msg;
      this.myName = myName;
   }


   public void run()
   {
      // The finally makes the state change and the clearing of the pending query happen even if
      // the query, the start or the reply throws.
      try {
         if (bean.remoteStartQuery("AppShareBean.remoteStart", sender, senderName, false)) {
            bean.performRemoteStart(msg);
         } else {
            AppShareMessage reply =
               new AppShareMessage.RemoteReply(29, 102,
                               bean.i18n.getMessage("AppShareBean.remoteStartRefused",
                                                    myName));
            reply.send(sender, bean);
         }

      } finally {
         // Whatever the outcome, change the state back and clear the
         // pending query.
         bean.changeState(4, 1);
         bean.rmtStartQuery = null;
      }
   }

};

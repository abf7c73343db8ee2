/*
 * Runs on its own worker thread to decide a remote request to start an application. If
 * bean.remoteStartQuery accepts, the RemoteStart message is carried out; otherwise a localized
 * refusal naming the local member is sent back to the sender.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.groupware.appshare.AppShareMessage;
import com.dormelio.util.WorkerThread;

class RemoteStartWorker extends WorkerThread
{
  private final short               sender;
  private final String              senderName;
  private final AppShareMessage.RemoteStart msg;
  private final String              myName;
  private final AppShareBean        bean;

  RemoteStartWorker(AppShareBean bean, String name, short sender,
    String senderName, AppShareMessage.RemoteStart msg, String myName)
  {
    super(name);
    this.bean = bean;
    this.sender = sender;
    this.senderName = senderName;
    this.msg = msg;
    this.myName = myName;
  }


  public void run()
  {
    try {
      if (bean.remoteStartQuery("AppShareBean.remoteStart", sender, senderName)) {
        bean.performRemoteStart(msg);
      }
      else {
        AppShareMessage reply = new AppShareMessage.RemoteReply(
          29, 102,
          bean.i18n.getMessage("AppShareBean.remoteStartRefused", myName));
        reply.send(sender, bean);
      }
    }

    finally {
      bean.changeState(4, 1);
      bean.rmtStartQuery = null;
    }
  }
}

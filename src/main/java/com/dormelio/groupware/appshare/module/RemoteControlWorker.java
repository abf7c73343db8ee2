/*
 * Runs on its own worker thread to decide a remote member's request to take control. If
 * bean.remoteStartQuery accepts, control is granted through performRemoteControl; otherwise the
 * sender gets a refusal reply.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.groupware.appshare.AppShareMessage;
import com.dormelio.util.WorkerThread;

class RemoteControlWorker extends WorkerThread
{
  private final short        sender;
  private final String       senderName;
  private final String       myName;
  private final AppShareBean bean;

  RemoteControlWorker(AppShareBean bean, String name, short sender,
    String senderName, String myName)
  {
    super(name);
    this.bean = bean;
    this.sender = sender;
    this.senderName = senderName;
    this.myName = myName;
  }


  public void run()
  {
    if (bean.remoteStartQuery("AppShareBean.remoteControl", sender, senderName)) {
      bean.performRemoteControl(sender, true);
    }
    else {
      // The refusal text is localized with myName, the local member's name, filled into the
      // message.
      AppShareMessage reply = new AppShareMessage.RemoteReply(
        29, 104,
        bean.i18n.getMessage("AppShareBean.remoteControlRefused", myName));
      reply.send(sender, bean);
    }
    // Cleared after either outcome, so the bean no longer records a pending query.
    bean.rmtStartQuery = null;
  }
}

package com.dormelio.groupware.appshare.module;

import com.dormelio.util.QueuedProcessorAdapter;

/**
 * A queued processor that hands each message to the bean.
 */
class MessageProcessor extends QueuedProcessorAdapter
{
  private final AppShareBean bean;


  MessageProcessor(AppShareBean bean)
  {
    this.bean = bean;
  }


  /**
   * The data argument is ignored; only the message reaches the bean.
   */
  public void process(Object msg, Object data)
  {
    bean.processMessage(msg);
  }
}

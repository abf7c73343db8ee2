/*
 * Wraps the static ChannelDataEvent.getInstance call in an instance method, so callers can hold a
 * factory object.
 */
package com.dormelio.groupware.directmsg.module;

import com.dormelio.groupware.module.JinxTerminal;
import com.dormelio.jinx.ChannelDataEvent;

public class ChannelDataEventFactory {

  public ChannelDataEvent getInstance(JinxTerminal term, short obj, byte opts){
    return ChannelDataEvent.getInstance(term, obj, opts);
  }

}

/*
 * Hands out a new DirectMessage on each call, from an injectable factory object.
 */
package com.dormelio.groupware.directmsg.module;

import com.dormelio.groupware.directmsg.DirectMessage;

public class DirectMessageFactory {

  public DirectMessage makeDirectMessage(){
    return new DirectMessage();
  }
  
}

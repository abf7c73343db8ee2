/*
 * Adds recipients to a DirectMessage. A return of false means addressing failed.
 */
package com.dormelio.groupware.directmsg.module;

import com.dormelio.groupware.directmsg.DirectMessage;

public interface ToSelection
{
   public boolean address(DirectMessage msg);
}

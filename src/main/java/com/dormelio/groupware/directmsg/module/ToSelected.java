/*
 * Adds each client from a fixed selection array to a message, after checking that the selection is
 * not empty and that the sender may reach each recipient. Any failure is reported through the
 * ErrorHandler with I18n texts and stops addressing at once by returning false. The handler and
 * I18n arrive through initErrorHandler and initI18n, which must run before address reaches a
 * failure path.
 */
package com.dormelio.groupware.directmsg.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.directmsg.DirectMessage;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.I18n;

/**
 * Addresses a message to the selected clients.
 *
 */
public class ToSelected implements ToSelection
{
   private Client client;
   private ClientInfo[] toList;
   private Chair chair;
   private ErrorHandler errorHandler;
   private I18n i18n;

   public ToSelected(ClientInfo[] toList, Chair chair, Client client)
   {
      this.client = client;
      this.chair = chair;
      this.toList = toList;
   }

   public void initErrorHandler(ErrorHandler errorHandler)
   {
      this.errorHandler = errorHandler;
   }

   public void initI18n(I18n i18n)
   {
      this.i18n = i18n;
   }

   @Override
   public boolean address(DirectMessage msg)
   {
      if (toList.length == 0)
      {
         errorHandler.reportError(i18n.getString(StringsProperties.DIRECTMSGBEAN_NOSELECTION),
               i18n.getString(StringsProperties.DIRECTMSGBEAN_CANTSENDTITLE));
         return false;
      }

      Object channelOpenForClient;
      for (int i = 0; i < toList.length; i++)
      {
         channelOpenForClient =
               toList[i].getProperty("directMessagingChatActive");
         // A closed or missing chat flag blocks sending only when there is one recipient. With [a
         // closed] the result is false; with [a closed, b open], both a and b are added.
         if (isChannelClosed(channelOpenForClient) && (toList.length == 1))
         {
            errorHandler.reportError(
                  i18n.getString(StringsProperties.DIRECTMSGBEAN_CANTSELECTTELECONFERENCE),
                  i18n.getString(StringsProperties.DIRECTMSGBEAN_CANTSENDTITLE));
            return false;
         }
         // Failing here returns false, but clients added earlier stay on msg. With [a, b] and b
         // inaccessible, a has already been added.
         if (!isReciepientAccessible(toList[i]))
         {
            errorHandler.reportError(
                  i18n.getString(StringsProperties.DIRECTMSGBEAN_INACCESSIBLERECIPIENT),
                  i18n.getString(StringsProperties.DIRECTMSGBEAN_CANTSENDTITLE));
            return false;
         }
         msg.addTo(toList[i]);
      }
      return true;
   }

   private boolean isChannelClosed(Object channelOpenForClient)
   {
      // Only null or Boolean.FALSE count as closed. Boolean.TRUE or any non-Boolean value counts
      // as open.
      return (channelOpenForClient == null ? true : (Boolean.FALSE.equals(channelOpenForClient))) ;
   }

   private boolean isReciepientAccessible(ClientInfo ci)
   {
      // A moderator is allowed to send to anybody.
      if (chair.isMe())
         return true;

      // The sender is allowed to send to any moderator.
      if (chair.contains(ci.getAddress()))
         return true;

      // The sender is allowed to send to anybody in his/her own group.
      if (ci.getGroupID() == client.getGroupID())
         return true;

      // The sender is not allowed to send to anybody else.
      return false;
   }
}

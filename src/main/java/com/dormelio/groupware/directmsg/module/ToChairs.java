/*
 * Addresses a message to every moderator held in a Chair. When the chair is empty it reports an
 * error and refuses.
 */
package com.dormelio.groupware.directmsg.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.directmsg.DirectMessage;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.I18n;

import java.util.Iterator;

public class ToChairs implements ToSelection
{
   private Chair chair;
   private ErrorHandler errorHandler;
   private String toChairsLable;
   private I18n i18n;

   public ToChairs(Chair chair, ErrorHandler errorHandler, String toChairsLable, I18n i18n)
   {
      this.i18n = i18n;
      this.chair = chair;
      this.errorHandler = errorHandler;
      this.toChairsLable = toChairsLable;
   }

   @Override
   public boolean address(DirectMessage msg)
   {
      if (chair.isEmpty())
      {
         // The chair label from the constructor fills the single placeholder argument of the
         // noModerator text, and cantSendTitle supplies the dialog title.
         errorHandler.reportError(i18n.getString(StringsProperties.DIRECTMSGBEAN_NOMODERATOR, new Object[]{toChairsLable}),
               i18n.getString(StringsProperties.DIRECTMSGBEAN_CANTSENDTITLE));
         return false;
      }
      Iterator iterator = chair.iterator();
      while (iterator.hasNext())
      {
         ClientInfo ci = (ClientInfo) iterator.next();
         // Null entries are skipped, so a non-empty chair holding only nulls still returns true
         // while adding no recipients.
         if (ci != null)
         {
            msg.addTo(ci);
         }
      }
      return true;
   }

}

/*
 * Turns each client's "hand.emotion" character into a numeric "EmoticonAnnotation" value on the
 * session, and publishes a matching message with the client's display name. For the local client
 * it also updates the emoticon feature's value and default icon. The constructor subscribes to
 * client property changes, and propertyChange finds the owning client by address before acting on
 * emotion changes.
 */
package com.dormelio.groupware.hand.module;

import com.dormelio.framework.feature.EnumeratedFeature;
import com.dormelio.framework.session.CRSession;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.I18n;

import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class HandEmoticonAnnotations implements PropertyChangeListener
{
   /**
    * Every event first checks this field for null and returns if it is.
    */
   volatile ClientList clients;
   CRSession session = null;
   EnumeratedFeature<Integer> emoticonFeature = null;
   I18n i18n = null;
   private HandPublisher msgPublisher;

   public HandEmoticonAnnotations(CRSession session, ClientList clients,
      EnumeratedFeature<Integer> emoticonFeature, I18n i18n,
      HandPublisher msgPublisher)
   {
      this.session = session;
      this.clients = clients;
      this.emoticonFeature = emoticonFeature;
      this.i18n = i18n;
      this.msgPublisher = msgPublisher;

      clients.addClientPropertyChangeListener("hand.emotion", this);
      clients.addClientPropertyChangeListener("hand.index", this);
   }

   /**
    * Respond when the API behind us fires off property change messages
    */
   public void propertyChange(PropertyChangeEvent e)
   {
      if (clients == null)
         return;

      // The event source is resolved to a client by address; events whose client cannot be found
      // are dropped.
      short addr = clients.getPropertyOwner(e.getSource());
      ClientInfo ci = clients.get(addr);

      if (ci == null)
         return;

      if (e.getPropertyName().equals("hand.emotion"))
         sendEmoticonAnnotation(ci);
   }

   private void sendEmoticonAnnotation(ClientInfo ci)
   {
      // Unknown characters, including the reset value ' ', leave val at 0 and publish no message.
      // For example, 'c' gives val 3 and a clap message.
      Integer val = 0;
      char emoticon = ci.getProperty("hand.emotion", ' ');

      switch (emoticon)
      {
         case ')':
            val = 1;
            msgPublisher.sendSmileMessage(ci.getDisplayName(), ci.isMe());
            break;
         case 'l':
            val = 2;
            msgPublisher.sendLaughMessage(ci.getDisplayName(), ci.isMe());
            break;
         case 'c':
            val = 3;
            msgPublisher.sendClapMessage(ci.getDisplayName(), ci.isMe());
            break;
         case '?':
            val = 4;
            msgPublisher.sendConfusedMessage(ci.getDisplayName(), ci.isMe());
            break;
         case 'p':
            val = 5;
            msgPublisher.sendAngryApprovalMessage(ci.getDisplayName(),
                  ci.isMe());
            break;
         case 'a':
            val = 6;
            msgPublisher.sendAngryDisapprovalMessage(ci.getDisplayName(),
                  ci.isMe());
            break;
         case 's':
            val = 7;
            msgPublisher.sendSlowerMessage(ci.getDisplayName(), ci.isMe());
            break;
         case 'f':
            val = 8;
            msgPublisher.sendFasterMessage(ci.getDisplayName(), ci.isMe());
            break;
      }

      // For the local client, the feature shows the chosen value. A nonzero value also uses that
      // value's icon as the button's default icon, while 0 restores the default emoticon icon from
      // I18n.
      if (ci.isMe())
      {
         emoticonFeature.setValue(val);
         if (val != 0)
         {
            Image im = emoticonFeature.getValueIconImage(val);
            emoticonFeature.setDefaultIcon(im);
         }
         else
         {
            emoticonFeature.setDefaultIcon(i18n
                  .getImage("HandBean.emoticonButtonIcon"));
         }
      }
      // The annotation is written for every client, the local one included, keyed by client
      // address.
      session.setAnnotationValue(ci.getAddress(), "EmoticonAnnotation", val);
   }
}

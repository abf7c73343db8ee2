package com.dormelio.groupware.calculator;

import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.DefaultProtocolResponder;
import com.dormelio.jinx.VCRFile;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nMessage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * This class defines the application responder for the shared calculator
 * application.
 */
public class CalculatorResponder extends DefaultProtocolResponder
{
   /**
    * Property change listener that emits recording index marks on
    * property changes leading to visibility state changes.
    */
   private PropertyChangeListener markEmitter = null;

   /**
    * Internationalization interface.
    */
   private I18n i18n = I18n.create(this);

   private I18nMessage modIcon = null;

   private I18nMessage showType = null;

   private I18nMessage hideType = null;

   /**
    * Visibility last reported by an index mark; starts false, so the first locked, visible state
    * produces a show mark.
    */
   private boolean showing = false;

   /**
    * Creates an instance of this class.
    */
   public CalculatorResponder()
   {
      super(new CalculatorProtocol());

      markEmitter = new PropertyChangeListener()
         {
            public void propertyChange(PropertyChangeEvent ev)
            {
               // Every failure is swallowed so that a broken mark never reaches the client list
               // that is sending the notification.
               try
               {
                  boolean wasShowing = showing;
                  boolean visible = getClientList().getProperty(
                     "calculatorVisible", false);
                  boolean locked = getClientList().getProperty(
                     "calculatorLocked", false);

                  // Visibility changes count only while the calculator is locked; unlocking leaves
                  // showing at its last locked value, so no mark is emitted.
                  if (locked)
                     showing = visible;

                  if (wasShowing != showing)
                  {
                     noteVisibilityChange(showing);
                  }
               }
               catch (Throwable ignored)
               {
               }
            }
         };

   }


   /**
    * Tell this responder it is being joined to a channel.
    *
    * @param  connection   connection that is being joined.
    * @param  channelName  name of channel to join.
    */
   public void join(Connection connection, String channelName)
   {
      super.join(connection, channelName);

      ClientList clients = getClientList();

      // Both properties are watched because locking while visible changes showing just as much as
      // a visibility change does.
      clients.addPropertyChangeListener(
         "calculatorVisible", markEmitter);
      clients.addPropertyChangeListener(
         "calculatorLocked", markEmitter);
   }


   /**
    * Tell this responder it is leaving a channel.
    *
    * @param  channelName  name of channel to leave.
    */
   public void leave(String channelName)
   {
      ClientList clients = getClientList();

      // Removed before super.leave, the reverse of the order in join.
      clients.removePropertyChangeListener(
         "calculatorVisible", markEmitter);
      clients.removePropertyChangeListener(
         "calculatorLocked", markEmitter);

      super.leave(channelName);
   }

   private void noteVisibilityChange(boolean vis)
   {
      // Messages are looked up on the first visibility change and cached for later ones.
      if (modIcon == null)
         modIcon = i18n.getMessage(StringsProperties.CALCULATORRESPONDER_INDEXICON);
      if (showType == null)
         showType = i18n.getMessage(
            StringsProperties.CALCULATORRESPONDER_SHOWINDEXTYPE);
      if (hideType == null)
         hideType = i18n.getMessage(
            StringsProperties.CALCULATORRESPONDER_HIDEINDEXTYPE);
      VCRFile.IndexEntry indexEntry = new VCRFile.IndexEntry(
         modIcon, (vis ? showType : hideType), null);
      fireNotableEventListeners(
         "recording.index", indexEntry);
   }
}

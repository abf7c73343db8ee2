/*
 * Copies each client's numeric hand index into a session annotation named "HandRaiseAnnotation",
 * keyed by client address. The three injected init methods must run before setup, which registers
 * the annotation and attaches one listener for "hand.index" changes on the client list. cleanup
 * undoes both steps, using the same listener instance.
 */
package com.dormelio.groupware.hand.module;

import com.dormelio.framework.session.CRSession;
import com.dormelio.groupware.hand.HandProtocol;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Mirrors each client's hand index into the session's hand raise annotation.
 */
public class HandAnnotationHandler
{
   private Logger log = null;
   private CRSession session = null;
   private PropertyChangeListener responseChangeListener = null;
   private ClientProvider clientProvider = null;
   private HandBean handBean;

   @Inject
   public void initCRSession(CRSession crs)
   {
      this.session = crs;
   }

   @Inject
   public void initClientProvider(ClientProvider cp)
   {
      this.clientProvider = cp;
   }

   @Inject
   public void initLogger(Logger l)
   {
      this.log = l;
   }

   public void setup(HandBean handBean)
   {
      this.handBean = handBean;

      // The annotation is registered with a starting value of 0 before the listener is attached,
      // so every later update goes to an annotation that already exists.
      session.registerAnnotation("HandRaiseAnnotation", 0);

      // Track hand index changes
      responseChangeListener = new PropertyChangeListener()
      {
         public void propertyChange(PropertyChangeEvent evt)
         {
            handleResponseChange(evt);
         }
      };
      // The listener is kept in a field because cleanup must pass this exact instance to
      // removeClientPropertyChangeListener.
      clientProvider.get().getClientList().addClientPropertyChangeListener("hand.index", responseChangeListener);
   }

   private void handleResponseChange(PropertyChangeEvent event)
   {
      ClientInfo ci = (ClientInfo) event.getSource();
      if (event.getPropertyName().equals("hand.index"))
      {
         // A null or non-numeric new value is ignored, so the annotation keeps its previous value
         // rather than being reset.
         if (event.getNewValue() == null || !(event.getNewValue() instanceof Number))
         {
            return;
         }
         // Any Number is accepted and narrowed with intValue; for example, a Short 3 is written as
         // 3.
         int newValue = ((Number) event.getNewValue()).intValue();
         session.setAnnotationValue(ci.getAddress(), "HandRaiseAnnotation", newValue);
      }
   }

   public void cleanup()
   {
      try
      {
         // Both steps share one try block, and any exception is swallowed. A message is logged
         // only when the hand protocol's debug flag shows.
         session.deRegisterAnnotation("HandRaiseAnnotation");
         clientProvider.get().getClientList().removeClientPropertyChangeListener("hand.index",
               responseChangeListener);
      }
      catch (Exception e)
      {
         if (HandProtocol.DEBUG.show())
         {
            log.message("Exception thrown during cleanup, no action required");
         }
      }
   }
}

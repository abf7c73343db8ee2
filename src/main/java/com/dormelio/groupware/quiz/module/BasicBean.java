/*
 * Abstract Swing panel base that gets its client provider and dialog parent provider through Guice
 * method injection, and listens for client add and remove events with empty default handlers, so
 * subclasses override only the events they need.
 */
package com.dormelio.groupware.quiz.module;

import com.dormelio.gui.swing.DialogParentProvider;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.jinx.provider.ClientProvider;
import com.google.inject.Inject;

import javax.swing.JPanel;

public abstract class BasicBean extends JPanel
   implements ClientListener
{
   private static final long serialVersionUID = 1L;

   protected ClientProvider clientProvider;
   protected DialogParentProvider parentProv;
   
   /**
    * Not assigned in this class; it stays null until a subclass sets it.
    */
   protected ClientList clients;
   
   // **************************************************************************
   // CONSTRUCTION AND INITIALIZATION
   // **************************************************************************
   
   @Inject
   protected void initClientProvider(final ClientProvider clientProvider)
   {
      // Guice runs injected methods after the constructor, so this field and parentProv are still
      // null inside subclass constructors.
      this.clientProvider = clientProvider;
      QuizDebug.info("initClientProvider: " + clientProvider);
   }
   
   @Inject
   protected void initParentProvider(DialogParentProvider parentProvider)
   {
      this.parentProv = parentProvider;
   }

   // **************************************************************************
   // EVENT HANDLING
   // **************************************************************************

   
   public void onAddClient(ClientEvent event)
   {
   }

   
   public void onRemoveClient(ClientEvent event)
   {
   }
}

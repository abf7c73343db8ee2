package com.dormelio.gui.net;

import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.swing.CPasswordField;
import com.dormelio.net.ProxyAuthContext;
import com.dormelio.net.ProxyAuthData;
import com.dormelio.net.ProxyAuthDataProvider;
import com.dormelio.util.I18n;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * A UI-enabled implementation of a {@link ProxyAuthDataProvider}. This
 * implementation uses a dialog box to present the information and
 * collect data.
 */
public class DlgProxyAuthDataProvider
   implements ProxyAuthDataProvider
{
   /**
    * Used to locate and manage this class's GUI strings.
    */
   private I18n i18n = I18n.create(this);

   /**
    * Records the assigned parent component for this class's UI components.
    */
   private Component parent = null;

   /**
    * A request object used to represent a queued proxy/auth data request.
    */
   private class Request
   {
      /**
       * The dialog used when this request is active.
       */
      private JDialog dialog = null;

      /**
       * The data provided by the requesting party.
       */
      private ProxyAuthData data = null;

      /**
       * Whether or not this request has been aborted.
       */
      private boolean aborted = false;

      /**
       * Instantiate a request using the given data.
       *
       * @param data data that will be updated by this request
       */
      public Request(ProxyAuthData data)
      {
         this.data = data;
      }

      /**
       * Marks this request as aborted meaning that it is no longer valid
       * and the requesting party is no longer interested in the result of
       * the request. This method can only be called prior to the request
       * being executed via a call to the {@link #execute()} method. After this
       * method has been called, the next call to {@link #execute()} will return
       * an abort result <code>(false)</code>.
       */
      public void abort()
      {
         aborted = true;

         if (dialog != null)
         {
            dialog.setVisible(false);
         }
      }

      /**
       * Returns whether or not the request is aborted. A request can be
       *    aborted through the <code>abort()</code> method.
       *
       * @return whether or not the request is aborted.
       */
      public boolean isAborted()
      {
         return(aborted);
      }

      /**
       * Executes the prompt request by either prompting the user for the
       * desired data or aborting the request.
       *
       * @return whether or not the data provided by the user was accepted
       */
      public boolean execute()
      {
         // The prompt is built from the request's context. The realm field is editable only when
         // the context is writable, and the user and password fields start empty.
         ProxyAuthContext context = data.getContext();

         JTextField realm = new JTextField();
         realm.setEnabled(context.isWritable());
         realm.setText(context.getValue());

         JTextField user = new JTextField();
         // Enter is unbound in the user and password fields so that the field does not handle the
         // key itself and leaves it to the surrounding option pane.
         user.getKeymap().removeKeyStrokeBinding(KeyStroke.getKeyStroke(
            KeyEvent.VK_ENTER, 0));

         CPasswordField pass = new CPasswordField();
         pass.getKeymap().removeKeyStrokeBinding(KeyStroke.getKeyStroke(
            KeyEvent.VK_ENTER, 0));

         // JOptionPane lays out an Object[] message one element per row, so each label string sits
         // directly above the field it describes.
         Object[] message = new Object[] { context.getLabel(), realm,
            i18n.getString(StringsProperties.DLGPROXYAUTHDATAPROVIDER_USERPROMPT),
            user,
            i18n.getString(StringsProperties.DLGPROXYAUTHDATAPROVIDER_PASSPROMPT),
            pass };

         final JOptionPane pane = new JOptionPane(message,
              JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null,
              null, null);

         pane.addHierarchyListener(new HierarchyListener()
         {
            public void hierarchyChanged(HierarchyEvent e)
            {
               Window w = SwingUtilities.getWindowAncestor(pane);
               if (w instanceof JDialog)
               {
                  dialog = (JDialog)w;
                  if (aborted)
                  {
                     dialog.setVisible(false);
                  }
               }
            }
         });

         // An abort that arrives after this request has left the queue is caught here, before any
         // dialog is shown.
         if (!aborted)
         {
            ModalDialog.showCustomDialog(parent, pane,
                  i18n.getString(StringsProperties.DLGPROXYAUTHDATAPROVIDER_TITLE),
                  user, false);
         }
         else
         {
            return(false);
         }

         if (aborted)
         {
            return(false);
         }

         // The pane value is an Integer only when a button was pressed. Closing the window leaves
         // a null or non-Integer value, so option stays -1 and is handled like cancel.
         int option = -1;
         Object selectedValue = pane.getValue();
         if (selectedValue instanceof Integer)
         {
            option = ((Integer)selectedValue).intValue();
         }

         if (option == JOptionPane.OK_OPTION)
         {
            String uName = user.getText();
            char[] pwChr = pass.getPassword();

            // The realm text is copied back only for writable contexts, which matches the enabled
            // state given to the field.
            if (context.isWritable())
            {
               data.setContextName(realm.getText());
            }

            data.setAuthData(uName, new String(pwChr));

            return(true);
         }

         return(false);
      }
   }

   /**
    * A queue of pending requests.
    */
   private LinkedList<Request> queue = new LinkedList<Request>();

   /**
    * The currently executing request.
    */
   private Request active = null;

   /**
    * Instantiate the proxy/auth data prompter using the given parent.
    *
    * @param parent this class's parent component
    */
   public DlgProxyAuthDataProvider(Component parent)
   {
      this.parent = parent;
   }

   /**
    * Sets this class's parent. This can be invoked to change the parent
    * of this class's GUI elements. If not called, the modal dialog boxes
    * will be centered on the screen.
    *
    * @param parent this class's parent component
    */
   public void setParent(Component parent)
   {
      this.parent = parent;
   }

   /**
    * This method will abort all requests activated in this provider. After
    * a call to this method, all queued and active requests will return
    * an abort result <code>(false)</code>. Further requests made after this
    * method call will be serviced normally.
    */
   public void abort()
   {
      // Every queued request and the active one are marked, then all waiters are woken so each
      // sees its aborted flag and leaves the queue. Later calls create new Request objects and are
      // not affected.
      synchronized(queue)
      {
         Iterator i = queue.iterator();
         while(i.hasNext())
         {
            Request r = (Request)i.next();
            r.abort();
         }

         if (active != null)
         {
            active.abort();
         }

         queue.notifyAll();
      }
   }

   /**
    * Prompts the user for authorization information.
    *
    * @param data the proxy authorization data instance to update with
    * the data entered by the user
    *
    * @return whether or not the data was acquired from the user
    */
   public boolean getProxyAuthData(ProxyAuthData data)
   {
      // Requests are served in arrival order, and a caller waits until its request is at the head
      // of the queue.
      Request req = new Request(data);
      boolean result = false;

      synchronized(queue)
      {
         queue.addLast(req);

         while(true)
         {
            if (queue.getFirst() == req && active == null)
            {
               break;
            }
            else
            {
               try
               {
                  queue.wait();
               }
               catch(InterruptedException ex)
               {
                  // On interrupt the request withdraws itself and wakes the others, because the
                  // head of the queue may have changed.
                  queue.remove(req);
                  queue.notifyAll();
                  return(false);
               }

               // The aborted flag is rechecked only after a wakeup. A request that reaches the
               // head already aborted is caught in execute() instead.
               if (req.isAborted())
               {
                  queue.remove(req);
                  queue.notifyAll();
                  return(false);
               }
            }
         }

         // The request leaves the queue before the prompt is shown. The lock is released during
         // execute() so abort() and new callers are not blocked while the dialog is open.
         active = queue.removeFirst();
      }

      result = req.execute();

      synchronized(queue)
      {
         // Clearing active keeps a later abort() from touching the finished request, and notifyAll
         // lets the new head of the queue proceed.
         active = null;
         queue.notifyAll();
      }

      return(result);
   }
}

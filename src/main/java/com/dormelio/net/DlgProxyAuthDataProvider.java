package com.dormelio.net;

import com.dormelio.util.I18n;
import com.sun.java.util.collections.Iterator;
import com.sun.java.util.collections.LinkedList;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * <p> An implementation of the <code>ProxyAuthDataProvider</code> interface. This
 * implementation prompts the user for missing proxy authentication information
 * via a set of <code>JOptionPane</code> dialogs. This class is thread safe. </p>
 */
public class DlgProxyAuthDataProvider implements ProxyAuthDataProvider
{
    /** The I18n instance for this class */
    private I18n i18n = new I18n(this);
    /**
     * Stored parent component for dialog positioning
     */
    private Component parent = null;

    /**
     * This class represents a request to prompt the user for proxy authentication data.
     * It can be used to manage the request as it would any work item on an event queue.
     * Calling the execute method sets up and runs the JOptionPane dialog for this
     * instance. If the abort method is called, the dialog (if running) is closed, and
     * the execute method immediately returns.
     */
    class Request
    {
        /**
         * The dialog managed by this request
         */
        private JDialog dialog = null;
        /**
         * The object to fill out with authorization data
         */
        private ProxyAuthData data = null;
        /**
         * Indicates whether the request has been aborted
         */
        private boolean aborted = false;

        /**
         * Creates a new request instance that will prompt the user for the indicated
         * ProxyAuthData object.
         *
         * @param data the info to prompt for.
         */
        public Request(ProxyAuthData data)
        {
            this.data = data;
        }

        /**
         * Cause this request to be aborted. The currently running dialog (if there is one)
         * is hidden, and the execute method returns. The execute method
         * would return false after the abort.
         */
        public void abort()
        {
            // The flag is set before the dialog is hidden so that an execute() still building the
            // dialog returns false instead of showing it.
            aborted = true;
            // The dialog is null until execute() has built it; until then the flag alone stops the
            // request.
            if (dialog != null)
                dialog.setVisible(false);
        }

        /**
         * Returns whether or not this request has been aborted.
         *
         * @return <code>true</code> if the request has been aborted,
         *         <code>false</code> otherwise
         */
        public boolean isAborted()
        {
            return aborted;
        }

        /**
         * Causes the prompting dialog to be displayed.
         *
         * @return <code>true</code> if the user confirmed the dialog and the
         *         entered values were stored, or <code>false</code> if the request
         *         was aborted or the dialog was cancelled.
         */
        public boolean execute()
        {
            // The realm is shown for context only; disabling it keeps the user from editing it.
            JTextField realm = new JTextField();
            realm.setEnabled(false);
            realm.setText(data.getRealm());

            final JTextField user = new JTextField();
            // Removing the field's Enter binding lets Enter reach the dialog's default button
            // instead of being used by the field.
            user.getKeymap().removeKeyStrokeBinding(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));

            final JPasswordField pass = new JPasswordField();
            // Same as for the user field, so Enter confirms the dialog from the password field as
            // well.
            pass.getKeymap().removeKeyStrokeBinding(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));

            Object[] message =
                    {
                            i18n.getString("DlgProxyAuthDataProvider.realmPrompt"), realm,
                            i18n.getString("DlgProxyAuthDataProvider.userPrompt"), user,
                            i18n.getString("DlgProxyAuthDataProvider.passPrompt"), pass
                    };

            JOptionPane pane = new JOptionPane(message, JOptionPane.QUESTION_MESSAGE,
                    JOptionPane.OK_CANCEL_OPTION, null, null, null);

            dialog = pane.createDialog(parent,
                    i18n.getString("DlgProxyAuthDataProvider.title"));

            // Each time the dialog is activated, focus goes to the user name field so typing
            // starts there.
            dialog.addWindowListener(new WindowAdapter()
            {
                public void windowActivated(WindowEvent we)
                {
                    user.requestFocus();
                }
            });

            // An abort that arrived while the dialog was being built means the
            // authentication information can not be obtained from the user.
            if (aborted)
                return false;

            // The dialog from createDialog is modal, so this blocks until the user closes it or
            // abort() hides it.
            dialog.show();

            int option = -1;
            // The value is an Integer only when a button was pressed; closing the window or
            // abort() leaves it otherwise, so option stays -1 and the result is false.
            Object selectedValue = pane.getValue();

            if (selectedValue instanceof Integer)
                option = ((Integer)selectedValue).intValue();

            if (option == JOptionPane.OK_OPTION)
            {
                String uName = user.getText();

                char[] pwChr = pass.getPassword();
                data.setAuthData(uName, new String(pwChr));

                return true;
            }

            return false;
        }
    }

    /**
     * The internal queue of requests to process
     */
    private LinkedList queue = new LinkedList();

    /**
     * Reference to the request currently being processed
     */
    private Request active = null;

    /**
     * Creates a prompting provider with the indicated parent component for the generated
     * dialogs.
     *
     * @param parent the component from which prompts will be spawned. Specifying a
     *               non-<code>null</code> value will cause the prompts to be centered on
     *               the given component. Specifying <code>null</code> will result in the
     *               prompts being centered on the display.
     */
    public DlgProxyAuthDataProvider(Component parent)
    {
        this.parent = parent;
    }

    /**
     * Changes the parent component for prompt dialogs. If the set/get happen
     * simultaneously in different threads, then an accessor lock is required (outside of
     * this class).
     *
     * @param parent the component from which prompts will be spawned. Specifying a
     *               non-<code>null</code> value will cause the prompts to be centered on
     *               the given component. Specifying <code>null</code> will result in the
     *               prompts being centered on the display.
     */
    public void setParent(Component parent)
    {
        this.parent = parent;
    }

    /**
     * Cause any pending prompt requests to be aborted. This call returns immediately. It
     * does not wait until all pending requests are actually aborted.
     */
    public void abort()
    {
        synchronized (queue)
        {
            for (Iterator i = queue.iterator(); i.hasNext();)
                ((Request)i.next()).abort();

            if (active != null)
                active.abort();

            // Wakes every waiting request so it can see its aborted flag and leave the queue.
            queue.notifyAll();
        }
    }

    /**
     * Attempts to fill out the indicated proxy authentication data by prompting the
     * user. Requests are handled one at a time in the order they arrive.
     *
     * @param data the auth data to fill out
     *
     * @return <code>true</code> if the user supplied the data, <code>false</code> if
     *         the request was aborted, interrupted or cancelled.
     *
     * @see ProxyAuthData#setAuthData
     */
    public boolean getProxyAuthData(ProxyAuthData data)
    {
        Request req = new Request(data);
        boolean result = false;

        synchronized (queue)
        {
            queue.addLast(req);

            while (true)
            {
                // A request leaves the wait loop only once it reaches the head of the queue, so
                // requests start in arrival order.
                if (active == null && queue.getFirst() == req)
                {
                    // The request is taken off the queue while it runs and kept in active so
                    // abort() can still reach it.
                    active = (Request)queue.removeFirst();
                    break;
                }

                try
                {
                    queue.wait();
                }
                catch (InterruptedException ex)
                {
                    // Interrupted requests remove themselves and wake the others, which may now be
                    // at the head.
                    queue.remove(req);

                    queue.notifyAll ();

                    return false;
                }

                // abort() only flags queued requests; each one removes itself here after being
                // woken.
                if (req.isAborted())
                {
                    queue.remove(req);
                    queue.notifyAll();

                    return false;
                }
            }
        }

        // Unlocked here
        result = req.execute();

        synchronized (queue)
        {
            // Clearing active stops later abort() calls from touching a finished request.
            active = null;
            queue.notifyAll();
        }

        return result;
    }
}

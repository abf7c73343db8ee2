package com.dormelio.util;

import com.dormelio.platform.Platform;

import java.awt.Component;
import java.util.LinkedList;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
* This static wrapper class for JOptionPane invokes JOptionPane requests by
* queuing them to be acted upon on a separate thread.  This ensures that only
* one request is processed at any given time.
*
*/
public abstract class ModalDialog
{
    private static I18n i18n = new I18n(ModalDialog.class);
    
    private static final RequestList        queue      = new RequestList();
    /**
     * Daemon thread started during class initialization. It serves every queued request one at a
     * time, in arrival order.
     */
    private static final ProcessorThread    processor =new ProcessorThread();
    /**
     * Means no timeout. It is also passed as the option type when useOptType is false, where it is
     * never applied.
     */
    private static final int                DFT_TIMEOUT = -1;
    /**
     * On the platform this flag selects, the processor waits 50 ms after each request before
     * waking its caller.
     */
    private static final boolean            isMac141  = ((Platform.getOS() == 202) &&
                                                         Platform.checkJavaVersion("1.4.1+"));

    // JOptionPane Wrapper Methods
    // ===========================

    /**
    * Presents a message dialog wrapped around a <tt>JOptionPane</tt>.
    *
    * @param parent     Parent component of the message dialog, or
    *                   <code>null</code>
    * @param message    Message to display in the dialog
    * @param title      The title of the message dialog
    * @param msgType    the message dialog type
    * @see JOptionPane#showMessageDialog(Component,Object,String,int)
    */
    public static void showMessageDialog(Component parent, Object message,
                                         String title, int msgType) {
        // Blocks the calling thread until the dialog closes. The int result is discarded, and
        // useOptType false keeps JOptionPane's default option type.
        showDialogTimeout(ModalDialog.DFT_TIMEOUT, parent, message, title,
                          msgType, false, ModalDialog.DFT_TIMEOUT,
                          null, null, null);
    }

    /**
    * Presents a message dialog wrapped around a <tt>JOptionPane</tt> with the
    * given timeout value.  If the timeout expires, the dialog is
    * automatically closed and discarded.
    *
    * @param timeout    Time in seconds for the dialog to remain open.
    * @param parent     Parent component of the message dialog, or
    *                   <code>null</code>
    * @param message    Message to display in the dialog
    * @param title      The title of the message dialog
    * @param msgType    the message dialog type
    * @see JOptionPane#showMessageDialog(Component,Object,String,int)
    */
    public static void showMessageDialogTimeout(int timeout,
                                                Component parent,
                                                Object message,
                                                String title,
                                                int msgType) {
        showDialogTimeout(timeout, parent, message, title, msgType, false,
                          ModalDialog.DFT_TIMEOUT, null, null, null);
    }

    /**
    * Presents a message dialog wrapped around a <tt>JOptionPane</tt> with the
    * given icon and using the default timeout.
    *
    * @param parent      Parent component of the message dialog, or
    *                    <code>null</code>
    * @param message     Message to display in the dialog
    * @param title       The title of the message dialog
    * @param msgType     the message dialog type
    * @param icon        the icon to display in the message pane, or
    *                    <code>null</code> to use the default.
    * @see JOptionPane#showMessageDialog(Component,Object,String,int)
    */
    public static void showMessageDialog(Component parent, Object message,
                                         String title, int msgType,
                                         Icon icon) {
        showDialogTimeout(ModalDialog.DFT_TIMEOUT, parent, message, title,
                          msgType, false, ModalDialog.DFT_TIMEOUT,
                          icon, null, null);
    }

    /**
    * Presents a message dialog wrapped around a <tt>JOptionPane</tt> with the
    * given icon and timeout value.  If the timeout expires, the dialog is
    * automatically closed and discarded.
    *
    * @param timeout    Time in seconds for the dialog to remain open.
    * @param parent      Parent component of the message dialog, or
    *                    <code>null</code>
    * @param message     Message to display in the dialog
    * @param title       The title of the message dialog
    * @param msgType     the message dialog type
    * @param icon        the icon to display in the message pane, or
    *                    <code>null</code> to use the default.
    * @see JOptionPane#showMessageDialog(Component,Object,String,int)
    */
    public static void showMessageDialogTimeout(int timeout,
                                                Component parent,
                                                Object message,
                                                String title,
                                                int msgType,
                                                Icon icon) {
        showDialogTimeout(timeout, parent, message, title, msgType, false,
                          ModalDialog.DFT_TIMEOUT, icon, null, null);
    }

    /**
    * Presents a confirmation dialog wrapped around a <tt>JOptionPane</tt> to
    * inquire about a yes/no/cancel question.
    *
    * @param parent      Parent component of the message dialog, or
    *                    <code>null</code>
    * @param message     Message to display in the dialog
    * @return Yes/No/Cancel option chosen by the user
    * @see JOptionPane#showConfirmDialog(Component,Object)
    */
    public static int showConfirmDialog(Component parent, Object message) {
        // Returns the pressed option constant, or -1 when the dialog is closed without a choice.
        return showDialogTimeout(ModalDialog.DFT_TIMEOUT, parent, message,
                                 i18n.getString("ModalDialog.dftConfirmTitle"),
                                 JOptionPane.QUESTION_MESSAGE, true,
                                 JOptionPane.YES_NO_CANCEL_OPTION,
                                 null, null, null);
    }

    /**
    * Presents a confirmation dialog wrapped around a <tt>JOptionPane</tt> to
    * inquire about a yes/no/cancel question with the specification option
    * type.
    *
    * @param parent      Parent component of the message dialog, or
    *                    <code>null</code>
    * @param message     Message to display in the dialog
    * @param title       The title of the confirmation dialog
    * @param optionType  the confirmation option type
    * @return Yes/No/Cancel option based on the user selection
    * @see JOptionPane#showConfirmDialog(Component,Object,String,int)
    */
    public static int showConfirmDialog(Component parent, Object message,
                                        String title, int optionType) {
        return showDialogTimeout(ModalDialog.DFT_TIMEOUT, parent, message,
                                 title, JOptionPane.QUESTION_MESSAGE, true,
                                 optionType, null, null, null);
    }

    /**
    * Presents a confirmation dialog wrapped around a <tt>JOptionPane</tt> to
    * inquire about a yes/no/cancel question with the specified option type
    * and message type.
    *
    * @param parent      Parent component of the message dialog, or
    *                    <code>null</code>
    * @param message     Message to display in the dialog
    * @param title       The title of the confirmation dialog
    * @param optionType  the confirmation option type
    * @param msgType     the style of message to display
    * @return Yes/No/Cancel option based on the user selection
    * @see JOptionPane#showConfirmDialog(Component,Object,String,int,int)
    */
    public static int showConfirmDialog(Component parent, Object message,
                                        String title, int optionType,
                                        int msgType) {
        return showDialogTimeout(ModalDialog.DFT_TIMEOUT, parent, message,
                                 title, msgType, true, optionType, null, null,
                                 null);
    }

    /**
    * Presents a confirmation dialog wrapped around a <tt>JOptionPane</tt> to
    * inquire about a yes/no/cancel question with the specified option type,
    * message type and icon.
    *
    * @param parent      Parent component of the message dialog, or
    *                    <code>null</code>
    * @param message     Message to display in the dialog
    * @param title       The title of the confirmation dialog
    * @param optionType  the confirmation option type
    * @param msgType     the style of message to display
    * @param icon        the icon to display in the message pane, or
    *                    <code>null</code> to use the default.
    * @return Yes/No/Cancel option based on the user selection
    * @see JOptionPane#showConfirmDialog(Component,Object,String,int,int,Icon)
    */
    public static int showConfirmDialog(Component parent, Object message,
                                        String title, int optionType,
                                        int msgType, Icon icon) {
        return showDialogTimeout(ModalDialog.DFT_TIMEOUT, parent, message,
                                 title, msgType, true, optionType, icon, null,
                                 null);
    }

    /**
    * Presents a confirmation dialog wrapped around a <tt>JOptionPane</tt> to
    * inquire about a yes/no/cancel question with the specified option type,
    * message type and icon.  The dialog is also constructed with the given
    * timeout value.  If no user action is taken before the timeout expires,
    * this method returns -1 and no action is taken (as if the close button
    * was used.)
    *
    * @param timeout      Time in seconds for the dialog to be displayed.
    * @param parent      Parent component of the message dialog, or
    *                    <code>null</code>
    * @param message     Message to display in the dialog
    * @param title       The title of the confirmation dialog
    * @param optionType  the confirmation option type
    * @param msgType     the style of message to display
    * @param icon        the icon to display in the message pane, or
    *                    <code>null</code> to use the default.
    * @return Yes/No/Cancel option based on the user selection or -1 if the
    * timeout is reached.
    * @see JOptionPane#showConfirmDialog(Component,Object,String,int,int,Icon)
    */
    public static int showConfirmDialogTimeout(int timeout,
                                               Component parent,
                                               Object message,
                                               String title,
                                               int optionType,
                                               int msgType,
                                               Icon icon) {
        return showDialogTimeout(timeout, parent, message, title, msgType,
                                 true, optionType, icon, null, null);
    }

    /**
    * Presents a request-for-input dialog wrapped around a
    * <tt>JOptionPane</tt>.
    *
    * @param message     Message to display in the dialog
    * @return Text entered by the user
    * @see JOptionPane#showInputDialog(Object)
    */
    public static String showInputDialog(Object message) {
        // Input requests return the raw input value rather than an index, so they take the
        // showInputDialogTimeout() path.
        return (String) showInputDialogTimeout(ModalDialog.DFT_TIMEOUT, null, message,
                                      i18n.getString("ModalDialog.dftInputTitle"),
                                      JOptionPane.QUESTION_MESSAGE, false,
                                      ModalDialog.DFT_TIMEOUT, null, null,
                                      null);
    }

    /**
    * Presents a request-for-input dialog wrapped around a
    * <tt>JOptionPane</tt>.
    *
    * @param parent      Parent component of the message dialog, or
    *                    <code>null</code>
    * @param message     Message to display in the dialog
    * @return Text entered by the user
    * @see JOptionPane#showInputDialog(Component,Object)
    */
    public static String showInputDialog(Component parent, Object message) {
        return (String) showInputDialogTimeout(ModalDialog.DFT_TIMEOUT, parent, message,
                                      i18n.getString("ModalDialog.dftInputTitle"),
                                      JOptionPane.QUESTION_MESSAGE, false,
                                      ModalDialog.DFT_TIMEOUT, null, null,
                                      null);
    }

    /**
    * Presents a request-for-input dialog wrapped around a
    * <tt>JOptionPane</tt>.
    *
    * @param parent      Parent component of the dialog, or <code>null</code>
    * @param message     Message to display in the dialog.
    * @param title       The title string for the title bar of the dialog.
    * @param msgType     The style of message dialog to be shown.
    * @return Text entered by the user
    * @see JOptionPane#showInputDialog(Component,Object,String,int)
    */
    public static String showInputDialog(Component parent, Object message,
                                         String title, int msgType) {
        return (String) showInputDialogTimeout(ModalDialog.DFT_TIMEOUT, parent, message,
                                      title, msgType, false,
                                      ModalDialog.DFT_TIMEOUT, null, null,
                                      null);
    }

    /**
    * Allows creation of a change dialog wrapped around a
    * <tt>JOptionPane</tt> with an arbitrary set of options.
    *
    * @param parent        Parent component of the dialog, or <code>null</code>
    * @param message        Message to display in the dialog.
    * @param title         The title string for the title bar of the dialog.
    * @param optionType    An integer designating the options available on the dialog.
    * @param msgType       An integer designating the message type
    * @param icon           An icon to display in the dialog or <code>null</code>
    *                       to use the default.
    * @param options    An array of objects indicating the possible
    *                   choices the user can make. Generally the array
    *                   contains Strings, but they can be Icons. If the array is empty,
    *                   a dialog with no buttons is created.
    *                   If this parameter is <code>null</code>, the options area is setup
    *                   based on the optionType parameter.
    * @param initialValue        The object that is the initially selected option.
    * @return the index of the chosen option, or -1 if none was chosen
    * @see JOptionPane#showOptionDialog(Component,Object,String,int,int,Icon,Object[],Object)
    */
    public static int showOptionDialog(Component parent, Object message,
                                       String title, int optionType,
                                       int msgType, Icon icon,
                                       Object[] options, Object initialValue) {
        // The index is found by comparing the chosen object with the entries of options by
        // identity.
        return showDialogTimeout(ModalDialog.DFT_TIMEOUT, parent, message,
                                 title, msgType, true, optionType, icon,
                                 options, initialValue);
    }

    // Queued Dialog Box Operations
    // ============================

    private static int showDialogTimeout(int timeout,
                                         Component parent,
                                         Object message,
                                         String title,
                                         int msgType,
                                         boolean useOptType,
                                         int optType,
                                         Icon icon,
                                         Object[] options,
                                         Object initValue) {
        QueuedRequest  req;

        req = makeRequest(timeout, parent, message, title, msgType,
                          useOptType, optType, icon, options, initValue,
                          false);

        // Blocks until the dialog is closed or timed out, or its run fails. Every outcome without
        // a usable choice gives -1.
        return req.queueRequestIntResult();
    }

    private static Object showInputDialogTimeout(int timeout,
                                         Component parent,
                                         Object message,
                                         String title,
                                         int msgType,
                                         boolean useOptType,
                                         int optType,
                                         Icon icon,
                                         Object[] options,
                                         Object initValue) {
        QueuedRequest  req;

        req = makeRequest(timeout, parent, message, title, msgType,
                          useOptType, optType, icon, options, initValue,
                          true);

        return req.queueRequest();
    }

    private static QueuedRequest makeRequest(final int timeout,
                                       final Component parent,
                                       final Object message,
                                       final String title,
                                       final int msgType,
                                       final boolean useOptType,
                                       final int optType,
                                       final Icon icon,
                                       final Object[] options,
                                       final Object initValue,
                                       final boolean input) {

        // A timeout of zero or less marks the request isSwinger(). A positive timeout keeps it on
        // the processor thread so the wait below can be bounded.
        QueuedRequest  req = new QueuedRequest(timeout <= 0) {
            public void run() {
                JOptionPane  opt = new JOptionPane(message, msgType);
                JDialog      dlg;

                if (useOptType) {
                    opt.setOptionType(optType);
                }
                if (icon != null) {
                    opt.setIcon(icon);
                }
                if (options != null) {
                    opt.setOptions(options);
                }
                if (initValue != null) {
                    opt.setInitialValue(initValue);
                }
                opt.setWantsInput(input);
                dlg = opt.createDialog(parent, title);

                // The timed path needs a thread it may block. When queueRequest() runs inline on
                // the Swing thread, the dialog is shown modally and the timeout is ignored.
                if ((timeout > 0) && !SwingUtilities.isEventDispatchThread()) {
                    // We create and start a separate thread for a nonzero timeout.
                    final JDialog           dlgActual = dlg;
                    Thread                  t = new Thread("ModalDialog Display Thread") {
                        public void run() {
                            // setVisible(true) on the modal dialog blocks this display thread
                            // until the dialog is hidden, by the user or by the processor below.
                            dlgActual.setVisible(true);
                        }
                    };

                    t.start();
                    try {
                        // timeout is in seconds. Example: 30 waits up to 30000 ms.
                        t.join(timeout * 1000);
                    }
                    catch (InterruptedException iex) {
                        // Ignore this one -- we're closing the dialog anyway.
                    }

                    // Hiding the dialog releases the display thread. No option is chosen then, and
                    // queueRequestIntResult() reports -1.
                    if (dlg.isVisible()) {
                        dlg.setVisible(false);
                    }

                } else {
                    // We simply run the dialog in a modal style.
                    if (timeout > 0) {
                        Debug.message(this, "run",
                                      "Requested from Swing thread, timeout ignored.");
                    }

                    dlg.setVisible(true); // modal
                }

                // Input dialogs yield the entered value. Others yield the pressed option, or null
                // when closed.
                if (opt.getWantsInput()) {
                    result = opt.getInputValue();
                    if (result == JOptionPane.UNINITIALIZED_VALUE) {
                        result = null;
                    }
                } else {
                    result = opt.getValue();
                }
            }
        };

        // Kept so queueRequestIntResult() can map the chosen object back to its index.
        if (options != null)
            req.setOptions(options);

        return req;
    }

    // Internal Classes
    // ================

    private static class ProcessorThread extends Thread
    {
        public ProcessorThread() {
            super("ModalDialog Request Processor");
            // Daemon, so a pending dialog request does not keep the JVM running.
            setDaemon(true);
            start();
        }

        public void run() {
            QueuedRequest  req;

            while (true) {
                if (isInterrupted()) {
                    return;
                }

                req = null;

                try {
                    req = (QueuedRequest) queue.getNextEntry();

                    // getNextEntry() waits until the queue is non-empty, so null is not expected
                    // here.
                    if (req == null) {
                        continue;
                    }

                    Debug.lockEnter(this, "run", "Current Request", req);
                    try {
                        // Held while the request runs and while notify() is called. The requester
                        // gives up this monitor in wait() once it has queued the request.
                        synchronized (req) {
                            try {
                                // Untimed requests go through Debug.swingInvokeAndWait. Timed ones
                                // run directly on this thread so run() can block on its display
                                // thread.
                                if (req.isSwinger()) {
                                    Debug.swingInvokeAndWait(req);
                                } else {
                                    req.run();
                                }
                            }
                            catch (Throwable t) {
                                // A failed request is still marked done in the finally block, so
                                // its caller is released.
                                Debug.exception(this, "run", t, true,
                                                req.toString());
                            }
                            finally {
                                try {
                                    if (isMac141) {
                                        Thread.sleep(50L);
                                    }
                                }
                                catch (InterruptedException iex) {
                                    return;
                                }
                                // done is set before notify(), so the woken caller's isDone()
                                // check succeeds.
                                req.markDone();
                                req.notify();
                            }
                        }
                    }
                    finally {
                        Debug.lockLeave(this, "run", "Current Request", req);
                    }
                }
                catch (Throwable t) {
                    Debug.exception(this, "run", t, true, req.toString());
                }
            }
        }
    }

    private abstract static class QueuedRequest implements Runnable
    {
        /**
         * volatile because these are written on the processor or Swing thread and read by the
         * waiting caller. The same holds for result.
         */
        private volatile boolean  done       = false;
        private Object []         optionSet  = null;
        protected volatile Object result     = null;
        private final boolean     doOnSwing;
        private final Thread      requestor;
        private final String      trace;

        public QueuedRequest() {
            // The calling thread and stack are captured only so toString() can describe the
            // request in log messages.
            requestor = Thread.currentThread();
            trace = Debug.getStackTrace(new RuntimeException());
            doOnSwing = true;
        }

        public QueuedRequest(boolean useSwingThread) {
            requestor = Thread.currentThread();
            trace = Debug.getStackTrace(new RuntimeException());
            doOnSwing = useSwingThread;
        }

        public void setOptions(Object [] options) {
            optionSet = options;
        }

        public boolean isSwinger() {
            return doOnSwing;
        }

        public Object getResult() {
            return result;
        }

        public Thread getRequestor() {
            return requestor;
        }

        public void markDone() {
            done = true;
        }

        public boolean isDone() {
            return done;
        }

        abstract public void run();

        public String toString() {
            return "ModalDialog.QueuedRequest on behalf of " + requestor + ":\n" + trace;
        }

        public Object queueRequest() {

            // On the Swing thread the request runs inline. Queuing and waiting here would block
            // the thread that untimed requests are handed to.
            if (SwingUtilities.isEventDispatchThread()) {
                // We are on the swing thread already, do the task now
                try {
                    run();
                }
                catch (Throwable t) {
                    Debug.exception(this, "queueRequest", t, true, toString());
                }
                finally {
                    markDone();
                }

                return result;
            }

            Debug.lockEnter(this, "queueRequest", "New Request", this);

            try {
                synchronized (this) {
                    queue.addLast(this);

                    // Interrupts do not end this wait. The caller returns only after the request
                    // is marked done, and done is rechecked every 1.5 s.
                    while (!isDone()) {
                        try {
                            wait(1500L);
                        }
                        catch (InterruptedException iex) {
                            // keep waiting until the request is done
                        }
                    }
                }
            } finally {
                Debug.lockLeave(this, "queueRequest", "New Request", this);
            }

            return result;
        }

        public int queueRequestIntResult()
        {
            queueRequest();

            // null means the dialog was closed. UNINITIALIZED_VALUE means it was hidden without a
            // choice.
            if (result == null || result == JOptionPane.UNINITIALIZED_VALUE)
                return -1;

            // Matched by identity, not equals(). An object that is not among the options gives -1.
            if (optionSet != null) {
                for (int ix=0; ix<optionSet.length; ++ix)
                    if (result == optionSet[ix])
                        return ix;

                return -1;
            }

            // Without custom options, JOptionPane reports the pressed button as an Integer
            // constant.
            if (result instanceof Number) {
                return ((Number) result).intValue();
            }

            Debug.message(this, "queueRequestIntResult", "Invalid selection type: " + result.getClass() + " (" + result + ")");
            return -1;
        }
    }

    /**
     * Raw LinkedList. Only addLast(QueuedRequest) and getNextEntry() lock it, so no other
     * inherited method may be used on it while the processor runs.
     */
    private static class RequestList extends LinkedList
    {
        public void addLast(QueuedRequest req) {
            Debug.lockEnter(this, "addLast", "Request Queue", this);

            try {
                synchronized (this) {
                    super.addLast(req);

                    // The single consumer waits only while the list is empty, so only the change
                    // from empty to one entry needs a wakeup.
                    if (size() == 1) {
                        notify();
                    }
                }
            }
            finally {
                Debug.lockLeave(this, "addLast", "Request Queue", this);
            }
        }

        public QueuedRequest getNextEntry() {
            QueuedRequest  result = null;

            Debug.lockEnter(this, "getFirst", "Request Queue", this);

            try {
                synchronized (this) {
                    while (isEmpty()) {
                        try {
                            // Timed, so a missed wakeup costs at most 440 ms. Interrupts are
                            // ignored, and this never returns null.
                            wait(440L);
                        }
                        catch (InterruptedException iex) {
                            // This is usually fine.  Simply loop back to another wait.
                        }
                    }

                    // Takes the head, so requests are served in arrival order.
                    result = (QueuedRequest) super.getFirst();
                    super.remove(result);
                }
            }
            finally {
                Debug.lockLeave(this, "getFirst", "Request Queue", this);
            }

            return result;
        }
    }
}

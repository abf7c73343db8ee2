package com.dormelio.util;

import com.dormelio.platform.Platform;
import com.sun.java.util.collections.LinkedList;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * This abstract utility class contains both convenience methods and the centralized decision-making required to display a
 * modal dialog from any thread. It is used with a pattern similar to {@link SwingUtilities#invokeAndWait} . Unlike
 * <code>invokeAndWait</code>, several threads can request modal dialogs concurrently. These requests are queued and the modal
 * dialogs are displayed one at a time (not overlapping) by an internal dispatching thread.
 *
 * <P>
 * Applications wishing to use the basic set of convenience methods need only replace the name of their JOptionPane call with
 * ModalDialog. Applications wishing to use the optional timeout features should carefully note the differences in return
 * values.
 */

public abstract class ModalDialog {
    /*
     * I18n resource for this class.
     */
    private static I18n i18n = new I18n(ModalDialog.class);

    /*
     * The request queue and the thread that serves it.
     */
    private static final RequestList queue = new RequestList();
    /**
     * Must stay declared after queue. This constructor starts the processing thread at once, and
     * that thread reads queue, which would still be null if it were declared later.
     */
    private static final ProcessorThread processor = new ProcessorThread();
    /**
     * A timeout of zero or less means no timeout, and such requests are shown through the Swing
     * thread.
     */
    private static final int DFT_TIMEOUT = -1;
    private static final boolean isMac141 = Platform.getOS() == Platform.OS_MAC_OS_X && Platform.checkJavaVersion("1.4.1+");

    /**
     * A single dialog request. The requesting thread and a stack trace are captured at
     * construction, so toString can report who asked for a dialog that failed. run stores result
     * on another thread, so the field is volatile.
     */
    private abstract static class QueuedRequest implements Runnable {
        private volatile boolean done = false;
        private Object[] optionSet = null;
        protected volatile Object result = null;
        private final boolean doOnSwing;
        private final Thread requestor = Thread.currentThread();
        private final String trace = Debug.getStackTrace(new RuntimeException());

        public QueuedRequest() {
            this.doOnSwing = true;
        }

        public QueuedRequest(boolean useSwingThread) {
            this.doOnSwing = useSwingThread;
        }

        public void setOptions(Object[] options) {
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

        public abstract void run();

        public String toString() {
            return new StringBuffer("ModalDialog.QueuedRequest on behalf of ").append(requestor).append(":\n").append(trace)
                    .toString();
        }

        /**
         * Blocks the caller until the request has run, then returns the raw result: the pane's
         * value, or its input value for input dialogs.
         */
        public Object queueRequest() {
            // On the event thread the request runs inline. Queuing and waiting here would block
            // the thread that Swing requests are handed to through Debug.swingInvokeAndWait. An
            // inline request bypasses the queue.
            if (SwingUtilities.isEventDispatchThread()) {
                try {
                    run();
                } catch (Throwable t) {
                    Debug.exception(this, "queueRequest", t, true, toString());
                } finally {
                    markDone();
                }
                return result;
            }
            Debug.lockEnter(this, "queueRequest", "New Request", this);
            try {
                // This thread holds the request's monitor from enqueueing until wait releases it.
                // The processor synchronizes on the same request before running it, so markDone
                // and notify cannot fire before this thread is waiting.
                synchronized (this) {
                    queue.addLast(this);
                    // The timed wait plus the isDone check covers spurious wakeups. Interrupts are
                    // swallowed, so the caller keeps waiting until the request is done.
                    while (!isDone()) {
                        try {
                            wait(1500L);
                        } catch (InterruptedException ex) {
                        }
                    }
                }
            } finally {
                Debug.lockLeave(this, "queueRequest", "New Request", this);
            }
            return result;
        }

        /**
         * Returns -1 (JOptionPane.CLOSED_OPTION) when nothing was chosen. That includes a
         * timed-out dialog, whose value stays UNINITIALIZED_VALUE. Otherwise it returns the
         * option's index when options were given, or else the Integer a standard pane returns.
         */
        public int queueRequestIntResult() {
            queueRequest();
            if (result == null || result == JOptionPane.UNINITIALIZED_VALUE) {
                return -1;
            }
            // Options are matched by identity, not equals, because the pane returns the option
            // object itself. A value matching no option gives -1.
            if (optionSet != null) {
                for (int ix = 0; ix < optionSet.length; ix++) {
                    if (result == optionSet[ix]) {
                        return ix;
                    }
                }
                return -1;
            }
            if (result instanceof Number) {
                return ((Number) result).intValue();
            }
            Debug.message(this, "queueRequestIntResult", new StringBuffer("Invalid selection type: ").append(result.getClass())
                    .append(" (").append(result).append(")").toString());
            return -1;
        }
    }

    /**
     * A synchronized queue of pending requests.
     */
    private static class RequestList extends LinkedList {
        /**
         * Notifies only when the list goes from empty to one entry, the only state in which the
         * single consumer waits. The 440 ms timed wait in getNextEntry recovers from any missed
         * notify.
         */
        public void addLast(QueuedRequest req) {
            Debug.lockEnter(this, "addLast", "Request Queue", this);
            try {
                synchronized (this) {
                    super.addLast(req);
                    if (super.size() == 1) {
                        this.notify();
                    }
                }
            } finally {
                Debug.lockLeave(this, "addLast", "Request Queue", this);
            }
        }

        /**
         * Blocks until an entry exists, then removes and returns the head, so requests are served
         * first in, first out.
         */
        public QueuedRequest getNextEntry() {
            QueuedRequest result = null;
            Debug.lockEnter(this, "getFirst", "Request Queue", this);
            try {
                synchronized (this) {
                    while (super.isEmpty()) {
                        try {
                            this.wait(440L);
                        } catch (InterruptedException ex) {
                        }
                    }
                    result = (QueuedRequest) super.getFirst();
                    super.remove(result);
                }
            } finally {
                Debug.lockLeave(this, "getFirst", "Request Queue", this);
            }
            return result;
        }
    }

    /**
     * This thread executes requests for the modal dialogs.
     */
    private static class ProcessorThread extends Thread {
        /**
         * The thread is a daemon, so a pending dialog never keeps the JVM alive. It starts during
         * ModalDialog's static initialization.
         */
        public ProcessorThread() {
            super("ModalDialog Request Processor");
            setDaemon(true);
            start();
        }

        /**
         * Requests are served one at a time, which keeps dialogs from overlapping. The next one is
         * not taken until the current one is marked done.
         */
        public void run() {
            while (!this.isInterrupted()) {
                QueuedRequest req = null;
                try {
                    req = queue.getNextEntry();
                    if (req == null) {
                        continue;
                    }
                    Debug.lockEnter(this, "run", "Current Request", req);
                    try {
                        // Holding the request's monitor here is what pairs the requestor's wait
                        // with the notify below.
                        synchronized (req) {
                            try {
                                // Untimed requests go through Debug.swingInvokeAndWait. Timed ones
                                // run on this thread, so run can wait on a separate display thread
                                // with a time limit.
                                if (req.isSwinger()) {
                                    Debug.swingInvokeAndWait(req);
                                } else {
                                    req.run();
                                }
                            } catch (Throwable t) {
                                Debug.exception(this, "run", t, true, req.toString());
                            } finally {
                                try {
                                    // Only when isMac141 holds, each request is followed by a 50
                                    // ms pause before it is marked done. An interrupt during the
                                    // pause ends this thread.
                                    if (isMac141) {
                                        Thread.sleep(50L);
                                    }
                                } catch (InterruptedException iex) {
                                    return;
                                }
                                // The request is marked done even when run threw, leaving the
                                // result null or whatever run stored before failing.
                                req.markDone();
                                req.notify();
                            }
                        }
                    } finally {
                        Debug.lockLeave(this, "run", "Current Request", req);
                    }
                } catch (Throwable t) {
                    Debug.exception(this, "run", t, true, req.toString());
                }
            }
        }
    }

    /**
     * Convenience method: show the Swing JOptionPane.showMessageDialog, without a timeout invocation.
     *
     * @param parent
     *            the parent component or null ...
     * @param message
     *            ... as per showMessageDialog
     * @param title
     *            ... as per showMessageDialog
     * @param msgType
     *            ... as per showMessageDialog, or JOptionPane.PLAIN_MESSAGE
     */
    public static void showMessageDialog(Component parent, Object message, String title, int msgType) {
        showDialogTimeout(DFT_TIMEOUT, parent, message, title, msgType, false, JOptionPane.DEFAULT_OPTION, null, null, null);
    }

    /**
     * Convenience method: show the Swing JOptionPane.showMessageDialog, with a timeout invocation.
     *
     * @param seconds
     *            the timeout value to be used
     * @param parent
     *            the parent component or null ...
     * @param message
     *            ... as per showMessageDialog
     * @param title
     *            ... as per showMessageDialog
     * @param msgType
     *            ... as per showMessageDialog, or JOptionPane.PLAIN_MESSAGE
     */
    public static void showMessageDialogTimeout(int seconds, Component parent, Object message, String title, int msgType) {
        showDialogTimeout(seconds, parent, message, title, msgType, false, JOptionPane.DEFAULT_OPTION, null, null, null);
    }

    /**
     * Convenience method: show the Swing JOptionPane.showMessageDialog, without a timeout invocation, and with an icon.
     *
     * @param parent
     *            the parent component or null ...
     * @param message
     *            ... as per showMessageDialog
     * @param title
     *            ... as per showMessageDialog
     * @param msgType
     *            ... as per showMessageDialog, or JOptionPane.PLAIN_MESSAGE
     * @param icon
     *            the icon to be used, or null
     */
    public static void showMessageDialog(Component parent, Object message, String title, int msgType, Icon icon) {
        showDialogTimeout(DFT_TIMEOUT, parent, message, title, msgType, false, JOptionPane.DEFAULT_OPTION, icon, null, null);
    }

    /**
     * Convenience method: show the Swing JOptionPane.showMessageDialog, with a timeout invocation, and with an icon.
     *
     * @param seconds
     *            the timeout value to be used
     * @param parent
     *            the parent component or null ...
     * @param message
     *            ... as per showMessageDialog
     * @param title
     *            ... as per showMessageDialog
     * @param msgType
     *            ... as per showMessageDialog, or JOptionPane.PLAIN_MESSAGE
     * @param icon
     *            the icon to be used, or null
     */
    public static void showMessageDialogTimeout(int seconds, Component parent, Object message, String title, int msgType,
            Icon icon) {
        showDialogTimeout(seconds, parent, message, title, msgType, false, JOptionPane.DEFAULT_OPTION, icon, null, null);
    }

    /**
     * Convenience method: show the Swing JOptionPane.showConfirmDialog, without a timeout invocation.
     *
     * @param parent
     *            ... as per showConfirmDialog, or null
     * @param message
     *            ... as per showConfirmDialog
     */
    public static int showConfirmDialog(Component parent, Object message) {
        return showDialogTimeout(DFT_TIMEOUT, parent, message, i18n.getString("ModalDialog.dftConfirmTitle"), JOptionPane.QUESTION_MESSAGE, true, JOptionPane.YES_NO_CANCEL_OPTION, null, null, null);
    }

    /**
     * Convenience method: basicly, done as follows:
     * 
     * <PRE>
     *     <code>
     *     showConfirmDialog(parent, message, title, YES_NO_CANCEL_OPTION, QUESTION_MESSAGE)
     *     </code>
     * </PRE>
     *
     * The optType parameter is not used; YES_NO_CANCEL_OPTION and QUESTION_MESSAGE are always used.
     *
     * @param parent
     *            the parent component or null ...
     * @param message
     *            ... as per showConfirmDialog
     * @param title
     *            ... as per showConfirmDialog
     * @param optType
     *            ignored
     */
    public static int showConfirmDialog(Component parent, Object message, String title, int optType) {
        return showDialogTimeout(DFT_TIMEOUT, parent, message, title, JOptionPane.QUESTION_MESSAGE, true, JOptionPane.YES_NO_CANCEL_OPTION, null, null, null);
    }

    /**
     * Convenience method: show the Swing JOptionPane.showConfirmDialog, without a timeout invocation.
     *
     * @param parent
     *            ... as per showConfirmDialog, or null
     * @param message
     *            ... as per showConfirmDialog
     * @param title
     *            ... as per showConfirmDialog
     * @param optType
     *            ... as per showConfirmDialog, or JOptionPane.DEFAULT_OPTION
     * @param msgType
     *            ... as per showConfirmDialog
     */
    public static int showConfirmDialog(Component parent, Object message, String title, int optType, int msgType) {
        return showDialogTimeout(DFT_TIMEOUT, parent, message, title, msgType, true, optType, null, null, null);
    }

    /**
     * Convenience method: show the Swing JOptionPane.showConfirmDialog, without a timeout invocation.
     *
     * @param parent
     *            ... as per showConfirmDialog, or null
     * @param message
     *            ... as per showConfirmDialog
     * @param title
     *            ... as per showConfirmDialog
     * @param optType
     *            ... as per showConfirmDialog, or JOptionPane.DEFAULT_OPTION
     * @param msgType
     *            ... as per showConfirmDialog
     * @param icon
     *            the icon to be displayed, or null
     */
    public static int showConfirmDialog(Component parent, Object message, String title, int optType, int msgType, Icon icon) {
        return showDialogTimeout(DFT_TIMEOUT, parent, message, title, msgType, true, optType, icon, null, null);
    }

    /**
     * Convenience method: show the Swing JOptionPane.showConfirmDialog, with a timeout invocation, and with an icon.
     *
     * @param seconds
     *            the timeout value to be used
     * @param parent
     *            ... as per showConfirmDialog, or null
     * @param message
     *            ... as per showConfirmDialog
     * @param title
     *            ... as per showConfirmDialog
     * @param optType
     *            ... as per showConfirmDialog, or JOptionPane.DEFAULT_OPTION
     * @param msgType
     *            ... as per showConfirmDialog
     * @param icon
     *            the icon to be displayed, or null
     */
    public static int showConfirmDialogTimeout(int seconds, Component parent, Object message, String title, int optType,
            int msgType, Icon icon) {
        return showDialogTimeout(seconds, parent, message, title, msgType, true, optType, icon, null, null);
    }

    /**
     * Convenience method: show the Swing JOptionPane.showInputDialog, without a timeout invocation.
     *
     * @param message
     *            ... as per showInputDialog
     */
    public static String showInputDialog(Object message) {
        return (String) showInputDialogTimeout(DFT_TIMEOUT, null, message, i18n.getString("ModalDialog.dftInputTitle"), JOptionPane.QUESTION_MESSAGE, false, JOptionPane.DEFAULT_OPTION, null, null, null);
    }

    /**
     * Convenience method: show the Swing JOptionPane.showInputDialog, without a timeout invocation.
     *
     * @param parent
     *            ... as per showInputDialog, or null
     * @param message
     *            ... as per showInputDialog
     */
    public static String showInputDialog(Component parent, Object message) {
        return (String) showInputDialogTimeout(DFT_TIMEOUT, parent, message, i18n.getString("ModalDialog.dftInputTitle"), JOptionPane.QUESTION_MESSAGE, false, JOptionPane.DEFAULT_OPTION, null, null, null);
    }

    /**
     * Convenience method: show the Swing JOptionPane.showInputDialog, without a timeout invocation.
     *
     * @param parent
     *            ... as per showInputDialog, or null
     * @param message
     *            ... as per showInputDialog
     * @param title
     *            ... as per showInputDialog
     * @param msgType
     *            ... as per showInputDialog
     */
    public static String showInputDialog(Component parent, Object message, String title, int msgType) {
        return (String) showInputDialogTimeout(DFT_TIMEOUT, parent, message, title, msgType, false, JOptionPane.DEFAULT_OPTION, null, null, null);
    }

    /**
     * Convenience method: show the Swing JOptionPane.showOptionDialog, without a timeout invocation. The return value is an
     * index into the supplied options, not a String itself like for the other convenience wrapper options.
     *
     * @param parent
     *            ... as per showOptionDialog, or null
     * @param message
     *            ... as per showOptionDialog
     * @param title
     *            ... as per showOptionDialog
     * @param optType
     *            ... as per showOptionDialog, or JOptionPane.DEFAULT_OPTION
     * @param msgType
     *            ... as per showOptionDialog
     * @param icon
     *            ... as per showOptionDialog, or null
     * @param options
     *            ... as per showOptionDialog, or null
     * @param initialValue
     *            ... as per showOptionDialog, or null
     */
    public static int showOptionDialog(Component parent, Object message, String title, int optType, int msgType, Icon icon,
            Object[] options, Object initialValue) {
        return showDialogTimeout(DFT_TIMEOUT, parent, message, title, msgType, true, optType, icon, options, initialValue);
    }

    // internal calls
    private static int showDialogTimeout(int timeout, Component parent, Object message, String title, int msgType,
            boolean useOptType, int optType, Icon icon, Object[] options, Object initValue) {
        // The int path turns closed and timed-out dialogs into -1.
        QueuedRequest req = makeRequest(timeout, parent, message, title, msgType, useOptType, optType, icon, options,
                initValue, false);
        return req.queueRequestIntResult();
    }

    private static Object showInputDialogTimeout(int timeout, Component parent, Object message, String title, int msgType,
            boolean useOptType, int optType, Icon icon, Object[] options, Object initValue) {
        QueuedRequest req = makeRequest(timeout, parent, message, title, msgType, useOptType, optType, icon, options,
                initValue, true);
        // Returns the raw input value, not an index.
        return req.queueRequest();
    }

    /**
     * Builds the request without queueing it. timeout <= 0 selects the Swing path. Options are
     * also stored on the request so the int result can map back to an index.
     */
    private static QueuedRequest makeRequest(final int timeout, final Component parent, final Object message,
            final String title, final int msgType, final boolean useOptType, final int optType, final Icon icon,
            final Object[] options, final Object initValue, final boolean input) {
        // Make request
        QueuedRequest req = new QueuedRequest(timeout <= 0) {
            public void run() {
                JOptionPane opt = new JOptionPane(message, msgType);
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
                final JDialog dlg = opt.createDialog(parent, title);
                // A second thread shows the dialog and blocks while it is modal, and this thread
                // waits at most timeout seconds for it. For example, 30 gives join(30000). A
                // dialog still visible after that is hidden with no choice recorded.
                if (timeout > 0 && !SwingUtilities.isEventDispatchThread()) {
                    Thread t = new Thread("ModalDialog Display Thread") {
                        public void run() {
                            dlg.show();
                        }
                    };
                    t.start();
                    try {
                        // Seconds become milliseconds. The product fits an int only up to 2147483
                        // seconds.
                        t.join(timeout * 1000);
                    } catch (InterruptedException ex) {
                    }
                    if (dlg.isVisible()) {
                        dlg.setVisible(false);
                    }
                } else {
                    // Reached only when a timed request ran inline on the event thread. There the
                    // dialog waits for the user.
                    if (timeout > 0) {
                        Debug.message(this, "run", "Requested from Swing thread, timeout ignored.");
                    }
                    dlg.show();
                }
                // Input dialogs report the typed or selected value, and the others report the
                // chosen option or button value.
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
        if (options != null) {
            req.setOptions(options);
        }
        return req;
    }
}

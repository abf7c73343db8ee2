package com.dormelio.gui;

import com.dormelio.compatibility.Compatibility;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.WorkerThread;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * A class to provide modal dialog windows through static functions and
 * create them asynchronously. In addition to this functionality there are
 * several utility methods provided for hanlding certain GUI tasks that don't
 * fit easily in other classes.
 * <p/>
 * NOTE: This class uses JOptionPane behind the scene.
 */
public abstract class ModalDialog
{
    /**
     * A special constant that specifies a timeout value of "never". Not all
     * methods use this value, because not all functionality makes this value
     * sensible.
     */
    public static final int NEVER_TIMEOUT = -1;

    /**
     * A special constant used to indicate a dialog ended without a value
     * being selected; equal to <code>JOptionPane.UNINITIALIZED_VALUE</code>.
     */
    public static final Object UNINITIALIZED_VALUE =
        JOptionPane.UNINITIALIZED_VALUE;

    /** Option type; equal to <code>JOptionPane.DEFAULT_OPTION</code>. */
    public static final int DEFAULT_OPTION = JOptionPane.DEFAULT_OPTION;

    /** Option type; equal to <code>JOptionPane.YES_NO_OPTION</code>. */
    public static final int YES_NO_OPTION = JOptionPane.YES_NO_OPTION;

    /** Option type; equal to <code>JOptionPane.YES_NO_CANCEL_OPTION</code>. */
    public static final int YES_NO_CANCEL_OPTION =
        JOptionPane.YES_NO_CANCEL_OPTION;

    /** Option type; equal to <code>JOptionPane.OK_CANCEL_OPTION</code>. */
    public static final int OK_CANCEL_OPTION = JOptionPane.OK_CANCEL_OPTION;

    /** Return value from class method if YES is chosen. */
    public static final int YES_OPTION = JOptionPane.YES_OPTION;

    /** Return value from class method if NO is chosen. */
    public static final int NO_OPTION = JOptionPane.NO_OPTION;

    /** Return value from class method if CANCEL is chosen. */
    public static final int CANCEL_OPTION = JOptionPane.CANCEL_OPTION;

    /** Return value from class method if OK is chosen. */
    public static final int OK_OPTION = JOptionPane.OK_OPTION;

    /** Return value from class method if user closes window without selecting anything. */
    public static final int CLOSED_OPTION = JOptionPane.CLOSED_OPTION;

    /** Message type for error messages. */
    public static final int ERROR_MESSAGE = JOptionPane.ERROR_MESSAGE;

    /** Message type for information messages. */
    public static final int INFORMATION_MESSAGE =
        JOptionPane.INFORMATION_MESSAGE;

    /** Message type for warning messages. */
    public static final int WARNING_MESSAGE = JOptionPane.WARNING_MESSAGE;

    /** Message type for questions. */
    public static final int QUESTION_MESSAGE = JOptionPane.QUESTION_MESSAGE;

    /** Message type for plain messages. */
    public static final int PLAIN_MESSAGE = JOptionPane.PLAIN_MESSAGE;

    /** I18n helper. */
    private static I18n i18n = new I18n(ModalDialog.class);

    /** Queue of pending dialog requests. */
    private static final RequestList queue = new RequestList();

    /** Processing thread for dialog requests. */
    private static final ProcessorThread processor = new ProcessorThread();

    /** An indication that we're using the default timeout value. */
    private static final int DFT_TIMEOUT = NEVER_TIMEOUT;

    /**
     * A flag indicating whether this system requires queueing dialogs with
     * delays.
     */
    public static final boolean PHANTOM_DIALOG_BUG =
        Platform.getOS() == 202
        && Platform.checkJavaVersion("1.4.1+");

    /** Delay in milliseconds used around dialogs when PHANTOM_DIALOG_BUG is set. */
    public static final int PHANTOM_DIALOG_DELAY = 65;

    /** An indication of whether we should use a reveal lock at all. */
    private static final boolean useRevealLock =
        Platform.getOS() == 202
        && Platform.checkJVMVersion("1.4+");

    /**
     * A native mutex held while showing a dialog, or <code>null</code> if
     * the reveal lock is not used.
     */
    private static final Object revealLock =
        (useRevealLock ? Platform.createNativeMutex() : null);

    /**
     * Delay in milliseconds after a modal dialog has opened before its reveal
     * lock is released.
     */
    public static final int REVEAL_LOCK_RELEASE_DELAY = 500;

    /**
     * Returns the object used for reveal lock synchronization.
     *
     * @return the object used for reveal lock synchronization.
     */
    public static Object getRevealLock ()
    {
        // Null when the platform check disables the reveal lock.
        return revealLock;
    }

    /**
     * Tries to acquire the reveal lock of the {@link ModalDialog} system.
     *
     * @return zero if the reveal lock is not used or could not be acquired,
     *         otherwise a token that <b>MUST</b> be passed to
     *         <code>releaseRevealLock</code> when finished.
     */
    public static int acquireRevealLock ()
    {
        // Without the reveal lock the token is zero. releaseRevealLock ignores it, and dialog code
        // skips the release for zero.
        if (!useRevealLock)
            return 0;

        // The native result doubles as the token: a positive value means the lock was acquired.
        int result = Platform.lockNativeMutex(revealLock);
        // A negative result is logged with the caller's stack trace and reported as zero, so the
        // dialog is still shown, only without the lock.
        if (result < 0) {
            Debug.message(
                ModalDialog.class,
                "acquireRevealLock",
                "Failed to acquire modal dialog reveal lock: " + result + '\n' +
                Debug.getStackTrace(new Exception()));
            return 0;
        }

        // A zero result is returned as it is, with nothing logged.
        if (result > 0 && GUIDebug.MODAL_REVEAL.show())
            Debug.message(
                ModalDialog.class,
                "acquireRevealLock",
                "Aquired modal dialog reveal lock: " + result);

        return result;
    }

    /**
     * Tries to release the reveal lock of the {@link ModalDialog} system.
     * <b>NOTE: This method MUST always be called once the reveal lock last
     * acquired by a call to <code>acquireRevealLock()</code> is finished</b>.
     * An unexpected error from the native mutex raises a
     * <code>RuntimeException</code>.
     *
     * @param lockId the unique ID from a completed acquisition attempt.
     */
    public static void releaseRevealLock (int lockId)
    {
        if (!useRevealLock)
            return;

        // Results 0, -3 and -4 are accepted, and any other nonzero result throws. Only 0 is logged
        // as a release.
        int result = Platform.unlockNativeMutex(revealLock, lockId);
        if (result != 0 && result != -4 && result != -3)
            throw new RuntimeException(
                "Failed to release modal dialog reveal lock: " + result);
        else if (result == 0 && GUIDebug.MODAL_REVEAL.show())
            Debug.message(
                ModalDialog.class,
                "releaseRevealLock",
                "Released modal dialog reveal lock for: " + lockId);
    }

    /**
     * Shows a message dialog box with a default timeout.
     *
     * @param parent  the parent component, or <code>null</code> if the dialog
     *                is to be centred in the screen,
     * @param message the message to display.
     */
    public static void showMessageDialog (Component parent, Object message)
    {
        // No timeout applies: the dialog stays until the user closes it, and the caller blocks
        // until then.
        showDialogTimeout(
            DFT_TIMEOUT, parent, message,
            i18n.getString("ModalDialog.dftMessageTitle"),
            JOptionPane.INFORMATION_MESSAGE,
            false, JOptionPane.DEFAULT_OPTION, null, null, null, null);
    }

    /**
     * Shows a message dialog box with a specific timeout. If the specified
     * timeout expires, the dialog will automatically be dismissed.
     *
     * @param parent  the parent component, or <code>null</code> if the dialog
     *                is to be centred in the screen,
     * @param message the message to display.
     */
    public static void showMessageDialogTimeout (int seconds, Component parent,
                                                 Object message)
    {
        // A positive number of seconds starts a watchdog that hides the dialog; zero or
        // NEVER_TIMEOUT leave it open. For example, 10 hides it after 10000 ms.
        showDialogTimeout(
            seconds, parent, message,
            i18n.getString("ModalDialog.dftMessageTitle"),
            JOptionPane.INFORMATION_MESSAGE,
            false, JOptionPane.DEFAULT_OPTION, null, null, null, null);
    }

    /**
     * Shows a message dialog box with a asynchronous timeout. If the specified
     * timeout expires, the dialog will automatically be dismissed.
     *
     * @param parent  the parent component, or <code>null</code> if the dialog
     *                is to be centred in the screen,
     * @param message the message to display.
     */
    public static void showMessageDialogAsync (int seconds, Component parent,
                                               Object message)
    {
        // Returns at once, even on the event dispatch thread. The dialog waits behind earlier
        // queued requests.
        showDialogAsync(
            seconds, parent, message,
            i18n.getString("ModalDialog.dftMessageTitle"),
            JOptionPane.INFORMATION_MESSAGE,
            false, JOptionPane.DEFAULT_OPTION, null, null, null, null);
    }

    /**
     * Shows a message dialog box with a default timeout. This dialog will
     * remain open until the user presses the okay button.
     *
     * @param parent   the parent component, or <code>null</code> if the dialog
     *                 is to be centred in the screen,
     * @param message  the message to display,
     * @param title    the title string for the dialog,
     * @param messType the type of message to be displayed.
     */
    public static void showMessageDialog (Component parent, Object message,
                                          String title, int messType)
    {
        showDialogTimeout(
            DFT_TIMEOUT, parent, message, title, messType,
            false, JOptionPane.DEFAULT_OPTION, null, null, null, null);
    }

    /**
     * Shows a message dialog box with a specific timeout. If the specified
     * timeout expires, the dialog will automatically be dismissed.
     *
     * @param parent   the parent component, or <code>null</code> if the dialog
     *                 is to be centred in the screen,
     * @param message  the message to display,
     * @param title    the title string for the dialog,
     * @param messType the type of message to be displayed.
     */
    public static void showMessageDialogTimeout (int seconds, Component parent,
                                                 Object message, String title,
                                                 int messType)
    {
        showDialogTimeout(
            seconds, parent, message, title, messType,
            false, JOptionPane.DEFAULT_OPTION, null, null, null, null);
    }

    /**
     * Shows a message dialog box with an asynchronous timeout. If the specified
     * timeout expires, the dialog will automatically be dismissed.
     *
     * @param parent   the parent component, or <code>null</code> if the dialog
     *                 is to be centred in the screen,
     * @param message  the message to display,
     * @param title    the title string for the dialog,
     * @param messType the type of message to be displayed.
     */
    public static void showMessageDialogAsync (int seconds, Component parent,
                                               Object message, String title,
                                               int messType)
    {
        showDialogAsync(
            seconds, parent, message, title, messType,
            false, JOptionPane.DEFAULT_OPTION, null, null, null, null);
    }

    /**
     * Shows a message dialog box with a default timeout. This dialog will
     * remain open until the user presses the okay button.
     *
     * @param parent   the parent component, or <code>null</code> if the dialog
     *                 is to be centred in the screen,
     * @param message  the message to display,
     * @param title    the title string for the dialog,
     * @param messType the type of message to be displayed (used to select the
     *                 icon from the default set).
     */
    public static void showMessageDialog (Component parent, Object message,
                                          String title, int messType,
                                          Icon icon)
    {
        // A null icon keeps the icon chosen by messType.
        showDialogTimeout(
            DFT_TIMEOUT, parent, message, title, messType,
            false, JOptionPane.DEFAULT_OPTION, icon, null, null, null);
    }

    /**
     * Shows a message dialog box with a specific timeout. If the specified
     * timeout expires, the dialog will automatically be dismissed.
     *
     * @param parent   the parent component, or <code>null</code> if the dialog
     *                 is to be centred in the screen,
     * @param message  the message to display,
     * @param title    the title string for the dialog,
     * @param messType the type of message to be displayed (used to select the
     *                 icon from the default set).
     */
    public static void showMessageDialogTimeout (int seconds, Component parent,
                                                 Object message, String title,
                                                 int messType, Icon icon)
    {
        showDialogTimeout(
            seconds, parent, message, title, messType,
            false, JOptionPane.DEFAULT_OPTION, icon, null, null, null);
    }

    /**
     * Shows a standard confirmation dialog box using a default timeout with
     * the default confirmation title.
     *
     * @param parent  the parent component, or <code>null</code> if the dialog
     *                is to be centred in the screen,
     * @param message the object to display.
     */
    public static int showConfirmDialog (Component parent, Object message)
    {
        // Returns YES_OPTION, NO_OPTION or CANCEL_OPTION, or CLOSED_OPTION when the window is
        // closed without a choice.
        return showDialogTimeout(
            DFT_TIMEOUT, parent, message,
            i18n.getString("ModalDialog.dftConfirmTitle"),
            JOptionPane.QUESTION_MESSAGE,
            true, JOptionPane.YES_NO_CANCEL_OPTION, null, null, null, null);
    }

    /**
     * Shows a standard confirmation dialog box using a default timeout.
     *
     * @param parent    the parent component, or <code>null</code> if the dialog
     *                  is to be centred in the screen,
     * @param message   the object to display,
     * @param title     the title displayed on the dialog title bar,
     * @param optionSet the set of buttons displayed at the bottom of the
     *                  dialog.
     */
    public static int showConfirmDialog (Component parent, Object message,
                                         String title, int optionSet)
    {
        // The message type is fixed to QUESTION_MESSAGE here.
        return showDialogTimeout(
            DFT_TIMEOUT, parent, message, title,
            JOptionPane.QUESTION_MESSAGE,
            true, optionSet, null, null, null, null);
    }

    /**
     * Shows a standard confirmation dialog box using a default timeout.
     *
     * @param parent    the parent component, or <code>null</code> if the dialog
     *                  is to be centred in the screen,
     * @param message   the object to display,
     * @param title     the title displayed on the dialog title bar,
     * @param optionSet the set of buttons displayed at the bottom of the
     *                  dialog,
     * @param messType  the type of message to displayed, usually used to
     *                  select the icon icon (use {@link #PLAIN_MESSAGE} for no
     *                  icon).
     */
    public static int showConfirmDialog (Component parent, Object message,
                                         String title, int optionSet,
                                         int messType)
    {
        return showDialogTimeout(
            DFT_TIMEOUT, parent, message, title, messType,
            true, optionSet, null, null, null, null);
    }

    /**
     * Shows a standard confirmation dialog box using a default timeout.
     *
     * @param parent    the parent component, or <code>null</code> if the dialog
     *                  is to be centred in the screen,
     * @param message   the object to display,
     * @param title     the title displayed on the dialog title bar,
     * @param optionSet the set of buttons displayed at the bottom of the
     *                  dialog,
     * @param messType  the type of message to displayed, usually used to
     *                  select the icon icon (use {@link #PLAIN_MESSAGE} for no
     *                  icon),
     * @param icon      the icon to be displayed in the dialog (if
     *                  <code>null</code>, the default icon is used, requires
     *                  <i>messageType</i> to have some effect).
     */
    public static int showConfirmDialog (Component parent, Object message,
                                         String title, int optionSet,
                                         int messType, Icon icon)
    {
        return showDialogTimeout(
            DFT_TIMEOUT, parent, message, title, messType,
            true, optionSet, icon, null, null, null);
    }

    /**
     * Shows a standard confirmation dialog box using a specific timeout.
     *
     * @param seconds   the timeout in seconds (use {@link #NEVER_TIMEOUT} for
     *                  no timeout),
     * @param parent    the parent component, or <code>null</code> if the dialog
     *                  is to be centred in the screen,
     * @param message   the object to display,
     * @param title     the title displayed on the dialog title bar,
     * @param optionSet the set of buttons displayed at the bottom of the
     *                  dialog,
     * @param messType  the type of message to displayed, usually used to
     *                  select the icon icon (use {@link #PLAIN_MESSAGE} for no
     *                  icon),
     * @param icon      the icon to be displayed in the dialog (if
     *                  <code>null</code>, the default icon is used, requires
     *                  <i>messageType</i> to have some effect).
     */
    public static int showConfirmDialogTimeout (int seconds, Component parent,
                                                Object message, String title,
                                                int optionSet, int messType,
                                                Icon icon)
    {
        return showDialogTimeout(
            seconds, parent, message, title, messType,
            true, optionSet, icon, null, null, null);
    }

    /**
     * Shows a question-message dialog requesting input from the user using a
     * default timeout.
     *
     * @param message the object to display in the dialog.
     */
    public static String showInputDialog (Object message)
    {
        Object result = null;
        // No parent is given, so the dialog is centred on the screen.
        result = showInputDialogTimeout(
            DFT_TIMEOUT, null, message,
            i18n.getString("ModalDialog.dftInputTitle"),
            JOptionPane.QUESTION_MESSAGE, true, JOptionPane.OK_CANCEL_OPTION,
            null, null, null, null);
        // Both null and UNINITIALIZED_VALUE mean nothing was entered, for example when the dialog
        // was cancelled or closed.
        if (result == null)
            return null;

        if (result == JOptionPane.UNINITIALIZED_VALUE)
            return null;

        return result.toString();
    }

    /**
     * Shows a question-message dialog requesting input from the user, parented
     * to <code>parentComponent</code> using a default timeout.
     *
     * @param parent  the parent component, or <code>null</code> if the dialog
     *                is to be centred in the screen,
     * @param message the object to display in the dialog.
     */
    public static String showInputDialog (Component parent, Object message)
    {
        return showInputDialog(parent, message, null);
    }

    /**
     * Shows a question-message dialog requesting input from the user,
     * parented to <code>parentComponent</code> using a default timeout.
     *
     * @param parent    the parent component, or <code>null</code> if the dialog
     *                  is to be centred in the screen,
     * @param message   the object to display in the dialog.
     * @param initValue the value used to initialise the input field.
     */
    public static String showInputDialog (Component parent, Object message,
                                          String initValue)
    {
        Object result = null;
        // initValue becomes the pane's initial selection value, which pre-fills the input field.
        result = showInputDialogTimeout(
            DFT_TIMEOUT, parent, message,
            i18n.getString("ModalDialog.dftInputTitle"),
            JOptionPane.QUESTION_MESSAGE, true, JOptionPane.OK_CANCEL_OPTION,
            null, null, initValue, null);
        if (result == null)
            return null;

        if (result == JOptionPane.UNINITIALIZED_VALUE)
            return null;

        return result.toString();
    }

    /**
     * Shows a question-message dialog requesting input from the user and
     * parented to <code>parentComponent</code> using a default timeout.
     *
     * @param parent   the parent component, or <code>null</code> if the dialog
     *                 is to be centred in the screen,
     * @param message  the object to display in the dialog,
     * @param title    the <code>String</code> to display in the dialog's title
     *                 bar,
     * @param messType the type of message to displayed, usually used to select
     *                 the icon icon (use {@link #PLAIN_MESSAGE} for no
     *                 icon).
     */
    public static String showInputDialog (Component parent, Object message,
                                          String title, int messType)
    {
        return showInputDialog(parent, message, title, messType, null);
    }

    /**
     * Shows a question-message dialog requesting input from the user and
     * parented to <code>parentComponent</code> using a default timeout.
     *
     * @param parent    the parent component, or <code>null</code> if the dialog
     *                  is to be centred in the screen,
     * @param message   the object to display in the dialog,
     * @param title     the <code>String</code> to display in the dialog's title
     *                  bar,
     * @param messType  the type of message to displayed, usually used to select
     *                  the icon icon (use {@link #PLAIN_MESSAGE} for no
     *                  icon),
     * @param initValue the value used to initialise the input field.
     */
    public static String showInputDialog (Component parent, Object message,
                                          String title, int messType,
                                          String initValue)
    {
        Object result = null;
        result = showInputDialogTimeout(
            DFT_TIMEOUT, parent, message, title, messType, true,
            JOptionPane.OK_CANCEL_OPTION, null, null, initValue, null);
        if (result == null)
            return null;

        if (result == JOptionPane.UNINITIALIZED_VALUE)
            return null;

        return result.toString();
    }

    /**
     * Brings up a dialog with a specified icon, where the number of
     * choices is determined by the <code>optionSet</code> parameter using a
     * default timeout.
     * <p/>
     * If <code>optionSet</code> is <code>YES_NO_OPTION</code>,
     * or <code>YES_NO_CANCEL_OPTION</code> and the <code>options</code>
     * parameter is <code>null</code>, then the options are supplied by the
     * L&F, where the options would be the words "Yes", "No", and "Cancel"
     * (according to the locale). An icon matching <code>messageType</code>
     * will be used, unless <code>icon</code> is non-<code>null</code>.
     *
     * @param parent       the parent component, or <code>null</code> if the dialog
     *                     is to be centred in the screen,
     * @param message      the object to display,
     * @param title        the <code>String</code> to display in the dialog's title
     *                     bar,
     * @param optionSet    an <code>integer</code> designating the options
     *                     available,
     * @param messType     an <code>integer</code> designating the message type
     *                     (use {@link #PLAIN_MESSAGE} for no icon),
     * @param icon         the icon to display in the dialog,
     * @param options      an array of objects indicating the possible choices
     *                     the user can make; if the objects are components, they
     *                     are rendered properly; non-<code>String</code> objects
     *                     are rendered using their <code>toString</code>
     *                     methods; if this parameter is <code>null</code>,
     *                     the options are determined by the L&F,
     * @param initValue    the initial selection value of the dialog.
     * @return an <code>int</code> indicating the option selected by the user.
     */
    public static int showOptionDialog (Component parent, Object message,
                                        String title, int optionSet,
                                        int messType, Icon icon,
                                        Object[] options, Object initValue)
    {
        // With options given, the result is the index of the chosen object in that array. Without
        // them, it is the pane's option code.
        return showDialogTimeout(
            DFT_TIMEOUT, parent, message, title, messType, true, optionSet,
            icon, options, initValue, null);
    }

    /**
     * Brings up a dialog with a specified icon, where the number of
     * choices is determined by the <code>optionSet</code> parameter using a
     * default timeout.
     * <p/>
     * If <code>optionSet</code> is <code>YES_NO_OPTION</code>,
     * or <code>YES_NO_CANCEL_OPTION</code> and the <code>options</code>
     * parameter is <code>null</code>, then the options are supplied by the
     * L&F, where the options would be the words "Yes", "No", and "Cancel"
     * (according to the locale). An icon matching <code>messageType</code>
     * will be used, unless <code>icon</code> is non-<code>null</code>.
     *
     * @param parent       the parent component, or <code>null</code> if the dialog
     *                     is to be centred in the screen,
     * @param message      the object to display,
     * @param title        the <code>String</code> to display in the dialog's title
     *                     bar,
     * @param optionSet    an <code>integer</code> designating the options
     *                     available,
     * @param messType     an <code>integer</code> designating the message type
     *                     (use {@link #PLAIN_MESSAGE} for no icon),
     * @param icon         the icon to display in the dialog,
     * @param options      an array of objects indicating the possible choices
     *                     the user can make; if the objects are components, they
     *                     are rendered properly; non-<code>String</code> objects
     *                     are rendered using their <code>toString</code>
     *                     methods; if this parameter is <code>null</code>,
     *                     the options are determined by the L&F,
     * @param initValue    the initial selection value of the dialog,
     * @param initFocus    (optional) the component, or component class, that
     *                     is to initially get focus.
     * @return an <code>int</code> indicating the option selected by the user.
     */
    public static int showOptionDialog (Component parent, Object message,
                                        String title, int optionSet,
                                        int messType, Icon icon,
                                        Object[] options, Object initValue,
                                        Object initFocus)
    {
        // initFocus must be null, a Component or a Class; otherwise IllegalArgumentException is
        // thrown before anything is shown.
        return showDialogTimeout(
            DFT_TIMEOUT, parent, message, title, messType, true, optionSet,
            icon, options, initValue, initFocus);
    }

    /**
     * Shows a standard message dialog with a password field for secret data
     * such as user passwords (returns the typed characters).
     *
     * @param parent the parent component, or <code>null</code> if the dialog
     *               is to be centred in the screen,
     * @param prompt the prompt to show in the password dialog,
     * @param title  the <code>String</code> to display in the dialog's title
     *               bar).
     * @return the password typed by the user, or <code>null</code> if the
     *         dialog was not confirmed with OK.
     */
    public static char[] showPasswordDialog (Component parent, String prompt,
                                             String title)
    {
        return showPasswordDialog(parent, prompt, title, null);
    }

    /**
     * Shows a standard message dialog with a password field for secret data
     * such as user passwords (returns the typed characters).
     *
     * @param parent the parent component, or <code>null</code> if the dialog
     *               is to be centred in the screen,
     * @param prompt the prompt to show in the password dialog,
     * @param title  the <code>String</code> to display in the dialog's title
     *               bar.
     * @param extras extra objects to display in the dialog to provide
     *               contextual information.
     * @return the password typed by the user, or <code>null</code> if the
     *         dialog was not confirmed with OK.
     */
    public static char[] showPasswordDialog (Component parent, String prompt,
                                             String title, Object[] extras)
    {
        CPasswordField pw = new CPasswordField(20);
        // Enter is unbound from the field's own keymap, so the field does not act on it.
        pw.getKeymap().removeKeyStrokeBinding(
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));

        // The prompt and field come first, then the extras: three extras give five entries, and
        // null extras add none.
        int count = 2 + (extras != null ? extras.length : 0);

        Object[] message = new Object[count];
        message[0] = prompt;
        message[1] = pw;
        if (extras != null)
            for (int ix = 0; ix < extras.length; ix++)
                message[2 + ix] = extras[ix];

        // The field is both the initial value and the initial focus, so it takes focus when the
        // dialog is activated.
        int which = showDialogTimeout(
            DFT_TIMEOUT, parent, message, title, JOptionPane.QUESTION_MESSAGE,
            true, JOptionPane.OK_CANCEL_OPTION, null, null, pw, pw);
        // Cancel or close give null; the field is read only after OK.
        if (which != JOptionPane.OK_OPTION)
            return null;

        return pw.getPassword();
    }

    /**
     * Shows a standard message dialog with a password and confirmation fields
     * for secret data such as user passwords (returns the typed characters).
     *
     * @param parent  the parent component, or <code>null</code> if the dialog
     *                is to be centred in the screen,
     * @param prompt1 the prompt to show near the first password field,
     * @param prompt2 the prompt to show near the confirm password field,
     * @param title   the <code>String</code> to display in the dialog's title
     *                bar.
     * @return the password typed by the user, or <code>null</code> if the
     *         dialog was not confirmed with OK.
     */
    public static char[] showNewPasswordDialog (Component parent,
                                                String prompt1, String prompt2,
                                                String title)
    {
        // Blank passwords are allowed by default.
        return showNewPasswordDialog(parent, prompt1, prompt2, title, null, true);
    }

    /**
     * Shows a standard message dialog with a password and confirmation fields
     * for secret data such as user passwords (returns the typed characters).
     *
     * @param parent  the parent component, or <code>null</code> if the dialog
     *                is to be centred in the screen,
     * @param prompt1 the prompt to show near the first password field,
     * @param prompt2 the prompt to show near the confirm password field,
     * @param title   the <code>String</code> to display in the dialog's title
     *                bar.
     * @param extras  extra objects to display in the dialog to provide
     *                contextual information.
     * @return the password typed by the user, or <code>null</code> if the
     *         dialog was not confirmed with OK.
     */
    public static char[] showNewPasswordDialog (Component parent,
                                                String prompt1, String prompt2,
                                                String title, Object[] extras)
    {
        return showNewPasswordDialog(parent, prompt1, prompt2, title, extras, true);
    }

    /**
     * Shows a standard message dialog with a password and confirmation fields
     * for secret data such as user passwords (returns the typed characters).
     * The dialog is shown again while the two passwords don't match.
     *
     * @param parent     the parent component, or <code>null</code> if the dialog
     *                   is to be centred in the screen,
     * @param prompt1    the prompt to show near the first password field,
     * @param prompt2    the prompt to show near the confirm password field,
     * @param title      the <code>String</code> to display in the dialog's title
     *                   bar.
     * @param extras     extra objects to display in the dialog to provide
     *                   contextual information.
     * @param allowBlank a flag indicating whether blank passwords are allowed.
     * @return the password typed by the user, or <code>null</code> if the
     *         dialog was not confirmed with OK.
     */
    public static char[] showNewPasswordDialog (final Component parent,
                                                String prompt1, String prompt2,
                                                final String title,
                                                Object[] extras,
                                                final boolean allowBlank)
    {
        final CPasswordField pw1 = new CPasswordField(20);
        // Enter is unbound from the field's own keymap, so the field does not act on it.
        pw1.getKeymap().removeKeyStrokeBinding(
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));

        final CPasswordField pw2 = new CPasswordField(20);
        pw2.getKeymap().removeKeyStrokeBinding(
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));

        JPanel content = new JPanel(new GridBagLayout());
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        GridBagConstraints gbc = new GridBagConstraints();
        // Each component gets its own full-width row, stretched horizontally and anchored left.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 1;

        content.add(new JLabel(prompt1), gbc);

        // Constraints are copied on add, so changing the shared insets affects only later
        // components: 3 px above each field, 6 px above the second prompt and each extra.
        gbc.insets.top = 3;
        content.add(pw1, gbc);

        gbc.insets.top = 6;
        content.add(new JLabel(prompt2), gbc);

        gbc.insets.top = 3;
        content.add(pw2, gbc);

        gbc.insets.top = 6;
        if (extras != null)
            for (int ix = 0; ix < extras.length; ix++) {
                // Null extras are skipped. Components are added as they are, icons are wrapped in
                // labels, and other objects become labels of their toString() text.
                if (extras[ix] != null) {
                    Component c = null;
                    if (extras[ix] instanceof Component)
                        c = (Component) extras[ix];
                    else if (extras[ix] instanceof Icon)
                        c = new JLabel((Icon) extras[ix]);
                    else
                        c = new JLabel(extras[ix].toString());

                    content.add(c, gbc);
                }
            }

        // Resolved once here because the verifier's error dialogs need the same parent.
        final Component parentComponent = findShowingAncestor(parent);
        // Built with isInput false and pw1 as initial focus, so the OK or Cancel choice comes back
        // as an Integer.
        QueuedRequest req = makeRequest(
            DFT_TIMEOUT, parentComponent, content, title,
            JOptionPane.QUESTION_MESSAGE, true, JOptionPane.OK_CANCEL_OPTION,
            null, null, null, false, pw1);
        req.setVerifier(
            new ModalDialog.Verifier()
            {
                public boolean verify (Object selection, Object context)
                {
                    // A null selection, or anything other than OK, is accepted, so cancelling or
                    // closing ends the dialog loop.
                    if (selection == null)
                        return true;

                    // With no explicit options the selection is the pane's Integer value.
                    int which = ((Number) selection).intValue();
                    if (which != JOptionPane.OK_OPTION)
                        return true;
    
                    char[] pass1 = pw1.getPassword();
                    char[] pass2 = pw2.getPassword();

                    boolean match = true;
                    boolean blank = true;

                    // An empty password, or one made only of spaces, counts as blank.
                    for (int ix = 0; ix < pass1.length; ix++) {
                        if (pass1[ix] != ' ') {
                            blank = false;
                            break;
                        }
                    }

                    // Different lengths count as a mismatch without comparing characters.
                    if (pass1.length == pass2.length)
                        for (int ix = 0; ix < pass1.length; ix++) {
                            if (pass1[ix] != pass2[ix]) {
                                match = false;
                                break;
                            }
                        }
                    else
                        match = false;

                    // Wipe the password copies.
                    for (int ix = 0; ix < pass1.length; ix++)
                        pass1[ix] = '\0';

                    for (int ix = 0; ix < pass2.length; ix++)
                        pass2[ix] = '\0';

                    // A mismatch is reported before the blank check. Returning false shows the
                    // same dialog again, with the fields as typed.
                    if (!match) {
                        try {
                            // When the delay flag is set, pause before and after the nested error
                            // dialog, as around other dialogs.
                            if (PHANTOM_DIALOG_BUG)
                                Thread.sleep(PHANTOM_DIALOG_DELAY);
                        } catch (InterruptedException iex) {
                            // ignore //
                        }

                        JOptionPane.showMessageDialog(
                            parentComponent,
                            i18n.getString("ModalDialog.passwordMismatch"),
                            title, JOptionPane.ERROR_MESSAGE);

                        try {
                            if (PHANTOM_DIALOG_BUG)
                                Thread.sleep(PHANTOM_DIALOG_DELAY);
                        } catch (InterruptedException iex) {
                            // ignore //
                        }

                        return false;
                    }

                    // Blank passwords are rejected only when allowBlank is false.
                    if (blank && !allowBlank) {
                        try {
                            if (PHANTOM_DIALOG_BUG)
                                Thread.sleep(PHANTOM_DIALOG_DELAY);
                        } catch (InterruptedException iex) {
                            // ignore //
                        }

                        JOptionPane.showMessageDialog(
                            parentComponent,
                            i18n.getString("ModalDialog.passwordBlank"), title,
                            JOptionPane.ERROR_MESSAGE);

                        try {
                            if (PHANTOM_DIALOG_BUG)
                                Thread.sleep(PHANTOM_DIALOG_DELAY);
                        } catch (InterruptedException iex) {
                            // ignore //
                        }

                        return false;
                    }

                    return true;
                }
            }, null);
        // Waits for a result the verifier accepted. Called on the event dispatch thread, the
        // dialog runs inline.
        int which = req.queueRequestIntResult();
        // Only OK returns the password; cancel or close give null.
        if (which != JOptionPane.OK_OPTION)
            return null;

        return pw1.getPassword();
    }

    /**
     * Shows a standard message dialog of a specific {@link JOptionPane} with
     * a default timeout.
     *
     * @param parent the parent component, or <code>null</code> if the dialog
     *               is to be centred in the screen,
     * @param optPane the pre-configured {@link JOptionPane} object to
     *               display,
     * @param title  the <code>String</code> to display in the dialog's title
     *               bar.
     */
    public static void showCustomDialog (Component parent, JOptionPane optPane,
                                         String title)
    {
        showCustomDialogTimeout(DFT_TIMEOUT, parent, optPane, title, null);
    }

    /**
     * Shows a standard message dialog of a specific {@link JOptionPane} with
     * a default timeout.
     *
     * @param parent the parent component, or <code>null</code> if the dialog
     *               is to be centred in the screen,
     * @param optPane the pre-configured {@link JOptionPane} object to
     *               display,
     * @param title  the <code>String</code> to display in the dialog's title
     *               bar.
     */
    public static void showCustomDialog (Component parent, JOptionPane optPane,
                                         String title, Object initFocus)
    {
        showCustomDialogTimeout(
            DFT_TIMEOUT, parent, optPane, title, initFocus);
    }

    /**
     * Shows a standard message dialog of a specific {@link JOptionPane} with
     * a specific timeout.
     *
     * @param timeout the timeout in seconds (use {@link #NEVER_TIMEOUT} for
     *               no timeout),
     * @param parent the parent component, or <code>null</code> if the dialog
     *               is to be centred in the screen,
     * @param optPane the pre-configured {@link JOptionPane} object to
     *               display,
     * @param title  the <code>String</code> to display in the dialog's title
     *               bar.
     */
    public static void showCustomDialogTimeout (int timeout, Component parent,
                                                JOptionPane optPane,
                                                String title)
    {
        showCustomDialogTimeout(timeout, parent, optPane, title, null);
    }

    /**
     * Shows a standard message dialog of a specific {@link JOptionPane} with
     * a specific timeout.
     *
     * @param timeout the timeout in seconds (use {@link #NEVER_TIMEOUT} for
     *               no timeout),
     * @param parent the parent component, or <code>null</code> if the dialog
     *               is to be centred in the screen,
     * @param optPane the pre-configured {@link JOptionPane} object to
     *               display,
     * @param title  the <code>String</code> to display in the dialog's title
     *               bar.
     */
    public static void showCustomDialogTimeout (int timeout, Component parent,
                                                JOptionPane optPane,
                                                String title,
                                                Object initFocus)
    {
        // The caller waits until the dialog is dismissed. The result stays in the pane and is not
        // returned here.
        QueuedRequest req =
            makeRequest(timeout, parent, title, optPane, initFocus);
        req.queueRequest();
    }

    /**
     * <i>Implementation method:</i> shows a standard confirmation dialog
     * box using a specific timeout.
     *
     * @param to         the timeout in seconds (use {@link #NEVER_TIMEOUT} for
     *                   no timeout),
     * @param parent     the parent component, or <code>null</code> if the dialog
     *                   is to be centred in the screen,
     * @param message    the object to display,
     * @param title      the title displayed on the dialog title bar,
     * @param messType   the type of message to displayed, usually used to select the
     *                   icon icon (use {@link #PLAIN_MESSAGE} for no
     *                   icon),
     * @param useOptType if <code>false</code>, the option type argument is
     *                   ignored,
     * @param optType    the type of option set to display,
     * @param icon       the icon to display in the dialog,
     * @param options    an array of objects indicating the possible choices
     *                   the user can make; if the objects are components, they
     *                   are rendered properly; non-<code>String</code> objects
     *                   are rendered using their <code>toString</code>
     *                   methods; if this parameter is <code>null</code>,
     *                   the options are determined by the L&F,
     * @param initValue  the initial value selected.
     * @param initFocus (optional) the component that is to initially get focus
     *                   when the dailog is shown. This can be either a
     *                   specific component or its class. In the latter case,
     *                   the first component found of the class is selected and
     *                   focused.
     * @return the option number selected or <code>CLOSED_OPTION</code>.
     */
    private static int showDialogTimeout (
        int to, Component parent, Object message, String title,
        int messType, boolean useOptType, int optType, Icon icon,
        Object[] options, Object initValue, Object initFocus)
    {
        QueuedRequest req = makeRequest(
            to, parent, message, title, messType, useOptType, optType, icon,
            options, initValue, false, initFocus);
        // Blocks until the dialog is dismissed, then returns CLOSED_OPTION when nothing was
        // chosen.
        return req.queueRequestIntResult();
    }

    /**
     * <i>Implementation method:</i> shows a standard confirmation dialog
     * box using a specific timeout.
     * <p/>
     * NOTE: As opposed to all other "show" methods, this method offers NO
     * WAY FOR THE USER TO GET THE DIALOG RESULT and does not wait for the
     * dialog to complete.
     *
     * @param to         the timeout in seconds (use {@link #NEVER_TIMEOUT} for
     *                   no timeout),
     * @param parent     the parent component, or <code>null</code> if the dialog
     *                   is to be centred in the screen,
     * @param message    the object to display,
     * @param title      the title displayed on the dialog title bar,
     * @param messType   the type of message to displayed, usually used to select the
     *                   icon icon (use {@link #PLAIN_MESSAGE} for no
     *                   icon),
     * @param useOptType if <code>false</code>, the option type argument is
     *                   ignored,
     * @param optType    the type of option set to display,
     * @param icon       the icon to display in the dialog,
     * @param options    an array of objects indicating the possible choices
     *                   the user can make; if the objects are components, they
     *                   are rendered properly; non-<code>String</code> objects
     *                   are rendered using their <code>toString</code>
     *                   methods; if this parameter is <code>null</code>,
     *                   the options are determined by the L&F,
     * @param initValue  the initial value selected.
     * @param initFocus (optional) the component that is to initially get focus
     *                   when the dailog is shown. This can be either a
     *                   specific component or its class. In the latter case,
     *                   the first component found of the class is selected and
     *                   focused.
     */
    private static void showDialogAsync (int to, Component parent,
                                         Object message, String title,
                                         int messType, boolean useOptType,
                                         int optType, Icon icon,
                                         Object[] options, Object initValue,
                                         Object initFocus)
    {
        QueuedRequest req = makeRequest(
            to, parent, message, title, messType, useOptType, optType, icon,
            options, initValue, false, initFocus);
        // Never waits, even on the event dispatch thread. The dialog is queued behind pending
        // requests, and its result is dropped.
        req.queueRequest(false);
    }

    /**
     * <i>Implementation method:</i> shows a standard input dialog
     * box using a specific timeout.
     *
     * @param to         the timeout in seconds (use {@link #NEVER_TIMEOUT} for
     *                   no timeout),
     * @param parent     the parent component, or <code>null</code> if the dialog
     *                   is to be centred in the screen,
     * @param message    the object to display,
     * @param title      the title displayed on the dialog title bar,
     * @param messType   the type of message to displayed, usually used to select the
     *                   icon icon (use {@link #PLAIN_MESSAGE} for no
     *                   icon),
     * @param useOptType if <code>false</code>, the option type argument is
     *                   ignored,
     * @param optType    the type of option set to display,
     * @param icon       the icon to display in the dialog,
     * @param options    an array of objects indicating the possible choices
     *                   the user can make; if the objects are components, they
     *                   are rendered properly; non-<code>String</code> objects
     *                   are rendered using their <code>toString</code>
     *                   methods; if this parameter is <code>null</code>,
     *                   the options are determined by the L&F,
     * @param initValue  the initial value selected.
     * @param initFocus (optional) the component that is to initially get focus
     *                   when the dailog is shown. This can be either a
     *                   specific component or its class. In the latter case,
     *                   the first component found of the class is selected and
     *                   focused.
     * @return the input value typed by the user, or <code>null</code> or
     *         <code>UNINITIALIZED_VALUE</code> if there is none.
     */
    private static Object showInputDialogTimeout (
        int to, Component parent, Object message, String title,
        int messType, boolean useOptType, int optType, Icon icon,
        Object[] options, Object initValue, Object initFocus)
    {
        QueuedRequest req = makeRequest(
            to, parent, message, title, messType, useOptType, optType, icon,
            options, initValue, true, initFocus);
        // Returns the raw value: a typed string, null, or UNINITIALIZED_VALUE.
        return req.queueRequest();
    }

    /**
     * <i>Implementation method:</i> creates a standard dialog request using a
     * specific timeout.
     *
     * @param to         the timeout in seconds (use {@link #NEVER_TIMEOUT} for
     *                   no timeout),
     * @param parent     the parent component, or <code>null</code> if the dialog
     *                   is to be centred in the screen,
     * @param message    the object to display,
     * @param title      the title displayed on the dialog title bar,
     * @param messType   the type of message to displayed, usually used to select the
     *                   icon icon (use {@link #PLAIN_MESSAGE} for no
     *                   icon),
     * @param useOptType if <code>false</code>, the option type argument is
     *                   ignored,
     * @param optType    the type of option set to display,
     * @param icon       the icon to display in the dialog,
     * @param options    an array of objects indicating the possible choices
     *                   the user can make; if the objects are components, they
     *                   are rendered properly; non-<code>String</code> objects
     *                   are rendered using their <code>toString</code>
     *                   methods; if this parameter is <code>null</code>,
     *                   the options are determined by the L&F,
     * @param initValue  the initial value selected.
     * @param isInput    if <code>true</code>, an input request is created,
     *                   otherwise an output request is created,
     * @param initFocus (optional) the component that is to initially get focus
     *                   when the dailog is shown. This can be either a
     *                   specific component or its class. In the latter case,
     *                   the first component found of the class is selected and
     *                   focused.
     * @return the {@link Runnable} request object, which can be queued using
     *         the <code>queueRequest</code> method.
     */
    private static QueuedRequest makeRequest (
        int to, Component parent, Object message, String title, int messType,
        boolean useOptType, int optType, Icon icon, Object[] options,
        Object initValue, boolean isInput, Object initFocus)
    {
        // The pane starts with the given message type. Its option type stays at the constructor's
        // default unless useOptType is set.
        JOptionPane opt = new JOptionPane(message, messType);
        // An input pane reports the typed value through getInputValue, any other pane through
        // getValue. ModalDialog$2 chooses between them by this flag.
        opt.setWantsInput(isInput);

        if (useOptType)
            opt.setOptionType(optType);

        // A null icon keeps the icon chosen by the message type.
        if (icon != null)
            opt.setIcon(icon);

        if (options != null)
            opt.setOptions(options);

        // For an input pane this pre-fills the text field.
        if (initValue != null)
            opt.setInitialSelectionValue(initValue);

        QueuedRequest req = makeRequest(to, parent, title, opt, initFocus);
        // The request keeps the same array, so the selected object can be mapped back to its index
        // by identity.
        if (options != null)
            req.setOptions(options);

        return req;
    }

    /**
     * <i>Implementation method:</i> creates a standard dialog request using a
     * specific timeout.
     *
     * @param timeout    the timeout in seconds (use {@link #NEVER_TIMEOUT} for
     *                   no timeout),
     * @param parent     the parent component, or <code>null</code> if the dialog
     *                   is to be centred in the screen,
     * @param title      the title displayed on the dialog title bar,
     * @param initFocus (optional) the component that is to initially get focus
     *                   when the dailog is shown. This can be either a
     *                   specific component or its class. In the latter case,
     *                   the first component found of the class is selected and
     *                   focused.
     * @return the {@link Runnable} request object, which can be queued using
     *         the <code>queueRequest</code> method.
     */
    private static QueuedRequest makeRequest (int timeout, Component parent,
                                              String title,
                                              JOptionPane opt,
                                              Object initFocus)
    {
        // Checked on the caller's thread before queuing. Initial focus must be null, a Component
        // or a Class; anything else throws IllegalArgumentException.
        if (
            !(initFocus instanceof Component)
            && !(initFocus instanceof Class)
            && initFocus != null)
            throw new IllegalArgumentException("Invalid initial focus: " + initFocus);

        // The dialog is parented to the nearest showing ancestor. A null here leaves it without an
        // owner component, and it is centred on the screen.
        Component parentComponent = findShowingAncestor(parent);

        // Built with doOnSwing false, so the processor shows the dialog from its own thread rather
        // than the event dispatch thread.
        QueuedRequest req = new ModalDialog$2(
            false, initFocus, opt, parentComponent, title, timeout);

        return req;
    }

    /**
     * <i>Implementation method:</i> computes the priority of components when
     * selected for input focus.
     *
     * @param c the component to be checked.
     * @return an int priority number (<code>&lt; 0 is</code> not focusable,
     *         <code>0</code> is maybe focusable, <code>&gt; 0</code> is
     *         definitely focusable.
     */
    static int getInputPriority (Component c)
    {
        // Invisible ranks below disabled, so -2 is the floor. The full order is: editable text 10,
        // editable combo 8, other combo 7, slider 6, list or tree 5, toggle 4, other button 3,
        // read-only text 2, label 1, anything else 0.
        if (!c.isVisible())
            return -2;

        if (!c.isEnabled())
            return -1;

        if (c instanceof JLabel)
            return 1;

        // JToggleButton is checked before AbstractButton because it is a subclass of it. Swapping
        // the checks would rank toggles as 3.
        if (c instanceof JToggleButton)
            return 4;

        if (c instanceof AbstractButton)
            return 3;

        if (c instanceof JList) {
            return 5;
        }

        if (c instanceof JTree) {
            return 5;
        }

        if (c instanceof JSlider)
            return 6;

        if (c instanceof JComboBox) {
            JComboBox cbox = (JComboBox) c;
            if (cbox.isEditable())
                return 8;

            return 7;
        }

        // Read-only text scores 2, below buttons, so a non-editable text message does not take
        // focus from the buttons.
        if (c instanceof JTextComponent) {
            JTextComponent text = (JTextComponent) c;
            if (text.isEditable())
                return 10;

            return 2;
        }

        return 0;
    }

    /**
     * Queues an callback action (<code>Runnable</code>) to be executed on the
     * {@link ModalDialog} processor thread. If called from the Swing thread
     * with <code>waitFlag</code> set, the action is run directly.
     *
     * @param action   the action to be queued,
     * @param waitFlag if <code>true</code>, this method will wait until the
     *                 action has run to completion; if <code>false</code>, the
     *                 method will return immediately.
     */
    public static void queueAction (final Runnable action, boolean waitFlag)
    {
        // With doOnSwing false the action runs on the processor thread, after any earlier
        // requests, not on the event dispatch thread.
        QueuedRequest req = new QueuedRequest(false)
        {
            public void run ()
            {
                action.run();
            }
        };

        // From the event dispatch thread with waitFlag set, it runs inline on that thread instead.
        req.queueRequest(waitFlag);
    }

    /**
     * Positions a Window over an owner component on the screen.
     *
     * @param w       the dialog or window to place.
     * @param ownComp the component to centre the window over.
     */
    public static void positionWindow (Window w, Component ownComp)
    {
        // A null window is ignored.
        if (w == null)
            return;

        Rectangle centreOn = new Rectangle();
        Rectangle bounds = w.getBounds();
        Rectangle screen = Compatibility.getDesktopBounds();

        boolean found = false;
        // Centre over the nearest showing ancestor that lies on the desktop. If there is none,
        // centre over the whole screen from 0,0.
        Component c = findShowingAncestor(ownComp, screen);
        if (c == null) {
            centreOn.setLocation(0, 0);
            centreOn.setSize(Toolkit.getDefaultToolkit().getScreenSize());
        } else {
            // getBounds() supplies the size but a parent-relative location, so the location is
            // replaced by the screen position.
            centreOn.setBounds(c.getBounds());
            centreOn.setLocation(c.getLocationOnScreen());
        }

        // Integer centring: an owner at x=100 with width 800 and a 300-wide window gives x = 100 +
        // 250 = 350.
        int x = centreOn.x + (centreOn.width - bounds.width) / 2;
        int y = centreOn.y + (centreOn.height - bounds.height) / 2;

        // The right edge is clamped before the left, so a window wider than the desktop ends up at
        // the desktop's left edge.
        if (x + bounds.width > screen.x + screen.width)
            x = screen.x + screen.width - bounds.width;

        if (x < screen.x)
            x = screen.x;

        if (y + bounds.height > screen.y + screen.height)
            y = screen.y + screen.height - bounds.height;

        if (y < screen.y)
            y = screen.y;

        // Example: a 1024x768 desktop at 0,0 and a 1200x500 window. x is clamped to -176 and then
        // to 0, and the width is cut to 1024 below.
        bounds.setLocation(x, y);

        // The size is shrunk only after positioning, so a window larger than the desktop fits
        // inside it.
        if (bounds.x + bounds.width > screen.x + screen.width)
            bounds.width = screen.x + screen.width - bounds.x;

        if (bounds.y + bounds.height > screen.y + screen.height)
            bounds.height = screen.y + screen.height - bounds.y;

        w.setBounds(bounds);
    }

    /**
     * Searches for the nearest ancestor that is in the showing state. Showing
     * state means that the component and its containing window are showing,
     * the window is not iconified and the component lies on the desktop.
     *
     * @param cmp the component to be searched.
     */
    public static Component findShowingAncestor (Component cmp)
    {
        return findShowingAncestor(cmp, Compatibility.getDesktopBounds());
    }

    /**
     * Searches for the nearest ancestor that is in the showing state. Showing
     * state means that the component and its containing window are showing,
     * the window is not iconified and the component intersects
     * <code>desktopBounds</code>.
     *
     * @param cmp the component to be searched.
     */
    private static Component findShowingAncestor (Component cmp,
                                                  Rectangle desktopBounds)
    {
        // Walks from cmp up through its parents. A null cmp, or no showing ancestor, gives null.
        for (Component c = cmp; c != null; c = c.getParent())
            if (checkShowing(c, desktopBounds))
                return c;

        return null;
    }

    /**
     * Determines if a component is showing.
     *
     * @param c the component to be checked.
     * @return <code>true</code> if the component and its containing window
     *         are showing, the window is not iconified and the component
     *         intersects <code>desktopBounds</code>, <code>false</code>
     *         otherwise.
     */
    private static boolean checkShowing (Component c, Rectangle desktopBounds)
    {
        if (c == null)
            return false;

        if (!c.isShowing())
            return false;

        Window w;
        // A window is its own window; any other component uses the window enclosing it.
        if (c instanceof Window)
            w = (Window) c;
        else
            w = SwingUtilities.windowForComponent(c);

        if (w == null)
            return false;

        if (!w.isShowing())
            return false;

        // A component in an iconified frame is not treated as showing.
        if (w instanceof Frame && Compatibility.getFrameState((Frame) w) == Frame.ICONIFIED)
            return false;

        Point pos = null;
        // getLocationOnScreen can fail while a component changes state, and any failure counts as
        // not showing.
        try {
            pos = c.getLocationOnScreen();
        } catch (Throwable t) {
            pos = null;
        }

        if (pos == null)
            return false;

        // The component's rectangle is moved to screen coordinates. A partial overlap with the
        // desktop is enough.
        Rectangle bounds = c.getBounds();
        bounds.setLocation(pos);

        if (!bounds.intersects(desktopBounds))
            return false;

        return true;
    }

    /**
     * Interface for implementing output verification.
     */
    interface Verifier
    {
        /**
         * Verifies a selection. If <code>false</code> is returned, the dialog
         * will be presented again.
         *
         * @param selection the interactive selection of the user.
         * @param context   any arbitrary context object set together with the
         *                  selection.
         * @return <code>true</code> if the output is verified, otherwise
         *         <code>false</code>.
         */
        boolean verify (Object selection, Object context);
    }

    /**
     * Queued request to execute a basic {@link ModalDialog}.
     */
    static abstract class QueuedRequest
        implements Runnable
    {
        /** The done flag of the request. */
        private volatile boolean done = false;

        /** The explicit options of the dialog, if any. */
        private Object[] optionSet = null;

        /** The resulting object value of the request. */
        protected volatile Object result = null;

        /** Flag for execution on Swing thread. */
        private final boolean doOnSwing;

        /** The original requesting thread. */
        private final Thread requestor = Thread.currentThread();

        /** Creation stack trace. */
        private final String trace =
            Debug.getStackTrace(new RuntimeException());

        /** An optional verifier for the request result. */
        protected Verifier verifier = null;

        /** A verifier context object. */
        protected Object verifierContext = null;

        /** The reveal lock ID. */
        protected int revealLockID = 0;

        /**
         * Creates a queued request for execution on the Swing thread.
         */
        public QueuedRequest ()
        {
            // The no-argument form runs the request on the event dispatch thread via the
            // processor.
            this.doOnSwing = true;
        }

        /**
         * Creates a new queued request with the specified destination flag.
         *
         * @param doOnSwing if <code>true</code> this request will be run on a
         *                  swing thread, otherwise it will be run on a
         *                  worker thread.
         */
        public QueuedRequest (boolean doOnSwing)
        {
            this.doOnSwing = doOnSwing;
        }

        /**
         * Sets the special list of options.
         *
         * @param options the special list of options to display.
         */
        public void setOptions (Object[] options)
        {
            // This must be the same array given to the pane, since results are matched against it
            // by identity.
            this.optionSet = options;
        }

        /**
         * Sets the verifier for the request result.
         *
         * @param verifier an optional verifier for the request result.
         * @param context  a verifier context object (may be <code>null</code>.
         */
        public void setVerifier (Verifier verifier, Object context)
        {
            // A verifier that returns false makes the same dialog show again. The context is
            // passed back to it unchanged.
            this.verifier = verifier;
            this.verifierContext = context;
        }

        /**
         * Returns <code>true</code> if this request is to be run on the swing
         * thread.
         *
         * @return <code>true</code> if this request is to be run on the swing
         *         thread.
         */
        public boolean isSwinger ()
        {
            return doOnSwing;
        }

        /**
         * Returns the result of this request upon completion.
         *
         * @return the result of this request upon completion.
         */
        public Object getResult ()
        {
            return result;
        }

        /**
         * Returns the original requestor thread.
         *
         * @return the original requestor thread.
         */
        public Thread getRequestor ()
        {
            // This is the thread that constructed the request, which need not be the one that
            // queues it.
            return requestor;
        }

        /**
         * Marks this request as done.
         */
        public void markDone ()
        {
            done = true;
        }

        /**
         * Returns <code>true</code> if this request is marked as done.
         *
         * @return <code>true</code> if this request is marked as done.
         */
        public boolean isDone ()
        {
            return done;
        }

        /**
         * As a {@link Runnable}, this method must be implemented to specify
         * work of this task.
         */
        public abstract void run ();

        /**
         * Includes the creating thread and the creation stack trace, so logged failures point back
         * to where the request was made.
         */
        public String toString ()
        {
            return "ModalDialog.QueuedRequest on behalf of " +
                   requestor + ":\n" + trace;
        }

        /**
         * Adds this request to the queue of the processor thread and waits
         * until the processor executes it. If this method is called while
         * on the Swing thread, the request is run directly instead.
         *
         * @return the result of the request.
         */
        public Object queueRequest ()
        {
            return queueRequest(true);
        }

        /**
         * Adds this request to the queue of the processor thread and optionally
         * waits until the processor executes it. If this method is called while
         * on the Swing thread with <code>waitFlag</code> set, the request is
         * run directly instead.
         *
         * @param waitFlag if <code>true</code>, this thread waits for the
         *                 queued request to complete, otherwise it returns
         *                 immediately.
         * @return the result of the request (if waiting) or
         *         <code>null</code>, if not waiting.
         */
        public Object queueRequest (boolean waitFlag)
        {
            // Run inline when the caller would wait on the event dispatch thread. Waiting there
            // would stall the thread a queued request depends on: a Swing-thread request is run
            // through it, and a dialog shown from the processor still needs it for painting and
            // input.
            if (waitFlag && SwingUtilities.isEventDispatchThread()) {
                if (GUIDebug.DIALOG_THREAD.show()) {
                    Debug.message(
                        this, "queueRequest",
                        "WARNING: queued from Swing thread w/wait");
                    Thread.dumpStack();
                }

                // Exceptions from the inline run are logged and not rethrown. The caller gets
                // whatever result was set before the failure, possibly null.
                try {
                    try {
                        if (PHANTOM_DIALOG_BUG)
                            Thread.sleep(PHANTOM_DIALOG_DELAY);
                    } catch (InterruptedException iex) {
                        // ignore //
                    }
    
                    run();

                    try {
                        if (PHANTOM_DIALOG_BUG)
                            Thread.sleep(PHANTOM_DIALOG_DELAY);
                    } catch (InterruptedException iex) {
                        // ignore //
                    }
                } catch (Throwable t) {
                    Debug.exception(this, "queueRequest", t, true, toString());
                } finally {
                    // Marked done on every path, matching the state a queued request ends in.
                    markDone();
                }

                return result;
            }

            Debug.lockEnter(this, "queueRequest", "New Request", this);

            try {
                // The request's monitor is held from the enqueue until wait() releases it. The
                // processor also locks the request before running it, so it cannot finish and
                // notify before this thread is waiting, and no completion signal is lost.
                synchronized (this) {
                    queue.addLast(this);

                    // Without waitFlag the monitor is released right after enqueueing, and the
                    // method returns null.
                    while (waitFlag && !isDone())
                        try {
                            // The bounded wait rechecks the done flag every 1.5 s even if a notify
                            // is missed. Interrupts are swallowed, so the caller keeps waiting
                            // until the request completes.
                            wait(1500L);
                        } catch (InterruptedException iex) {
                            // ignore //
                        }
                }
            } finally {
                Debug.lockLeave(this, "queueRequest", "New Request", this);
            }

            // The result is read only after done was seen. Both fields are volatile because
            // another thread writes them.
            return (waitFlag ? result : null);
        }

        /**
         * Adds this request to the queue of the processor thread and waits
         * until the processor executes it. If this method is called while
         * on the Swing thread, the request is run directly instead. This
         * version of the method assumes that this is an integer-result
         * request.
         *
         * @return the result of the request as an integer.
         */
        public int queueRequestIntResult ()
        {
            queueRequest();

            // No result, or a pane value never set by a button, maps to CLOSED_OPTION.
            if (result == null || result == UNINITIALIZED_VALUE)
                return CLOSED_OPTION;

            // With explicit options the result is the chosen option object, matched by identity
            // rather than equals(). For options {"Save", "Discard"}, picking "Discard" returns 1.
            // An object not in the array gives CLOSED_OPTION.
            if (optionSet != null) {
                for (int ix = 0; ix < optionSet.length; ix++)
                    if (result == optionSet[ix])
                        return ix;

                return CLOSED_OPTION;
            }

            // Without explicit options JOptionPane reports the pressed button as an Integer.
            if (result instanceof Number)
                return ((Number) result).intValue();

            // As a last resort, a result whose text is a number is parsed: " 2 " gives 2. Anything
            // else is logged and treated as closed.
            try {
                int val = Integer.parseInt(result.toString().trim());
                return val;
            } catch (Throwable t) {
                Debug.message(
                    this, "queueRequestIntResult",
                    "Invalid selection type: " + result.getClass() +
                    " (" + result + ")");
            }

            return CLOSED_OPTION;
        }
    }

    /**
     * A linked list of entries with synchronized access methods.
     */
    private static class RequestList
        extends LinkedList
    {
        /**
         * Adds a request to the end of this list.
         *
         * @param req the request to add.
         */
        public void addLast (QueuedRequest req)
        {
            Debug.lockEnter(this, "addLast", "Request Queue", this);

            try {
                synchronized (this) {
                    super.addLast(req);

                    // The single consumer waits only while the list is empty, so a notify is
                    // needed only when the size goes from zero to one. Its bounded wait covers
                    // anything else.
                    if (size() == 1)
                        notify();
                }
            } finally {
                Debug.lockLeave(this, "addLast", "Request Queue", this);
            }
        }

        /**
         * Returns the first entry in the list. If the list is empty, method
         * waits indefinitely for the next entry to be added.
         *
         * @return the first entry of the queue (now removed).
         */
        public QueuedRequest getNextEntry ()
        {
            QueuedRequest result = null;
            Debug.lockEnter(this, "getFirst", "Request Queue", this);

            try {
                synchronized (this) {
                    // Waits in 440 ms slices and ignores interrupts, so this returns only once an
                    // entry is present.
                    while (isEmpty())
                        try {
                            wait(440L);
                        } catch (InterruptedException iex) {
                            // ignore //
                        }

                    // FIFO order: the oldest request is taken and removed under the same lock as
                    // the emptiness check.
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
     * Processor thread for {@link ModalDialog}.
     */
    private static class ProcessorThread
        extends WorkerThread
    {
        /**
         * Creates an instance of the processor thread.
         */
        public ProcessorThread ()
        {
            // Runs one step above normal priority. It is a daemon, so a pending or blocked dialog
            // does not keep the JVM alive. The thread starts as soon as the class initialises this
            // static field.
            super("ModalDialog Request Processor", Thread.NORM_PRIORITY + 1);
            setDaemon(true);
            start();
        }

        /**
         * Processes a queued {@link QueuedRequest}.
         */
        public void run ()
        {
            // Requests are handled strictly one at a time in queue order, so dialogs queued here
            // never overlap.
            for (;;) {
                // An interrupt set between requests stops the processor.
                if (isInterrupted())
                    return;

                QueuedRequest req = null;
                try {
                    req = queue.getNextEntry();
                    if (req == null)
                        continue;

                    Debug.lockEnter(this, "run", "Current Request", req);

                    try {
                        // Holding the request's monitor while it runs pairs with the requester's
                        // wait. Done is only set, and notify only sent, under this lock.
                        synchronized (req) {
                            try {
                                // Swing-thread requests are handed to the event dispatch thread
                                // and awaited. All others run on this thread, including every
                                // dialog request built by makeRequest.
                                if (req.isSwinger())
                                    Debug.swingInvokeAndWait(req);
                                else
                                    req.run();
                            } catch (Throwable t) {
                                Debug.exception(this, "run", t, true, req.toString());
                            } finally {
                                // When the delay flag is set, the pause comes after the request
                                // and before the requester is woken. An interrupt during the pause
                                // ends this loop and the thread.
                                try {
                                    if (PHANTOM_DIALOG_BUG)
                                        Thread.sleep(PHANTOM_DIALOG_DELAY);
                                } catch (InterruptedException iex) {
                                    break;
                                }

                                // Done is set before notify, under the same monitor the requester
                                // checks it with.
                                req.markDone();
                                req.notify();
                            }
                        }
                    } finally {
                        Debug.lockLeave(this, "run", "Current Request", req);
                    }
                } catch (Throwable t) {
                    // A failure outside the request's own run is logged, and the loop goes on with
                    // the next entry.
                    Debug.exception(this, "run", t, true, req.toString());
                }
            }
        }
    }
}

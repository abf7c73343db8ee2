package com.dormelio.gui;

import com.dormelio.gui.MultilineLabel;
import com.dormelio.gui.event.ModalDialogAsyncEvent;
import com.dormelio.gui.event.ModalDialogAsyncListener;
import com.dormelio.gui.event.ModalDialogAsyncRequest;
import com.dormelio.gui.swing.CPasswordField;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.UtilDebug;
import com.dormelio.util.WorkerThread;
import com.dormelio.util.log.LogSupport;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Function-equivalent replacement for the standard modal dialog support
 * provided by JOptionPane. The primary differentiating factor is that this
 * version processes dialogs requests in a queue so that it can operate
 * properly when called from a non-Swing thread.
 */
public abstract class ModalDialog
{
    /** Marker value for disabling timeout completion processing */
    public static final int NEVER_TIMEOUT = -1;

    /** Value indicating an unitialized answer */
    public static final Object UNINITIALIZED_VALUE = JOptionPane.UNINITIALIZED_VALUE;

    /** Value indicating use of the default option type for this message type (inputs only) */
    public static final int DEFAULT_OPTION = JOptionPane.DEFAULT_OPTION;

    /** Value indicating Yes/No option type */
    public static final int YES_NO_OPTION = JOptionPane.YES_NO_OPTION;

    /** Value indicating Yes/No/Cancel option type */
    public static final int YES_NO_CANCEL_OPTION = JOptionPane.YES_NO_CANCEL_OPTION;

    /** Value indicating OK/Cancel option type */
    public static final int OK_CANCEL_OPTION = JOptionPane.OK_CANCEL_OPTION;

    /** Value returned when the "Yes" option is selected */
    public static final int YES_OPTION = JOptionPane.YES_OPTION;

    /** Value returned when the "No" option is selected */
    public static final int NO_OPTION = JOptionPane.NO_OPTION;

    /** Value returned when the option dialog is cancelled by the user */
    public static final int CANCEL_OPTION = JOptionPane.CANCEL_OPTION;

    /** Value returned when the "OK" option is selected */
    public static final int OK_OPTION = JOptionPane.OK_OPTION;

    /** Value returned when the option dialog is closed by the user */
    public static final int CLOSED_OPTION = JOptionPane.CLOSED_OPTION;

    /** Value indicating an error message */
    public static final int ERROR_MESSAGE = JOptionPane.ERROR_MESSAGE;

    /** Value indicating an information message */
    public static final int INFORMATION_MESSAGE = JOptionPane.INFORMATION_MESSAGE;

    /** Value indicating a warning message */
    public static final int WARNING_MESSAGE = JOptionPane.WARNING_MESSAGE;

    /** Value indicating a question message */
    public static final int QUESTION_MESSAGE = JOptionPane.QUESTION_MESSAGE;

    /** Value indicating a message with no specific type */
    public static final int PLAIN_MESSAGE = JOptionPane.PLAIN_MESSAGE;


    /** Internal message localization support */
    private static I18n i18n = I18n.create(ModalDialog.class);

    /** The queue of outstanding requests */
    private static final RequestList queue = new RequestList();

    /** The internal thread processing requests generated outside the Swing event thread */
    private static final ProcessorThread processor = new ProcessorThread();

    /** Default timeout value for all dialogs (Not Used) */
    private static final int DFT_TIMEOUT = -1;

    /** A remapping for parent (reparented from) */
    private static Window remapFrom = null;

    /** A remapping for parent (reparented to) */
    private static Window remapTo = null;


    /**
     * Returns the object used for reveal lock synchronization: a native mutex
     * that no platform of this build provides, so always <code>null</code>.
     *
     * @return the object used for reveal lock synchronization.
     */
    public static Object getRevealLock()
    {
        return null;
    }

    /**
     * Tries to acquire the reveal lock of the {@link ModalDialog} system.
     *
     * @return zero, as the reveal lock is not used; callers skip
     *         <code>releaseRevealLock</code> for zero.
     */
    public static int acquireRevealLock()
    {
        return 0;
    }

    /**
     * Releases the reveal lock acquired by <code>acquireRevealLock()</code>;
     * nothing to do while the reveal lock is not used.
     *
     * @param lockId the unique ID from a completed acquisition attempt.
     */
    public static void releaseRevealLock(int lockId)
    {
    }

    /**
     * Reparent any showing dialog for the specified parent component to share
     * the same imputed ancestor screen device context.
     *
     * @param from  parent frame (device remapped from)
     * @param to    parent frame (device remapped to)
     */
    public static synchronized void setParentRemapping(Window from, Window to)
    {
        // The stored mapping applies to every dialog created afterwards. Only a mapping with both
        // ends non-null also moves the dialog that is currently showing.
        remapFrom = from;
        remapTo = to;

        if (from != null && to != null) {
            // This runs while holding the ModalDialog class lock, the same lock execute() and
            // reparentDialog() use. The mapping therefore cannot change halfway through creating a
            // dialog.
            ProcessorThread.reparentShowingDialog(from, to);
        }
    }

    /**
     * <p>
     * A simple interface style method used to notify the end user about
     * something with no timeout.  This dialog allows the user to simply
     * indicate that they are aware of some situation or want to acknowledge
     * some information.
     * </p>
     *
     * @param parent
     *            the parent of this dialog box
     *
     * @param anObject
     *            the message to display in the dialog
     */
    public static void showMessageDialog(Component parent, Object anObject)
    {
        showDialogTimeout(NEVER_TIMEOUT, parent, anObject,
            i18n.getString(StringsProperties.MODALDIALOG_DFTMESSAGETITLE),
            ModalDialog.INFORMATION_MESSAGE, false, ModalDialog.DEFAULT_OPTION,
            null, null, null, null);
    }

    /**
     * <p>
     * A simple interface style method used to notify the end user about
     * something with limited to no system timeout value.  This dialog allows
     * the user to simply indicate that they are aware of some situation or
     * want to acknowledge some information.
     * </p>
     *
     * @param timeout
     *            the number of seconds to pass in before at the end of which
     *            the dialog will automatically close itself if the end used has
     *            not made a decision itself
     *
     * @param parent
     *            the parent of this dialog box
     *
     * @param anObject
     *            the message to display in the dialog
     */
    public static void showMessageDialogTimeout(int timeout,
        Component parent, Object anObject)
    {
        showDialogTimeout(timeout, parent, anObject,
            i18n.getString(StringsProperties.MODALDIALOG_DFTMESSAGETITLE),
            ModalDialog.INFORMATION_MESSAGE, false, ModalDialog.DEFAULT_OPTION,
            null, null, null, null);
    }

    /**
     * <p>
     * A simple interface style method used to notify the end user about
     * something with limited to no system timeout value.  This dialog allows
     * the user to simply indicate that they are aware of some situation or
     * want to acknowledge some information.  This dialog is Asynchronous and
     * will return control to the caller immediately.  You must provide a
     * listener handler to perform any of the specific handling you need.
     * </p>
     *
     * @param timeout
     *            the number of seconds to pass in before at the end of which
     *            the dialog will automatically close itself if the end used has
     *            not made a decision itself
     *
     * @param parent
     *            the parent of this dialog box
     *
     * @param anObject
     *            the message to display in the dialog
     */
    public static ModalDialogAsyncRequest showMessageDialogAsync(int timeout,
        Component parent, Object anObject)
    {
        return showDialogAsync(timeout, parent, anObject,
            i18n.getString(StringsProperties.MODALDIALOG_DFTMESSAGETITLE),
            ModalDialog.INFORMATION_MESSAGE, false, ModalDialog.DEFAULT_OPTION,
            null, null, null, null);
    }

    /**
     * <p>
     * A simple interface style method used to notify the end user about
     * something with no timeout.  This dialog allows the user to simply
     * indicate that they are aware of some situation or want to acknowledge
     * some information.
     * </p>
     *
     * @param parent
     *            the parent of this dialog box
     *
     * @param anObject
     *            the message to display in the dialog
     *
     * @param title
     *            the title of the dialog
     *
     * @param messageType
     *            the type of message
     */
    public static void showMessageDialog(Component parent, Object anObject,
        String title, int messageType)
    {
        showDialogTimeout(NEVER_TIMEOUT, parent, anObject, title, messageType,
            false, ModalDialog.DEFAULT_OPTION, null, null, null, null);
    }

    /**
     * <p>
     * A simple interface style method used to notify the end user about
     * something with limited to no system timeout value.  This dialog allows
     * the user to simply indicate that they are aware of some situation or
     * want to acknowledge some information.
     * </p>
     *
     * @param timeout
     *            the number of seconds to pass in before at the end of which
     *            the dialog will automatically close itself if the end used has
     *            not made a decision itself
     *
     * @param parent
     *            the parent of this dialog box
     *
     * @param anObject
     *            the message to display in the dialog
     *
     * @param title
     *            the title of the dialog
     *
     * @param messageType
     *            the type of message
     */
    public static void showMessageDialogTimeout(int timeout, Component parent,
        Object anObject, String title, int messageType)
    {
        showDialogTimeout(timeout, parent, anObject, title, messageType,
            false, ModalDialog.DEFAULT_OPTION, null, null, null, null);
    }

    /**
     * <p>
     * A simple interface style method used to notify the end user about
     * something with limited to no system timeout value.  This dialog allows
     * the user to simply indicate that they are aware of some situation or
     * want to acknowledge some information.  This dialog is Asynchronous and
     * will return control to the caller immediately.  You must provide a
     * listener handler to perform any of the specific handling you need.
     * </p>
     *
     * @param timeout
     *            the number of seconds to pass in before at the end of which
     *            the dialog will automatically close itself if the end used has
     *            not made a decision itself
     *
     * @param parent
     *            the parent of this dialog box
     *
     * @param anObject
     *            the message to display in the dialog
     *
     * @param title
     *            the title of the dialog
     *
     * @param messageType
     *            the type of message
     */
    public static ModalDialogAsyncRequest showMessageDialogAsync(int timeout,
        Component parent, Object anObject, String title, int messageType)
    {
        return showDialogAsync(timeout, parent, anObject, title, messageType,
            false, ModalDialog.DEFAULT_OPTION, null, null, null, null);
    }

    /**
     * <p>
     * A simple interface style method used to notify the end user about
     * something with no timeout.  This dialog allows the user to simply
     * indicate that they are aware of some situation or want to acknowledge
     * some information.
     * </p>
     *
     * @param parent
     *            the parent of this dialog box
     *
     * @param anObject
     *            the message to display in the dialog
     * @param title
     *            the title of the dialog
     *
     * @param messageType
     *            the type of message
     *
     * @param icon
     *            the icon to display in the dialog
     */
    public static void showMessageDialog(Component parent, Object anObject,
        String title, int messageType, Icon icon)
    {
        showDialogTimeout(NEVER_TIMEOUT, parent, anObject, title, messageType,
            false, ModalDialog.DEFAULT_OPTION, icon, null, null, null);
    }

    /**
     * <p>
     * A simple interface style method used to notify the end user about
     * something with limited to no system timeout value.  This dialog allows
     * the user to simply indicate that they are aware of some situation or
     * want to acknowledge some information.
     * </p>
     *
     * @param timeout
     *            the number of seconds to pass in before at the end of which
     *            the dialog will automatically close itself if the end used has
     *            not made a decision itself
     *
     * @param parent
     *            the parent of this dialog box
     *
     * @param anObject
     *            the message to display in the dialog
     *
     * @param title
     *            the title of the dialog
     *
     * @param messageType
     *            the type of message
     *
     * @param icon
     *            the icon to display in the dialog
     */
    public static void showMessageDialogTimeout(int timeout, Component parent,
        Object anObject, String title, int messageType, Icon icon)
    {
        showDialogTimeout(timeout, parent, anObject, title, messageType,
            false, ModalDialog.DEFAULT_OPTION, icon, null, null, null);
    }

    /**
     * <p>
     * Displays a yes/no/cancel option dialog with the specified message and
     * the default confirmation title. Returns the user's selection. No timeout.
     * </p>
     *
     * @param parent
     *            the parent of this dialog box
     *
     * @param anObject
     *            the message to display in the dialog
     *
     * @return return the users selection, one of JOptionPane.YES_OPTION,
     *         JOptionPane.NO_OPTION, or JOptionPane.CANCEL_OPTION.  If the
     *         user closes the dialog, JOptionPane.CLOSED_OPTION is return.
     */
    public static int showConfirmDialog(Component parent, Object anObject)
    {
        // If the window is closed, the result is CLOSED_OPTION (-1).
        return showDialogTimeout(NEVER_TIMEOUT, parent, anObject,
            i18n.getString(StringsProperties.MODALDIALOG_DFTCONFIRMTITLE),
            ModalDialog.QUESTION_MESSAGE, true,
            ModalDialog.YES_NO_CANCEL_OPTION, null, null, null, null);
    }

    /**
     * <p>
     * Displays an option dialog with the specified message and title.
     * Returns the user's selection. No timeout.
     * </p>
     *
     * @param parent
     *            the parent of this dialog box
     *
     * @param anObject
     *            the message to display in the dialog
     *
     * @param title
     *            the title of the dialog
     *
     * @param optionType
     *            the type of option to select, one of JOptionPane.YES_NO_OPTION
     *            or JOptionPane.YES_NO_CANCEL_OPTION
     *
     * @return return the users selection, one of JOptionPane.YES_OPTION,
     *         JOptionPane.NO_OPTION, or JOptionPane.CANCEL_OPTION.  If the
     *         user closes the dialog, JOptionPane.CLOSED_OPTION is return.
     */
    public static int showConfirmDialog(Component parent, Object anObject,
        String title, int optionType)
    {
        return showDialogTimeout(NEVER_TIMEOUT, parent, anObject, title,
            ModalDialog.QUESTION_MESSAGE, true, optionType, null, null,
            null, null);
    }

    /**
     * <p>
     * Displays an option dialog with the specified message and title.
     * Returns the user's selection. No timeout.
     * </p>
     *
     * @param parent
     *            the parent of this dialog box
     *
     * @param anObject
     *            the message to display in the dialog
     *
     * @param title
     *            the title of the dialog
     *
     * @param optionType
     *            the type of option to select, one of JOptionPane.YES_NO_OPTION
     *            or JOptionPane.YES_NO_CANCEL_OPTION
     *
     * @param messageType
     *            the type of message, default is JOptionPane.QUESTION_MESSAGE
     *
     * @return return the users selection, one of JOptionPane.YES_OPTION,
     *         JOptionPane.NO_OPTION, or JOptionPane.CANCEL_OPTION.  If the
     *         user closes the dialog, JOptionPane.CLOSED_OPTION is return.
     */
    public static int showConfirmDialog(Component parent, Object anObject,
        String title, int optionType, int messageType)
    {
        return showDialogTimeout(NEVER_TIMEOUT, parent, anObject, title,
            messageType, true, optionType, null, null, null, null);
    }

    /**
     * <p>
     * Displays an option dialog with the specified message and title.
     * Returns the user's selection. No timeout.
     * </p>
     *
     * @param parent
     *            the parent of this dialog box
     *
     * @param anObject
     *            the message to display in the dialog
     *
     * @param title
     *            the title of the dialog
     *
     * @param optionType
     *            the type of option to select, one of JOptionPane.YES_NO_OPTION
     *            or JOptionPane.YES_NO_CANCEL_OPTION
     *
     * @param messageType
     *            the type of message, default is JOptionPane.QUESTION_MESSAGE
     *
     * @param  icon
     *            the icon to display in the dialog
     *
     * @return return the users selection, one of JOptionPane.YES_OPTION,
     *         JOptionPane.NO_OPTION, or JOptionPane.CANCEL_OPTION.  If the
     *         user closes the dialog, JOptionPane.CLOSED_OPTION is return.
     */
    public static int showConfirmDialog(Component parent, Object anObject,
        String title, int optionType, int messageType, Icon icon)
    {
        return showDialogTimeout(NEVER_TIMEOUT, parent, anObject, title,
            messageType, true, optionType, icon, null, null, null);
    }

    /**
     * <p>
     * Displays an option dialog with the specified message and title.
     * Returns the user's selection.
     * </p>
     *
     * @param timeout
     *            the number of seconds to pass in before at the end of which
     *            the dialog will automatically close itself if the end used has
     *            not made a decision itself
     *
     * @param parent
     *            the parent of this dialog box
     *
     * @param anObject
     *            the message to display in the dialog
     *
     * @param title
     *            the title of the dialog
     *
     * @param optionType
     *            the type of option to select, one of JOptionPane.YES_NO_OPTION
     *            or JOptionPane.YES_NO_CANCEL_OPTION
     *
     * @param messageType
     *            the type of message, default is JOptionPane.QUESTION_MESSAGE
     *
     * @param  icon
     *            the icon to display in the dialog
     *
     * @return return the users selection, one of JOptionPane.YES_OPTION,
     *         JOptionPane.NO_OPTION, or JOptionPane.CANCEL_OPTION.  If the
     *         user closes the dialog, JOptionPane.CLOSED_OPTION is return.
     */
    public static int showConfirmDialogTimeout(int timeout, Component parent,
        Object anObject, String title, int optionType, int messageType, Icon icon)
    {
        return showDialogTimeout(timeout, parent, anObject, title, messageType,
            true, optionType, icon, null, null, null);
    }

    /**
     * <p>
     * Displays an option dialog with the specified message and title.
     * Returns the user's selection.
     * </p>
     *
     * @param timeout
     *            the number of seconds to pass in before at the end of which
     *            the dialog will automatically close itself if the end used has
     *            not made a decision itself
     *
     * @param parent
     *            the parent of this dialog box
     *
     * @param anObject
     *            the message to display in the dialog
     *
     * @param title
     *            the title of the dialog
     *
     * @param optionType
     *            the type of option to select, one of JOptionPane.YES_NO_OPTION
     *            or JOptionPane.YES_NO_CANCEL_OPTION
     *
     * @param messageType
     *            the type of message, default is JOptionPane.QUESTION_MESSAGE
     *
     * @param  icon
     *            the icon to display in the dialog
     *
     * @param alwaysOnTop
     *            true to force dialog to display on top of all other windows
     *
     * @return return the users selection, one of JOptionPane.YES_OPTION,
     *         JOptionPane.NO_OPTION, or JOptionPane.CANCEL_OPTION.  If the
     *         user closes the dialog, JOptionPane.CLOSED_OPTION is return.
     */
    public static int showConfirmDialogTimeout(int timeout, Component parent,
        Object anObject, String title, int optionType, int messageType, Icon icon,
        boolean alwaysOnTop)
    {
        return showDialogTimeout(timeout, parent, anObject, title, messageType,
            true, optionType, icon, null, null, null, alwaysOnTop);
    }

    /**
     * <p>
     * A simple interface style method used to retrieve some information from a
     * user.  This is typically implemented using a text widget.
     * </p>
     *
     * @param anObject
     *            the message to display in the dialog
     *
     * @return the end user's entered string answer, fulfilling a very simply
     *         getter need
     */
    public static String showInputDialog(Object anObject)
    {
        // No parent is passed, so the dialog has no owner and is placed by positionWindow's
        // no-ancestor rule.
        final Object result = showInputDialogTimeout(NEVER_TIMEOUT, null, anObject,
            i18n.getString(StringsProperties.MODALDIALOG_DFTINPUTTITLE),
            ModalDialog.QUESTION_MESSAGE, true, ModalDialog.OK_CANCEL_OPTION,
            null, null, null, null);

        // A cancelled or closed input dialog gives null or UNINITIALIZED_VALUE. Both become null
        // here, so null always means no value was accepted.
        if (result == null) {
            return null;
        } else if (result == ModalDialog.UNINITIALIZED_VALUE) {
            return null;
        } else {
            return result.toString();
        }
    }

    /**
     * <p>
     * A simple interface style method used to retrieve some information from a
     * user.  This is typically implemented using a text widget.
     * </p>
     *
     * @param parent
     *            the parent of this dialog box
     *
     * @param anObject
     *            the message to display in the dialog
     *
     * @return the end user's entered string answer, fulfilling a very simply
     *         getter need
     */
    public static String showInputDialog(Component parent, Object anObject)
    {
        return showInputDialog(parent, anObject, null);
    }

    /**
     * <p>
     * A simple interface style method used to retrieve some information from a
     * user.  This is typically implemented using a text widget.
     * </p>
     *
     * @param parent
     *            the parent of this dialog box
     *
     * @param anObject
     *            the message to display in the dialog
     *
     * @param initialValue
     *            the initial value of the input text widget
     *
     * @return the end user's entered string answer, fulfilling a very simply
     *         getter need
     */
    public static String showInputDialog(Component parent, Object anObject,
        String initialValue)
    {
        final Object result = showInputDialogTimeout(NEVER_TIMEOUT, parent, anObject,
            i18n.getString(StringsProperties.MODALDIALOG_DFTINPUTTITLE),
            ModalDialog.QUESTION_MESSAGE, true, ModalDialog.OK_CANCEL_OPTION,
            null, null, initialValue, null);

        if (result == null) {
            return null;
        } else if (result == ModalDialog.UNINITIALIZED_VALUE) {
            return null;
        } else {
            return result.toString();
        }
    }

    /**
     * <p>
     * A simple interface style method used to retrieve some information from a
     * user.  This is typically implemented using a text widget.
     * </p>
     * Returns the input string or null if cancelled.
     *
     * @param parent
     *            the parent of this dialog box
     *
     * @param anObject
     *            the message to display in the dialog
     *
     * @param title
     *            the title of the dialog
     *
     * @param messageType
     *            the type of message
     *
     * @return the end user's entered string answer, fulfilling a very simply
     *         getter need
     */
    public static String showInputDialog(Component parent, Object anObject,
        String title, int messageType)
    {
        return showInputDialog(parent, anObject, title, messageType, null);
    }

    /**
     * <p>
     * A simple interface style method used to retrieve some information from a
     * user.  This is typically implemented using a text widget.
     * </p>
     *
     * @param parent
     *            the parent of this dialog box
     *
     * @param anObject
     *            the message to display in the dialog
     *
     * @param title
     *            the title of the dialog
     *
     * @param messageType
     *            the type of message
     *
     * @param initialValue
     *            the initial value of the input text widget
     *
     * @return the end user's entered string answer, fulfilling a very simply
     *         getter need
     */
    public static String showInputDialog(Component parent, Object anObject,
        String title, int messageType, String initialValue)
    {
        final Object result = showInputDialogTimeout(NEVER_TIMEOUT, parent, anObject,
            title, messageType, true, ModalDialog.OK_CANCEL_OPTION, null, null,
            initialValue, null);

        if (result == null) {
            return null;
        } else if (result == ModalDialog.UNINITIALIZED_VALUE) {
            return null;
        } else {
            return result.toString();
        }
    }

    /**
     * <p>
     * A slightly more complicated simple input interface type dialog that
     * provides support for end-user selections as well as optional images
     * and message types.
     * </p>
     *
     * @param parent
     *            the parent of this dialog box
     *
     * @param anObject
     *            the message to display in the dialog
     *
     * @param title
     *            the title of the dialog
     *
     * @param optionType
     *            the type of option to select, one of JOptionPane.YES_NO_OPTION
     *            or JOptionPane.YES_NO_CANCEL_OPTION
     *
     * @param messageType
     *            the type of message, default is JOptionPane.QUESTION_MESSAGE
     *
     * @param icon
     *            the icon to display in the dialog
     *
     * @param options
     *            an array of objects indicating the options selected by clicking
     *            buttons in the JOptionPane
     *
     * @param initialValue
     *            the object that represents the default selection for the
     *            dialog
     *
     * @param alwaysOnTop
     *            true to force dialog to display on top of all other windows
     *
     * @return the end user's entered (possibly default) selection, fulfilling a
     *         very simply getter need
     */
    public static int showOptionDialog(Component parent, Object anObject,
        String title, int optionType, int messageType, Icon icon,
        Object[] options, Object initialValue, boolean alwaysOnTop)
    {
        return showDialogTimeout(NEVER_TIMEOUT, parent, anObject, title, messageType,
           true, optionType, icon, options, initialValue, null, alwaysOnTop);
    }

    /**
     * <p>
     * A slightly more complicated simple input interface type dialog that
     * provides support for end-user selections as well as optional images
     * and message types.
     * </p>
     *
     * @param parent
     *            the parent of this dialog box
     *
     * @param anObject
     *            the message to display in the dialog
     *
     * @param title
     *            the title of the dialog
     *
     * @param optionType
     *            the type of option to select, one of JOptionPane.YES_NO_OPTION
     *            or JOptionPane.YES_NO_CANCEL_OPTION
     *
     * @param messageType
     *            the type of message, default is JOptionPane.QUESTION_MESSAGE
     *
     * @param icon
     *            the icon to display in the dialog
     *
     * @param options
     *            an array of objects indicating the options selected by clicking
     *            buttons in the JOptionPane
     *
     * @param initialValue
     *            the object that represents the default selection for the
     *            dialog
     *
     * @return the end user's entered (possibly default) selection, fulfilling a
     *         very simply getter need
     */
    public static int showOptionDialog(Component parent, Object anObject,
        String title, int optionType, int messageType, Icon icon,
        Object[] options, Object initialValue)
    {
        return showDialogTimeout(NEVER_TIMEOUT, parent, anObject, title, messageType,
           true, optionType, icon, options, initialValue, null);
    }

    /**
     * <p>
     * A slightly more complicated simple input interface type dialog that
     * provides support for end-user selections as well as optional images
     * and message types.
     * </p>
     *
     * @param parent
     *            the parent of this dialog box
     *
     * @param message
     *            the message to display in the dialog
     *
     * @param title
     *            the title of the dialog
     *
     * @param optionType
     *            the type of option to select, one of JOptionPane.YES_NO_OPTION
     *            or JOptionPane.YES_NO_CANCEL_OPTION
     *
     * @param messageType
     *            the type of message, default is JOptionPane.QUESTION_MESSAGE
     *
     * @param icon
     *            the icon to display in the dialog
     *
     * @param options
     *            an array of objects indicating the options selected by clicking
     *            buttons in the JOptionPane
     *
     * @param initialValue
     *            the object that represents the default selection for the
     *            dialog
     *
     * @param initialFocus
     *            the object (Component instance or Class instance) to pass
     *            the initial focus to if shown. If a Component instance is
     *            provided, the first instance of this exact Component is given
     *            focus. If a Class object is provided then the first instance
     *            of a Component assignable to the class object is requested for
     *            focus. If the field is null, then the JOptionPane's normal
     *            focus behavior is used (focus to initial selection)
     *
     * @return the end user's entered (possibly default) selection, fulfilling a
     *         very simply getter need
     */
    public static int showOptionDialog(Component parent, Object message,
        String title, int optionType, int messageType, Icon icon,
        Object[] options, Object initialValue, Object initialFocus)
    {
        return showDialogTimeout(NEVER_TIMEOUT, parent, message, title, messageType,
           true, optionType, icon, options, initialValue, initialFocus);
    }

    /**
     * A "special" JOption dialog type that asks for a password
     * (quasi-secret input). The returned array is the actual
     * charcters of the password.
     *
     * @param parent    The parent component
     * @param msg       The message explaining (typically) what to do
     * @param title     The title of the dialog window
     *
     * @return char array of the password as entered by the end-user. Will be
     *         null if the user does not select OK.
     */
    public static char[] showPasswordDialog(Component parent, String msg,
        String title)
    {
        return showPasswordDialog(parent, msg, title, null);
    }

    /**
     * A "special" JOption dialog type that asks for a password
     * (quasi-secret input). The returned array is the actual
     * charcters of the password.
     *
     * @param parent    The parent component
     * @param msg       The message explaining (typically) what to do
     * @param title     The title of the dialog window
     * @param addlMsg   Optional additional message Components or Icons to supply,
     *                  may be respectively null
     *
     * @return char array of the password as entered by the end-user. Will be
     *         null if the user does not select OK.
     */
    public static char[] showPasswordDialog(Component parent, String msg,
        String title, Object[] addlMsg)
    {
        CPasswordField pw = new CPasswordField(20);

        /*
         * Remove the field's own enter key binding so that enter reaches the
         * dialog and activates its default (OK) button.
         */
        pw.getKeymap().removeKeyStrokeBinding(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));


        // The message array holds the prompt, the field, then any extra entries, which JOptionPane
        // stacks vertically. With two extras the array has 4 entries.
        int count = 2 + (addlMsg != null ? addlMsg.length : 0);
        Object message[] = new Object[count];
        message[0] = msg;
        message[1] = pw;
        if (addlMsg != null) {
            for(int ix=0; ix<addlMsg.length; ix++) {
                message[2+ix] = addlMsg[ix];
            }
        }

        // pw is passed as the initial focus, so typing starts in the field.
        int which = showDialogTimeout(ModalDialog.NEVER_TIMEOUT, parent, message, title,
            ModalDialog.QUESTION_MESSAGE, true, ModalDialog.OK_CANCEL_OPTION,
            null, null, pw, pw);

        // Any result other than OK, including a closed window (-1), returns null.
        return (which == ModalDialog.OK_OPTION) ? pw.getPassword() : null;
    }

    /**
     * A "special" JOption dialog type that not only asks for the password
     * (quasi-secret input) but also validates the two matching passwords as
     * well as their non-blankness. The returned array is the actual
     * charcters of the password.
     *
     * @param parent
     *            The parent component
     *
     * @param msg1
     *            The first message to go above the password fields (explaining
     *            what to do)
     *
     * @param msg2
     *            The second message to explaining what the second password is
     *            for
     *
     * @param title
     *            The title of the dialog window
     *
     * @return char array of the two matching passwords as entered by the
     *         end-user. Will be null if the user cancels. Both passwords
     *         are guaranteed to match and be non-null and non-blank.
     */
    public static char[] showNewPasswordDialog(Component parent, String msg1,
        String msg2, String title)
    {
        return showNewPasswordDialog(parent, msg1, msg2, title, null);
    }

    /**
     * A "special" JOption dialog type that not only asks for the password
     * (quasi-secret input) but also validates the two matching passwords as
     * well as their non-blankness. The returned array is the actual
     * charcters of the password.
     *
     * @param parent
     *            The parent component
     *
     * @param msg1
     *            The first message to go above the password fields (explaining
     *            what to do)
     *
     * @param msg2
     *            The second message to explaining what the second password is
     *            for
     *
     * @param title
     *            The title of the dialog window
     *
     * @param extra
     *            Extra components to add to the message portion of the dialog
     *
     * @return char array of the two matching passwords as entered by the
     *         end-user. Will be null if the user cancels. Both passwords
     *         are guaranteed to match and be non-null and non-blank.
     */
    public static char[] showNewPasswordDialog(Component parent, String msg1,
        String msg2, String title, Object[] extra)
    {
        return showNewPasswordDialog(parent, msg1, msg2, title, extra, true);
    }

    /**
     * A "special" JOption dialog type that not only asks for the password
     * (quasi-secret input) but also validates the two matching passwords as
     * well as their non-blankness. The returned array is the actual
     * charcters of the password.
     *
     * @param parent
     *            The parent component
     *
     * @param msg1
     *            The first message to go above the password fields (explaining
     *            what to do)
     *
     * @param msg2
     *            The second message to explaining what the second password is
     *            for
     *
     * @param title
     *            The title of the dialog window
     *
     * @param extra
     *            Extra components to add to the message portion of the dialog
     *
     * @param allowBlank
     *            blank-password flag; blank passwords are rejected regardless
     *
     * @return char array of the two matching passwords as entered by the
     *         end-user. Will be null if the user cancels. Both passwords
     *         are guaranteed to match and be non-null and non-blank.
     */
    public static char[] showNewPasswordDialog(Component parent, String msg1,
        String msg2, final String title, Object[] extra, final boolean allowBlank)
    {
        final CPasswordField pw1 = new CPasswordField(20);

        /*
         * Remove the field's own enter key binding so that enter reaches the
         * dialog and activates its default (OK) button.
         */
        pw1.getKeymap().removeKeyStrokeBinding(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));

        final CPasswordField pw2 = new CPasswordField(20);

        /*
         * Remove the field's own enter key binding so that enter reaches the
         * dialog and activates its default (OK) button.
         */
        pw2.getKeymap().removeKeyStrokeBinding(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));


        JPanel pnl = new JPanel(new GridBagLayout());
        pnl.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        GridBagConstraints gbc = new GridBagConstraints();
        // REMAINDER puts every component on its own row. HORIZONTAL fill with weightx 1 stretches
        // the fields to the panel width.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 1;
        pnl.add(new JLabel(msg1), gbc);
        // Three pixels separate each label from its field. Six pixels separate the first field
        // from the second label, and the fields from the extras.
        gbc.insets.top = 3;
        pnl.add(pw1, gbc);

        gbc.insets.top = 6;
        pnl.add(new JLabel(msg2), gbc);
        gbc.insets.top = 3;
        pnl.add(pw2, gbc);


        gbc.insets.top = 6;
        if (extra != null) {
            for(int ix=0; ix<extra.length; ix++) {
                // Null extras are skipped. Components are added as they are, icons are wrapped in
                // a JLabel, and other objects become a JLabel of their toString text.
                if (extra[ix] != null) {
                    Component c = null;
                    if (extra[ix] instanceof Component) {
                        c = (Component)extra[ix];
                    } else if (extra[ix] instanceof Icon) {
                        c = new JLabel((Icon)extra[ix]);
                    } else {
                        c = new JLabel(extra[ix].toString());
                    }
                    pnl.add(c, gbc);
                }
            }
        }

        /*
         * Manually assemble and process the dialog using the standard timeout
         * handling. This allows us to run our validator.
         */
        final Component parentComponent = findShowingAncestor(parent);
        // The showing ancestor is resolved before the request is built, so the verifier's error
        // messages use the same parent as the dialog. pw1 gets the initial focus.
        QueuedRequest req = makeRequest(ModalDialog.NEVER_TIMEOUT,
            parentComponent, pnl, title, ModalDialog.QUESTION_MESSAGE, true,
            ModalDialog.OK_CANCEL_OPTION, null, null, null, false, pw1, false);

        // The verifier runs after each close of the dialog. Returning false reshows the same
        // dialog with both fields intact.
        req.setVerifier(new Verifier() {
            public boolean verify(Object selection, Object context) {
                // A closed window (null) or any button other than OK ends the dialog without
                // further checks.
                if (selection == null) return true;

                // No explicit options are set, so the selection is the Integer option value.
                int which = ((Number)selection).intValue();
                if (which != ModalDialog.OK_OPTION) return true;

                char[] pass1 = pw1.getPassword();
                char[] pass2 = pw2.getPassword();
                boolean match = true;
                boolean blank = true;

                // Blank means empty or only spaces, so "" and "   " are both blank while " a" is
                // not. Only the first field is examined. A first field that differs from the
                // second is caught by the match check.
                for(int ix=0; ix<pass1.length; ix++) {
                    if (pass1[ix] != ' ') {
                        blank = false;
                        break;
                    }
                }

                // Different lengths fail at once. Equal lengths are compared char by char; "abc"
                // and "abd", for example, fail at index 2.
                if (pass1.length == pass2.length) {
                    for(int i=0; i<pass1.length; i++) {
                        if (pass1[i] != pass2[i]) {
                            match = false;
                            break;
                        }
                    }
                } else {
                    match = false;
                }

                // The copies read for checking are zeroed before returning. After OK, the accepted
                // password is read again from pw1.
                for(int ix=0; ix<pass1.length; ix++) pass1[ix] = 0;
                for(int ix=0; ix<pass2.length; ix++) pass2[ix] = 0;

                // A mismatch is reported before blankness, so two different blank entries get the
                // mismatch message.
                if (!match) {
                    // This message is shown directly with JOptionPane from the thread running the
                    // request. The password dialog is hidden at that point, and the message uses
                    // the same parent.
                    JOptionPane.showMessageDialog(parentComponent,
                        i18n.getString(StringsProperties.MODALDIALOG_PASSWORDMISMATCH),
                        title, JOptionPane.ERROR_MESSAGE);
                    return false;
                }

                if (blank)
                {
                    JOptionPane.showMessageDialog(parentComponent,
                        i18n.getString(StringsProperties.MODALDIALOG_PASSWORDBLANK),
                        title, JOptionPane.ERROR_MESSAGE);
                    return false;
                }

                return true;
            }
        }, null);

        int which = req.queueRequestIntResult();
        // pw1 holds the accepted password, which the verifier confirmed equals pw2.
        return (which == ModalDialog.OK_OPTION) ? pw1.getPassword() : null;
    }

    /**
     * Creates and manages the core dialog for the standard JOptionElements
     * option pane type presented here. The dialog is disposed when the
     * method returns.
     *
     * @param parent    The parent component (or null)
     * @param optPane   The fully initialized option pane to present
     * @param title     The title of the dialog box
     */
    public static void showCustomDialog(Component parent, JOptionPane optPane,
        String title)
    {
        showCustomDialogTimeout(NEVER_TIMEOUT, parent, optPane, title, null);
    }

    /**
     * Creates and manages the core dialog for the standard JOptionElements
     * option pane type presented here. The dialog is disposed when the
     * method returns.
     *
     * @param parent    The parent component (or null)
     * @param optPane   The fully initialized option pane to present
     * @param title     The title of the dialog box
     * @param focus     The object (Component instance or Class instance) to
     *                  pass the initial focus to if shown. If a Component
     *                  instance is provided, the first instance of this exact
     *                  Component is given focus. If a Class object is provided
     *                  then the first instance of a Component assignable to the
     *                  class object is requested for focus. If the field is
     *                  null, then the JOptionPane's normal focus behavior is
     *                  used (focus to initial selection)
     */
    public static void showCustomDialog(Component parent, JOptionPane optPane,
        String title, Object focus)
    {
        showCustomDialogTimeout(NEVER_TIMEOUT, parent, optPane, title, focus);
    }

    /**
     * Creates and manages the core dialog for the standard JOptionElements
     * option pane type presented here. The dialog is disposed when the
     * method returns.
     *
     * @param parent    The parent component (or null)
     * @param optPane   The fully initialized option pane to present
     * @param title     The title of the dialog box
     * @param focus     The object (Component instance or Class instance) to
     *                  pass the initial focus to if shown. If a Component
     *                  instance is provided, the first instance of this exact
     *                  Component is given focus. If a Class object is provided
     *                  then the first instance of a Component assignable to the
     *                  class object is requested for focus. If the field is
     *                  null, then the JOptionPane's normal focus behavior is
     *                  used (focus to initial selection)
     * @param findShowingAncestor
     *                  should {@link #findShowingAncestor(Component)} be called to
     *                  choose an ancestor that is currently showing on the
     *                  desktop (or the just the given parent). This may cause
     *                  failure of the dialog to show if the parent is not
     *                  currently showing and this argument is false
     */
    public static void showCustomDialog(Component parent, JOptionPane optPane,
        String title, Object focus, boolean findShowingAncestor)
    {
        showCustomDialogTimeout(NEVER_TIMEOUT, parent, optPane, title, focus, findShowingAncestor);
    }

    /**
     * Creates and manages the core dialog for the standard JOptionElements
     * option pane type presented here. The dialog is disposed when the
     * method returns.
     *
     * @param timeout   The maximum amount of time (in seconds) to show the dialog
     * @param parent    The parent component (or null)
     * @param optPane   The fully initialized option pane to present
     * @param title     The title of the dialog box
     */
    public static void showCustomDialogTimeout(int timeout, Component parent,
        JOptionPane optPane, String title)
    {
        showCustomDialogTimeout(timeout, parent, optPane, title, null);
    }

    /**
     * Creates and manages the core dialog for the standard JOptionElements
     * option pane type presented here. The dialog is disposed when the
     * method returns.
     *
     * @param timeout   The maximum amount of time (in seconds) to show the dialog
     * @param parent    The parent component (or null)
     * @param optPane   The fully initialized option pane to present
     * @param title     The title of the dialog box
     * @param focus     The object (Component instance or Class instance) to
     *                  pass the initial focus to if shown. If a Component
     *                  instance is provided, the first instance of this exact
     *                  Component is given focus. If a Class object is provided
     *                  then the first instance of a Component assignable to the
     *                  class object is requested for focus. If the field is
     *                  null, then the JOptionPane's normal focus behavior is
     *                  used (focus to initial selection)
     */
    public static void showCustomDialogTimeout(int timeout, Component parent,
        JOptionPane optPane, String title, Object focus)
    {
        // The outcome stays in optPane, and callers read its value after this returns. The parent
        // is always resolved to a showing ancestor here.
        QueuedRequest req = makeRequest(timeout, parent, title, optPane, focus, false, true);
        req.queueRequest();
    }

    /**
     * Creates and manages the core dialog for the standard JOptionElements
     * option pane type presented here. The dialog is disposed when the
     * method returns.
     *
     * @param timeout   The maximum amount of time (in seconds) to show the dialog
     * @param parent    The parent component (or null)
     * @param optPane   The fully initialized option pane to present
     * @param title     The title of the dialog box
     * @param focus     The object (Component instance or Class instance) to
     *                  pass the initial focus to if shown. If a Component
     *                  instance is provided, the first instance of this exact
     *                  Component is given focus. If a Class object is provided
     *                  then the first instance of a Component assignable to the
     *                  class object is requested for focus. If the field is
     *                  null, then the JOptionPane's normal focus behavior is
     *                  used (focus to initial selection)
     * @param findShowingAncestor
     *                  should {@link #findShowingAncestor(Component)} be called to
     *                  choose an ancestor that is currently showing on the
     *                  desktop (or the just the given parent). This may cause
     *                  failure of the dialog to show if the parent is not
     *                  currently showing and this argument is false
     */
    public static void showCustomDialogTimeout(int timeout, Component parent,
        JOptionPane optPane, String title, Object focus, boolean findShowingAncestor)
    {
        // With findShowingAncestor false, a parent that is not showing makes the request end
        // without any dialog.
        QueuedRequest req = makeRequest(timeout, parent, title, optPane, focus, false, findShowingAncestor);
        req.queueRequest();
    }

    /**
     * <p>
     * Centralized interactive entry method that dispatches all the dialog
     * support logic that a caller requests. This is designed to allow all
     * potential combinations of dialog types.
     * </p>
     *
     * @param timeout
     *            the number of seconds to pass in before at the end of which
     *            the dialog will automatically close itself if the end used has
     *            not made a decision itself
     *
     * @param parent
     *            the parent of this dialog box
     *
     * @param message
     *            the message to display in the dialog
     *
     * @param title
     *            the title of the dialog
     *
     * @param msgType
     *            the type of message to display
     *
     * @param useOptType
     *            flag indicating whether an option type has been provided
     *
     * @param optType
     *            the type of options provided (only applied if useOptType is
     *            set)
     *
     * @param icon
     *            the icon to be placed into the dialog (optional)
     *
     * @param options
     *            the explicit set of options (objects) to present (typically
     *            just for input dialogs to present a combo-list or related
     *            selection list)
     *
     * @param initValue
     *            the preselected (initial) value of the answer should the user
     *            press cancel or "do the right thing".
     *
     * @param initialFocus
     *            the object (Component instance or Class instance) to pass
     *            the initial focus to if shown. If a Component instance is
     *            provided, the first instance of this exact Component is given
     *            focus. If a Class object is provided then the first instance
     *            of a Component assignable to the class object is requested for
     *            focus. If the field is null, then the JOptionPane's normal
     *            focus behavior is used (focus to initial selection)
     *
     * @return the integer indicating the selected option (the constants for
     *         which a defined as part of this class)
     */
    private static int showDialogTimeout(int timeout, Component parent,
        Object message, String title, int msgType, boolean useOptType,
        int optType, Icon icon, Object[] options, Object initValue,
        Object initialFocus)
    {
        QueuedRequest req = makeRequest(timeout, parent, message, title,
            msgType, useOptType, optType, icon, options, initValue, false,
            initialFocus, false);
        return req.queueRequestIntResult();
    }

    /**
     * <p>
     * Centralized interactive entry method that dispatches all the dialog
     * support logic that a caller requests. This is designed to allow all
     * potential combinations of dialog types.
     * </p>
     *
     * @param timeout
     *            the number of seconds to pass in before at the end of which
     *            the dialog will automatically close itself if the end used has
     *            not made a decision itself
     *
     * @param parent
     *            the parent of this dialog box
     *
     * @param message
     *            the message to display in the dialog
     *
     * @param title
     *            the title of the dialog
     *
     * @param msgType
     *            the type of message to display
     *
     * @param useOptType
     *            flag indicating whether an option type has been provided
     *
     * @param optType
     *            the type of options provided (only applied if useOptType is
     *            set)
     *
     * @param icon
     *            the icon to be placed into the dialog (optional)
     *
     * @param options
     *            the explicit set of options (objects) to present (typically
     *            just for input dialogs to present a combo-list or related
     *            selection list)
     *
     * @param initValue
     *            the preselected (initial) value of the answer should the user
     *            press cancel or "do the right thing".
     *
     * @param initialFocus
     *            the object (Component instance or Class instance) to pass
     *            the initial focus to if shown. If a Component instance is
     *            provided, the first instance of this exact Component is given
     *            focus. If a Class object is provided then the first instance
     *            of a Component assignable to the class object is requested for
     *            focus. If the field is null, then the JOptionPane's normal
     *            focus behavior is used (focus to initial selection)
     *
     * @param alwaysOnTop
     *            whether the dialog should always be on top of other windows, none may cover it
     *
     * @return the integer indicating the selected option (the constants for
     *         which a defined as part of this class)
     */
    private static int showDialogTimeout(int timeout, Component parent,
        Object message, String title, int msgType, boolean useOptType,
        int optType, Icon icon, Object[] options, Object initValue,
        Object initialFocus, boolean alwaysOnTop)
    {
        QueuedRequest req = makeRequest(timeout, parent, message, title,
            msgType, useOptType, optType, icon, options, initValue, false,
            initialFocus, alwaysOnTop);
        return req.queueRequestIntResult();
    }

    /**
     * <p>
     * Centralized interactive entry method used to enqueue requests for a
     * dialog to be presented Asynchronous by the caller. This takes the same
     * parameters as the showDialogTimeout method, but enqueues the request
     * and then returns leaving it up to the reuquestor to be notified via a
     * ModalDialogAsyncListener callback on completion of the request.
     * </p>
     *
     * @param timeout
     *            the number of seconds to pass in before at the end of which
     *            the dialog will automatically close itself if the end used has
     *            not made a decision itself
     *
     * @param parent
     *            the parent of this dialog box
     *
     * @param message
     *            the message to display in the dialog
     *
     * @param title
     *            the title of the dialog
     *
     * @param msgType
     *            the type of message to display
     *
     * @param useOptType
     *            flag indicating whether an option type has been provided
     *
     * @param optType
     *            the type of options provided (only applied if useOptType is
     *            set)
     *
     * @param icon
     *            the icon to be placed into the dialog (optional)
     *
     * @param options
     *            the explicit set of options (objects) to present (typically
     *            just for input dialogs to present a combo-list or related
     *            selection list)
     *
     * @param initValue
     *            the preselected (initial) value of the answer should the user
     *            press cancel or "do the right thing".
     *
     * @param initialFocus
     *            the object (Component instance or Class instance) to pass
     *            the initial focus to if shown. If a Component instance is
     *            provided, the first instance of this exact Component is given
     *            focus. If a Class object is provided then the first instance
     *            of a Component assignable to the class object is requested for
     *            focus. If the field is null, then the JOptionPane's normal
     *            focus behavior is used (focus to initial selection)
     */
    private static ModalDialogAsyncRequest showDialogAsync(int timeout,
        Component parent, Object message, String title, int msgType,
        boolean useOptType, int optType, Icon icon, Object[] options,
        Object initValue, Object initialFocus)
    {
        DialogRequest req = makeRequest(timeout, parent, message, title,
            msgType, useOptType, optType, icon, options, initValue,
            false, initialFocus, false);
        // The request is queued without waiting, even on the Swing thread. The processor thread
        // shows the dialog, and the returned request reports progress through isWaiting, isShowing
        // and its listeners.
        req.queueRequest(false);
        return req;
    }

    /**
     * <p>
     * Centralized interactive input entry method that dispatches all the dialog
     * support logic that a caller requests. This is designed to allow all
     * potential combinations of input dialog types.
     * </p>
     *
     * @param timeout
     *            the number of seconds to pass in before at the end of which
     *            the dialog will automatically close itself if the end used has
     *            not made a decision itself
     *
     * @param parent
     *            the parent of this dialog box
     *
     * @param message
     *            the message to display in the dialog
     *
     * @param title
     *            the title of the dialog
     *
     * @param msgType
     *            the type of message to display
     *
     * @param useOptType
     *            flag indicating whether an option type has been provided
     *
     * @param optType
     *            the type of options provided (only applied if useOptType is
     *            set)
     *
     * @param icon
     *            the icon to be placed into the dialog (optional)
     *
     * @param options
     *            the explicit set of options (objects) to present (typically
     *            just for input dialogs to present a combo-list or related
     *            selection list)
     *
     * @param initValue
     *            the preselected (initial) value of the answer should the user
     *            press cancel or "do the right thing".
     *
     * @param initialFocus
     *            the object (Component instance or Class instance) to pass
     *            the initial focus to if shown. If a Component instance is
     *            provided, the first instance of this exact Component is given
     *            focus. If a Class object is provided then the first instance
     *            of a Component assignable to the class object is requested for
     *            focus. If the field is null, then the JOptionPane's normal
     *            focus behavior is used (focus to initial selection)
     *
     * @return the input value of the dialog
     */
    private static Object showInputDialogTimeout(int timeout, Component parent,
        Object message, String title, int msgType, boolean useOptType,
        int optType, Icon icon, Object[] options, Object initValue,
        Object initialFocus)
    {
        DialogRequest req = makeRequest(timeout, parent, message, title,
            msgType, useOptType, optType, icon, options, initValue, true,
            initialFocus, false);
        // This returns the raw input value. The showInputDialog wrappers turn cancel into null.
        return req.queueRequest();
    }

    /**
     * <p>
     * supporting helper method that creates a request given the inputs to the
     * various request methods. All the generated requests (no mater how they
     * were requested - input and/or otherwise) come through this one method
     * to be created.
     * </p>
     *
     * @param timeout
     *            the number of seconds to pass in before at the end of which
     *            the dialog will automatically close itself if the end used has
     *            not made a decision itself
     *
     * @param parent
     *            the parent of this dialog box
     *
     * @param message
     *            the message to display in the dialog
     *
     * @param title
     *            the title of the dialog
     *
     * @param msgType
     *            the type of message to display
     *
     * @param useOptType
     *            flag indicating whether an option type has been provided
     *
     * @param optType
     *            the type of options provided (only applied if useOptType is
     *            set)
     *
     * @param icon
     *            the icon to be placed into the dialog (optional)
     *
     * @param options
     *            the explicit set of options (objects) to present (typically
     *            just for input dialogs to present a combo-list or related
     *            selection list)
     *
     * @param initValue
     *            the preselected (initial) value of the answer should the user
     *            press cancel or "do the right thing".
     *
     * @param input
     *            flag indicating whether request is for a combo-list input
     *            selecion dialog (true) or not (false)
     *
     * @param initialFocus
     *            the object (Component instance or Class instance) to pass
     *            the initial focus to if shown. If a Component instance is
     *            provided, the first instance of this exact Component is given
     *            focus. If a Class object is provided then the first instance
     *            of a Component assignable to the class object is requested for
     *            focus. If the field is null, then the JOptionPane's normal
     *            focus behavior is used (focus to initial selection)
     *
     * @param alwaysOnTop
     *            whether the dialog should always be on top of other windows, none may cover it
     *
     * @return the dialog request, not yet queued
     */
    private static DialogRequest makeRequest(int timeout, Component parent,
        Object message, String title, int msgType, boolean useOptType,
        int optType, Icon icon, Object[] options, Object initValue,
        boolean input, Object initialFocus, boolean alwaysOnTop)
    {
        Object msg = message;
        // String messages become a MultilineLabel component. Other message objects pass to
        // JOptionPane unchanged.
        if (msg instanceof String) msg = formatMessage((String)msg);
        JOptionPane opt = new JOptionPane(msg, msgType);
        opt.setWantsInput(input);
        // Without an explicit option type, the pane keeps the type its constructor set.
        if (useOptType) opt.setOptionType(optType);
        if (icon != null) opt.setIcon(icon);

        // Input panes take options as the selection list and the initial value as the preselected
        // entry. Other panes take them as the buttons and the default button.
        if (input) {
            if (options != null) opt.setSelectionValues(options);
            if (initValue != null) opt.setInitialSelectionValue(initValue);
        } else {
            if (options != null) opt.setOptions(options);
            if (initValue != null) opt.setInitialValue(initValue);
        }

        // Requests built through this method always look for a showing ancestor.
        DialogRequest req = makeRequest(timeout, parent, title, opt, initialFocus, alwaysOnTop, true);

        // The options are recorded so that queueRequestIntResult can map the chosen option back to
        // its index.
        if (options != null) req.setOptions(options);

        return req;
    }

    /**
     * <p>
     * Basic request creation used by all variations of the above requests.
     * </p>
     *
     * @param timeout
     *            the number of seconds to pass in before at the end of which
     *            the dialog will automatically close itself if the end used has
     *            not made a decision itself
     *
     * @param parent
     *            the parent of this dialog box
     *
     * @param title
     *            the title of the dialog
     *
     * @param opt
     *            the fully formed JOptionPane ready to be displayed
     *
     * @param initialFocus
     *            the object (Component instance or Class instance) to pass
     *            the initial focus to if shown. If a Component instance is
     *            provided, the first instance of this exact Component is given
     *            focus. If a Class object is provided then the first instance
     *            of a Component assignable to the class object is requested for
     *            focus. If the field is null, then the JOptionPane's normal
     *            focus behavior is used (focus to initial selection)
     *
     * @param alwaysOnTop
     *            whether the dialog should always be on top of other windows, none may cover it
     *
     * @param findShowingAncestor
     *            should the supplied parent be adjust to the closest component
     *            that is actually showing on the desktop
     */
    private static DialogRequest makeRequest(int timeout, Component parent,
        String title, JOptionPane opt, Object initialFocus, boolean alwaysOnTop,
        boolean findShowingAncestor)
    {
        // The focus argument may only be null, a Component or a Class. Anything else, for example
        // a String, fails here on the caller's thread before anything is queued.
        if (!(initialFocus instanceof Component) &&
            !(initialFocus instanceof Class) &&
            initialFocus != null)
        {
            throw new IllegalArgumentException("Invalid initial focus: " +
                initialFocus);
        }

        DialogRequest req = new DialogRequest(timeout, parent, title, opt,
            initialFocus, alwaysOnTop, findShowingAncestor);


        return req;
    }

    /**
     * The simple formatter for MultiLine messages (ie: they already have
     * appropriate newline characters in the string); the formatter checks
     * the length of the message and if it is determined that it is long enough
     * to potentially bleed over the standard dialog width, will adjust the
     * final displayed width accordingly. The string is then returned as a
     * MultilineLabel component ready for use.
     *
     * @param message   The original message.
     *
     * @return The formated message in a component.
     */
    private static Component formatMessage(String message)
    {
        Component result = null;

        MultilineLabel ml = new MultilineLabel(message);

        /*
         * Long messages, and every message on OS id 202, get a fixed wrap
         * width.
         */

        if (Platform.getOS() == Platform.OS_MAC_OS_X || message.length() >= 60) {
            // The width is fixed first so that the preferred height is taken at 375 pixels. A
            // 59-character message keeps its natural size on other OS ids, while a 60-character
            // one is fixed.
            ml.setSize(375,Integer.MAX_VALUE);
            ml.setPreferredSize(new Dimension(375, ml.getPreferredSize().height));
        }

        result = ml;

        return result;
    }


    /**
     * Immediately queues up some generalized action for processing. This
     * provides a way to immediately schedule some action, relinquishing control
     * back to the caller as well as a way to ensure that this action does not
     * interfere with dialog requests.
     *
     * @param action    The action to perform
     * @param waitFlag  Whether to wait for completion (true) or immediately
     *                  return control (false)
     */
    public static void queueAction(final Runnable action, boolean waitFlag)
    {
        // Waiting for a queued action from the Swing thread is refused outright instead of being
        // run inline. An action queued here therefore never runs on the Swing thread.
        if (waitFlag && SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Called with wait from Swing thread.");
        }

        // The action runs on the processor thread in queue order, so it never overlaps a dialog
        // processed from the queue.
        QueuedRequest req = new QueuedRequest() {
            public void execute() {
                action.run();
            }
        };

        // Without waiting, the call returns at once from any thread, and the result is always
        // null.
        req.queueRequest(waitFlag);
    }


    /**
     * Positions (Centers) the dialog on the same graphics device and virtual
     * screen space as the parent component (or current best chain of it). This
     * overrides the default center in desktop that JOptionPane performs by
     * default. A null window is ignored.
     *
     * @param dlg                   The dialog to position
     * @param parent                The parent component
     */
    public static void positionWindow(Window dlg, Component parent)
    {
        if (dlg == null) return;

        Rectangle centreOn = new Rectangle();
        Rectangle bounds = dlg.getBounds();
        Rectangle display = null;

        boolean found = false;

        Component c = findShowingAncestor(parent);
        Window cw = findWindow(c);

        // With no showing ancestor, the dialog is centred on the bounds of the device returned for
        // point 0,0 and the original parent.
        if (cw == null) {
            GraphicsConfiguration gconf = GuiUtils.getDevice(0, 0, parent);
            display = gconf.getBounds();
            centreOn = display;
        } else {
            centreOn.setBounds(c.getBounds());
            // A component inside a window has bounds relative to its container. Converting to the
            // window and adding the window's location gives screen coordinates, which a window's
            // own bounds already are.
            if (c != cw) {
                centreOn = SwingUtilities.convertRectangle(c.getParent(),
                    centreOn, cw);
                centreOn.translate(cw.getX(), cw.getY());
            }

            // The display is the device containing the top-left corner of the target area.
            display = GuiUtils.getDeviceBounds(centreOn.x, centreOn.y, c);
        }

        int x, y;

        // On a 1920x1080 display at 0,0, centring a 400x300 dialog on a 200x100 area at 1700,100
        // gives x 1600 and y 0. The right-edge check below then moves x to 1520.
        x = centreOn.x + ((centreOn.width - bounds.width) / 2);
        y = centreOn.y + ((centreOn.height - bounds.height) / 2);

        // Right and bottom are clamped before left and top. A dialog larger than the display
        // therefore ends with its left or top edge on the display edge.
        if (x+bounds.width > display.x + display.width) {
            x = display.x + display.width - bounds.width;
        }
        if (x < display.x) x = display.x;
        if (y+bounds.height > display.y + display.height) {
            y = display.y + display.height - bounds.height;
        }
        if (y < display.y) y = display.y;

        bounds.setLocation(x, y);

        // Only a dialog larger than the display can still overflow here, and its size is cut to
        // fit. For example, a 2000-pixel-wide dialog on a 1920-pixel display gets x 0 and width
        // 1920.
        if (bounds.x+bounds.width > display.x + display.width) {
            bounds.width = display.x + display.width - bounds.x;
        }
        if (bounds.y+bounds.height > display.y + display.height) {
            bounds.height = display.y + display.height - bounds.y;
        }

        dlg.setBounds(bounds);
    }


    /**
     * Finds the first component in the current ancestoral chain of this
     * component that is actually showing on the desktop.
     *
     * @param cmp   The Companent instance to find "active" chain.
     *
     * @return A component that is currently showing on the desktop, or null
     *         if cmp is null or none of its chain is showing.
     */
    public static Component findShowingAncestor(final Component cmp)
    {
        return findShowingAncestor(cmp, GuiUtils.getDesktopBounds());
    }

    /**
     * Finds the first component in the current ancestoral chain of this
     * component that is actually showing on the desktop. Uses the specified
     * bounds of the virtual desktop.
     *
     * @param cmp           The Companent instance to find "active" chain.
     * @param desktopBounds The bounds to check against.
     *
     * @return A component that is currently showing on the desktop, or null
     *         if cmp is null or none of its chain is showing.
     */
    private static Component findShowingAncestor(final Component cmp,
        Rectangle desktopBounds)
    {
        /*
         * Walk up the parent chain until we either hit root or find a
         * currently showing node.
         */
        for (Component c = cmp; c != null; c = c.getParent()) {
            // The first component that passes checkShowing wins. A null input, or a chain with no
            // showing member, gives null.
            if (checkShowing(c, desktopBounds)) return c;
        }

        return null;
    }

    /**
     * Checks whether a specific component is currently showing on the desktop.
     *
     * @param c             The Companent instance to find "active" chain.
     * @param desktopBounds The bounds to check against.
     *
     * @return true if is currently showing on the desktop, false otherwise
     */
    private static boolean checkShowing(Component c, Rectangle desktopBounds)
    {
        if (c == null) return false;
        if (!c.isShowing()) return false;

        Window w = findWindow(c);
        if (w == null) return false;
        if (!w.isShowing()) return false;
        // An iconified frame is rejected, since a dialog centred over it would have nothing
        // visible to relate to.
        if (w instanceof Frame && (((Frame)w).getExtendedState() & Frame.ICONIFIED) != 0) return false;

        /*
         * Besides being showing in the Java hierarchy, the component's screen
         * bounds must also intersect the virtual desktop.
         */
        Point pos = null;
        try {
            // getLocationOnScreen throws when the component is not on screen, and any failure here
            // counts as not showing.
            pos = c.getLocationOnScreen();
        } catch (Throwable t) {
            pos = null;
        }

        if (pos == null) return false;

        Rectangle bounds = c.getBounds();
        bounds.setLocation(pos);

        // Screen bounds lying entirely outside the virtual desktop count as not showing.
        if (!bounds.intersects(desktopBounds)) return false;

        return true;
    }

    /**
     * Gets the parent Window instance for any Component; a Window is its own
     * parent.
     *
     * @param c The component for which an ancestor is needed
     *
     * @return Parent window instance, or null if there is none
     */
    private static Window findWindow(Component c)
    {
        if (c == null) return null;
        // A window is returned as itself. SwingUtilities.windowForComponent would search from its
        // parent and return the owner instead.
        if (c instanceof Window) return (Window)c;

        return SwingUtilities.windowForComponent(c);
    }


    /**
     * Abstract root definition of a queued request. This provides the mechanism
     * by which the queue can retrieve results, flag completion and provide some
     * visibility into the requesting thread (basically a local thread debug
     * support context object without the actual associated context).
     */
    private static abstract class QueuedRequest
    {
        /** Whether this request has been completed */
        protected volatile boolean done = false;

        /** Option set for request that has discrete options */
        protected Object[] optionSet = null;

        /** the result of this request; if selection-based then the selection, if input based then the resultant input */
        protected volatile Object result = null;

        /** The queueing request */
        protected final Thread requestor = Thread.currentThread();

        /** The stack trace for this request (just to save processing over "toString")  */
        protected final String trace = Debug.getStackTrace(new RuntimeException("Not Thrown"));

        /** A verifier, if provided, for async/multiple cycle handling */
        protected Verifier verifier = null;

        /** A verifier context, if a cycle set */
        protected Object verifierContext = null;


        /**
         * Creates the base request object.
         */
        protected QueuedRequest()
        {
        }

        /**
         * Sets the final selection options.
         *
         * @param options   The array of options
         */
        void setOptions(Object[] options)
        {
            // This is set only for requests built with explicit options.
            optionSet = options;
        }

        /**
         * Sets a verifier, if any.
         *
         * @param vfr       The verifier
         * @param context   The context (passed auto at verify time
         */
        void setVerifier(Verifier vfr, Object context)
        {
            verifier = vfr;
            verifierContext = context;
        }

        /**
         * Returns the result of the request. Will be null until the request
         * processing is complete.
         *
         * @return The result of the request
         */
        public Object getResult()
        {
            return result;
        }


        /**
         * Returns the thread requesting this request.
         *
         * @return The requesting thread
         */
        public Thread getRequestor()
        {
            return requestor;
        }

        /**
         * Marks this request as completed.
         */
        void markDone()
        {
            done = true;
        }

        /**
         * Gets the completion status of this request.
         *
         * @return completion status (true if completed, false if not)
         */
        public boolean isDone()
        {
            return done;
        }

        /**
         * Executes the actual processing of this request. This method is
         * presumed to run to (eventual) completion and after it does, the
         * result field is filled in.
         */
        public abstract void execute();

        /**
         * Reparent's the current dialog (if any), to the specified window. This
         * is used to supply <i>override</i> parent routing to force the parent
         * context (and thus default positioning) to a particular frame and
         * virtual device.
         *
         * @param win       The Java window mapped from
         * @param newParent The Java Component to map to
         */
        void reparentDialog(Window win, Component newParent)
        {
        }

        /**
         * Diagnostic dump of this request.
         *
         * @return Complete String information about this request.
         */
        public String toString()
        {
            // requestor and trace are captured when the request is created, on the caller's
            // thread. A logged failure therefore shows who asked for the dialog.
            return super.toString() + " on behalf of " + requestor + ":\n" + trace;
        }

        /**
         * Common routine to queue a standard request and wait for the result.
         *
         * @return result of the request
         */
        Object queueRequest()
        {
            return queueRequest(true);
        }

        /**
         * Common routine to queue a standard request and (optionally) wait
         * for the result.
         *
         * @param  waitFlag     whether to wait for completion (true) or just to
         *                      place on queue (false)
         *
         * @return result of the request (will be null if waitFlag is not true
         */
        Object queueRequest(boolean waitFlag)
        {
            if (waitFlag && SwingUtilities.isEventDispatchThread()) {
                /*
                 * Waiting on the Swing thread would block it, so the request
                 * is processed directly here instead of being queued.
                 */
                if (GUIDebug.DIALOG_THREAD.show()) {
                    LogSupport.message(this, "queueRequest", "WARNING: queued from Swing thread w/wait");
                    Thread.dumpStack();
                }

                try {
                    // processRequest marks the request done even when execute() throws. The value
                    // returned below is whatever execute() left, which is null if it failed before
                    // a choice was made.
                    ProcessorThread.processRequest(this);
                } catch (Throwable t) {
                    LogSupport.exception(this, "queueRequest", t, true, toString());
                }

                return result;
            }

            Debug.lockEnter(this, "queueRequest", "New Request", this);
            try {
                // The requestor holds its own monitor while appending to the queue, and
                // processRequest must take the same monitor before it executes. The processor
                // therefore cannot finish and notify before this thread is inside wait(), so the
                // completion notice cannot arrive too early. With waitFlag false the monitor is
                // released as soon as the request is queued.
                synchronized(this) {
                    queue.addLast(this);

                    while (waitFlag && !isDone()) {
                        try {
                            // The 1.5 s timeout makes the loop recheck isDone() periodically.
                            // Interrupts are ignored, so a waiting caller returns only once the
                            // request is done.
                            wait(1500L);
                        } catch (InterruptedException iex) {}
                    }
                }
            } finally {
                Debug.lockLeave(this, "queueRequest", "New Request", this);
            }

            // Without waiting, no result exists yet. Asynchronous callers use the returned request
            // and its listeners instead.
            return waitFlag ? result : null;
        }

        /**
         * Queues a request that is expected to be returning an integer result
         * (based on end user selection normally) and then returns it.
         *
         * @return integer result; -1 will be returned if there is no result
         */
        int queueRequestIntResult()
        {
            queueRequest();

            // null means the dialog was never shown or its window was closed. UNINITIALIZED_VALUE
            // means it was hidden with no value set. Both map to -1, the same value as
            // CLOSED_OPTION.
            if (result == null) return -1;
            if (result == ModalDialog.UNINITIALIZED_VALUE) return -1;

            // With explicit options the result is the option object itself, matched by identity to
            // return its index. With options {"Save", "Discard"}, choosing "Discard" gives 1. A
            // result that matches no option gives -1.
            if (optionSet != null) {
                for(int ix=0; ix<optionSet.length; ix++) {
                    if (result == optionSet[ix]) return ix;
                }

                return -1;
            }

            if (result instanceof Number) {
                // Standard option types return an Integer such as YES_OPTION, which is passed
                // through unchanged.
                return ((Number)result).intValue();
            }

            try {
                // This is the last resort for other result types; for example, a String " 2 "
                // gives 2. Anything unparsable is logged and gives -1.
                return Integer.parseInt(result.toString().trim());
            } catch (Throwable t) {
                LogSupport.message(this, "queueRequestIntResult",
                    "Invalid selection type: " + result.getClass() + " (" +
                    result + ')');
                return -1;
            }
        }
    }


    /**
     * The internal list of all outstanding requests and it where it is managed.
     */
    private static class RequestList extends LinkedList
    {
        /**
        * Adds the specified element to the end of this list.
        *
        * @param req    The request to add
        */
        public void addLast(QueuedRequest req)
        {
            Debug.lockEnter(this, "addLast", "Request Queue", this);
            try {
                synchronized(this) {
                    super.addLast(req);

                    // Only the change from empty to non-empty needs a wake-up. The single
                    // processor thread waits only while the list is empty, and its timed wait
                    // rechecks in any case.
                    if (size() == 1) notify();
                }
            } finally {
                Debug.lockLeave(this, "addLast", "Request Queue", this);
            }
        }

        /**
         * Removed a request from the list
         *
         * @param req       The request to be removed
         */
        public void remove(QueuedRequest req)
        {
            Debug.lockEnter(this, "remove", "Request Unqueue", this);
            try {
                synchronized(this) {
                    super.remove(req);
                }
            } finally {
                Debug.lockLeave(this, "remove", "Request Unqueue", this);
            }
        }

        /**
         * Gets the next entry from the list. This call will not return until
         * the entry is available.
         *
         * @return The next request
         */
        public QueuedRequest getNextEntry()
        {
            QueuedRequest result = null;

            Debug.lockEnter(this, "getFirst", "Request Queue", this);
            try {
                synchronized(this) {
                    while (isEmpty()) {
                        try {
                            // The 1.32 s timeout rechecks the list even if a notify was missed.
                            wait(1320);
                        } catch (InterruptedException iex) {
                        }
                    }

                    // The head is read and removed under the same lock. Each request is therefore
                    // handed out once, in arrival order.
                    result = (QueuedRequest)super.getFirst();
                    super.remove(result);
                }
            } finally {
                Debug.lockLeave(this, "getFirst", "Request Queue", this);
            }

            return result;
        }
    }


    /**
     * WorkerThread derived class that manages the processing of dialog
     * requests queued up for UI processing by non-UI threads, arranging those
     * request processing to a consistent order. No work is performed if the
     * request originates on the standard Swing thread.
     */
    private static class ProcessorThread extends WorkerThread
    {
        /** The current request being processed */
        private static QueuedRequest curRequest = null;

        /**
         * Synchronized access to the current request, used to prevent interleaving
         * changes of request.
         *
         * @param req   The request to use
         *
         * @return The previous request; should be restored via a call to
         *         {@link #restoreCurrentRequest}.
         */
        private static synchronized QueuedRequest setCurrentRequest(QueuedRequest req)
        {
            QueuedRequest prev = curRequest;
            curRequest = req;
            return prev;
        }

        /**
         * Restores the current request to the saved value if the current
         * request is still the given entry request, otherwise clears it.
         *
         * @param req   The request to use
         * @param was   The entry request
         */
        private static synchronized void restoreCurrentRequest(QueuedRequest req, QueuedRequest was)
        {
            if (curRequest == was) curRequest = req;
            else curRequest = null;
        }

        /**
         * Reparent's any current dialog (if any), to the specified window. This
         * is used to supply <i>override</i> parent routing to force the parent
         * context (and thus default positioning) to a particular frame and
         * virtual device.
         *
         * @param win       The Java window mapped from
         * @param newParent The Java Component to map to
         */
        static synchronized void reparentShowingDialog(Window win, Component newParent)
        {
            QueuedRequest cur = curRequest;
            if (UtilDebug.MODAL_DIALOG.show()) {
                LogSupport.message(ProcessorThread.class,
                    "reparentShowingDialog", "Current request: " + cur);
            }
            // The ProcessorThread class lock keeps curRequest from changing during the reparent.
            // Queued actions inherit the empty reparentDialog and so ignore it.
            if (cur != null) cur.reparentDialog(win, newParent);
        }


        /**
         * Creates the core processing thread for the dialog requests. All new
         * requests are taken one at a time and processed in a first-come
         * first-served order.
         */
        public ProcessorThread()
        {
            // A single daemon thread processes every queued request in arrival order, so at most
            // one queued dialog is shown at a time. It does not keep the JVM alive. It is created
            // and started when ModalDialog is initialized.
            super("ModalDialog Request Processor", Thread.NORM_PRIORITY+1);
            setDaemon(true);
            start();
        }

        /**
         * Executes the actual processing of requests.
         */
        public void run()
        {
            while (!isInterrupted()) {
                QueuedRequest req = null;
                try {
                    req = queue.getNextEntry();

                    // getNextEntry waits until an entry exists, so null is not expected here.
                    if (req == null) continue;

                    if (UtilDebug.MODAL_DIALOG.show()) {
                        LogSupport.message(this, "run",
                            "Processing queued request: " + req.hashCode());

                    }

                    // Errors from a request are caught and logged below, and the loop continues
                    // with the next request.
                    processRequest(req);
                } catch (Throwable t) {
                    LogSupport.exception(this, "run", t, true, req.toString());
                }
            }
        }

        /**
         * Common routine that executes a request, marks it done and notifies
         * any waiting requestor.
         *
         * @param req       The request to be processed
         */
        static void processRequest(QueuedRequest req)
        {
            // processRequest can nest: a waiting call on the Swing thread is processed inline
            // while the processor thread may be showing another dialog. The previous current
            // request is therefore kept and put back afterwards. The current request is the one
            // setParentRemapping moves to a new parent.
            QueuedRequest savedRequest = setCurrentRequest(req);
            Debug.lockEnter(ProcessorThread.class, "processRequest", "Current Request", req);
            try {
                // The request's monitor is held the whole time its dialog is shown. For that
                // reason cancel() hides the dialog before it asks for this monitor.
                synchronized(req) {
                    try {
                        // A request that is already done, for example one cancelled while still
                        // queued, is skipped but still marked and notified.
                        if (!req.isDone()) req.execute();
                    } catch (Throwable t) {
                        LogSupport.exception(ProcessorThread.class,
                            "processRequest", t, true, req.toString());
                    } finally {
                        // This runs even if execute() throws, so a waiting requestor is always
                        // released.
                        req.markDone();
                        req.notify();
                    }
                }
            } finally {
                Debug.lockLeave(ProcessorThread.class, "processRequest", "Current Request", req);
                // The previous request comes back only if nothing replaced this one in the
                // meantime. Otherwise the current request is cleared, so a finished request is
                // never reparented.
                restoreCurrentRequest(savedRequest, req);
            }
        }
    }


    /**
     * The final real request type used by the above static methods to queue up
     * standard dialog requests.
     *
     * @see ModalDialog
     */
    private static class DialogRequest extends QueuedRequest
        implements ModalDialogAsyncRequest
    {
        private int         timeout = NEVER_TIMEOUT;
        private Component   parent = null;
        private String      title = null;
        private JOptionPane optionPane = null;
        private boolean     alwaysOnTop = false;
        private boolean     findShowingAncestor = false;
        /**
         * This is volatile because other threads call isWaiting() while the processor updates it.
         */
        private volatile boolean waiting = true;

        private Component   initFocus = null;
        private Class       initFocusClass = null;
        private int         focusWeight = Integer.MAX_VALUE;

        /**
         * This is volatile because cancel(), isShowing() and the watchdog read it outside the
         * class lock.
         */
        private volatile JDialog    dlg = null;
        private boolean             reparented = false;
        private WindowListener      wListener = null;
        private final Object        listenerLock = new Object();
        private ArrayList<ModalDialogAsyncListener> listenerList = null;

        /**
         * Creates the request to do some task.
         *
         * @param timeout           The timeout to process the dialog
         * @param parent            The typical parent component
         * @param optionPane        The option panel to present
         * @param title             The dialog title
         * @param focus             The initial focus data, may be {@link Class}, {@link Component} or null
         * @param alwaysOnTop       whether the dialog should be contrained always on top of all other windows
         * @param findShowingAncestor
         *                          should the parent be adjusted to a component
         *                          within the chain of parents that is currently showing
         *                          on the desktop
         */
        public DialogRequest(int timeout, Component parent, String title,
            JOptionPane optionPane, Object focus, boolean alwaysOnTop,
            boolean findShowingAncestor)
        {
            super();

            this.timeout = timeout;
            this.parent = parent;
            this.title = title;
            this.optionPane = optionPane;
            this.alwaysOnTop = alwaysOnTop;
            this.findShowingAncestor = findShowingAncestor;

            // The focus argument was checked in makeRequest, so at most one of these two fields is
            // set.
            this.initFocus = (focus instanceof Component)
                ? (Component)focus
                : null;

            this.initFocusClass = (focus instanceof Class)
                ? (Class)focus
                : null;
        }

        /**
         * Executes the well formed request to display the dialog and get the
         * result.
         */
        public void execute()
        {
            // This is cleared before the done check, so isWaiting() turns false once processing
            // starts, even for a request that is then skipped.
            waiting = false;
            if (isDone()) return;

            if (UtilDebug.MODAL_DIALOG.show()) {
                LogSupport.message(this, "execute", "Executing request: " + this);
            }

            wListener = createWindowListener();

            /*
             * The dialog is created under the class lock so that a concurrent
             * reparenting can replace it. The loop below reshows the current
             * dialog after a reparenting, and again whenever the verifier
             * rejects the result.
             */
            synchronized(ModalDialog.class) {
                Component parentComponent = null;

                if (findShowingAncestor) {
                    parentComponent = findShowingAncestor(parent);
                } else {
                    parentComponent = parent;
                    if (!checkShowing(parentComponent, GuiUtils.getDesktopBounds()))
                    {
                        // A parent that is not showing ends the request without a dialog. The
                        // result stays null, an int caller gets -1, and no SHOWN event is fired.
                        return;
                    }
                }

                Window w = findWindow(parentComponent);
                // A parent inside the remapped-from window is replaced by the remapped-to window.
                // That window then serves as the dialog's owner and positions it.
                if (remapFrom != null && w == remapFrom) parentComponent = remapTo;

                // createDialog returns a modal dialog, so setVisible(true) below blocks until the
                // dialog is hidden or disposed.
                dlg = optionPane.createDialog(parentComponent, title);
                if (alwaysOnTop) dlg.setAlwaysOnTop(true);
                // The dialog is packed before positioning because positionWindow centres it using
                // its current size.
                dlg.pack();
                dlg.addWindowListener(wListener);
                positionWindow(dlg, parentComponent);
                reparented = false;

                if (UtilDebug.MODAL_DIALOG.show()) {
                    LogSupport.message(this, "execute", "Created dialog: " + dlg);
                }
            }

            // This fires once, before the dialog is first made visible. Reshows after a
            // reparenting or a rejected verification do not fire it again.
            fireListeners(ModalDialogAsyncEvent.EventType.SHOWN);

            boolean invalid = false;
            while(true) {
                // This returns when the dialog is hidden or disposed. That happens on a user
                // choice, the watchdog, cancel(), or disposal by reparentDialog.
                dlg.setVisible(true);

                boolean wasReparented;
                // The flag is read and cleared under the same class lock that reparentDialog sets
                // it under. Each reparenting therefore causes exactly one reshow, and that reshow
                // uses the new dlg.
                synchronized(ModalDialog.class) {
                    wasReparented = reparented;
                    if (reparented) {
                        reparented = false;
                    }
                }

                if (wasReparented) {
                    if (UtilDebug.MODAL_DIALOG.show()) {
                        LogSupport.message(this, "execute",
                            "Detected reparenting, reshowing: " + this);
                    }
                    continue;
                }

                if (optionPane.getWantsInput()) {
                    // Input panes report the typed or selected value. Other panes report the
                    // chosen option: an Integer for standard option types, or the option object
                    // itself when explicit options were given.
                    result = optionPane.getInputValue();
                } else {
                    result = optionPane.getValue();
                }

                // A rejecting verifier leaves the same dialog to be shown again, with its fields
                // as the user left them.
                if (verifier != null) invalid = !verifier.verify(result, verifierContext);
                if (!invalid) {
                    dlg.dispose();
                    // dlg is cleared so that isShowing(), cancel() and reparentDialog() see no
                    // dialog once the request has its result.
                    dlg = null;
                    return;
                }
            }
        }

        /**
         * Reparent's the current dialog (if any), to the specified window. This
         * is used to supply <i>override</i> parent routing to force the parent
         * context (and thus default positioning) to a particular frame and
         * virtual device.
         *
         * @param win       The Java window mapped from
         * @param newParent The Java Component to map to
         */
        void reparentDialog(Window win, Component newParent)
        {
            // This takes the same class lock as dialog creation in execute(). A reparenting
            // therefore never overlaps the creation of dlg or the reading of the reparented flag.
            synchronized(ModalDialog.class) {
                final JDialog oldDialog = dlg;

                if (oldDialog != null) {
                    Component parentComponent = findShowingAncestor(newParent);
                    Window w = findWindow(parentComponent);

                    if (remapFrom != null && w == remapFrom) parentComponent = remapTo;

                    // The new dialog is built from the same option pane, so the user's selection
                    // and entered text carry over.
                    final JDialog newDialog = optionPane.createDialog(parentComponent, title);
                    oldDialog.removeWindowListener(wListener);
                    // The listener moves with the dialog, so the timeout watchdog and the focus
                    // state continue on the new window.
                    newDialog.addWindowListener(wListener);
                    // The new dialog takes the old dialog's bounds instead of being packed and
                    // positioned again.
                    newDialog.setBounds(oldDialog.getBounds());

                    dlg = newDialog;
                    // This is set together with dlg under the lock. When setVisible returns,
                    // execute() sees the flag and shows the new dialog instead of taking a result.
                    reparented = true;
                    // Disposing the old dialog ends the setVisible call blocked in execute(). It
                    // is deferred to the Swing thread because this method runs on whatever thread
                    // called setParentRemapping.
                    SwingRunnerSupport.invokeLater(new Runnable() {
                        public void run() {
                            oldDialog.dispose();
                        }
                    });

                    if (UtilDebug.MODAL_DIALOG.show()) {
                        LogSupport.message(this, "reparentDialog", "Reparented: " + this);
                    }
                }
            }
        }

        /**
         * Marks this request as completed (overrides super class). If this mark
         * causes completion, then also fires the _DISMISSED_ callback.
         */
        void markDone()
        {
            // This is checked before the superclass sets the flag. DISMISSED therefore fires
            // exactly once, whichever of processRequest or cancel() finishes the request first.
            boolean mustFire = !isDone();

            super.markDone();

            if (mustFire) fireListeners(ModalDialogAsyncEvent.EventType.DISMISSED);
        }

        /**
         * Cancels the request, hiding its dialog if shown. Removes the request
         * from the pending queue (if its there).
         */
        public void cancel()
        {
            Debug.lockEnter(this, "cancel", "Cancel Request", this);
            try {
                JDialog d = dlg;

                // Hiding first ends the modal setVisible call in execute(), which lets
                // processRequest release the request's monitor that the block below needs. Taking
                // the monitor first would stall until the user closed the dialog.
                if (d != null) d.setVisible(false);

                synchronized(this) {
                    // A request that is still queued is removed here and will never show. If it
                    // has already run, markDone fires nothing a second time.
                    queue.remove(this);
                    markDone();
                    notify();
                }
            } finally {
                Debug.lockLeave(this, "cancel", "Cancel Request", this);
            }
        }

        /**
         * Returns whether the request has been completed (ie: its been
         * processed and a result provided).
         *
         * @return true if completed, false if not.
         */
        public boolean isCompleted()
        {
            return isDone();
        }

        /**
         * Returns whether the dialog is currently showing.
         *
         * @return true if dialog is showing, false otherwise
         */
        public boolean isShowing()
        {
            return dlg != null && dlg.isVisible();
        }

        /**
         * Returns whether the dialog is waiting to be shown. This will remain
         * true until processing of the request begins.
         *
         * @return true if waiting, false if it is being processed or has been
         *      completed
         */
        public boolean isWaiting()
        {
            return waiting;
        }

        /**
         * Adds an asyncronous dialog listener to this queued request; a
         * listener that is already registered is not added again. Callbacks
         * are performed in the thread that processes the request.
         *
         * @param l The listener to be added
         */
        public void addListener(ModalDialogAsyncListener l)
        {
            // The list is copy-on-write: every change publishes a new list, so fireListeners can
            // iterate its snapshot without the lock while listeners are added or removed. Adding a
            // listener that is already present does nothing.
            synchronized(listenerLock) {
                int n = 0;

                if (listenerList != null) {
                    if (listenerList.contains(l)) return;
                    n = listenerList.size();
                }

                ArrayList<ModalDialogAsyncListener> copy = new ArrayList<ModalDialogAsyncListener>(n+1);
                if (listenerList != null) copy.addAll(listenerList);

                copy.add(l);
                listenerList = copy;
            }
        }

        /**
         * Reemoves a previously added asyncronous dialog listener.
         *
         * @param l The listener to be removed
         */
        public void removeListener(ModalDialogAsyncListener l)
        {
            synchronized(listenerLock) {
                if (listenerList == null) return;
                if (!listenerList.contains(l)) return;

                ArrayList<ModalDialogAsyncListener> copy = null;
                // Removing the last listener sets the list back to null.
                if (listenerList.size() > 1) {
                    copy = new ArrayList<ModalDialogAsyncListener>(listenerList);
                    copy.remove(l);
                }

                listenerList = copy;
            }
        }


        /**
         * Fires the listeners
         *
         * @param type  Type of the event
         */
        private void fireListeners(ModalDialogAsyncEvent.EventType type)
        {
            // The list is read once, so a listener added during firing is not called for this
            // event.
            ArrayList<ModalDialogAsyncListener> list = listenerList;
            if (list == null) return;

            ModalDialogAsyncEvent ev = null;

            for(Iterator<ModalDialogAsyncListener> itr = list.iterator(); itr.hasNext();) {
                ModalDialogAsyncListener l = itr.next();
                if (l == null) continue;

                // One event object is created on first use and shared by all listeners for this
                // firing.
                if (ev == null) ev = new ModalDialogAsyncEvent(this, type);

                try {
                    switch (type) {
                        case SHOWN:
                            l.dialogShown(ev);
                            break;

                        case DISMISSED:
                            l.dialogDismissed(ev);
                            break;
                    }
                } catch (Throwable t) {
                    // A failing listener is logged, and the remaining listeners are still called.
                    LogSupport.exception(this, "fireListeners", t, true);
                }
            }
        }

        /**
         * Creates the specific window listener that is used to capture events
         * as necessary for handling the dialog.
         *
         * @return The window listener instance to handle the dialog
         */
        private WindowListener createWindowListener()
        {
            return new MDWindowListener();
        }

        /**
         * Retekes a single descendant of the current request component that is
         * assignable to the intiial focus class and if recovered, assigns it
         * as the initial focus; if none is found then no change takes place.
         *
         * @param cmp   The component to check against
         */
        private void findInitFocusComponentByClass(Component cmp)
        {
            // This is a depth-first search, and the first match wins. focusWeight is only ever
            // MAX_VALUE in this code, so the loop ends as soon as initFocus is set. With no match,
            // initFocus stays null and the pane's normal initial selection is used.
            if (initFocusClass.isInstance(cmp)) {
                initFocus = cmp;
                focusWeight = Integer.MAX_VALUE;
                return;
            }

            if (cmp instanceof Container) {
                Component[] list = ((Container)cmp).getComponents();
                for(int ix=0; ix<list.length; ix++) {
                    findInitFocusComponentByClass(list[ix]);
                    if (initFocus != null && focusWeight == Integer.MAX_VALUE) break;
                }
            }
        }

        /* ********************************************************************
         * MDWindowListener
         *
         * Window listener that sets the initial focus of the dialog and hides
         * it when its timeout expires.
         * **********************************************************************/
        private class MDWindowListener extends WindowAdapter
        {
            private volatile LightweightTimer watchdog = null;
            private volatile boolean gotFocus = false;

            private class FocusScheduler implements Runnable
            {
                public void run()
                {
                    // This runs on the Swing thread through invokeLater and delays the focus
                    // action by 133 ms.
                    if (focusizer != null) focusizer.scheduleIn(133);
                }
            }

            private class FocusAction implements Runnable
            {
                public void run()
                {
                    // windowActivated can fire many times, and gotFocus limits the focus request
                    // to the first one.
                    if (gotFocus) return;
                    gotFocus = true;

                    // The class search is deferred until now, when the dialog's components exist.
                    if (initFocus == null && initFocusClass != null) {
                        findInitFocusComponentByClass(optionPane);
                    }

                    if (initFocus != null) {
                        initFocus.requestFocus();
                    } else {
                        optionPane.selectInitialValue();
                    }
                }
            }

            private class WatchdogAction implements Runnable
            {
                public void run()
                {
                    JDialog d = dlg;

                    watchdog = null;
                    // Hiding ends the modal wait in execute(). If no choice was made, the pane
                    // still holds UNINITIALIZED_VALUE, which int callers receive as -1.
                    if (d != null && d.isVisible()) d.setVisible(false);
                }
            }


            private LightweightTimer focusizer = new LightweightTimer(LightweightTimer.CONTEXT_SWING,
                new FocusAction());


            public void windowActivated(WindowEvent we)
            {
                if (!gotFocus && focusizer != null) {
                    SwingRunnerSupport.invokeLater(new FocusScheduler());
                }
            }

            public void windowOpened(WindowEvent we)
            {
                // Timeouts of 0 or less, including NEVER_TIMEOUT, start no watchdog. The null
                // check stops a second timer when a reparented dialog opens with this listener
                // moved over.
                if (timeout > 0 && watchdog == null) {
                    watchdog = new LightweightTimer(LightweightTimer.CONTEXT_SWING,
                        new WatchdogAction());
                    // Seconds are converted to milliseconds in long arithmetic. A timeout of 30
                    // gives 30000 ms, and a value such as 3,000,000 s does not overflow int.
                    watchdog.scheduleIn(((long)timeout)*1000L);
                }
            }

            public void windowClosed(WindowEvent we)
            {
                // Disposal ends the dialog, so the pending timeout is stopped along with it.
                if (watchdog != null) {
                    watchdog.cancel();
                    watchdog = null;
                }
            }

        }
    }


    private static interface Verifier
    {
        /**
         * Returning false has the dialog shown again. The context is the object given with
         * setVerifier.
         */
        public boolean verify(Object selection, Object context);
    }
}

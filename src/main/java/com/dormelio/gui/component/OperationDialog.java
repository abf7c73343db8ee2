/*
 * Shows a small dialog that reports an Operation's progress with a message line, a progress bar, a
 * Cancel button and a status line. The labels stay hidden while their text is blank. A progress
 * value can jump straight to its target or glide there, moved by a Swing timer every 50 ms so that
 * each change takes about one second. The static helpers attach the nested ProgressListener, which
 * creates the dialog later (after a delay, or on request), feeds it progress events and hides and
 * disposes it once the operation finishes, is canceled or fails. Closing the window or pressing
 * Cancel calls cancel() on the operation.
 */
package com.dormelio.gui.component;

import com.dormelio.util.I18n;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.event.Operation;
import com.dormelio.util.event.OperationEvent;
import com.dormelio.util.event.OperationListener;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

public class OperationDialog
    extends EasyDialog
{

    /*---- Class constants ---------------------------------------------------------------*/

    private static final int REFRESH_INTERVAL = 50;
    /**
     * Time in milliseconds over which a gradual progress change is spread. With the 50 ms tick
     * this gives 20 steps, each covering 1/20 of the distance.
     */
    private static final int REACH_TARGET_INTERVAL = 1000;


    /*---- Class methods -----------------------------------------------------------------*/

    public static void trackProgress(Operation operation, Component owner)
    {
        // The dialog appears only if the operation is still running after 1000 ms.
        trackProgress(operation, owner, 1000);
    }

    public static void trackProgress(Operation operation, Component owner, int delay)
    {
        // The listener is left attached to the operation. Its timer is started here if the
        // operation is already running, or later on progressStarted.
        operation.addOperationListener(new ProgressListener(operation, owner, delay));
    }

    public static void trackProgressAndWait(Operation operation, Component owner)
    {
        // This constructor passes a delay of -1, so no show timer is created and the dialog
        // appears only through showDialog().
        ProgressListener l = new ProgressListener(operation, owner);
        operation.addOperationListener(l);
        // Builds and shows the dialog at once, unless the operation has already finished.
        l.showDialog();
    }


    /*---- Constructor -------------------------------------------------------------------*/

    public OperationDialog(Component owner)
    {
        this(owner, null);
    }

    /**
     * The operation may be null, in which case closing the window and pressing Cancel do nothing.
     */
    public OperationDialog(Component owner, Operation operation)
    {
        super(owner, null);
        this.operation = operation;

        final I18n i18n = I18n.create(this);

        setTitle(i18n.getString(StringsProperties.OPERATIONDIALOG_TITLE));
        // Closing the window does not hide it. It only cancels the operation, and the dialog stays
        // until something hides it (ProgressListener does so on progressCanceled).
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e)
            {
                if (OperationDialog.this.operation != null) {
                    OperationDialog.this.operation.cancel();
                }
            }
        });

        // Grid layout: row 0 holds the message across columns 1 and 2, row 1 holds the bar in
        // column 1 and Cancel in column 2, and row 2 holds the status across both columns.
        JPanel c = new JPanel(new GridBagLayout());
        setContent(c);

        // Layout the GUI components using GridBagLayout.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridy = 0;

        gbc.gridx = 1;
        gbc.gridwidth = 2;
        gbc.weightx = 1;
        gbc.insets.left = 0;
        // The single space gives the label a text height before any message is set. The label
        // stays hidden until setMessage supplies non-blank text.
        messageLabel = new JLabel(" ");
        messageLabel.setVisible(false);
        c.add(messageLabel, gbc);

        gbc.gridy++;
        // The same constraints object is reused, so this top inset of 6 also applies to every
        // later row.
        gbc.insets.top = 6;

        gbc.gridx = 1;
        gbc.gridwidth = 1;
        gbc.weightx = 1;
        gbc.insets.left = 0;
        progressBar = new JProgressBar();
        progressBar.setPreferredSize(
            new Dimension(250,progressBar.getPreferredSize().height));
        // The bar stays indeterminate until a non-negative progress value arrives.
        progressBar.setIndeterminate(true);
        c.add(progressBar, gbc);

        gbc.gridx = 2;
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        gbc.insets.left = 6;
        cancelButton = new JButton(i18n.getString(
            StringsProperties.OPERATIONDIALOG_CANCELBUTTON));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                if (OperationDialog.this.operation != null) {
                    OperationDialog.this.operation.cancel();
                }
            }
        });
        c.add(cancelButton, gbc);

        gbc.gridy++;
        gbc.insets.top = 6;
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        gbc.weightx = 1;
        gbc.insets.left = 0;
        statusLabel = new JLabel(" ");
        statusLabel.setFont(statusLabel.getFont().deriveFont(Font.PLAIN, 11f));
        statusLabel.setVisible(false);
        c.add(statusLabel, gbc);

        // Sizes the dialog with both labels hidden. setMessage and setStatus pack again whenever a
        // label's visibility flips.
        pack();

        // Each tick moves the float animationValue one animationStep toward animationTarget and
        // shows its truncated int on the bar. The timer stops itself once the bar equals the
        // target.
        animationTimer = new Timer(REFRESH_INTERVAL, new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // If setProgress(-1) ran while an animation was still pending, this tick turns the
                // bar back into a determinate one.
                if (progressBar.isIndeterminate()) {
                    progressBar.setIndeterminate(false);
                }
                if (progressBar.getValue() != animationTarget) {
                    animationValue += animationStep;
                    // Clamps overshoot in either direction. For example, going from 10 to 17 uses
                    // a step of 0.35: after 20 ticks the value reaches 17.0, and any rounding past
                    // it is cut back to exactly 17, so the comparison above ends the animation.
                    if ((animationStep >= 0 && animationValue > animationTarget)
                        || (animationStep < 0 && animationValue < animationTarget)) {
                        animationValue = animationTarget;
                    }
                    progressBar.setValue((int) animationValue);
                }
                else {
                    animationTimer.stop();
                }
            }
        });
    }


    /*---- Public methods ----------------------------------------------------------------*/

    public void setMessage(final String message)
    {
        // Blank or null text hides the label. The dialog is packed only when visibility actually
        // changes, so plain text updates never resize it.
        SwingRunnerSupport.invokeLater(new Runnable()
        {
            public void run()
            {
                messageLabel.setText(message);
                if (message == null || message.trim().length() == 0) {
                    if (messageLabel.isVisible()) {
                        messageLabel.setVisible(false);
                        pack();
                    }
                }
                else {
                    if (!messageLabel.isVisible()) {
                        messageLabel.setVisible(true);
                        pack();
                    }
                }
            }
        });
    }

    public void setProgress(int progress)
    {
        setProgress(progress, true);
    }

    /**
     * A negative progress switches to indeterminate mode and leaves any running timer alone. With
     * gradually false, the bar jumps straight to the value.
     */
    public void setProgress(int progress, boolean gradually)
    {
        if (progress < 0) {
            if (!progressBar.isIndeterminate()) {
                progressBar.setIndeterminate(true);
            }
        }
        else {
            if (progressBar.isIndeterminate()) {
                progressBar.setIndeterminate(false);
            }
            if (gradually) {
                // Every call retargets from the bar's current value, so a new value arriving
                // mid-animation still gets about one second to reach. For example, moving from 40
                // to 60 gives a step of 20*50/1000 = 1.0 per tick.
                animationTarget = progress;
                // The float divisor keeps small changes from truncating to zero: in int
                // arithmetic, 7*50/1000 would be 0.
                animationStep = (((progress - progressBar.getValue()) *
                    REFRESH_INTERVAL) / (float) REACH_TARGET_INTERVAL);
                synchronized (animationTimer) {
                    if (!animationTimer.isRunning()) {
                        animationTimer.start();
                    }
                }
            }
            else {
                // The timer is stopped first so that a pending tick cannot move the bar away from
                // the value set here.
                animationTimer.stop();
                animationValue = progress;
                animationTarget = progress;
                animationStep = 0;
                progressBar.setValue(progress);
            }
        }
    }

    public void setStatus(final String status)
    {
        SwingRunnerSupport.invokeLater(new Runnable()
        {
            public void run()
            {
                statusLabel.setText(status);
                if (status == null || status.trim().length() == 0) {
                    if (statusLabel.isVisible()) {
                        statusLabel.setVisible(false);
                        pack();
                    }
                }
                else {
                    if (!statusLabel.isVisible()) {
                        statusLabel.setVisible(true);
                        pack();
                    }
                }
            }
        });
    }

    public void addCancelListener(ActionListener l)
    {
        cancelButton.addActionListener(l);
    }

    public void removeCancelListener(ActionListener l)
    {
        cancelButton.removeActionListener(l);
    }

    public void dispose()
    {
        // Stops the animation timer so it does not keep firing for a disposed dialog.
        animationTimer.stop();
        super.dispose();
    }


    /*---- Instance variable declarations ------------------------------------------------*/

    private Operation operation;
    private JLabel messageLabel;
    private JProgressBar progressBar;
    private JButton cancelButton;
    private JLabel statusLabel;
    private Timer animationTimer;
    /**
     * The fractional bar position. Because the bar holds only ints, this float keeps steps smaller
     * than 1 from being lost.
     */
    private float animationValue = 0f;
    private int animationTarget = 0;
    /**
     * Signed per-tick increment. It is negative when the target is below the current value.
     */
    private float animationStep = 0f;


    /*---- Nested classes ----------------------------------------------------------------*/

    private static class ProgressListener
        implements ActionListener, OperationListener
    {
        public ProgressListener(Operation operation, Component owner)
        {
            // A delay of -1 means no show timer is created.
            this(operation, owner, -1);
        }

        public ProgressListener(Operation operation, Component owner, int delay)
        {
            this.operation = operation;
            this.owner = owner;
            if (delay != -1) {
                showTimer = new Timer(delay, this);
                showTimer.setRepeats(false);
            }

            // A finished operation never gets a dialog. A running one starts the show timer now,
            // while one not yet started waits for progressStarted.
            if (operation.isFinished()) {
                operation.removeOperationListener(this);
            }
            else if (operation.isRunning() && showTimer != null) {
                showTimer.start();
            }
        }

        /**
         * actionPerformed ignores its event, so passing null is enough to build and show the
         * dialog right away.
         */
        public void showDialog()
        {
            actionPerformed(null);
        }


        /*---- ActionListener methods ----*/

        public void actionPerformed(ActionEvent e)
        {
            // Stopping the timer keeps a timer-triggered show from following a show that was
            // already requested.
            if (showTimer != null) {
                showTimer.stop();
            }

            // Nothing is shown if the operation ended while the delay was running.
            if (operation.isFinished()) {
                return;
            }

            dialog = new OperationDialog(owner, operation);
            dialog.setMessage(operation.getName());
            dialog.setStatus(operation.getProgressStatus());
            long size = operation.getSize();
            // A size of -1 means the total is unknown, so the bar runs indeterminate.
            if (size == -1) {
                dialog.setProgress(-1);
            }
            else {
                // Percentage is 100 * done / size, computed in long before the division: 250 of
                // 1000 gives 25. The first value is set without animation, so the dialog opens at
                // the current percentage.
                dialog.setProgress((int) ((double) ((((long) 100) *
                    operation.getProgressSize())) / (double) size), false);
            }
            dialog.setVisible(true);
        }

        /*---- OperationListener methods ----*/

        public void progressStarted(OperationEvent e)
        {
            if (showTimer != null) {
                showTimer.start();
            }
        }

        public void progressChanged(OperationEvent e)
        {
            // Events that arrive before the dialog exists are ignored, because the dialog reads
            // fresh state from the operation when it is created.
            if (dialog != null) {
                long size = operation.getSize();
                if (size == -1) {
                    dialog.setProgress(-1);
                }
                else {
                    dialog.setProgress((int) ((double) ((((long) 100) *
                        operation.getProgressSize())) / (double) size));
                }
                dialog.setStatus(operation.getProgressStatus());
            }
        }

        public void progressFinished(OperationEvent e)
        {
            // Each of the three terminal events does the same cleanup: detach from the operation,
            // cancel any pending show, then hide and dispose the dialog if it was shown.
            operation.removeOperationListener(this);
            if (showTimer != null) {
                showTimer.stop();
            }
            if (dialog != null) {
                dialog.setVisible(false);
                dialog.dispose();
            }
        }

        public void progressCanceled(OperationEvent e)
        {
            operation.removeOperationListener(this);
            if (showTimer != null) {
                showTimer.stop();
            }
            if (dialog != null) {
                dialog.setVisible(false);
                dialog.dispose();
            }
        }

        public void progressError(OperationEvent e)
        {
            operation.removeOperationListener(this);
            if (showTimer != null) {
                showTimer.stop();
            }
            if (dialog != null) {
                dialog.setVisible(false);
                dialog.dispose();
            }
        }

        /*---- Instance variable declarations ----*/

        private Operation operation;
        private Component owner;
        /**
         * Null when the delay is -1.
         */
        private Timer showTimer;
        /**
         * Null until the dialog has been shown.
         */
        private OperationDialog dialog;
    }
}

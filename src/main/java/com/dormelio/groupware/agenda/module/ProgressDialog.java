package com.dormelio.groupware.agenda.module;

import com.dormelio.groupware.agenda.Operation;
import com.dormelio.groupware.agenda.event.ProgressEvent;
import com.dormelio.groupware.agenda.event.ProgressListener;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * ProgressDialog - provides a visual progress indicator.
 *
 */
class ProgressDialog
	extends EasyDialog
{
	/**
	 * the interval at which the progress bar value is updated to reach the
	 * next target value.
	 */
	private static final int REFRESH_INTERVAL = 50;

	/**
	 * the time within which the progress bar value tries to reach its target
	 * value; also the default delay before the dialog is shown.
	 */
	private static final int REACH_TARGET_INTERVAL = 1000;

	/**
	 * the progress operation being tracked
	 */
	Operation operation;

	/** the message label */
	private JLabel messageLabel;
	/** the progress meter */
	private JProgressBar progressBar;
	/** button to cancel the operation */
	private JButton cancelButton;
	/** the status label */
	private JLabel statusLabel;
	/** timer used to animate the progress bar value */
	private Timer animationTimer;
	/** the value used for progress bar animation */
	private float animationValue = 0;
	/** the target value that the progress bar value is moving towards */
	private int animationTarget = 0;
	/** the step of animation */
	private float animationStep = 0;


	/**
	 * Bind a progress dialog to an operation.  Once displayed, the dialog will
	 * remain in sync with the progress of the operation until it finishes, is
	 * canceled or fails.  If the operation completes before the dialog is
	 * shown, it is not displayed at all.
	 *
	 * @param operation  the operation to track
	 * @param owner  the invoker of the operation
	 *
	 * @see Operation#addProgressListener
	 */
	public static void trackProgress(Operation operation, JComponent owner)
	{
		// The default display delay reuses the one-second target interval.
		trackProgress(operation, owner, REACH_TARGET_INTERVAL);
	}


	/**
	 * Bind a progress dialog to an operation.  Once displayed, the dialog will
	 * remain in sync with the progress of the operation until it finishes, is
	 * canceled or fails.  If the operation completes before the dialog is
	 * shown, it is not displayed at all.
	 *
	 * @param operation  the operation to track
	 * @param owner  the invoker of the operation
	 * @param delay  the length of time to delay progress dialog display
	 *
	 * @see Operation#addProgressListener
	 */
	public static void trackProgress(Operation operation, JComponent owner,
		int delay)
	{
		operation.addProgressListener(new OperationListener(operation, owner,
			delay));
	}


	/**
	 * Create a new progress dialog that is not bound to any operation.
	 *
	 * @param owner  the dialog's owner
	 */
	public ProgressDialog(JComponent owner)
	{
		this(owner, null);
	}


	/**
	 * Create a new progress dialog.  Closing the dialog or pressing its cancel
	 * button cancels the operation.
	 *
	 * @param owner  the dialog's owner
	 * @param operation  the operation to track, or <code>null</code> if not
	 *   bound to an operation
	 */
	public ProgressDialog(JComponent owner, Operation operation)
	{
		super(owner, null);
		this.operation = operation;

		I18n i18n = new I18n(this);
		setTitle(i18n.getString("ProgressDialog.title"));

		GridBagConstraints gbc;
		// Closing the window does not hide it. It only asks the operation to cancel. When the
		// dialog is created through trackProgress, the cancel event then hides and disposes it.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				// An unbound dialog (operation null) ignores the close request and stays open.
				if (ProgressDialog.this.operation != null)
				{
					ProgressDialog.this.operation.cancel();
				}
			}
		});
		JPanel c = new JPanel(new GridBagLayout());
		setContent(c);

		// add message
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridy = 0;
		gbc.gridx = 1;
		gbc.gridwidth = 2;
		gbc.weightx = 1.0;
		gbc.insets.left = 0;
		messageLabel = new JLabel(" ");
		// Both labels start hidden. They are shown only once they get non-blank text.
		messageLabel.setVisible(false);
		c.add(messageLabel, gbc);

		// add progress bar
		gbc.gridy++;
		gbc.insets.top = 6;
		gbc.gridx = 1;
		gbc.gridwidth = 1;
		gbc.weightx = 1.0;
		gbc.insets.left = 0;
		progressBar = new JProgressBar();
		// Fixes the width at 250 pixels and keeps the look-and-feel height.
		progressBar.setPreferredSize(
			new Dimension(250, progressBar.getPreferredSize().height));
		progressBar.setIndeterminate(true);
		c.add(progressBar, gbc);

		// add cancel button
		gbc.gridx = 2;
		gbc.gridwidth = 1;
		gbc.weightx = 0;
		gbc.insets.left = 6;
		cancelButton =
			new JButton(i18n.getString("ProgressDialog.cancelButton"));
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (ProgressDialog.this.operation != null)
				{
					ProgressDialog.this.operation.cancel();
				}
			}
		});
		c.add(cancelButton, gbc);

		// add status description
		gbc.gridy++;
		gbc.insets.top = 6;
		gbc.gridx = 1;
		gbc.gridwidth = 2;
		gbc.weightx = 1.0;
		gbc.insets.left = 0;
		statusLabel = new JLabel(" ");
		statusLabel.setFont(statusLabel.getFont().deriveFont(Font.PLAIN, 11f));
		statusLabel.setVisible(false);
		c.add(statusLabel, gbc);

		pack();

		animationTimer = new Timer(REFRESH_INTERVAL, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// A gradual update can land while the bar is indeterminate, so the first tick
				// switches it to determinate before moving the value.
				if (progressBar.isIndeterminate())
				{
					progressBar.setIndeterminate(false);
				}
				// The timer keeps running until the bar's integer value equals the target exactly.
				// It then stops itself, and setProgress starts it again for the next target.
				if (progressBar.getValue() != animationTarget)
				{
					// update value
					animationValue += animationStep;
					if ((animationStep >= 0) == (animationValue >= animationTarget))
					{
						animationValue = animationTarget;
					}
					progressBar.setValue((int) animationValue);
				} else
				{
					animationTimer.stop();
				}
			}
		});
	}


	/**
	 * Set the progress message.
	 *
	 * @param message  the message
	 */
	public void setMessage(final String message)
	{
		Debug.swingInvokeLater(new Runnable()
		{
			public void run()
			{
				messageLabel.setText(message);
				// Null or whitespace-only text hides the label. The dialog is repacked only when
				// visibility actually changes, so its size follows the rows shown.
				if (message == null || message.trim().length() == 0)
				{
					if (messageLabel.isVisible())
					{
						messageLabel.setVisible(false);
						pack();
					}
				} else
				{
					if (!messageLabel.isVisible())
					{
						messageLabel.setVisible(true);
						pack();
					}
				}
			}
		});
	}


	/**
	 * Reflect the progress of the task, shown gradually.  A negative value
	 * places the progress meter in an indeterminate state and no progress
	 * value is visible.
	 *
	 * @param progress  the current progress value
	 */
	public void setProgress(int progress)
	{
		setProgress(progress, true);
	}


	/**
	 * Reflect the progress of the task.  A negative value places the progress
	 * meter in an indeterminate state and no progress value is visible.
	 *
	 * @param progress  the current progress value
	 * @param gradually  <code>true</code> to display progress gradually;
	 *   <code>false</code> to display progress immediately
	 */
	public void setProgress(int progress, boolean gradually)
	{
		if (progress < 0)
		{
			if (!progressBar.isIndeterminate())
			{
				progressBar.setIndeterminate(true);
			}
		} else
		{
			if (progressBar.isIndeterminate())
			{
				progressBar.setIndeterminate(false);
			}
			if (gradually)
			{
				animationTarget = progress;
				// Each tick moves the bar 1/20 of the remaining distance (50 / 1000 ms), so it
				// reaches the target in about one second. From 10 to 70, the step is 3.0 per tick.
				// The distance is measured from the bar's current value, so a new target set
				// mid-animation gets a new step.
				animationStep =
					(progress - (float) progressBar.getValue()) *
					REFRESH_INTERVAL / REACH_TARGET_INTERVAL;
				synchronized (animationTimer)
				{
					if (!animationTimer.isRunning())
					{
						animationTimer.start();
					}
				}
			} else
			{
				// Immediate mode cancels any running animation and aligns animationValue with the
				// bar. A later gradual update then starts from the shown value instead of a stale
				// one.
				animationTimer.stop();
				animationValue = progress;
				animationTarget = progress;
				animationStep = 0;
				progressBar.setValue(progress);
			}
		}
	}


	/**
	 * Set the progress status.
	 *
	 * @param status  the new status
	 */
	public void setStatus(final String status)
	{
		Debug.swingInvokeLater(new Runnable()
		{
			public void run()
			{
				statusLabel.setText(status);
				if (status == null || status.trim().length() == 0)
				{
					if (statusLabel.isVisible())
					{
						statusLabel.setVisible(false);
						pack();
					}
				} else
				{
					if (!statusLabel.isVisible())
					{
						statusLabel.setVisible(true);
						pack();
					}
				}
			}
		});
	}


	/**
	 * Add an action listener to hear when the cancel button is pressed.
	 *
	 * @param l  the <code>ActionListener</code> to add
	 */
	public void addCancelListener(ActionListener l)
	{
		cancelButton.addActionListener(l);
	}


	/**
	 * Remove a previously added action listener.
	 *
	 * @param l  the listener to remove
	 */
	public void removeCancelListener(ActionListener l)
	{
		cancelButton.removeActionListener(l);
	}


	/**
	 * Stop the progress animation and dispose the dialog.
	 */
	public void dispose()
	{
		// The animation timer is stopped first, so no tick touches the bar after disposal.
		animationTimer.stop();
		super.dispose();
	}


	/**
	 * OperationListener - listener that displays and removes a dialog based on
	 * listened operation status.
	 *
	 */
	private static class OperationListener
		implements ActionListener, ProgressListener
	{
		/** the bound operation */
		private Operation operation;

		/** the owner of the progress dialog */
		private JComponent owner;

		/** timer for delayed showing of the progress dialog */
		private Timer showTimer;

		/** the progress dialog */
		private ProgressDialog dialog;

		/** set once the operation has ended, so a pending show is skipped */
		private volatile boolean closed;


		/**
		 * Creates a new operation listener with the given delay.
		 *
		 * @param operation  the operation to track
		 * @param owner  the progress dialog's owner
		 * @param delay  the delay to wait before showing the progress dialog
		 */
		public OperationListener(Operation operation, JComponent owner,
			int delay)
		{
			this.operation = operation;
			this.owner = owner;

			// This is a one-shot timer. When it fires after `delay` ms, actionPerformed builds and
			// shows the dialog. If the operation ends first, the timer is stopped and no dialog is
			// ever created.
			showTimer = new Timer(delay, this);
			showTimer.setRepeats(false);

			// remove any completed operation
			if (operation.isFinished())
			{
				operation.removeProgressListener(this);
			}

			// start showTimer if operation is running
			else if (operation.isRunning())
			{
				showTimer.start();
			}
		}


		/**
		 * Display the progress dialog.
		 *
		 * @param e  the event that characterizes the action
		 */
		public void actionPerformed(ActionEvent e)
		{
			dialog = new ProgressDialog(owner, operation);
			dialog.setMessage(operation.getName());
			dialog.setStatus(operation.getProgressStatus());

			// A size of -1 means the total is unknown, so the bar goes indeterminate. Otherwise
			// the value is a percentage: 300 of 1200 gives 25.
			long size = operation.getSize();
			if (size == -1)
			{
				dialog.setProgress(-1);
			} else
			{
				// The first value is shown immediately, because the bar starts at 0 and animating
				// would understate progress already made. Later updates animate.
				dialog.setProgress(
					(int) (100 * operation.getProgressSize() / (double) size), false);
			}

			Debug.swingInvokeLater(new Runnable()
			{
				public void run()
				{
					if (!closed)
					{
						dialog.setVisible(true);
					}
				}
			});
		}


		/**
		 * Start the show timer.
		 *
		 * @param e  the progress event
		 */
		public void progressStarted(ProgressEvent e)
		{
			showTimer.start();
		}


		/**
		 * Sync the dialog to operation status.
		 *
		 * @param e  the progress event
		 */
		public void progressChanged(ProgressEvent e)
		{
			// Changes reported before the delay expires are ignored. The dialog reads the current
			// state when it is created.
			if (dialog != null)
			{
				long size = operation.getSize();
				if (size == -1)
				{
					dialog.setProgress(-1);
				} else
				{
					dialog.setProgress(
						(int) (100 * operation.getProgressSize() / (double) size));
				}
				dialog.setStatus(operation.getProgressStatus());
			}
		}


		/**
		 * Remove the dialog.
		 *
		 * @param e  the progress event
		 */
		public void progressFinished(ProgressEvent e)
		{
			// All three terminal events detach the listener, cancel a pending show and dispose any
			// dialog already shown.
			operation.removeProgressListener(this);
			showTimer.stop();
			closed = true;
			if (dialog != null)
			{
				dialog.setVisible(false);
				dialog.dispose();
			}
		}


		/**
		 * Remove the dialog.
		 *
		 * @param e  the progress event
		 */
		public void progressCanceled(ProgressEvent e)
		{
			operation.removeProgressListener(this);
			showTimer.stop();
			closed = true;
			if (dialog != null)
			{
				dialog.setVisible(false);
				dialog.dispose();
			}
		}


		/**
		 * Remove the dialog.
		 *
		 * @param e  the progress event
		 */
		public void progressError(ProgressEvent e)
		{
			operation.removeProgressListener(this);
			showTimer.stop();
			closed = true;
			if (dialog != null)
			{
				dialog.setVisible(false);
				dialog.dispose();
			}
		}
	}
}

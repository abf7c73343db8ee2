package com.dormelio.gui.component;

import com.dormelio.gui.ModalDialog;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Display a progress monitor with steps.
 * <p/>
 * For example:
 * <pre>
 * String[] steps = { "Dialing...", "Ringing...", "Authenticating..." };
 * ProgressSteps progress = new ProgressSteps(someFrame, "Connecting to 1-800-555-1212",
 *                  "Connection Progress", steps);
 * while(!progress.isDone()) {
 * 		System.err.println("Progress: " + progress);
 * 		Thread.sleep(4000);
 * 		if (progress.isCanceled())
 * 			break;
 * 		progress.nextStep();
 * }
 * progress.close();
 * </pre>
 */
public class ProgressSteps {

	private ProgressDialog monitor = null;

	/**
	 * Defaults to 1 so a null or empty steps array still gives a one-step progress that is done
	 * after a single nextStep().
	 */
	private int numSteps = 1;
	private int curStep = 0;
	private String[] steps = null;


	/**
	 * Create and show the progress dialog with steps.
	 * 
	 * @param parent
	 *            - message dialog's parent
	 * @param message
	 *            - message dialog message
	 * @param title
	 *            - message dialog title
	 * @param steps
	 *            - array with string labels for steps.
	 */
	public ProgressSteps(Component parent, Object message, String title, String[] steps) {
		this(parent, null, message, title, steps, false); // non-modal
	}


	/** create non-modal progress dialog with icon and steps. */
	public ProgressSteps(Component parent, Icon icon, Object message, String title, String[] steps) {
		this(parent, icon, message, title, steps, false); // non-modal
	}


	/**
	 * Create and show the progress dialog with steps.
	 * 
	 * @param parent
	 *            - message dialog's parent
	 * @param icon
	 *            - message dialog's icon
	 * @param message
	 *            - message dialog message
	 * @param title
	 *            - message dialog title
	 * @param steps
	 *            - array with string labels for steps.
	 * @param modal
	 *            - TRUE if dialog should be modal
	 */
	public ProgressSteps(Component parent, Icon icon, Object message, String title, String[] steps, boolean modal) {

		String initStep = null;
		// A null or empty array leaves steps null and the first note null; only the step count
		// changes.
		if (steps != null && steps.length > 0) {
			this.steps = steps;
			initStep = steps[0];
			numSteps = steps.length;
		}

		// The dialog's range runs from 0 to numSteps and starts at step 0.
		monitor = new ProgressDialog(parent, icon, message, title, initStep, 0, numSteps, modal);
		// Pack sizes the dialog before it is positioned and shown.
		monitor.pack();
		ModalDialog.positionWindow(monitor, parent);
		monitor.show();
	}

	// *-------------------------------------------------------------------------
	// *
	// * Steps Handling
	// *
	// *-------------------------------------------------------------------------

	public class CanceledOperationException extends RuntimeException {

		/**
		 * Inner, not static, so only a ProgressSteps instance can create it, as checkCanceled
		 * does.
		 */
		public CanceledOperationException(String message) {
			super(message);
		}
	} // end of CanceledOperationException


	/** Check if user canceled the progress dialog. */
	public void checkCanceled(String message) {
		// Unchecked, so work code can abort on cancel without declaring the exception.
		if (isCanceled()) {
			throw new CanceledOperationException(message);
		}
	}


	/** Check if user canceled the progress dialog. */
	public void checkCanceled() {
		checkCanceled("operation canceled by user.");
	}


	/** Return TRUE if user canceled the progress dialog. */
	public boolean isCanceled() {
		return monitor.isCanceled();
	}


	/** Return TRUE if all steps are done. */
	public boolean isDone() {
		// Done once every step has been passed. With 3 steps, curStep goes 0, 1, 2 and is done
		// after the third nextStep().
		return curStep >= numSteps;
	}


	/** return the progress monitor */
	public ProgressDialog getDialog() {
		return monitor;
	}


	/** return the current step */
	public int getStep() {
		return curStep;
	}


	/** return the progress text of the current step */
	public String getStepText() {
		// Past the last step this returns "" rather than failing.
		if (steps != null && curStep >= 0 && curStep < steps.length)
			return steps[curStep];
		else
			return "";
	}


	/** return the number of steps */
	public int getNumSteps() {
		return numSteps;
	}


	/**
	 * Move to the next step and check if the progress is done.
	 */
	public boolean nextStep() {
		String note = null;
		// Not clamped: the last call passes curStep == numSteps with a null note, and further
		// calls keep counting.
		curStep++;
		if (steps != null && curStep >= 0 && curStep < steps.length) {
			note = steps[curStep];
		}
		monitor.setProgress(curStep, note);
		return isDone();
	}


	/** Close the dialog. */
	public void close() {
		monitor.close();
	}


	public String toString() {
		// Shown 1-based. At step index 1 of 3 this gives "Ringing... (2/3)"; once done it gives "
		// (4/3)" with empty text.
		return super.toString() + " " + getStepText() + " (" + (curStep + 1) + "/" + numSteps + ")";
	}


	public static void main(String[] args) {

		Icon telIcon = new ImageIcon("vClass/com/dormelio/groupware/telephony/images/TelephoneSmall.png");
		final String testMsg = "Connecting to 1-800-555-1212";
		final String[] testSteps = { "Dialing...", "Ringing...", "Authenticating..." };

		// Builds the frame and dialog on the event thread.
		Runnable r = new Runnable() {

			public void run() {

				final JFrame parent = new JFrame("Main Frame");
				parent.setBounds(32, 32, 800, 440);
				parent.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				parent.show();

				final ProgressSteps progress = new ProgressSteps(parent, telIcon, testMsg, "Connection Progress",
						testSteps);

				// make progress

				Runnable r2 = new Runnable() {

					public void run() {

						try {
							// Gives the dialog a moment to appear before the first step.
							Thread.sleep(1000);
						} catch (Throwable thr) {
						}

						while (!progress.isDone()) {

							try {
								Thread.sleep(4000);
							} catch (Throwable thr) {
							}
							// Cancel is checked after each wait and before advancing, so a cancel
							// during the wait stops without a further step.
							if (progress.isCanceled())
								break;
							progress.nextStep();
							System.err.println("Progress steps: " + progress);
						}

						try {
							Thread.sleep(1000);
						} catch (Throwable thr) {
						}

						
						Runnable r3 = new Runnable() {

							public void run() {
								parent.dispose();
							}


						};
						// Disposal is queued back onto the event thread from the worker.
						SwingUtilities.invokeLater(r3);
					}


				};
				// Steps advance on a separate thread so the sleeps never block the event thread.
				Thread t = new Thread(r2);
				t.start();
			}


		};

		SwingUtilities.invokeLater(r);
	}


}

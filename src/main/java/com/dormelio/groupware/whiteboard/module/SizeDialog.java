package com.dormelio.groupware.whiteboard.module;

import com.dormelio.compatibility.CDialog;
import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.module.ui.ScreenSizePanel;
import com.dormelio.groupware.whiteboard.module.ui.ScreenSizePanelListener;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A screen size selection dialog.

 */
public class SizeDialog extends CDialog implements ScreenSizePanelListener
{
	private I18n i18n = I18n.create(this);

	private int screenWidth;
	private int screenHeight;
	private ScreenSizePanel sizePanel;

	private JButton okButton = new JButton();
	private JButton cancelButton = new JButton();

	/**
	 * Starts as true, so any way of closing the dialog other than an accepted OK reports it as
	 * cancelled.
	 */
	private boolean cancelled = true;
	
	/**
	 * Instance creator.
	 */
	public SizeDialog(WhiteboardContext context, String title, boolean modal,
		int defaultWidth, int defaultHeight, int maxWidth, int maxHeight)
	{
		// Initialize superclass
		super(context.getBean().getAppFrame(), title, modal);

		// Save current size
		this.screenWidth = defaultWidth;
		this.screenHeight = defaultHeight;

		// Initialize buttons
		okButton.setText(i18n.getString("FileUtils.okButton"));
		cancelButton.setText(i18n.getString("FileUtils.cancelButton"));

		// Assemble window contents
		sizePanel = new ScreenSizePanel(context, this, maxWidth, maxHeight);
		// The panel starts at the size given to the constructor, which is also what the getters
		// return if OK is never accepted.
		sizePanel.setDefaultSize(new Dimension(screenWidth, screenHeight));

		Container contentPanel = getContentPane();
		contentPanel.setLayout(new BorderLayout());
		contentPanel.add(sizePanel,BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel(new GridBagLayout());
		buttonPanel.add(okButton,
			new GridBagConstraint(0, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(5, 5, 5, 5), 0, 0));
		buttonPanel.add(cancelButton,
			new GridBagConstraint(1, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(5, 5, 5, 5), 0, 0));
		contentPanel.add(buttonPanel,BorderLayout.SOUTH);

		// Wire OK button to accept the entered size
		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// If the entry is invalid, the dialog stays open and keeps the cancelled flag
				// unchanged; nothing here tells the user why.
				if (sizePanel.isSizeValid())
				{
					// The current size is passed in; a null result keeps the previous width and
					// height.
					Dimension size = sizePanel.getSize(
						new Dimension(screenWidth, screenHeight));

					if (size!=null)
					{
						screenHeight = size.height;
						screenWidth = size.width;
					}

					// The flag is cleared before hide() so that a modal caller resumed by hide()
					// already sees false.
					cancelled = false;
					hide();
				}
			}
		});

		// Wire Cancel button to do nothing except close the dialog
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				cancelled = true;
				hide();
			}
		});

		// pack() must run before centering, because the position below is computed from the packed
		// getSize().
		pack();

		// Center over the application frame
		{
			Frame appFrame = context.getBean().getAppFrame();
			Point screenLocation = appFrame.getLocation();
			Dimension screenSize = appFrame.getSize();
			// With the frame at (100, 50) and sized 800x600, a 300x200 dialog lands at (350, 250).
			// A dialog larger than the frame gets a negative offset and sits left of or above it.
			setLocation(screenLocation.x
				+ (screenSize.width - getSize().width) / 2,
				screenLocation.y
				+ (screenSize.height - getSize().height) / 2);
		}
	}

	/**
	 * Returns the user selected screen width (valid after the dialog has been
	 * closed).
	 */
	public int getScreenWidth()
	{
		return screenWidth;
	}
	
	/**
	 * Returns the user selected screen height (valid after the dialog has been
	 * closed).
	 */
	public int getScreenHeight()
	{
		return screenHeight;
	}

	/**
	 * Panel changes are ignored; the size is read only when OK is pressed.
	 */
	public void onScreenSizePanelChange()
	{
	}

	/**
	 * Indicates if the dialog was cancelled.
	 *
	 * @return cancelled
	 */
	public boolean isCancelled()
	{
		return cancelled;
	}
}

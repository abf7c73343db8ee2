/*
 * Shows a received chat message in a dialog with a dismiss button. The constructor builds a header
 * row from the message's sender name and send time, puts the message text below it in a scroll
 * pane whose height follows the text up to a cap, and then scrolls that pane back to the top once
 * Swing has finished its pending work.
 */
package com.dormelio.groupware.chat.module;

import com.dormelio.groupware.chat.Chat;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.text.DateFormat;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

/**
 * This dialog is used to present an announcement message to the user.
 *
 */

public class AnnouncementDisplayDialog
		extends EasyDialog
{
	/**
	 * Creates the dialog.
	 *
	 * @param owner the owner component (used to determine dialog placement)
	 * @param msg   the announcement message to display
	 */
	public AnnouncementDisplayDialog(final Component owner, final Chat msg)
	{
		super(owner, null, false);

		final I18n i18n = I18n.create(AnnouncementDisplayDialog.class);

		setTitle(i18n.getString(StringsProperties.ANNOUNCEMENT_DISPLAY_TITLE));

		final JButton dismissButton =
				makeButton(i18n.getString(StringsProperties.ANNOUNCEMENT_DISPLAY_DISMISS_BUTTON));
		addActionButton(dismissButton);

		// The header row has the sender on the left and the time on the right, with a gray line
		// under it and then a 6-pixel gap.
		JPanel p = new JPanel(new BorderLayout(8, 0));
		p.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY),
				BorderFactory.createEmptyBorder(0, 0, 6, 0)));
		JLabel fromLabel = new JLabel(msg.getOriginator().getName());
		p.add(fromLabel, BorderLayout.WEST);
		// Uses the locale's short time style, so the header shows only the time of day and no
		// date.
		String shortTimeStr = DateFormat.getTimeInstance(DateFormat.SHORT).format(msg.getTimestamp());
		JLabel timeLabel = new JLabel(shortTimeStr);
		p.add(timeLabel, BorderLayout.EAST);

		JPanel c = new JPanel(new BorderLayout(0, 6));
		c.add(p, BorderLayout.NORTH);

		final MultilineLabel messageLabel = new MultilineLabel(msg.getText());
		messageLabel.setFocusable(true);
		// Fixes the label width at 300 before its preferred size is read below for the scroll
		// pane's height.
		messageLabel.setSize(300, Integer.MAX_VALUE);
		messageLabel.setWrapStyleWord(true);
		messageLabel.setMargin(new Insets(2, 4, 2, 4));

		final JScrollPane messagePane = new JScrollPane(messageLabel);
		messagePane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		messagePane.setBorder(BorderFactory.createEmptyBorder());
		// Gives the viewport the label's background, so space under a short message does not show
		// a different color.
		messagePane.getViewport().setBackground(messageLabel.getBackground());
		messagePane.setSize(300, Integer.MAX_VALUE);
		// Caps the pane's height at 480: a label 900 pixels tall gives a 480-pixel pane that
		// scrolls, while a 120-pixel label gives a 120-pixel pane.
		messagePane.setPreferredSize(new Dimension(300, Math.min(messageLabel.getPreferredSize().height, 480)));

		c.add(messagePane, BorderLayout.CENTER);

		setContent(c);

		// Deferred with invokeLater so the scroll bar is reset after the pending layout, and the
		// message opens at its first line.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				messagePane.getVerticalScrollBar().setValue(messagePane.getVerticalScrollBar().getMinimum());
			}
		});
	}
}

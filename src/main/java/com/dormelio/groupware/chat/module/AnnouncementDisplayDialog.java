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
import javax.swing.SwingUtilities;

/**
 * A dialog that displays the content of an incoming announce chat message.
 */
public class AnnouncementDisplayDialog extends EasyDialog
{
	/**
	 * Creates a new announcement display dialog that displays the contents of
	 * a Chat that is an announcement message.
	 *
	 * @param owner       parent for the new dialog
	 * @param msg         announcement message to display
	 */
	public AnnouncementDisplayDialog(Component owner, Chat msg)
	{
		// The title is set from the resource bundle below rather than passed to the superclass.
		super(owner, null, false);

		I18n i18n = I18n.create(AnnouncementDisplayDialog.class);

		setTitle(i18n.getString(StringsProperties.ANNOUNCEMENT_DISPLAY_TITLE));

		final JButton dismissButton = makeButton(
			i18n.getString(StringsProperties.ANNOUNCEMENT_DISPLAY_DISMISS_BUTTON));
		addActionButton(dismissButton);

		JPanel p = new JPanel(new BorderLayout(8, 0));
		p.setBorder(
			BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY),
				BorderFactory.createEmptyBorder(0, 0, 6, 0)));

		JLabel fromLabel = new JLabel(msg.getOriginator().getName());
		p.add(fromLabel, BorderLayout.WEST);

		String shortTimeStr = DateFormat.getTimeInstance(DateFormat.SHORT)
			.format(msg.getTimestamp());
		JLabel timeLabel = new JLabel(shortTimeStr);
		p.add(timeLabel, BorderLayout.EAST);

		JPanel c = new JPanel(new BorderLayout(0, 6));
		c.add(p, BorderLayout.NORTH);

		final MultilineLabel messageLabel = new MultilineLabel(msg.getText());
		messageLabel.setFocusable(true);
		// The width is fixed at 300 before the preferred height is read at 77, so that height is
		// taken at the width the pane shows.
		messageLabel.setSize(300, Integer.MAX_VALUE);
		messageLabel.setWrapStyleWord(true);
		messageLabel.setMargin(new Insets(2, 4, 2, 4));

		final JScrollPane messagePane = new JScrollPane(messageLabel);
		messagePane.setHorizontalScrollBarPolicy(
			JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		messagePane.setBorder(BorderFactory.createEmptyBorder());
		// The viewport background matches the label, so a message shorter than the pane shows no
		// contrasting strip below it.
		messagePane.getViewport().setBackground(messageLabel.getBackground());
		messagePane.setSize(300, Integer.MAX_VALUE);
		// The height is capped at 480; a label preferring 900 pixels gets a 480-high pane that
		// scrolls vertically, and one preferring 200 gets 200.
		messagePane.setPreferredSize(new Dimension(300,
			Math.min(messageLabel.getPreferredSize().height, 480)));

		c.add(messagePane, BorderLayout.CENTER);

		setContent(c);

		/*
		 * Scroll the displayed message to the top, deferred until the pending
		 * layout work on the event thread has been done.
		 */
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				// This runs after the pending layout, so the scroll position is not reset by it.
				messagePane.getVerticalScrollBar().setValue(
					messagePane.getVerticalScrollBar().getMinimum());
			}
		});
	}
}

/*
 * Shows one step of a topic path as a label with hover feedback. Non-terminal steps get a trailing
 * ">" and a smaller font. Hovering enlarges the font, turns the text blue if the listener is
 * navigable, and sets the shared GridBagConstraints weightx to 0; leaving restores it. Releasing
 * the mouse reports the screen, click count and a position below the label to the listener.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.util.I18n;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * Label for one element of a topic path that highlights on hover and reports
 * selections to its listener.
 */
class TopicElement extends JLabel implements MouseListener
{
	I18n i18n = I18n.create(this);
	ScreenModel screen = null;
	Font hotSpotFont = new Font("Dialog", Font.BOLD | Font.ITALIC, 14);
	Font minorHotSpotFont = new Font("Dialog", Font.BOLD | Font.ITALIC, 12);
	Font terminalFont = new Font("Dialog", Font.BOLD, 14);
	Font minorFont = new Font("Dialog", Font.PLAIN, 10);
	boolean terminalElement = false;
	TopicElementListener elementListener;
	GridBagConstraints constraint;
	double normalWeight;

	public TopicElement(String title, Icon icon, boolean isSubScheme, ScreenModel screen,
		boolean isTerminalElement, GridBagConstraints constraint,
		TopicElementListener elementListener)
	{
		super(icon, JLabel.LEFT);
		if (!isTerminalElement)
		{
			// For example, the title "Plans" shows as "Plans>".
			setText(title + ">");
		}
		else
		{
			setText(title);
		}
		this.screen = screen;
		this.elementListener = elementListener;
		this.constraint = constraint;
		// The constraint object is mutated on hover, so its original weightx is saved here for
		// mouseExited to restore.
		this.normalWeight = constraint.weightx;
		this.terminalElement = isTerminalElement;
		setFont(isTerminalElement ? terminalFont : minorFont);
		if (isSubScheme)
		{
			setToolTipText(i18n.getString("TopicElement.groupTip"));
		}
		else
		{
			setToolTipText(i18n.getString("TopicElement.topicTip"));
		}
		addMouseListener(this);
		setOpaque(false);
	}

	public ScreenModel getScreen()
	{
		// Yields null unless the screen exists and is a conference node.
		return screen != null && screen.isConferenceNode() ? screen : null;
	}

	public void mouseClicked(MouseEvent e)
	{
	}

	public void mouseEntered(MouseEvent e)
	{
		if (elementListener.isNavigable())
			setForeground(Color.blue);
		setFont(terminalElement ? hotSpotFont : minorHotSpotFont);
		// Reapplying the constraints requires the parent to use GridBagLayout; otherwise the cast
		// throws ClassCastException.
		constraint.weightx = 0;
		((GridBagLayout) getParent().getLayout()).setConstraints(this, constraint);
	}

	public void mouseExited(MouseEvent e)
	{
		// Resets to black whether or not the hover turned it blue.
		setForeground(Color.black);
		setFont(terminalElement ? terminalFont : minorFont);
		constraint.weightx = normalWeight;
		((GridBagLayout) getParent().getLayout()).setConstraints(this, constraint);
	}

	public void mousePressed(MouseEvent e)
	{
	}

	public void mouseReleased(MouseEvent e)
	{
		if (elementListener.isNavigable())
		{
			TopicElement element = (TopicElement) e.getSource();
			// The y passed is the label's bottom edge in parent coordinates. For example, location
			// y 20 and height 18 give 38. The x is the event's x within the label.
			elementListener.onTopicElementSelection(element.getScreen(), this, e
				.getClickCount(), e.getX(), element.getLocation().y + element.getHeight());
		}
	}
}

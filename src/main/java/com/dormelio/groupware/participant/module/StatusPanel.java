/*
 * Lays out status components in one row of five panels and routes each added component to a panel
 * by its type. Buttons alternate between the outer panels, labels and text components stack in the
 * centre, and anything else alternates between the inner panels.
 */
package com.dormelio.groupware.participant.module;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

public class StatusPanel extends JPanel
{
	private JPanel pStatusLeftmost;
	private JPanel pStatusLeft;
	private JPanel pStatusCenter;
	private JPanel pStatusRight;
	private JPanel pStatusRightmost;

	@Inject
    public StatusPanel(Provider<JPanel> panelProvider)
	{
		super(new GridBagLayout());

		pStatusLeftmost = panelProvider.get();
		pStatusLeft = panelProvider.get();
		pStatusCenter = panelProvider.get();
		pStatusRight = panelProvider.get();
		pStatusRightmost = panelProvider.get();

		// gridx keeps its default, so panels sit left to right in add order; only the centre has
		// weightx 1 and takes spare width, and each later panel has a 6-pixel left gap.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = 0;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;

		gbc.insets.left = 0;
		gbc.weightx = 0;
		add(pStatusLeftmost, gbc);

		gbc.insets.left = 6;
		gbc.weightx = 0;
		add(pStatusLeft, gbc);

		gbc.insets.left = 6;
		gbc.weightx = 1;
		add(pStatusCenter, gbc);

		gbc.insets.left = 6;
		gbc.weightx = 0;
		add(pStatusRight, gbc);

		gbc.insets.left = 6;
		gbc.weightx = 0;
		add(pStatusRightmost, gbc);

		pStatusLeftmost.setLayout(
			new BoxLayout(pStatusLeftmost, BoxLayout.X_AXIS));
		pStatusLeft.setLayout(new BoxLayout(pStatusLeft, BoxLayout.X_AXIS));
		// The centre stacks its components vertically, while the other four lay theirs out in a
		// row.
		pStatusCenter.setLayout(
			new BoxLayout(pStatusCenter, BoxLayout.Y_AXIS));
		pStatusRight.setLayout(new BoxLayout(pStatusRight, BoxLayout.X_AXIS));
		pStatusRightmost.setLayout(
			new BoxLayout(pStatusRightmost, BoxLayout.X_AXIS));
	}

	public void addStatusPane(Component c)
	{
		c.getPreferredSize();

		if (c instanceof AbstractButton) {
			// Ties go to the leftmost panel: the first button lands there, the second on the
			// rightmost, the third on the leftmost again.
			if (pStatusLeftmost.getComponentCount() >
				pStatusRightmost.getComponentCount()) {
				pStatusRightmost.add(c);
			} else {
				pStatusLeftmost.add(c);
			}
		} else if (c instanceof JLabel || c instanceof JTextComponent) {
			pStatusCenter.add(c);
		} else if (pStatusLeft.getComponentCount() >
			pStatusRight.getComponentCount()) {
			pStatusRight.add(c);
		} else {
			pStatusLeft.add(c);
		}
	}

	public void removeStatusPane(Component c)
	{
		// Container.remove ignores a component that is not its child, so calling it on all five
		// panels removes c from whichever one holds it.
		pStatusLeftmost.remove(c);
		pStatusLeft.remove(c);
		pStatusCenter.remove(c);
		pStatusRight.remove(c);
		pStatusRightmost.remove(c);
	}

	public int getStatusPaneCount()
	{
		return pStatusLeftmost.getComponentCount() +
			pStatusLeft.getComponentCount() +
			pStatusCenter.getComponentCount() +
			pStatusRight.getComponentCount() +
			pStatusRightmost.getComponentCount();
	}
}

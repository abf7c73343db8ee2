/*
 * A transparent holder for one caption-source combo box, laid out with a single shared
 * GridBagConstraints. It starts with a hidden placeholder combo; setSourceComponent swaps in the
 * caller's combo, or re-adds the current one when given null, and removeSourceComponent empties
 * the panel. Both add overrides shrink any JComponent's font before adding it, so a swapped-in
 * combo gets the smaller font too.
 */
package com.dormelio.classroom.swing.caption;

import com.dormelio.platform.Platform;
import com.google.inject.Inject;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class CaptionSourcePanel
	extends JPanel
{
	/** Caption source selector */
	private JComboBox                 source;

    /** GridBagConstraints to keep track of constraints */
	private GridBagConstraints  constraints;

	@Inject
	public CaptionSourcePanel()
	{
		setupUI();
	}

	private void setupUI()
	{
		setLayout(new GridBagLayout());
        constraints = new GridBagConstraints();

        // The Aqua look gets negative top and bottom insets, other looks two pixels each.
        if (Platform.getLAF() == Platform.LAF_AQUA)
        {
            constraints.insets.top = -1;
            constraints.insets.bottom = -2;
        }
        else
        {
            constraints.insets.top = 2;
            constraints.insets.bottom = 2;
        }
        constraints.insets.left = 2;
        constraints.insets.right = 2;

        setOpaque(false);

		source = new JComboBox();
		// The prototype sizes the combo to twenty characters wide, whatever its items.
		source.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXX");

		add(source, constraints);
		source.setVisible(false);
	}


	/**
	 * Sets the combo box to the provided component
	 *
	 * @param comp
	 */
	public void setSourceComponent(JComboBox comp)
	{
		if  ( comp != null )
			source = comp;

		removeAll();
		add(source, constraints);
		revalidate();
		repaint();
	}


	@Override
	public Component add(Component comp)
	{
		if ( comp instanceof JComponent )
		{
			fontAdjustment((JComponent) comp);
		}

		return super.add(comp);
	}


	@Override
	public void add(Component comp, Object constraints)
	{
		if ( comp instanceof JComponent )
		{
			fontAdjustment((JComponent) comp);
		}

		super.add(comp, constraints);
	}


	/** Shrinks the component's font to eleven twelfths of the button font. */
	private void fontAdjustment(JComponent comp)
	{
        Font btnFont = UIManager.getFont("Button.font");
        // Example: a 12-point button font gives 11 points.
        Font font = btnFont.deriveFont(btnFont.getSize() * 11.0F / 12.0F);
		comp.setFont(font);
        if (Platform.getLAF() == Platform.LAF_AQUA)
			comp.putClientProperty("JComponent.sizeVariant", "small");
	}

	/**
	 * Removes the source component.
	 */
	public void removeSourceComponent()
	{
		removeAll();
	}
}

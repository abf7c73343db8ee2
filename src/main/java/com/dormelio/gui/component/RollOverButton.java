/*
 * A Swing button that installs the shared roll-over behaviour and can let an optional
 * ButtonMetrics decide its preferred size. Every constructor chains to one of two full
 * constructors, one taking an Action and one taking text and icon. Each of these stores the
 * metrics, calls RollOverBehavior.install, and then copies accessible info from the icon.
 */
package com.dormelio.gui.component;

import com.dormelio.gui.AccessibilityUtils;

import com.dormelio.gui.RollOverBehavior;
import java.awt.Dimension;

import javax.accessibility.Accessible;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A JButton with RollOverBehavior behavior.
 * Optionally, this can also use {@link ButtonMetrics} 
 * to handle size issues.
 */
public class RollOverButton extends JButton
{
	/**
	 * When null, getPreferredSize falls back to the normal JButton sizing.
	 */
	private ButtonMetrics			btnMetrics = null;
	
	public RollOverButton()
	{
		this(null, (Icon) null, null);
	}
	
	public RollOverButton(ButtonMetrics metrics)
	{
		this(null, (Icon) null, metrics);
	}
	
	public RollOverButton(Action action)
	{
		this(action, (ButtonMetrics) null);
	}
	
	public RollOverButton(Action action, ButtonMetrics metrics)
	{
		super(action);
		this.btnMetrics = metrics;
		RollOverBehavior.install(this);
		setAccessibleInfo();
	}
	
	public RollOverButton(Icon icon)
	{
		this(null, icon, null);
	}
	
	public RollOverButton(Icon icon, ButtonMetrics metrics)
	{
		this(null, icon, metrics);
	}
	
	public RollOverButton(String text)
	{
		this(text, (Icon) null, (ButtonMetrics) null);
	}

	public RollOverButton(String text, ButtonMetrics metrics)
	{
		this(text, (Icon) null, metrics);
	}
	
	public RollOverButton(String text, Icon icon)
	{
		this(text, icon, (ButtonMetrics) null);
	}
	
	public RollOverButton(String text, Icon icon, ButtonMetrics metrics)
	{
		super(text, icon);
		this.btnMetrics = metrics;
		RollOverBehavior.install(this);
		setAccessibleInfo();
	}
		
	/**
	 * Called after construction and after each setIcon, so the accessible info follows the current
	 * icon. A null or non-Accessible icon fails the instanceof test and leaves the existing info
	 * unchanged.
	 */
	private void setAccessibleInfo() 
	{	
		if(this.getIcon() instanceof Accessible){
			AccessibilityUtils.copyAccessibleInfo((Accessible) getIcon(),this);
		}
	}
	
	public void setIcon(Icon icon)
	{
		super.setIcon(icon);
		setAccessibleInfo();
	}
	
	public ButtonMetrics getButtonMetrics()
	{
		return (this.btnMetrics);
	}
	
	public void setButtonMetrics(ButtonMetrics bm)
	{
		this.btnMetrics = bm;
	}
	
	/**
	 * A size set explicitly with setPreferredSize wins over the metrics. With metrics set and no
	 * explicit size, the result comes from computePreferredSize(this).
	 */
	public Dimension getPreferredSize() 
	{
		if(isPreferredSizeSet() || this.btnMetrics == null){
			return(super.getPreferredSize());
		} else {
			return(this.btnMetrics.computePreferredSize(this)); 
		}
	}
}

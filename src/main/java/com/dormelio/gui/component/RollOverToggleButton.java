/*
 * A toggle button that installs the shared roll-over behaviour and can let an optional
 * ButtonMetrics decide its preferred size. Every constructor chains to either the Action
 * constructor or the four-argument text, icon and selected constructor. Only the three-argument
 * text, icon and selected constructor, and the four-argument one it chains to, take an initial
 * selection state; all the others start unselected. Both full constructors store the metrics,
 * install the roll-over behaviour and copy accessible info from the icon, in that order.
 */
package com.dormelio.gui.component;

import com.dormelio.gui.AccessibilityUtils;

import com.dormelio.gui.RollOverBehavior;
import java.awt.Dimension;

import javax.accessibility.Accessible;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JToggleButton;

/**
 * A JToggleButton with RollOverBehavior.
 * Optionally, this can also use {@link ButtonMetrics} 
 * to handle size issues.
 */
public class RollOverToggleButton extends JToggleButton
{
	/**
	 * When null, getPreferredSize uses the normal JToggleButton sizing.
	 */
	private ButtonMetrics			btnMetrics = null;
		
	public RollOverToggleButton()
	{
		this(null, (Icon) null, false, null);
	}
	
	public RollOverToggleButton(ButtonMetrics metrics)
	{
		this(null, (Icon) null, false, metrics);
	}
	
	public RollOverToggleButton(Action action)
	{
		this(action, (ButtonMetrics) null);
	}
	
	public RollOverToggleButton(Action action, ButtonMetrics metrics)
	{
		super(action);
		this.btnMetrics = metrics;
		RollOverBehavior.install(this);
		setAccessibleInfo();
	}
	
	public RollOverToggleButton(Icon icon)
	{
		this(null, icon, false, null);
	}
	
	public RollOverToggleButton(Icon icon, ButtonMetrics metrics)
	{
		this(null, icon, false, metrics);
	}
	
	public RollOverToggleButton(String text)
	{
		this(text, null, false, null);
	}

	public RollOverToggleButton(String text, ButtonMetrics metrics)
	{
		this(text, null, false, metrics);
	}
	
	public RollOverToggleButton(String text, Icon icon)
	{
		this(text, icon, false, null);
	}
	
	public RollOverToggleButton(String text, Icon icon, ButtonMetrics metrics)
	{
		this(text, icon, false, metrics);
	}
		
	public RollOverToggleButton(String text, Icon icon, boolean selected)
	{
		this(text, icon, selected, null);
	}
	
	/**
	 * The superclass constructor applies the text, icon and selection before the metrics and
	 * behaviour are attached.
	 */
	public RollOverToggleButton(String text, Icon icon, boolean selected, ButtonMetrics metrics)
	{
		super(text, icon, selected);
		this.btnMetrics = metrics;
		RollOverBehavior.install(this);
		setAccessibleInfo();
	}
		
	/**
	 * Runs on construction and after every setIcon. A null or non-Accessible icon fails the
	 * instanceof test, so earlier accessible info is kept.
	 */
	private void setAccessibleInfo()
	{
		if(this.getIcon() instanceof Accessible){
			AccessibilityUtils.copyAccessibleInfo((Accessible)this.getIcon(), this);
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
	 * An explicitly set preferred size takes priority. Otherwise a non-null btnMetrics computes
	 * the size from this button, and with neither the superclass result is returned.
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

package com.dormelio.classroom.swing.components;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingConstants;

/**
 * <p>A flow layout with an optional overflow component that is shown only if not all components can fit into the
 * client area provided to the layout.</p>
 *
 * <p>For example, if the main application container is a toolbar, the overflow component could be a menu which becomes
 * visible when the toolbar components can no longer fit in the toolbar bounds.</p>
 */
public class OverflowLayout
	implements LayoutManager, SwingConstants
{
	/**
	 * Must be non-null and a child of the laid-out container; layoutContainer uses it
	 * unconditionally.
	 */
	private Component overflowComponent;
	private int overflowVerticalAlignment=CENTER;
	private boolean proportionalLayout=true;
	private int overflowPadding;

	/**
	 * Create an overflow layout using the specified overflow component.
	 *
	 * @param overflowComponent the overflow component
	 */
	public OverflowLayout(Component overflowComponent)
	{
		this.overflowComponent=overflowComponent;
	}

	/**
	 * Determine if the layout is proportional (dynamically adjusting an overflowing component down to its minimum
	 * width) or not (all non-overflow components are shown at their maximum foldout width and any overflow is clipped).
	 * The default is true.
	 *
	 * @return true if the layout is proportional
	 */
	public boolean isProportionalLayout()
	{
		return proportionalLayout;
	}

	/**
	 * Set whether the layout is proportional (dynamically adjusting an overflowing component down to its minimum width)
	 * or not (all non-overflow components are shown at their maximum width and any overflow is clipped).
	 *
	 * @param proportionalLayout true if the layout is proportional
	 */
	public void setProportionalLayout(boolean proportionalLayout)
	{
		this.proportionalLayout=proportionalLayout;
	}

	/**
	 * Return the overflow component vertical alignment returned as one of the SwingConstants vertical alignment
	 * constants.
	 *
	 * @return the overflow component vertical alignment
	 */
	public int getOverflowVerticalAlignment()
	{
		return overflowVerticalAlignment;
	}

	/**
	 * Set the overflow component vertical alignment with one of the SwingConstants vertical alignment constants.
	 *
	 * @param overflowVerticalAlignment the overflow component vertical alignment
	 */
	public void setOverflowVerticalAlignment(int overflowVerticalAlignment)
	{
		this.overflowVerticalAlignment=overflowVerticalAlignment;
	}

	/**
	 * Return any overflow padding, i.e. the extra pixels that are set aside for the overflow component.
	 *
	 * @return the overflow padding
	 */
	public int getOverflowPadding()
	{
		return overflowPadding;
	}

	/**
	 * Set the overflow padding, i.e. the extra pixels that should be set aside for the overflow component.
	 *
	 * @param overflowPadding the overflow padding
	 */
	public void setOverflowPadding(int overflowPadding)
	{
		this.overflowPadding=overflowPadding;
	}

	@Override
	public void addLayoutComponent(String name, Component component)
	{
		// no-op
	}

	@Override
	public void removeLayoutComponent(Component component)
	{
		// no-op
	}

	@Override
	public Dimension preferredLayoutSize(Container container)
	{
		Dimension ps=new Dimension();

		// The overflow component is not counted; width is the sum of visible children, height the
		// tallest one.
		for(int i=0; i<container.getComponentCount(); i++)
		{
			Component c=container.getComponent(i);
			if(c!=overflowComponent&&c.isVisible())
			{
				Dimension s=c.getPreferredSize();
				ps.width+=s.width;
				ps.height=Math.max(s.height, ps.height);
			}
		}

		Insets ins=container.getInsets();
		ps.width+=ins.left+ins.right;
		ps.height+=ins.top+ins.bottom;

		return ps;
	}

	@Override
	public Dimension minimumLayoutSize(Container container)
	{
		// The minimum size is the same as the preferred size.
		return preferredLayoutSize(container);
	}

	@Override
	public void layoutContainer(Container container)
	{
		Dimension s=container.getSize();
		Insets ins=container.getInsets();
		// The padding is reserved even when the overflow component stays hidden.
		int availableWidth=s.width-ins.left-ins.right-overflowPadding;
		int w=0;
		Map<Component, Integer> widths=new HashMap<Component, Integer>();

		Component[] cs=container.getComponents();
		for(Component c : cs)
		{
			if(c==overflowComponent||!c.isVisible())
				continue;
			int maxw=c.getMaximumSize().width;
			w+=maxw;
			widths.put(c, maxw);
		}

		boolean overflowing=false;

		// Without proportional layout, maximum widths are used as they are; children past the
		// right edge are clipped and the overflow component stays hidden.
		if(w>availableWidth&&proportionalLayout)
		{
			int overflowWidth=w-availableWidth;
			int flexibleWidth=0;
			for(Component c : cs)
			{
				if(c==overflowComponent||!c.isVisible())
					continue;

				flexibleWidth+=widths.get(c)-c.getMinimumSize().width;
			}

			// Here flexibleWidth is at least overflowWidth, which is positive, so the division
			// below never divides by zero.
			if(flexibleWidth>=overflowWidth)
			{
				// Each child gives up the same fraction of its slack. For example, max 200 and 150
				// with min 100 each in 300 pixels give 1/3, so the widths become 167 and 134;
				// truncation can leave a pixel or two over.
				double proportion=(double)overflowWidth/flexibleWidth;
				for(Component c : cs)
				{
					if(c==overflowComponent||!c.isVisible())
						continue;

					int minw=c.getMinimumSize().width;
					int maxw=widths.get(c);

					widths.put(c, maxw-(int)((maxw-minw)*proportion));
				}
			}
			else
			{
				// Not enough slack: children get their minimum width in order until one no longer
				// fits beside the overflow component; that child and all later ones get 0.
				overflowing=true;
				availableWidth-=overflowComponent.getPreferredSize().width;
				boolean overflowReached=false;
				w=0;
				for(Component c : cs)
				{
					if(c==overflowComponent||!c.isVisible())
						continue;

					int minw=c.getMinimumSize().width;
					if(!overflowReached&&w+minw>availableWidth)
						overflowReached=true;

					if(overflowReached)
						minw=0;
					else
						w+=minw;

					widths.put(c, minw);
				}
			}
		}

		int x=ins.left;
		int y=ins.top;
		int h=s.height-ins.top-ins.bottom;

		for(Component c : cs)
		{
			if(c==overflowComponent||!c.isVisible())
				continue;

			int pw=widths.get(c);
			// Zero-width children are moved below the container with zero size, so they cannot be
			// seen.
			if(pw>0)
			{
				c.setBounds(x, y, pw, h);
				x+=pw;
			}
			else
				c.setBounds(0, s.height+100, 0, 0);
		}

		Dimension ps=overflowComponent.getPreferredSize();
		// The overflow height is capped to the inner height, and the component is aligned against
		// the right inset.
		h=Math.min(ps.height, s.height-ins.top-ins.bottom);

		x=s.width-ins.right-ps.width;
		switch(overflowVerticalAlignment)
		{
		case TOP:
			y=ins.top;
			break;
		case BOTTOM:
			y=s.height-ins.bottom-h;
			break;
		default:
			y=ins.top+(s.height-ins.top-ins.bottom-h)/2;
			break;
		}

		overflowComponent.setBounds(x, y, ps.width, h);
		// Shown only in the not-enough-slack case; its bounds are set either way.
		overflowComponent.setVisible(overflowing);
	}
}

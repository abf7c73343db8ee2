package com.dormelio.groupware.whiteboard.module;

import com.dormelio.groupware.whiteboard.AbstractWBFileFilter;

/**
 * Filter for PNG images that screens are exported to.
 */
public class WhiteboardPNGFileFilter extends AbstractWBFileFilter
{
	public WhiteboardPNGFileFilter()
	{
		super("png");
	}
}

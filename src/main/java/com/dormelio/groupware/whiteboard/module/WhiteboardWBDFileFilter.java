/*
 * Passes the extension string "wbd" to the shared whiteboard file filter.
 */
package com.dormelio.groupware.whiteboard.module;

import com.dormelio.groupware.whiteboard.AbstractWBFileFilter;

public class WhiteboardWBDFileFilter extends AbstractWBFileFilter
{
	public WhiteboardWBDFileFilter()
	{
		super("wbd");
	}
}

/*
 * Passes the extension string "wbp" to the shared whiteboard file filter.
 */
package com.dormelio.groupware.whiteboard.module;

import com.dormelio.groupware.whiteboard.AbstractWBFileFilter;

public class WhiteboardWBPFileFilter extends AbstractWBFileFilter
{
	public WhiteboardWBPFileFilter()
	{
		super("wbp");
	}
}

package com.dormelio.groupware.whiteboard.module;

import com.dormelio.groupware.whiteboard.AbstractWBFileFilter;

/**
 * Filter for PDF documents that screens are exported to.
 */
public class WhiteboardPDFFileFilter extends AbstractWBFileFilter
{
	public WhiteboardPDFFileFilter()
	{
		super("pdf");
	}
}

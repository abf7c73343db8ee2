/*
 * Extends JDOM's SAXBuilder so that, when a build configures its SAX content handler, that handler
 * is passed to the factory and kept for getSAXHandler; constructors without a flag turn validation
 * off.
 */
package com.dormelio.groupware.whiteboard.xml;

import org.jdom.input.SAXBuilder;
import org.jdom.input.SAXHandler;

public class WBSAXBuilder extends SAXBuilder
{
	private SAXHandler saxHandler = null;
	
	public WBSAXBuilder()
	{
		super(false);
	}
	
	public WBSAXBuilder(boolean validate)
	{
		super(validate);
	}
	
	public WBSAXBuilder(String saxDriverClass)
	{
		super(saxDriverClass, false);
	}
	
	public WBSAXBuilder(String saxDriverClass, boolean validate)
	{
		super(saxDriverClass, validate);
	}
	
	/*
	 * Gives subclasses the SAX ContentHandler in case they must do filtering
	 */
	protected void configureContentHandler(SAXHandler contentHandler)
	{
		// The factory must already be set to a WBJDOMFactory before building, or the cast below
		// fails.
		super.configureContentHandler(contentHandler);
		
		((WBJDOMFactory)getFactory()).setSAXHandler(contentHandler);		
		this.saxHandler = contentHandler;
	}

	public SAXHandler getSAXHandler()
	{
		// Stays null until a build has configured a content handler.
		return saxHandler;
	}
}

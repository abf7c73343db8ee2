/*
 * Declares a named command that holds parameters keyed by name; parameters are set as strings and
 * read back either raw or as String, Integer, Boolean or java.awt.Rectangle values.
 */
package com.dormelio.groupware.agenda;

import java.awt.Rectangle;

public interface AgendaExecutable
{
	public String getCommandName();
	public void setCommandName(String commandName);
	public String[] getCommandParameterNames();
	public String getCommandParameter(String paramName);
	public String getStringParameter(String paramName);
	public Integer getIntegerParameter(String paramName);
	public Boolean getBooleanParameter(String paramName);
	public Rectangle getRectangleParameter(String paramName);
	
	public void setCommandParameter(String paramName, String paramValue);
	public void clearCommandParameters();
}

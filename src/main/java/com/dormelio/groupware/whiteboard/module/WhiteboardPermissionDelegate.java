/*
 * Supplies the whiteboard's permission name and its floor property name as two fixed strings to
 * the inherited permission delegate logic.
 */
package com.dormelio.groupware.whiteboard.module;

import com.dormelio.framework.session.CRAbstractPermissionDelegate;

/**
 * Permission delegate for the whiteboard module.
 * 
 */
public class WhiteboardPermissionDelegate extends CRAbstractPermissionDelegate
{

	/**
	 * @see com.dormelio.framework.session.CRAbstractPermissionDelegate#getPermissionName()
	 */
	@Override
	protected String getPermissionName()
	{
		return "WhiteBoardPermission";
	}

	@Override
	public String getPropertyName()
	{
		return "whiteboardFloor";
	}
	
}

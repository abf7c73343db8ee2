package com.dormelio.groupware.whiteboard;

/**
 * A listener interface to allow objects to be notified when the list of current chairs changes
 * 
 */
public interface WhiteboardChairListener{
	
	/**
	 * Called once per client gaining or losing chair; add is false on loss.
	 */
	public void onWhiteboardChairChange(Short clientId, Short jinxAddress, boolean add, boolean chairOfRecord);
}

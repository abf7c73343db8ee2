package com.dormelio.groupware.imps.whiteboard;

import java.util.EventListener;

/**
 * The interface for an object that receives notification of updates to a
 * set of pointers within a whiteboard module.
 */
public interface WBPointerListener extends EventListener
{
	/**
	 * This enumeration defines the possible reason for why a pointer 
	 * subscription was terminated.
	 *
	 */
	public enum TerminationReason
	{
		/**
		 * The subscription was terminated on request
		 */
		UserRequest,

		/**
		 * The screen was deleted
		 */
		ScreenDeleted
	};


	/**
	 * Notified when a pointer is shown.<br>
	 * If the pointer was not shown before, it has gotten moved to this
	 * location. If the pointer just changed its location, it has been
	 * moved. If the pointer already existed and changed its look, the
	 * new visual was displayed.
	 *
	 * @param screenUID the identifier of the screen where the pointer is
	 * 	displayed
	 * @param pointer the pointer
	 */
	public void pointerShow(int screenUID, WBPointer pointer);


	/**
	 * Notified when a pointer is hidden.
	 *
	 * @param screenUID the identifier of the screen to which the pointer 
	 * 	belonged
	 * @param owner the owner of the pointer
	 */
	public void pointerHide(int screenUID, short owner);


	/**
	 * Notified when the pointer subscription is terminated.<br>
	 * For example when the screen gets removed.
	 * 
	 * @param screenUID the identifier of the screen part of which got 
	 * 	terminated
	 * @param reason the reason why the subscription got terminated
	 */
	public void subscriptionTerminated(int screenUID, TerminationReason reason);

}

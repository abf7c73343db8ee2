/*
 * Listener whose single method receives a MediaIDEvent.
 */
package com.dormelio.groupware.multimedia.module;

import java.util.EventListener;

public interface MediaIDListener extends EventListener
{
	public void mediaIDAssigned(MediaIDEvent ev);
}

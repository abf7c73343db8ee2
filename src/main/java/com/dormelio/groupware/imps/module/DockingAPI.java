/*
 * Lets modules query docking state and read or change the char dock mode.
 */
package com.dormelio.groupware.imps.module;

import com.dormelio.framework.imps.ImpsAPI;

/**
 * API for the DockingController
 */
public interface DockingAPI extends ImpsAPI
{
	boolean isDocked();
	char getDockMode();
	void setDockMode(char mode);
}

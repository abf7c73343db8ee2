package com.dormelio.groupware;

import java.awt.Dimension;

/**
 * Simple negotiator for a modular app's resize request. The negotiatior
 * should be refactored if we ever have more than one potential frame or
 * container being negotiated. This negotiator centralizes limits for
 * description to user-friendly windows sizes.
 *
 */
public interface ModularAppSizeNegotiator
{
	/**
	 * Negotiate an allowable resulting size for the object, especially
	 * considering the screen size and any immutable dimensions.
	 * 
	 * @param request input requested size for the object
	 * @return the accepted size, which may differ from the requested one
	 */
	public Dimension negotiateResize (
		Dimension request);
}

package com.dormelio.groupware.module;

/**
 * AbstractionClientModule is a abstract base class for classes that the
 * implement the ClientModule interface.
 */
public abstract class AbstractClientModule implements ClientModule
{
	/**
	 * @see ClientModule#sessionStart()
	 */
	public void sessionStart()
	{
		// no-op
	}

	/**
	 * @see ClientModule#sessionStop()
	 */
	public void sessionStop()
	{
		// no-op
	}
}

package com.dormelio.groupware.module;

import com.dormelio.framework.moduleloading.Module;
import com.dormelio.framework.moduleloading.ModuleFunctor;

/**
 * ClientModule is an interface that defines a set of standard lifecycle
 * methods that all client modules must support.
 */
public interface ClientModule extends Module
{
	/**
	 * The client will call this method at the very beginning of bootstrap.
	 * <em>It is not safe to acquire other services at this point!</em>
	 * The purpose of <code>setupUI()</code> is to prepare the UI or any other
	 * objects that rely directly on UI elements with no reference to the
	 * session or protocol.
	 */
	void setupUI();


	/**
	 * Called when the session has started and the client and protocol objects
	 * are present.  This generally doesn't do anything if the plugin didn't
	 * need UI.
	 */
	void sessionStart();


	/**
	 * Called when the session has terminated.  The plugin can clean up anything
	 * it set up during <code>sessionStart()</code>.
	 */
	void sessionStop();


	/**
	 * The client will call this method at the very end of shutdown.  Release
	 * any UI-related objects aside from those actually in the session.
	 */
	void cleanupUI();


	/**
	 * Functor that simplifies the instantiation and execution of the
	 * "setupUI" method of ClientModule.
	 */
	static class SetupUIFunctor implements ModuleFunctor<ClientModule>
	{
		/**
		 * @see ModuleFunctor#execute(Object)
		 */
		public void execute(ClientModule clientModule)
		{
			// The module is called without a null check, so passing null here throws a
			// NullPointerException.
			clientModule.setupUI();
		}
	}

	/**
	 * The name of the ModuleFunctor that will call <code>setupUI()</code>.
	 */
	static final String SETUP_UI_NAME = "setupUI";


	/**
	 * Functor that simplifies the instantiation and execution of the
	 * "cleanupUI" method of ClientModule.
	 */
	static class CleanupUIFunctor implements ModuleFunctor<ClientModule>
	{
		/**
		 * @see ModuleFunctor#execute(Object)
		 */
		public void execute(ClientModule clientModule)
		{
			// This is the only functor that skips a null module. Shutdown can reach it for a
			// module that is null without failing.
			if (clientModule != null)
				clientModule.cleanupUI();
		}
	}

	/**
	 * The name of the ModuleFunctor that will call <code>cleanupUI()</code>.
	 */
	static final String CLEANUP_UI_NAME = "cleanupUI";


	/**
	 * Functor that simplifies the instantiation and execution of the
	 * "sessionStart" method of ClientModule.
	 */
	static class SessionStartFunctor implements ModuleFunctor<ClientModule>
	{
		/**
		 * @see ModuleFunctor#execute(Object)
		 */
		public void execute(ClientModule clientModule)
		{
			// Called without a null check, so a null module throws here. SESSION_START_NAME names
			// this functor.
			clientModule.sessionStart();
		}
	}

	/** 
	 * The name of the ModuleFunctor that will call <code>sesionStart()</code>.
	 */
	static final String SESSION_START_NAME = "sessionStart";


	/**
	 * Functor that simplifies the instantiation and execution of the
	 * "sessionStop" method of ClientModule.
	 */
	static class SessionStopFunctor implements ModuleFunctor<ClientModule>
	{
		/**
		 * @see ModuleFunctor#execute(Object)
		 */
		public void execute(ClientModule clientModule)
		{
			// Called without a null check, so a null module throws here. This is the counterpart
			// of the sessionStart functor, and its module can clean up what that call set up.
			clientModule.sessionStop();
		}
	}

	/**
	 * The name of the ModuleFunctor that will call <code>sessionStop()</code>.
	 */
	static final String SESSION_STOP_NAME = "sessionStop";
}

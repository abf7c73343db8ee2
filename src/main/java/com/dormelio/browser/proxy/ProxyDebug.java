package com.dormelio.browser.proxy;

import com.dormelio.util.DebugFlag;

/**
 * Debugging flags for the {@link com.dormelio.browser.proxy} package.
 * 
 */
public class ProxyDebug {

	/** Constructor is private to preclude instantiation */
	private ProxyDebug() {}

	/** Helper process state */
	public static final DebugFlag HELPER = DebugFlag.get("browser.proxy.helper");

	/** Inter-process message details */
	public static final DebugFlag PROXY_MSG = DebugFlag.get("browser.proxy.messages");

	/** Navigation related activity */
	public static final DebugFlag NAVIGATION = DebugFlag.get("browser.proxy.navigation");

	/** Native code operations and behavior */
	public static final DebugFlag NATIVE = DebugFlag.get("browser.proxy.native");

	/** Popup suppression activity */
	public static final DebugFlag POPUPS = DebugFlag.get("browser.proxy.popups");

    /** keyboard focus reset */
    public static final DebugFlag KEYBOARD_FOCUS = DebugFlag.get("browser.proxy.keyboardFocus");
}

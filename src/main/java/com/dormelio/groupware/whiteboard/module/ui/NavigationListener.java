package com.dormelio.groupware.whiteboard.module.ui;

/**
 * A receiver of the whiteboard's screen navigation.
 */
public interface NavigationListener
{
}

package com.dormelio.classroom.swing.caption;

import com.dormelio.classroom.swing.location.ChildWindow;

/**
 * The caption window.  This only displays just the captions.
 */
@SuppressWarnings("serial")
public class CaptionWindow
	extends ChildWindow
{
}

package com.dormelio.classroom.swing;

import javax.swing.JPanel;

/**
 * Content pane for the log-in step of the main window. {@link SwingApplicationUI}
 * holds one; no log-in step is shown before the session content.
 */
public class LoginContentPane extends JPanel
{
}

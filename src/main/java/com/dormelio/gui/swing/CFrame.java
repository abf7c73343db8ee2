package com.dormelio.gui.swing;

import java.awt.GraphicsConfiguration;

import javax.swing.JFrame;

/**
 * This class extends the normal {@link JFrame} with a modified state. The
 * state is kept in a client property on the root pane, which Swing L&F
 * classes might use to change the appearance of the window decorations.
 */

public class CFrame extends JFrame
{
	/**
	 * Same key string as CDialog uses, so both window types keep the modified flag under one root
	 * pane client property.
	 */
	private static final String WINDOW_MODIFIED_PROP = "windowModified";

	/**
	 * Constructs a new frame that is initially invisible.
	 *
	 * @see Component#setBounds
	 *
	 * @throws HeadlessException if GraphicsEnvironment.isHeadless() returns true.
	 */

	public CFrame()
	{
		super();
	}

	/**
	 * Constructs a new frame with the specified <code>title</code>.
	 *
	 * @throws HeadlessException if GraphicsEnvironment.isHeadless() returns true.
	 *
	 * @param title the title to be displayed in the frame's border
	 */

	public CFrame(String title)
	{
		super(title);
	}

	/**
	 * Creates a JFrame with the specified <code>GraphicsConfiguration</code>
	 * of a screen device of this AWT session.
	 *
	 * @param gc the <code>GraphicsConfiguration</code> that is used
	 *		for this <code>Window</code>
	 * @throws HeadlessException if GraphicsEnvironment.isHeadless() returns true.
	 * @see #setRootPaneCheckingEnabled
	 */

	public CFrame(GraphicsConfiguration gc)
	{
		super(gc);
	}

	/**
	 * Creates a new, initially invisible <code>Frame</code> with
	 * the specified title and the specified <code>GraphicsConfiguration</code>.
     *
     * @param title the title to be displayed in the frame's border.
     *              A <code>null</code> value
     *              is treated as an empty string, "".
	 * @param gc the <code>GraphicsConfiguration</code>
	 *		of the target screen device.  If <code>gc</code>
	 *		is <code>null</code>, the system default
	 *		<code>GraphicsConfiguration</code> is assumed
     * @throws HeadlessException if GraphicsEnvironment.isHeadless() returns true.
	 *
     * @see GraphicsConfiguration#getBounds
	 */

	public CFrame(String title,
		GraphicsConfiguration gc)
	{
		super(title, gc);
	}

	/**
	 * Configures the modified state marker for the window by setting the
	 * {@link #WINDOW_MODIFIED_PROP windowModified} client property on the
	 * root pane. To query the state of the modified flag, call
	 * {@link #isModified}.
	 *
	 * @param modified <code>true</code> if the rootpane should be considered
	 * modified.
	 *
	 * @see #isModified
	 */

	public void setModified(boolean modified)
	{
		// Stored on the current root pane, so a frame whose root pane is replaced starts
		// unmodified. The value is always a Boolean, never null.
		getRootPane().putClientProperty(
			WINDOW_MODIFIED_PROP,
				(modified ? Boolean.TRUE : Boolean.FALSE));
	}

	/**
	 * Tests whether the window is marked as modified.
	 *
	 * @return <code>true</code> if the root pane has the {@link
	 * #WINDOW_MODIFIED_PROP windowModified} client property set and it is
	 * set to <code>true</code>
	 *
	 * @see #setModified
	 */

	public boolean isModified()
	{
		Object val = getRootPane().getClientProperty(WINDOW_MODIFIED_PROP);
		// An absent or non-Boolean property reads as not modified, so a frame that was never
		// marked is unmodified.
		return (val instanceof Boolean ? ((Boolean)val).booleanValue() : false);
	}
}

package com.dormelio.gui.swing;

import com.dormelio.gui.GUIDebug;
import com.dormelio.gui.ModalDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.log.LogSupport;

import java.awt.Component;
import java.awt.HeadlessException;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalFileChooserUI;

/**
 * {@link JFileChooser} derived class that periodically rescans the current
 * directory while shown and falls back to the Metal UI on Windows if the
 * requested UI fails to install.
 */

public class CFileChooser extends JFileChooser
{
	/**
	 * Milliseconds between directory rescans while showDialog is running.
	 */
	private static final int REFRESH_PERIOD = 2000;

	/**
	 * The platform is read once, when the class loads.
	 */
	private static final boolean isMac =
		Platform.getPlatform() == Platform.PLATFORM_MACINTOSH;
	private static final boolean isWin =
		Platform.getPlatform() == Platform.PLATFORM_WINDOWS;

	/**
	 * Read at each showDialog call, so changing it affects the next dialog, not one already
	 * showing.
	 */
	private boolean enableRefresh = true;

	/**
	 * Create a {@link JFileChooser} pointing to the user's default directory.
	 * This default depends on the operating system. It is typically the
	 * "My Documents" folder on Windows, and the user's home folder on Unix.
	 * If the host system does not have a home folder, the current folder is
	 * used.
	 */

	public CFileChooser()
	{
		super();
	}

	/**
	 * Create a {@link CFileChooser} using the given current directory.
	 *
	 * @param curDir the current directory
	 */

	public CFileChooser(File curDir)
	{
		super(curDir);
	}

	/**
	 * Create a {@link CFileChooser} using the given
	 * {@link FileSystemView}.
	 *
	 * @param fsv the {@link FileSystemView}
	 */

	public CFileChooser(FileSystemView fsv)
	{
		super(fsv);
	}

	/**
	 * Create a {@link CFileChooser} using the given current directory and
	 * {@link FileSystemView}.
	 *
	 * @param curDir the current directory
	 * @param fsv the {@link FileSystemView}
	 */

	public CFileChooser(File curDir,
		FileSystemView fsv)
	{
		super(curDir, fsv);
	}

	/**
	 * Create a {@link CFileChooser} using the given current directory
	 * path.
	 *
	 * @param curDir the path to the current directory
	 */

	public CFileChooser(String curDir)
	{
		super(curDir);
	}

	/**
	 * Create a {@link CFileChooser} using the given current directory
	 * path and {@link FileSystemView}.
	 *
	 * @param curDir the path to the current directory
	 * @param fsv the {@link FileSystemView}
	 */

	public CFileChooser(String curDir,
		FileSystemView fsv)
	{
		super(curDir, fsv);
	}

	/**
	 * Tests whether refresh is enabled.
	 *
	 * @return <code>true</code> if refresh is enabled
	 */

	public boolean isRefreshEnabled()
	{
		return enableRefresh;
	}

	/**
	 * Sets whether refresh is enabled.
	 *
	 * @param b <code>true</code> if refresh should be enabled
	 */

	public void setRefreshEnabled(boolean b)
	{
		enableRefresh = b;
	}

	/**
	 * Overridden so that on Windows, if the specified UI fails to install,
	 * the Metal (Java PLAF) FileChooserUI is tried instead.
	 *
	 * @param newUI the {@link FileChooserUI} to use
	 */

	@Override
	protected void setUI(ComponentUI newUI)
	{
		try
		{
			// The GUIDebug.METAL_CHOOSER switch forces the Windows fallback path so it can be
			// tried on purpose.
			if (isWin && GUIDebug.METAL_CHOOSER.show())
			{
				throw new RuntimeException("Testing Metal FileChooserUI hack");
			}
			super.setUI(newUI);
		}
		catch (RuntimeException rtx)
		{
			// Only isWin gets a fallback; elsewhere the failure passes to the caller unchanged.
			if (!isWin)
			{
				throw rtx;
			}
			LogSupport.message(this, "setUI", "Failed to install FileChooserUI "
				+ newUI + ": " + Debug.getStackTrace(rtx));
			LogSupport.message(this, "setUI", "Falling back to Java PLAF.");
			try
			{
				super.setUI(new MetalFileChooserUI(this));
			}
			catch (Throwable t)
			{
				LogSupport.exception(this, "setUI", t, true,
					"Failed to install Java PLAF FileChooserUI");
				// If the Metal UI also fails, that failure is only logged and the first exception
				// is rethrown.
				throw rtx;
			}
		}
	}

	/**
	 * Pops up a "Custom File Chooser" dialog. This method extends its Swing
	 * parent to force the file {@link JFileChooser#rescanCurrentDirectory
	 * rescan} every two seconds while the dialog is up, so that files added
	 * meanwhile are shown. On Macintosh with the Aqua L&F, or when refresh is
	 * disabled, no rescan is scheduled.
	 *
	 * @param parent the parent component of the dialog; can be {@code null}
	 * @param approveButtonText the text of the ApproveButton
	 *
	 * @return the return state of the file chooser on popdown:
	 *         <ul>
	 *         <li>JFileChooser.CANCEL_OPTION
	 *         <li>JFileChooser.APPROVE_OPTION
	 *         <li>JFileChooser.ERROR_OPTION if an error occurs or the
	 *                   dialog is dismissed
	 *         </ul>
	 *
	 * @throws HeadlessException if GraphicsEnvironment.isHeadless()
	 * returns true.
	 *
	 */

	@Override
	public int showDialog(Component parent,
		String approveButtonText)
	{
		int returnVal = CANCEL_OPTION;
		LightweightTimer refreshTimer = null;
		final boolean isAqua = isMac && Platform.getLAF() == Platform.LAF_AQUA;
		try
		{
			if (enableRefresh && !isAqua)
			{
				Runnable refreshAction = new Runnable()
				{
					public void run()
					{
						rescanCurrentDirectory();
					}
				};
				// A new timer for each showDialog call; the finally block cancels it even when
				// showDialog throws, so no rescan runs after the dialog goes away.
				refreshTimer = new LightweightTimer(
					(byte) 2, refreshAction);
				refreshTimer.scheduleEvery(REFRESH_PERIOD);
			}
			// The base showDialog blocks until the modal dialog closes, so rescans happen only
			// while it is up.
			return super.showDialog(parent, approveButtonText);
		}
		finally
		{
			if (refreshTimer != null)
			{
				refreshTimer.cancel();
			}
		}
	}

	@Override
	protected JDialog createDialog(Component parent)
		throws HeadlessException
	{
		JDialog dialog = super.createDialog(parent);
		// Replaces the placement JFileChooser gives the new dialog.
		ModalDialog.positionWindow(dialog, parent);
		return dialog;
	}
}

package com.dormelio.groupware.video.module.macos;

import com.dormelio.groupware.video.VideoDebug;
import com.dormelio.groupware.video.module.VideoBean;
import com.dormelio.groupware.video.module.VideoSupport;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.Preferences;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

/**
 * The Mac OS X implementation for the "native" java video class.
 */
public class MacVideo
	implements VideoSupport
{
	private long lastFrameTime = 0L;
	private int cameraPtr;
	private VideoBean vBean = null;

	static
	{
		// Fails class initialization on older runtimes, before the native library is loaded.
		if (!Platform.checkJavaVersion("1.4+"))
			throw new RuntimeException("Unsupported Java version (" +
				Platform.getJavaInfo() + "), 1.4+ required.");
		System.loadLibrary("MacVideo");
		int libVersion = 0;
		try
		{
			// The version packs major, minor and patch into one int, so 0x010203 prints as 1.2.3.
			// If the call fails, 1 << 16 is used, which prints as 1.0.0.
			libVersion = getVersionNative();
		} catch (Throwable t)
		{
			libVersion = (1 << 16);
		}
		Debug.message("MacVideo: loaded native video library, version: " +
				(libVersion >> 16) + "." + ((libVersion >> 8) & 0xff) +
				"." + (libVersion & 0xff));
	}

	/**
	 * Make a new video class.
	 */
	public MacVideo()
	{
		// Runs on construction, so the native side is set up before any other method of this
		// instance is called.
		initNative();
	}

	/**
	 * Closes the current device.
	 */
	public void close()
	{
		// Every device call here throws on the Swing event thread instead of running, so callers
		// must use a worker thread.
		if (SwingUtilities.isEventDispatchThread())
			throw new RuntimeException("Called from Swing event thread.");
		if (VideoDebug.NATIVE.show())
			Debug.message(this, "close", "closing current device");
		closeNative();
	}

	/**
	 * Connects to the given device.
	 *
	 * @param sourceDesc the device name.
	 */
	public void connect(String sourceDesc)
	{
		if (SwingUtilities.isEventDispatchThread())
			throw new RuntimeException("Called from Swing event thread.");
		if (VideoDebug.NATIVE.show())
			Debug.message(this, "connect", sourceDesc);
		connectNative(sourceDesc);
	}

	/**
	 * Disconnects the current device.
	 */
	public void disconnect()
	{
		if (SwingUtilities.isEventDispatchThread())
			throw new RuntimeException("Called from Swing event thread.");
		if (VideoDebug.NATIVE.show())
			Debug.message(this, "disconnect", "disconnecting current device");
		disconnectNative();
	}

	/**
	 * Enumerates the available video devices.
	 *
	 * @return the array of device names.
	 */
	public String[] enumerate()
	{
		ArrayList devices = new ArrayList(8);
		if (SwingUtilities.isEventDispatchThread())
			throw new RuntimeException("Called from Swing event thread.");
		if (VideoDebug.NATIVE.show())
			Debug.message(this, "enumerate", "Enumerating devices.");
		// The native side adds names to the list. No devices yields an empty array, never null.
		enumerateNative(devices);
		String[] names = new String[devices.size()];
		return (String[])devices.toArray(names);
	}

	/**
	 * Returns the user presentable name of the video device.
	 *
	 * @param sourceDesc the platform/implementation based name of the video device.
	 * @return the user presentable name.
	 */
	public String getDisplayName(String sourceDesc)
	{
		// Returned unchanged; no separate display name is kept.
		return (sourceDesc);
	}

	/**
	 * Opens the designated video device.
	 *
	 * @param frameWidth the desired frame width.
	 * @param frameHeight the desired frame height.
	 * @param maxFrameRate the desired frame rate (in fps).
	 */
	public void open(int frameWidth, int frameHeight, int maxFrameRate)
	{
		// Each value must be at least 1. For the rate, this also keeps the division below from
		// dividing by zero.
		if (frameWidth < 1)
			throw new IllegalArgumentException("Bad frame width: " + frameWidth);
		if (frameHeight < 1)
			throw new IllegalArgumentException("Bad frame height: " + frameHeight);
		if (maxFrameRate < 1)
			throw new IllegalArgumentException("Bad frame rate: " + maxFrameRate);
		if (SwingUtilities.isEventDispatchThread())
			throw new RuntimeException("Called from Swing event thread.");

		if (VideoDebug.NATIVE.show())
			Debug.message(this, "open", frameWidth + " x " + frameHeight + " @ " + maxFrameRate + " / sec");
		openNative(frameWidth, frameHeight, maxFrameRate);
		// Back-dates the last frame by one period so the stall timer in read starts from open. At
		// 15 fps the period is 66 ms, by integer division. Rates above 1000 give a period of 0.
		int period = (1000 / maxFrameRate);
		lastFrameTime = System.currentTimeMillis() - period;
	}

	/**
	 * Reads the next frame from the source into the given pixel array.
	 *
	 * @param pixels the pixel array to store the frame data.
	 */
	public void read(int[] pixels)
	{
		int result;
		long now;
		if (SwingUtilities.isEventDispatchThread())
			throw new RuntimeException("Called from Swing event thread.");
		while (true)
		{
			// 0 means a frame was stored in pixels, a negative value is an error, and a positive
			// value is how many milliseconds to wait before trying again.
			result = readNative(pixels);
			if (result == 0)	// Frame successfully read.
			{
				// Note the time we received the frame:
				lastFrameTime = System.currentTimeMillis();

				// Leave the loop:
				break;
			}

			// A negative result is an error.
			if (result < 0)
				throw new RuntimeException("Unexpected error return: " + result);

			// result is how many msecs to wait for a new frame
			if (result > 0)
			{
				now = System.currentTimeMillis();
				// Gives up once 2500 ms pass without a frame. The time counts from the last frame
				// or, before the first one, from open minus one period.
				if (now > (lastFrameTime + 2500L))	// No frame by this time it seems
				{
					Debug.message(this, "read", "No camera data received in " + ((now - lastFrameTime) / 1000.0)
							+ " seconds, aborting.");
					throw new RuntimeException("Video delivery has stalled");
				}

				// Yield time to the Camera so it might give us a frame:
				try
				{
					Thread.sleep(result);
				} catch (InterruptedException t)
				{
					// Restores the interrupt flag and returns without a successful read, leaving
					// the caller to notice the interrupt.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	/**
	 * Load any needed preferences for this instance.
	 *
	 * @param prefix the preferences prefix.
	 * @param preferences the <code>Preferences</code> instance.
	 */
	public void loadPreferences(String prefix, Preferences preferences)
	{
		/* No Implementation */
	}

	/**
	 * Save any needed preferences for this instance.
	 *
	 * @param prefix the preferences prefix.
	 * @param preferences the <code>Preferences</code> instance.
	 */
	public void savePreferences(String prefix, Preferences preferences)
	{
		/* No Implementation */
	}

	/**
	 * Associates a bean with this instance.
	 *
	 * @param bean the associated <code>VideoBean</code>.
	 */
	public void setBean(VideoBean bean)
	{
		vBean = bean;
	}

	/**
	 * Sets the debug state for the native library.
	 *
	 * @param enable if <code>true</code> then debug messages should be
	 * generated, otherwise don't generate debug messages.
	 */
	public void setDebug(boolean enable)
	{
		// Only the native side is switched. Java-side messages here follow VideoDebug.NATIVE
		// instead.
		setDebugNative(enable);
	}

	/**
	 * Return an indication as to whether or not this video input device has
	 * some kind of properties dialog of its own. Might be used for such things
	 * as setting brightness, contrast, etc. in the video input device.
	 *
	 * @return <code>true</code> if this video input device has its own
	 * properties dialog, otherwise <code>false</code>.
	 */
	public boolean havePropsDialog()
	{
		// Always true, since the dialog is shown by the native side.
		return (true);
	}

	/**
	 * If and only if <code>havePropsDialog</code> returned true, then this
	 * method can be called to display that properties dialog, presumably so
	 * that the user can adjust some video settings.
	 *
	 * @param videoPane the parent <code>Component</code> for the display.
	 */
	public void showPropsDialog(Component videoPane)
	{
		if (SwingUtilities.isEventDispatchThread())
			throw new RuntimeException("Called from Swing event thread.");
		if (VideoDebug.NATIVE.show())
			Debug.message(this, "showPropsDialog", "Showing video properties dialog");
		showPropsNative();
	}

	/* *** *
	 * Native function prototypes for this class.
	 * * ***
	 */

	private static native int getVersionNative();
	private native void initNative();
	private native void closeNative();
	private native void connectNative(String deviceName);
	private native void disconnectNative();
	private native void enumerateNative(ArrayList devices);
	private native void openNative(int width, int height, int rate);
	private native int readNative(int[] pixels);
	private native void setDebugNative(boolean debug);
	private native void showPropsNative();

} /* End class MacVideo */

/*
 * Captures the desktop, or a rectangle of it, into one RGB image and serves whole, cropped or
 * scaled views of it. takeSnapshot calls the synchronized static captureAllScreens, which grabs
 * each display's overlap with the requested area through a per-display Robot and draws it at its
 * offset into the result. A successful capture replaces the stored image, bounds and timestamp
 * together, while clear() resets all three. getImage and getScaledImage translate desktop
 * rectangles into image coordinates by subtracting the stored bounds' origin.
 */
package com.dormelio.compatibility.imageLoading;

import com.dormelio.compatibility.Compatibility;
import com.dormelio.gui.GUIDebug;
import com.dormelio.platform.MacCommonBase;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;

import java.awt.AWTException;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;

public class  ScreenSnapshot
{
	//~ Static fields/initializers -------------------------------------------------------------------------------------

	static
	{
		// 202 is the Mac OS identifier reported by Platform.getOS()
		if (Platform.getOS() == 202)
		{
			// On Mac OS, the useRobot system property is set here only when both version checks
			// fail.
			if (!Platform.checkJVMVersion("1.3.1_03-69+") && !MacCommonBase.checkMRJVersion("3.2+"))
				System.getProperties().put("com.apple.macos.useRobot", "true");
		}
	}

	//~ Static variables/initializers ----------------------------------------------------------------------------------

	static boolean            isOK     = true;

	//~ Instance variables ---------------------------------------------------------------------------------------------

	BufferedImage image         = null;
	/**
	 * Bounds in desktop coordinates of the stored image; it is mutated in place and never
	 * replaced, so getBounds hands out this live object.
	 */
	Rectangle     bounds        = new Rectangle();
	/**
	 * Milliseconds of the last successful capture, or 0 when there is no snapshot.
	 */
	long          timeStamp     = 0L;

	//~ Methods --------------------------------------------------------------------------------------------------------

	public String toString()
	{
		// The "ago" figure is computed at call time, so with no snapshot (timeStamp 0) it equals
		// the current clock value.
		return getClass().getName() + " time=" + timeStamp + " (" + (System.currentTimeMillis() - timeStamp) +
			" msec ago) bounds=" + bounds + " image=" + image;
	}

	/**
	 * Any Throwable from clear() is swallowed so that super.finalize() still runs.
	 */
	@Override protected void finalize () throws Throwable
	{
		try
		{
			clear();
		} catch (Throwable t)
		{
			// ignore
		}

		super.finalize();
	}

	public static boolean isAvailable()
	{
		return isOK;
	}

	public boolean hasSnapshot()
	{
		// Both must hold: clear() empties the bounds and drops the image, so either one alone
		// marks "no snapshot".
		return (!bounds.isEmpty() && image != null);
	}

	public java.awt.Rectangle getBounds()
	{
		return bounds;
	}

	public long getSnapTime()
	{
		return timeStamp;
	}

	public void clear()
	{
		bounds.setBounds(0, 0, 0, 0);

		if (image != null)
			image.flush();

		image     = null;
		timeStamp = 0;
	}

	public boolean takeSnapshot()
	{
		// Captures the whole desktop, using whatever rectangle Compatibility reports.
		return takeSnapshot(Compatibility.getDesktopBounds());
	}

	/**
	 * Returns true only when a new image was stored. A null capture leaves the previous snapshot
	 * untouched, but an exception clears it.
	 */
	public boolean takeSnapshot(Rectangle area)
	{
		boolean success = false;

		try
		{
			BufferedImage oldImg = image;
			BufferedImage newImage = null;

			// The runtime class object is the same monitor captureAllScreens synchronizes on,
			// unless this class is subclassed. It is passed to Debug as the lock being entered.
			Object lock = getClass();

			Debug.lockEnter(this, "takeSnapshot", "Screen Shot Lock", lock);

			try
			{
				newImage = captureAllScreens(area);
			} finally
			{
				// The finally block pairs lockLeave with lockEnter even when the capture throws.
				Debug.lockLeave(this, "takeSnapshot", "Screen Shot Lock", lock);
			}

			if (newImage != null)
			{
				image = newImage;
				// The area is copied into the existing bounds object, so image and bounds describe
				// the same region.
				bounds.setBounds(area);
				success = true;

				timeStamp = System.currentTimeMillis();

				// The replaced image is flushed only after the new one is installed.
				if (oldImg != null)
					oldImg.flush();
			} else
			{
				success = false;
			}
		} catch (Exception ex)
		{
			// For example, an empty or negative area makes the BufferedImage constructor throw, so
			// the snapshot is cleared here.
			clear();
			success = false;

			Debug.exception(this, "takeSnapshot", ex, true, "area=" + area);
		}

		return success;
	}

	public java.awt.Image getImage()
	{
		return (!bounds.isEmpty() && image != null) ? image : null;
	}

	public java.awt.Image getImage(java.awt.Rectangle area)
	{
		if (!bounds.isEmpty() && image != null)
		{
			// Only the part of the requested area that overlaps the snapshot is returned. A
			// request entirely outside yields null.
			Rectangle clip = bounds.intersection(area);

			if (clip.isEmpty())
			{
				return null;
			} else
			{
				if (clip.equals(bounds))
				{
					// A request covering the whole snapshot gets the stored image itself rather
					// than a copy.
					return image;
				} else
				{
					Point loc = bounds.getLocation();

					clip.translate(-loc.x, -loc.y);

					// With bounds at (100,50) and clip at (150,70,40,30), the subimage starts at
					// (50,20). getSubimage shares its pixel data with the stored image.
					return image.getSubimage(clip.x, clip.y, clip.width, clip.height);
				}
			}
		}

		return null;
	}

	public Image getScaledImage(Rectangle area, int width, int height)
	{
		return getScaledImage(area, width, height, false);
	}

	public Image getScaledImage(Rectangle area, int width, int height, boolean fast)
	{
		if (!bounds.isEmpty() && image != null)
		{
			Rectangle clip = bounds.intersection(area);

			if (clip.isEmpty())
			{
				return null;
			}

			// The clip is moved into image coordinates, as in getImage.
			Point loc = bounds.getLocation();
			clip.translate(-loc.x, -loc.y);

			if (width <= 0 || height <= 0)
			{
				return null;
			}

			// A single reference is read so that the whole loop samples one image.
			BufferedImage srcImage = image;

			if (srcImage == null)
			{
				return null;
			}

			int[]  pixels  = new int[width * height];
			// Source pixels per output pixel. Scaling a 200-wide clip to 100 gives xScale 2.0,
			// while enlarging gives values below 1.
			double xScale  = (double) clip.width / (double) width;
			double yScale  = (double) clip.height / (double) height;
			int    pix     = 0;
			int    startRow = 0;

			for (int y = 0; y < height; y++)
			{
				double yImg = (double) y * yScale;
				// Rounds to the nearest source row and clamps it so that rounding at the last row
				// cannot pass the clip.
				int    yInt = (int) (yImg + 0.5);

				if (yInt >= clip.height)
					yInt = clip.height - 1;

				for (int x = 0; x < width; x++)
				{
					double xImg = (double) x * xScale;
					int    xInt = (int) (xImg + 0.5);

					if (xInt >= clip.width)
						xInt = clip.width - 1;
					int    val;

					if (fast)
					{
						// Nearest-neighbour sampling. The source is TYPE_INT_RGB, so getRGB
						// reports the pixel as opaque.
						val = srcImage.getRGB(clip.x + xInt, clip.y + yInt);
					} else
					{
						// The next output pixel's start marks the end of this pixel's source
						// block.
						int xNext = (int) (((double) (x + 1) * xScale) + 0.5);

						if (xNext >= clip.width)
							xNext = clip.width - 1;

						int yNext = (int) (((double) (y + 1) * yScale) + 0.5);

						if (yNext >= clip.height)
							yNext = clip.height - 1;

						// With xScale 2.0 and x=3, xInt is 6 and xNext is 8, so the block is 2
						// columns wide. When enlarging, the block can be 0, which the clamp below
						// raises to 1.
						int xCount = (xNext - xInt);
						int yCount = (yNext - yInt);

						if (xCount < 1)
							xCount = 1;

						if (yCount < 1)
							yCount = 1;

						int total = xCount * yCount;
						int red   = 0;
						int grn   = 0;
						int blu   = 0;

						for (int iy = 0; iy < yCount; iy++)
						{
							for (int ix = 0; ix < xCount; ix++)
							{
								int cur = srcImage.getRGB(clip.x + xInt + ix, clip.y + yInt + iy);
								red += ((cur >> 16) & 0xff);
								grn += ((cur >> 8) & 0xff);
								blu += (cur & 0xff);
							}
						}

						// Rounded mean of each channel: four pixels whose red values sum to 1021
						// give (1021+2)/4 = 255.
						red   = ((red + (total / 2)) / total) & 0xff;
						grn   = ((grn + (total / 2)) / total) & 0xff;
						blu   = ((blu + (total / 2)) / total) & 0xff;

						// Alpha is forced to fully opaque.
						val = (0xff000000 | (red << 16) | (grn << 8) | blu);
					}

					pixels[pix++] = val;
				}
			}

			// The scan stride equals the width, matching the row-major fill of pixels.
			MemoryImageSource source = new MemoryImageSource(width, height, pixels, 0, width);

			return Toolkit.getDefaultToolkit().createImage(source);
		}

		return null;
	}

	//~ Static variables/initializers ----------------------------------------------------------------------------------

	static Robot              robot   = null;
	static boolean            forceGC = false;
	static Class screenSnapshotClass;

	//~ Static methods -------------------------------------------------------------------------------------------------

	private static synchronized BufferedImage captureAllScreens (Rectangle area) throws AWTException
	{
		// This shared robot is used only for the delay and idle wait. Each display gets its own
		// Robot for the capture.
		if (robot == null)
			robot = new Robot();

		if (GUIDebug.APP_SNAP.show())
			Debug.message((screenSnapshotClass == null) ? (screenSnapshotClass = classForName("com.dormelio.compatibility.imageLoading.ScreenSnapshot")) : screenSnapshotClass, "captureAllScreens", "Capture desktop: " + area);

		// Set after an OutOfMemoryError, so the next capture collects garbage before allocating
		// again.
		if (forceGC)
		{
			forceGC = false;
			Debug.message((screenSnapshotClass == null) ? (screenSnapshotClass = classForName("com.dormelio.compatibility.imageLoading.ScreenSnapshot")) : screenSnapshotClass, "captureAllScreens", "Forcing GC...");
			System.gc();

			if (GUIDebug.APP_SNAP.show())
				Debug.message((screenSnapshotClass == null) ? (screenSnapshotClass = classForName("com.dormelio.compatibility.imageLoading.ScreenSnapshot")) : screenSnapshotClass, "captureAllScreens", "After GC: " + Platform.getMemoryStatus());
		}

		// Pauses, then waits for pending events, before reading the screen.
		robot.delay(100);
		robot.waitForIdle();

		// The buffer starts black, so parts of the area covered by no display, or by a skipped
		// one, stay black.
		BufferedImage     result     = new BufferedImage(area.width, area.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D        gc         = result.createGraphics();
		GraphicsEnvironment ge       = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice      mainScreen = ge.getDefaultScreenDevice();
		GraphicsDevice[]    screens    = ge.getScreenDevices();

		for (int ix = 0; ix < screens.length; ix++)
		{
			final boolean isMain = mainScreen == screens[ix];

			GraphicsConfiguration gConfig = screens[ix].getDefaultConfiguration();
			Rectangle             bounds  = gConfig.getBounds();

			if (bounds == null)
			{
				if (GUIDebug.APP_SNAP.show())
					Debug.message((screenSnapshotClass == null) ? (screenSnapshotClass = classForName("com.dormelio.compatibility.imageLoading.ScreenSnapshot")) : screenSnapshotClass, "captureAllScreens", "Config has no bounds: " + gConfig);
			} else
			{
				if (GUIDebug.APP_SNAP.show())
					Debug.message((screenSnapshotClass == null) ? (screenSnapshotClass = classForName("com.dormelio.compatibility.imageLoading.ScreenSnapshot")) : screenSnapshotClass, "captureAllScreens", "Default config: " + gConfig + " " + bounds);

				// Only secondary displays are skipped here. The main display is captured even at
				// the origin.
				if (!isMain && bounds.x == 0 && bounds.y == 0)
				{
					// A secondary display at the origin overlaps the main display in virtual space, so skip it
					if (GUIDebug.APP_SNAP.show())
						Debug.message((screenSnapshotClass == null) ? (screenSnapshotClass = classForName("com.dormelio.compatibility.imageLoading.ScreenSnapshot")) : screenSnapshotClass, "captureAllScreens", "Skipping display overlapping in virtual space: " + screens[ix].getIDstring() + " [" + bounds.x + "," + bounds.y + "] " + bounds.width + "x" + bounds.height);
				} else
				{
					try
					{
						Robot displayBot = new Robot(screens[ix]);

						if (GUIDebug.APP_SNAP.show())
							Debug.message((screenSnapshotClass == null) ? (screenSnapshotClass = classForName("com.dormelio.compatibility.imageLoading.ScreenSnapshot")) : screenSnapshotClass, "captureAllScreens", "Capturing " + screens[ix].getIDstring() + (screens[ix] == mainScreen ? " (Main)" : "") + " [" + bounds.x + "," + bounds.y + "] " + bounds.width + "x" + bounds.height);


						if (GUIDebug.APP_SNAP.show())
							Debug.message((screenSnapshotClass == null) ? (screenSnapshotClass = classForName("com.dormelio.compatibility.imageLoading.ScreenSnapshot")) : screenSnapshotClass, "captureAllScreens", "Intersecting display with " + area);

						// Capture only this display's overlap with the requested area.
						Rectangle capArea = area.intersection(bounds);

						if (capArea.isEmpty())
						{
							if (GUIDebug.APP_SNAP.show())
								Debug.message((screenSnapshotClass == null) ? (screenSnapshotClass = classForName("com.dormelio.compatibility.imageLoading.ScreenSnapshot")) : screenSnapshotClass, "captureAllScreens", "Screen capture area is empty: " + capArea + " / " + area);
						} else
						{
							// Offset of this piece inside the result image. With area
							// (-1280,0,2560,1024) and the main display at (0,0,1280,1024), posX is
							// 1280.
							int posX = capArea.x - area.x;
							int posY = capArea.y - area.y;

							if (GUIDebug.APP_SNAP.show())
								Debug.message((screenSnapshotClass == null) ? (screenSnapshotClass = classForName("com.dormelio.compatibility.imageLoading.ScreenSnapshot")) : screenSnapshotClass, "captureAllScreens", "Desktop capture area: " + capArea);

							// Convert to device-relative coordinates, except on the Mac versions whose robot uses desktop coordinates
							if ((Platform.getOS() != 202) ||
								(Platform.getVersion() == 10 && (Platform.getRelease() < 2 || (Platform.getRelease() > 2 && !Platform.checkJavaVersion("1.3.1")))) ||
								Platform.getVersion() > 10)
							{
								// For a display at (-1280,0), the piece at desktop x -1280 becomes
								// device x 0.
								capArea.x -= bounds.x;
								capArea.y -= bounds.y;
							}

							if (GUIDebug.APP_SNAP.show())
								Debug.message((screenSnapshotClass == null) ? (screenSnapshotClass = classForName("com.dormelio.compatibility.imageLoading.ScreenSnapshot")) : screenSnapshotClass, "captureAllScreens", "Device capture area: " + capArea);

							BufferedImage screenCap = displayBot.createScreenCapture(capArea);

							if (GUIDebug.APP_SNAP.show())
								Debug.message((screenSnapshotClass == null) ? (screenSnapshotClass = classForName("com.dormelio.compatibility.imageLoading.ScreenSnapshot")) : screenSnapshotClass, "captureAllScreens", "Compositing image at " + posX + "," + posY);

							gc.drawImage(screenCap, posX, posY, null);

							screenCap.flush();
						}
					} catch (Throwable ex)
					{
						// Any failure on any display abandons the whole capture. The partial image
						// is flushed and null is returned after the loop.
						String message = "while capturing display " + screens[ix].getIDstring() + " @ " + bounds.x +
							"," + bounds.y + " for " + bounds.width + "x" + bounds.height + " in desktop " +
							area.x + "," + area.y + " " + area.width + "x" + area.height;

						if (ex instanceof OutOfMemoryError)
						{
							Debug.message((screenSnapshotClass == null) ? (screenSnapshotClass = classForName("com.dormelio.compatibility.imageLoading.ScreenSnapshot")) : screenSnapshotClass, "captureAllScreens", ex + ": " + message);
							// The next call will run System.gc() before capturing.
							forceGC = true;
						} else
						{
							Debug.exception((screenSnapshotClass == null) ? (screenSnapshotClass = classForName("com.dormelio.compatibility.imageLoading.ScreenSnapshot")) : screenSnapshotClass, "captureAllScreens", ex, true, message);
						}

						result.flush();
						result = null;

						break;
					}
				}
			}
		}

		// The graphics context is disposed even when the loop broke out, and only then is the
		// result, or null, returned.
		gc.dispose();

		if (GUIDebug.APP_SNAP.show())
			Debug.message((screenSnapshotClass == null) ? (screenSnapshotClass = classForName("com.dormelio.compatibility.imageLoading.ScreenSnapshot")) : screenSnapshotClass, "captureAllScreens", "Memory: " + Platform.getMemoryStatus());

		return result;
	}

	/**
	 * Used to fill screenSnapshotClass lazily for debug messages. A missing class is rethrown as a
	 * NoClassDefFoundError with the same message.
	 */
	static Class classForName (String className)
	{
		try
		{
			return Class.forName(className);
		} catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}

package com.dormelio.compatibility.imageLoading;

import com.dormelio.compatibility.Compatibility;
import com.dormelio.platform.MacCommonBase;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.UtilDebug;

import java.awt.AWTException;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;

/**
 * A container for desktop snapshots. Manages the snapshot, the time at which
 * it was taken, the bounds from which it was taken, and providing controlled
 * access to the image data safe from program access or client recording thread.
 */
public class ScreenSnapshot {
	static {
		// Set in the static initializer so the property is in place before the first Robot is
		// created in captureAllScreens.
		if (   Platform.getOS() == 202
			&& !Platform.checkJVMVersion("1.3.1_03-69+")
			&& !MacCommonBase.checkMRJVersion("3.2+")) {
			// Older Mac JVMs need Robot support switched on explicitly
			System.getProperties().put("com.apple.macos.useRobot", "true");
		}
	}
	static boolean isOK = true;
	static Robot   robot = null;

	BufferedImage image     = null;
	Rectangle     bounds    = new Rectangle();
	long          timeStamp = 0L;

	/**
	 * Releases the image buffer. Errors from clear() are swallowed so super.finalize() still runs.
	 */
	protected void finalize () throws Throwable {
		try {
			clear();
		} catch (Throwable t) {
			// ignore - nothing we can do here
		}
		super.finalize();
	}

	/**
	 * Is this class available for capturing screen snapshots?
	 * 
	 * @return true if it may be used
	 */
	public static boolean isAvailable () {
		return isOK;
	}

	/**
	 * Has a snapshot been taken?
	 * 
	 * @return true if there is a snapshot present
	 */
	public boolean hasSnapshot () {
		return (!bounds.isEmpty() && image != null);
	}

	/**
	 * Get the bounds of the last snapshot taken, or an empty rectangle if
	 * no snapshot has been remembered by this class.
	 * 
	 * @return bounds of last snaphost, or empty
	 */
	public Rectangle getBounds () {
		return bounds;
	}

	/**
	 * Get the time in milliseconds when the current snapshot was taken
	 * 
	 * @return System.currentTimeMillis() of last snapshot, or 0 if none
	 */
	public long getSnapTime () {
		return timeStamp;
	}

	/**
	 * Clear out any previous snapshot
	 */
	public void clear () {
		bounds.setBounds(0, 0, 0, 0);
		if (image != null) {
			image.flush();
		}
		image = null;
		timeStamp = 0L;
	}

	/**
	 * Capture all visible screens and store the aggregate bounds of these screens
	 * for later retrieval.
	 * 
	 * @return true if the capture was successful, otherwise false and the
	 *         subsequent getImage() method will return null.
	 */
	public boolean takeSnapshot () {
		Rectangle area = Compatibility.getDesktopBounds();
		return takeSnapshot(area);
	}

	/**
	 * Capture all visible screens within the specified bounds and store the area
	 * for later retrieval.
	 * 
	 * @return true if the capture was successful, otherwise false and the
	 *         subsequent getImage() method will return null.
	 */
	public boolean takeSnapshot (Rectangle area) {
		boolean success = false;
		try {
			// The previous image is flushed only after the new capture has been stored. If capture
			// throws, clear() discards the previous snapshot too, so hasSnapshot is false
			// afterwards.
			BufferedImage oldImg = image;
			image = captureAllScreens(area);
			// Bounds record the requested area, not just the part covered by screens, so
			// getImage(Rectangle) offsets match the image.
			bounds.setBounds(area);
			success = true;
			timeStamp = System.currentTimeMillis();
			if (oldImg != null) {
				oldImg.flush();
			}
		} catch (Exception ex) {
			clear();
			success = false;
			Debug.exception(this, "takeSnapshot", ex, true, "area=" + area);
		}
		return success;
	}

	/**
	 * Get the image of the last snapshot taken, or null to indicate that
	 * there is no stored image. This image must not be modified.
	 * 
	 * @return the stored image, or null
	 */
	public Image getImage () {
		if (    bounds.isEmpty()
			 || image  == null) {
			return null;
		}
		return image;
	}

	/**
	 * Get the subimage of the last snapshot taken, where getBounds() identifies
	 * the area included in the snapshot, or null to indicate that there is no
	 * stored image. This image must not be modified.
	 * 
	 * @param area the desired image bounds
	 * @return the subimage relative to 0,0, or null if there is no snapshot
	 */
	public Image getImage (Rectangle area) {
		if (    bounds.isEmpty()
			 || image  == null) {
			return null;
		}
		// Clip the request to the snapshot, then make it relative to the image. Example: bounds
		// (100,50,800,600) and request (0,0,300,200) give (100,50,200,150), translated to
		// (0,0,200,150).
		area = bounds.intersection(area);
		if (area.isEmpty()) {
			return null;
		}
		Point loc = bounds.getLocation();
		area.translate(-loc.x, -loc.y);
		// The subimage shares its pixel data with the stored image, which is why callers must not
		// modify it.
		return image.getSubimage(area.x, area.y, area.width, area.height);
	}

	/**
	 * Capture all visible screens within the given desktop area and composite
	 * them into a single image.
	 * 
	 * @param area the desktop area to capture
	 * @return the composited image of the area
	 */
	private static BufferedImage captureAllScreens (Rectangle area) throws AWTException {
		if (robot == null) {
			// Created once and shared by all instances. An AWTException here propagates, so
			// takeSnapshot fails.
			robot = new Robot();
		}

		if (UtilDebug.APP_SNAP.show()) {
			Debug.message(screenSnapshotClass != null ? screenSnapshotClass : (screenSnapshotClass = classForName("com.dormelio.compatibility.imageLoading.ScreenSnapshot")), "captureAllScreens", "Capture desktop: " + area);
		}

		// The pause and idle wait let queued events and repaints finish before pixels are read.
		robot.delay(100);
		robot.waitForIdle();

		// Sized to the requested area. Pixels not covered by any captured screen keep the
		// zero-initialised colour, black.
		BufferedImage result = new BufferedImage(area.width, area.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D gc;
		GraphicsConfiguration gConfig;
		Rectangle bounds;
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice mainScreen = ge.getDefaultScreenDevice();

		gc = result.createGraphics();
		GraphicsDevice[] screens = ge.getScreenDevices();
		for (int ix = 0; ix < screens.length; ix++) {
			gConfig = screens[ix].getDefaultConfiguration();
			bounds = gConfig.getBounds();
			if (bounds == null) {
				// Curious..  why are we here?
				if (UtilDebug.APP_SNAP.show()) Debug.message(screenSnapshotClass != null ? screenSnapshotClass : (screenSnapshotClass = classForName("com.dormelio.compatibility.imageLoading.ScreenSnapshot")), "captureAllScreens", "Config has no bounds: " + gConfig);
			} else {
				if (UtilDebug.APP_SNAP.show()) Debug.message(screenSnapshotClass != null ? screenSnapshotClass : (screenSnapshotClass = classForName("com.dormelio.compatibility.imageLoading.ScreenSnapshot")), "captureAllScreens", "Default config: " + gConfig + " " + bounds);
				// A secondary screen that also reports origin 0,0 would cover the same desktop
				// pixels as the main screen, so it is skipped rather than drawn over it.
				if (screens[ix] != mainScreen && bounds.x == 0 && bounds.y == 0) {
					if (UtilDebug.APP_SNAP.show()) Debug.message(screenSnapshotClass != null ? screenSnapshotClass : (screenSnapshotClass = classForName("com.dormelio.compatibility.imageLoading.ScreenSnapshot")), "captureAllScreens", "Skipping display overlapping in virtual space: " + screens[ix].getIDstring() + " [" + bounds.x + "," + bounds.y + "] " + bounds.width + "x" + bounds.height);
				} else {
					try {
						// A Robot per device, so capture coordinates are taken relative to that
						// screen.
						Robot displayBot = new Robot(screens[ix]);
						if (UtilDebug.APP_SNAP.show()) Debug.message(screenSnapshotClass != null ? screenSnapshotClass : (screenSnapshotClass = classForName("com.dormelio.compatibility.imageLoading.ScreenSnapshot")), "captureAllScreens", "Capturing " + screens[ix].getIDstring() + (screens[ix] == mainScreen ? " (Main)" : "") + " [" + bounds.x + "," + bounds.y + "] " + bounds.width + "x" + bounds.height);

						BufferedImage screenCap;
						if (UtilDebug.APP_SNAP.show()) Debug.message(screenSnapshotClass != null ? screenSnapshotClass : (screenSnapshotClass = classForName("com.dormelio.compatibility.imageLoading.ScreenSnapshot")), "captureAllScreens", "Intersecting display with " + area);
						Rectangle capArea = area.intersection(bounds);
						if (capArea.isEmpty()) {
							if (UtilDebug.APP_SNAP.show()) Debug.message(screenSnapshotClass != null ? screenSnapshotClass : (screenSnapshotClass = classForName("com.dormelio.compatibility.imageLoading.ScreenSnapshot")), "captureAllScreens", "Screen capture area is empty: " + capArea + " / " + area);
						} else {

							//NOTE: convert from desktop coords to image coords
							int posX = capArea.x - area.x;
							int posY = capArea.y - area.y;
							
							if (UtilDebug.APP_SNAP.show()) Debug.message(screenSnapshotClass != null ? screenSnapshotClass : (screenSnapshotClass = classForName("com.dormelio.compatibility.imageLoading.ScreenSnapshot")), "captureAllScreens", "Desktop capture area: " + capArea);
							// Robot normally works in device coordinates, so the clip is shifted
							// by the screen origin. Under the same OS code as the static block,
							// only the version and release combinations excluded here keep desktop
							// coordinates. Example: screen at (1280,0), clip (1400,100,200,200)
							// becomes (120,100,200,200).
							if (   Platform.getOS() != 202
								|| (   (   Platform.getVersion() == 10
										&& (   Platform.getRelease() < 2 
											|| (   Platform.getRelease() > 2
												&& !Platform.checkJavaVersion("1.3.1"))))
									|| Platform.getVersion() > 10)) {
								// Robot works in device space except for some Mac OS X
								// releases, where it is given desktop coordinates.
								
								//NOTE: convert from desktop coords to device coords
								capArea.x -= bounds.x;
								capArea.y -= bounds.y;
							}
							if (UtilDebug.APP_SNAP.show()) Debug.message(screenSnapshotClass != null ? screenSnapshotClass : (screenSnapshotClass = classForName("com.dormelio.compatibility.imageLoading.ScreenSnapshot")), "captureAllScreens", "Device capture area: " + capArea);
							screenCap = displayBot.createScreenCapture(capArea);

							if (UtilDebug.APP_SNAP.show()) Debug.message(screenSnapshotClass != null ? screenSnapshotClass : (screenSnapshotClass = classForName("com.dormelio.compatibility.imageLoading.ScreenSnapshot")), "captureAllScreens", "Compositing image at " + posX + "," + posY);
							gc.drawImage(screenCap, posX, posY, null);
							screenCap.flush();
						}
					} catch (Throwable ex) {
						Debug.exception(
							screenSnapshotClass != null ? screenSnapshotClass : (screenSnapshotClass = classForName("com.dormelio.compatibility.imageLoading.ScreenSnapshot")),
							"captureAllScreens", ex, true,
							"While capturing display " + screens[ix].getIDstring() + 
							" @ " + bounds.x + "," + bounds.y + " for " + bounds.width + "x" + bounds.height +
							" in desktop " + area.x + "," + area.y + " " + area.width + "x" + area.height);
					}
				}
			}
		}
		gc.dispose();
		if (UtilDebug.APP_SNAP.show()) Debug.message(screenSnapshotClass != null ? screenSnapshotClass : (screenSnapshotClass = classForName("com.dormelio.compatibility.imageLoading.ScreenSnapshot")), "captureAllScreens", "Memory: " + Platform.getMemoryStatus());
		return result;
	}

	static Class screenSnapshotClass;

	/**
	 * Turns the checked ClassNotFoundException into an Error. Used to cache the class object for
	 * debug messages.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

}

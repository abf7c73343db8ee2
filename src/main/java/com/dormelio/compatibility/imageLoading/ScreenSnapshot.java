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

/**
 * This object captures a snapshot of a region of the display. The last-taken snapshot can then be manipulated (scaled / cropped) as needed.
 */
public class ScreenSnapshot {
	
	static boolean isOK = true;
	static Robot robot = null;
	static boolean forceGC = false;
	
	/// This is the snapshot image:
	BufferedImage image = null;
	/// This is the bounding box of the region:
	Rectangle bounds = new Rectangle();
	/// This is the time that the image snapshot was taken:
	long timeStamp = 0;
	
	/**
	 * This is a debugging method that return a simple description of the snapshot object as a string.
	 * 
	 * @return String containing a simple description of this object.
	 */
	public String toString()
	{
		return (getClass().getName() + " time=" + timeStamp + " (" + (System.currentTimeMillis() - timeStamp) + " msec ago) bounds=" + bounds + " image=" + image);
	}
	
	/**
	 * Releases the image when the object is collected. Errors from clear are ignored so
	 * super.finalize always runs.
	 */
	protected void finalize() throws Throwable
	{
		try {
			clear();
		} catch (Throwable e) {
		}
		super.finalize();
	}
	
	/**
	 * This is a static function that will return true when screen snapshot are possible in this environment.
	 * 
	 * @return true if the system supports screen snapshots.
	 */
	public static boolean isAvailable()
	{
		return (isOK);
	}
	
	/**
	 * This method will return true if a valid snapshot has already been generated. This is a snappy operation.
	 * 
	 * @return true if this object is holding a non-empty snapshot.
	 */
	public boolean hasSnapshot()
	{
		return (!bounds.isEmpty() && image != null);
	}
	
	/**
	 * This method will return the bounds (in pixels) of the current snapshot (if any).
	 * 
	 * @return the Rectangle holding the image bounds (not a copy).
	 */
	public Rectangle getBounds()
	{
		// Changing this rectangle changes what hasSnapshot and getImage report.
		return (bounds);
	}
	
	/**
	 * This method returns the time (in milliseconds) at which the current snapshot was taken.
	 * 
	 * @return the time that the current snapshot was taken, or 0 if there is none.
	 */
	public long getSnapTime()
	{
		return (timeStamp);
	}
	
	/**
	 * This method will clear out the current snapshot image, if any, leaving an empty snapshot.
	 */
	public void clear()
	{
		bounds.setBounds(0, 0, 0, 0);
		if (image != null)
			image.flush();
		image = null;
		timeStamp = 0;
	}
	
	/**
	 * This method will captures a snapshot of the current desktop region, as defined by Compatibility.getDesktopBounds().
	 * 
	 * @return true if a valid siple snapshot was succesfully collected.
	 */
	public boolean takeSnapshot()
	{
		return (takeSnapshot(Compatibility.getDesktopBounds()));
	}
	
	/**
	 * This method will captures a snapshot of a specified region of the current desktop.
	 * 
	 * @param area
	 *            the pixel-based area of the desktop to be captured.
	 * 
	 * @return true if a valid siple snapshot was succesfully collected.
	 */
	public boolean takeSnapshot(Rectangle area)
	{
		boolean success = false;
		
		try {
			// The old image stays in place until a new one is installed. If the capture returns
			// null, the previous snapshot is kept. Only an exception clears it.
			BufferedImage oldImg = image;
			BufferedImage newImage = null;
			
			Object lock = getClass();
			
			Debug.lockEnter(this, "takeSnapshot", "Screen Shot Lock", lock);
			try {
				newImage = captureAllScreens(area);
			} finally {
				Debug.lockLeave(this, "takeSnapshot", "Screen Shot Lock", lock);
			}
			if (newImage == null)
				return (false);
			
			// The image, bounds and timestamp are set together, and the old image is flushed only
			// after it has been replaced.
			image = newImage;
			bounds.setBounds(area);
			success = true;
			timeStamp = System.currentTimeMillis();
			if (oldImg != null)
				oldImg.flush();
		} catch (Exception ex) {
			clear();
			success = false;
			Debug.exception(this, "takeSnapshot", ex, true, "area=" + area);
		}
		
		return (success);
	}
	
	/**
	 * Get the current image snapshot.
	 * 
	 * @return the current image (non-scaled) that has been captured by a call to takeSnapshot(), or null if there is no current snapshot.
	 */
	public Image getImage()
	{
		return ((bounds.isEmpty() || image == null) ? null : image);
	}
	
	/**
	 * Get the current image snapshot.
	 * 
	 * @param area
	 *            the area of the image to return
	 * 
	 * @return the part of the current image (non-scaled) inside the area, or null if there is no current snapshot or the area lies outside it.
	 */
	public Image getImage(Rectangle area)
	{
		if (bounds.isEmpty() || image == null)
			return (null);
		
		Rectangle clip = bounds.intersection(area);
		if (clip.isEmpty())
			return (null);
		// This returns the snapshot itself, not a copy, and getSubimage also shares its pixels.
		if (clip.equals(bounds))
			return (image);
		Point loc = bounds.getLocation();
		// Converts to image coordinates, e.g. bounds at -1280,0 and clip at 0,0 give image x 1280.
		clip.translate(-loc.x, -loc.y);
		
		return (image.getSubimage(clip.x, clip.y, clip.width, clip.height));
	}
	
	/**
	 * This method will scale the specified 'rectangle' region from the current snapshot to fit into the specified 'w'x'h' pixel image, averaging the source pixels that fall into each target pixel.
	 * 
	 * @param area
	 *            The area of the current snapshot to be scaled and returned as an image
	 * @param w
	 *            the desired width of the resulting image
	 * @param h
	 *            the desired height of the resulting image
	 * 
	 * @return an image exactly 'w'x'h' pixels in size, or null if there is nothing to scale.
	 * 
	 */
	public Image getScaledImage(Rectangle area, int w, int h)
	{
		return (getScaledImage(area, w, h, false));
	}
	
	/**
	 * This method will scale the specified 'rectangle' region from the current snapshot to fit into the specified 'w'x'h' pixel image. A smoothing algorithm is applied to the scaling unless you pass a value of 'true' in the fasterPixels parameter, so the original pixels should scale up or down to a reasonable image.
	 * 
	 * @param area
	 *            The area of the current snapshot to be scaled and returned as an image
	 * @param w
	 *            the desired width of the resulting image
	 * @param h
	 *            the desired height of the resulting image
	 * @param fasterPixels
	 *            if true then each target pixel takes the value of a single source pixel rather than the average of the source pixels it covers.
	 * 
	 * @return an image exactly 'w'x'h' pixels in size, or null if there is nothing to scale.
	 * 
	 */
	public Image getScaledImage(Rectangle area, int w, int h, boolean fasterPixels)
	{
		if (bounds.isEmpty() || image == null)
			return (null);
		
		Rectangle clip = bounds.intersection(area);
		if (clip.isEmpty())
			return (null);
		
		Point loc = bounds.getLocation();
		clip.translate(-loc.x, -loc.y);
		
		if (w <= 0 || h <= 0)
			return (null);
		
		BufferedImage srcImage = image;
		if (srcImage == null)
			return (null);
		int[] pixels = new int[w * h];
		
		// Source pixels per target pixel, e.g. a clip 1000 wide scaled to w=250 gives dx=4, so
		// target x=1 starts at source x 4.
		double dx = clip.width / (double) w;
		double dy = clip.height / (double) h;
		
		int pix = 0;
		for (int y = 0; y < h; y++) {
			double y1 = y * dy;
			int y1i = (int) (y1 + .5);
			if (y1i >= clip.height)
				y1i = clip.height - 1;
			
			for (int x = 0; x < w; x++) {
				double x1 = x * dx;
				int x1i = (int) (x1 + .5);
				if (x1i >= clip.width)
					x1i = clip.width - 1;
				
				int val;
				if (fasterPixels) {
					val = srcImage.getRGB(clip.x + x1i, clip.y + y1i);
				} else {
					// average the block of source pixels covered by this target pixel
					int x2i = (int) ((x + 1) * dx + .5);
					// Clamping keeps reads inside the clip. With dx=4, the last target column
					// (x=249) gets x1i=996, x2i clamped to 999, and averages only 3 columns.
					if (x2i >= clip.width)
						x2i = clip.width - 1;
					int y2i = (int) ((y + 1) * dy + .5);
					if (y2i >= clip.height)
						y2i = clip.height - 1;
					
					int xc = x2i - x1i;
					int yc = y2i - y1i;
					// When enlarging (dx<1), the block can be empty, so at least one source pixel
					// is read.
					if (xc < 1)
						xc = 1;
					if (yc < 1)
						yc = 1;
					int div = xc * yc;
					int r = 0;
					int g = 0;
					int b = 0;
					
					for (int yy = 0; yy < yc; yy++) {
						for (int xx = 0; xx < xc; xx++) {
							int pxl = srcImage.getRGB(clip.x + x1i + xx, clip.y + y1i + yy);
							r += (pxl >> 16) & 0xff;
							g += (pxl >> 8) & 0xff;
							b += pxl & 0xff;
						}
					}
					// Adding div/2 rounds to nearest, e.g. a sum of 10 over 4 pixels gives 3.
					// Alpha is always set opaque.
					r = (((r + div / 2) / div)) & 0xff;
					g = (((g + div / 2) / div)) & 0xff;
					b = (((b + div / 2) / div)) & 0xff;
					val = 0xFF000000 | (r << 16) | (g << 8) | b;
				}
				pixels[pix++] = val;
			}
		}
		
		// return scaled image
		
		MemoryImageSource source = new MemoryImageSource(w, h, pixels, 0, w);
		return (Toolkit.getDefaultToolkit().createImage(source));
	}
	
	/**
	 * Static synchronized, so captures from all instances run one at a time on the class monitor.
	 */
	private static synchronized BufferedImage captureAllScreens(Rectangle area) throws AWTException
	{
		// One shared Robot is used only for delay and waitForIdle. Each display is read by its own
		// Robot.
		if (robot == null)
			robot = new Robot();
		
		if (GUIDebug.APP_SNAP.show())
			Debug.message(screenSnapshotClass, "captureAllScreens", "Capture desktop: " + area);
		
		if (forceGC) {
			forceGC = false;
			Debug.message(screenSnapshotClass, "captureAllScreens", "Forcing GC...");
			System.gc();
			if (GUIDebug.APP_SNAP.show())
				Debug.message(screenSnapshotClass, "captureAllScreens", "After GC: " + Platform.getMemoryStatus());
		}
		
		// Pause and let pending events be processed so the screen reflects them before pixels are
		// read.
		robot.delay(100);
		robot.waitForIdle();
		
		// capture to new image
		
		BufferedImage result = new BufferedImage(area.width, area.height, BufferedImage.TYPE_INT_RGB);
		// Parts of the area that no display covers stay black, since a new TYPE_INT_RGB image
		// starts zero-filled.
		Graphics2D gc = result.createGraphics();
		
		// capture each display, compositing to image
		
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice mainScreen = ge.getDefaultScreenDevice();
		GraphicsDevice[] screens = ge.getScreenDevices();
		
		for (int i = 0; i < screens.length; i++) {
			boolean isMain = mainScreen == screens[i];
			
			// get config, skip if it doesn't have bounds
			
			GraphicsConfiguration gConfig = screens[i].getDefaultConfiguration();
			Rectangle bounds = gConfig.getBounds();
			if (bounds == null) {
				if (GUIDebug.APP_SNAP.show())
					Debug.message(screenSnapshotClass, "captureAllScreens", "Config has no bounds: " + gConfig);
				continue; // skip it
			}
			
			if (GUIDebug.APP_SNAP.show())
				Debug.message(screenSnapshotClass, "captureAllScreens", "Default config: " + gConfig + " " + bounds);
			
			// if not the main display, see if it's overlapping the in-zero area
			// of virtual display rectangle
			
			if (!isMain && bounds.x == 0 && bounds.y == 0) {
				// A non-main display whose origin is also 0,0 would be composited onto the same
				// spot as the main display, so it is not drawn.
				if (GUIDebug.APP_SNAP.show())
					Debug.message(screenSnapshotClass, "captureAllScreens", "Skipping display overlapping in virtual space: " + screens[i].getIDstring() + " [" + bounds.x + "," + bounds.y + "] " + bounds.width + "x" + bounds.height);
				continue;
			}
			
			try {
				// capture the part of this display inside the area
				
				Robot displayBot = new Robot(screens[i]);
				if (GUIDebug.APP_SNAP.show())
					Debug.message(screenSnapshotClass, "captureAllScreens", "Capturing " + screens[i].getIDstring() + (screens[i] == mainScreen ? " (Main)" : "") + " [" + bounds.x + "," + bounds.y + "] " + bounds.width + "x" + bounds.height);
				
				if (GUIDebug.APP_SNAP.show())
					Debug.message(screenSnapshotClass, "captureAllScreens", "Intersecting display with " + area);
				Rectangle capArea = area.intersection(bounds);
				if (capArea.isEmpty()) {
					if (GUIDebug.APP_SNAP.show())
						Debug.message(screenSnapshotClass, "captureAllScreens", "Screen capture area is empty: " + capArea + " / " + area);
					continue;
				}
				
				// Computed before any shift, so the composite offset stays relative to the
				// requested area, e.g. area at -1280,0 and capArea at -1280,0 draw at 0,0.
				int posX = capArea.x - area.x;
				int posY = capArea.y - area.y;
				if (GUIDebug.APP_SNAP.show())
					Debug.message(screenSnapshotClass, "captureAllScreens", "Desktop capture area: " + capArea);
				
				// convert to device coordinates where the platform expects them
				if (Platform.getOS() != Platform.OS_MAC_OS_X || (Platform.getVersion() == 10 && (Platform.getRelease() < 2 || (Platform.getRelease() > 2 && !Platform.checkJavaVersion("1.3.1")))) || Platform.getVersion() > 10) {
					// Shifts the capture rectangle from desktop coordinates to this display's own
					// origin, e.g. a display at 1280,0 with capArea 1300,10 gives 20,10. When the
					// condition is false, the per-display Robot gets desktop coordinates
					// unchanged.
					capArea.x -= bounds.x;
					capArea.y -= bounds.y;
				}
				if (GUIDebug.APP_SNAP.show())
					Debug.message(screenSnapshotClass, "captureAllScreens", "Device capture area: " + capArea);
				
				BufferedImage screenCap = displayBot.createScreenCapture(capArea);
				if (GUIDebug.APP_SNAP.show())
					Debug.message(screenSnapshotClass, "captureAllScreens", "Compositing image at " + posX + "," + posY);
				gc.drawImage(screenCap, posX, posY, null);
				screenCap.flush();
			} catch (Throwable ex) {
				String message = "while capturing display " + screens[i].getIDstring() + " @ " + bounds.x + "," + bounds.y + " for " + bounds.width + "x" + bounds.height + " in desktop " + area.x + "," + area.y + " " + area.width + "x" + area.height;
				// A failure on any one display discards the whole composite and returns null.
				// After an OutOfMemoryError, the next capture runs System.gc() first.
				if (ex instanceof OutOfMemoryError) {
					Debug.message(screenSnapshotClass, "captureAllScreens", ex + ": " + message);
					forceGC = true;
				} else
					Debug.exception(screenSnapshotClass, "captureAllScreens", ex, true, message);
				result.flush();
				result = null;
				break;
			}
		}
		
		gc.dispose();
		
		if (GUIDebug.APP_SNAP.show())
			Debug.message(screenSnapshotClass, "captureAllScreens", "Memory: " + Platform.getMemoryStatus());
		return (result);
	}
	
	static Class screenSnapshotClass;
	static {
		screenSnapshotClass = (screenSnapshotClass != null) ? screenSnapshotClass : classForName("com.dormelio.compatibility.imageLoading.ScreenSnapshot");
	}
	
	// on older Mac JVMs, request Robot-based screen capture
	
	static {
		// Runs once at class load, before captureAllScreens creates any Robot.
		if (Platform.getOS() == Platform.OS_MAC_OS_X && !Platform.checkJVMVersion("1.3.1_03-69+") && !MacCommonBase.checkMRJVersion("3.2+"))
			System.getProperties().put("com.apple.macos.useRobot", "true");
	}
	
	static Class classForName(String str)
	{
		try {
			return Class.forName(str);
		} catch (ClassNotFoundException ce) {
			// Rethrown as an Error so the static initializer needs no checked-exception handling.
			throw new NoClassDefFoundError(ce.getMessage());
		}
	}
}

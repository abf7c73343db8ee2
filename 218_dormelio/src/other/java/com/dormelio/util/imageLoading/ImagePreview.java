package com.dormelio.util.imageLoading;

import com.dormelio.compatibility.Utils;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.sun.java.util.collections.ArrayList;
import com.sun.jimi.core.Jimi;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * ImagePreview - Displays an image thumbnail in a JFileChooser dialog.
 * <p>
 * To use add the following code to your application.
 * <code><pre>
 * // where fc is an instance of JFileChooser
 * ImagePreview preview = new ImagePreview(fc,120,90);
 * fc.setAccessory(preview);
 * </pre></code>
 */
public class ImagePreview
extends JComponent
implements ImageObserver, PropertyChangeListener, Runnable
{
	/**
	 * The text size and style below are read from resources when the class loads, so a non-numeric
	 * ImagePreview.textSize makes class initialisation fail with NumberFormatException.
	 */
	static I18n i18n = new I18n(new Object(){});

	static final String BOLD_STYLE   = "bold";
	static final String ITALIC_STYLE = "italic";
	static final String PLAIN_STYLE  = "plain";

	static final int TEXT_SIZE = Integer.parseInt(i18n.getString("ImagePreview.textSize"));
	static final int TEXT_STYLE = parseStyle(i18n.getString("ImagePreview.textStyle"));
	static final String BIG_MESSAGE   = i18n.getString("ImagePreview.bigMessage");
	static final String ERROR_MESSAGE = i18n.getString("ImagePreview.errorMessage");
	static final String IO_ERROR_MESSAGE	= i18n.getString("ImagePreview.ioErrorMessage");
	static final String NO_PREVIEW_MESSAGE	= i18n.getString("ImagePreview.noPreviewMessage");
	static final String PREPARE_MESSAGE = i18n.getString("ImagePreview.prepareMessage");
	static final boolean SUPPORT_ANIMATION = false;

	static final int BORDER      = 3;
	static final int TEXT_BORDER = 8;

	Image		thumbnail	= null;
	boolean		scaled		= false;
	File		file		= null;
	String		message		= null;
	Thread		previewThread	= null;

/**
 * Parse a string of style tokens into a mask of java.awt.Font style constants.
 *
 * @param	styleString a space-separated list of font style tokens (bold, italic, plain)
 * @return	the style mask; zero for plain
 */

	public static int parseStyle(String styleString)
	{
		// Tokens apply left to right and "plain" clears earlier bits, so "bold plain italic" gives
		// Font.ITALIC. An empty string gives 0, and unknown tokens are logged and ignored.
		int			result = 0;
		StringTokenizer		parser = new StringTokenizer(styleString);

		while (parser.hasMoreTokens()) {
			String	token = parser.nextToken();

			if (token.equalsIgnoreCase(BOLD_STYLE))
				result |= Font.BOLD;
			else if (token.equalsIgnoreCase(ITALIC_STYLE))
				result |= Font.ITALIC;
			else if (token.equalsIgnoreCase(PLAIN_STYLE))
				result = 0;
			else
				Debug.message(ImagePreview.class, "parseStyle", "Invalid style token: ".concat(String.valueOf(token)));
		}

		return result;
	}

/**
 * Create a new JFileChooser image preview component. You should add this
 * as the file chooser's accessory component.
 * @param	fc	the JFileChooser that will use this image preview
 * @param	w	the size of the component to try for
 * @param	h	the size of the component to try for
 */

	public ImagePreview(JFileChooser fc, int w, int h)
	{
		// This is only the preferred size. The load uses the actual size at the moment it runs.
		setPreferredSize(new Dimension(w, h));
		fc.addPropertyChangeListener(this);
	}

/**
 * Utility method to load an image, preload it, check it for errors and
 * optionally scale it to fit in a given area.
 *
 * @param	file		a file reference to the image to load
 * @param	width		the bounding width of the target area
 * @param	height		the bounding height of the target area
 * @return	a Java image or an error message string represented as an Object
 */

	private Object loadImage(File file, int width, int height)
	{
		Image		image = null;
		boolean		setObserver = true;

		// A null, missing or directory selection shows a message instead of decoding.
		if (file == null || !file.isFile())
			return NO_PREVIEW_MESSAGE;
		else if (file.length() > 2097152L)
			return BIG_MESSAGE;
		else try (FileInputStream	fis = new FileInputStream(file)) {

			if (!SUPPORT_ANIMATION && Platform.getMimeType(file).equals("image/gif"))
			{
			}

			image = Jimi.getImage(fis, Platform.getMimeType(file));

			if (!Utils.waitForImage(image)) {
				image.flush();
				return NO_PREVIEW_MESSAGE;
			}

			// Image.getWidth/getHeight return -1 while the size is unknown, so a negative value
			// means nothing usable was decoded.
			int	w = image.getWidth(null), h = image.getHeight(null);

			if (w < 0 || h < 0)
				return NO_PREVIEW_MESSAGE;
			else if ((w * h) > Jimi.MAX_IMAGE_PIXELS)
				return BIG_MESSAGE;

			// Worked example: a 400x300 image with 114x84 bounds gives scaleWidth 3.51 and
			// scaleHeight 3.57. The larger ratio wins, so the factor is 0.28 and the result is
			// 112x84. Images already inside the bounds are never enlarged.
			double	scaleFactor = 1.0, scaleWidth = (double) w / (double) width,
				scaleHeight = (double) h / (double) height;

			if (scaleWidth > 1.0 || scaleHeight > 1.0)
			{
				if (scaleWidth > scaleHeight)
					scaleFactor = 1.0 / scaleWidth;
				else
					scaleFactor = 1.0 / scaleHeight;

				// Adding 0.5 before truncation rounds to the nearest pixel.
				w = (int) (((double) w * scaleFactor) + 0.5);
				h = (int) (((double) h * scaleFactor) + 0.5);
				image = image.getScaledInstance(w, h, Image.SCALE_SMOOTH);

				if (!Utils.waitForImage(image))
				{
					image.flush();
					return NO_PREVIEW_MESSAGE;
				}

				// paintComponent reads scaled under the same lock, so it is set under it here.
				synchronized(this)
				{
					scaled = true;
				}
			}

			return image;
		} catch (RuntimeException e) {
			return BIG_MESSAGE;
		} catch (Exception e) {
			Debug.exception(this, "loadImage", e, true);
			return ERROR_MESSAGE;
		}
	}

/**
 * Process a relevant property change event from JFileChooser.
 */

	public void propertyChange(PropertyChangeEvent e)
	{
		String    prop = e.getPropertyName();

		// A change of view, filter, directory or selection discards any pending load and the
		// current thumbnail.
		if (prop.equals(JFileChooser.FILE_VIEW_CHANGED_PROPERTY)
		    || prop.equals(JFileChooser.CHOOSABLE_FILE_FILTER_CHANGED_PROPERTY)
		    || prop.equals(JFileChooser.DIRECTORY_CHANGED_PROPERTY)
		    || prop.equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY))
		{
			synchronized(this)
			{
				if (previewThread != null)
				{
					// Interrupting only signals the thread. Setting the field to null is what
					// makes run() discard its result, because it compares itself against
					// previewThread.
					previewThread.interrupt();
					previewThread = null;
				}

				if (thumbnail != null)
				{
					thumbnail.flush();
					thumbnail = null;
				}

				scaled = false;
			}
		}

		// This also runs for any other property whose new value is a File. A selection changed to
		// null clears the file and starts no load.
		if (prop.equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY)
		    || e.getNewValue() instanceof File)
		{
			synchronized(this)
			{
				file = (File) e.getNewValue();

				if (previewThread != null)
				{
					previewThread.interrupt();
					previewThread = null;
				}

				if (thumbnail != null)
				{
					thumbnail.flush();
					thumbnail = null;
				}

				scaled = false;

				if (isShowing() && file != null && file.isFile())
				{
					message = PREPARE_MESSAGE;
					// Each selection gets a new thread. Older threads are superseded, not joined.
					previewThread = new Thread(this, "Image Loading Preview");
					previewThread.start();
				}
			}
		}

		repaint();
	}

/**
 * Run the image loader in a background thread to avoid blocking the GUI.
 */

	public void run()
	{
		try {
			// ------------------------
			// Load the thumbnail
			// ------------------------

			File		f = null;

			synchronized(this)
			{
				// A load superseded before it started returns without touching the file.
				if (Thread.currentThread() != previewThread)
					return;
				else
					f = file;
			}

			// Decoding runs outside the lock so that propertyChange and painting are not blocked.
			// A 120x90 component gives 114x84 bounds after the 3-pixel border.
			Object	result = loadImage(f,
				getSize().width - (2 * BORDER), getSize().height - (2 * BORDER));

			synchronized(this)
			{
				// A newer selection has superseded this load
				if (Thread.currentThread() != previewThread)
					return;

				// Clearing the field marks this load as finished.
				previewThread = null;

				// --------------------------
				// Reset the thumbnail display
				// --------------------------

				if (thumbnail != null)
				{
					thumbnail.flush();
					thumbnail = null;
				}

				if (result == null)
				{
					message = null;
					scaled = false;
				}
				else if (result instanceof Image)
					thumbnail = (Image) result;
				else
				{
					message = result.toString();
					scaled = false;
				}
			}
		} catch (Throwable t) {
			synchronized (this)
			{
				// Only the current load records the failure. A superseded one leaves the state of
				// the newer selection alone.
				if (Thread.currentThread() != previewThread)
					return;

				previewThread = null;
				message = ERROR_MESSAGE;
				thumbnail = null;
				scaled = false;
			}
		}

		// Only the current load reaches this point. Superseded loads returned earlier without
		// repainting.
		Debug.swingInvokeLater
		(
			new Runnable()
			{
				public void run()
				{
					repaint();
				}
			}
		);
	}

/**
 * Paint the component.
 */

	public void paintComponent(Graphics g)
	{
		synchronized(this)
		{
			int	w = -1, h = -1;

			// Passing this as observer means imageUpdate drives repaints until the size and pixels
			// are known.
			if (thumbnail != null)
			{
				w = thumbnail.getWidth(this);
				h = thumbnail.getHeight(this);
			}

			if (w > 0 && h > 0)
			{
				// The image is centred and clamped to the border inset. Worked example: a 112x84
				// image in 120x90 gives x=4, y=3.
				int  x = (getWidth() - w) / 2, y = (getHeight() - h) / 2;

				y = y < BORDER ? BORDER : y;
				x = x < BORDER ? BORDER : x;

				if (scaled)
				{
					g.setColor(Color.black);
					g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
				}

				boolean	complete = g.drawImage(thumbnail, x, y, this);

				// The message is cleared only once the image is fully drawn, so it shows again if
				// the thumbnail is lost.
				if (complete)
					message = null;
			}
			else
			{
				g.setColor(getBackground());
				g.fillRect(0, 0, getWidth(), getHeight());

				if (message != null)
				{
					Font		f = new Font(g.getFont().getName(), TEXT_STYLE, TEXT_SIZE);
					FontMetrics	fm = Toolkit.getDefaultToolkit().getFontMetrics(f);
					// Text wraps to the width minus TEXT_BORDER on both sides, for example 120 -
					// 16 = 104 pixels.
					String[]	lines = breakLines(message, fm, getWidth() - TEXT_BORDER * 2);

					g.setFont(f);
					g.setColor(Color.black);

					// Text taller than the component is clamped to start at the top rather than
					// above it.
					int		vIndent = (getHeight() - lines.length * fm.getHeight()) / 2,
							hIndent, y;

					// Align the text vertically
					if (vIndent < 0)
						vIndent = 0;
					y = fm.getAscent() + vIndent;

					for (int ix = 0; ix < lines.length; ix++)
					{
						hIndent = (getWidth() - fm.stringWidth(lines[ix])) / 2;

						// Align the text horizontally
						if (hIndent < 0)
							hIndent = 0;

						g.drawString(lines[ix], hIndent, y + ix * fm.getHeight());
					}
				}
			}
		}
	}

/**
 * Utility method to break up a message into lines.  This simple algorithm will
 * attempt to break up the text so that in fits into a specified width.  The
 * algorithm will handle explicit line breaks represented by '\n'.  In cases
 * where words are too long to break within the specified width, they will be
 * allowed to exceed that width.
 */

	private String[] breakLines(String message, FontMetrics fm, int width)
	{
		ArrayList		lines = new ArrayList();
		// StringTokenizer skips empty tokens, so consecutive newlines give no blank lines.
		StringTokenizer		parser = new StringTokenizer(message, "\n");

		while (parser.hasMoreTokens())
		{
			String		text = parser.nextToken().trim();
			int		strWidth = fm.stringWidth(text);

			if (strWidth <= width)
				lines.add(text);
			else
			{
				int		breakPos = -1, contPos = -1, posWidth,
						startPos = 0, pos;
				char[]		chars = text.toCharArray();

				// breakPos marks where the last whitespace run starts and contPos the first
				// character after it. Width is measured from startPos through pos inclusive.
				for (pos = 0; pos < chars.length; pos++)
					if (Character.isWhitespace(chars[pos]) && pos > 0)
					{
						breakPos = pos++;

						while (pos < chars.length && Character.isWhitespace(chars[pos]))
							pos++;

						contPos = pos;
					}
					else
					{
						posWidth = fm.charsWidth(chars, startPos, pos - startPos + 1);

						if (posWidth > width)
						{
							if (breakPos > 0)
							{
								lines.add(new String(chars, startPos, breakPos - startPos));
								startPos = contPos;
								breakPos = contPos = -1;
							}
							else
							{
								lines.add(new String(chars, startPos, pos - startPos));
								startPos = pos;
							}
						}
					}

				// The remainder after the last break becomes the final line.
				if (startPos < chars.length)
					lines.add(new String(chars, startPos, chars.length - startPos));
			}
		}

		return (String[]) lines.toArray(new String[lines.size()]);
	}

/**
 * Update method for image loading.  This will request a repaint when enough
 * of the image is ready to display.  Images other than the current thumbnail
 * are flushed and no longer observed.
 */

	public boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h)
	{
		synchronized(this)
		{
			// Images other than the current thumbnail, such as superseded loads, are flushed, and
			// returning false stops updates for them.
			if (img != thumbnail)
			{
				img.flush();
				return false;
			}
		}

		if ((infoflags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS)) != 0)
			repaint();

		// Returning true keeps updates coming until all bits have arrived.
		return (infoflags & ImageObserver.ALLBITS) == 0;
	}
}

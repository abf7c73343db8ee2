/*
 * Shows video frames in a Swing component that is also the ImageProducer behind the image it
 * draws. A frame passed to newFrame is copied into a pixel buffer of the panel's size,
 * interpolated up, or area-averaged down, and newPixels then pushes the whole buffer to every
 * registered consumer. paintComponent draws that image and then layers over it a fitted avatar
 * picture, a name strip, a frame-text box and a cached watermark. The pixel buffer is guarded by
 * synchronizing on the array itself. The awaitingPaint flag is raised when a frame is pushed and
 * lowered by painting, so frames that arrive before the last one was painted are dropped.
 */
package com.dormelio.groupware.video.module;

import com.dormelio.gui.FontUtils;
import com.dormelio.gui.GuiUtils;
import com.dormelio.util.Debug;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class VideoDisplayPanel
	extends JComponent
	implements ImageProducer
{
	/**
	 * Pixels are packed as 0xRRGGBB ints, and these masks and shifts pull out one 8-bit channel;
	 * HALF_16FB and ONE_16FB are 0.5 and 1.0 in 16.16 fixed point, used for rounding in
	 * scaleImageUp.
	 */
	private static final int BYTE_MASK = 0xff;
	private static final int GRN_SHIFT = 8;
	private static final int HALF_16FB = 0x8000;
	private static final int ONE_16FB = 0x10000;

	private static final int RED_SHIFT = 16;
	/**
	 * Size of the frame-text box in the top-left corner and the text baseline inside it; TEXT_X is
	 * also the x of the name text.
	 */
	private static final int TEXT_AREA_HEIGHT = 20;
	private static final int TEXT_AREA_WIDTH = 60;
	private static final int TEXT_X = 8;

	private static final int TEXT_Y = 16;
	private static final Color WATERMARK_BOX_COLOR = new Color(96, 96, 96, 128);
	private static final Color WATERMARK_COLOR = new Color(255, 255, 255, 96);

	/**
	 * Watermark sizes for a panel 640 pixels wide; createWatermarkImage scales them by width /
	 * 640.
	 */
	private static final int WATERMARK_BOX_ARC = 40;
	private static final int WATERMARK_BOX_MARGIN = 20;
	private static final int WATERMARK_TEXT_MARGIN = 20;

	/**
	 * What a view shows: nothing, a filmer's video, the filmer's picture while no video comes, or
	 * one's own preview.
	 */
	public enum DisplayMode
	{
		NONE,
		FILMING,
		AVATAR,
		PREVIEWING
	}

	/**
	 * What a view shows besides its pixels, kept while the views are rotated or swapped.
	 */
	public static class VideoDisplayPanelInfo
	{
		private short filmerAddr;
		private String frameText;
		private String nameText;
		private Image avatarPicture;
		private DisplayMode displayMode;
		private boolean displayName;

		/**
		 * Saves what a pane shows and the filmer shown in it.
		 */
		public void getViewDisplayPanelInfo(VideoDisplayPanel pane, short filmerAddr)
		{
			this.filmerAddr = filmerAddr;
			frameText = pane.getFrameText();
			nameText = pane.getNameText();
			avatarPicture = pane.getAvatarPicture();
			displayMode = pane.getDisplayMode();
			displayName = pane.getDisplayName();
		}

		/**
		 * Shows the saved information in a pane.
		 *
		 * @return the saved filmer's address
		 */
		public short setViewDisplayPanelInfo(VideoDisplayPanel pane)
		{
			pane.setFrameText(frameText);
			pane.setNameText(nameText);
			pane.setAvatarPicture(avatarPicture);
			pane.setDisplayMode(displayMode);
			pane.setDisplayName(displayName);
			return filmerAddr;
		}
	}

	/**
	 * Half-transparent black strip drawn behind the participant's name at the bottom of the view.
	 */
	private static final Color NAME_BACKGROUND = new Color(0, 0, 0, 128);

	/**
	 * Set once a frame has been pushed to the consumers, cleared at the end of paintComponent and
	 * in clear; newFrame drops frames while it is set.
	 */
	private volatile boolean awaitingPaint = false;
	private volatile Image avatarPicture = null;
	private volatile DisplayMode displayMode = DisplayMode.NONE;
	private volatile boolean displayName = true;
	private volatile String frameText = null;
	private volatile String nameText = null;
	/**
	 * Mutated in place by setPanelSize and handed to setPreferredSize, so it always holds the
	 * current frame size, which is also the size the image is drawn at.
	 */
	private volatile Dimension preferredSize = new Dimension();

	private volatile Color textBackground = Color.lightGray;
	private volatile Image videoImage;
	private volatile String watermarkText;
	private volatile Image watermarkImage;
	/**
	 * 24-bit RGB with no alpha mask, matching how the scalers pack pixels, so alpha bits in copied
	 * frames are ignored.
	 */
	private ColorModel colorModel =
		new DirectColorModel(24, 0x00ff0000, 0x0000ff00, 0x000000ff);
	private Vector consumerVec = new Vector();
	/**
	 * The current frame size, at most maxWidth x maxHeight; framePix is allocated once at the
	 * maximum size and uses frameWidth as its row stride.
	 */
	private int frameHeight;
	private int[] framePix;

	private int frameWidth;
	private int maxHeight;

	private int maxWidth;

	/**
	 * The buffer is sized for the largest frame so later resizes reuse it. videoImage is built on
	 * this producer, so the image's consumer registers through startProduction when it is drawn.
	 */
	public VideoDisplayPanel(int maxWidth, int maxHeight)
	{
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		preferredSize.width = maxWidth;
		frameWidth = maxWidth;
		preferredSize.height = maxHeight;
		frameHeight = maxHeight;

		setPreferredSize(preferredSize);

		framePix = new int[maxWidth * maxHeight];
		videoImage = createImage(this);

		clear();
	}

	/**
	 * Goes through startProduction, which ignores a consumer already registered and sends it the
	 * current frame at once.
	 */
	public void addConsumer(ImageConsumer ic)
	{
		startProduction(ic);
	}

	/**
	 * Blacks out only the frameWidth * frameHeight entries in use, re-arms newFrame by clearing
	 * awaitingPaint, removes the frame text, restores the normal text background and pushes the
	 * black frame.
	 */
	public void clear()
	{
		int black = Color.black.getRGB();

		Debug.lockEnter(this, "clear", "framePix", framePix);
		synchronized (framePix) {
			int pixelIdx = 0;

			for (int y = 0; y < frameHeight; y++) {
				for (int x = 0; x < frameWidth; x++) {
					framePix[pixelIdx] = black;
					pixelIdx++;
				}
			}
		}
		Debug.lockLeave(this, "clear", "framePix", framePix);

		awaitingPaint = false;
		frameText = null;
		textBackground = Color.lightGray;

		// On the event dispatch thread the pixels are pushed at once; from any other thread
		// newPixels is handed to Debug.swingInvokeLater.
		if (SwingUtilities.isEventDispatchThread()) {
			newPixels();
		}
		else {
			Debug.swingInvokeLater(new Runnable()
			{
				public void run()
				{
					newPixels();
				}
			});
		}
	}

	public boolean isConsumer(ImageConsumer ic)
	{
		return consumerVec.contains(ic);
	}

	public boolean isFocusTraversable()
	{
		return false;
	}

	/**
	 * Takes a frame of width * height packed pixels, row by row. An equal size is copied; a frame
	 * no larger in either dimension is scaled up; one no smaller in either is scaled down; a frame
	 * larger in one dimension and smaller in the other is rejected.
	 */
	public void newFrame(int width, int height, int[] newPix)
	{
		// The previous frame is still unpainted, so the painter gets one short 3 ms chance before
		// this frame is given up.
		if (awaitingPaint) {
			try {
				Thread.sleep(3);
			}
			catch (InterruptedException ie) {
			}
		}

		if (awaitingPaint) {
			// Each dropped frame escalates the text background from light gray to orange, then to
			// red, where it stays until a frame is accepted.
			if (textBackground == Color.lightGray) {
				textBackground = Color.orange;
			}
			else {
				textBackground = Color.red;
			}

			return;
		}

		textBackground = Color.lightGray;

		Debug.lockEnter(this, "newFrame", "framePix", framePix);
		synchronized (framePix) {
			if (width == frameWidth && height == frameHeight) {
				System.arraycopy(newPix, 0, framePix, 0, width * height);
			}
			else if (width <= frameWidth && height <= frameHeight) {
				scaleImageUp(width, height, newPix, frameWidth, frameHeight,
						framePix);
			}
			else if (width >= frameWidth && height >= frameHeight) {
				scaleImageDown(width, height, newPix, frameWidth, frameHeight,
						framePix);
			}
			else {
				throw new IllegalArgumentException("Unsupported scaling: "
						+ width + "x" + height + " -> " + frameWidth + "x"
						+ frameHeight);
			}
		}
		Debug.lockLeave(this, "newFrame", "framePix", framePix);

		// Raised before the push, so frames arriving before the next paint are dropped.
		awaitingPaint = true;

		if (SwingUtilities.isEventDispatchThread()) {
			newPixels();
		}
		else {
			Debug.swingInvokeLater(new Runnable()
			{
				public void run()
				{
					newPixels();
				}
			});
		}
	}

	/**
	 * Holds the buffer lock while each consumer receives the whole frame, so a concurrent newFrame
	 * cannot change pixels halfway through a delivery.
	 */
	private void newPixels()
	{
		Debug.lockEnter(this, "newPixels", "framePix", framePix);
		synchronized (framePix) {
			for (Enumeration e = consumerVec.elements(); e.hasMoreElements();) {
				ImageConsumer ic = (ImageConsumer) e.nextElement();

				sendPixels(ic);
			}
		}
		Debug.lockLeave(this, "newPixels", "framePix", framePix);
	}

	/**
	 * Layers are drawn in order: video stretched to the panel size, avatar, name strip, frame text
	 * and watermark, each later one on top.
	 */
	protected void paintComponent(Graphics gc)
	{
		gc.drawImage(videoImage, 0, 0, preferredSize.width,
				preferredSize.height, this);

		// While a filmer sends no video, the view shows the filmer's picture, fitted and centred.
		Image picture = avatarPicture;
		if (displayMode == DisplayMode.AVATAR && picture != null) {
			// getWidth and getHeight return -1 until the picture is loaded, so nothing is drawn
			// until then. For example, a 200x100 picture on a 640x480 panel gives scale min(3.2,
			// 4.8) = 3.2 and is drawn 640x320 at (0, 80).
			int pw = picture.getWidth(this);
			int ph = picture.getHeight(this);
			if (pw > 0 && ph > 0) {
				double scale = Math.min((double) preferredSize.width / pw,
						(double) preferredSize.height / ph);
				int w = (int) (pw * scale);
				int h = (int) (ph * scale);
				gc.drawImage(picture, (preferredSize.width - w) / 2,
						(preferredSize.height - h) / 2, w, h, this);
			}
		}

		// The volatile field is read once so that the null check and the drawing see the same
		// value.
		String name = nameText;
		// The strip is one font line high across the bottom edge, and the baseline sits one
		// descent above the bottom.
		if (displayName && name != null && displayMode != DisplayMode.NONE) {
			FontMetrics fm = gc.getFontMetrics();
			int h = fm.getHeight();
			gc.setColor(NAME_BACKGROUND);
			gc.fillRect(0, preferredSize.height - h, preferredSize.width, h);
			gc.setColor(Color.white);
			gc.drawString(name, TEXT_X, preferredSize.height - fm.getDescent());
		}

		String localText = frameText;

		// The box background shows the dropped-frame state set by newFrame.
		if (localText != null) {
			gc.setColor(textBackground);
			gc.fillRect(0, 0, TEXT_AREA_WIDTH, TEXT_AREA_HEIGHT);

			gc.setColor(Color.black);
			gc.drawString(localText, TEXT_X, TEXT_Y);
		}

		localText = watermarkText;

		// Built on first paint at the current size and cached until setWatermarkText or
		// setPanelSize discards it.
		if (localText != null) {
			Image localImage = watermarkImage;

			if (localImage == null) {
				localImage = createWatermarkImage(localText, preferredSize);
				watermarkImage = localImage;
			}

			gc.drawImage(localImage, 0, 0, this);
		}

		awaitingPaint = false;
	}

	public void removeConsumer(ImageConsumer ic)
	{
		consumerVec.removeElement(ic);
	}

	/**
	 * Left empty: every delivery already sends whole scanlines top-down, left to right, as the
	 * hints given in startProduction state.
	 */
	public void requestTopDownLeftRightResend(ImageConsumer ic)
	{
	}

	/**
	 * Averages areas with integer weights. Each source pixel spans resWidth units across, and each
	 * result pixel covers srcWidth units, so the column weights of one result pixel add up to
	 * srcWidth, and the row weights likewise to srcHeight. For example, with 3 source columns and
	 * 2 result columns, result column 0 weights source columns 0 and 1 by 2 and 1, and result
	 * column 1 weights columns 1 and 2 by 1 and 2.
	 */
	private void scaleImageDown(int srcWidth, int srcHeight, int[] srcPix,
			int resWidth, int resHeight, int[] resPix)
	{
		if (srcWidth < resWidth || srcHeight < resHeight) {
			throw new IllegalArgumentException("Invalid scale factor");
		}
		else {
			int resHeightM1 = resHeight - 1;
			int resWidthM1 = resWidth - 1;
			int srcHeightM1 = srcHeight - 1;
			int srcWidthM1 = srcWidth - 1;
			int srcWidthXsrcHeight = srcWidth * srcHeight;
			int twoXsrcWidthXsrcHeight = 2 * srcWidthXsrcHeight;
			int resPixIdx = 0;
			int resRowXsrcHeight = 0;

			// Picks the rows and edge weights for this result row the same way as for columns: the
			// first row gets what is left of its span, and the last row gets the rest.
			for (int resRow = 0; resRow < resHeight; resRow++) {
				int firstSrcRow = resRowXsrcHeight / resHeight;
				int firstSrcRowOff = firstSrcRow * srcWidth;
				int firstSrcRowWt = resHeight - (resRowXsrcHeight % resHeight);
				int lastSrcRow = (resRowXsrcHeight + srcHeightM1) / resHeight;
				int lastSrcRowWt = ((srcHeight - firstSrcRowWt + resHeightM1)
						% resHeight) + 1;
				int resColXsrcWidth = 0;

				for (int resCol = 0; resCol < resWidth; resCol++) {
					// Sum rows & columns of source pixels contributing to this
					// result pixel.

					int accumBlu = 0;
					int accumGrn = 0;
					int accumRed = 0;
					int firstSrcCol = resColXsrcWidth / resWidth;
					int firstSrcColWt = resWidth - (resColXsrcWidth % resWidth);
					int lastSrcCol = (resColXsrcWidth + srcWidthM1) / resWidth;
					int lastSrcColWt = ((srcWidth - firstSrcColWt + resWidthM1)
							% resWidth) + 1;
					int srcRowOff = firstSrcRowOff;
					int srcRowWt = firstSrcRowWt;

					for (int srcRow = firstSrcRow; srcRow <= lastSrcRow; srcRow++) {
						if (srcRow == lastSrcRow) {
							srcRowWt = lastSrcRowWt;
						}

						int srcColWt = firstSrcColWt;
						int srcPixIdx = srcRowOff + firstSrcCol;

						// Moves to the next source row before the column loop, since srcPixIdx
						// already holds this row's start.
						srcRowOff += srcWidth;

						for (int srcCol = firstSrcCol; srcCol <= lastSrcCol; srcCol++) {
							if (srcCol == lastSrcCol) {
								srcColWt = lastSrcColWt;
							}

							// Apply weighting to source pixel color components
							// and sum

							int pixel = srcPix[srcPixIdx++];
							int pixelWt = srcColWt * srcRowWt;

							accumBlu += pixelWt * (pixel & BYTE_MASK);
							accumGrn += pixelWt
									* ((pixel >> GRN_SHIFT) & BYTE_MASK);
							accumRed += pixelWt
									* ((pixel >> RED_SHIFT) & BYTE_MASK);
							// Source columns after the first are fully inside the result pixel, so
							// they get the full weight of resWidth, unless they are the last.
							srcColWt = resWidth;
						}

						srcRowWt = resHeight;
					}

					// Apply weighting to color component sums, round and place
					// in result

					int blu = (accumBlu + accumBlu + srcWidthXsrcHeight)
							/ twoXsrcWidthXsrcHeight;
					int grn = (accumGrn + accumGrn + srcWidthXsrcHeight)
							/ twoXsrcWidthXsrcHeight;
					int red = (accumRed + accumRed + srcWidthXsrcHeight)
							/ twoXsrcWidthXsrcHeight;

					resPix[resPixIdx++] = blu + (grn << GRN_SHIFT)
							+ (red << RED_SHIFT);

					resColXsrcWidth += srcWidth;
				}

				resRowXsrcHeight += srcHeight;
			}
		}
	}

	/**
	 * Scales up in two passes inside resPix. First, each source row is interpolated across into
	 * the bottom srcHeight rows. Then each column is stretched upward from those rows to the full
	 * height. Each read row stays at or below the row being written, so the in-place pass never
	 * overwrites a row it still needs.
	 */
	private void scaleImageUp(int srcWidth, int srcHeight, int[] srcPix,
			int resWidth, int resHeight, int[] resPix)
	{
		if (srcWidth > resWidth || srcHeight > resHeight) {
			throw new IllegalArgumentException("Invalid scale factor");
		}
		else {
			int resHeightMinus1 = resHeight - 1;
			int resHeightMinus1Recip_16FB = ONE_16FB / resHeightMinus1;
			int resWidthMinus1 = resWidth - 1;
			int resWidthMinus1Recip_16FB = ONE_16FB / resWidthMinus1;
			int srcHeightMinus1 = srcHeight - 1;
			int srcWidthMinus1 = srcWidth - 1;
			int resBottomOff = resWidth * (resHeight - srcHeight);
			int resRowOff = resBottomOff;
			int srcRowOff = 0;

			// Replicate & interpolate source pixels horizontally

			for (int row = 0; row < srcHeight; row++) {
				// The first pixel is loaded as the right neighbour, and weightLeft starts at
				// srcWidth - 1, so the first result pixel equals it exactly. With 2 source and 3
				// result pixels, the results are p0, (p0 + p1) / 2 and p1.
				int srcRight = srcPix[srcRowOff++];
				int weightLeft = srcWidthMinus1;
				int bluLeft = 0;
				int grnLeft = 0;
				int redLeft = 0;
				int bluRight = srcRight & BYTE_MASK;
				int grnRight = (srcRight >> GRN_SHIFT) & BYTE_MASK;
				int redRight = (srcRight >> RED_SHIFT) & BYTE_MASK;

				for (int c = 0; c < resWidth; c++) {
					// Result pixels advance by srcWidth - 1 units per step and source pixels by
					// resWidth - 1; when the left weight goes negative, the next source pixel is
					// loaded.
					weightLeft -= srcWidthMinus1;

					if (weightLeft < 0) {
						bluLeft = bluRight;
						grnLeft = grnRight;
						redLeft = redRight;

						srcRight = srcPix[srcRowOff++];
						bluRight = srcRight & BYTE_MASK;
						grnRight = (srcRight >> GRN_SHIFT) & BYTE_MASK;
						redRight = (srcRight >> RED_SHIFT) & BYTE_MASK;
						weightLeft += resWidthMinus1;
					}

					int weightRight = resWidthMinus1 - weightLeft;

					// The two weights add up to resWidth - 1, and multiplying by the fixed-point
					// reciprocal, plus one half and shifted down 16 bits, divides by it with
					// rounding.
					int blu = (resWidthMinus1Recip_16FB
							* ((weightLeft * bluLeft)
									+ (weightRight * bluRight)) + HALF_16FB) >> 16;
					int grn = (resWidthMinus1Recip_16FB
							* ((weightLeft * grnLeft)
									+ (weightRight * grnRight)) + HALF_16FB) >> 16;
					int red = (resWidthMinus1Recip_16FB
							* ((weightLeft * redLeft)
									+ (weightRight * redRight)) + HALF_16FB) >> 16;

					resPix[resRowOff++] = (red << RED_SHIFT)
							+ (grn << GRN_SHIFT) + blu;
				}
			}

			// Replicate & interpolate result pixels vertically

			for (int col = 0; col < resWidth; col++) {
				int resColOff = col;
				int srcColOff = col + resBottomOff;
				int srcBelow = resPix[srcColOff];
				int weightAbove = srcHeightMinus1;
				int bluAbove = 0;
				int grnAbove = 0;
				int redAbove = 0;
				int bluBelow = srcBelow & BYTE_MASK;
				int grnBelow = (srcBelow >> GRN_SHIFT) & BYTE_MASK;
				int redBelow = (srcBelow >> RED_SHIFT) & BYTE_MASK;

				// Stops one row short, because the last row already holds the source's last row
				// from the first pass.
				for (int r = 0; r < resHeightMinus1; r++) {
					weightAbove -= srcHeightMinus1;

					if (weightAbove < 0) {
						bluAbove = bluBelow;
						grnAbove = grnBelow;
						redAbove = redBelow;
						srcColOff += resWidth;
						srcBelow = resPix[srcColOff];
						bluBelow = srcBelow & BYTE_MASK;
						grnBelow = (srcBelow >> GRN_SHIFT) & BYTE_MASK;
						redBelow = (srcBelow >> RED_SHIFT) & BYTE_MASK;
						weightAbove += resHeightMinus1;
					}

					int weightBelow = resHeightMinus1 - weightAbove;

					int blu = (resHeightMinus1Recip_16FB
							* ((weightAbove * bluAbove)
									+ (weightBelow * bluBelow)) + HALF_16FB) >> 16;
					int grn = (resHeightMinus1Recip_16FB
							* ((weightAbove * grnAbove)
									+ (weightBelow * grnBelow)) + HALF_16FB) >> 16;
					int red = (resHeightMinus1Recip_16FB
							* ((weightAbove * redAbove)
									+ (weightBelow * redBelow)) + HALF_16FB) >> 16;

					resPix[resColOff] = (red << RED_SHIFT)
							+ (grn << GRN_SHIFT) + blu;

					resColOff += resWidth;
				}
			}
		}
	}

	/**
	 * The consumer is checked again before each call, since it may have been removed through
	 * removeConsumer during the previous call. SINGLEFRAMEDONE marks one complete frame, with more
	 * to follow.
	 */
	private void sendPixels(ImageConsumer ic)
	{
		if (isConsumer(ic)) {
			ic.setPixels(0, 0, frameWidth, frameHeight, colorModel, framePix,
					0, frameWidth);
		}

		if (isConsumer(ic)) {
			ic.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
		}
	}

	/**
	 * Sizes must be from 1 up to the constructor's maximum; an unchanged size does nothing. A new
	 * image is built on this producer, the black frame is pushed by clear (the lock is reentrant),
	 * and the watermark is rebuilt at the next paint.
	 */
	public void setPanelSize(int newWidth, int newHeight)
	{
		if (newWidth < 1 || newWidth > maxWidth) {
			throw new IllegalArgumentException("newWidth = " + newWidth);
		}

		if (newHeight < 1 || newHeight > maxHeight) {
			throw new IllegalArgumentException("newHeight = " + newHeight);
		}

		Debug.lockEnter(this, "setSize", "framePix", framePix);
		synchronized (framePix) {
			if (newWidth == frameWidth && newHeight == frameHeight) {
				return;
			}

			preferredSize.width = newWidth;
			frameWidth = newWidth;
			preferredSize.height = newHeight;
			frameHeight = newHeight;

			setPreferredSize(preferredSize);
			setMinimumSize(preferredSize);
			invalidate();

			videoImage.flush();
			videoImage = createImage(this);

			clear();

			watermarkImage = null;
		}
		Debug.lockLeave(this, "setSize", "framePix", framePix);
	}

	/**
	 * Unlike setFrameText, does not repaint, so the text appears with the next paint.
	 */
	public void setText(String text)
	{
		frameText = text;
	}

	public void setFrameText(String text)
	{
		frameText = text;
		repaint();
	}

	public String getFrameText()
	{
		return frameText;
	}

	/**
	 * Sets the name of the participant shown, drawn under the video while names are displayed.
	 */
	public void setNameText(String text)
	{
		nameText = text;
		repaint();
	}

	public String getNameText()
	{
		return nameText;
	}

	public void setDisplayName(boolean display)
	{
		displayName = display;
		repaint();
	}

	public boolean getDisplayName()
	{
		return displayName;
	}

	public void setAvatarPicture(Image picture)
	{
		avatarPicture = picture;
		repaint();
	}

	public Image getAvatarPicture()
	{
		return avatarPicture;
	}

	public void setDisplayMode(DisplayMode mode)
	{
		displayMode = mode;
		repaint();
	}

	public DisplayMode getDisplayMode()
	{
		return displayMode;
	}

	/**
	 * Sets the view's place among the views: 0 for the main view, -1 for an unused one.
	 */
	public void setDisplayIndex(int index)
	{
		setName("videoView" + index);
	}

	/**
	 * Sets the panel size, as {@link #setPanelSize(int, int)} does. A size not taken from the
	 * real display area is only preferred, so the layout may make the panel smaller.
	 */
	public void setPanelSize(int newWidth, int newHeight, boolean sizeValid)
	{
		setPanelSize(newWidth, newHeight);
		if (!sizeValid) {
			// Drops the minimum size set by setPanelSize, so the component's own computed minimum
			// applies again.
			setMinimumSize(null);
		}
	}

	/**
	 * A null text removes the watermark; either way the cached image is discarded, and the change
	 * shows at the next paint.
	 */
	public void setWatermarkText(String text)
	{
		watermarkText = text;
		watermarkImage = null;
	}

	public String getWatermarkText()
	{
		return watermarkText;
	}

	private Image createWatermarkImage(String text, Dimension size)
	{
		// Margins and corner arc grow with the panel width. At 320 pixels wide, the factor is 0.5,
		// giving an arc of 20 and margins of 10, and the bold 36-point font is adjusted by
		// GuiUtils.getAdjustedFont against 320 - 20 - 20 = 280 pixels of width.
		float marginScale = size.width / 640.0f;

		int boxArc = (int) (WATERMARK_BOX_ARC * marginScale);
		int boxMargin = (int) (WATERMARK_BOX_MARGIN * marginScale);
		int textMargin = (int) (WATERMARK_TEXT_MARGIN * marginScale);

		Dimension s = new Dimension(size.width - (boxMargin * 2)
				- (textMargin * 2), size.height - (boxMargin * 2)
				- (textMargin * 2));
		Font f = FontUtils.setFontStyleAndSize(null, Font.BOLD, 36);

		f = GuiUtils.getAdjustedFont(text, f, s, this);

		BufferedImage bim = new BufferedImage(size.width, size.height,
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bim.createGraphics();

		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g.setFont(f);

		FontMetrics fm = g.getFontMetrics();
		int boxh = fm.getHeight();
		int boxw = fm.stringWidth(text) + (textMargin * 2);
		// The box is one font line high, centred across the panel with its bottom boxMargin above
		// the panel's bottom, and the text is centred inside it; the rest of the ARGB image stays
		// transparent.
		Rectangle box = new Rectangle((size.width - boxw) / 2, size.height
				- boxMargin - boxh, boxw, boxh);
		int x = box.x + (box.width - fm.stringWidth(text)) / 2;
		int y = box.y
				+ (box.height - fm.getAscent() - fm.getDescent()) / 2
				+ fm.getAscent();

		g.setColor(WATERMARK_BOX_COLOR);
		g.fillRoundRect(box.x, box.y, box.width, box.height, boxArc, boxArc);
		g.setColor(WATERMARK_COLOR);
		g.drawString(text, x, y);
		g.dispose();

		return bim;
	}

	/**
	 * A consumer already registered is ignored. A new one gets dimensions, colour model, hints and
	 * then the current frame, each step only while it is still registered. Any exception is
	 * reported to it as IMAGEERROR.
	 */
	public void startProduction(ImageConsumer ic)
	{
		if (consumerVec.contains(ic)) {
			return;
		}

		consumerVec.addElement(ic);

		try {
			if (isConsumer(ic)) {
				ic.setDimensions(preferredSize.width, preferredSize.height);
			}

			if (isConsumer(ic)) {
				ic.setColorModel(colorModel);
			}

			if (isConsumer(ic)) {
				ic.setHints(ImageConsumer.TOPDOWNLEFTRIGHT
						| ImageConsumer.COMPLETESCANLINES
						| ImageConsumer.SINGLEPASS);
			}

			if (isConsumer(ic)) {
				sendPixels(ic);
			}
		}
		catch (Exception e) {
			if (isConsumer(ic)) {
				ic.imageComplete(ImageConsumer.IMAGEERROR);
			}
		}
	}
}

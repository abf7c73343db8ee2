package com.dormelio.groupware.player.module;

import com.dormelio.gui.MediaBorder;
import com.dormelio.jinx.VCRFile;
import com.dormelio.util.event.DataChangeEvent;
import com.dormelio.util.event.DataChangeListener;
import com.dormelio.util.I18n;
import com.google.inject.Inject;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Swing slider that draws the buffered, playing and desired times of a PlaybackSliderModel, plus
 * index ticks. It repaints on model changes and on index data changes.
 */
public class PlaybackSlider
	extends JComponent
	implements ChangeListener, DataChangeListener {
	private I18n i18n = I18n.create(this);

   // Attributes

	private static final int MIN_HEIGHT = 14;
	private static final int MIN_WIDTH = 48;

	private PlaybackSliderModel model = null;

	private Color chnlFilled = new Color(40, 40, 200);
	private Color chnlEmpty = new Color(180, 180, 180);
	private MediaBorder chnlBorder = new MediaBorder();

	private Icon thumbIcon;
	private Color thmbColor = new Color(110, 110, 110);
	private Color thmbShadow = new Color(20, 20, 20);
	private Color thmbHilite = new Color(235, 235, 235);

	private Color deltaColor = new Color(255, 205, 0);
	private Color tickColor = Color.DARK_GRAY;

	private DragHandler dragHandler = null;
	private static final int TICK_THRESHOLD = 6; /* distance in pixels */

	/**
	 * Pixel positions from the last paint. stateChanged compares new positions against them to
	 * skip repaints that would change nothing.
	 */
	private long lastPlayingX = -1;
	private long lastBufferX = -1;
	private long lastThumbX = -1;

	private FilteredIndexProvider indexer = null;

   // Inner Classes

	private class MouseHandler
		extends MouseAdapter {

		/*
		 * Pressing on the thumb starts a drag that moves the desired time.
		 */
		public void mousePressed(MouseEvent e) {
			Rectangle thumb = computeThumbRect();

			if (thumb.contains(e.getPoint()))
			{
				// Keeps the offset between the press point and the thumb marker, so the thumb does
				// not jump to the pointer when a drag starts.
				dragHandler =
					new DragHandler(e.getX() -
						timeToCoord(model.getDesiredTime()));
				addMouseMotionListener(dragHandler);

				// Marks the model as adjusting for the whole drag. mouseReleased clears it.
				model.setAdjusting(true);
			}
		}

		public void mouseReleased(MouseEvent e) {
			if (dragHandler != null)
			{
				removeMouseMotionListener(dragHandler);
				dragHandler = null;

				model.setAdjusting(false);

				// The drag has already placed the desired time, keeping the press offset.
				return;
			}

		/* if we click in channel, move the desired time to that point */

			Rectangle chnl = computeChannelRect();

			// Runs on a release that does not end a drag. A release inside the channel
			// sets the desired time to the raw pointer x.
			if (chnl.contains(e.getPoint()))
				model.setDesiredTime(coordToTime(e.getX()));
		}
	}

	private class DragHandler
		extends MouseMotionAdapter {
		private int delta = 0;

		public DragHandler(int offset) {
			delta = offset;
		}

		public void mouseDragged(MouseEvent e) {
			// Removes the press offset so the marker keeps its distance from the pointer.
			int x = e.getX() - delta;
			long t = coordToTime(x);

			model.setDesiredTime(t);
		}
	}

   /**
    * Constructor: the slider shows and moves the player's own model.
    */
	@Inject
	public PlaybackSlider(PlaybackSliderModel m) {
		model = m;
		model.addChangeListener(this);

		addMouseListener(new MouseHandler());

		// The icon may be null. Thumb sizes then fall back to 12 pixels and the thumb is drawn
		// with lines.
		thumbIcon = i18n.getIcon("PlaybackSlider.thumbIcon");

	/* set minimum size to be larger of minimum size, or a nice space for 4 thumbs */

		setMinimumSize(new Dimension(Math.max(4 * getThumbWidth(), MIN_WIDTH), MIN_HEIGHT));
	}

   // Methods

	public int getThumbWidth() {
		return ((thumbIcon != null) ? thumbIcon.getIconWidth() : 12);
	}

	public int getThumbHeight() {
		return ((thumbIcon != null) ? thumbIcon.getIconHeight() : 12);
	}

	public void setModel(PlaybackSliderModel m) {
		// Unhooks the old model so it no longer triggers repaints here. m must not be null.
		model.removeChangeListener(this);
		model = m;
		model.addChangeListener(this);
	}

	public PlaybackSliderModel getModel() {
		return (model);
	}

	public void setIndexProvider(FilteredIndexProvider fip) {
		if (indexer != null)
			indexer.removeDataChangeListener(this);

		indexer = fip;

		if (indexer != null)
			indexer.addDataChangeListener(this);

		repaint();
	}

	// public methods from parent that we override

	public String getToolTipText(MouseEvent mev) {
		FilteredIndexProvider fip = indexer;

		if (fip == null)
			return (super.getToolTipText(mev));

		int x0 = mev.getX();
		int ix;
		VCRFile.IndexEntry[] list = null;
		long t;
		int x;
		String tip;

		try {
			// Any failure reading the index is treated like having no index.
			list = (VCRFile.IndexEntry[])indexer.getData();
		}
		catch (Throwable t2) {
			list = null;
		}

		if (list == null)
			return (super.getToolTipText(mev));

		for (ix = 0; ix < list.length; ix++)
		{
			if (list[ix] != null)
			{
				t = list[ix].getTime();

	    		if (t >= 0)
	    		{
	    			x = timeToCoord(t);

		    		// A tooltip shows when the pointer is within TICK_THRESHOLD / 2 = 3 pixels of
		    		// a tick. The first matching entry in list order wins.
		    		if (Math.abs(x0 - x) <= (TICK_THRESHOLD / 2))
		    		{
		    			tip = formatToolTip(list[ix]);

		    			return (tip);
		    		}
		    	}
		    }
		}

		return(super.getToolTipText(mev));
	}
	
	private String formatToolTip(VCRFile.IndexEntry ie) {
		String mod = null;
		String kind = ie.getKind();

		try {
			// If the module name cannot be resolved, the tooltip falls back to the forms without a
			// module.
			mod = i18n.getURLforPath(ie.getModule()).toString();
		}
		catch (Throwable t) {
		}

		if (mod != null)
		{
		// module type & kind
			if (ie.hasDetail())
				return (i18n.getString(
					StringsProperties.PLAYBACKSLIDER_INDEXICONDETAILTIP,
					new Object[] {mod, kind, ie.getDetail()}));
			else
				return (i18n.getString(
					StringsProperties.PLAYBACKSLIDER_INDEXICONTIP,
					new Object[] {mod, kind}));
		}

		if (ie.hasDetail())
			return (i18n.getString(
				StringsProperties.PLAYBACKSLIDER_INDEXDETAILTIP,
				new Object[] {kind, ie.getDetail()}));
		else
			return (i18n.getString(
				StringsProperties.PLAYBACKSLIDER_INDEXTIP,
				new Object[] {kind}));
	}

	// methods that are required by interfaces

	public void dataChanged(DataChangeEvent ev) {
		/* we only need to know that something happened and repaint */

		repaint();
	}

	public void stateChanged(ChangeEvent e) {
	/* repaint only if one of the indicators moved by at least a pixel */

		boolean draw = false;

		// Compares pixel positions, not times, so changes smaller than a pixel cause no repaint.
		draw = (timeToCoord(model.getPlayingTime()) != lastPlayingX);
		draw |= (timeToCoord(model.getDesiredTime()) != lastThumbX);
		draw |= (timeToCoord(model.getBufferedTime()) != lastBufferX);

		if (draw)
			repaint();
	}

	// overridden methods

	protected void paintComponent(Graphics g) {
		Rectangle rect = computeChannelRect();
		int buf = timeToCoord(model.getBufferedTime());
		int play = timeToCoord(model.getPlayingTime());
		int want = timeToCoord(model.getDesiredTime());

		// Order sets stacking: ticks, then channel, then the delta line, with the thumb on top.
		drawIndex(g);
		drawChannel(g, rect, buf);

	/* show delta if any */

		if (play < want)
		{
			// The delta line shows only when the desired time is ahead of the playing time.
			g.setColor(deltaColor);
			g.drawLine(play, rect.y + 3, want, rect.y + 3);
		}

		drawThumb(g);

	/* remember position of indicators for comparison later */

		lastPlayingX = play;
		lastThumbX = want;
		lastBufferX = buf;
	}

   // Private methods

	/**
	 * Compute the bounding rectangle of the channel bar. Only the bounds
	 * are setup -- other attributes are unset/zero/etc.
	 */
	private Rectangle computeChannelRect() {
		int x = 0;
		int w = 0;
		int y = 0;
		int h = 0;

		Rectangle bounds = getBounds();

		x += 0;
		w += bounds.width;

		y += 0;
		h += bounds.height;

	/* Adjust channel to overlap the centerline of the thumb! */

		x += getThumbWidth() / 2 - 1;
		// Trims half a thumb minus 1 pixel from each end, so the channel ends sit under the thumb
		// marker's extremes. Width 200 with thumb 12 gives x = 5, w = 190.
		w -= getThumbWidth() - 2;

		// Too narrow for a channel: returns an empty rectangle at the origin.
		if (w <= 0)
			return (new Rectangle(0, 0));

		// A 7-pixel bar centred vertically. Height 20 gives y = 7.
		y += (h / 2) - 3;
		h = 7;

		return (new Rectangle(x, y, w, h));
	}

	/**
	 * Compute the rectangle that covers the thumb, positioned at the
	 * desired time.
	 */
	private Rectangle computeThumbRect() {
		Rectangle bounds = getBounds();

		int x = timeToCoord(model.getDesiredTime()) - (getThumbWidth() / 2);
		int y = (bounds.height / 2) - (getThumbHeight() / 2);

		return (new Rectangle(x, y, getThumbWidth(), getThumbHeight()));
	}

	/**
	 * Convert a time position into a coordinate along the channel.
	 */
	private int timeToCoord(long t) {
		int x = 0;

		long tMax = model.getDuration();
		Rectangle bounds = getBounds();

		// With zero or negative duration, every time maps to x = thumbWidth / 2.
		if (tMax > 0)
		{
			// Width 200 with thumb 12 gives xMax = 186. Then t = tMax / 2 maps to 93 + 6 = 99.
			int xMax = bounds.width - getThumbWidth() - (2 * 1); /* fudge for dest pixel 1st thumb */

			if (t < 0)
				t = 0;
			else if (t > tMax)
				t = tMax;

			// The product is taken in long, so large times do not overflow int before the divide.
			x += (int)((t * xMax) / tMax);
		}

	/* center this marker in the thumb! */

		x += (getThumbWidth() / 2);

		return (x);
	}

	/**
	 * Convert a coordinate on the channel to a time value. Assumes
	 * x is in the coordinate space of the current component.
	 */
	private long coordToTime(int x) {
		long t = 0;

		long tMax = model.getDuration();
		Rectangle bounds = getBounds();

		int xMax = bounds.width - getThumbWidth();

		if (xMax > 0)
		{
			x -= (getThumbWidth() / 2);

			if (x < 0)
				x = 0;
			else if (x > xMax)
				x = xMax;

			// Width 200 with thumb 12 gives xMax = 188. Then x = 100 becomes 94, and t = 94 * tMax
			// / 188 = tMax / 2. A component narrower than the thumb gives 0.
			t = (x * tMax) / xMax;
		}

		return (t);
	}

	/**
	 * Draw the index ticks. Ticks closer than TICK_THRESHOLD pixels
	 * to the previous one are skipped.
	 */
	private void drawIndex(Graphics g) {
		if (indexer == null)
			return;

		int ix;
		VCRFile.IndexEntry[] list = null;
		long t;
		int x;
		int prevPos = Integer.MAX_VALUE;
		Insets ins = getInsets();
		int y = ins.top + 2;
		int h = getHeight() - ins.top - ins.bottom - 4;

		try {
			list = (VCRFile.IndexEntry[])indexer.getData();
		}
		catch (Throwable t2) {
			list = null;
		}

		if (list == null)
			return;

		// MIN_VALUE makes the first tick always draw. MIN_VALUE + 6 does not overflow.
		prevPos = Integer.MIN_VALUE;

		for (ix = 0; ix < list.length; ix++)
		{
			if (list[ix] != null)
			{
				t = list[ix].getTime();

	    		if (t >= 0)
	    		{
	    			x = timeToCoord(t);

		    		// A tick closer than TICK_THRESHOLD pixels to the last drawn tick is skipped.
		    		if (x >= (prevPos + TICK_THRESHOLD))
		    		{
		    			prevPos = x;

		    			g.setColor(tickColor);
						g.drawLine(x, y, x, y + h);
		    		}
		    	}
		    }
		}
	}

	/**
	 * Draw the playback channel (the long bar), filled up to the
	 * buffered position.
	 */
	private void drawChannel(Graphics g, Rectangle chnl, int bufTo) {
		int x2 = chnl.x + chnl.width - 1;

		// The grey part runs from bufTo to the right end and the blue part from the left end to
		// bufTo. Both are inset 2 pixels inside the border.
		if (bufTo < (x2 - 1))
		{
			g.setColor(chnlEmpty);
			fillRect(g, chnl.x + 2, x2 - 2, chnl.y + 2, bufTo, x2,
				chnl.height - 4);
		}

		if (bufTo > chnl.x)
		{
			g.setColor(chnlFilled);
			fillRect(g, chnl.x + 2, x2 - 2, chnl.y + 2, chnl.x, bufTo,
				chnl.height - 4);
		}

	/* draw border of channel */

		chnlBorder.paintBorder(this, g, chnl.x, chnl.y, chnl.width,
			chnl.height);
	}

	/**
	 * Draw the thumb at the desired time, using the thumb icon if there
	 * is one, otherwise drawing it with lines.
	 */
	private void drawThumb(Graphics g) {
		Rectangle thumb = computeThumbRect();

		if (thumbIcon != null) {
			thumbIcon.paintIcon(this, g, thumb.x, thumb.y);
			return;
		}

		int x1 = thumb.x;
		int x2 = x1 + thumb.width - 1;
		int y1 = thumb.y;
		int y2 = y1 + thumb.height - 1;

	/* thumb has a grip 'envelope'. Note line connect sequence and position */

		g.setColor(thmbHilite);
		g.drawLine(x1, y1, x2, y1);
		g.drawLine(x1, y1, x1, y2);

		g.drawLine(x1 + 4, y2 - 2, x1 + 7, y2 - 2);
		g.drawLine(x1 + 7, y1 + 3, x1 + 7, y2 - 2);

		g.drawLine(x1 + 9, y2 - 2, x2 - 3, y2 - 2);
		g.drawLine(x2 - 3, y1 + 3, x2 - 3, y2 - 2);

		g.setColor(thmbShadow);
		g.drawLine(x1 + 3, y1 + 2, x2 - 3, y1 + 2);
		g.drawLine(x1 + 3, y1 + 2, x1 + 3, y2 - 2);

		g.drawLine(x1 + 8, y1 + 2, x1 + 8, y2 - 2);

		g.drawLine(x1 + 1, y2, x2, y2);
		g.drawLine(x2, y1 + 1, x2, y2);

		g.setColor(thmbColor);
		g.drawLine(x1 + 1, y1 + 1, x2 - 1, y1 + 1);
		g.drawLine(x1 + 1, y1 + 1, x1 + 1, y2 - 2);

		g.drawLine(x1 + 2, y1 + 1, x1 + 2, y2 - 2);

		g.drawLine(x2 - 2, y1 + 1, x2 - 2, y2 - 1);
		g.drawLine(x2 - 1, y1 + 1, x2 - 1, y2 - 1);
		g.drawLine(x1 + 1, y2 - 1, x2 - 1, y2 - 1);
	}

	/**
	 * Fill an arbitrary rectangle of a filled amount into a clipped
	 * range. Coordinates are destination pixels.
	 */
	private void fillRect(Graphics g, int x1, int x2, int y, int clipLo,
		int clipHi, int height) {
		// Clamps the inclusive range [x1, x2] to [clipLo, clipHi], and draws nothing if the result
		// is empty.
		if (x1 < clipLo)
			x1 = clipLo;
		if (x2 > clipHi)
			x2 = clipHi;

		if (x1 > x2)
			return;

		g.fillRect(x1, y, (x2 - x1 + 1), height);
		}
}

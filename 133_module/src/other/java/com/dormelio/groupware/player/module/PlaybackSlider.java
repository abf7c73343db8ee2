package com.dormelio.groupware.player.module;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PlaybackSlider extends JComponent implements ChangeListener
{

	//
	// thumb dimensions
	//
	private static final int THUMB_HEIGHT = 14;
	private static final int HALF_THUMB_HEIGHT = THUMB_HEIGHT / 2;
	private static final int THUMB_WIDTH = 16;
	private static final int HALF_THUMB_WIDTH = THUMB_WIDTH / 2;

	//
	// private instance variables
	//
	private PlaybackSliderModel model = null;

	private Color chnlFilled = new Color(40, 40, 200);
	private Color chnlEmpty = new Color(180, 180, 180);
	private Color chnlShadow = new Color(140, 140, 140);
	private Color chnlHilite = new Color(240, 240, 240);

	private Color thmbColor = new Color(110, 110, 110);
	private Color thmbShadow = new Color(20, 20, 20);
	private Color thmbHilite = new Color(235, 235, 235);
	private Color deltaColor = Color.yellow;

	private DragHandler dragHandler = null;

	private long lastPlayingX = -1;
	private long lastBufferX = -1;
	private long lastThumbX = -1;

	/**
	 * Starts a thumb drag when the thumb is pressed and jumps to the
	 * clicked time when the channel is clicked.
	 *
	 */
	private static class MouseHandler extends MouseAdapter
	{
		private final PlaybackSlider slider;

		private MouseHandler( PlaybackSlider slider )
		{
			this.slider = slider;
		}

		public void mousePressed( MouseEvent e )
		{
			Rectangle thumb = slider.computeThumbRect();

			if ( thumb.contains( e.getPoint() ) )
			{
				// The offset is the pointer's distance from the thumb centre, so the drag keeps
				// that gap and the thumb does not jump to the pointer. Adjusting stays true until
				// mouseReleased.
				slider.dragHandler = new DragHandler( slider, e.getX() - slider.timeToCoord( slider.model.getDesiredTime() ) );
				slider.addMouseMotionListener( slider.dragHandler );
				slider.model.setAdjusting( true );
			}
		}

		public void mouseReleased( MouseEvent e )
		{
			// Only a press that started on the thumb has a drag to end.
			if ( slider.dragHandler != null )
			{
				slider.removeMouseMotionListener( slider.dragHandler );
				slider.dragHandler = null;
				slider.model.setAdjusting( false );
			}
		}

		public void mouseClicked( MouseEvent e )
		{
			Rectangle chnl = slider.computeChannelRect();

			if ( chnl.contains( e.getPoint() ) )
				slider.model.setDesiredTime( slider.coordToTime( e.getX() ) );
		}

	}

	//
	// private static inner class
	//

	/**
	 * Moves the desired time while the thumb is dragged, keeping the
	 * offset between the pointer and the thumb centre.
	 *
	 */
	private static class DragHandler extends MouseMotionAdapter
	{
		private int delta = 0;
		private final PlaybackSlider slider;

		public DragHandler( PlaybackSlider slider, int offset )
		{
			this.slider = slider;
			delta = offset;
		}

		public void mouseDragged( MouseEvent e )
		{
			int x = e.getX() - delta;
			// coordToTime clamps the position, so dragging past either end pins the time to 0 or
			// to the duration.
			long t = slider.coordToTime( x );

			slider.model.setDesiredTime( t );
		}

	}

	//
	// public constructors
	//

	/**
	 * Constructor for the PlaybackSlider object
	 *
	 */
	public PlaybackSlider()
	{
		model = new DefaultPlaybackSliderModel();
		model.addChangeListener( this );
		addMouseListener( new MouseHandler( this ) );
	}

	//
	// public instance method
	//

	/**
	 * Replaces the slider model
	 *
	 * @param pmodel
	 */
	public void setModel( PlaybackSliderModel pmodel )
	{
		// The listener moves to the new model so the old one no longer triggers repaints. pmodel
		// must not be null. No repaint happens here.
		model.removeChangeListener( this );
		model = pmodel;
		model.addChangeListener( this );
	}

	/**
	 * Gets the Model attribute of the PlaybackSlider object
	 *
	 * @return   The Model value
	 */
	public PlaybackSliderModel getModel()
	{
		return model;
	}

	/**
	 * Repaints only when one of the drawn positions has moved
	 *
	 * @param e
	 */
	public void stateChanged( ChangeEvent e )
	{
		boolean draw = false;

		// Compares against the pixel positions saved by the last paint, so model changes that move
		// nothing by a whole pixel skip the repaint. The -1 starting values make the first change
		// repaint for any mapped x that is not -1.
		draw = timeToCoord( model.getPlayingTime() ) != lastPlayingX;
		draw |= timeToCoord( model.getDesiredTime() ) != lastThumbX;
		draw |= timeToCoord( model.getBufferedTime() ) != lastBufferX;

		if ( draw )
			repaint();
	}

	//
	// protected instance methods
	//

	/**
	 * Paints the channel, the gap between playing and desired time, and the thumb
	 *
	 * @param g
	 */
	protected void paintComponent( Graphics g )
	{
		Rectangle rect = computeChannelRect();
		int buf = timeToCoord( model.getBufferedTime() );
		int play = timeToCoord( model.getPlayingTime() );
		int want = timeToCoord( model.getDesiredTime() );

		drawChannel( g, rect, buf );

		// The gap is drawn only while the playing position lags the desired one. It uses the two
		// middle rows of the 6-pixel channel.
		if ( play < want )
		{
			g.setColor( deltaColor );
			g.drawLine( play, rect.y + 2, want, rect.y + 2 );
			g.drawLine( play, rect.y + 3, want, rect.y + 3 );
		}

		drawThumb( g );

		// These saved positions are what stateChanged compares against. Keep this after drawing so
		// they match what is on screen.
		lastPlayingX = play;
		lastThumbX = want;
		lastBufferX = buf;
	}

	//
	// private utility methods
	//

	/**
	 * Computes the channel area, centred vertically
	 *
	 */
	private Rectangle computeChannelRect()
	{
		int x = 0, wid = 0, y = 0, ht = 0;
		Rectangle bounds = getBounds();

		x = 0;
		wid = bounds.width;
		y = 0;
		ht = bounds.height;

		// Insets 7 pixels on each side. At a width of 14 or less the result is an empty rectangle
		// at 0,0, so clicks never land in the channel.
		x += 7;
		wid -= 14;
		if ( wid <= 0 )
			return new Rectangle( 0, 0 );

		// Centres a 6-pixel-high strip. For example, a height of 20 gives y = 7.
		y = y + ht / 2 - 3;
		ht = 6;

		return new Rectangle( x, y, wid, ht );
	}

	/**
	 * Computes the thumb area around the desired time
	 *
	 */
	private Rectangle computeThumbRect()
	{
		int x = 0, y = 0;

		Rectangle bounds = getBounds();

		x = timeToCoord( model.getDesiredTime() ) - HALF_THUMB_WIDTH;
		y = bounds.height / 2 - HALF_THUMB_HEIGHT;

		return new Rectangle( x, y, THUMB_WIDTH, THUMB_HEIGHT );
	}

	/**
	 * Maps a time to an x coordinate
	 *
	 * @param t
	 */
	private int timeToCoord( long t )
	{
		int x = 0;
		int xMax;
		long tMax = model.getDuration();

		Rectangle bounds = getBounds();

		if ( tMax > 0 )
		{
			xMax = bounds.width - THUMB_WIDTH - 2;
			if ( t < 0 )
				t = 0;
			else
				if ( t > tMax )
					t = tMax;

			// Maps [0, tMax] onto [0, width - THUMB_WIDTH - 2] in long arithmetic, then shifts by
			// half a thumb. Width 216 gives xMax 198, so t = tMax/2 maps to 99 + 8 = 107. A
			// duration of 0 or less always maps to 8.
			x += ( int ) ( t * xMax / tMax );
		}

		x += HALF_THUMB_WIDTH;

		return x;
	}

	/**
	 * Maps an x coordinate to a time
	 *
	 * @param x
	 */
	private long coordToTime( int x )
	{
		long t = 0;
		long tMax = model.getDuration();
		int xMax;

		Rectangle bounds = getBounds();

		// The usable span here is width - THUMB_WIDTH, with no 2-pixel margin. For width 216, x =
		// 108 becomes 100 after the shift, and 100 * tMax / 200 gives tMax/2. A width of
		// THUMB_WIDTH or less always yields time 0.
		xMax = bounds.width - THUMB_WIDTH;
		if ( xMax > 0 )
		{
			x -= HALF_THUMB_WIDTH;
			if ( x < 0 )
				x = 0;
			else
				if ( x > xMax )
					x = xMax;
			// tMax is a long, so x * tMax is computed in long and cannot overflow int.
			t = x * tMax / xMax;
		}

		return t;
	}

	/**
	 * Draws the rounded channel, filled up to the buffered position
	 *
	 * @param g
	 * @param chnl
	 * @param bufTo
	 */
	private void drawChannel( Graphics g, Rectangle chnl, int bufTo )
	{

		int x2 = chnl.x + chnl.width - 1;

		g.setColor( chnlShadow );

		g.drawLine( chnl.x + 3, chnl.y, x2 - 3, chnl.y );

		// left sloped end
		g.drawLine( chnl.x + 1, chnl.y + 1, chnl.x + 2, chnl.y + 1 );
		g.drawLine( chnl.x, chnl.y + 2, chnl.x, chnl.y + 2 );
		g.drawLine( chnl.x, chnl.y + 3, chnl.x, chnl.y + 3 );

		// right sloped end
		g.drawLine( x2 - 2, chnl.y + 1, x2 - 1, chnl.y + 1 );
		g.setColor( chnlHilite );
		// right end
		g.drawLine( x2, chnl.y + 2, x2, chnl.y + 2 );
		g.drawLine( x2, chnl.y + 3, x2, chnl.y + 3 );

		// lower sloped ends
		g.drawLine( chnl.x + 1, chnl.y + 4, chnl.x + 2, chnl.y + 4 );
		g.drawLine( x2 - 2, chnl.y + 4, x2 - 1, chnl.y + 4 );

		g.drawLine( chnl.x + 3, chnl.y + 5, x2 - 3, chnl.y + 5 );

		// The empty part is drawn first and the filled part second. The pixel at bufTo is covered
		// by both, so the filled colour wins there.
		if ( bufTo < x2 - 1 )
		{
			g.setColor( chnlEmpty );
			// Rows 1 and 4 are inset by 3 and rows 2 and 3 by 1, which gives the rounded ends.
			drawLine( g, chnl.x + 3, x2 - 3, chnl.y + 1, bufTo, x2 );
			drawLine( g, chnl.x + 1, x2 - 1, chnl.y + 2, bufTo, x2 );
			drawLine( g, chnl.x + 1, x2 - 1, chnl.y + 3, bufTo, x2 );
			drawLine( g, chnl.x + 3, x2 - 3, chnl.y + 4, bufTo, x2 );
		}

		if ( bufTo > chnl.x )
		{
			g.setColor( chnlFilled );
			drawLine( g, chnl.x + 3, x2 - 3, chnl.y + 1, chnl.x, bufTo );
			drawLine( g, chnl.x + 1, x2 - 1, chnl.y + 2, chnl.x, bufTo );
			drawLine( g, chnl.x + 1, x2 - 1, chnl.y + 3, chnl.x, bufTo );
			drawLine( g, chnl.x + 3, x2 - 3, chnl.y + 4, chnl.x, bufTo );
		}

	}

	/**
	 * Draws the thumb at the desired time
	 *
	 * @param g
	 */
	private void drawThumb( Graphics g )
	{
		Rectangle thumb = computeThumbRect();
		int x1 = thumb.x;
		int x2 = x1 + thumb.width - 1;
		int y1 = thumb.y;
		int y2 = y1 + thumb.height - 1;

		// highlights
		g.setColor( thmbHilite );
		g.drawLine( x1, y1, x2, y1 );
		g.drawLine( x1, y1, x1, y2 );
		g.drawLine( x1 + 4, y2 - 2, x1 + 7, y2 - 2 );
		g.drawLine( x1 + 7, y1 + 3, x1 + 7, y2 - 2 );
		g.drawLine( x1 + 9, y2 - 2, x2 - 3, y2 - 2 );
		g.drawLine( x2 - 3, y1 + 3, x2 - 3, y2 - 2 );

		// shadows
		g.setColor( thmbShadow );
		g.drawLine( x1 + 3, y1 + 2, x2 - 3, y1 + 2 );
		g.drawLine( x1 + 3, y1 + 2, x1 + 3, y2 - 2 );
		g.drawLine( x1 + 8, y1 + 2, x1 + 8, y2 - 2 );

		g.drawLine( x1 + 1, y2, x2, y2 );
		g.drawLine( x2, y1 + 1, x2, y2 );

		// inside body
		g.setColor( thmbColor );
		g.drawLine( x1 + 1, y1 + 1, x2 - 1, y1 + 1 );
		g.drawLine( x1 + 1, y1 + 1, x1 + 1, y2 - 2 );
		g.drawLine( x1 + 2, y1 + 1, x1 + 2, y2 - 2 );
		g.drawLine( x2 - 2, y1 + 1, x2 - 2, y2 - 1 );
		g.drawLine( x2 - 1, y1 + 1, x2 - 1, y2 - 1 );
		g.drawLine( x1 + 1, y2 - 1, x2 - 1, y2 - 1 );
	}

	/**
	 * Draws a horizontal line clipped to [clipLo, clipHi]
	 *
	 * @param g
	 * @param x1
	 * @param x2
	 * @param y
	 * @param clipLo
	 * @param clipHi
	 */
	private void drawLine( Graphics g, int x1, int x2, int y, int clipLo, int clipHi )
	{
		if ( x1 < clipLo )
			x1 = clipLo;

		if ( x2 > clipHi )
			x2 = clipHi;

		// If clipping leaves no span, nothing is drawn.
		if ( x1 > x2 )
			return;

		g.drawLine( x1, y, x2, y );
	}

}

package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.GroupToolModel;
import com.dormelio.util.Debug;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * This is the class that will show selected elements.
 * <P>This class is used to display the boxes around a selected object or
 * group. It also can decode where a mouse position is in relation to a 
 * selected object (or displayed object) and returns the cursor for the
 * mouse to display for an appropriate resize.</P>
 **/
public class ToolSelectionEntry
{
	/**
	 * These scratch rectangles are shared by all callers. visibleSelectionArea is also the lock,
	 * so painting and hit testing never overwrite each other's values while one of them is
	 * working.
	 */
	private static Rectangle visibleSelectionArea = new Rectangle();
	private static Rectangle drawingRectangle     = new Rectangle();
	private static Rectangle screenRectangle      = new Rectangle();
	private static Rectangle paintRectangle       = new Rectangle();

	/** List of system cursors as cached predefined cursors. */
	static Cursor[] cursors = new Cursor[14];
	/**
	 * Each index equals a hit-type constant, so getCursor can index this array directly. The edge
	 * types 10..13 reuse the N, W, E and S resize cursors.
	 */
	static
	{
		cursors[0]  = Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
		cursors[1]  = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
		cursors[2]  = Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
		cursors[3]  = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
		cursors[4]  = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
		cursors[5]  = Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
		cursors[6]  = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
		cursors[7]  = Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
		cursors[8]  = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
		cursors[9]  = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		cursors[10] = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
		cursors[11] = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
		cursors[12] = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
		cursors[13] = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
	};

	/**
	 * HIT_BOX_SIZE is both the handle size and the width of the border band that getHitType tests.
	 */
	static final int HIT_BOX_SIZE = 4;
	static final int SELECTION_BOX_OVERSIZE = 2;
	
	/**
	 * The values 0..13 must stay contiguous, because they index cursors and the flip tables.
	 */
	public static final int EXTERIOR     = -1;
	public static final int UPPER_LEFT   = 0;
	public static final int UPPER_MIDDLE = 1;
	public static final int UPPER_RIGHT  = 2;
	public static final int MIDDLE_LEFT  = 3;
	public static final int MIDDLE_RIGHT = 4;
	public static final int LOWER_LEFT   = 5;
	public static final int LOWER_MIDDLE = 6;
	public static final int LOWER_RIGHT  = 7;
	public static final int IN_BOUNDARY  = 8;
	public static final int INTERIOR     = 9;
	public static final int TOP_EDGE	 = 10;
	public static final int LEFT_EDGE	 = 11;
	public static final int RIGHT_EDGE   = 12;
	public static final int BOTTOM_EDGE  = 13;

	/**
	 * A side shorter than twice this length, under 14, is drawn solid by paintDragOutline.
	 */
	static final int DESIRED_DASH_LENGTH = 7;
	
	/** The default cursor to use when returning to previous cursor positions.*/  
	public static final Cursor DEFAULT_CURSOR = Cursor.getDefaultCursor();

    /** The constant used for flipping the selection anchor point. */
	public static final int[] NORMAL_TABLE = {
        UPPER_LEFT, UPPER_MIDDLE, UPPER_RIGHT, MIDDLE_LEFT, MIDDLE_RIGHT,
        LOWER_LEFT, LOWER_MIDDLE, LOWER_RIGHT, IN_BOUNDARY, INTERIOR,
        TOP_EDGE, LEFT_EDGE, RIGHT_EDGE, BOTTOM_EDGE};
	
    /** The constant used for flipping the selection anchor point. */
	public static final int[] VERT_FLIP_TABLE = {
        LOWER_LEFT, LOWER_MIDDLE, LOWER_RIGHT, MIDDLE_LEFT, MIDDLE_RIGHT,
        UPPER_LEFT, UPPER_MIDDLE, UPPER_RIGHT, IN_BOUNDARY, INTERIOR,
        BOTTOM_EDGE, LEFT_EDGE, RIGHT_EDGE, TOP_EDGE};
	    
    /** The constant used for flipping the selection anchor point. */
	public static final int[] HORZ_FLIP_TABLE = {
        UPPER_RIGHT, UPPER_MIDDLE, UPPER_LEFT, MIDDLE_RIGHT, MIDDLE_LEFT,
        LOWER_RIGHT, LOWER_MIDDLE, LOWER_LEFT, IN_BOUNDARY, INTERIOR,
        TOP_EDGE, RIGHT_EDGE, LEFT_EDGE, BOTTOM_EDGE};

    /** The constant used for flipping the selection anchor point. */
	public static final int[] BOTH_FLIP_TABLE = {
        LOWER_RIGHT, LOWER_MIDDLE, LOWER_LEFT, MIDDLE_RIGHT, MIDDLE_LEFT,
        UPPER_RIGHT, UPPER_MIDDLE, UPPER_LEFT, IN_BOUNDARY, INTERIOR,
        BOTTOM_EDGE, RIGHT_EDGE, LEFT_EDGE, TOP_EDGE};

    
	
	/** Calculates the visible selection area for the given tool.
	 * @param tool	The tool for which the visible selection area is calculated.
	 * @param area	The rectangle that will be fitted to the visible selection 
	 * 				area of <code>tool</code> and whose reference will be 
	 * 				returned during method execution. If set to <code>null</code>, 
	 * 				a new rectangle will be created, used and returned.
	 * @return		The visible selection area of the tool.
	 */
	public static Rectangle calculateRectangle (AbstractToolModel tool, 
			Rectangle area) 
	{
		Rectangle visibleArea = area == null ? new Rectangle () : area;
		int       posX      = tool.getVBounds ().x;
		int       posY      = tool.getVBounds ().y;
		int       width     = tool.getVBounds ().width,
				  height    = tool.getVBounds ().height;
		
		// The area grows by HIT_BOX_SIZE+1 on each side. Bounds (10,20,100,50) give (5,15,110,60),
		// which reaches 5 pixels past the right edge at 110.
		visibleArea.x      = posX - HIT_BOX_SIZE - 1;
		visibleArea.y      = posY - HIT_BOX_SIZE - 1;
		visibleArea.width  = width + 2 * HIT_BOX_SIZE + SELECTION_BOX_OVERSIZE;
		visibleArea.height = height + 2 * HIT_BOX_SIZE + SELECTION_BOX_OVERSIZE;
		return visibleArea;
	} //calculateRectangle
	
    /**
     * This method will display the selection rectangle and handles
     */
    public static void paintSelectionRect (Graphics g, AbstractToolModel tool) 
    {
        Debug.lockEnter (null, "ToolSelectionEntry.paintSelectionRect",
                "visibleSelectionArea", visibleSelectionArea);
        synchronized (visibleSelectionArea) 
        {
			// Handles are always HIT_BOX_SIZE square, because calculateHitBox moves only x and y.
			paintRectangle.setBounds (0, 0, HIT_BOX_SIZE, HIT_BOX_SIZE);
			Dimension dim = tool.getContext ().getController ().getScreen ()
					.getScreenSize ();
			// The screen rectangle is anchored at the origin and is used to skip handles that lie
			// off screen.
			screenRectangle.setBounds (0, 0, dim.width, dim.height);
			try 
			{
				//Just return since the drawing area is not larger than the 
				//total bounding area of the object.
				if (tool.getVBounds ().x <= g.getClipBounds ().x
						&& tool.getVBounds ().y <= g.getClipBounds ().y
						&& (tool.getVBounds ().x + tool.getVBounds ().width) >= 
							(g.getClipBounds ().x + g.getClipBounds ().width)
						&& (tool.getVBounds ().y + tool.getVBounds ().height) >= 
							(g.getClipBounds ().y + g.getClipBounds ().height))
				{
					return;
				}

				// This fills the shared area that calculateHitBox reads, so it must run before the
				// handle loop.
				calculateRectangle (tool, visibleSelectionArea);
				if (GeometryUtils.intersects (g.getClipBounds (), 
						visibleSelectionArea)) 
				{
					Color oldColor = tool.getSelectionRectangleColor ();
					g.setColor (oldColor);
					//If the tool is a group dotted lines are drawn other wise a 
					//normal rectangle
					if (tool instanceof GroupToolModel)
					{
						// Groups get a dashed outline of the full area, without the inset.
						paintDragOutline (g, visibleSelectionArea);
					}
					else
					{
						// The solid frame is inset by SELECTION_BOX_OVERSIZE. For area
						// (5,15,110,60), it is drawn at (7,17,106,56).
						g.drawRect (visibleSelectionArea.x + 
								SELECTION_BOX_OVERSIZE, 
								visibleSelectionArea.y + 
								SELECTION_BOX_OVERSIZE,
								visibleSelectionArea.width - 
								(2 * SELECTION_BOX_OVERSIZE),
								visibleSelectionArea.height - 
								(2 * SELECTION_BOX_OVERSIZE));
					} 

					// Only positions 0..7 have handles. Edges, boundary and interior draw none.
					for (int i = UPPER_LEFT; i <= LOWER_RIGHT; i++) 
					{
						if (GeometryUtils.intersects (paintRectangle, 
								screenRectangle)) 
						{
							calculateHitBox (i, paintRectangle);
							g.setColor (Color.white);
							g.fillRect (paintRectangle.x, paintRectangle.y,
									HIT_BOX_SIZE, HIT_BOX_SIZE);
							g.setColor (Color.black);
							g.drawRect (paintRectangle.x, paintRectangle.y,
									HIT_BOX_SIZE, HIT_BOX_SIZE);
						} //if hit box visible
					} //for each hit box
				} //if selection rect visible
				
			} 
			catch (Throwable t) //well stay safe and handle all throwables
			{
			}
        } //sync
        Debug.lockLeave (null, "ToolSelectionentry.paintSelectionRect",
                "visibleSelectionArea", visibleSelectionArea);
    } //paintSelectionRect 
    
    /**
     * The caller must already have filled visibleSelectionArea for the tool and must hold its
     * lock. Only x and y are set, so the width and height stay as they were. Positions outside
     * UPPER_LEFT..LOWER_RIGHT leave the rectangle unchanged.
     */
    private static void calculateHitBox (int pos, Rectangle rectangle)
	{
		switch (pos)
		{
			case UPPER_LEFT:
				rectangle.x = visibleSelectionArea.x;
				break;

			case UPPER_MIDDLE:
				// With area x=5 and width=110, the left handle is at 5, the middle at 5-2+55=58
				// and the right at 5-4+110=111. The right handle's 4-wide drawRect then ends on
				// the area's right edge, at 115.
				rectangle.x = visibleSelectionArea.x -
						SELECTION_BOX_OVERSIZE + visibleSelectionArea.width / 2;
				break;
				
			case UPPER_RIGHT:
				rectangle.x = visibleSelectionArea.x - HIT_BOX_SIZE +
						visibleSelectionArea.width;
				break;
				
			case MIDDLE_LEFT:
				rectangle.x = visibleSelectionArea.x;
				break;

			case MIDDLE_RIGHT:
				rectangle.x = visibleSelectionArea.x - HIT_BOX_SIZE +
						visibleSelectionArea.width;
				break;

			case LOWER_LEFT:
				rectangle.x = visibleSelectionArea.x;
				break;

			case LOWER_MIDDLE:
				rectangle.x = visibleSelectionArea.x -
						SELECTION_BOX_OVERSIZE + visibleSelectionArea.width / 2;
				break;

			case LOWER_RIGHT:
				rectangle.x = visibleSelectionArea.x - HIT_BOX_SIZE +
						visibleSelectionArea.width;
		} //switch pos

		switch (pos)
		{
			case UPPER_LEFT:
				rectangle.y = visibleSelectionArea.y;
				break;

			case UPPER_MIDDLE:
				rectangle.y = visibleSelectionArea.y;
				break;

			case UPPER_RIGHT:
				rectangle.y = visibleSelectionArea.y;
				break;

			case MIDDLE_LEFT:
				rectangle.y = visibleSelectionArea.y -
						SELECTION_BOX_OVERSIZE +
						visibleSelectionArea.height / 2;
				break;

			case MIDDLE_RIGHT:
				rectangle.y = visibleSelectionArea.y -
						SELECTION_BOX_OVERSIZE +
						visibleSelectionArea.height / 2;
				break;

			case LOWER_LEFT:
				rectangle.y = visibleSelectionArea.y -
						HIT_BOX_SIZE + visibleSelectionArea.height;
				break;
			case LOWER_MIDDLE:
				rectangle.y = visibleSelectionArea.y -
						HIT_BOX_SIZE + visibleSelectionArea.height;
				break;

			case LOWER_RIGHT:
				rectangle.y = visibleSelectionArea.y -
						HIT_BOX_SIZE + visibleSelectionArea.height;
				break;
		} //switch pos
	} //calculateHitbox 
    
	public static int getHitType (Point currPoint, AbstractToolModel tool)
	{
		Debug.lockEnter (null, "ToolSelectionEntry.getHitType",
				"visibleSelectionArea", visibleSelectionArea);
		try
		{
			synchronized (visibleSelectionArea)
			{
				calculateRectangle (tool, visibleSelectionArea);

				// The far edges count as inside, so a point at x+width is still a hit. The
				// interior test below is strict, so points exactly HIT_BOX_SIZE in fall into the
				// border band.
				if (currPoint.x < visibleSelectionArea.x ||
						currPoint.y < visibleSelectionArea.y || currPoint.x >
						visibleSelectionArea.x + visibleSelectionArea.width ||
						currPoint.y > visibleSelectionArea.y +
						visibleSelectionArea.height)
				{
					return EXTERIOR;
				}
				if (currPoint.x > (visibleSelectionArea.x + HIT_BOX_SIZE) &&
						currPoint.y > (visibleSelectionArea.y + HIT_BOX_SIZE) &&
						currPoint.x < (visibleSelectionArea.x +
						visibleSelectionArea.width - HIT_BOX_SIZE) &&
						currPoint.y < (visibleSelectionArea.y +
						visibleSelectionArea.height - HIT_BOX_SIZE))
				{
					// Unless object wants mouse inside then its not really 
					// in the interior....interior means can move it.
					return tool.wantsMouse (null) ? INTERIOR : IN_BOUNDARY;
				}
				// A tool that cannot be sized gets IN_BOUNDARY across the whole border band.
				if (tool.canSizeTool ())
				{
					// Only the HIT_BOX_SIZE-wide border band reaches here. The left column is
					// tested first, then the top row, then the right column, then the bottom row.
					// The left corners resolve in the left column, and the top right corner
					// resolves in the top row.
					if (currPoint.x < (visibleSelectionArea.x + HIT_BOX_SIZE))
					{
						if (currPoint.y < (visibleSelectionArea.y + HIT_BOX_SIZE))
						{
							return UPPER_LEFT;
						}
						else if (currPoint.y > (visibleSelectionArea.y -
								HIT_BOX_SIZE + visibleSelectionArea.height))
						{
							return LOWER_LEFT;
						}
						else if (currPoint.y > (visibleSelectionArea.y -
								SELECTION_BOX_OVERSIZE + 
								visibleSelectionArea.height / 2) && currPoint.y < 
								(visibleSelectionArea.y + SELECTION_BOX_OVERSIZE + 
								visibleSelectionArea.height / 2))
						{
							return MIDDLE_LEFT;
						}
						else
						{
							return LEFT_EDGE;			
						}
					}
					else if (currPoint.y < (visibleSelectionArea.y +
							HIT_BOX_SIZE))
					{
						if (currPoint.x > (visibleSelectionArea.x -
								 SELECTION_BOX_OVERSIZE +
								visibleSelectionArea.width / 2) && currPoint.x <
								(visibleSelectionArea.x + SELECTION_BOX_OVERSIZE +
								visibleSelectionArea.width / 2))
						{
							return UPPER_MIDDLE;
						}
						else if (currPoint.x > (visibleSelectionArea.x -
								HIT_BOX_SIZE + visibleSelectionArea.width))
						{
							return UPPER_RIGHT;
						}
						else
						{
							return TOP_EDGE;
						}
					}
					else if (currPoint.x > (visibleSelectionArea.x - HIT_BOX_SIZE +
							visibleSelectionArea.width))
					{
						if (currPoint.y > (visibleSelectionArea.y - HIT_BOX_SIZE +
								visibleSelectionArea.height / 2) &&
								currPoint.y < (visibleSelectionArea.y +
								HIT_BOX_SIZE + visibleSelectionArea.height / 2))
						{
							return MIDDLE_RIGHT;
						}
						else if (currPoint.y > (visibleSelectionArea.y -
								HIT_BOX_SIZE + visibleSelectionArea.height))
						{
							return LOWER_RIGHT;
						}
						else 
						{
							return RIGHT_EDGE;
						}
					}
					else if (currPoint.y > (visibleSelectionArea.y - HIT_BOX_SIZE +
							visibleSelectionArea.height))
					{
						if (currPoint.x > (visibleSelectionArea.x - HIT_BOX_SIZE +
								visibleSelectionArea.width / 2) && currPoint.x <
								(visibleSelectionArea.x + HIT_BOX_SIZE +
								visibleSelectionArea.width / 2))
						{
							return LOWER_MIDDLE;
						}
						else if (currPoint.x > (visibleSelectionArea.x -
								HIT_BOX_SIZE + visibleSelectionArea.width))
						{
							return LOWER_RIGHT;
						}
						else
						{
							return BOTTOM_EDGE;
						}
					}
				}
				return IN_BOUNDARY;
			}
		}
		finally
		{
			// This is in finally, so every return above still leaves the lock record.
			Debug.lockLeave (null, "ToolSelectionEntry.getHitType",
					"visibleSelectionArea", visibleSelectionArea);
		}
	} //getHitType
	
	public static Cursor getCursor (int hitType, AbstractToolModel tool)
	{
		// if its interior then put mouse in tool itself.
		if (hitType == INTERIOR && tool.wantsMouse (null) && 
				tool.getCursor () != null)
		{
			return tool.getCursor ();
		}

		// See if hit type is not exterior.
		if (hitType >= UPPER_LEFT && hitType <= BOTTOM_EDGE)
		{
			return cursors[hitType];
		}

		return Cursor.getDefaultCursor ();
	} //getCursor
	
	/**
	 * Paints a dashed outline of the given rectangle, or solid lines for
	 * sides too short to hold at least two dashes.
	 */
	public static void paintDragOutline (Graphics g, Rectangle rect) 
	{
		int x = rect.x;
		int y = rect.y;
		int width = rect.width;
		int height = rect.height;
		int quadrantA = width / DESIRED_DASH_LENGTH;
		if (quadrantA < 2) 
		{
			//draw solid
			g.drawLine (x, y, width + x, y);
			g.drawLine (x, y + height, width + x, y + height);
		} 
		else 
		{
			//draw dotted
			int numberOfDots = quadrantA;
			// An odd segment count puts a dash at both ends, because dashes are drawn only at even
			// indices.
			if (quadrantA % 2 == 0)
			{
				numberOfDots++;
			}
			
			// A width of 110 gives 15 segments of about 7.33, with dashes at 0, 2, ..., 14, so 8
			// dashes and the last one ends at x+110. A width of 56 gives 8, raised to 9, so 5
			// dashes.
			float spaceTab = (float) width / (float) numberOfDots;
			for (int i = 0; i < numberOfDots; i += 2) 
			{
				int dotX = x + (int) (spaceTab * i);
				// Truncating to int can shorten a dash by up to a pixel.
				g.drawLine (dotX, y, (int) (spaceTab + dotX), y);
				g.drawLine (dotX, y + height, (int) (spaceTab + dotX), y + height);
			}
		} //if
		quadrantA = height / DESIRED_DASH_LENGTH;
		if (quadrantA < 2) 
		{
			//draw solid
			g.drawLine (x, y, x, y + height);
			g.drawLine (x + width, y, x + width, y + height);
		} 
		else 
		{
			//draw dotted
			int numberOfDots = quadrantA;
			if (quadrantA % 2 == 0)
			{
				numberOfDots++;
			}
			
			float spaceTab = (float) height / (float) numberOfDots;
			for (int i = 0; i < numberOfDots; i += 2) 
			{
				int dotY = y + (int) (spaceTab * i);
				g.drawLine (x, dotY, x, (int) (spaceTab + dotY));
				g.drawLine (x + width, dotY, x + width, (int) (spaceTab + dotY));
			}
		} //if
	} //paintDragOutline
} //class ToolSelectionEntry

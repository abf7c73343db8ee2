package com.dormelio.vclass.client;

import com.dormelio.util.Debug;
import com.dormelio.vclass.VClassFlags;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.Rectangle;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JInternalFrame;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * This layout helper implements the Java VClass user interface.  The interface is a collection
 * of columns, each containing one or more interaction panes stacked vertically.  Each column is
 * sized horizontally either by an absolute width or by a relative weight, and is anchored to the
 * left or right side of the available area.  Interaction panes may span several adjacent columns.
 * Content panes are placed in the largest rectangle left over once the interaction panes have
 * been placed.
 */
public class VClassLayout {

	/**
	 * A SizeSpec stores the information needed to lay out a vector of space, either horizontal or
	 * vertical.  The spec can either be in the form of an absolute width or height, or of a relative
	 * weight.  Each spec has an anchor, which may be {@link #POSITIVE_GROWTH} or {@link #NEGATIVE_GROWTH}
	 * to indicate from which end the component obtains its positioning.
	 */
	private static class SizeSpec {
		private static final byte POSITIVE_GROWTH = 1;
		private static final byte NEGATIVE_GROWTH = -1;

		/** The weight to assign to the component when sizing within its containing space.*/
		public float weight = 0.0f;
		/** The size to assign to the component when sizing within its containing space.*/
		public int size = 0;
		/** The end from which the component is positioned within its containing space. */
		public byte anchor = POSITIVE_GROWTH;

		/**
		 * Populates this spec with weight information, and sets the anchor based on the sign of
		 * the specified weight.
		 *
		 * @param w the weight to assign to a component (sign indicates anchor)
		 */
		public SizeSpec(float w) {
			// The magnitude is kept and the sign picks the anchor. Zero anchors positively.
			weight = Math.abs(w);
			if (w < 0.0) {
				anchor = NEGATIVE_GROWTH;
			}
			else {
				anchor = POSITIVE_GROWTH;
			}
		}

		/**
		 * Populates this spec with size information, and sets the anchor based on the sign of the
		 * specified size.
		 *
		 * @param s the size to assign to a component (sign indicates anchor)
		 */
		public SizeSpec(int s) {
			// Same sign rule as the weight form. Zero means the weight decides instead.
			size = Math.abs(s);
			if (s < 0) {
				anchor = NEGATIVE_GROWTH;
			}
			else {
				anchor = POSITIVE_GROWTH;
			}
		}

		@Override
		public String toString() {
			return getClass().getName() + "#" + hashCode() +
					" size=" + size +
					" wt=" + weight +
					" anchor=" + (anchor == POSITIVE_GROWTH ?"+" : "-");
		}
	}

	/**
	 * A column stores information needed to implement a single column, and utilizes two SizeSpec
	 * objects; one for horizontal sizing, and one for vertical.  The structure is extended to also
	 * store the position and dimensions of this column.
	 */
	private static class Column {
		SizeSpec vertical = null;                       // <- Vertical height of column
		SizeSpec horizontal = null;                     // <- Horizontal width of column
		boolean interaction = false;            // <- Does column have interaction panes?
		float allocWeight = 0.0f;                       // <- Total weight from interaction regions
		int allocHeight = 0;                            // <- Total height from interaction regions

		int x = 0;                                      // <- Assigned x start point
		int y = 0;                                      // <- Assigned y start point
		int width = 0;                                  // <- Calculated width
		int height = 0;                                 // <- Calculated height

		int nexty = 0;                                  // <- Next y to place interaction pane

		/**
		 * Creates a column populated from the specified weight information (passed through to the
		 * {@link SizeSpec} class).
		 *
		 * @param hWt the horizontal weight
		 * @param vWt the vertical weight
		 */
		public Column(float hWt, float vWt) {
			horizontal = new SizeSpec(hWt);
			vertical = new SizeSpec(vWt);
		}

		/**
		 * Creates a column populated from the specified weight and size information (passed
		 * through to the {@link SizeSpec} class).
		 *
		 * @param hWt the horizontal weight
		 * @param vSz the vertical size
		 */
		public Column(float hWt, int vSz) {
			horizontal = new SizeSpec(hWt);
			vertical = new SizeSpec(vSz);
		}

		/**
		 * Creates a column populated from the specified size and weight information (passed
		 * through to the {@link SizeSpec} class).
		 *
		 * @param hSz the horizontal size
		 * @param vWt the vertical weight
		 */
		public Column(int hSz, float vWt) {
			horizontal = new SizeSpec(hSz);
			vertical = new SizeSpec(vWt);
		}

		/**
		 * Creates a column populated from the specified size information (passed through to the
		 * {@link SizeSpec} class).
		 *
		 * @param hSz the horizontal size
		 * @param vSz the vertical size
		 */
		public Column(int hSz, int vSz) {
			horizontal = new SizeSpec(hSz);
			vertical = new SizeSpec(vSz);
		}

		@Override
		public String toString() {
			return getClass().getName() + "#" + hashCode() +
					" h=[" + horizontal + "]" +
					" v=[" + vertical + "]";
		}
	}

	/**
	 * A constraint is a combination of a component to be placed, and position/size information
	 * declaring where that component should be placed.
	 */
	private static class Constraint {
		Component comp = null;
		int fromCol = 0;
		int toCol = 0;
		int height = 0;
		float weight = 0;
		boolean content = false;
		Rectangle loc = null;

		/**
		 * Creates a new interaction constraint attached to the specified component and spanning
		 * the given columns, with an absolute height.
		 *
		 * @param cmp the component to be placed
		 * @param from the first column in which this component should be placed
		 * @param to the last column in which this component should be placed
		 * @param ht the height for this component
		 */
		public Constraint(Component cmp, int from, int to, int ht) {
			comp = cmp;
			fromCol = from;
			toCol = to;
			height = ht;
		}

		/**
		 * Creates a new interaction constraint attached to the specified component and spanning
		 * the given columns, with a relative vertical weight.
		 *
		 * @param cmp the component to be placed
		 * @param from the first column in which this component should be placed
		 * @param to the last column in which this component should be placed
		 * @param wt the vertical weighting for this component
		 */
		public Constraint(Component cmp, int from, int to, float wt) {
			comp = cmp;
			fromCol = from;
			toCol = to;
			weight = wt;

		}

		/**
		 * Creates a new content constraint attached to the specified component.  The component
		 * will occupy the largest area left unallocated by the interaction panes.
		 *
		 * @param cmp the content component
		 */
		public Constraint(Component cmp) {
			comp = cmp;
			content = true;
		}

	}

	private ArrayList columns = new ArrayList();
	private ArrayList constraints = new ArrayList();
	private HashMap components = new HashMap();

	private float hWeight = 0.0f;
	private int hSize = 0;
	private int toolOrientation = SwingConstants.HORIZONTAL;
	private boolean hideContentArea = false;
	private boolean moveable = true;
	private int xTranslate = 0;
	private int yTranslate = 0;
	private Rectangle contentArea = null;

	@Override
	public String toString() {
		return getClass().getName() + "#" + hashCode() +
				" cols=" + columns +
				" hWt=" + hWeight +
				" hSize=" + hSize +
				" orient=" + (toolOrientation == SwingConstants.HORIZONTAL ? "H" : "V") +
				" hideContent=" + hideContentArea +
				" moveable=" + moveable +
				" dx=" + xTranslate +
				" dy=" + yTranslate +
				" contentArea=" + contentArea;
	}

	/**
	 * Creates a new column object (see {@link #Column}), composed from the specified horizontal and
	 * vertical weight information.  The new column is added to the list of managed columns after
	 * incrementing the sum of the columns horizontal weights.
	 *
	 * @param hWt the horizontal weight for the new column
	 * @param vWt the vertical weight for the new column
	 */
	public void addColumn(float hWt, float vWt) {
		Column c = new Column(hWt, vWt);
		// Only weighted columns add to hWeight, the divisor in sizeColumns. A column whose weight
		// and size are both zero gets width 0.
		hWeight += c.horizontal.weight;
		columns.add(c);
	}

	/**
	 * Creates a new column object (see {@link #Column}), composed from the specified horizontal and
	 * vertical information.  The new column is added to the list of managed columns after
	 * incrementing the total absolute size of all columns.
	 *
	 * @param width the horizontal size for the new column
	 * @param vWt the vertical weight for the new column
	 */
	public void addColumn(int width, float vWt) {
		Column c = new Column(width, vWt);
		// Fixed widths add up in hSize, which is taken off the available width before weighted
		// columns share the rest.
		hSize += c.horizontal.size;
		columns.add(c);
	}

	/**
	 * Creates a new column object (see {@link #Column}), composed from the specified horizontal and
	 * vertical information.  The new column is added to the list of managed columns after
	 * incrementing the sum of the columns horizontal weights.
	 *
	 * @param hWt the horizontal weight for the new column
	 * @param vSz the vertical size for the new column
	 */
	public void addColumn(float hWt, int vSz) {
		Column c = new Column(hWt, vSz);
		hWeight += c.horizontal.weight;
		columns.add(c);
	}

	/**
	 * Creates a new column object (see {@link #Column}), composed from the specified horizontal and
	 * vertical information.  The new column is added to the list of managed columns after
	 * incrementing the total absolute size of all columns.
	 *
	 * @param width the horizontal size for the new column
	 * @param height the vertical size for the new column
	 */
	public void addColumn(int width, int height) {
		Column c = new Column(width, height);
		hSize += c.horizontal.size;
		columns.add(c);
	}

	/**
	 * Sets the orientation of the toolbars added to this layout.
	 *
	 * @param orient the orientation of the toolbars ({@link SwingConstants#HORIZONTAL}
	 *			or {@link SwingConstants#VERTICAL}).
	 * @see #getToolBarOrientation
	 */
	public void setToolBarOrientation(int orient) {
		toolOrientation = orient;
	}

	/**
	 * Returns the orientation of the toolbars added to this layout.
	 *
	 * @return the orientation of the toolbars ({@link SwingConstants#HORIZONTAL} or
	 *			{@link SwingConstants#VERTICAL})
	 * @see #setToolBarOrientation
	 */
	public int getToolBarOrientation() {
		return (toolOrientation);
	}

	/**
	 * Sets the moveable flag.
	 *
	 * @param mv the new value of the moveable flag
	 */
	public void setMoveable(boolean mv) {
		moveable = mv;
	}

	/**
	 * Returns the moveable flag.
	 *
	 * @return the value of the moveable flag
	 */
	public boolean isMoveable() {
		return (moveable);
	}

	/**
	 * Sets the hideContentArea flag.  When set, the placed components are translated so that the
	 * region occupied by the interaction panes starts at the origin, and that region is returned
	 * by {@link #execute}.
	 *
	 * @param hide true if the content area should be hidden, false otherwise
	 */
	public void setHideContentArea(boolean hide) {
		hideContentArea = hide;
	}

	/**
	 * Returns the value of the hideContentArea flag.
	 *
	 * @return true if the content area is hidden, false otherwise
	 */
	public boolean getHideContentArea() {
		return (hideContentArea);
	}

	/**
	 * Adds an interaction pane to the layout manager constraints for the given columns, using the
	 * preferred height of the component.  Under the Windows look and feel, 4 pixels are removed
	 * from that height.
	 *
	 * @param c the component to be managed by the layout
	 * @param firstCol the first column to which this will have its size contributed
	 * @param lastCol the last column to which this will have its size contributed
	 */
	public void addInteractionPane(Component c, int firstCol, int lastCol) {
		int h = c.getPreferredSize().height;

		if(UIManager.getLookAndFeel().getID().equals("Windows")) {
			h = h - 4;
		}

		addInteractionPane(c, firstCol, lastCol, h);
	}


	/**
	 * Adds an interaction pane to the layout manager constraints for the given columns.
	 *
	 * @param c the component to be managed by the layout
	 * @param firstCol the first column to which this will have its size contributed
	 * @param lastCol the last column to which this will have its size contributed
	 * @param weight the total weight this pane will add to each column
	 */
	public void addInteractionPane(Component c, int firstCol, int lastCol, float weight) {
		Constraint constraint = new Constraint(c, firstCol, lastCol, weight);
		// Columns must be added first, because get throws IndexOutOfBoundsException for a column
		// index not yet added. The weight is added to each spanned column's allocWeight, which is
		// the divisor when weighted panes are sized.
		for(int i = firstCol; i <= lastCol; i++) {
			Column col = (Column)columns.get(i);
			col.allocWeight += weight;
			col.interaction = true;
		}
		constraints.add(constraint);
		// Adding the same component again creates a second constraint. The map then points only to
		// the newer one, so replaceComponent swaps only that one.
		components.put(c, constraint);
	}

	/**
	 * Adds an interaction pane to the layout manager constraints for the given columns.
	 *
	 * @param c the component to be managed by the layout
	 * @param firstCol the first column to which this will have its size contributed
	 * @param lastCol the last column to which this will have its size contributed
	 * @param height the height this pane will add to each column
	 */
	public void addInteractionPane(Component c, int firstCol, int lastCol, int height) {
		Constraint constraint = new Constraint(c, firstCol, lastCol, height);
		// The height counts in full against every spanned column, reducing what weighted panes
		// there can get.
		for(int i = firstCol; i <= lastCol; i++) {
			Column col = (Column)columns.get(i);
			col.allocHeight += height;
			col.interaction = true;
		}
		constraints.add(constraint);
		components.put(c, constraint);
	}


	/**
	 * Adds a content pane to the layout manager constraints.
	 *
	 * @param c the component to be managed by the layout
	 */
	public void addContentPane(Component c) {
		Constraint constraint = new Constraint(c);
		constraints.add(constraint);
		components.put(c, constraint);
	}

	/**
	 * Replaces a managed component with a new one.
	 *
	 * @param from the component to be replaced
	 * @param to the component to replace the other
	 */
	public void replaceComponent(Component from, Component to) {
		// A component that is not managed is ignored. The constraint keeps its place in the list,
		// so stacking order does not change.
		Constraint constraint = (Constraint)components.remove(from);

		if(constraint != null) {

			constraint.comp = to;
			components.put(to, constraint);
		}
	}

	/**
	 * Executes all of the constraints added through addInteractionPane()/addContentPane(), and
	 * actually places the components on the desktop.
	 *
	 * @param origin a point indicating the coordinates of the upper-left corner of the
	 * desktop; this information is needed to translate the coordinates for dialogs
	 * @param rect the current rectangle which the container occupies
	 * @param offset the additional offset applied to components lying before the
	 * interaction region when the content area is hidden
	 * @return the given rectangle, or, if the content area is hidden, the region occupied
	 * by the interaction panes
	 */
	public Rectangle execute(Point origin, Rectangle rect, Point offset) {
		Rectangle r = rect;

		if(VClassFlags.LAYOUT.show()) {
			Debug.message(this, "execute",
					"Perform layout - origin = " + origin +
					", region=" + rect);
		}

		// Reset so that getTranslation reports zero when the content area is not hidden or there
		// are no interaction panes.
		xTranslate = 0;
		yTranslate = 0;

		// Order matters. Columns must be sized before panes read their x, width and nexty, and
		// interaction panes must have loc set before content placement subtracts them.
		sizeColumns(rect);
		placeInteractionPanes(origin, rect);
		contentArea = placeContentPanes(origin, rect);

		if(hideContentArea) {
			if(VClassFlags.LAYOUT.show()) {
				Debug.message(this, "execute",
						"Translating coordinates: offset=" + offset +
						", origin=" + origin);
			}

			translateCoordinates(origin, offset);

			// After translation the region sits near 0,0. Adding the translation back reports it
			// in the caller's original coordinates, while contentArea is moved by -dx,-dy into the
			// translated ones.
			r = getInteractionRegion();
			if(r == null) {
				r = rect;
			}
			r.x += xTranslate;
			r.y += yTranslate;

			contentArea.x -= xTranslate;
			contentArea.y -= yTranslate;
		}

		if(VClassFlags.LAYOUT.show()) {
			Debug.message(this, "execute", "Returned region = " + r);
		}

		return (r);
	}

	/**
	 * Returns the amount by which the placed components were translated.
	 *
	 * @return the translation applied during the last layout
	 */
	public Point getTranslation() {
		// This is zero unless the last execute hid the content area and found interaction panes.
		return (new Point(xTranslate, yTranslate));
	}

	/**
	 * Returns the rectangle containing the unused area after the layout has been executed on
	 * the associated desktop.
	 *
	 * @return a copy of the area that could be occupied by content
	 */
	public Rectangle getContentArea() {
		// contentArea is set by execute, so call this only after a layout has run.
		return (new Rectangle(contentArea));
	}

	/**
	 * Translates the placed components so that the interaction region starts at the origin,
	 * and places them again.
	 *
	 * @param origin the origin point of the container
	 * @param offset the extra offset applied to components lying before the interaction region
	 */
	private void translateCoordinates(Point origin, Point offset) {
		// This needs loc set on every interaction constraint, so it runs only after
		// placeInteractionPanes.
		Rectangle visible = getInteractionRegion();

		// With no interaction panes, the translation stays zero and nothing is moved.
		if(visible == null) {
			return;
		}

		int dx = visible.x;
		int dy = visible.y;

		xTranslate = dx;
		yTranslate = dy;

		if(VClassFlags.LAYOUT.show()) {
			Debug.message(this, "translateCoordinates",
					"Translating by " + dx + ", " + dy);
		}

		// We can save some work if not moving, so...
		if(dx == 0 && dy == 0) {
			return;
		}

		Iterator i = constraints.iterator();

		while(i.hasNext()) {
			Constraint constraint = (Constraint)i.next();

			// The comparison uses coordinates from before this shift. Components starting left of
			// or above the interaction region are also moved by the extra offset.
			if(constraint.loc.x < dx) {
				constraint.loc.x -= dx + offset.x;
			}
			else {
				constraint.loc.x -= dx;
			}

			if(constraint.loc.y < dy) {
				constraint.loc.y -= dy + offset.y;
			}
			else {
				constraint.loc.y -= dy;
			}

			if(VClassFlags.LAYOUT.show()) {
				Debug.message(this, "translateCoordinates",
						"Placing at " + constraint.loc);
			}

			// The translate undoes the shift for dialogs, so they are placed where the first pass
			// put them. Because rect is the same object as loc, their stored loc also ends up back
			// in those coordinates.
			if(constraint.comp instanceof Dialog) {
				Rectangle rect = constraint.loc;
				rect.translate(dx, dy);

				place(origin, constraint.comp, rect);
			}
			else {
				place(origin, constraint.comp, constraint.loc);
			}
		}
	}


	/**
	 * Computes the position and size of each column.
	 *
	 * @param rect the bounds of the desktop associated with this layout
	 */
	private void sizeColumns(Rectangle rect) {
		int x = rect.x;
		int w = rect.width;
		int xr = x + w;

		for(Iterator i = columns.iterator(); i.hasNext(); ) {
			Column column = (Column)i.next();

			if(column.horizontal.size > 0) {
				column.width = column.horizontal.size;
			}
			else if(column.horizontal.weight > 0.0f) {
				// When fixed widths fill or exceed the area, each weighted column gets 30 pixels
				// regardless of its weight.
				if(hSize >= w) {
					column.width = 30;
				}
				else {
					// Weighted columns share the width left after fixed columns, in proportion to
					// weight. Example: w=1000, hSize=200, hWeight=3 and weight 1 give 266.
					// Truncation can leave a few pixels unused.
					column.width = (int)((w - hSize) * column.horizontal.weight / hWeight);
				}
			}
			else {
				column.width = 0;
			}

			// Positive anchors pack from the left edge and negative anchors from the right edge,
			// each in list order.
			if(column.horizontal.anchor == SizeSpec.POSITIVE_GROWTH) {
				column.x = x;
				x += column.width;
			}
			else {
				column.x = xr - column.width;
				xr -= column.width;
			}

			if(column.vertical.size > 0) {
				column.height = column.vertical.size;
			}
			else {
				// Vertical weight is used directly as a fraction of the area height: 0.5 on 800
				// gives 400. It is not normalized across columns.
				column.height = (int)(rect.height * column.vertical.weight);
			}

			if(column.vertical.anchor == SizeSpec.POSITIVE_GROWTH) {
				column.y = rect.y;
			}
			else {
				column.y = rect.y + rect.height - column.height;
			}

			// nexty is reset on each layout so interaction panes restack from the column top.
			column.nexty = column.y;
		}
	}


	/**
	 * Places interaction panes which were added through the calls to addInteractionPane.
	 *
	 * @param origin a point indicating the coordinates of the upper-left corner of the
	 * desktop
	 * @param desk the desktop this layout is managing
	 */
	public void placeInteractionPanes(Point origin, Rectangle desk) {
		for(Iterator i = constraints.iterator(); i.hasNext(); ) {
			Constraint constraint = (Constraint)i.next();

			if(!constraint.content) {
				int x = 0;
				int y = 0;
				int w = 0;
				int h = 0;

				// Panes stack in the order they were added, each starting at its first column's
				// nexty.
				Column column = (Column)columns.get(constraint.fromCol);
				x = column.x;
				y = column.nexty;

				int ch; // adjusted column height...

				// This uses the same height rule as sizeColumns, recomputed from the desk height.
				if(column.vertical.size > 0) {
					ch = column.vertical.size;
				}
				else {
					ch = (int)(desk.height * column.vertical.weight);
				}

				if(constraint.height > 0) {
					h = constraint.height;
				}
				else if(constraint.weight > 0.0) {
					// When the absolute heights already exceed the column, each weighted pane
					// falls back to 25 pixels. When they equal it exactly, weighted panes get 0.
					if(column.allocHeight > ch) {
						h = 25;
					}
					else {
						// Weighted panes share what is left after the absolute heights, in
						// proportion to their weight. Example: ch=600, allocHeight=200, weight 1
						// of allocWeight 2 gives h=200. The result is truncated toward zero.
						h = (int)((ch - column.allocHeight) * constraint.weight /
								column.allocWeight);
					}
				}
				else {
					h = 0;
				}

				// The last constraint fills the rest of its column
				if(!i.hasNext() && y + h != column.y + ch) {
					h = column.y + ch - y;
				}

				// x and y come from the first column only, and width sums the spanned columns, so
				// the pane lines up only when those columns sit side by side in list order. Every
				// spanned column's nexty is set to this pane's bottom, so the next pane in any of
				// them starts below it.
				for(int c = constraint.fromCol; c <= constraint.toCol;
						c++) {
					column = (Column)columns.get(c);
					column.nexty = y + h;
					w += column.width;
				}

				constraint.loc = new Rectangle(x, y, w, h);

				place(origin, constraint.comp, constraint.loc);
			}
		}
	}


	/**
	 * Places content panes which were added through the calls to addContentPane.
	 *
	 * @param origin a point indicating the coordinates of the upper-left corner of the
	 * desktop
	 * @param desk the desktop this layout is managing
	 * @return the region in which the content components were placed
	 */
	private Rectangle placeContentPanes(Point origin, Rectangle desk) {
		LinkedList rects = new LinkedList();

		int w = desk.width;
		int h = desk.height;

		// Start from the whole desk and remove each interaction pane's rectangle. The pieces left
		// over may overlap one another.
		rects.add(desk);

		for(Iterator i = constraints.iterator(); i.hasNext(); ) {
			Constraint constraint = (Constraint)i.next();

			if(!constraint.content) {
				rects = excludeArea(rects, constraint.loc);
			}
		}

		Rectangle largest = null;
		long area = 0;

		// The largest piece by area wins, and on a tie the first one found is kept.
		for(Iterator i = rects.iterator(); i.hasNext(); ) {
			Rectangle nrect = (Rectangle)i.next();

			if(largest == null) {
				largest = nrect;
				area = largest.height * largest.width;
			}
			else {
				long narea = nrect.height * nrect.width;
				if(narea > area) {
					largest = nrect;
					area = narea;
				}
			}
		}

		// If nothing is left over, content goes to a 100-pixel-wide strip ending at x=0, as tall
		// as the desk.
		if(largest == null) {
			largest = new Rectangle(-100, 0, 100, desk.height);
		}

		// All content panes get the same area, each in its own copy of the rectangle.
		for(Iterator i = constraints.iterator(); i.hasNext(); ) {
			Constraint constraint = (Constraint)i.next();

			if(constraint.content) {
				constraint.loc = new Rectangle(largest);

				place(origin, constraint.comp, constraint.loc);
			}
		}

		return (largest);
	}


	/**
	 * Places the specified component at the given location.
	 *
	 * @param origin a point indicating the coordinates of the upper-left corner of the
	 * desktop
	 * @param comp the Component to be placed
	 * @param bounds the rectangle in which this component should reside
	 */
	private void place(Point origin, Component comp, Rectangle bounds) {
		// -- If the component is null don't do anything...
		if(comp == null) {
			return;
		}

		String nm = null;

		// Internal frames are taken out of the maximized and iconified states first, so they show
		// in their normal state at these bounds. Vetoes are ignored and placement goes on.
		if(comp instanceof JInternalFrame) {
			JInternalFrame iFrm = (JInternalFrame)comp;

			try {
				iFrm.setMaximum(false);
			}
			catch(PropertyVetoException x) {
			}

			try {
				iFrm.setIcon(false);
			}
			catch(PropertyVetoException x) {
			}

			nm = iFrm.getTitle();
		}
		else if(comp instanceof Dialog) {
			bounds = new Rectangle(bounds.x + origin.x,
					bounds.y + origin.y,
					bounds.width,
					bounds.height);
			nm = ((Dialog)comp).getTitle();
		}
		else {
			nm = "unknown(" + System.identityHashCode(comp) + ")";
		}

		if(VClassFlags.LAYOUT.show()) {
			Debug.message("  Placing component '" + nm + "' at " + bounds);
		}

		comp.setBounds(bounds);
		comp.validate();
	}


	/**
	 * Excludes the area specified by the rectangle parameter from the linked list area
	 * supplied as the first parameter.
	 *
	 * @param list a LinkedList containing zero or more Rectangle objects
	 * @param rect a Rectangle object which isn't part of the returned linked list
	 * @return a linked list of Rectangle objects occupying the areas in the original
	 * list that are not in the supplied rectangle parameter
	 */
	private LinkedList excludeArea(LinkedList list, Rectangle rect) {
		// The input list is changed in place and also returned. Rectangles that do not intersect
		// are kept as they are.
		LinkedList append = null;

		for(Iterator i = list.iterator(); i.hasNext(); ) {
			Rectangle avail = (Rectangle)i.next();

			// Each overlapped piece is replaced by up to four strips. The strips above and below
			// span its full width and the strips left and right span its full height, so they
			// overlap at the corners. Example: 0,0,100,100 minus 30,0,40,100 leaves 0,0,30,100 and
			// 70,0,30,100.
			if(avail.intersects(rect)) {
				int above = rect.y - avail.y;
				int left = rect.x - avail.x;
				int below = (avail.y + avail.height) - (rect.y + rect.height);
				int right = (avail.x + avail.width) - (rect.x + rect.width);

				// Removal goes through the iterator to keep the loop valid. New strips are
				// collected separately and added after the loop, so they are not tested against
				// this rect again.
				i.remove();

				Rectangle temp;

				if(append == null) {
					append = new LinkedList();
				}

				if(above > 0) {
					temp = new Rectangle(avail.x, avail.y, avail.width, above);
					append.add(temp);
				}

				if(below > 0) {
					temp = new Rectangle(avail.x, rect.y + rect.height,
							avail.width, below);
					append.add(temp);
				}

				if(left > 0) {
					temp = new Rectangle(avail.x, avail.y, rect.x - avail.x,
							avail.height);
					append.add(temp);
				}

				if(right > 0) {
					temp = new Rectangle(rect.x + rect.width, avail.y, right,
							avail.height);
					append.add(temp);
				}
			}
		}

		if(append != null) {
			list.addAll(append);
		}

		return (list);
	}


	/**
	 * Returns a rectangle defining the union of the regions occupied
	 * by all interaction pane components.
	 *
	 * @return the interaction region rectangle, or null if there are no interaction panes
	 */
	private Rectangle getInteractionRegion() {
		Rectangle rect = null;

		for(Iterator i = constraints.iterator(); i.hasNext(); ) {
			Constraint constraint = (Constraint)i.next();

			if(!constraint.content) {
				if(rect == null) {
					rect = constraint.loc;
				}
				else {
					rect = rect.union(constraint.loc);
				}
			}
		}

		return (rect);
	}
}

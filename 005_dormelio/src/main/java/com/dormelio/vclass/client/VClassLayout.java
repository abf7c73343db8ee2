package com.dormelio.vclass.client;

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

/**
 * The VClassLayout constructs a very specific layout for the VClass client
 * window.  This layout manager is not built for general use.  The window is
 * broken up into two main regions:
 *
 * <ul> <li>user interaction area (UIA) <li>content viewing area (CVA) </ul>
 *
 * The UIA is made of columns holding stacked interaction panes.  Content
 * panes are placed in the largest area left free by the interaction panes.
 */
public class VClassLayout {
  /**
   * A column has either a weighted or a fixed width and height. The sign of the vertical value
   * picks the anchor.
   */
  private static class Column {
    public static final byte ANCHOR_TOP = 1;
    public static final byte ANCHOR_BOTTOM = -1;

    float hWeight = 0.0f;
    int hSize = 0;
    float vWeight = 0.0f;
    int vSize = 0;
    int vAnchor = ANCHOR_TOP;
    boolean interaction = false;
    float allocWeight = 0.0f;
    int allocHeight = 0;

    int x = 0;
    int y = 0;
    int width = 0;
    int height = 0;

    public Column(float hWt, float vWt) {
      hWeight = hWt;
      setVerticalWeight(vWt);
    }

    public Column(float hWt, int vSz) {
      hWeight = hWt;
      setVerticalSize(vSz);
    }

    public Column(int hSz, float vWt) {
      hSize = hSz;
      setVerticalWeight(vWt);
    }

    public Column(int hSz, int vSz) {
      hSize = hSz;
      setVerticalSize(vSz);
    }

    /**
     * Sets the vertical weight; a negative value anchors the column at the
     * bottom.
     *
     * @param vWt the vertical weight
     */
    public void setVerticalWeight(float vWt) {
      // A negative weight anchors at the bottom. For example, -0.5 gives half the height, flush
      // with the bottom edge.
      vWeight = Math.abs(vWt);

      if (vWt < 0) {
        vAnchor = ANCHOR_BOTTOM;
      } else {
        vAnchor = ANCHOR_TOP;
      }
    }

    /**
     * Sets the vertical size; a negative value anchors the column at the
     * bottom.
     *
     * @param vSz the vertical size in pixels
     */
    public void setVerticalSize(int vSz) {
      vSize = Math.abs(vSz);

      if (vSz < 0) {
        vAnchor = ANCHOR_BOTTOM;
      } else {
        vAnchor = ANCHOR_TOP;
      }
    }
  }

  private static class Constraint {
    Component comp = null;
    int fromCol = 0;
    int toCol = 0;
    int height = 0;
    float weight = 0.0f;
    boolean content = false;
    Rectangle loc = null;

    public Constraint(Component cmp, int from, int to, int ht) {
      comp = cmp;
      fromCol = from;
      toCol = to;
      height = ht;
    }

    public Constraint(Component cmp, int from, int to, float wt) {
      comp = cmp;
      fromCol = from;
      toCol = to;
      weight = wt;
    }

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
  private int toolOrientation = 0;
  private boolean hideContentArea = false;
  private boolean locked = false;

  /**
   * Creates a new VClassLayout instance.
   */
  public VClassLayout() {
  }

  /**
   * Adds a column with weighted width and weighted height.
   *
   * @param hWt the horizontal weight
   * @param vWt the vertical weight
   */
  public void addColumn(float hWt, float vWt) {
    // hWeight is the sum of all weighted widths and hSize the sum of all fixed widths. sizeColumns
    // divides by the first and subtracts the second.
    hWeight += hWt;
    columns.add(new Column(hWt, vWt));
  }

  /**
   * Adds a column with fixed width and weighted height.
   *
   * @param width the width in pixels
   * @param vWt   the vertical weight
   */
  public void addColumn(int width, float vWt) {
    hSize += width;
    columns.add(new Column(width, vWt));
  }

  /**
   * Adds a column with weighted width and fixed height.
   *
   * @param hWt the horizontal weight
   * @param vSz the height in pixels
   */
  public void addColumn(float hWt, int vSz) {
    hWeight += hWt;
    columns.add(new Column(hWt, vSz));
  }

  /**
   * Adds a column with fixed width and fixed height.
   *
   * @param width  the width in pixels
   * @param height the height in pixels
   */
  public void addColumn(int width, int height) {
    hSize += width;
    columns.add(new Column(width, height));
  }

  /**
   * Sets the orientation of the toolbar panel.
   *
   * @param orient the toolbar orientation
   */
  public void setToolBarOrientation(int orient) {
    this.toolOrientation = orient;
  }

  /**
   * Gets the orientation of the toolbar panel.
   *
   * @return int value of the toolbar panel orientation.
   */
  public int getToolBarOrientation() {
    return toolOrientation;
  }

  /**
   * Sets the CVA visibility mode.
   *
   * @param hide true to hide the CVA
   */
  public void setHideContentArea(boolean hide) {
    hideContentArea = hide;
  }

  /**
   * Indicates whether or not the CVA is hidden.
   *
   * @return true if the CVA is hidden from view; false if the CVA is visible
   */
  public boolean getHideContentArea() {
    return hideContentArea;
  }

  /**
   * Adds a user interaction pane to the UIA with a weighted height.
   *
   * @param c         the interaction pane
   * @param firstCol  the first column of the UIA to span
   * @param lastCol   the last column of the UIA to span
   * @param weight    the relative vertical size of this pane compared to the
   *                  other weighted panes in its first column
   */
  public void addInteractionPane(Component c, int firstCol, int lastCol, float weight) {
    Constraint constraint = new Constraint(c, firstCol, lastCol, weight);

    // Column indices must exist, or get throws IndexOutOfBoundsException. The weight counts toward
    // every spanned column's allocWeight.
    for (int i = firstCol; i <= lastCol; i++) {
      Column col = (Column) columns.get(i);
      col.allocWeight += weight;
      col.interaction = true;
    }

    constraints.add(constraint);
    components.put(c, constraint);
  }

  /**
   * Adds a user interaction pane to the UIA with a fixed height.
   *
   * @param c        the interaction pane
   * @param firstCol the first column of the UIA to span
   * @param lastCol  the last column of the UIA to span
   * @param height   the height of the pane in pixels
   */
  public void addInteractionPane(Component c, int firstCol, int lastCol, int height) {
    Constraint constraint = new Constraint(c, firstCol, lastCol, height);

    for (int i = firstCol; i <= lastCol; i++) {
      Column col = (Column) columns.get(i);
      col.allocHeight += height;
      col.interaction = true;
    }

    constraints.add(constraint);
    components.put(c, constraint);
  }

  /**
   * Adds a pane to the CVA.
   *
   * @param c the content pane
   */
  public void addContentPane(Component c) {
    Constraint constraint = new Constraint(c);
    constraints.add(constraint);
    components.put(c, constraint);
  }

  /**
   * Places a component where another one was placed.
   *
   * @param from the component being replaced
   * @param to   the replacement component
   */
  public void replaceComponent(Component from, Component to) {
    // An unknown component is ignored. The replacement takes over the same constraint and
    // position.
    Constraint constraint = (Constraint) components.remove(from);

    if (constraint != null) {
      constraint.comp = to;
      components.put(to, constraint);
    }
  }

  /**
   * Executes the layout operation.
   *
   * @param origin the screen origin added to the bounds of dialogs
   * @param rect   the desktop area to lay out
   *
   * @return the region used by interaction panes if the CVA is hidden;
   *         otherwise the given area
   */
  public Rectangle execute(Point origin, Rectangle rect) {
    // Order matters. Columns must be sized before panes stack from their tops, and content
    // placement needs every interaction pane's loc.
    sizeColumns(rect);
    placeInteractionPanes(origin, rect);
    placeContentPanes(origin, rect);
    return hideContentArea ? getInteractionRegion() : rect;
  }

  private void sizeColumns(Rectangle rect) {
    int x = rect.x;
    int w = rect.width;

    for (Iterator i = columns.iterator(); i.hasNext(); ) {
      Column column = (Column) i.next();
      column.x = x;

      // A fixed width wins over a weight. For example, with width 1000, fixed widths of 200 and
      // weight 1 of a total of 2, the column is 400. If the fixed widths fill the area, a weighted
      // column gets 30.
      if (column.hSize > 0) {
        column.width = column.hSize;
      } else if (column.hWeight > 0) {
        if (hSize >= w) {
          column.width = 30;
        } else {
          column.width = (int) ((w - hSize) * column.hWeight / hWeight);
        }
      } else {
        column.width = 0;
      }

      x += column.width;

      if (column.vSize > 0) {
        column.height = column.vSize;
      } else {
        // vWeight is a fraction of the area height, so 0.5 of 800 gives 400.
        column.height = (int) (rect.height * column.vWeight);
      }

      if (column.vAnchor == Column.ANCHOR_TOP) {
        column.y = rect.y;
      } else {
        column.y = (rect.y + rect.height) - column.height;
      }
    }
  }

  /**
   * Stacks the interaction panes in their columns.
   *
   * @param origin the screen origin added to the bounds of dialogs
   * @param desk   the desktop area
   */
  public void placeInteractionPanes(Point origin, Rectangle desk) {
    for (Iterator i = constraints.iterator(); i.hasNext(); ) {
      Constraint constraint = (Constraint) i.next();

      if (!constraint.content) {
        int x = 0;
        int y = 0;
        int w = 0;
        int h = 0;
        // A pane starts at its first column's current y, which earlier panes have advanced.
        // Insertion order therefore sets the stacking order.
        Column column = (Column) columns.get(constraint.fromCol);
        x = column.x;
        y = column.y;

        int ch;

        if (column.vSize > 0) {
          ch = column.vSize;
        } else {
          ch = (int) (desk.height * column.vWeight);
        }

        if (constraint.height > 0) {
          h = constraint.height;
        } else if (constraint.weight > 0.0) {
          // Weighted panes share what the fixed heights leave. For example, with ch 600, fixed 200
          // and weights 1 and 3, the panes get 100 and 300. If the fixed heights exceed ch, the
          // pane gets 25.
          if (column.allocHeight > ch) {
            h = 25;
          } else {
            h = (int) ((ch - column.allocHeight) * constraint.weight / column.allocWeight);
          }
        } else {
          h = 0;
        }

        // every spanned column continues below this pane
        for (int c = constraint.fromCol; c <= constraint.toCol; c++) {
          column = (Column) columns.get(c);
          column.y = y + h;
          w += column.width;
        }

        constraint.loc = new Rectangle(x, y, w, h);
        place(origin, constraint.comp, constraint.loc);
      }
    }
  }

  /**
   * Places the content panes in the largest area not covered by
   * interaction panes.
   *
   * @param origin the screen origin added to the bounds of dialogs
   * @param desk   the desktop area
   */
  private void placeContentPanes(Point origin, Rectangle desk) {
    LinkedList rects = new LinkedList();
    int w = desk.width;
    int h = desk.height;
    rects.add(desk);

    for (Iterator i = constraints.iterator(); i.hasNext(); ) {
      Constraint constraint = (Constraint) i.next();

      if (!constraint.content) {
        rects = excludeArea(rects, constraint.loc);
      }
    }

    Rectangle largest = null;
    long area = 0;

    // On equal areas the first rectangle found is kept.
    for (Iterator i = rects.iterator(); i.hasNext(); ) {
      Rectangle nrect = (Rectangle) i.next();

      if (largest == null) {
        largest = nrect;
        area = largest.height * largest.width;
      } else {
        long narea = nrect.height * nrect.width;

        if (narea > area) {
          largest = nrect;
          area = narea;
        }
      }
    }

    // no free area left: put content off screen
    if (largest == null) {
      largest = new Rectangle(-100, 0, 100, desk.height);
    }

    for (Iterator i = constraints.iterator(); i.hasNext(); ) {
      Constraint constraint = (Constraint) i.next();

      if (constraint.content) {
        // All content panes share the same rectangle object.
        constraint.loc = largest;
        place(origin, constraint.comp, constraint.loc);
      }
    }
  }

  private void place(Point origin, Component comp, Rectangle bounds) {
    // Maximized or iconified frames are restored so that setBounds takes effect. Vetoes are
    // ignored.
    if (comp instanceof JInternalFrame) {
      JInternalFrame iFrm = (JInternalFrame) comp;

      try {
        iFrm.setMaximum(false);
      } catch (PropertyVetoException e) {
        // no action
      }

      try {
        iFrm.setIcon(false);
      } catch (PropertyVetoException e) {
        // no action
      }
    }

    // Dialogs are top-level windows, so their bounds are shifted into screen coordinates.
    if (comp instanceof Dialog) {
      bounds = new Rectangle(bounds.x + origin.x, bounds.y + origin.y, bounds.width, bounds.height);
    }

    comp.setBounds(bounds);
    comp.validate();
  }

  // Replaces every free rectangle that meets rect with the parts of it outside rect.
  private LinkedList excludeArea(LinkedList list, Rectangle rect) {
    // New pieces are collected apart from the list so they are not tested again in this pass.
    // Pieces can overlap. For example, avail (0,0,100,100) minus rect (40,40,20,20) gives above
    // (0,0,100,40), below (0,60,100,40), left (0,0,40,100) and right (60,0,40,100).
    LinkedList append = null;

    for (Iterator i = list.iterator(); i.hasNext(); ) {
      Rectangle avail = (Rectangle) i.next();

      if (avail.intersects(rect)) {
        int above = rect.y - avail.y;
        int left = rect.x - avail.x;
        int below = (avail.y + avail.height) - (rect.y + rect.height);
        int right = (avail.x + avail.width) - (rect.x + rect.width);

        i.remove();

        if (append == null) {
          append = new LinkedList();
        }

        if (above > 0) {
          Rectangle temp = new Rectangle(avail.x, avail.y, avail.width, above);
          append.add(temp);
        }

        if (below > 0) {
          Rectangle temp = new Rectangle(avail.x, rect.y + rect.height, avail.width, below);
          append.add(temp);
        }

        if (left > 0) {
          Rectangle temp = new Rectangle(avail.x, avail.y, rect.x - avail.x, avail.height);
          append.add(temp);
        }

        if (right > 0) {
          Rectangle temp = new Rectangle(rect.x + rect.width, avail.y, right, avail.height);
          append.add(temp);
        }
      }
    }

    if (append != null) {
      list.addAll(append);
    }

    return list;
  }

  /**
   * Returns the union of the interaction pane bounds, or null when there are none.
   */
  private Rectangle getInteractionRegion() {
    Rectangle rect = null;

    for (Iterator i = constraints.iterator(); i.hasNext(); ) {
      Constraint constraint = (Constraint) i.next();

      if (!constraint.content) {
        if (rect == null) {
          rect = constraint.loc;
        } else {
          rect = rect.union(constraint.loc);
        }
      }
    }

    return rect;
  }
}

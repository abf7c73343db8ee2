/*
 * A Swing popup menu that also holds one caller-supplied Point, null until setMLocation stores it
 * and getMLocation returns it.
 */
package com.dormelio.gui.swing;

import java.awt.Point;

import javax.swing.JPopupMenu;

public class CPopupMenu extends JPopupMenu {
  private Point mLocation = null;

    public CPopupMenu() {
        super();
    }

    public CPopupMenu(String label) {
        super(label);
    }

  public void setMLocation(Point aLocation) {
    mLocation = aLocation;
  }

  public Point getMLocation() {
    return mLocation;
  }


}

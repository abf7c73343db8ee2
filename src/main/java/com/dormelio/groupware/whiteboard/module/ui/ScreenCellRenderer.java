/*
 * Renders whiteboard tree rows and gives each screen node its own icon and a greyed look when it
 * is hidden. Fonts follow the kind of node: private roots are bold italic, and roots whose object
 * ID decodes to client 1 are bold and two points larger. Other roots are bold, and plain screens
 * use the tree font. The icon picked for a row is kept in a field that every icon getter returns.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.ObjectUID;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;

import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

public class ScreenCellRenderer extends DefaultTreeCellRenderer {
  /**
   * Set again on every render call, and null for rows that are not screens.
   */
  private Icon              icon   = null;
  private ScreenModel       screen = null;
  Font clientRootFont;
  Font serverRootFont;
  Font privateRootFont;

  WhiteboardContext context;

  public ScreenCellRenderer(WhiteboardContext context) {
    this.context = context;
    Font      f         = UIManager.getFont("Tree.font");
    String    fontName  = f.getName();
    int       fontSize  = f.getSize();
    clientRootFont = new Font(fontName, Font.BOLD, fontSize);
    serverRootFont = new Font(fontName, Font.BOLD, fontSize + 2);
    privateRootFont = new Font(fontName, Font.ITALIC | Font.BOLD, fontSize);
  }

  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
    // The superclass hands back this same label for every row, so the enabled state, icon and font
    // chosen below have to be reset on each call.
    JLabel renderer = (JLabel) super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

    renderer.setEnabled(true);
    icon = null;

    if (value instanceof DisplayNode) {
      Object peer = ((DisplayNode) value).whiteboardPeer();

      if (peer instanceof ScreenModel) {
        screen = (ScreenModel) peer;
        icon = screen.getIcon();
        renderer.setEnabled(screen.isVisible());

        if (screen instanceof ScreenRoot) {
          if( ((ScreenRoot)screen).isPrivate() ){
            renderer.setFont(privateRootFont);
          }else{
            if (ObjectUID.decodeClientId(screen.getObjectID()) == 1) {
              renderer.setFont(serverRootFont);
            } else {
              renderer.setFont(clientRootFont);
            }
          }
        } else {
          renderer.setFont(UIManager.getFont("Tree.font"));
        }
      }
    }

    return renderer;
  }

  /**
   * The label paints whatever getIcon returns. While the superclass call above runs, the icon
   * getters still return the previous row's icon. Overriding getIcon makes the icon chosen in this
   * call the one that shows.
   */
  public Icon getIcon() {
    return icon;
  }

  public Icon getLeafIcon() {
    return icon;
  }

  public Icon getOpenIcon() {
    return icon;
  }

  public Icon getClosedIcon() {
    return icon;
  }

  public Icon getDefaultLeafIcon() {
    return icon;
  }

  public Icon getDefaultOpenIcon() {
    return icon;
  }

  public Icon getDefaultClosedIcon() {
    return icon;
  }

  /**
   * Returning the same icon means hidden screens keep their own icon instead of a generated grey
   * one.
   */
  public Icon getDisabledIcon() {
    return icon;
  }
} // ScreenCellRenderer

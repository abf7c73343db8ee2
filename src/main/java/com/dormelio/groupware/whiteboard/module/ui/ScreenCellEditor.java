/*
 * Tree cell editor that allows editing only for a mouse event the default editor accepts. That
 * event must land on a node whose peer is a ScreenModel, and the screen must report itself
 * editable.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;

import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreePath;

public class ScreenCellEditor extends DefaultTreeCellEditor {
  WhiteboardContext context;

  public ScreenCellEditor(JTree tree, DefaultTreeCellRenderer renderer,
                          WhiteboardContext context) {
    this(tree, renderer, null, context);
  }

  public ScreenCellEditor(JTree tree, DefaultTreeCellRenderer renderer,
                          TreeCellEditor editor, WhiteboardContext context) {
    super(tree, renderer, editor);
    this.context = context;
  }

  /**
   * The path comes from the event's x and y, so only the row under the pointer counts. A null or
   * non-mouse event, a click between rows, or a node with another kind of peer gives false.
   */
  public boolean isCellEditable(EventObject anEvent) {
    if (super.isCellEditable(anEvent) && (anEvent instanceof MouseEvent)) {
      MouseEvent event      = (MouseEvent) anEvent;
      Object     object     = event.getSource();
      JTree      tree;
      TreePath   path;
      DisplayNode displayNode;

      if (object instanceof JTree) {
        tree = (JTree) object;
        path = tree.getPathForLocation(event.getX(), event.getY());

        if (path != null && path.getLastPathComponent() instanceof DisplayNode) {
          displayNode = (DisplayNode) path.getLastPathComponent();

          if (displayNode.whiteboardPeer() instanceof ScreenModel) {
            ScreenModel screen = (ScreenModel) displayNode.whiteboardPeer();
            return screen.isEditable();
          }
        }
      }
    }

    return false;
  }

  /**
   * Returning true lets the tree select the cell when editing starts on it.
   */
  public boolean shouldSelectCell(EventObject anEvent) {
    return true;
  }
} // ScreenCellEditor

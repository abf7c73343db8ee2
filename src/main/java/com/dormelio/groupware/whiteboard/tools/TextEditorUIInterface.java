/*
 * Declares what a text editor tool's UI must supply beyond the shared UI interface: drawing, focus
 * control, style changes, updates from the conference, ending composition, link checks, cursor
 * choice and mouse release handling; every method receives the tool model it acts on.
 */
package com.dormelio.groupware.whiteboard.tools;

import com.dormelio.groupware.whiteboard.attributes.AbstractAttribute;
import com.dormelio.groupware.whiteboard.attributes.subattributes.StyleSubAttribute;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

/**
 * <I>TextEditorUIInterface</I> is the UI of the text editor tool.
 *
 */
public interface TextEditorUIInterface
    extends AbstractUIInterface
{

  void draw(Graphics g, AbstractToolModel toolModel);

  /**
   * Overload of draw that takes two graphics targets instead of one, both for the same tool model.
   */
  void draw(Graphics renderGraphics, Graphics net2Graphics,
            AbstractToolModel toolModel);

  void removeEditor(AbstractToolModel toolModel);

  boolean hasFocus(AbstractToolModel toolModel);

  void grabFocus(AbstractToolModel toolModel);

  void applyAttributeChange(AbstractToolModel toolModel, StyleSubAttribute style);

  /**
   * Takes an attribute that arrived from the conference, along with the tool model it belongs to.
   */
  void updateUIFromConference(AbstractToolModel toolModel,
                              AbstractAttribute attribute);

  void drawImage(Graphics g, AbstractToolModel toolModel);

  void endComposition(AbstractToolModel createTool);

  boolean isLink(AbstractToolModel createTool, MouseEvent e);

  Cursor getCurrentCursor(AbstractToolModel abstractToolModel);

  void handleMouseRelease(MouseEvent e, AbstractToolModel createTool);

}

package com.dormelio.groupware.whiteboard.tools;

import com.dormelio.groupware.whiteboard.attributes.AbstractAttribute;
import com.dormelio.groupware.whiteboard.attributes.subattributes.StyleSubAttribute;

import java.awt.Graphics;

/**
 * This is an interface for TextEditorUI.  Using this a model for the
 * TextEditor tool can treat the UI as a implementation detail.
 */
public interface TextEditorUIInterface extends AbstractUIInterface {
    /** Draw the parts of the UI that are mode local */
    public void draw(Graphics literalGraphics,
                     AbstractToolModel model);

    /** Draw the parts of the UI that are local while not layed out */
    public void draw(Graphics phonyGraphics,
                     Graphics literalGraphics,
                     AbstractToolModel model);

    /** Tell the UI to takedown any editors */
    public void removeEditor(AbstractToolModel model);

    /** Find out if the TextEditorUI has the focus */
    public boolean hasFocus(AbstractToolModel model);

    /** Tell the UI to grab the focus */
    public void grabFocus(AbstractToolModel model);

    /** Tell the UI to notify the controller that an input attribute has changed */
    public void applyAttributeChange(AbstractToolModel  tool,
                                     StyleSubAttribute  attributeChange);

    /** Set a text editor with the contents of an attribute */
    public void updateUIFromConference(AbstractToolModel        tool,
                                       AbstractAttribute attribute);

    /** Draw/redraw the links to images. */
    public void drawImage(Graphics phonyGraphics, AbstractToolModel model);

    /** Finish up the UI after a composition has been received. */
    public void endComposition(AbstractToolModel tool);
}

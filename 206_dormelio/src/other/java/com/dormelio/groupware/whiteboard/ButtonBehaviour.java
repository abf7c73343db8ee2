package com.dormelio.groupware.whiteboard;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JToggleButton;
import javax.swing.border.Border;

/**
 * A helper object for whiteboard buttons that implements basic button behaviour
 * such as highlighting only when the mouse is over the buttons
 */
public class ButtonBehaviour
    implements ActionListener, MouseListener, MouseMotionListener
{
    /** a regular line border */
    public static final Border lineBorder = BorderFactory.createLineBorder(Color.black);

    /** an empty Border */
    public static final Border emptyBorder = BorderFactory.createEmptyBorder();

    /** a raised border */
    public static final Border raisedBorder = BorderFactory.createRaisedBevelBorder();

    /** a lowered border */
    public static final Border loweredBorder = BorderFactory.createLoweredBevelBorder();

    /**
     * installs standard button behaviour listeners on a button
     *
     * @param button the button to listen on
     */
    public void setButtonBehaviour(AbstractButton button)
    {
        boolean paintBorder;

        // A plain button starts with no border. A toggle button shows its border only while
        // enabled and selected, matching showBehaviour.
        if (!(button instanceof JToggleButton))
        {
            paintBorder = false;
        }
        else
        {
            paintBorder = button.isEnabled() && button.isSelected();
        }

        if (button.isBorderPainted() != paintBorder)
        {
            button.setBorderPainted(paintBorder);
        }

        // Only mouse and action listeners are added, so mouseMoved and mouseDragged run only if
        // the caller also registers this as a MouseMotionListener. Calling this twice on one
        // button registers the listeners twice.
        button.addMouseListener(this);
        button.addActionListener(this);
    }

    /**
     * installs standard button behaviour listeners on a button
     *
     * @param button the button to listen on
     * @param focusPainted true if focus should be painted
     */
    public void setButtonBehaviour(AbstractButton button,
                                   boolean focusPainted)
    {
        setButtonBehaviour(button);

        if (button.isFocusPainted() != focusPainted)
        {
            button.setFocusPainted(focusPainted);
        }
    }

    /**
     * installs standard button behaviour listeners on a button
     *
     * @param button the button to listen on
     * @param border the border of the button
     */
    public void setButtonBehaviour(AbstractButton button,
                                   Border border)
    {
        // For a toggle button, the border given here lasts only until its next action, when
        // showBehaviour swaps in the raised or lowered bevel.
        setButtonBehaviour(button);

        if (button.getBorder() != border)
        {
            button.setBorder(border);
        }
    }

    /**
     * installs standard button behaviour listeners on a button
     *
     * @param button the button to listen on
     * @param border the border of the button
     * @param focusPainted true if focus should be painted
     */
    public void setButtonBehaviour(AbstractButton button,
                                   Border border,
                                   boolean focusPainted)
    {
        // The base behaviour runs first, so the border and focus settings below override what it
        // set.
        setButtonBehaviour(button);

        if (button.getBorder() != border)
        {
            button.setBorder(border);
        }

        if (button.isFocusPainted() != focusPainted)
        {
            button.setFocusPainted(focusPainted);
        }
    }

    /**
     * an action was performed that needs to be reacted to
     *
     * @param e the action event to respond to
     */
    public void actionPerformed(ActionEvent e)
    {
        // Only toggle buttons change look on an action; plain buttons keep the hover-driven
        // border.
        if (e.getSource() instanceof JToggleButton)
        {
            showBehaviour((JToggleButton) e.getSource());
        }
    }

    /**
     * explicity sets the border style based on a button's selection if the button
     * is toggle button
     *
     * @param button the button to modify
     */
    public static void showBehaviour(AbstractButton button)
    {
        // This is static so callers can resync a button after setSelected, which fires no action
        // event. A selected toggle gets the lowered bevel and an unselected one the raised bevel.
        if (button instanceof JToggleButton)
        {
            if (button.isSelected())
            {
                if (button.getBorder() != loweredBorder)
                {
                    button.setBorder(loweredBorder);
                }
            }
            else
            {
                if (button.getBorder() != raisedBorder)
                {
                    button.setBorder(raisedBorder);
                }
            }
        }

        // This applies to every button: the border is painted only when enabled and selected, so a
        // plain button that is not selected shows none.
        boolean paintBorder = button.isEnabled() && button.isSelected();

        if (button.isBorderPainted() != paintBorder)
        {
            button.setBorderPainted(paintBorder);
        }
    }

    /**
     * explicity sets the border style based for all buttons of a button group
     *
     * @param buttonGroup the group of buttons to modify
     */
    public static void showBehaviours(ButtonGroup buttonGroup)
    {
        // Every element of a ButtonGroup is an AbstractButton, so the cast holds. An empty group
        // changes nothing.
        Enumeration elements = buttonGroup.getElements();

        while (elements.hasMoreElements())
        {
            showBehaviour((AbstractButton) elements.nextElement());
        }
    }

    /**
     * a mouse click action was performed that needs to be reacted to
     *
     * @param e the mouse event to respond to
     */
    public void mouseClicked(MouseEvent e)
    {
    }

    /**
     * a mouse entered action was performed that needs to be reacted to
     *
     * @param e the mouse event to respond to
     */
    public void mouseEntered(MouseEvent e)
    {
        if (e.getSource() instanceof AbstractButton)
        {
            AbstractButton button = (AbstractButton) e.getSource();

            // Hovering shows the border on any enabled button and hides it on a disabled one.
            if (button.isBorderPainted() != button.isEnabled())
            {
                button.setBorderPainted(button.isEnabled());
            }
        }
    }

    /**
     * a mouse left action was performed that needs to be reacted to
     *
     * @param e the mouse event to respond to
     */
    public void mouseExited(MouseEvent e)
    {
        if (e.getSource() instanceof AbstractButton)
        {
            AbstractButton button = (AbstractButton) e.getSource();
            boolean paintBorder;

            if (!(button instanceof JToggleButton))
            {
                // On exit the pointer is normally outside, so contains fails and a plain button
                // loses its border. It keeps the border only if the point is still reported inside
                // and the border was already painted.
                paintBorder = button.contains(e.getX(), e.getY()) && button.isBorderPainted();
            }
            else
            {
                // A toggle button falls back to its selection state rather than hover.
                paintBorder = button.isEnabled() && button.isSelected();
            }

            if (button.isBorderPainted() != paintBorder)
            {
                button.setBorderPainted(paintBorder);
            }
        }
    }

    /**
     * a mouse press action was performed that needs to be reacted to
     *
     * @param e the mouse event to respond to
     */
    public void mousePressed(MouseEvent e)
    {
    }

    /**
     * a mouse release action was performed that needs to be reacted to
     *
     * @param e the mouse event to respond to
     */
    public void mouseReleased(MouseEvent e)
    {
    }

    /**
     * a mouse drag action was performed that needs to be reacted to
     *
     * @param e the mouse event to respond to
     */
    public void mouseDragged(MouseEvent e)
    {
        // Re-running the enter logic while the pointer moves picks up a button that became enabled
        // or disabled under the pointer.
        mouseEntered(e);
    }

    /**
     * a mouse move action was performed that needs to be reacted to
     *
     * @param e the mouse event to respond to
     */
    public void mouseMoved(MouseEvent e)
    {
        mouseEntered(e);
    }
}

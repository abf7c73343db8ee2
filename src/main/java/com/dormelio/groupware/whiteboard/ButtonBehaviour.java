package com.dormelio.groupware.whiteboard;

import com.dormelio.platform.Platform;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.lang.reflect.Method;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JToggleButton;
import javax.swing.border.Border;

/**
 * Provides access to standard button behaviour settings.
 *
 */
public class ButtonBehaviour
    implements ActionListener, MouseListener, MouseMotionListener,
               ItemListener
    {
    /**
     * These shared instances are compared by identity in showBehaviour. Only buttons holding these
     * exact objects get their bevel swapped on selection.
     */
    public static final Border lineBorder =
        BorderFactory.createLineBorder(Color.black);

    public static final Border emptyBorder =
        BorderFactory.createEmptyBorder();

    public static final Border raisedBorder =
        BorderFactory.createRaisedBevelBorder();

    public static final Border loweredBorder =
        BorderFactory.createLoweredBevelBorder();

    /**
     * In the overloads that take a Border, null means "keep the button's current border".
     */
    public static final Border normalBorder = null;

    // method to allow this to run in JDK1.3
    private static Method setFocusableMethod = null;
    /**
     * The reflective lookup runs at most once per class. If it fails, the method stays null and
     * every later button skips setFocusable.
     */
    private static boolean setFocusableReflected = false;

    /**
     *  Creates an instance of ButtonBehaviour
     */
    public ButtonBehaviour()
        {
        }


    /** Tags in a button for the standard button behaviour.
     *
     *  @param b    The button to tag in
     */
    public void setButtonBehaviour(AbstractButton b)
        {
        // Toggle buttons show border and fill only while enabled and selected. All other buttons
        // start flat and light up on hover.
        boolean flag = false;
        if( b instanceof JToggleButton )
            flag = b.isEnabled() && b.isSelected();
        if( b.isBorderPainted() != flag )
            {
            b.setBorderPainted(flag);
            b.setContentAreaFilled(flag);
            }
        b.addMouseListener(this);
        b.addActionListener(this);
        b.addItemListener(this);
        // setFocusable first appears in Java 1.4, so it is reached through reflection to keep this
        // class usable on older runtimes.
        if( Platform.checkJavaVersion("1.4+") )
            {
            if( !setFocusableReflected )
                {
                setFocusableReflected = true;
                try {setFocusableMethod =
                    (abstractButtonClass == null ? (abstractButtonClass =
                    loadClass("javax.swing.AbstractButton")) : abstractButtonClass).
                    getMethod("setFocusable", new Class[] {boolean.class});}
                catch( Exception ex ) {}
                }
            if( setFocusableMethod != null )
                try {setFocusableMethod.invoke(b, Boolean.FALSE);}
                catch( Exception ex ) {}
            }
        }


    /** Tags in a button for the standard button behaviour.
     *
     *  @param b    The button to tag in
     *  @param f    Whether or not we show the focus rectangle
     */
    public void setButtonBehaviour(AbstractButton b, boolean f)
        {
        setButtonBehaviour(b);
        if( b.isFocusPainted() != f )
            b.setFocusPainted(f);
        }


    /** Alternate button behaviour - alterations of border when showing tool
     *  selection/unselection.
     */
    public void setButtonBehaviour(AbstractButton b, Border normal)
        {
        setButtonBehaviour(b);

        // This is an identity comparison. Passing normalBorder keeps the existing border, and an
        // equal but distinct Border object is still set.
        if( (normal != normalBorder) && (b.getBorder() != normal) )
            b.setBorder(normal);
        }


    /** Alternate button behaviour - alterations of border when showing
     *  tool selection/unselection, and control of the focus rectangle.
     */
    public void setButtonBehaviour(AbstractButton b, Border normal, boolean f)
        {
        setButtonBehaviour(b);

        if( (normal != normalBorder) && (b.getBorder() != normal) )
            b.setBorder(normal);

        if( b.isFocusPainted() != f )
            b.setFocusPainted(f);
        }


    /**
     *  Checks to see if the action that has been called was performed by
     *  a <code>JToggleButton</code>, and if so calls <code>showBehaviour()</code>.
     */
    public void actionPerformed(ActionEvent e)
        {
        if( e.getSource() instanceof JToggleButton )
            showBehaviour((JToggleButton)e.getSource());
        }


    /**
     *  Correctly adjusts the border and fill for a button (particularly
     *  useful if the enabled state of the button, or its selection state, could
     *  have just changed).
     *
     *  @param b The button to adjust settings for.
     */
    public static void showBehaviour(AbstractButton b)
        {
        if( b instanceof JToggleButton )
            {
            Border brdr = b.getBorder();
            // Only the shared raised or lowered borders are swapped: lowered while selected,
            // raised otherwise. Any other border is left alone.
            if( (brdr == loweredBorder) || (brdr == raisedBorder) )
                {
                if( b.isSelected() )
                    {
                    if( brdr != loweredBorder )
                        b.setBorder(loweredBorder);
                    }
                else
                    {
                    if( brdr != raisedBorder )
                        b.setBorder(raisedBorder);
                    }
                }
            }

        // This applies to every button, so a plain button goes flat here unless its model reports
        // it selected.
        boolean flag = b.isEnabled() && b.isSelected();
        if( b.isBorderPainted() != flag )
            {
            b.setBorderPainted(flag);
            b.setContentAreaFilled(flag);
            }
        }


    /**
     *  Correctly adjusts the border and fill for a button group (particularly
     *  useful if the enabled state of the buttons, or their selection state,
     *  could have just changed).
     *
     *  @param buttonGroup The buttongroup to adjust button settings for.
     */
    public static void showBehaviours(ButtonGroup buttonGroup)
        {
        for( Enumeration e = buttonGroup.getElements(); e.hasMoreElements(); )
            showBehaviour((AbstractButton)e.nextElement());
        }


    /**
     * Handles the Mouse Clicked event.
     */
    public void mouseClicked(MouseEvent e)
        {
        }


    /**
     * Handles the Mouse Entered event.
     */
    public void mouseEntered(MouseEvent e)
        {
        if( e.getSource() instanceof AbstractButton )
            {
            AbstractButton b = (AbstractButton)e.getSource();
            // Hovering an enabled button shows border and fill. Disabled buttons stay flat.
            if( b.isBorderPainted() != b.isEnabled() )
                {
                boolean flag = b.isEnabled();
                b.setBorderPainted(flag);
                b.setContentAreaFilled(flag);
                }
            }
        }


    /**
     * Handles the Mouse Exited event.
     */
    public void mouseExited(MouseEvent e)
        {
        if( e.getSource() instanceof AbstractButton )
            {
            AbstractButton b = (AbstractButton)e.getSource();
            // Toggle buttons fall back to their selection look. Other buttons keep the border only
            // if it was already painted and the event point, in button coordinates, still lies
            // inside. Leaving the bounds clears it.
            boolean flag =
                b instanceof JToggleButton ? b.isEnabled() && b.isSelected() :
                b.contains(e.getX(), e.getY()) && b.isBorderPainted();
            if( b.isBorderPainted() != flag )
                {
                b.setBorderPainted(flag);
                b.setContentAreaFilled(flag);
                }
            }
        }


    /**
     * Handles the Mouse Pressed event.
     */
    public void mousePressed(MouseEvent e)
        {
        }


    /**
     * Handles the Mouse Released event.
     */
    public void mouseReleased(MouseEvent e)
        {
        }


    /**
     * Handles the Mouse Dragged event.
     */
    public void mouseDragged(MouseEvent e)
        {
        // Reached only if this object is also added as a motion listener, which setButtonBehaviour
        // does not do.
        mouseEntered(e);
        }


    /**
     * Handles the Mouse Moved event.
     */
    public void mouseMoved(MouseEvent e)
        {
        mouseEntered(e);
        }


    /**
     * Handles the Item State Changed event.
     */
    public void itemStateChanged(ItemEvent e)
        {
        // Item events also arrive for programmatic selection changes, which fire no action event.
        Object src = e.getSource();

        //manually update the borders
        if( src instanceof AbstractButton )
            showBehaviour((AbstractButton)src);
        }


    static Class abstractButtonClass;

    static Class loadClass(String name)
        {
        // The checked ClassNotFoundException becomes a NoClassDefFoundError. That is an Error, so
        // it passes through catch (Exception) blocks.
        try {return Class.forName(name);}
        catch( ClassNotFoundException ex )
            {throw new NoClassDefFoundError(ex.getMessage());}
        }
    }

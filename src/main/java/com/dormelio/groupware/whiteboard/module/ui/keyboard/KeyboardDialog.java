package com.dormelio.groupware.whiteboard.module.ui.keyboard;

import com.dormelio.compatibility.CDialog;
import com.dormelio.util.Debug;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * A non-modal dialog holding a <CODE>KeyBoard</CODE>.
 */
public class KeyboardDialog extends CDialog
{
    JPanel panel1 = new JPanel();
    BorderLayout borderLayout1 = new BorderLayout();
    KeyBoard keyboard;
    Frame ownerFrame;

    /**
     * Constructs a new <CODE>KeyboardDialog</CODE> instance.
     *
     * @param frame the parent frame
     * @param title the dialog title
     * @param type the keyboard type to display
     */
    public KeyboardDialog( Frame frame, String title, String type )
    {
        // Non-modal, so the owner frame stays usable while the keyboard is shown.
        super( frame, title, false );
        ownerFrame = frame;

        try
        {
            keyboard = new KeyBoard( type );
            panel1.setLayout( borderLayout1 );
            keyboard.setAlignmentX( (float)0.0 );
            keyboard.setAlignmentY( (float)0.0 );
            keyboard.setBorder( BorderFactory.createLineBorder( Color.black ) );
            panel1.setAlignmentX( (float)0.0 );
            panel1.setAlignmentY( (float)0.0 );
            this.getContentPane().add( panel1 );
            panel1.add( keyboard, BorderLayout.CENTER );
            this.pack();
        }
        catch( Exception ex )
        {
            Debug.exception( this, "constructor",
                             ex, true );
        }
    }


    /**
     * Centers the dialog over its owner frame when it is shown.
     *
     * @param visible the new visible state
     */
    public void setVisible( boolean visible )
    {
        // Centres over the owner each time it is shown: an owner at 100,50 sized 800 by 600 and a
        // dialog of 400 by 200 give 300,250. A dialog larger than its owner extends left and up
        // past it.
        if( visible )
        {
            Dimension paneSize = getSize();
            Point screenLocation = ownerFrame.getLocation();
            Dimension screenSize = ownerFrame.getSize();

            this.setLocation( screenLocation.x + ( ( screenSize.width - paneSize.width ) / 2 ),
                              screenLocation.y + ( ( screenSize.height - paneSize.height ) / 2 ) );
        }

        super.setVisible( visible );
    }


    public void addPseudoKeyListener( KeyListener l )
    {
        keyboard.addPseudoKeyListener( l );
    }


    public void removePseudoKeyListener( KeyListener l )
    {
        keyboard.removePseudoKeyListener( l );
    }


    /**
     * Convenience method to provide a handle to the real KeyListener in the
     * case that some lower-level component explicitly wants to treat the
     * <CODE>KeyboardDialog</CODE> in a specific way.
     *
     * @return the <CODE>KeyListener</CODE> for the enclosed keyboard
     */
    public KeyListener getKeyListener()
    {
        // Events passed to this listener only update the keyboard's modifier buttons and labels;
        // they are not forwarded to pseudo key listeners.
        return keyboard;
    }
}

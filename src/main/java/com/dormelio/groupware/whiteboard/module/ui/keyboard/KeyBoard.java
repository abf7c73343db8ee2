/*
 * Builds an on-screen keyboard from I18n resource strings and turns button clicks into synthetic
 * KeyEvents for registered pseudo-key listeners. The constructor reads the row list, and the inner
 * Row and Key classes read each row's key names and each key's description. Each key becomes a
 * button, recorded in the buttons map and in per-modifier lists. Clicks flow through
 * actionPerformed, which updates the modifier flags, relabels keys through reflectShiftValue and
 * sends press, typed and release events through fireKeyListeners. Real key events reaching the
 * panel or its buttons go to mergeModifiers, which copies the physical modifier state onto the
 * flags and toggle buttons, while mouse position decides whether the panel paints faded or at full
 * strength.
 */
package com.dormelio.groupware.whiteboard.module.ui.keyboard;

import com.dormelio.compatibility.CGraphics;
import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * A Swing implementation of a keyboard with all of the keys, modifiers and
 * such available as named buttons.  Lets the user type characters, pass
 * special keys, etc.
 */
public class KeyBoard extends JPanel
    implements ActionListener, AlphaSource, KeyListener, MouseListener, MouseMotionListener
{
    /**
     * Zero insets shared by every key button and row constraint so keys pack edge to edge.
     */
    static Insets keyInsets = new Insets( 0, 0, 0, 0 );

    /**
     * Source of every resource string and icon used to build the keyboard.
     */
    I18n i18n = I18n.create( this );

    String keyboardName;
    /**
     * One Row per name listed in the ".rows" resource, in the order listed.
     */
    LinkedList rows = new LinkedList();
    /**
     * Maps each key button to its Key description; actionPerformed and reflectShiftValue look keys
     * up here.
     */
    HashMap buttons = new HashMap();
    /**
     * Registered on every key button so clicks reach actionPerformed.
     */
    final ActionListener actionListener = this;
    /**
     * Modifier flags are set both by clicks on modifier buttons in actionPerformed and by real key
     * events in mergeModifiers, so they always hold whichever source changed them last.
     */
    boolean shiftDown = false;
    boolean capsLockDown = false;
    boolean escDown = false;
    boolean ctrlDown = false;
    boolean altDown = false;
    boolean metaDown = false;
    boolean insertDown = false;
    /**
     * Rebuilt from the flags on every click and stamped onto each synthetic KeyEvent.
     */
    int modifiers = 0;
    /**
     * Pseudo-key listeners; addPseudoKeyListener keeps each listener in the list at most once.
     */
    LinkedList keyListeners = new LinkedList();
    /**
     * True while the pointer is over keyPanel; paint and getAlpha then use full strength instead
     * of alphaLevel.
     */
    boolean mouseInPanel = false;
    /**
     * Strength used when the pointer is outside the keys; 0.1 starts the keyboard heavily faded
     * until setUnfocusedAlpha changes it.
     */
    float alphaLevel = (float)0.1;
    /**
     * Lets the inner Row and Key classes pass the enclosing keyboard as a listener and to the
     * ghost buttons.
     */
    KeyBoard keyBoardThis = this;
    JPanel keyPanel;

    /**
     * Buttons grouped by the key code of their key stroke, so mergeModifiers can set their
     * selection from the physical modifier state.
     */
    LinkedList shiftKeys = new LinkedList();
    LinkedList ctrlKeys = new LinkedList();
    LinkedList metaKeys = new LinkedList();
    LinkedList altKeys = new LinkedList();
    /**
     * Toggle buttons for any other key code; mergeModifiers always deselects them.
     */
    LinkedList otherToggleKeys = new LinkedList();

    /**
     * Pixel size of one grid cell, replaced by the ".width" and ".height" resources; a key of
     * width 2 is 2 * cellWidth pixels wide.
     */
    int cellWidth = 16;
    int cellHeight = 16;
    /**
     * Counter, not a flag; while above zero, fireKeyListeners forwards nothing. mergeModifiers
     * raises it for its whole run.
     */
    int suppressKeyLock = 0;
    /**
     * The visibility the caller asked for; mouse dragging hides the panel through super.setVisible
     * without changing this field.
     */
    boolean visible = true;

    /**
     * Constructs a new <CODE>KeyBoard</CODE> for the entire keyboard.
     *
     * @param keyboardName name of the resources identifying which keyboard to build.
     */
    public KeyBoard( String keyboardName )
    {
        // Any failure while building is passed to Debug.exception, so the constructor still
        // returns a keyboard, possibly with missing rows.
        try
        {
            this.keyboardName = keyboardName;
            keyPanel = new JPanel( new GridBagLayout() );
            setLayout( new BorderLayout() );
            this.add( keyPanel, BorderLayout.CENTER );
            // Not opaque, so a faded paint lets whatever lies behind the keyboard show through.
            setOpaque( false );
            setDoubleBuffered( false );
            // The panel listens to itself so pointer motion and real keys over the gaps between
            // buttons are handled like those over the buttons.
            this.addMouseListener( this );
            this.addMouseMotionListener( this );
            this.addKeyListener( this );

            buildKeyboard( keyboardName );
        }
        catch( Exception ex )
        {
            Debug.exception( this, "constructor", ex, true );
        }
    }


    /**
     * Builds the keyboard described by the named resources.
     *
     * @param keyboardName name of the resources identifying which keyboard to
     *                     build.  The resources include:
     * <OL>
     *<LI>
     * <CODE>"keyboardName" + ".rows"</CODE> The string representing all the row
     * names.
     *</LI>
     *<LI>
     * <CODE>"keyboardName" + ".keys." + "RowName"</CODE> The string for the key
     * names for each row (see Row.makeKeys( String, String, JPanel )).
     *</LI>
     *<LI>
     * <CODE>"keyboardName" + ".pad." + "RowName"</CODE> The extra padding
     * required for a row.
     *</LI>
     *</OL>
     */
    void buildKeyboard( String keyboardName )
    {
        // Widest row in grid cells; computed per row below.
        int rowLengthMax = 0;
        int rowLength = 0;

        try
        {
            // Cell size comes first because Key.makeKey uses cellWidth and cellHeight when sizing
            // each button.
            String cellSize = i18n.getString( keyboardName + ".width" );

            cellWidth = Integer.parseInt( cellSize );

            cellSize = i18n.getString( keyboardName + ".height" );

            cellHeight = Integer.parseInt( cellSize );

            String rowNames = i18n.getString( keyboardName + ".rows" );
            // Row names are comma separated and trimmed, so "Top, Home" yields the rows "Top" and
            // "Home".
            StringTokenizer tokenizeRows = new StringTokenizer( rowNames, "," );
            int rowIndex = 0;

            while( tokenizeRows.hasMoreTokens() )
            {
                String rowName = tokenizeRows.nextToken().trim();
                JPanel row = new JPanel( new GridBagLayout() );
                // Each row has its own padding pair, read from "keyboardName.pad.rowName".
                int[] pad = makePad( keyboardName, rowName );

                // Rows stack vertically, one per grid row, anchored west; the two pad values are
                // the trailing padding arguments of the constraint.
                keyPanel.add( row, new GridBagConstraint( 0, rowIndex, 1, 1,
                                                          1.0, 1.0, GridBagConstraints.WEST,
                                                          GridBagConstraints.BOTH, keyInsets,
                                                          pad[0], pad[1] ) );
                // Constructing the Row fills the row panel with key buttons, so the width loop
                // below sees every key of this row.
                rows.add( new Row( keyboardName, rowName, rowIndex, row ) );

                //-------------------------------------------------------------
                // Determine the total length of the row.
                //-------------------------------------------------------------
                GridBagLayout layout = (GridBagLayout)row.getLayout();

                // Sums the gridwidth of each button in the row; keys of widths 1, 2 and 1 give a
                // row length of 4.
                rowLength = 0;

                for( int i = 0; i < row.getComponentCount(); i++ )
                {
                    GridBagConstraints constraint =
                        layout.getConstraints( row.getComponent( i ) );

                    rowLength += constraint.gridwidth;
                }

                rowLengthMax = Math.max( rowLengthMax, rowLength );
                rowIndex++;
            }

            //-----------------------------------------------------------------
            // Set the size.
            //-----------------------------------------------------------------
            setPreferredSize( getPreferredSize() );
            // Freezes the layout's computed preferred size as an explicit value and gives the
            // panel that size before any container lays it out.
            setSize( getPreferredSize() );
        }
        catch( Exception ex )
        {
            // Any exception from the resources or number parsing stops the remaining rows from
            // being built.
            Debug.exception( this, "buildKeyboard",
                             ex, true,
                             "Cannot parse row information for: " +
                             keyboardName );
        }
    }

    /**
     * Parses up to two comma separated integers; missing values stay 0, so "4" gives {4, 0} and
     * "3,5" gives {3, 5}.
     */
    int[] makePad( String keyboardName, String rowName )
    {
        int[] pad = new int[2];

        try
        {
            String padString = i18n.getString( keyboardName +
                                               ".pad." +
                                               rowName );
            StringTokenizer tokenizer = new StringTokenizer( padString, "," );

            // Tokens after the second are ignored.
            for( int i = 0; i < 2 && tokenizer.hasMoreTokens(); i++ )
            {
                String padding = tokenizer.nextToken().trim();

                pad[i] = Integer.parseInt( padding );
            }
        }
        catch( NumberFormatException ex )
        {
            // Only a number format error is caught; values parsed before it are kept, so "2,x"
            // gives {2, 0}.
            Debug.exception( this, "makePad",
                             ex, true,
                             "Cannot parse pad information for: " +
                             keyboardName +
                             ".pad." +
                             rowName );
        }

        return pad;
    }


    /**
     * Registers a listener for the synthetic events this keyboard builds; these are not delivered
     * through Component key listeners.
     */
    public void addPseudoKeyListener( KeyListener l )
    {
        if( !keyListeners.contains( l ) )
        {
            keyListeners.add( l );
        }
    }


    public void removePseudoKeyListener( KeyListener l )
    {
        keyListeners.remove( l );
    }


    /**
     * Handles a click on any key button: update modifier state, then send the matching synthetic
     * events.
     */
    public void actionPerformed( ActionEvent e )
    {
        AbstractButton button = (AbstractButton)e.getSource();
        // Every action source is a key button registered in makeKey, so the lookup finds its Key.
        Key key = (Key)buttons.get( button );

        //---------------------------------------------------------------------
        // Handle modifier keys
        //---------------------------------------------------------------------
        switch( key.keyStroke.getKeyCode() )
        {
            case KeyEvent.VK_SHIFT:

                // Acts only when the selection really differs from shiftDown, so a shift button
                // re-synced by mergeModifiers does not clear caps lock or relabel needlessly.
                if( button.isSelected() != shiftDown )
                {
                    shiftDown = button.isSelected();
                    // Clicking Shift ends any caps lock set by the real keyboard, so the labels
                    // then follow the shift button alone.
                    capsLockDown = false;
                    reflectShiftValue();
                }

                break;

            case KeyEvent.VK_CONTROL:
                // Ctrl, Meta, Alt and Insert toggles simply mirror their button's selection.
                ctrlDown = button.isSelected();
                break;

            case KeyEvent.VK_META:
                metaDown = button.isSelected();
                break;

            case KeyEvent.VK_ALT:
                altDown = button.isSelected();
                break;

            case KeyEvent.VK_INSERT:
                insertDown = button.isSelected();
                break;

            default:
                break;
        }

        // Rebuilt from scratch, so a modifier released by its button drops out of the mask; Shift
        // and Ctrl down give SHIFT_MASK | CTRL_MASK.
        modifiers = 0;

        if( shiftDown )
        {
            modifiers |= InputEvent.SHIFT_MASK;
        }

        if( altDown )
        {
            modifiers |= InputEvent.ALT_MASK;
        }

        if( ctrlDown )
        {
            modifiers |= InputEvent.CTRL_MASK;
        }

        if( metaDown )
        {
            modifiers |= InputEvent.META_MASK;
        }

        //---------------------------------------------------------------------
        // Handle non-modifier keys
        //---------------------------------------------------------------------
        char output = shiftDown ? key.upperChar : key.lowerChar;

        // A plain button sends press, typed and release all on one click; a toggle button sends
        // only the press when it becomes selected.
        if( !( button instanceof JToggleButton ) || button.isSelected() )
        {
            if( !keyListeners.isEmpty() )
            {
                try
                {
                    // KEY_PRESSED carries the key code from the key's KeyStroke together with the
                    // character.
                    KeyEvent event = new KeyEvent( this,
                                                   KeyEvent.KEY_PRESSED,
                                                   System.currentTimeMillis(),
                                                   modifiers,
                                                   key.keyStroke.getKeyCode(),
                                                   output );

                    fireKeyListeners( event );
                }
                catch( Exception e1 )
                {
                    Debug.exception( this, "actionPerformed",
                                     e1, true );
                }
            }
        }

        // A plain button, or a toggle button being deselected, completes the key with typed and
        // release events.
        if( ( !( button instanceof JToggleButton ) ) ||
            ( ( button instanceof JToggleButton ) && ( !button.isSelected() ) )
            )
        {
            if( !keyListeners.isEmpty() )
            {
                try
                {
                    // AWT refuses a KEY_TYPED event whose character is CHAR_UNDEFINED, so keys
                    // without a character skip it and send only the release.
                    if( output != KeyEvent.CHAR_UNDEFINED )
                    {
                        KeyEvent event = new KeyEvent( this,
                                                       KeyEvent.KEY_TYPED,
                                                       System.currentTimeMillis(),
                                                       modifiers,
                                                       0,
                                                       output );

                        fireKeyListeners( event );
                    }

                    KeyEvent event = new KeyEvent( this,
                                                   KeyEvent.KEY_RELEASED,
                                                   System.currentTimeMillis(),
                                                   modifiers,
                                                   key.keyStroke.getKeyCode(),
                                                   output );

                    fireKeyListeners( event );
                }
                catch( Exception ex )
                {
                    Debug.exception( this, "actionPerformed",
                                     ex, true );
                }
            }
        }
    }


    /**
     * Calls the listener method matching the event ID on each pseudo-key listener in registration
     * order; other IDs are ignored.
     */
    void fireKeyListeners( KeyEvent event )
    {
        // Zero means no mergeModifiers call is running, so events are forwarded.
        if( suppressKeyLock == 0 )
        {
            Iterator iter = keyListeners.iterator();

            while( iter.hasNext() )
            {
                KeyListener l = (KeyListener)iter.next();

                switch( event.getID() )
                {
                    case KeyEvent.KEY_PRESSED:
                        l.keyPressed( event );
                        break;

                    case KeyEvent.KEY_RELEASED:
                        l.keyReleased( event );
                        break;

                    case KeyEvent.KEY_TYPED:
                        l.keyTyped( event );
                        break;

                    default:
                        break;
                }
            }
        }
    }


    /**
     * Relabels every key for the current shift state: text for keys without icons, icons for keys
     * that have them.
     */
    void reflectShiftValue()
    {
        Iterator iter = buttons.entrySet().iterator();

        while( iter.hasNext() )
        {
            Map.Entry entry = (Map.Entry)iter.next();
            AbstractButton testButton = (AbstractButton)entry.getKey();
            Key testKey = (Key)entry.getValue();

            // Unshifted state shows the lower icon if present, else the unshifted face, and clears
            // the other so text and icon never show together.
            if( !shiftDown&&!capsLockDown )
            {
                if( testKey.lowerIcon == null )
                {
                    testButton.setText( testKey.unshiftedFace );
                    testButton.setIcon( (Icon)null );
                }
                else
                {
                    testButton.setText( "" );
                    testButton.setIcon( testKey.lowerIcon );
                }
            }
            else
            {
                // Shifted state, set by shift or caps lock, uses the shifted face only when the
                // key has no icon at all.
                if( testKey.lowerIcon == null && testKey.upperIcon == null )
                {
                    testButton.setText( testKey.shiftedFace );
                    testButton.setIcon( (Icon)null );
                }
                else
                {
                    testButton.setText( "" );

                    // The upper icon is preferred; a key with only a lower icon keeps showing it
                    // when shifted.
                    if( testKey.upperIcon != null )
                    {
                        testButton.setIcon( testKey.upperIcon );
                    }
                    else
                    {
                        testButton.setIcon( testKey.lowerIcon );
                    }
                }
            }
        }
    }


    public void mouseClicked( MouseEvent e )
    {
    }


    public void mouseEntered( MouseEvent e )
    {
    }


    /**
     * Leaving the panel or a button while marked inside rechecks the pointer, so the keyboard
     * fades again once it is outside the key area.
     */
    public void mouseExited( MouseEvent e )
    {
        if( mouseInPanel )
        {
            processAlpha( e );
        }
    }


    /**
     * Records the requested visibility before applying it, so processAlpha never re-shows a
     * keyboard the caller hid.
     */
    public void setVisible( boolean visible )
    {
        this.visible = visible;
        super.setVisible( visible );
    }


    /**
     * Updates mouseInPanel from a pointer event and repaints when it changes; only matters while
     * the keyboard is visible and translucent.
     */
    void processAlpha( MouseEvent e )
    {
        if( visible && alphaLevel < 1.0f )
        {
            // Re-shows a panel hidden by mouseDragged once the pointer moves or is released.
            if( !isVisible() )
            {
                super.setVisible( true );
            }

            // Events may come from a key button, so the point is converted into this panel's
            // coordinates before testing against keyPanel.
            Point point = SwingUtilities.convertPoint( (Component)e.getSource(),
                                                       e.getX(),
                                                       e.getY(),
                                                       this );
            boolean newMouse = keyPanel.getBounds().contains( point );

            // Repainting on a change lets paint switch between faded and full strength.
            if( newMouse != mouseInPanel )
            {
                if( alphaLevel < 1.0f )
                {
                    repaint();
                }

                mouseInPanel = newMouse;
            }

            //-----------------------------------------------------------------
            // Repaint the component the event came from as well.
            //-----------------------------------------------------------------
            if( alphaLevel < 1.0f )
            {
                ( (Component)e.getSource() ).repaint();
            }
        }
    }


    public void mousePressed( MouseEvent e )
    {
    }


    public void mouseReleased( MouseEvent e )
    {
        // Release and motion both recheck the pointer, which also ends the hiding started by a
        // drag.
        processAlpha( e );
    }


    public void mouseMoved( MouseEvent e )
    {
        processAlpha( e );
    }


    public void mouseDragged( MouseEvent e )
    {
        // Dragging a translucent keyboard hides it through the superclass, leaving the visible
        // field true so processAlpha can show it again.
        if( alphaLevel < 1.0f )
        {
            super.setVisible( false );
        }
    }


    /**
     * Full strength while the pointer is over the keys, else the configured faded level.
     */
    public float getAlpha()
    {
        return mouseInPanel ? 1f : alphaLevel;
    }


    public void paint( Graphics g )
    {
        // Fades by passing the graphics through CGraphics.paintAlpha with alphaLevel, only when
        // translucent and the pointer is outside.
        if( alphaLevel < 1.0f && !mouseInPanel )
        {
            super.paint( CGraphics.paintAlpha( g, alphaLevel ) );
        }
        else
        {
            super.paint( g );
        }
    }


    /**
     * Clamps the percentage to 0 through 100 as a fraction: 35 gives 0.35 and -20 gives 0.0. Only
     * a value of exactly 100 makes the panel opaque.
     */
    public void setUnfocusedAlpha( int percentage )
    {
        alphaLevel = Math.min( 1f, Math.max( 0.0f, percentage / 100f ) );
        setOpaque( percentage == 100 );
        repaint();
    }


    /**
     * Real key events from the panel or any key button only resync the modifier state; they are
     * not forwarded to pseudo-key listeners.
     */
    public void keyTyped( KeyEvent e )
    {
        mergeModifiers( e );
    }


    public void keyPressed( KeyEvent e )
    {
        mergeModifiers( e );
    }


    public void keyReleased( KeyEvent e )
    {
        mergeModifiers( e );
    }


    /**
     * Copies the physical modifier state from a real key event onto the flags and modifier
     * buttons, then relabels the keys.
     */
    void mergeModifiers( KeyEvent e )
    {
        // Raised for the whole method so any synthetic event fired meanwhile is dropped by
        // fireKeyListeners.
        suppressKeyLock++;

        // Caps lock flips once per press; its release and typed events leave it unchanged.
        if( e.getKeyCode() == KeyEvent.VK_CAPS_LOCK )
        {
            switch( e.getID() )
            {
                case KeyEvent.KEY_PRESSED:
                    capsLockDown = !capsLockDown;
                    break;

                default:
                    break;
            }
        }

        // These overwrite flags set by clicks, so pressing a real key while a modifier button is
        // selected clears that selection unless the modifier is held.
        altDown = e.isAltDown();
        shiftDown = e.isShiftDown();
        metaDown = e.isMetaDown();
        ctrlDown = ( e.getModifiers()&KeyEvent.CTRL_MASK ) != 0;

        waldoKey( ctrlDown, ctrlKeys );
        waldoKey( altDown, altKeys );
        waldoKey( metaDown, metaKeys );
        // Shift buttons appear selected while caps lock is on as well as while Shift is held.
        waldoKey( shiftDown || capsLockDown, shiftKeys );
        // Any real key event clears other toggle keys such as Insert.
        waldoKey( false, otherToggleKeys );

        // Labels follow the merged state, so real Shift or caps lock switches the faces too.
        reflectShiftValue();
        suppressKeyLock--;
    }


    /**
     * Sets each button in the list to the given selection, touching only buttons that differ.
     */
    void waldoKey( boolean state, LinkedList keys )
    {
        Iterator iter = keys.iterator();

        while( iter.hasNext() )
        {
            AbstractButton button = (AbstractButton)iter.next();

            if( button.isSelected() != state )
            {
                button.setSelected( state );
            }
        }
    }


    /**
     * Builds one row of key buttons from the "keyboardName.keys.rowName" resource.
     */
    class Row
    {
        LinkedList keys = new LinkedList();

        /**
         * Constructs a new <CODE>Row</CODE> for a row of keys on the keyboard.
         *
         * @param keyboardName name of the keyboard containing this row.
         * @param rowName      name of the row to build.
         * @param rowIndex     index of the row to build.
         * @param row          row panel in which to place the keys
         */
        public Row( String keyboardName, String rowName,
                    int rowIndex, JPanel row )
        {
            // Keys are created as the row is constructed, so the row panel is complete when the
            // constructor returns.
            makeKeys( keyboardName, rowName, row );
        }

        /**
         * Gets the number of keys in this row.
         *
         * @return int
         */
        public int getKeyCount()
        {
            return keys.size();
        }


        /**
         * Makes and adds all the keys to this row.
         *
         * @param keyboardName name of the keyboard containing this row.
         * @param rowName      name of the row to build.
         * @param row          row panel in which to place the keys
         */
        void makeKeys( String keyboardName, String rowName, JPanel row )
        {
            try
            {
                // Key names are comma separated; each names a resource "keyboardName.key.name"
                // describing one key.
                String keysString = i18n.getString( keyboardName + ".keys." + rowName );
                StringTokenizer tokenizer = new StringTokenizer( keysString, "," );
                String rowKey = keyboardName + ".key.";
                int column = 0;
                int keyIndex = 0;

                while( tokenizer.hasMoreTokens() )
                {
                    Key key = new Key( rowKey + tokenizer.nextToken().trim(),
                                       column, row );

                    keys.add( key );
                    // Each key starts where the previous one ended, so widths 1, 2 and 1 give
                    // columns 0, 1 and 3.
                    column += key.width;
                    keyIndex++;
                }
            }
            catch( Exception ex )
            {
                // A failure stops the rest of the row; keys already added stay.
                Debug.exception( this, "makeKeys",
                                 ex, true,
                                 "Cannot parse keys information for: " +
                                 keyboardName + ".keys." + rowName );
            }
        }
    }


    /**
     * One key parsed from a comma separated description, plus the button made for it.
     */
    class Key
    {
        int column;
        int width = 1;
        /**
         * Placeholder faces shown when the description omits them.
         */
        String unshiftedFace = "***";
        String shiftedFace = "***";
        KeyStroke keyStroke = null;
        char lowerChar = '\0';
        char upperChar = '\0';
        Icon lowerIcon = null;
        Icon upperIcon = null;

        /**
         * Constructs a new <CODE>Key</CODE> providing the information common to all
         * keys.
         *
         * @param name   resource name of the key description.
         * @param column Column of this key in the row.
         * @param row    row panel in which to place the key
         */
        public Key( String name, int column, JPanel row )
        {
            String token = null;
            boolean toggle = false;

            this.column = column;

            try
            {
                String keyInformation = i18n.getString( name );
                StringTokenizer tokenizer = new StringTokenizer( keyInformation, "," );
                int i = 0;

                while( tokenizer.hasMoreTokens() )
                {
                    // A bad field is reported and skipped, so later fields are still read and the
                    // field keeps its default.
                    try
                    {
                        token = tokenizer.nextToken().trim();

                        switch( i )
                        {
                            case 0:
                                // Only "t" in any case makes a toggle button; anything else gives
                                // a plain button.
                                toggle = token.equalsIgnoreCase( "t" );
                                break;

                            case 1:
                                width = Integer.parseInt( token );
                                break;

                            case 2:
                                // Faces are decoded because a literal comma would split the
                                // description; see decodeString.
                                unshiftedFace = decodeString( token );
                                break;

                            case 3:
                                shiftedFace = decodeString( token );
                                break;

                            case 4:
                                lowerChar = decodeChar( token );
                                break;

                            case 5:
                                upperChar = decodeChar( token );
                                break;

                            case 6:
                                // Parsed with KeyStroke's string format, which yields null for
                                // text it cannot parse.
                                keyStroke = KeyStroke.getKeyStroke( token );
                                break;

                            case 7:
                                lowerIcon = i18n.getIcon( token );
                                break;

                            case 8:
                                upperIcon = i18n.getIcon( token );
                                break;

                            default:
                                break;
                        }
                    }
                    catch( Exception ex1 )
                    {
                        Debug.exception( this, "constructor",
                                         ex1, true,
                                         "Cannot parse keys information for: " +
                                         name + " at token " + ( i + 1 ) +
                                         " of '" +
                                         keyInformation + "'\n" +
                                         " token seen as: '" +
                                         token );
                    }

                    i++;
                }
            }
            catch( Exception ex )
            {
                Debug.exception( this, "constructor",
                                 ex, true,
                                 "Cannot find key information for: " + name );
            }

            // The button is made even when the description could not be read, using the defaults.
            makeKey( this, row, toggle );
        }

        /**
         * Creates the button for a key, places it in the row grid and registers it with the
         * keyboard.
         */
        void makeKey( Key key, JPanel row, boolean toggle )
        {
            // Toggle keys stay down until clicked again; plain keys fire a full keystroke per
            // click.
            AbstractButton button = toggle
                                    ? (AbstractButton)new GhostToggleButton( keyBoardThis )
                                    : (AbstractButton)new GhostButton( keyBoardThis );

            button.setMargin( keyInsets );
            // A width-2 key with 16 by 16 cells asks for 32 by 16 pixels.
            button.setPreferredSize( new Dimension( width * cellWidth, cellHeight ) );

            // Initial labels match the unshifted state shown by reflectShiftValue.
            if( lowerIcon == null )
            {
                button.setIcon( (Icon)null );
                button.setText( unshiftedFace );
            }
            else
            {
                button.setText( "" );
                button.setIcon( lowerIcon );
            }

            // Placed at its starting column spanning width grid columns in the row's single grid
            // row.
            row.add( button, new GridBagConstraint( column, 0, width, 1, 1.0,
                                                    1.0, GridBagConstraints.CENTER,
                                                    GridBagConstraints.BOTH,
                                                    keyInsets, 0, 0 ) );
            button.addActionListener( actionListener );
            button.setOpaque( false );
            button.setFocusPainted( false );
            // Pointer and key listeners on each button let hovering over keys drive translucency
            // and real keys reach mergeModifiers.
            button.addMouseListener( keyBoardThis );
            button.addMouseMotionListener( keyBoardThis );
            button.addKeyListener( keyBoardThis );
            // The map entry is what lets actionPerformed and reflectShiftValue find this key from
            // its button.
            buttons.put( button, key );

            // Modifier buttons are grouped by the key code of their stroke so mergeModifiers can
            // mirror the physical modifier state.
            switch( key.keyStroke.getKeyCode() )
            {
                case KeyEvent.VK_SHIFT:
                    shiftKeys.add( button );
                    break;

                case KeyEvent.VK_CONTROL:
                    ctrlKeys.add( button );
                    break;

                case KeyEvent.VK_META:
                    metaKeys.add( button );
                    break;

                case KeyEvent.VK_ALT:
                    altKeys.add( button );
                    break;

                default:

                    if( button instanceof JToggleButton )
                    {
                        otherToggleKeys.add( button );
                    }

                    break;
            }
        }

        String decodeString( String token )
        {
            String result = token;

            if( token != null && !token.equals( "" ) )
            {
                StringBuffer output = new StringBuffer( token.length() );
                String newToken = token;

                // Each pass copies text before the next "@", handles the escape, then continues on
                // the remainder after it.
                for( int index = newToken.indexOf( '@' ); index >= 0; index = newToken.indexOf( '@' ) )
                {
                    if( index > 0 )
                    {
                        output.append( newToken.substring( 0, index ) );
                    }

                    if( newToken.length() > index + 1 )
                    {
                        if( newToken.charAt( index + 1 ) == '1' )
                        {
                            output.append( "@" );
                            index += 2;
                        }
                        else if( newToken.charAt( index + 1 ) == '2' )
                        {
                            output.append( "," );
                            index += 2;
                        }
                        else if( newToken.charAt( index + 1 ) == '3' )
                        {
                            output.append( "\\" );
                            index += 2;
                        }
                        else
                        {
                            output.append( "@" );
                            index++;
                        }
                    }
                    else
                    {
                        output.append( "@" );
                        index++;
                    }

                    if( newToken.length() > index )
                    {
                        newToken = newToken.substring( index );
                    }
                    else
                    {
                        newToken = "";
                    }
                }

                // Text after the last "@" is copied unchanged.
                output.append( newToken );
                result = output.toString();
            }
            return result;
        }

        /**
         * Empty gives CHAR_UNDEFINED; one character is taken literally, so "0" is the digit zero.
         * Longer tokens are hex codes, so "2c" gives a comma.
         */
        char decodeChar( String token )
        {
            char result = KeyEvent.CHAR_UNDEFINED;

            if( token != null && token.length() != 0 )
            {
                if( token.length() == 1 )
                {
                    result = token.charAt( 0 );
                }
                else
                {
                    try
                    {
                        result = (char)Integer.parseInt( token, 16 );

                        // A hex value of zero, such as "00", means the key has no character.
                        if( result == 0 )
                        {
                            result = KeyEvent.CHAR_UNDEFINED;
                        }
                    }
                    catch( Exception ex )
                    {
                        // Unparseable hex also leaves the key without a character.
                        Debug.exception( this, "decodeChar",
                                         ex, true,
                                         "Cannot decode character code: " + token );
                        result = KeyEvent.CHAR_UNDEFINED;
                    }
                }
            }

            return result;
        }
    }
}

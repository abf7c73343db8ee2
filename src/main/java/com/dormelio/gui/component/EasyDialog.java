package com.dormelio.gui.component;

import com.dormelio.extra.ExTRA;
import com.dormelio.gui.swing.CDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * This class provides an easy way to put together a dialog with a
 * standard set of "dismiss" buttons laid out across the bottom of the dialog.
 * <p>
 * Client use of this class usually requires instantiating the class,
 * assigning one or more buttons, adding a content component, and triggering the
 * display with {@link #show} or {@link #setVisible}.
 * <p>
 * Buttons are added with one of the <code>add<i>Button</i>Button</code>
 * functions where <i>Button</i> can be <b>Action, Cancel, or AlternateAction</b>.
 * The order in which the buttons appear is determined by the look-and-feel.
 * <p>
 * You can also create buttons through the <code>makeButton</code>
 * functions, which create a <code>JButton</code> with generic text
 * that performs the default close operation when clicked.
 * A default button (i.e. a {@link JButton} that will be
 * virtually clicked if the user hits <kbd>Enter</kbd>) can be chosen
 * when adding a button.
 * <p>
 * If the dialog can be canceled (via <code>Escape</code>, closing the
 * window, or the assigned <code>Cancel</code> button), the client
 * should check the return value of {@link #wasCanceled}.
 * Calling {@link #programmaticCancel()} hides the dialog and marks it
 * as canceled, as though a <code>Cancel</code> button had been clicked.
 */
public class
EasyDialog
      extends CDialog
{
    public static final int CANCEL = 0;
    public static final int OK = 1;
    public static final int YES = 2;
    public static final int NO = 3;
    public static final int DONE = 4;

    /**
     * This is the width in pixels below which a bottom button is widened.
     */
    private static final int MIN_BUTTON_WIDTH = 65;

    private I18n i18n = I18n.create( this );

    private JPanel topPanel;
    private JPanel contentPanel;
    private JPanel bottomPanel;
    private JPanel passivePanel;
    private JPanel dismissPanel;
    private BorderLayout dialogLayout;
    private int componentSpace;
    private Insets insets;
    private Component owner;
    private JButton actionButton;
    private JButton cancelButton;
    private ArrayList alternateActionButtons = new ArrayList();
    private ArrayList passiveComponents = new ArrayList();
    private boolean cancelOnTop = false;
    private JButton defaultButton;
    private Component initialFocusComponent;
    private boolean canceled = false;
    private ActionListener cancelButtonListener = new ActionListener() {
        public void actionPerformed( ActionEvent e )
        {
            canceled = true;
            // On a modal dialog this listener only records the cancel. Hiding is left to the
            // button's other listeners, such as the one makeButton attaches. On a non-modal dialog
            // it runs the default close operation itself.
            if ( !isModal() )
            {
                performDefaultCloseOperation();
            }
        }
    };
    private PropertyChangeListener buttonTextListener = new PropertyChangeListener() {
        public void propertyChange( PropertyChangeEvent e )
        {
            // A new label can need a different width than the one fixed earlier, so the button is
            // measured again on every text change.
            if ( e.getPropertyName().equals( "text" ) )
            {
                Object src = e.getSource();
                if ( src instanceof JButton )
                {
                    normalizeButtonWidth( (JButton) src );
                }
            }
        }
    };
    private boolean initialShowDone = false;
    private boolean initialFocusSet = false;
    private boolean placedManually = false;
    private boolean sizedManually = false;

    /**
     * Create a modal dialog with the specified title.
     *
     * @param owner component for parent frame, location, or {@code null}.
     * @param title title for dialog.
     */
    public EasyDialog( Component owner, String title )
    {
        this( owner, title, true );
    }

    /**
     * Create a dialog with the specified title.
     *
     * @param owner parent component or transient owner for dialog.
     * @param title title for dialog.
     * @param modal flag indicating whether this is a modal dialog.
     */
    public EasyDialog( Component owner, String title, boolean modal )
    {
        // The owner's frame must be found before the superclass runs, which is why getParentFrame
        // is static.
        super( getParentFrame( owner ), title, modal );
        this.owner = owner;

        setResizable( false );

        JPanel c = (JPanel) getContentPane();
        dialogLayout = new BorderLayout( 0, 0 );
        c.setLayout( dialogLayout );

        topPanel = new JPanel( new BorderLayout( 0, 0 ) );
        c.add( topPanel, BorderLayout.NORTH );
        // The top panel stays hidden until setCloseOnTop puts a button in it.
        topPanel.setVisible( false );

        contentPanel = new JPanel( new BorderLayout( 0, 0 ) );
        c.add( contentPanel, BorderLayout.CENTER );

        bottomPanel = new JPanel( new BorderLayout( 0, 0 ) );
        c.add( bottomPanel, BorderLayout.SOUTH );

        passivePanel = new JPanel( new GridBagLayout() );
        bottomPanel.add( passivePanel, BorderLayout.WEST );

        dismissPanel = new JPanel( new GridBagLayout() );
        bottomPanel.add( dismissPanel, BorderLayout.EAST );

        // Initialize look-and-feel dependent properties.
        int laf = Platform.getLAF();

        // The insets are only stored here and applied in assignInsets. setPanelGap needs
        // dialogLayout, which is created above.
        setInsets( getStandardInsets( laf ) );
        setPanelGap( getStandardPanelGap( laf ) );
        setComponentSpace( getStandardComponentSpace( laf ) );

        // performDefaultCloseOperation reads this, so buttons made by makeButton hide and dispose
        // the dialog unless it is changed.
        setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );

        addWindowListener( new WindowAdapter() {
            public void windowActivated( WindowEvent e )
            {
                // initialFocusSet is cleared on every show(), so focus is requested on the first
                // activation after each show, not on every activation.
                if ( !initialFocusSet && (initialFocusComponent != null) )
                {
                    initialFocusSet = true;
                    initialFocusComponent.requestFocus();
                }
            }

            public void windowClosing( WindowEvent e )
            {
                // Closing from the window frame counts as a cancel.
                canceled = true;
            }
        } );

        AbstractAction escAction = new AbstractAction( "cancel-dialog" )
        {
            public void actionPerformed( ActionEvent e )
            {
                // canceled is set before the click, so it is recorded even when the action
                // listener is not the one that ends the dialog.
                canceled = true;
                if ( cancelButton != null )
                {
                    cancelButton.doClick();
                }
                else
                {
                    performDefaultCloseOperation();
                }
            }
        };
        setEscapeAction( escAction );
    }

    /**
     * Set the action for the {@code Escape} key. By default this
     * clicks the assigned {@code Cancel} button, or performs the
     * default close operation when there is none.
     * You can override this action by passing your action to this method.
     * Once this method is used you are responsible for completely handling
     * the escape action.
     *
     * @param escAction the {@link Action} to assign to the {@code Escape} key.
     */
    public void setEscapeAction( Action escAction )
    {
        KeyStroke escKey = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
        String name = (String) escAction.getValue( Action.NAME );
        // The map fires while focus is anywhere inside the dialog. The action's NAME is the key
        // into both maps, so a later call replaces the earlier Escape binding.
        final InputMap imap = getRootPane().getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
        final ActionMap amap = getRootPane().getActionMap();
        imap.put( escKey, name );
        amap.put( name, escAction );
    }

    /**
     * Specify the insets to use for the dialog. When {@code null},
     * no insets are provided by this class.
     * The bottom insets are processed in the context of the bottom
     * panel so if you are using it <b>do not assign</b> an additional
     * inset to the content panel for the bottom of the dialog.
     * If you are not using the bottom panel the bottom inset is
     * applied to the content panel.
     *
     * @param insets to assign to the dialog panel.
     */
    public void setInsets( Insets insets )
    {
        this.insets = insets;
    }

    /**
     * Use the current {@link #insets} to give each edge
     * an appropriate space between the content, top and
     * bottom panels.
     */
    private void assignInsets()
    {
        int top = 0;
        int left = 0;
        int bottom = 0;
        int right = 0;

        if ( insets != null )
        {
            // The close button in the top panel sits against the top edge, so no top inset is
            // applied while it is in use.
            top = (cancelOnTop) ? 0 : insets.top;
            left = insets.left;
            bottom = insets.bottom;
            right = insets.right;
        }

        // When the bottom panel shows, the bottom inset belongs to it and the content gets none.
        // For example, insets of 12 on every side give the content a border of 12, 12, 0, 12 and
        // the bottom panel 0, 12, 12, 12.
        if ( bottomPanel.isVisible() )
        {
            contentPanel.setBorder( BorderFactory.createEmptyBorder( top, left, 0, right ) );
            if ( insets != null )
            {
                bottomPanel.setBorder( BorderFactory.createEmptyBorder( 0, left, bottom, right ) );
            }
            else
            {
                // Without insets, use the panel gap around the bottom panel.
                int gap = dialogLayout.getVgap();
                bottomPanel.setBorder( BorderFactory.createEmptyBorder( 0, gap, gap, gap ) );
            }
        }
        else
        {
            contentPanel.setBorder( BorderFactory.createEmptyBorder( top, left, bottom, right ) );
        }
    }

    /**
     * Returns the standard insets for the current look-and-feel.
     * The insets represent the gap between the edge of the dialog
     * and the visible elements.
     *
     * @return a new {@link Insets} to use for the dialog.
     */
    public static Insets getStandardInsets()
    {
        return getStandardInsets( Platform.getLAF() );
    }

    /**
     * Returns the standard insets for the given look-and-feel.
     *
     * @param laf    the look-and-feel to get the dimensions for.
     */
    protected static Insets getStandardInsets( int laf )
    {
        // The values are in pixels, in the order top, left, bottom, right. Any look-and-feel not
        // listed gets 12 on every side.
        switch( laf )
        {
            case 502:
                return new Insets( 14, 20, 20, 20 );

            case 503:
                return new Insets( 14, 14, 14, 14 );

            default:
                return new Insets( 12, 12, 12, 12 );
        }
    }

    /**
     * Set the vertical gap to use between the top, content,
     * and bottom panels.
     *
     * @param space to use between panels.
     */
    public void setPanelGap( int space )
    {
        // BorderLayout skips hidden panels, so the gap appears only between visible ones.
        dialogLayout.setVgap( space );
    }

    /**
     * Returns the standard distance between panels for the current
     * look-and-feel.
     *
     * @return the number of pixels to separate panels within
     *        the dialog.
     */
    public static int getStandardPanelGap()
    {
        return getStandardPanelGap( Platform.getLAF() );
    }

    /**
     * Returns the standard distance between panels for the given
     * look-and-feel.
     *
     * @param laf the look-and-feel to get the dimensions for.
     */
    protected static int getStandardPanelGap( int laf )
    {
        // Any look-and-feel not listed gets 17 pixels.
        switch( laf )
        {
            case 502:
                return 10;

            case 503:
                return 14;

            default:
                return 17;
        }
    }

    /**
     * Set the spacing in pixels to use between adjacent bottom
     * panel components.
     *
     * @param space to use between adjacent components in the
     *        bottom panels. These are {@link #passivePanel}
     *        and {@link #dismissPanel}.
     */
    public void setComponentSpace( int space )
    {
        componentSpace = space;
    }

    /**
     * Returns the standard space between components in the
     * bottom panel for the current look-and-feel.
     *
     * @return the standard number of pixels to separate
     *        components in the bottom panel.
     */
    public static int getStandardComponentSpace()
    {
        return getStandardComponentSpace( Platform.getLAF() );
    }

    /**
     * Returns the standard space between components in the
     * bottom panel for the given look-and-feel.
     *
     * @param laf the look-and-feel to get the dimensions for.
     */
    protected static int getStandardComponentSpace( int laf )
    {
        // Every look-and-feel currently gets the same 6 pixels.
        return 6;
    }

    /**
     * Capture initial location/size information before calling
     * the super version of this method. This allows us to provide
     * default values when there is no manual placement/sizing.
     *
     * @param x  location
     * @param y  locations.
     * @param width for dialog.
     * @param height for dialog.
     */
    public void setBounds( int x, int y, int width, int height )
    {
        // Before the first show, any setLocation, setSize or setBounds that changes the current
        // bounds marks the dialog as placed or sized by hand. show() then skips
        // setLocationRelativeTo or pack. A call that repeats the current values does not count.
        if ( !initialShowDone )
        {
            Point pt = getLocation();
            if ( (x != pt.x) || (y != pt.y) )
            {
                placedManually = true;
            }

            Dimension s = getSize();
            if ( (width != s.width) || (height != s.height) )
            {
                sizedManually = true;
            }
        }

        super.setBounds( x, y, width, height );
    }

    /**
     * Set a standard dismissible "close" button at
     * the top right of the dialog. This will use the supplied
     * {@link JButton} as the cancel button and align it
     * at the upper right of the dialog.
     *
     * @param button {@link JButton} to use as
     * the "X" Close operation.
     */
    public void setCloseOnTop( JButton button )
    {
        button.setBorder( BorderFactory.createEmptyBorder( 2, 2, 2, 2 ) );
        topPanel.add( button, BorderLayout.EAST );
        topPanel.setVisible( true );
        // This is set before addCancelButton so the button stays out of the bottom panel and out
        // of the minimum-width pass.
        cancelOnTop = true; // keeps the cancel button out of the bottom panel
        addCancelButton( button );
    }

    /**
     * Set the content panel to be used for this dialog.
     *
     * @param component  to be used as the main content.
     */
    public void setContent( Component component )
    {
        contentPanel.add( component, BorderLayout.CENTER );
    }

    /**
     * Add a component to the passive section of the bottom panel. These
     * components are left justified and will remain unaffected by look-and-feel.
     * This is a vertically centered component. You typically want to use
     * this to display some sort of status information.
     *
     * @param component passive component to add to the lower left of the bottom panel.
     */
    public void addPassiveComponent( Component component )
    {
        // The component is only recorded here and is placed in the panel during layout.
        passiveComponents.add( component );
    }

    /**
     * Assign a button that causes this dialog to be dismissed.
     * You can have only one of these, which can easily be created
     * by using one of the <code>makeButton</code> methods
     * and passing <code>CANCEL</code> as the type.
     *
     * @param button "Cancel" to use on the dialog.
     */
    public void addCancelButton( JButton button )
    {
        addCancelButton( button, false );
    }

    /**
     * Assign a button that causes this dialog to be dismissed.
     * This method additionally allows you to identically assign
     * the cancel button to be the "default" button. The following
     * semantics apply:
     * <ul>
     * <li>assigned as {@code default} and {@code cancel} - the button
     * will be virtually clicked when a user presses {@code Enter} if
     * no other button as been assigned as the {@code default}
     * <li>assigned as {@code default} only - virtual click when
     * a user presses {@code Enter}
     * <li>assigned as {@code cancel} only - virtual click with user
     * user presses the {@code Escape} key
     * </ul>
     *
     * @param button "Cancel" button to use on the dialog.
     * @param isDefault flag indicating whether or not the
     * {@code Cancel} button should <i>also</i> be the {@code Default}.
     */
    public void addCancelButton( JButton button, boolean isDefault )
    {
        // Replacing the cancel button detaches both listeners from the old one. Passing null
        // leaves no cancel button.
        if ( cancelButton != null )
        {
            cancelButton.removeActionListener( cancelButtonListener );
            cancelButton.removePropertyChangeListener( buttonTextListener );
        }
        cancelButton = button;
        if ( cancelButton != null )
        {
            cancelButton.addActionListener( cancelButtonListener );
            cancelButton.addPropertyChangeListener( buttonTextListener );
        }
        // A false flag keeps any earlier default. The last button added with true is the one Enter
        // clicks.
        if ( isDefault )
        {
            defaultButton = button;
        }
    }

    /**
     * Assign the primary action button to the {@link EasyDialog}.
     * This is normally the "Ok" button on the dialog.
     * You are responsible to taking action by calling some function
     * you supply and assign to this button.
     *
     * @param button to establish as primary (perhaps {@code OK}) for the {@link EasyDialog}.
     */
    public void addActionButton( JButton button )
    {
        addActionButton( button, false );
    }

    /**
     * Assign the primary action button to the {@link EasyDialog}
     * as described in {@link #addActionButton(JButton)} above.
     * This method allows you to identically assign the action button
     * to be the "default" button, which is virtually clicked when
     * a user presses {@code Enter}.
     *
     * @param button to establish as primary (perhaps {@code OK}) for the {@link EasyDialog}.
     * @param isDefault flag indicating whether or not the
     * action button should <i>also</i> be the {@code Default}.
     */
    public void addActionButton( JButton button, boolean isDefault )
    {
        // Only the text listener is moved. The action button gets no cancel handling.
        if ( actionButton != null )
        {
            actionButton.removePropertyChangeListener( buttonTextListener );
        }
        actionButton = button;
        if ( actionButton != null )
        {
            actionButton.addPropertyChangeListener( buttonTextListener );
        }
        if ( isDefault )
        {
            defaultButton = button;
        }
    }

    /**
     * Assign a button that causes a secondary action
     * to be taken on the {@link EasyDialog}. Normally this would be a
     * button labelled "Yes" or "No". You are responsible to taking
     * action by calling some function you supply and assign to this button.
     *
     * @param button to add to the {@link EasyDialog} as a secondary
     * action.
     */
    public void addAlternateActionButton( JButton button )
    {
        addAlternateActionButton( button, false );
    }

    /**
     * Assign a button that causes a secondary action
     * to be taken on the dialog as described
     * in {@link #addAlternateActionButton(JButton)} above.
     * This method allows you to identically assign the alternate action button
     * to be the "default" button, which is virtually clicked when
     * a user presses {@code Enter}.
     *
     * @param button to add to the dialog as a secondary action.
     * @param isDefault flag indicating whether or not the
     * alternate action button should <i>also</i> be the {@code Default}.
     */
    public void addAlternateActionButton( JButton button, boolean isDefault )
    {
        // The button must not be null. Adding the same button twice lists it twice.
        alternateActionButtons.add( button );
        button.addPropertyChangeListener( buttonTextListener );
        if ( isDefault )
        {
            defaultButton = button;
        }
    }

    /**
     * Lays out the bottom panel and assigns the edge insets
     * before returning the superclass minimum size.
     */
    public Dimension getMinimumSize()
    {
        // pack() asks for these sizes, so the bottom panel is built and the insets applied before
        // the sizes are measured.
        layoutBottomPanel();
        assignInsets(); // update any edge insets since panel layout dependent.
        return super.getMinimumSize();
    }

    /**
     * Lays out the bottom panel and assigns the edge insets
     * before returning the superclass preferred size.
     */
    public Dimension getPreferredSize()
    {
        layoutBottomPanel();
        assignInsets(); // update any edge insets since panel layout dependent.
        return super.getPreferredSize();
    }

    /**
     * Lays out the bottom panel and assigns the edge insets
     * before returning the superclass maximum size.
     */
    public Dimension getMaximumSize()
    {
        layoutBottomPanel();
        assignInsets(); // update any edge insets since panel layout dependent.
        return super.getMaximumSize();
    }

    /**
     * Set the component that will have <i>initial</i> focus upon
     * presenting the dialog after show. This component's
     * {@code requestFocus} will be called after the window
     * has actually become {@code activated}. Normally this
     * <i>initial</i> focus is assigned to an obvious place for input.
     *
     * @param component to receive initial focus.
     */
    public void setInitialFocus( Component component )
    {
        initialFocusComponent = component;
    }

    /**
     * Show the dialog. On the first call the bottom panel buttons
     * are laid out, and the dialog is packed and placed relative
     * to its owner unless it was sized or placed manually.
     * <p>
     * After the dialog is made visible the initial focus component
     * requests focus once the window is activated.
     */
    public void show()
    {
        if ( !initialShowDone )
        {
            // The flag is set before pack() and setLocationRelativeTo() so that the setBounds
            // calls they make are not mistaken for manual placement or sizing.
            initialShowDone = true;
            layoutBottomPanel();
            assignInsets();
            if ( !sizedManually )
            {
                pack();
            }
            if ( !placedManually )
            {
                setLocationRelativeTo( owner );
            }
        }

        // Cleared so the initial focus component is asked for focus again after this show, and
        // so a cancel of an earlier showing is not reported for this one.
        initialFocusSet = false;
        canceled = false;
        super.show();
    }

    /**
     * Removes this dialog's listeners from the buttons before
     * disposing of the dialog.
     */
    public void dispose()
    {
        // Only the text listeners are removed. The cancel button keeps cancelButtonListener.
        if ( actionButton != null )
        {
            actionButton.removePropertyChangeListener( buttonTextListener );
        }
        if ( cancelButton != null )
        {
            cancelButton.removePropertyChangeListener( buttonTextListener );
        }
        int n = alternateActionButtons.size();
        for ( int i = 0; i < n; i++ )
        {
            JButton b = (JButton) alternateActionButtons.get( i );
            b.removePropertyChangeListener( buttonTextListener );
        }
        super.dispose();
    }

    /**
     * Marks the dialog as canceled and hides it, as though the
     * user had canceled it.
     */
    public void programmaticCancel()
    {
        // canceled is set before hiding, because hiding a modal dialog lets the code waiting on
        // show() resume and read wasCanceled().
        canceled = true;
        setVisible( false );
    }

    /**
     * This method allows you to determine whether the user
     * canceled the {@link EasyDialog}.
     * Call this method preferably in a place where a decision
     * results from user action.
     *
     * @return state of canceled.
     */
    public boolean wasCanceled()
    {
        // show() sets canceled back to false, so this tells of the latest showing.
        return canceled;
    }

    /**
     * Layout the lower panel elements. First the buttons are
     * given a minimum width, then each panel (start and end)
     * is re-organized depending upon the <em>look-and-feel</em>
     */
    private void layoutBottomPanel()
    {
        // Ensure minimum width for the buttons.
        int n = alternateActionButtons.size();
        for ( int i = 0; i < n; i++ )
        {
            JButton b = (JButton) alternateActionButtons.get( i );
            normalizeButtonWidth( b );
        }
        if ( (cancelButton != null) && !cancelOnTop )
        {
            normalizeButtonWidth( cancelButton );
        }
        if ( actionButton != null )
        {
            normalizeButtonWidth( actionButton );
        }

        // This may run many times. Adding a component that is already a child removes it first, so
        // each pass rebuilds the same order without duplicates.
        GridBagConstraints gbc = new GridBagConstraints();
        // Each passive component carries the spacing on its right, and each dismiss button below
        // carries it on its left.
        gbc.insets.right = componentSpace;

        n = passiveComponents.size();
        for ( int i = 0; i < n; i++ )
        {
            Component comp = (Component) passiveComponents.get( i );
            passivePanel.add( comp, gbc );
        }
        // An empty panel is hidden so that BorderLayout gives it no space.
        if ( passivePanel.getComponentCount() == 0 )
        {
            passivePanel.setVisible( false );
        }

        gbc = new GridBagConstraints();
        gbc.insets.left = componentSpace;

        // Ensure proper order of buttons depending on look-and-feel.
        if ( Platform.getLAF() == Platform.LAF_AQUA )
        {
            n = alternateActionButtons.size();
            for ( int i = 0; i < n; i++ )
            {
                JButton b = (JButton) alternateActionButtons.get( i );
                dismissPanel.add( b, gbc );
            }

            if ( (cancelButton != null) && !cancelOnTop )
            {
                dismissPanel.add( cancelButton, gbc );
            }

            if ( actionButton != null )
            {
                dismissPanel.add( actionButton, gbc );
            }
        }
        else
        {
            if ( actionButton != null )
            {
                dismissPanel.add( actionButton, gbc );
            }

            n = alternateActionButtons.size();
            for ( int i = 0; i < n; i++ )
            {
                JButton b = (JButton) alternateActionButtons.get( i );
                dismissPanel.add( b, gbc );
            }

            if ( (cancelButton != null) && !cancelOnTop )
            {
                dismissPanel.add( cancelButton, gbc );
            }
        }
        if ( dismissPanel.getComponentCount() == 0 )
        {
            dismissPanel.setVisible( false );
        }

        // If no bottom components assigned, hide panel
        if ( !passivePanel.isVisible() && !dismissPanel.isVisible() )
        {
            bottomPanel.setVisible( false );
        }

        // Tell the root pane that we have a default button if one
        // was assigned
        if ( defaultButton != null )
        {
            // Enter clicks this button anywhere in the dialog. Without a default, Enter is left to
            // the focused component.
            getRootPane().setDefaultButton( defaultButton );
        }
    }

    /**
     * Returns the frame containing the specified component, or
     * the shared owner frame when there is none.
     *
     * @return the parent frame for the specified component.
     */
    private static Frame getParentFrame( Component component )
    {
        // With a null owner, or one that has no frame, this is the shared owner frame that Swing
        // keeps for parentless dialogs.
        return JOptionPane.getFrameForComponent(component);
    }

    /**
     * Reset the preferred size of the button and enforce a minimum
     * pixel width of {@link #MIN_BUTTON_WIDTH}.
     *
     * @param button  The button to fix size and possibly
     * give a minimum width
     */
    private static void normalizeButtonWidth( JButton button )
    {
        // Clearing the preferred size first makes the width come from the current text rather than
        // from an earlier forced minimum. For example, a label measuring 48 pixels becomes 65
        // wide, and one measuring 90 stays at 90.
        button.setPreferredSize( null );
        Dimension s = button.getPreferredSize();
        if ( s.width < MIN_BUTTON_WIDTH )
        {
            button.setPreferredSize( new Dimension( MIN_BUTTON_WIDTH, s.height ) );
        }
    }

    /**
     * Returns a {@link JButton} that was assigned a specific function
     * and action. See the function {@link #makeButton(String)} for details
     * on the returned button.
     *
     * @param type  the specific {@link JButton} type to make.
     *
     * @return the {@link JButton} that was created or {@code null} if
     * nothing was made.
     */
    public JButton makeButton( int type )
    {
        String text = null;

        switch ( type )
        {
            case CANCEL:
                text = i18n.getString( StringsProperties.EASYDIALOG_CANCELBTN );
                break;

            case OK:
                text = i18n.getString( StringsProperties.EASYDIALOG_OKBTN );
                break;

            case YES:
                text = i18n.getString( StringsProperties.EASYDIALOG_YESBTN );
                break;

            case NO:
                text = i18n.getString( StringsProperties.EASYDIALOG_NOBTN );
                break;

            case DONE:
                text = i18n.getString( StringsProperties.EASYDIALOG_DONEBTN );
                break;

            // An unknown type makes no button and returns null.
            default:
                return null;
        }

        return makeButton( text );
    }

    /**
     * Returns a {@link JButton} that was assigned with the caption
     * passed to this method. This is useful when you want to assign
     * a button that will dismiss this {@link EasyDialog} without knowing
     * ahead of time what it will say. The button performs the
     * default close operation when clicked.
     * <p>
     * This button should be added to the {@link EasyDialog} with
     * one of the various {@code add<xxx>Button()} methods based
     * on your need.
     *
     * @param text  the text to set on the {@link JButton}.
     *
     * @return the {@link JButton} that was created.
     */
    public JButton makeButton( String text )
    {
        JButton b = new JButton( text );
        b.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e )
            {
                // Each button from this method closes the dialog on its own, apart from any cancel
                // handling added by addCancelButton.
                performDefaultCloseOperation();
            }
        } );

        return b;
    }

    /**
     * Perform the operation specified by the current default close operation.
     */
    protected void performDefaultCloseOperation()
    {
        switch( getDefaultCloseOperation() )
        {
            case WindowConstants.HIDE_ON_CLOSE:
                setVisible( false );
                break;

            // dispose() here also detaches this dialog's text listeners from the buttons.
            case WindowConstants.DISPOSE_ON_CLOSE:
                setVisible( false );
                dispose();
                break;

            case WindowConstants.EXIT_ON_CLOSE:
                ExTRA.exit( 0 );
                break;

            // DO_NOTHING_ON_CLOSE and any other value leave the dialog as it is.
            default:
                break;
        }
    }
}

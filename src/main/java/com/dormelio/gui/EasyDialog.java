/*
 * Builds a dialog whose content pane holds a caller-supplied component in the centre and a bottom
 * strip with passive components on the left and dismiss buttons on the right. The add methods only
 * record buttons and components; layoutBottomPanel places them, sizes buttons to at least 65
 * pixels wide and hides empty panels, and it runs on first show and whenever a minimum, preferred
 * or maximum size is asked for. Insets, the gap between content and bottom strip, and button
 * spacing come from per-look-and-feel defaults chosen in the constructor. Escape, window closing
 * and the cancel button set the canceled flag read by wasCanceled, which show resets. Before the
 * first show, setBounds records whether the caller moved or resized the dialog so that show skips
 * packing or centring in that case.
 */
package com.dormelio.gui;

import com.dormelio.compatibility.CDialog;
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

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * <p>A dialog that provides an easier API for constructing a dialog of the
 * standard dialog appearance for the current platform.  This is similar in
 * intent to Swing's JOptionPane, but more flexible.</p>
 *
 */
public class EasyDialog
        extends CDialog
{
    /**
     * The standard button id for a Cancel button
     */
    public static final int CANCEL = 0;
    
    /**
     * The standard button id for an OK button
     */
    public static final int OK = 1;
    
    /**
     * The standard button id for a Yes button
     */
    public static final int YES = 2;
    
    /**
     * The standard button id for a No button
     */
    public static final int NO = 3;

    /**
     * The standard button id for a Done button
     */
    public static final int DONE = 4;

    private static final int MIN_BUTTON_WIDTH = 65;
    
    public EasyDialog(Component owner, String title)
    {
        this(owner, title, true);
    }
    
    public EasyDialog(Component owner, String title, boolean modal)
    {
        // The owner must be resolved to a Frame before the superclass constructor runs; a null
        // owner gives JOptionPane's shared root frame.
        super(getParentFrame(owner), title, modal);

        this.owner = owner;

        setResizable(false);
        
        JPanel content = (JPanel)getContentPane();
        dialogLayout = new BorderLayout(0, 0);
        content.setLayout(dialogLayout);

        contentPanel = new JPanel(new BorderLayout(0, 0));
        content.add(contentPanel, BorderLayout.CENTER);
        
        bottomPanel = new JPanel(new BorderLayout(0, 0));
        content.add(bottomPanel, BorderLayout.SOUTH);

        passivePanel = new JPanel(new GridBagLayout());
        bottomPanel.add(passivePanel, BorderLayout.WEST);

        dismissPanel = new JPanel(new GridBagLayout());
        bottomPanel.add(dismissPanel, BorderLayout.EAST);
        
        int laf = Platform.getLAF();
        
        setInsets(getStandardInsets(laf));
        setPanelGap(getStandardPanelGap(laf));
        setComponentSpace(getStandardComponentSpace(laf));

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            public void windowActivated(WindowEvent e)
            {
                // initialFocusSet is reset by show, so the focus request is made once per showing,
                // on the first activation.
                if (!initialFocusSet)
                {
                    initialFocusSet = true;
                    if (initialFocusComponent != null)
                        initialFocusComponent.requestFocus();
                }
            }

            public void windowClosing(WindowEvent e)
            {
                canceled = true;
            }
        });

        ActionListener escListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // canceled is set before the click; a registered cancel button then closes the
                // dialog through its own actions, and without one the default close operation runs
                // directly.
                canceled = true;
                if (cancelButton != null)
                    cancelButton.doClick();
                else
                    performDefaultCloseOperation();
            }
        };
        setEscapeAction(escListener);
    }

    public void setEscapeAction(ActionListener escAction)
    {
        KeyStroke escKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

        // Registered on the layered pane with the ancestor-of-focused condition, so Escape works
        // whichever child of the dialog has focus.
        getRootPane().getLayeredPane().registerKeyboardAction(escAction, escKey,
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    public void setInsets(Insets insets)
    {
        this.insets = insets;
    }
    
    private void assignInsets()
    {
        int top = 0, left = 0, bottom = 0, right = 0;
        
        if (insets != null)
        {
            top = insets.top; left = insets.left;
            bottom = insets.bottom; right = insets.right;
        }

        // With a visible bottom strip, the top inset goes on the content and the bottom inset on
        // the strip, and the space between them is the layout's vertical gap; with the default
        // insets of 12 each, content gets a 12,12,0,12 border and the strip 0,12,12,12.
        if (bottomPanel.isVisible())
        {
            contentPanel.setBorder(BorderFactory
                    .createEmptyBorder(top, left, 0, right));
            bottomPanel.setBorder(BorderFactory
                    .createEmptyBorder(0, left, bottom, right));
        }
        else
            contentPanel.setBorder(BorderFactory
                    .createEmptyBorder(top, left, bottom, right));
    }
    
    public static Insets getStandardInsets()
    {
        return getStandardInsets(Platform.getLAF());
    }
    
    protected static Insets getStandardInsets(int laf)
    {
        // Look-and-feel code 502 gets 14 top and 20 on the other sides, code 503 gets 14 all
        // round, and any other code 12 all round.
        switch (laf)
        {
            case 502 :
                return new Insets(14, 20, 20, 20);
            case 503 :
                return new Insets(14, 14, 14, 14);
            default :
                return new Insets(12, 12, 12, 12);
        }
    }
    
    public void setPanelGap(int space)
    {
        dialogLayout.setVgap(space);
    }
    
    public static int getStandardPanelGap()
    {
        return getStandardPanelGap(Platform.getLAF());
    }
    
    protected static int getStandardPanelGap(int laf)
    {
        switch (laf)
        {
            case 502 :
                return 10;
            case 503 :
                return 14;
            default :
                return 17;
        }
    }
    
    public void setComponentSpace(int space)
    {
        componentSpace = space;
    }
    
    public static int getStandardComponentSpace()
    {
        return getStandardComponentSpace(Platform.getLAF());
    }
    
    protected static int getStandardComponentSpace(int laf)
    {
        // The laf argument is ignored, so every look-and-feel gets 6 pixels.
        return 6;
    }
    
    public void setBounds(int x, int y, int width, int height)
    {
        // Only calls made before the first show are tracked; show sets initialShowDone before pack
        // and setLocationRelativeTo, so their own bounds changes are not counted as manual.
        if (!initialShowDone)
        {
            Point pt = getLocation();
            
            if (x != pt.x  ||  y != pt.y)
                placedManually = true;

            Dimension size = getSize();

            if (width != size.width  ||  height != size.height)
                sizedManually = true;
        }
        super.setBounds(x, y, width, height);
    }
    
    public void setContent(Component component)
    {
        contentPanel.add(component, BorderLayout.CENTER);
    }
    
    public void addPassiveComponent(Component component)
    {
        passiveComponents.add(component);
    }
    
    public void addCancelButton(JButton button)
    {
        addCancelButton(button, false);
    }
    
    public void addCancelButton(JButton button, boolean isDefault)
    {
        // Listeners are detached from a replaced cancel button so it no longer marks this dialog
        // canceled or resizes on text changes; passing null just removes the current one.
        if (cancelButton != null)
        {
            cancelButton.removeActionListener(cancelButtonListener);
            cancelButton.removePropertyChangeListener(buttonTextListener);
        }

        cancelButton = button;

        if (cancelButton != null)
        {
            cancelButton.addActionListener(cancelButtonListener);
            cancelButton.addPropertyChangeListener(buttonTextListener);
        }
        
        // isDefault only replaces the default button; passing false leaves any earlier default in
        // place.
        if (isDefault)
            defaultButton = button;
    }
    
    public void addActionButton(JButton button)
    {
        addActionButton(button, false);
    }
    
    public void addActionButton(JButton button, boolean isDefault)
    {
        if (actionButton != null)
            actionButton.removePropertyChangeListener(buttonTextListener);

        actionButton = button;

        if (actionButton != null)
            actionButton.addPropertyChangeListener(buttonTextListener);

        if (isDefault)
            defaultButton = button;
    }
    
    public void addAlternateActionButton(JButton button)
    {
        addAlternateActionButton(button, false);
    }
    
    public void addAlternateActionButton(JButton button, boolean isDefault)
    {
        // button must not be null; adding the same button twice lists it twice and attaches the
        // text listener twice.
        alternateActionButtons.add(button);
        button.addPropertyChangeListener(buttonTextListener);
        
        if (isDefault)
            defaultButton = button;
    }

    public Dimension getMinimumSize()
    {
        // Laying out before asking the superclass makes size queries, including those from pack,
        // account for the buttons and borders.
        layoutBottomPanel();
        assignInsets();
        return super.getMinimumSize();
    }

    public Dimension getPreferredSize()
    {
        layoutBottomPanel();
        assignInsets();
        return super.getPreferredSize();
    }

    public Dimension getMaximumSize()
    {
        layoutBottomPanel();
        assignInsets();
        return super.getMaximumSize();
    }

    public void setInitialFocus(Component component)
    {
        initialFocusComponent = component;
    }

    public void show()
    {
        if (!initialShowDone)
        {
            // Marked done before packing and placing, so these steps run on the first show only
            // and later shows keep the current size and position.
            initialShowDone = true;
            layoutBottomPanel();
            assignInsets();

            if (!sizedManually)
                pack();

            if (!placedManually)
                setLocationRelativeTo(owner);
        }

        initialFocusSet = false;
        // Reset on every show, so wasCanceled reflects only the most recent showing.
        canceled = false;
        super.show();
    }
    
    public void dispose()
    {
        // The text listener is an inner instance of this dialog, so removing it stops the buttons
        // from keeping the dialog reachable after disposal.
        if (actionButton != null)
            actionButton.removePropertyChangeListener(buttonTextListener);

        if (cancelButton != null)
            cancelButton.removePropertyChangeListener(buttonTextListener);
        
        int count = alternateActionButtons.size();

        for (int i = 0; i < count; i++)
        {
            JButton button = (JButton)alternateActionButtons.get(i);

            button.removePropertyChangeListener(buttonTextListener);
        }

        super.dispose();
    }

    public boolean wasCanceled()
    {
        return canceled;
    }

    private void layoutBottomPanel()
    {
        int count = alternateActionButtons.size();

        for (int i = 0; i < count; i++)
        {
            JButton button = (JButton)alternateActionButtons.get(i);
            
            normalizeButtonWidth(button);
        }

        if (cancelButton != null)
            normalizeButtonWidth(cancelButton);
        
        if (actionButton != null)
            normalizeButtonWidth(actionButton);
            
        GridBagConstraints gbc = new GridBagConstraints();
        
        // GridBagLayout copies the constraints on each add, so one object can serve every passive
        // component; the right inset spaces them apart.
        gbc.insets.right = componentSpace;
        
        count = passiveComponents.size();

        for (int i = 0; i < count; i++)
        {
            Component comp = (Component)passiveComponents.get(i);
            
            // Adding a component already in the panel moves it rather than duplicating it, so
            // repeated layout passes do not pile up copies.
            passivePanel.add(comp, gbc);
        }

        if (passivePanel.getComponentCount() == 0)
            passivePanel.setVisible(false);

        gbc = new GridBagConstraints();
        gbc.insets.left = componentSpace;

        // Under Aqua the action button sits rightmost after the alternates and Cancel; otherwise
        // it comes first and Cancel last.
        if (Platform.getLAF() == Platform.LAF_AQUA)
        {
            count = alternateActionButtons.size();

            for (int i = 0; i < count; i++)
            {
                JButton button = (JButton)alternateActionButtons.get(i);

                dismissPanel.add(button, gbc);
            }

            if (cancelButton != null)
                dismissPanel.add(cancelButton, gbc);

            if (actionButton != null)
                dismissPanel.add(actionButton, gbc);
        }
        else
        {
            if (actionButton != null)
                dismissPanel.add(actionButton, gbc);

            count = alternateActionButtons.size();

            for (int i = 0; i < count; i++)
            {
                JButton button = (JButton)alternateActionButtons.get(i);

                dismissPanel.add(button, gbc);
            }

            if (cancelButton != null)
                dismissPanel.add(cancelButton, gbc);
        }
        
        if (dismissPanel.getComponentCount() == 0)
            dismissPanel.setVisible(false);

        // The strip is hidden only when both halves are empty, which in turn makes assignInsets
        // give the whole inset to the content.
        if (!passivePanel.isVisible() && !dismissPanel.isVisible())
            bottomPanel.setVisible(false);

        if (defaultButton != null)
            getRootPane().setDefaultButton(defaultButton);
    }

    private static Frame getParentFrame(Component component)
    {
        return JOptionPane.getFrameForComponent(component);
    }
    
    private static void normalizeButtonWidth(JButton button)
    {
        // Clearing the preferred size first lets the UI compute it again from the current text; a
        // button measured at 48 wide becomes 65, while one at 80 keeps its computed size.
        button.setPreferredSize(null);

        Dimension size = button.getPreferredSize();

        if (size.width < MIN_BUTTON_WIDTH)
            button.setPreferredSize(new Dimension(MIN_BUTTON_WIDTH, size.height));
    }
    
    //---------------------------------------------------------------------
    // The makeButton methods create buttons whose action performs the
    // dialog's default close operation (HIDE_ON_CLOSE, DISPOSE_ON_CLOSE,
    // or EXIT_ON_CLOSE).
    public JButton makeButton(int buttonID)
    {
        String label = null;
        
        // Unknown ids return null and no button is built.
        switch (buttonID)
        {
            case CANCEL :
                label = i18n.getString("EasyDialog.cancelBtn");
                break;
                
            case OK :
                label = i18n.getString("EasyDialog.okBtn");
                break;
                
            case YES :
                label = i18n.getString("EasyDialog.yesBtn");
                break;
                
            case NO :
                label = i18n.getString("EasyDialog.noBtn");
                break;

            case DONE :
                label = i18n.getString("EasyDialog.doneBtn");
                break;

            default :
                return null;
        }
        
        return makeButton(label);
    }
    
    public JButton makeButton(String label)
    {
        JButton button = new JButton(label);
        
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The button only performs the close operation; it sets canceled only if also
                // passed to addCancelButton.
                performDefaultCloseOperation();
            }
        });
        
        return button;
    }
    
    private void performDefaultCloseOperation()
    {
        // DO_NOTHING_ON_CLOSE falls to the empty default, so the dialog stays open.
        switch (getDefaultCloseOperation())
        {
            case EXIT_ON_CLOSE :
                System.exit(0);
                break;
                
            case DISPOSE_ON_CLOSE :
                setVisible(false);
                dispose();
                break;
                
            case HIDE_ON_CLOSE :
                setVisible(false);
                break;
                
            default :
        }
    }
    //---------------------------------------------------------------------
    
    private I18n i18n = I18n.create(this);
    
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
    
    private JButton defaultButton;
    
    Component initialFocusComponent;

    /**
     * Package access, like initialFocusComponent and initialFocusSet, lets the listener classes
     * above read and write it.
     */
    boolean canceled = false;

    private ActionListener cancelButtonListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            canceled = true;
        }
    };

    private PropertyChangeListener buttonTextListener =
            new PropertyChangeListener()
    {
        public void propertyChange(PropertyChangeEvent e)
        {
            // Only text changes matter, since a new label can change the width computed for the
            // button.
            if (e.getPropertyName().equals("text"))
            {
                Object src = e.getSource();

                if (src instanceof JButton)
                    normalizeButtonWidth((JButton)src);
            }
        }
    };
    
    private boolean initialShowDone = false;
    boolean initialFocusSet = false;
    
    private boolean placedManually = false;
    private boolean sizedManually = false;
}

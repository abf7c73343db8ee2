package com.dormelio.vclass.client;

import com.dormelio.util.BrowserUtil;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.MenuComponent;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * This is the concrete implementation of the panel that holds and manages all
 * of the tool buttons for the VClass client. It is largely a thin wrapper
 * around a toolbar but also extends it to support other types of components
 * and provides a web site button.
 */
public class VClassToolPanel extends JPanel implements SwingConstants
{
    /**
     * Buttons are fixed at 28 pixels across the toolbar's thickness. The site button is 32x32.
     */
    private static final int TOOL_SIZE = 28;
    private static final int SITE_SIZE = 32;

    private I18n i18n = null;
    private ImageIcon siteIcon = null;
    private ImageIcon siteAltIcon = null;
    private JPanel toolPanel = new JPanel();
    private JToolBar toolBar = new JToolBar();
    private JButton siteBtn = null;
    /**
     * Maps each button to its original preferred size, so repeated orientation changes start from
     * that size.
     */
    private HashMap sizes = new HashMap();

    /**
     * Create a new tool panel instance with a vertical toolbar.
     *
     * @param branding the branding resources providing the site button icons,
     * tooltip and URL
     */
    public VClassToolPanel(I18n branding)
    {
        i18n=branding;

        siteIcon = i18n.getIcon("VClass.webSiteIcon");
        // The rollover icon is optional. If it cannot be loaded it stays null and rollover is left
        // off.
        try
        {
            siteAltIcon=i18n.getIcon("VClass.webSiteAltIcon");
        }
        catch(Throwable t)
        {
        }
        siteBtn = new JButton(siteIcon);

        this.setLayout(new BorderLayout(0, 0));
        toolBar.setFloatable(false);
        toolBar.setOrientation(VERTICAL);
        siteBtn.setBorder(BorderFactory.createEtchedBorder());
        siteBtn.setPreferredSize(new Dimension(SITE_SIZE, SITE_SIZE));
        siteBtn.setIcon(siteIcon);
        if(siteAltIcon!=null)
        {
            siteBtn.setRolloverIcon(siteAltIcon);
            siteBtn.setRolloverEnabled(true);
        }
        siteBtn.setToolTipText(i18n.getString("VClass.webSiteTip"));
        siteBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                siteBtn_actionPerformed(e);
            }
        });

        toolPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        toolPanel.add(toolBar);

        // The panel's own add() methods are redirected to the toolbar
        super.add(siteBtn, BorderLayout.SOUTH);
        super.add(toolPanel, BorderLayout.CENTER);
    }

    /**
     * Set the new orientation for the toolbar contained within this tool
     * panel.
     *
     * @param orientation the new orientation
     */
    public void setOrientation(int orientation)
    {
        Object myConstraint=BorderLayout.NORTH;
        Object btnConstraint=BorderLayout.EAST;

        // Returns early when the orientation is unchanged, so the panel is not re-added to its
        // parent.
        if(getOrientation()==orientation)
            return;

        switch(orientation)
        {
            case SwingConstants.HORIZONTAL:
                myConstraint=BorderLayout.NORTH;
                btnConstraint=BorderLayout.EAST;
                break;
            case SwingConstants.VERTICAL:
                myConstraint=BorderLayout.WEST;
                btnConstraint=BorderLayout.SOUTH;
                break;
        }

        // This panel is re-added with a BorderLayout constraint, so it must have a parent that
        // uses BorderLayout.
        Container parent = getParent();
        parent.remove(this);
        parent.add(this, myConstraint);

        super.remove(siteBtn);
        super.add(siteBtn, btnConstraint);

        // The strut class is taken before the toolbar orientation changes. Both strut kinds are
        // Box.Filler instances, so every filler found is replaced with a strut for the new
        // orientation.
        Class strut;
        if(getOrientation()==VERTICAL)
            strut =  Box.createVerticalStrut(8).getClass();
        else
            strut =  Box.createHorizontalStrut(8).getClass();

        toolBar.setOrientation(orientation);
        for(int i=0; i<toolBar.getComponentCount(); i++)
        {
            Component c = toolBar.getComponentAtIndex(i);
            if(strut.isInstance(c))
            {
                // Removing and inserting at the same index keeps the component count unchanged, so
                // the loop index stays valid.
                toolBar.remove(i);
                addSeparator(i);
            }
            else
                setSize(c);
        }
        parent.validate();
        revalidate();
        repaint();
    }
    /**
     * Get the current orientation for the toolbar contained within this panel
     *
     * @return the current orientation
     */
    public int getOrientation()
    {
        return toolBar.getOrientation();
    }

/**=========================* JToolBar wrapper methods *======================*/

    public void add(Action a)
    {
        // Actions and popup menus are passed through without resizing.
        toolBar.add(a);
    }

    public Component add(Component c)
    {
        setSize(c);
        return toolBar.add(c);
    }

    public void add(Component c, Object constraint)
    {
        setSize(c);
        toolBar.add(c, constraint);
    }

    public void add(Component c, Object constraint, int idx)
    {
        setSize(c);
        toolBar.add(c, constraint, idx);
    }

    public Component add(Component c, int idx)
    {
        setSize(c);
        return toolBar.add(c, idx);
    }

    public void add(PopupMenu p)
    {
        toolBar.add(p);
    }

    public Component add(String nm, Component c)
    {
        setSize(c);
        return toolBar.add(nm, c);
    }

    public void remove(Component c)
    {
        toolBar.remove(c);
    }

    public void remove(MenuComponent p)
    {
        toolBar.remove(p);
    }

    public void removeAt(int idx)
    {
        toolBar.remove(idx);
    }

    /**
     * Add a separator component to the panel. This will instruct the toolbar
     * to display as a separator between the last added widget and the next one
     * To be added. This will be a simple blank separator component appropriate
     * for the current panel orientation. If the orientation changes, it will
     * be replaced with an appropriate separator for the new orientation.
     */
    public void addSeparator()
    {
        add(getSeparator());
    }
    /**
     * Create a blank separator (strut) appropriate for the current toolbar
     * orientation. If the orientation changes it will be replaced with an
     * appropriate separator for the new orientation.
     *
     * @return separator Component
     */
    public Component getSeparator()
    {
        switch(toolBar.getOrientation())
        {
            case HORIZONTAL:
                return Box.createHorizontalStrut(8);
            case VERTICAL:
                return Box.createVerticalStrut(8);
            default:
                // Returns null for any orientation other than HORIZONTAL or VERTICAL, and
                // addSeparator() then adds null.
                return null;
        }
    }
    /**
     * Insert a new separator at the specified location in the current list of
     * tool buttons.
     *
     * @param idx the location to insert the separator in the toolbar
     */
    public void addSeparator(int idx)
    {
        // Orientations other than HORIZONTAL and VERTICAL insert nothing.
        switch(toolBar.getOrientation())
        {
            case HORIZONTAL:
                add(Box.createHorizontalStrut(8), idx);
                break;
            case VERTICAL:
                add(Box.createVerticalStrut(8), idx);
                break;
        }
    }
    /**
     * Get the number of tool buttons (and separators) in the toolbar.
     *
     * @return the number of items in the toolbar
     */
    public int getToolCount()
    {
        return toolBar.getComponentCount();
    }

/**===========================* Event methods *===============================*/

    /**
     * Action code for the website button.
     *
     * @param e the ActionEvent that was triggered
     */
    void siteBtn_actionPerformed(ActionEvent e)
    {
        try
        {
            BrowserUtil.gotoURL(i18n.getString("VClass.webSiteURL"));
        }
        catch(IOException ex)
        {
            Debug.exception(this, "siteBtn_actionPerformed", ex, true);
        }
    }

/**=========================* Sizing Utility Methods *========================*/

    private void setSize(Component c)
    {
        // Components that are not AbstractButtons fail the cast and are left at their own size.
        try
        {
            AbstractButton btn = (AbstractButton)c;
            if(!sizes.containsKey(btn))
            {
                // The first size seen for a button is stored as its original and is never updated
                // afterwards.
                Dimension orig = new Dimension(btn.getPreferredSize());
                sizes.put(btn,orig);
            }
            Dimension orig = (Dimension)sizes.get(btn);
            int w= orig.width;
            int h = orig.height;
            // Only the cross dimension is fixed. For example, a 40x24 button becomes 40x28 when
            // horizontal and 28x24 when vertical.
            if(getOrientation()==HORIZONTAL)
                h=TOOL_SIZE;
            else
                w=TOOL_SIZE;
            btn.setPreferredSize(new Dimension(w,h));
            btn.setMaximumSize(new Dimension(w,h));
            btn.setMinimumSize(new Dimension(w,h));
        }
        catch(Exception e)
        {
        }
    }
}

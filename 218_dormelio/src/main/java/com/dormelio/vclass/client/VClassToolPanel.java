package com.dormelio.vclass.client;

import com.dormelio.gui.component.CMenuButton;
import com.dormelio.gui.RollOverBehavior;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.browser.BrowserUtil;
import com.dormelio.util.log.LogSupport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.MenuComponent;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolBarSeparatorUI;

/**
 * VClassToolPanel provides a wrapper panel for the toolbar of buttons in the
 * client.  The methods provided mimic those of Swing's JToolBar component.
 */
public class VClassToolPanel
    extends JPanel
    implements
        SwingConstants
{
    /**
     * Fixed cross-axis size in pixels for toolbar buttons. It sets the width in a vertical bar and
     * the height in a horizontal one.
     */
    private static final int TOOL_SIZE = 28;
    /**
     * Cached reflective lookup of Component.setFocusable, shared by every ToolBar. It stays null
     * while the lookup fails.
     */
    private static Method setFocusableMethod = null;

    private I18n branding = null;

    public CMenuButton newButton;
    public CMenuButton openButton;
    public CMenuButton saveButton;
    public CMenuButton printButton;

    private JToolBar toolBar = new ToolBar();
    private JToolBar siteBar = new ToolBar();
    private JButton siteBtn = null;
    private ImageIcon siteIcon = null;

    /**
     * Maps each button to the preferred size it had when first sized, so every orientation change
     * starts from that size and not from an adjusted one.
     */
    private HashMap sizes = new HashMap();
    /**
     * Number of session tools at the front of the toolbar. It is counted when an add or remove is
     * queued, not when it runs.
     */
    private int nSessionTools = 0;

    /**
     * Constructs the internal toolbars and their contents.
     *
     * @param branding  the branding manager
     */
    public VClassToolPanel(I18n branding)
    {
        this.branding = branding;

        setLayout(new BorderLayout(0, 0));

        toolBar.setFloatable(false);
        // Starting VERTICAL makes the setOrientation(HORIZONTAL) call at the end of the
        // constructor pass the unchanged-orientation check, so borders and placement get applied.
        toolBar.setOrientation(VERTICAL);

        siteBar.setFloatable(false);
        siteBar.setOrientation(VERTICAL);

        // super is needed here because this class overrides add and remove to forward into
        // toolBar.
        super.add(toolBar,BorderLayout.CENTER);
        super.add(siteBar,BorderLayout.SOUTH);

        MainMenuBar mb = (MainMenuBar)VClass.getInstance().getMenuBar();

        newButton = new MenuButton(mb.menuNew,mb.itemNew);
        newButton.setIcon(branding.getIcon("VClass.newIcon"));
        newButton.setActionCommand("toolBarNew");
        newButton.setToolTipText(branding.getString(StringsProperties.VCLASS_NEWBUTTONTIP));
        newButton.setPreferredSize(new Dimension(TOOL_SIZE,TOOL_SIZE));

        openButton = new MenuButton(mb.menuOpen,mb.itemOpen);
        openButton.setIcon(branding.getIcon("VClass.openIcon"));
        openButton.setActionCommand("toolBarOpen");
        openButton.setToolTipText(branding.getString(StringsProperties.VCLASS_OPENBUTTONTIP));
        openButton.setPreferredSize(new Dimension(TOOL_SIZE,TOOL_SIZE));

        saveButton = new MenuButton(mb.menuSave,mb.itemSave);
        saveButton.setIcon(branding.getIcon("VClass.saveIcon"));
        saveButton.setActionCommand("toolBarSave");
        saveButton.setToolTipText(branding.getString(StringsProperties.VCLASS_SAVEBUTTONTIP));
        saveButton.setPreferredSize(new Dimension(TOOL_SIZE,TOOL_SIZE));
        // Takes the session-tool path with no ModInfo. The insertion is queued through moduleRun,
        // not done on the spot.
        add(saveButton,null,true);

        if (VClass.getInstance().canPrint())
        {
            printButton = new MenuButton(mb.menuPrint,mb.itemPrint);
            printButton.setIcon(branding.getIcon("VClass.printIcon"));
            printButton.setActionCommand("toolBarPrint");
            printButton.setToolTipText(branding.getString(StringsProperties.VCLASS_PRINTBUTTONTIP));
            printButton.setPreferredSize(new Dimension(TOOL_SIZE,TOOL_SIZE));
            add(printButton,null,true);
        }

        siteIcon = branding.getIcon("VClass.webSiteIcon");
        siteBtn = new JButton(siteIcon);

        siteBtn.setActionCommand("toolBarDormelioCom");
        siteBtn.setToolTipText(branding.getStringLegacy("VClass.webSiteTip"));
        siteBtn.setPreferredSize(new Dimension(TOOL_SIZE,TOOL_SIZE));

        siteBtn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e) { siteBtn_actionPerformed(e); }
            });


        siteBar.add(siteBtn);
        setOrientation(HORIZONTAL);
    }

    /**
     * Sets the orientation of the toolbars.
     *
     * @param orientation  the new orientation
     */
    public void setOrientation(int orientation)
    {
        // Horizontal puts the site bar to the east and draws a bottom rule. Vertical puts it to
        // the south and draws a right-hand rule.
        Object myConstraint = BorderLayout.NORTH;
        Object siteBarConstraint = BorderLayout.EAST;
        Border brdr = null;

        // Returning early keeps repeated calls from re-adding the site bar and re-sizing every
        // tool.
        if (getOrientation() == orientation) return;

        int laf = Platform.getLAF();

        switch (orientation)
        {
            case HORIZONTAL:
            {
                myConstraint = BorderLayout.NORTH;
                siteBarConstraint = BorderLayout.EAST;

                // LAF 502 gets a 1-pixel grey line under the bar. Otherwise the -2 insets push the
                // etched border past the top, left and right edges, giving a net inset of 0 there
                // and 2 at the bottom.
                if (laf == 502)
                {
                    brdr = BorderFactory.createMatteBorder(0,0,1,0,new Color(0x9f,0x9f,0x9f));
                }
                else
                {
                    brdr = BorderFactory.createCompoundBorder(
                        BorderFactory.createEmptyBorder(-2,-2,0,-2),
                        BorderFactory.createEtchedBorder());
                }

                break;
            }

            case VERTICAL:
            {
                myConstraint = BorderLayout.WEST;
                siteBarConstraint = BorderLayout.SOUTH;

                // Same scheme as the horizontal case, with the rule and the visible etched edge on
                // the right instead.
                if (laf == 502)
                {
                    brdr = BorderFactory.createMatteBorder(0,0,0,1,new Color(0x9f,0x9f,0x9f));
                }
                else
                {
                    brdr = BorderFactory.createCompoundBorder(
                        BorderFactory.createEmptyBorder(-2,-2,-2,0),
                        BorderFactory.createEtchedBorder());
                }

                break;
            }
        }

        // BorderLayout only takes a constraint when a child is added, so the site bar is removed
        // and re-added to move it.
        super.remove(siteBar);
        super.add(siteBar,siteBarConstraint);

        setBorder(brdr);

        toolBar.setOrientation(orientation);
        siteBar.setOrientation(orientation);

        // Re-sizes every tool for the new axis. Because sizes holds each button's first preferred
        // size, flipping back and forth does not drift.
        for (int i = 0; i < toolBar.getComponentCount(); i++)
        {
            Component c = toolBar.getComponentAtIndex(i);

            setSize(c);
        }

        revalidate();
        repaint();
    }

    /**
     * Returns the current orientation of the toolbars.
     *
     * @return the orientation, either VERTICAL or HORIZONTAL
     */
    public int getOrientation() { return toolBar.getOrientation(); }

    /**
     * Adds an action to the toolbar.
     *
     * @param a  the action to add
     */
    public void add(Action a)
    {
        toolBar.add(a);
    }

    /**
     * Adds a component to the toolbar.
     *
     * @param c  the component to add
     * @return the added component
     */
    public Component add(Component c)
    {
        // Every add path sizes the component for the current orientation before it enters the
        // toolbar.
        setSize(c);

        return toolBar.add(c);
    }

    /**
     * Adds a component to the toolbar with a specified layout constraint.
     *
     * @param c  the component to add
     * @param constraint  the layout constraint
     */
    public void add(Component c, Object constraint)
    {
        setSize(c);

        toolBar.add(c,constraint);
    }

    /**
     * Adds a component to the toolbar at a specified position and with a
     * specified layout constraint.
     *
     * @param c  the component to add
     * @param constraint  the layout constraint
     * @param idx  the position index of the component in the toolbar
     */
    public void add(Component c, Object constraint, int idx)
    {
        setSize(c);

        toolBar.add(c,constraint,idx);
    }

    /**
     * Adds a component to the toolbar at a specified position.
     *
     * @param c  the component to add
     * @param idx  the position index of the component in the toolbar
     * @return the added component
     */
    public Component add(Component c, int idx)
    {
        setSize(c);

        return toolBar.add(c,idx);
    }

    /**
     * Adds a popup menu to the toolbar.
     *
     * @param p  the popup menu to add
     */
    public void add(PopupMenu p)
    {
        toolBar.add(p);
    }

    /**
     * Adds a component to the toolbar and associates it with a component name.
     *
     * @param nm  the name to associate with the component
     * @param c  the component to add
     * @return the added component
     */
    public Component add(String nm, Component c)
    {
        setSize(c);

        return toolBar.add(nm,c);
    }

    /**
     * Removes a component from the toolbar.
     *
     * @param c  the component to remove
     */
    public void remove(Component c)
    {
        toolBar.remove(c);
    }

    /**
     * Removes a menu component from the toolbar.
     *
     * @param p  the menu component to remove
     */
    public void remove(MenuComponent p)
    {
        toolBar.remove(p);
    }

    /**
     * Removes a component in the toolbar at a specified position.
     *
     * @param idx  the index position of the component to remove
     */
    public void removeAt(int idx)
    {
        toolBar.remove(idx);
    }

    /**
     * Adds a visual separator to the position at the end of the toolbar.
     */
    public void addSeparator() { addSeparator(-1); }

    /**
     * Returns the number of items in the toolbar.
     *
     * @return the number of items
     */
    public int getToolCount() { return toolBar.getComponentCount(); }

    /**
     * Adds a visual separator to the position at the specified
     * position index in the toolbar.
     */
    public synchronized void addSeparator(int idx)
    {
        // ToolBar.separatorSize is given for a horizontal bar, so a vertical bar swaps width and
        // height (e.g. 9x28 becomes 28x9). A null size is passed on unchanged.
        Dimension s = (Dimension)UIManager.get("ToolBar.separatorSize");

        if (s != null && getOrientation() == VERTICAL)
        {
            s = new Dimension(s.height,s.width);
        }

        JToolBar.Separator sep = new JToolBar.Separator(s);

        // A separator runs across the bar, so its orientation is the opposite of the toolbar's.
        if (getOrientation() == VERTICAL)
        {
            sep.setOrientation(JToolBar.HORIZONTAL);
        }
        else
        {
            sep.setOrientation(JToolBar.VERTICAL);
        }

        // With idx -1 the separator is appended at the end.
        add(sep,idx);
    }

    /**
     * This method is executed when the toolbar site button is clicked.
     */
    void siteBtn_actionPerformed(ActionEvent e)
    {
        // The URL comes from branding. A failure to open it is logged, not rethrown.
        try
        {
            BrowserUtil.gotoURL(branding.getStringLegacy(
                "VClass.webSiteURL"));
        }
        catch (IOException ex)
        {
            LogSupport.exception(this,"siteBtn_actionPerformed",ex,true);
        }
    }

    /**
     * Adjusts the preferred/maximum/minimum sizes of a component based
     * on its original size and the current toolbar orientation.
     *
     * @param c  the component to resize
     */
    private void setSize(Component c)
    {
        // Example: a button first seen at 40x24 becomes 28x24 in a vertical bar and 40x28 in a
        // horizontal one.
        if (c instanceof AbstractButton)
        {
            AbstractButton btn = (AbstractButton)c;

            Dimension orig;

            // The first size seen is the reference, and later calls never update it.
            if (!sizes.containsKey(btn))
            {
                orig = new Dimension(btn.getPreferredSize());
                sizes.put(btn,orig);
            }
            else
            {
                orig = (Dimension)sizes.get(btn);
            }

            int w = orig.width;
            int h = orig.height;

            if (getOrientation() == VERTICAL)
            {
                w = TOOL_SIZE;
            }
            else
            {
                h = TOOL_SIZE;
            }

            // Min, max and preferred are set equal so the toolbar's layout cannot stretch or
            // shrink the button.
            btn.setPreferredSize(new Dimension(w,h));
            btn.setMaximumSize(new Dimension(w,h));
            btn.setMinimumSize(new Dimension(w,h));
        }
        else if (c instanceof JToolBar.Separator)
        {
            if (getOrientation() == VERTICAL)
            {
                ((JToolBar.Separator)c).setOrientation(JToolBar.HORIZONTAL);
            }
            else
            {
                ((JToolBar.Separator)c).setOrientation(JToolBar.VERTICAL);
            }
        }

        // Centres each component on the toolbar's cross axis.
        if (c instanceof JComponent)
        {
            ((JComponent)c).setAlignmentX(0.5f);
            ((JComponent)c).setAlignmentY(0.5f);
        }
    }

    /**
     * Adds a tool to the toolbar, inserting separators between the session
     * tools and the tools of each module as needed.
     *
     * @param item  the item to add to the toolbar
     * @param info  the module info for the contributing module, or <CODE>null</CODE>
     *              if the contributor is part of the base application
     * @param isSessionItem  <CODE>true</CODE> if the tool is part of the session menu,
     *                       <CODE>false</CODE> if the contributor is a module.
     */
    public void add(final Component item, final ModInfo info,
        boolean isSessionItem)
    {
        // Toolbar order is session tools, then each module's tools in load order, with one
        // separator between non-empty groups and none at either end. AddItemUI inserts at where,
        // or inserts a separator there when it has no item.
        class AddItemUI extends Object
            implements
                Runnable
        {
            private Component item;
            private int where;

            public AddItemUI(Component item, int where)
            {
                this.item = item;
                this.where = where;
            }

            public AddItemUI(int where)
            {
                this(null,where);
            }

            public void run()
            {
                if (item != null)
                {
                    // An index outside the current tool count falls back to appending.
                    if (where >= 0 && where < getToolCount())
                    {
                        VClassToolPanel.this.add(item,where);
                    }
                    else
                    {
                        VClassToolPanel.this.add(item);
                    }
                }
                else
                {
                    VClassToolPanel.this.addSeparator(where);
                }

                VClassToolPanel.this.revalidate();
                VClassToolPanel.this.repaint();
            }
        }

        if (isSessionItem)
        {
            // New session tools go after the existing ones.
            int idx = nSessionTools;

            moduleRun(new AddItemUI(item,idx));

            // The first session tool needs a separator after it when module tools already exist,
            // e.g. [A1 A2] becomes [S | A1 A2].
            if (nSessionTools == 0 && getModuleToolCount() != 0)
            {
                moduleRun(new AddItemUI(++idx));
            }

            nSessionTools++;
        }
        else
        {
            // info is dereferenced below, so it must be non-null for module tools. idx is where
            // this module's leading separator goes, or 0 when no earlier group exists.
            int idx = getModuleToolIndex(info);

            boolean addSeparatorAfter = false;

            // For this module's first tool, with earlier groups the leading separator goes at idx
            // and the tool after it. As the first group, the tool goes at 0 and gets a trailing
            // separator if other modules have tools.
            if (info.nToolbarItems == 0)
            {
                if (idx > 0)
                {
                    moduleRun(new AddItemUI(idx));
                    idx++;
                }
                else if (getModuleToolCount() > 0)
                {
                    addSeparatorAfter = true;
                }
            }
            else
            {
                // Further tools skip the leading separator and then the module's existing tools.
                // Example: 2 session tools and a 3-tool earlier module give idx 6, so this
                // module's second tool goes at 6 + 1 + 1 = 8.
                if (idx > 0)
                {
                    idx++;
                }

                idx += info.nToolbarItems;
            }

            moduleRun(new AddItemUI(item,idx));
            // Counted at queue time so the next call already accounts for this tool.
            info.nToolbarItems++;

            // The trailing separator lands right after the tool, at idx + 1.
            if (addSeparatorAfter) moduleRun(new AddItemUI(idx + 1));
        }
    }

    /**
     * Removes a tool from the toolbar, removing separators that are no
     * longer needed.
     *
     * @param item  the item to remove from the toolbar
     * @param info  the module info for the contributing module, or <CODE>null</CODE>
     *              if the contributor is part of the base application
     * @param isSessionItem  <CODE>true</CODE> if the tool was part of the session menu,
     *                       <CODE>false</CODE> if the contributor was a module.
     */
    public void remove(final Component item, final ModInfo info,
        boolean isSessionItem)
    {
        class RemoveItemUI extends Object
            implements
                Runnable
        {
            private Component item;
            private int where;

            public RemoveItemUI(Component item)
            {
                init(item,-1);
            }

            public RemoveItemUI(int where)
            {
                init(null,where);
            }

            private void init(Component item, int where)
            {
                this.item = item;
                this.where = where;
            }

            public void run()
            {
                if (item != null)
                {
                    VClassToolPanel.this.remove(item);
                }
                else
                {
                    VClassToolPanel.this.removeAt(where);
                }

                VClassToolPanel.this.revalidate();
                VClassToolPanel.this.repaint();
            }
        }

        // Removal mirrors add: a group's separator goes when its last tool does.
        if (isSessionItem)
        {
            moduleRun(new RemoveItemUI(item));

            // Once the last session tool is removed, the separator that followed the session group
            // sits at index 0 when module tools exist.
            if (--nSessionTools == 0 && getModuleToolCount() > 0) moduleRun(new RemoveItemUI(0));
        }
        else
        {
            // Computed before any count changes. Earlier groups are unaffected, so idx still
            // points at this module's leading separator.
            int idx = getModuleToolIndex(info);

            moduleRun(new RemoveItemUI(item));

            if (--info.nToolbarItems == 0)
            {
                if (idx > 0)
                {
                    moduleRun(new RemoveItemUI(idx));
                }
                else if (getModuleToolCount() > 0)
                {
                    moduleRun(new RemoveItemUI(0));
                }
            }
        }
    }

    /**
     * Returns the total number of module toolbar items
     *
     * @return number of total module toolbar items
     */
    private int getModuleToolCount()
    {
        // Counts module tools only; session tools are not included.
        int count = 0;

        ModInfo[] infos = VClass.getInstance().getModuleInfos();

        for (int i=0; i<infos.length; i++)
        {
            ModInfo inf = infos[i];

            if (inf.nToolbarItems > 0)
            {
                count += inf.nToolbarItems;
            }
        }

        return count;
    }

    /**
     * Returns the toolbar position index for the first item
     * contributed by the module.
     *
     * @param info  the module info block
     *
     * @return the module's toolbar position index
     */
    private int getModuleToolIndex(ModInfo info)
    {
        // Each non-empty earlier group takes its tools plus one separator, and the last separator
        // counted is subtracted. Example: 2 session tools and one earlier 3-tool module give
        // (1+2)+(1+3)-1 = 6, the separator before this module.
        int idx = 0;

        if (nSessionTools > 0)
        {
            idx++;
            idx += nSessionTools;
        }

        ModInfo[] infos = VClass.getInstance().getModuleInfos();

        for (int i=0; i<infos.length; i++)
        {
            ModInfo inf = infos[i];

            // Only modules with a strictly lower load order count, so info's own module and later
            // ones are excluded.
            if (inf.loadOrder < info.loadOrder && inf.nToolbarItems > 0)
            {
                idx++;
                idx += inf.nToolbarItems;
            }
        }

        if (idx > 0) idx--;

        return idx;
    }

    /**
     * This method is used to wrap the execution of method calls
     * for the <CODE>SwingRunnerSupport.invokeLater()</CODE>.  This
     * method is responsible for catching and logging any
     * exceptions thrown when calling the
     * <CODE>invokeLater()</CODE> method.
     *
     * @param action  the action to execute
     */
    private void moduleRun(Runnable action)
    {
        try
        {
            // Every toolbar change from the module-aware add and remove passes through here.
            // Failures to schedule are logged, not rethrown.
            SwingRunnerSupport.invokeLater(action);
        }
        catch (Exception ex)
        {
            LogSupport.exception(this,"moduleRun",ex,true);
        }
    }

    //---------------------------------------------------------------------
    // ToolBar
    //---------------------------------------------------------------------

    private static class ToolBar
            extends JToolBar
            implements ContainerListener
    {
        /**
         * White at alpha 120 of 255, drawn over the normal background to lighten it.
         */
        private static final Color AQUA_BACKGROUND = new Color(255,255,255,120);

        /**
         * Runs once when the class loads, before any ToolBar exists, so the UIManager entries are
         * in place when separators are created. It also sets the separator size that addSeparator
         * reads.
         */
        static
        {
            //-- Use our own separator UI class with Aqua LAF instead of Swing's basic class.
            if (Platform.getLAF() == 502 && !Platform.checkOSVersion(202, "10.5+"))
            {
                String clss = (String) UIManager.get("ToolBarSeparatorUI");
                if (clss.equals("javax.swing.plaf.basic.BasicToolBarSeparatorUI"))
                {
                    UIManager.put("ToolBarSeparatorUI",AquaToolBarSeparatorUI.class.getName());
                    UIManager.put("ToolBar.separatorSize",AquaToolBarSeparatorUI.SEPARATOR_SIZE);
                }
            }
        }


        private boolean paintAquaBackground;

        /**
         * Creates a new toolbar
         */
        public ToolBar()
        {
            addContainerListener(this);
            paintAquaBackground = Platform.getLAF() == 502 && !Platform.checkOSVersion(202, "10.5+");
        }

        @Override
        protected void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            if (paintAquaBackground)
            {
                Dimension s = getSize();
                g.setColor(AQUA_BACKGROUND);
                g.fillRect(0, 0, s.width, s.height);
            }        
        }

        public void componentAdded(ContainerEvent e)
        {
            Component comp = e.getChild();
            if (comp instanceof AbstractButton)
            {
                // Buttons keep their opacity and get no rollover behaviour only when LAF 503 and
                // OS 405 hold together.
                if (Platform.getLAF() != 503 || Platform.getOS() != 405)
                {
                    ((AbstractButton) comp).setOpaque(false);
                    RollOverBehavior.install(((AbstractButton) comp));
                }
            }

            // The lookup runs once and is cached. If it fails, it is tried again for the next
            // added component.
            if (setFocusableMethod == null)
            {
                try
                {
                    setFocusableMethod = Component.class.getMethod("setFocusable",boolean.class);
                }
                catch (Exception ex)
                {
                    /* Do nothing... method won't be available */
                }
            }

            if (setFocusableMethod != null)
            {
                try
                {
                    // Toolbar components are made non-focusable. If the call fails, the component
                    // keeps its focus setting.
                    setFocusableMethod.invoke(comp,Boolean.FALSE);
                }
                catch (Exception ex)
                {
                    /* Do nothing... method won't be able to be called */
                }

            }

            // Marks the bar for re-layout after its children change.
            invalidate();
        }

        public void componentRemoved(ContainerEvent e)
        {
            invalidate();
        }
    }

    /**
     * Separator UI that draws a dotted grey line through the middle of the separator.
     */
    public static class AquaToolBarSeparatorUI extends BasicToolBarSeparatorUI 
    {
        /**
         * Separator size registered for this UI. addSeparator swaps it to 28x9 for a vertical
         * toolbar.
         */
        public static final Dimension SEPARATOR_SIZE = new Dimension(9,28);
        private static final Color COLOR = new Color(128,128,128);

        /**
         * UIManager creates UI delegates by class name through this static factory, so it must
         * keep this signature.
         */
        public static ComponentUI createUI(JComponent c) 
        {
            return new AquaToolBarSeparatorUI();
        }

        @Override
        public void paint(Graphics g, JComponent c) 
        {
            JToolBar.Separator sep = (JToolBar.Separator) c;

            Dimension s = c.getSize();
            
            g.setColor(COLOR);

            if (sep.getOrientation() == JToolBar.VERTICAL)
            {
                // A vertical separator gets one pixel every 3 along its centre column. For 9x28
                // that gives x=4 and dots at y=0,3,...,27.
                int x = s.width / 2;
                
                for (int y = 0; y < s.height; y += 3)
                {
                    g.drawLine(x,y,x,y);
                }
            }
            else
            {
                int y = s.height / 2;
                
                for (int x = 0; x < s.width; x += 3)
                {
                    g.drawLine(x,y,x,y);                   
                }             
            }
        }
    }

    /**
     * Toolbar button whose drop-down mirrors items of a main menu and whose enabled state follows
     * a given menu item.
     */
    private class MenuButton extends CMenuButton implements PropertyChangeListener
    {
        private JMenu menu;

        public MenuButton(JMenu menu, JMenuItem menuItem)
        {
            this.menu = menu;
            // Only later changes of the item's enabled state are followed; the initial state is
            // not copied here.
            menuItem.addPropertyChangeListener("enabled",this);
        }

        public void populateMenu()
        {
            // The first two items of the menu are never mirrored, and hidden, disabled and submenu
            // items are left out as well.
            for (int i=2; i<menu.getItemCount(); i++)
            {
                JMenuItem mi = menu.getItem(i);

                if (mi.isVisible() && mi.isEnabled() && !(mi instanceof JMenu))
                {
                    add(new MenuButtonItem(mi));
                }
            }
        }

        public void clearMenu()
        {
            // populateMenu appends without clearing, so removing everything here keeps a second
            // populate from duplicating entries.
            removeAll();
        }

        public void propertyChange(PropertyChangeEvent e)
        {
            setEnabled((Boolean)e.getNewValue());
        }
    }

    /**
     * Entry that stands in for a main-menu item. Choosing it fires that item through doClick so
     * its own listeners run, and its text is copied once at construction.
     */
    private static class MenuButtonItem extends CMenuItem implements ActionListener
    {
        private JMenuItem menuItem;

        public MenuButtonItem(JMenuItem menuItem)
        {
            this.menuItem = menuItem;

            String text = menuItem.getText();
            setText(text);

            addActionListener(this);
        }

        public void actionPerformed(ActionEvent e)
        {
            menuItem.doClick();
        }
    }
}

package com.dormelio.groupware.whiteboard.module.ui.attributeEditors;

import com.dormelio.gui.swing.CButtonGroup;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CRadioButtonMenuItem;
import com.dormelio.util.I18n;
import com.dormelio.util.event.FiringFunctor;
import com.dormelio.util.event.ListenerRegistry;
import com.dormelio.util.event.ThrowableListener;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * <p>Title: QuickMenuPicker</p>
 *
 * <p>Description: This component acts like a combo box:  it can display one of a
 * number of menu items by finding and /or selecting an item from a popup menu.</p>
 * By default CCheckBoxMenuItem is used for the listed items; otherwise
 * CRadioButtonMenuItem is used.
 *
 */
public abstract class QuickMenuPicker extends JPanel
{
    /**
     * Used for NLS translations
     */
    private final I18n i18n = I18n.create(this);

    /**The popup menu used by this menu picker*/
    private final JPopupMenu menu = new JPopupMenu();

    /**
     * The group this is used to insure only one checkbox is set.
     */
    private final CButtonGroup group = new CButtonGroup();

    /**Flag used to determint if this should used CCheckBoxMenuItem (normally true) 
      or CRadioButtonMenuItem (false) */
    private volatile boolean useCheckBoxItems;

    /**Any preferred size that has been set*/
    private Dimension prefSize = null;

    /**The menu item current selected and displayed*/
    private volatile JMenuItem selectedItem = null;

    /**Mouse listener attached to this component used to react to popup requests*/
    private final MouseListener popupHandler;

    /**Action Hander for the items in the menu.  Action events can be created by
    using a check box, hit enter on a keyboard while the button has the current
    focus, or in some other fashion.
     */
    private final ActionListener itemActionListener;

    /**
     * The image paint on the left portion of the quick menu picker
     */
    private final Image backgroundLeft;

    /**
     * The image paint on the middle portion of the quick menu picker
     */
    private final Image backgroundMid;

    /**
     * The image paint on the right portion of the quick menu picker
     */
    private final Image backgroundRight;

    /**
     * The regcistry of change listeners signaled when the selected item is changed
     */
    private final ListenerRegistry<ChangeListener> listeners;

    /**
     * Create a new Quick menu picker the will use CCheckBoxMenuItem for the items.
     * See {@link #QuickMenuPicker(ThrowableListener, boolean)}.
     */
    public QuickMenuPicker(ThrowableListener tl)
    {
        this(tl, true);
    }

    /**
     * Create a new Quick menu picker
     * @param useCheckBoxItems if true the items in the menu will be instances of
     * CCheckBoxMenuItem, otherwise of CRadioButtonMenuItem
     */
    public QuickMenuPicker(ThrowableListener tl, boolean useCheckBoxItems)
    {
        this.useCheckBoxItems = useCheckBoxItems;

        // Each background image comes from the I18n resources and may be null; all size and paint
        // code treats a null image as width and height 0.
        backgroundLeft = i18n.getImage(StringsProperties.QUICKMENIPICKER_BACKGROUNDLEFT);
        backgroundMid = i18n.getImage(StringsProperties.QUICKMENIPICKER_BACKGROUNDMID);
        backgroundRight = i18n.getImage(StringsProperties.QUICKMENIPICKER_BACKGROUNDRIGHT);

        listeners = new ListenerRegistry<ChangeListener>(tl);
        popupHandler = createPopupHandler();
        itemActionListener = createItemHandler();

        Font f = getFont();
        // The picker's font is two points smaller than the inherited one, e.g. 12pt becomes 10pt.
        setFont(f.deriveFont(f.getSize() - 2f));

        // Any mouse press on the picker opens the popup. The handler is built by the overridable
        // createPopupHandler.
        addMouseListener(popupHandler);
    }

    /**
     * Return true if this picker will use CCheckBoxMenuItem when pop up is shown
     * @return true if this picker will use CCheckBoxMenuItem when pop up is shown
     * else false if using CRadioButtonMenuItem.
     */
    public boolean getUseCheckBoxItems()
    {
        return useCheckBoxItems;
    }

    /**
     * Set if this picker will use CCheckBoxMenuItem when the popup shown or
     * CRadioButtonMenuItem.
     * @param b If true, then CCheckBoxMenuItem items will be used otherwise
     * CRadioButtonMenuItem items will be used.
     */
    public void setUseCheckBoxItems(boolean b)
    {
        this.useCheckBoxItems = b;
    }

    /**
     * Add a change listener
     * @param l the lingstener to add
     */
    public void addChangeListener(ChangeListener l)
    {
        listeners.add(l);
    }

    /**
     * Remove a change listener
     * @param l the listener to remove.
     */
    public void removeChangeListener(ChangeListener l)
    {
        listeners.remove(l);
    }

    /**
     * Notify the chang listeners the current selected item is changed.  A single
     * change event is created lazily and shared by all listeners of one firing.
     */
    protected void fireChangeListeners()
    {
        FiringFunctor<ChangeListener> ff = new FiringFunctor<ChangeListener>()
        {
            ChangeEvent ev = null;

            public void fire(ChangeListener l)
            {
                // The event is made on the first listener call and reused for the rest, so a
                // firing with no listeners allocates nothing.
                if (ev == null)
                    ev = new ChangeEvent(QuickMenuPicker.this);
                l.stateChanged(ev);
            }
        };
        listeners.fire(ff);
    }

    /**
     * Add a separator to the menu
     */
    public void addSeparator()
    {
        menu.addSeparator();
    }

    /**
     * Add an items to the menu
     * @param itemText The text of the item to add
     * @param itemIcon the icon (if any) of the itme to add
     * @return THe instance of the menu item that was created and added.
     */
    public JMenuItem add(String itemText, Icon itemIcon)
    {
        JMenuItem o;

        // The flag is read at each add, so changing it affects only items added afterwards. One
        // group can then hold both kinds of item.
        if (useCheckBoxItems)
        {
            o = new CCheckBoxMenuItem(itemText, itemIcon);
        } else
        {
            o = new CRadioButtonMenuItem(itemText, itemIcon);
        }
        o.addActionListener(itemActionListener);
        menu.add(o);
        group.add(o); //The group will have collections of like items;
        return o;
    }

    /**
     * <p>Clear the selection.</p>  This will in turn call the {@link #setSelectedItem(JMenuItem)}
     * method.
     */
    public void clearSelection()
    {
        setSelectedItem(null);
    }

    /**
     * Return the menu item currently selected.
     * @return the selected menu item
     */
    protected JMenuItem getSelectedItem()
    {
        return selectedItem;
    }

    /**
     * Set the currently selected menu item, or if null clear the selection.
     * @param item the item to select or null to clear the selection.
     */
    protected void setSelectedItem(JMenuItem item)
    {
        // Reselecting the current item, or clearing an already empty selection, does nothing and
        // fires no change event.
        if (item == selectedItem)
            return;

        if (item != null)
        {
            item.setSelected(true); //This will clear the other selections
        } else
        {
            group.clearSelection();
        }
        // The field is updated before listeners fire, so getSelectedItem and getText already
        // return the new item inside stateChanged.
        selectedItem = item;
        fireChangeListeners();
        repaint();
    }

    /**
     * Returns the text of the given item.  Derived classes may override this
     * method.
     * @param item The item for which the text is required.
     * @return the item text, or null if the item is null
     */
    protected String getItemText(JMenuItem item)
    {
        if (item != null)
            return item.getText();
        else
            return null;
    }

    /**
     * Return the text of the current selected item.
     * @return the selected item's text
     */
    public String getText()
    {
        return getItemText(selectedItem);
    }

    /**
     * Show the menu picker.
     */
    public void showMenuPicker()
    {

        Insets ins = getInsets();
        Dimension menuDim = menu.getPreferredSize();
        // Without a menu size the popup starts just right of the left image. Otherwise its right
        // edge sits 2 px inside the right image. E.g. width 100, right inset 2, right image 8,
        // menu 60 gives x = 100 - 2 - 8 - 60 - 2 = 28.
        int imgWidthLeft = backgroundLeft == null ? 0 : backgroundLeft.getWidth(this);
        int imgWidthRight = backgroundRight == null ? 0 : backgroundRight.getWidth(this);
        int x = ins.left + imgWidthLeft;
        int y = ins.top;
        
        if (menuDim != null)
            x = getWidth() - ins.right - imgWidthRight - menuDim.width - 2;

        // If we have a selected item, try to match its vertical midpoint.
        JMenuItem item = getSelectedItem();
        if (item != null)
        {

            Point p = SwingUtilities.convertPoint(item, 0, 0, menu);
            int h = item.getHeight();
            // An item that has never been laid out (menu not yet shown) has height 0. Its offset
            // is estimated instead: start at 1 and add each earlier visible component's preferred
            // height plus 1 px.
            if (h < 1)
            {
                p.y = 1;
                for (Component cmp : menu.getComponents())
                {
                    Dimension dim = cmp.getPreferredSize();
                    if (cmp == item)
                    {
                        h = dim.height;
                        break;
                    }
                    if (cmp.isVisible())
                        p.y += dim.height + 1;
                }
            }
            // Moves the popup so the selected item's centre lines up with the picker's centre.
            // E.g. picker height 24, no insets, item height 18, item offset 40 gives y = 3 - 40 =
            // -37, so the menu opens above with the item over the picker.
            y += (getHeight() - ins.top - ins.bottom - h) / 2 - p.y;
        }

        menu.show(this, x, y);
    }

    /* (non-Javadoc)
     * @see javax.swing.JComponent#setPreferredSize(java.awt.Dimension)
     */
    public void setPreferredSize(Dimension prefSize)
    {
        // Kept in this class and not passed to super. A non-null value replaces the computed size
        // in getPreferredSize, and null brings the computed size back.
        this.prefSize = prefSize;
    }

    /* (non-Javadoc)
     * @see javax.swing.JComponent#getPreferredSize()
     */
    public Dimension getPreferredSize()
    {
        if (prefSize != null)
            return prefSize;
        int prefWidth;
        int prefHeight;
        getInsets();
        Dimension min = getMinimumSize();
        Dimension max = getMaximumSize();
        int imgHeight = backgroundLeft == null ? 0 : backgroundLeft.getHeight(this);
        int imgWidthLeft = backgroundLeft == null ? 0 : backgroundLeft.getWidth(this);
        int imgWidthRight = backgroundRight == null ? 0 : backgroundRight.getWidth(this);
        // The extra 4 px is the 2 px text margin on each side that paintComponent uses (x offset
        // +2, clip width -4).
        int padWidth = imgWidthLeft + imgWidthRight + 4;
        int w, h;

        // The result never drops below the minimum size. The maximum is applied last, so it wins
        // if the two conflict.
        prefWidth = Math.max(padWidth, min == null ? 0 : min.width);
        prefHeight = Math.max(imgHeight, min == null ? 0 : min.height);

        FontMetrics fm = getFontMetrics(getFont());
        h = fm.getAscent() + fm.getDescent();
        if (h > prefHeight)
            prefHeight = h;

        // The width fits the widest item text, so the picker keeps one size whatever is selected.
        // E.g. text 50 px with images 6 and 8 px gives 50 + 6 + 8 + 4 = 68. Text comes from
        // getItemText, so overrides change the sizing too.
        for (Component cmp : menu.getComponents())
        {
            if (cmp instanceof JMenuItem)
            {
                String text = getItemText((JMenuItem) cmp);
                if (text != null)
                {
                    w = fm.stringWidth(text) + padWidth;
                    if (w > prefWidth)
                        prefWidth = w;
                }
            }
        }

        if (max != null)
        {
            if (prefWidth > max.width)
                prefWidth = max.width;
            if (prefHeight > max.height)
                prefHeight = max.height;
        }
    
        return new Dimension(prefWidth, prefHeight);
    }

    /**
     * Paint the Picker.
     * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
     */
    protected void paintComponent(Graphics g)
    {
        Insets ins = getInsets();
        int w = getWidth() - ins.left - ins.right;
        int h = getHeight() - ins.top - ins.bottom;
        String text = getText();
        Graphics g2 = null;

        try
        {
            // Paints on a copy so clip, colour and font changes don't reach the caller's Graphics.
            // The finally block always disposes it.
            g2 = g.create();

            if (isOpaque())
            {
                g2.setColor(getBackground());
                g2.fillRect(0, 0, getWidth(), getHeight());
            }

            g2.setClip(ins.left, ins.top, w, h);

            int imgWidthLeft = backgroundLeft == null ? 0 : backgroundLeft.getWidth(this);
            int imgWidthRight = backgroundRight == null ? 0 : backgroundRight.getWidth(this);
            int imgWidthMid = backgroundMid == null ? 0 : backgroundMid.getWidth(this);
            int imgHeight = backgroundLeft == null ? 0 : backgroundLeft.getHeight(this);

            // The left image's height is used for all three images. They are centred vertically,
            // but top-aligned when taller than the area.
            int imgY = ins.top + Math.max(0, (h - imgHeight) / 2);

            if (imgWidthLeft > 0)
                g2.drawImage(backgroundLeft, ins.left, imgY, this);
            if (imgWidthMid > 0)
            {
                // The middle image is tiled. The last tile may run under the right image, which is
                // drawn afterwards and covers it.
                for (int x = ins.left + imgWidthLeft; x < ins.left + w - imgWidthRight; x += imgWidthMid)
                {
                    g2.drawImage(backgroundMid, x, imgY, this);
                }
            }
            if (imgWidthRight > 0)
                g2.drawImage(backgroundRight, ins.left + w - imgWidthRight, imgY, this);
        
            if (text != null)
            {

                Font f = getFont();
                FontMetrics fm = g2.getFontMetrics(f);
                int textHeight = fm.getAscent() + fm.getDescent();
                int x = ins.left + imgWidthLeft + 2;
                // Centres the text box and places the baseline. E.g. h 20, ascent 11, descent 3:
                // textHeight 14, (20 - 14 + 1) / 2 = 3, so y = top + 3 + 11.
                int y = ins.top + fm.getAscent() + Math.max(0, (h - textHeight + 1) / 2);

                // Clips text to the gap between the end images minus the 2 px margins, so long
                // text never paints over the right image.
                g2.setClip(x, ins.top, w - imgWidthLeft - imgWidthRight - 4, h);
                g2.setColor(getForeground());
                g2.setFont(f);
                g2.drawString(text, x, y);
            }
           
        } 
        finally
        {
            if (g2 != null)
                g2.dispose();
        }
    }

    /**
     * Create the mouse event handler for the picker.
     * @return a mouse listener that shows the popup menu when pressed
     */
    protected MouseListener createPopupHandler()
    {
        return new MouseAdapter()
        {

            public void mousePressed(MouseEvent ev)
            {
                showMenuPicker();
            }

        };
    }

    /**
     * Create the action handler for the items in the picker.
     * @return an action listener that selects the item that was activated
     */
    protected ActionListener createItemHandler()
    {
        return new ActionListener()
        {

            public void actionPerformed(ActionEvent ev)
            {
                if (ev.getSource() instanceof JMenuItem)
                {
                    JMenuItem item = (JMenuItem) ev.getSource();
                    // An action from an item that ends up deselected is ignored, so the picker
                    // keeps its current selection.
                    if (item.isSelected())
                        setSelectedItem(item);
                }
            }

        };
    }

}

package com.dormelio.groupware.whiteboard.module.ui.attributeEditors;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.AbstractAttribute;
import com.dormelio.groupware.whiteboard.attributes.AttributeEditorInterface;
import com.dormelio.groupware.whiteboard.attributes.ToolStroke;
import com.dormelio.groupware.whiteboard.module.ui.menu.QuickEditorInterface;
import com.dormelio.groupware.whiteboard.module.ui.menu.ToolPropertiesPanel;
import com.dormelio.util.I18n;
import com.dormelio.util.log.LogSupport;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Component used to modify the stroke width of various tools. The panel works
 * in conjunction with {@link ToolPropertiesPanel} and {@link QuickEditorPanel}
 * to modify a set of stroke attributes selected for presentation.<p>
 *
 * Right now, the only attribute we edit is stroke.
 */
public class QuickStrokePanel extends QuickEditorPanel implements QuickEditorInterface
{
    /**
     * Strings for the tooltip and each width item's accessible text.
     */
    private final I18n i18n = I18n.create(this);


    /**
     * Stroke widths offered in the menu, one item each. A selected width not in this list matches
     * no item, so evaluateAttributes then passes no item to the picker.
     */
    private static float [] widths = new float [] { 1, 2, 4, 6, 8, 10, 14, 24 };
    /**
     * Each width icon is 80 by 28 pixels, whatever the stroke width.
     */
    private static final Dimension ICON_SIZE = new Dimension (80, 28);

    /** Parent nodes of the quick attributes offered to this panel */
    private HashSet<Object> sourceNodes = new HashSet<Object>();

    /** Stroke attributes being edited */
    private HashSet<ToolStroke> attributes = new HashSet<ToolStroke>();

    /**
     * First attribute ever added. It supplies the tab and display names and is kept even after it
     * is removed.
     */
    private AbstractAttribute attribute = null;

    /** Access to some centralized call-backs */
    private WhiteboardContext context;

    private WidthPicker widthPicker;

    /**
     * Reference counts of quick stroke attributes per attribute family (tab).
     * The panel is only enabled while a single family is represented.
     */
    private HashMap<String, RefCount> strokeSources = new HashMap<String, RefCount>();

    /**
     * True while evaluateAttributes reconfigures the picker, so the change events that causes are
     * not taken as user edits.
     */
    private boolean evaluating = false;
    /**
     * Set only by a user change; applyChanges does nothing while this is false.
     */
    private boolean haveChanges = false;

    /**
     * Create instance of QuickStrokePanel.
     * @param context available whiteboard context
     */
    public QuickStrokePanel (WhiteboardContext context)
    {
        super ();
        // The context must be set before jbInit, because WidthPicker takes its throwable listener
        // from it.
        setContext (context);
        try {
            jbInit ();
        } catch (Exception ex) {
            // A failure is logged, not rethrown, so construction always completes.
            LogSupport.exception (this, "constructor", ex, true);
        }
    }


    private void jbInit ()
        throws Exception
    {
        setLayout (new BoxLayout (this, BoxLayout.X_AXIS));
        widthPicker = new WidthPicker (context);
        widthPicker.setFocusable (false);
        widthPicker.setToolTipText (i18n.getString (StringsProperties.QUICKSTROKEPANEL_STROKETIP));
        widthPicker.setMinimumSize (new Dimension (85, 15));
        add (widthPicker);
        widthPicker.addChangeListener (new ChangeListener ()
        {
            public void stateChanged (ChangeEvent e)
            {
                fireChanges ();
            }
        });
    }


    /**
     * Synchronize the visibility of the width picker with the given
     * visibility.
     * @param visible the new visibility
     */
    public void setVisible (boolean visible, int boundsAdjustmentAllowed)
    {
        // Only the picker's visibility is changed, and only when it differs;
        // boundsAdjustmentAllowed is not used.
        if (widthPicker.isVisible () != visible)
            widthPicker.setVisible (visible);
    }


    /**
     * Track changes made to the widget. An 'evaluating' flag stops UI updates
     * during the control reconfiguration (which produces updates that are not
     * to be propagated).
     * @see #QuickStrokePanel
     */
    private void fireChanges ()
    {
        if (!evaluating) {
            haveChanges = true;
            fireTabPropertiesChange (this);
        }
    } // fireChanges


    /**
     * Support remote configuration
     */
    public void setContext (WhiteboardContext context)
    {
        this.context = context;
    }


    /**
     * Create a new panel sharing this panel's context. The returned instance
     * has no node attributes.
     */
    public AttributeEditorInterface newInstance ()
    {
        return new QuickStrokePanel (context);
    }


    /**
     * Add a stroke attribute and re-evaluate the controls.
     */
    public void addAttribute (AbstractAttribute attribute)
    {
        if (this.attribute == null)
            this.attribute = attribute;
        // Throws ClassCastException unless the attribute is a ToolStroke; addQuickAttribute checks
        // this before calling.
        attributes.add ((ToolStroke) (Object) attribute);
        evaluateAttributes ();
    }


    /**
     * Remove attribute.
     * @return true if no attributes remain
     */
    public boolean removeAttribute (AbstractAttribute attribute)
    {
        attributes.remove (attribute);
        evaluateAttributes ();
        return attributes.isEmpty ();
    }


    /**
     * Add "quick" attributes of interest to this attribute editor. The
     * attribute's parent node is always recorded; only quick stroke
     * attributes are counted per family and added for editing.
     * @param attribute may be any tool attribute
     * @param panel client panel
     */
    public void addQuickAttribute (AbstractAttribute attribute,
                                   ToolPropertiesPanel panel)
    {

        // Every parent is recorded, stroke or not, so validateQuickVisibility can tell whether
        // each node offered a stroke.
        if (attribute.getParent () != null)
            sourceNodes.add (attribute.getParent ());

        if (attribute.isQuickAttribute () && (Object) attribute instanceof ToolStroke)
        {
            String attributeGroup = attribute.getTabName ();
            RefCount refCount = strokeSources.get (attributeGroup);
            if (refCount == null) {
                refCount = new RefCount ();
                strokeSources.put (attributeGroup, refCount);
            }
            // One reference per quick stroke attribute; the family is dropped only when its count
            // returns to zero.
            refCount.addRef ();
            addAttribute (attribute);
        }
        validateQuickVisibility ();
    } // addQuickAttribute


    /**
     * Undo the book keeping of addQuickAttribute. If the RefCount for the
     * attribute family becomes empty, the family is dropped.
     */
    public void removeQuickAttribute (AbstractAttribute attribute)
    {
        sourceNodes.remove (attribute.getParent ());
        if (attribute.isQuickAttribute () && (Object) attribute instanceof ToolStroke)
        {
            String attributeGroup = attribute.getTabName ();
            RefCount refCount = strokeSources.get (attributeGroup);
            // An unknown family returns here, before the attribute is removed and before
            // visibility is re-validated.
            if (refCount == null)
                return;
            refCount.removeRef ();
            if (refCount.isEmpty ())
                strokeSources.remove (attributeGroup);
            removeAttribute (attribute);
        }
        validateQuickVisibility ();
    }


    /**
     * Show the panel only when every source node contributed a stroke
     * attribute, and enable it only when a single attribute family is
     * represented.
     */
    public void validateQuickVisibility ()
    {
        // For example, three strokes from three nodes show the panel; two strokes from three nodes
        // hide it, since one node has no stroke.
        boolean visible = attributes.size () > 0
            && attributes.size () == sourceNodes.size ();
        // Strokes from two tabs, for example, leave the panel visible but disabled.
        boolean enable = strokeSources.size () == 1;
        setVisible (visible);
        setEnabled (enable && visible);
    }


    /**
     * Transmit the editor content to the attribute.
     */
    public void applyChanges ()
    {
        float width;
        float [] dashArray;
        float dashPhase;
        int cap;
        boolean widthDiffers = false;

        if (!haveChanges)
            return;

        Iterator<ToolStroke> iter = attributes.iterator ();
        while (iter.hasNext ()) {
            widthDiffers = false;
            ToolStroke toolStroke = iter.next ();
            // -1 means no item is selected, as after evaluateAttributes found mixed widths; each
            // stroke then keeps its own width.
            width = widthPicker.getSelectedWidth ();
            if (width <= 0)
                width = toolStroke.getWidth ();
            else if (width != toolStroke.getWidth ())
                widthDiffers = true;
            cap = toolStroke.getCap ();
            dashPhase = toolStroke.getDashPhase ();
            dashArray = toolStroke.getDashArray ();
            // Only strokes whose width changes are rewritten; cap, join, miter limit and dashes
            // are carried over unchanged.
            if (widthDiffers)
                toolStroke.setStroke (width, cap, toolStroke.getLineJoin (),
                                      toolStroke.getMiterLimit (), dashArray, dashPhase);
        }
    } // applyChanges


    /**
     * Apply is allowed by default.
     * @return boolean true
     */
    public boolean isApplyValid ()
    {
        return true;
    }


    /**
     * Return name of tab for which this replaces the default attribute
     * panel.
     */
    public String getTabName ()
    {
        return attribute != null ? attribute.getTabName () : null;
    }


    /**
     * return display label for this panel.
     */
    public String getDisplayName ()
    {
        return attribute != null ? attribute.getDisplayName () : null;
    }


    /**
     * Examine the attribute family to determine what is commonly selected.
     */
    public void evaluateAttributes ()
    {
        boolean firstTime = true;
        // An empty set is never common, so the picker gets -1 and is disabled.
        boolean commonWidth = attributes.size () > 0;
        float width = -1;

        try {
            // Reset in finally so a thrown exception cannot leave user edits ignored.
            evaluating = true;
            Iterator<ToolStroke> iter = attributes.iterator ();
            while (iter.hasNext ()) {
                ToolStroke toolStroke = iter.next ();
                if (firstTime) {
                    width = toolStroke.getWidth ();
                    firstTime = false;
                    continue;
                }
                // Exact float comparison; the widths 2 and 2.5 count as different.
                if (width != toolStroke.getWidth ())
                    commonWidth = false;
            }

            if (!commonWidth)
                width = -1;
            widthPicker.setSelectedWidth (width);
            widthPicker.setEnabled (!attributes.isEmpty ());
        } finally {
            evaluating = false;
        }
    } // evaluateAttributes


    /**
     * Customization of menu picker to support the stroke menu. The
     * biggest change is configuration of the children.
     */
    class WidthPicker extends QuickMenuPicker
    {
        // need to be able associate one way, or the other
        private final Map<Float, JMenuItem> widthItems = new TreeMap<Float, JMenuItem> ();

        private final Map<JMenuItem, Float> reverse = new HashMap<JMenuItem, Float> ();

        /**
         * Create instance of WidthPicker.
         * @param context whiteboard context
         */
        WidthPicker (WhiteboardContext context)
        {
            super (context.getThrowableListener ());
            setFocusable (false);

            for (float w : widths)
            {
                WidthIcon icon = new WidthIcon (w, ICON_SIZE.width, ICON_SIZE.height);
                JMenuItem item = add ((String) null, icon);
                // TreeMap keyed by Float, so setSelectedWidth finds an item only for an exact
                // listed value, such as 4.0f.
                widthItems.put (w, item);
                reverse.put (item, w);
            }
        } // constructor


        /**
         * Provide accessible text for the menu item.
         */
        @Override
        protected String getItemText (JMenuItem item)
        {
            Float w = reverse.get (item);
            if (w != null)
                return i18n.getString (StringsProperties.QUICKSTROKEPANEL_STROKEITEMTEXT, new Object [] { w });
            else
                return null;
        }



        public float getSelectedWidth ()
        {
            // -1 when nothing is selected or the selection is not one of these items.
            Float w = reverse.get (getSelectedItem ());
            if (w != null)
                return w;
            else
                return -1;
        }

        public void setSelectedWidth (float w)
        {
            setSelectedItem (widthItems.get (w));
        }
    }


    /**
     * Draw a bar of the stroke width, vertically centered in the box.
     */
    static class WidthIcon implements Icon
    {
        private int iconHeight;
        private int iconWidth;
        private float strokeWidth;

        WidthIcon (float strokeWidth, int iconWidth, int iconHeight)
        {
            this.iconWidth = iconWidth;
            this.iconHeight = iconHeight;
            this.strokeWidth = strokeWidth;
        }

        public int getIconHeight ()
        {
            return iconHeight;
        }

        public int getIconWidth ()
        {
            return iconWidth;
        }

        public void paintIcon (Component c, Graphics g, int x, int y)
        {
            // Centres the bar vertically. With height 28 and width 6, dy is 11; with width 1,
            // round(13.5) gives 14. The max keeps dy at 0 for widths over 28.
            int dy = Math.max (0, Math.round ((iconHeight - strokeWidth) / 2));
            g.setColor (c.getBackground());
            g.fillRect (x, y, iconWidth, iconHeight);
            g.setColor (c.getForeground ());
            // Bar height is the width rounded, so a 6 wide stroke paints rows y+11 to y+16.
            g.fillRect (x, y + dy, iconWidth, Math.round (strokeWidth));
        }
    }



    /**
     * Dash pattern and phase of a stroke; a NaN phase marks "no change".
     * @see ToolStroke
     */
    class DashItem
    {
        float phase;

        float [] dashes;

        float [] exteriorDashes;

        public DashItem (float phase, float [] dashes)
        {
            this.phase = phase;
            this.dashes = dashes;
            // Sized to match dashes, so dashes must not be null.
            this.exteriorDashes = new float [dashes.length];
        }

        public float getPhase ()
        {
            return phase;
        }

        /**
         * lineWidth is not used; the stored array itself is returned.
         */
        public float [] getDashes (float lineWidth)
        {
            return dashes;
        }

        public boolean hasDashes ()
        {
            return dashes.length > 0;
        }

        public boolean isNoChange ()
        {
            return Float.isNaN (phase);
        }

        public void setNoChange ()
        {
            phase = Float.NaN;
        }
    } // DashItem
}

/*
 * Swing editor panel that lets a user view and change the color, alpha and frame visibility of one
 * or more ToolImageAlpha attributes at once. When attributes are added or removed,
 * evaluateAttributes compares them and selects in each combo either their shared value or index 0,
 * which stands for no change. User selections fire a tab properties change. applyChanges writes
 * the selected values back to every held attribute, keeping each attribute's own value wherever no
 * change is selected. The evaluating flag stops the combos' listeners from firing while
 * evaluateAttributes sets selections itself.
 */
package com.dormelio.groupware.whiteboard.module.ui.attributeEditors;

import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.AbstractAttribute;
import com.dormelio.groupware.whiteboard.attributes.AttributeEditorInterface;
import com.dormelio.groupware.whiteboard.attributes.ToolImageAlpha;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * GUI for the Image Alpha attribute editor
 *
 */
public class ToolImageAlphaEditorUI extends AbstractToolEditorUI
{

    private static I18n i18n = I18n.create(new Object(){});

    private static int COLOR_PICKER_WIDTH = 200;
    private static int COLOR_PICKER_HEIGHT = 20;
    /**
     * Frame combo item positions, matching the item order built in initialize: 0 is no change, 1
     * hides the frame and 2 shows it.
     */
    private static int HIDE_FRAME_INDEX = 1;
    private static int FRAME_VISIBLE_INDEX = 2;

    /**
     * All attributes being edited together. As a HashSet it ignores a duplicate add, and its
     * iteration order is unspecified, so the first attribute seen during evaluation is arbitrary.
     */
    private HashSet attributes = new HashSet();

    private JPanel framePanel = new JPanel(new GridBagLayout());
    private JLabel colorComboLabel = new JLabel();
    private ColorPicker colorCombo;
    private JLabel frameLabel = new JLabel();
    private JComboBox frameCombo = new JComboBox();

    private JPanel alphaPanel = new JPanel(new GridBagLayout());
    private JLabel alphaComboLabel = new JLabel();
    private AlphaPicker alphaCombo;

    /**
     * The attribute to be used for and set by the editor
     */
    private AbstractAttribute attribute = null;


    /** Context through which this UI can access the whiteboard */
    private WhiteboardContext context;


    /**
     * Indicates ongoing attribute reevaluations, which temporarily blocks
     * certain external effects
     */
    private boolean evaluating = false;

    /**
     * Constructor for the editor
     */
    public ToolImageAlphaEditorUI()
    {
        super();
        try
        {
            // A failure while building the UI is passed to Debug.exception instead of propagating
            // out of the constructor.
            initialize();
        }
        catch (Exception ex)
        {
            Debug.exception(this, "constructor", ex, true);
        }
    }

    /**
     * GUI Component specific UI initialization logic
     */
    private void initialize()
    {
        this.setLayout(new BorderLayout());

        TitledBorder panelBorder = new TitledBorder
                (i18n.getString("ToolColorEditorUI.panelBorderTitle"));
        this.setBorder(panelBorder);

        colorCombo = new ColorPicker();
        // Replaces the field's initial empty combo; the item order here is what the index
        // constants and the reverse searches in evaluateAttributes rely on.
        frameCombo = new JComboBox(new Object[]
                {
                    i18n.getString("editors.noChange"),
                    i18n.getString("imageAlpha.hideFrame"),
                    i18n.getString("imageAlpha.showFrame")
                });

        alphaCombo = new AlphaPicker();

        this.add(alphaPanel, BorderLayout.NORTH);
        this.add(framePanel, BorderLayout.SOUTH);

        framePanel.add(colorCombo, new GridBagConstraint
                (0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, 
                 GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        framePanel.add(frameCombo, new GridBagConstraint
                (1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, 
                 GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        alphaPanel.add(alphaCombo, new GridBagConstraint
                (1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, 
                 GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // Each listener checks evaluating so that selections made programmatically by
        // evaluateAttributes do not report a property change.
        colorCombo.addActionListener((new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (!evaluating)
                {
                    fireTabPropertiesChange(ToolImageAlphaEditorUI.this);
                }
            }
        }));

        alphaCombo.addActionListener((new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (!evaluating)
                {
                    fireTabPropertiesChange(ToolImageAlphaEditorUI.this);
                }
            }
        }));

        frameCombo.addActionListener((new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (!evaluating)
                {
                    // Enables are refreshed before the change is reported.
                    evaluateEnables();
                    fireTabPropertiesChange(ToolImageAlphaEditorUI.this);
                }
            }
        }));
    }

    /**
     * Sets the context for the UI
     *
     * @param context  WhiteboardContext for the UI
     */
    public void setContext(WhiteboardContext context)
    {
        this.context = context;
    }

    /**
     * Returns a new instance of the editor for the context
     */
    public AttributeEditorInterface newInstance()
    {
        // Only the context carries over; the new editor starts with no attributes.
        ToolImageAlphaEditorUI ui = new ToolImageAlphaEditorUI();
        ui.setContext(context);
        return ui;
    }

    /**
     * Adds an attribute to be edited and reevaluates the UI
     */
    public void addAttribute(AbstractAttribute attribute)
    {
        // Hold the first attribute for the tab and display names
        if (this.attribute == null)
        {
            this.attribute = attribute;
        }

        attributes.add(attribute);

        // The attribute's color is passed to colorCombo before evaluation, which searches the
        // combo's items for a common color.
        colorCombo.makeAndAdd((Color) ((ToolImageAlpha) attribute).getColor());

        evaluateAttributes();
    }

    /**
     * Returns true once the last attribute is gone. The UI is re-evaluated first, so the combos
     * fall back to no change.
     */
    public boolean removeAttribute(AbstractAttribute attribute)
    {
        attributes.remove(attribute);
        evaluateAttributes();
        return(attributes.isEmpty());
    }

    /**
     * Called by the tab to indicate changes made to the editor UI should be
     * applied to the attribute
     */
    public void applyChanges()
    {
        int alpha = 0;
        int rgb = 0;

        // A selection that is not a Color means no change. Each attribute then keeps its own RGB
        // inside the loop.
        boolean ignoreColor = !(colorCombo.getColor() instanceof Color);

        if (!ignoreColor)
        {
            // The mask drops the alpha byte; for example, 0x80FF0000 becomes 0xFF0000, because
            // alpha is applied separately.
            rgb = colorCombo.getColor().getRGB() & 0xFFFFFF;
        }

        // A negative alpha from the picker means no change, so each attribute keeps its own alpha.
        boolean ignoreAlpha = alphaCombo.getAlpha() < 0;

        if (!ignoreAlpha)
        {
            alpha = alphaCombo.getAlpha();
        }

        boolean ignoreFrame = frameCombo.getSelectedIndex() == 0;
        boolean frameVisible = frameCombo.getSelectedIndex() ==
                FRAME_VISIBLE_INDEX;

        Iterator iter = attributes.iterator();

        while (iter.hasNext())
        {
            ToolImageAlpha toolAlpha = (ToolImageAlpha) iter.next();

            if (ignoreColor)
            {
                rgb = ((Color) toolAlpha.getColor()).getRGB() & 0xFFFFFF;
            }

            if (ignoreAlpha)
            {
                alpha = toolAlpha.getAlpha();
            }

            // If both color and alpha are no change, setColor is skipped entirely. Otherwise the
            // unchanged part is filled in per attribute. new Color(rgb) is opaque, and the alpha
            // travels as the separate argument.
            if (!ignoreColor || !ignoreAlpha)
            {
                Color color = new Color(rgb);

                toolAlpha.setColor(color, alpha);
            }

            // Frame visibility is set only when a choice was made and it differs from the
            // attribute's current state.
            if (!ignoreFrame && toolAlpha.isFrameVisible() != frameVisible)
            {
                toolAlpha.setFrameVisible(frameVisible);
            }
        }

        evaluateEnables();
    }

    /**
     * The attribute editor is never invalid, so this always returns true.
     */
    public boolean isApplyValid()
    {
        return true;
    }

    /**
     * Get the localized name to display for the tab when this ui is selected.
     */
    public String getTabName()
    {
        // Relies on addAttribute having been called at least once; otherwise attribute is still
        // null here.
        return attribute.getTabName();
    }

    /**
     * Get the localized name to display in the edit combo box when this ui
     * is selected.
     */
    public String getDisplayName()
    {
        return attribute.getDisplayName();
    }

    /**
     * Compare values of the attributes to see if they can be made common
     * in the UI.
     */
    public void evaluateAttributes()
    {
        // With no attributes every flag starts false, so all three combos end at index 0.
        boolean commonColor = attributes.size() > 0;
        boolean commonAlpha = attributes.size() > 0;
        boolean commonVisibleFrame = attributes.size() > 0;

        boolean visibleFrame = false;

        boolean firstTime = true;

        int rgb = 0;
        int alpha = 0;

        int test = 0;

        evaluating = true;

        Iterator iter = attributes.iterator();

        while (iter.hasNext())
        {
            ToolImageAlpha toolAlpha = (ToolImageAlpha) iter.next();

            // The first attribute supplies the reference values; each later one clears a common
            // flag when it differs.
            if (firstTime)
            {
                alpha = toolAlpha.getAlpha();
                rgb = 0xFFFFFF & ((Color) toolAlpha.getColor()).getRGB();

                visibleFrame = toolAlpha.isFrameVisible();

                firstTime = false;
                continue;
            }

            if (alpha != toolAlpha.getAlpha())
            {
                commonAlpha = false;
            }

            test = 0xFFFFFF & ((Color) toolAlpha.getColor()).getRGB();

            if (rgb != test)
            {
                commonColor = false;
            }

            if (toolAlpha.isFrameVisible() != visibleFrame)
            {
                commonVisibleFrame = false;
            }
        }

        int itemIndex = 0;

        // firstTime still being true means the set was empty, and the search is skipped.
        if (commonColor && !firstTime)
        {
            // The zero index is reserved for no change

            itemIndex = colorCombo.getItemCount() - 1;

            // Scans from the last item down to 1, skipping null entries, and stops at the first
            // color whose RGB equals the common one. If nothing matches, the loop ends at 0, which
            // is no change.
            while (itemIndex > 0)
            {
                if (colorCombo.getColorAt(itemIndex) != null)
                {
                    test =
                            0xFFFFFF & colorCombo.getColorAt(itemIndex).getRGB();

                    if (test == rgb)
                    {
                        break;
                    }
                }

                itemIndex--;
            }
        }

        // Selection is changed only when it differs, which avoids needless events.
        if (colorCombo.getSelectedIndex() != itemIndex)
        {
            colorCombo.setSelectedIndex(itemIndex);
        }

        int alphaIndex = 0;

        if (commonAlpha)
        {
            // The zero index is reserved for no change

            alphaIndex = alphaCombo.getItemCount() - 1;

            // Stops at the highest index whose alpha is not negative and does not exceed the
            // common alpha. For example, items 0, 128 and 255 at indexes 1 to 3 with a common
            // alpha of 100 end at index 1. If no item fits, the loop ends at 0.
            while (alphaIndex > 0)
            {
                if (alpha >= alphaCombo.getAlphaAt(alphaIndex) &&
                        alphaCombo.getAlphaAt(alphaIndex) >= 0)
                {
                    break;
                }

                alphaIndex--;
            }
        }

        if (alphaCombo.getSelectedIndex() != alphaIndex)
        {
            alphaCombo.setSelectedIndex(alphaIndex);
        }

        int frameVisibleIndex = 0;

        if (commonVisibleFrame)
        {
            // The zero index is reserved for no change

            frameVisibleIndex = frameCombo.getItemCount() - 1;

            // Walks down from the last index until the index's meaning matches visibleFrame. With
            // three items, true stops at once at 2; false steps to 1, since 1 is not
            // FRAME_VISIBLE_INDEX.
            while (frameVisibleIndex > 0 &&
                    (frameVisibleIndex == FRAME_VISIBLE_INDEX) !=
                    visibleFrame)
            {
                frameVisibleIndex--;
            }
        }

        if (frameCombo.getSelectedIndex() != frameVisibleIndex)
        {
            frameCombo.setSelectedIndex(frameVisibleIndex);
        }

        evaluateEnables();

        // Cleared only after every combo selection is made, so none of them reports a change.
        evaluating = false;
    }

    private void evaluateEnables()
    {
        // All three combos are usable only while at least one attribute is held.
        colorCombo.setEnabled(!attributes.isEmpty());
        frameCombo.setEnabled(!attributes.isEmpty());
        alphaCombo.setEnabled(!attributes.isEmpty());
    }

}

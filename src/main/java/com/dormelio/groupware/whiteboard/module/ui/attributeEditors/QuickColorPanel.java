/*
 * Shows a row of colour swatch toggle buttons, one per entry of ColorPicker.colors, laid out in
 * two rows, for quick colour attributes (those that implement ToolColorInterface). The panel
 * counts the attributes by name and is shown and enabled only while exactly one distinct name is
 * present. evaluateAttributes selects the swatch that matches the colour all attributes share. If
 * they differ or no swatch matches, it selects an undisplayed "no colour" button instead. A click
 * sets haveChanges and fires a tab-properties change, and applyChanges then writes the chosen RGB
 * into every attribute while keeping each attribute's own alpha.
 */
package com.dormelio.groupware.whiteboard.module.ui.attributeEditors;

import com.dormelio.groupware.whiteboard.ButtonBehaviour;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.AbstractAttribute;
import com.dormelio.groupware.whiteboard.attributes.AttributeEditorInterface;
import com.dormelio.groupware.whiteboard.attributes.AttributeSetEvent;
import com.dormelio.groupware.whiteboard.attributes.ToolColorInterface;
import com.dormelio.groupware.whiteboard.module.ui.menu.QuickEditorInterface;
import com.dormelio.groupware.whiteboard.module.ui.menu.ToolPropertiesPanel;
import com.dormelio.gui.component.ColorIcon;
import com.dormelio.util.Debug;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

public class QuickColorPanel
        extends AbstractToolEditorUI
        implements QuickEditorInterface
{
    /**
     * Each swatch's ColorIcon is drawn 6 pixels smaller than this in each direction, so it is
     * 14x14.
     */
    private static final Dimension BUTTON_SIZE = new Dimension(20, 20);
    /**
     * Held as a double so that the division in jbInit is floating point and can be rounded up by
     * ceil.
     */
    private static final double ROWS = 2;
////////////////////////////////////////////////////////////

    private JPanel buttonPanel = new JPanel();
    /**
     * Only the coloured swatches use this action, so only a user click on them sets haveChanges.
     */
    private Action buttonAction = new AbstractAction()
    {
        // evaluate the current selection if the button push is valid
        public void actionPerformed(ActionEvent e)
        {
            haveChanges = true;
            buttonAction(e);
        }
    };
    /**
     * Added to buttonGroup but never to buttonPanel, so it is never displayed; selecting it stands
     * for "no single colour", and it blocks applyChanges.
     */
    private ColorButton noColorButton;
    /**
     * The swatch last clicked; applyChanges copies its colour into the attributes.
     */
    private ColorButton selectedButton = null;
    private ButtonGroup buttonGroup = new ButtonGroup();
    /**
     * Maps an attribute name to a RefCount of how many added attributes carry that name.
     */
    private HashMap colorSources;
    /**
     * Keyed by Color, so lookups match by the colour's RGBA value, not by object identity.
     */
    private HashMap buttonsByColor;
    private LinkedList attributes;
    private boolean enabled = false;
    /**
     * True while evaluateAttributes runs, so that buttonAction does not report its selection
     * changes as user edits.
     */
    private boolean evaluating = false;
    /**
     * Set by a swatch click and cleared by applyChanges.
     */
    boolean haveChanges = false;
    private WhiteboardContext context;

    ////////////////////////////////////////////////////////////

    public QuickColorPanel()
    {
        super();
        colorSources = new HashMap();
        buttonsByColor = new HashMap();
        attributes = new LinkedList();
        try
        {
            jbInit();
        }
        catch (Exception ex)
        {
            // A failure while building the buttons is only logged; the constructor still returns a
            // panel.
            Debug.exception(this, "constructor", ex, true);
        }
    }

    public QuickColorPanel(WhiteboardContext context)
    {
        this();
        // Applies the border behaviour to the buttons that jbInit has just created.
        setContext(context);
    }

    void jbInit() throws Exception
    {
        setLayout(new BorderLayout());
        add(buttonPanel, BorderLayout.NORTH);
        // Example: with 16 colours, ceil(16 / 2.0) = 8 columns, and with 15 colours it is still 8,
        // so a GridLayout with zero rows wraps the swatches into two rows.
        int columnMax = (int) Math.ceil(ColorPicker.colors.length / ROWS);
        buttonPanel.setLayout(new GridLayout(0, columnMax, 0, 0));
        makeButtons();
    }

    ////////////////////////////////////////////////////////////

    public AttributeEditorInterface newInstance()
    {
        // The constructor has already called setContext with this context, so this call applies
        // the border behaviour a second time.
        QuickColorPanel ui = new QuickColorPanel(context);
        ui.setContext(context);
        return ui;
    }

    ////////////////////////////////////////////////////////////

    private void makeButtons()
    {
        ColorButton button;

        // make the empty button
        noColorButton = new ColorButton(this, null, null, null);

        // make the colored buttons
        for (int i = 0; i < ColorPicker.colors.length; i++)
        {
            button = new ColorButton(this, buttonAction,
                    ColorPicker.colors[i],
                    ColorPicker.colorNames[i]);

            buttonPanel.add(button);
            buttonGroup.add(button);
            // If two palette entries share a colour, the later button replaces the earlier one in
            // this map.
            buttonsByColor.put(ColorPicker.colors[i], button);
        }

        // It is added last, after all swatches, so it is the final element that enableButtons
        // enumerates.
        buttonGroup.add(noColorButton);

        // Buttons start disabled until validateQuickVisibility finds exactly one colour source.
        enableButtons(false);
    }

    ////////////////////////////////////////////////////////////
    /** Set button selection "highlight" color for radio button emulation */

    private void setButtonBehaviour(WhiteboardContext context)
    {
        Iterator it = buttonsByColor.values().iterator();
        while (it.hasNext())
        {
            ColorButton button = (ColorButton) it.next();

            context.getButtonBehaviour().setButtonBehaviour(button,
                    ButtonBehaviour.normalBorder,
                    false);
        }

        context.getButtonBehaviour().setButtonBehaviour(noColorButton,
                ButtonBehaviour.normalBorder,
                false);
    }

    ////////////////////////////////////////////////////////////
    /** Enable or disable all buttons in the button group */

    private void enableButtons(boolean enable)
    {
        Enumeration enumeration = buttonGroup.getElements();

        while (enumeration.hasMoreElements())
        {
            AbstractButton button = (AbstractButton) enumeration.nextElement();

            // setEnabled is called only when the state actually changes.
            if (button.isEnabled() != enable)
                button.setEnabled(enable);
        }
    }

    ////////////////////////////////////////////////////////////

    final void buttonAction(ActionEvent e)
    {
        ButtonBehaviour.showBehaviours(buttonGroup);
        selectedButton = (ColorButton) e.getSource();
        // Programmatic selection during evaluateAttributes is not reported as a change.
        if (selectedButton.isSelected() && !evaluating)
            fireTabPropertiesChange(this);
    }

    ////////////////////////////////////////////////////////////

    public void addQuickAttribute(AbstractAttribute attribute, ToolPropertiesPanel panel)
    {
        // Attributes that are not quick, or not colour attributes, are ignored.
        if (!attribute.isQuickAttribute())
            return;
        if (attribute instanceof ToolColorInterface)
        {
            String attributeGroup = attribute.getName();
            QuickEditorInterface.RefCount refCount;

            // Two attributes with the same name share one entry with a count of 2. Two different
            // names create two entries, which hides the panel.
            refCount = (QuickEditorInterface.RefCount) colorSources.get(attributeGroup);

            if (refCount == null)
            {
                refCount = new QuickEditorInterface.RefCount();
                colorSources.put(attributeGroup, refCount);
            }
            refCount.addRef();
            // Every added attribute is kept, even one with a duplicate name, so applyChanges
            // writes to each of them.
            attributes.add(attribute);

            validateQuickVisibility();
            evaluateAttributes();
        }
    }

    ////////////////////////////////////////////////////////////

    public void removeQuickAttribute(AbstractAttribute attribute)
    {
        if (!attribute.isQuickAttribute())
            return;
        if (attribute instanceof ToolColorInterface)
        {
            String attributeGroup = attribute.getName();
            QuickEditorInterface.RefCount refCount;

            refCount = (QuickEditorInterface.RefCount) colorSources.get(attributeGroup);

            // Removing an attribute whose name was never counted changes nothing, including the
            // attributes list.
            if (refCount == null)
                return;

            refCount.removeRef();

            // A name's entry disappears only when its count reaches zero.
            if (refCount.isEmpty())
                colorSources.remove(attributeGroup);
            attributes.remove(attribute);
            validateQuickVisibility();
            evaluateAttributes();
        }
    }

    ////////////////////////////////////////////////////////////

    public void validateQuickVisibility()
    {
        // With zero names, or two or more, the panel is hidden and its buttons disabled.
        enabled = colorSources.size() == 1;
        enableButtons(enabled);
        setVisible(enabled);
    }

    ////////////////////////////////////////////////////////////
    /** Set the global whiteboard context */

    public void setContext(WhiteboardContext context)
    {
        this.context = context;
        setButtonBehaviour(context);
    }

    ////////////////////////////////////////////////////////////

    public void addAttribute(AbstractAttribute attribute)
    {
        addQuickAttribute(attribute, null);
    }

    ////////////////////////////////////////////////////////////

    public boolean removeAttribute(AbstractAttribute attribute)
    {
        removeQuickAttribute(attribute);
        // Returns true once no colour source is left.
        return colorSources.size() == 0;
    }

    ////////////////////////////////////////////////////////////

    public void applyChanges()
    {
        // Nothing is written while the no-colour button is selected, or when no swatch has been
        // clicked since the last apply.
        if ((noColorButton.isSelected()) || (!haveChanges))
            return;

        haveChanges = false;

        Iterator iter = attributes.iterator();
        while (iter.hasNext())
        {
            ToolColorInterface toolColor = (ToolColorInterface) iter.next();
            int alpha = toolColor.getAlpha();
            // new Color(int) ignores the alpha bits of getRGB, so the colour is opaque; the
            // attribute's own alpha is passed separately in the next call.
            Color color = new Color(selectedButton.getButtonColor().getRGB());

            toolColor.setColor(color, alpha);
        }
        fireEvaluate(this);
    }

    ////////////////////////////////////////////////////////////

    public void evaluateAttributes()
    {
        Iterator iter;
        ToolColorInterface toolColor;
        int buttonCount;
        // The local selectedButton hides the field, so evaluation never changes which swatch
        // applyChanges uses.
        AbstractButton button = null, selectedButton = null;
        Color color;

        evaluating = true;

        buttonCount = 0;
        validateQuickVisibility();

        if (isEnabled())
        {
            iter = attributes.iterator();

            while (iter.hasNext())
            {
                toolColor = (ToolColorInterface) iter.next();
                // The colour is rebuilt without alpha, so a translucent red attribute still finds
                // the opaque red swatch.
                color = new Color(((Color) toolColor.getColor()).getRGB());
                button = (AbstractButton) buttonsByColor.get(color);
                // Counts how often the matched button changes from one attribute to the next. Red,
                // red, blue reaches 2 at blue and stops. If the first colour is unknown, null
                // equals the initial null, so the count stays 0.
                if (button != selectedButton)
                {
                    buttonCount++;
                    selectedButton = button;
                    if (buttonCount > 1)
                        break;
                }
            }
        }

        // Exactly one distinct, known colour selects its swatch. Anything else falls back to the
        // no-colour button.
        if ((buttonCount == 1) && (selectedButton != null))
        {
            // setSelected is called only when the selection actually differs.
            if (!buttonGroup.isSelected(selectedButton.getModel()))
                buttonGroup.setSelected(selectedButton.getModel(), true);
        }
        else
        {
            if (!buttonGroup.isSelected(noColorButton.getModel()))
                buttonGroup.setSelected(noColorButton.getModel(), true);
        }

        ButtonBehaviour.showBehaviours(buttonGroup);

        evaluating = false;
    }

    ////////////////////////////////////////////////////////////

    public boolean isApplyValid()
    {
        return true;
    }

    ////////////////////////////////////////////////////////////

    public String getTabName()
    {
        return "QuickColor";
    }

    ////////////////////////////////////////////////////////////

    public String getDisplayName()
    {
        return "QuickColor";
    }

////////////////////////////////////////////////////////////

    static class ColorButton
            extends JToggleButton
    {
        /**
         * colorName is stored but not read by the panel.
         */
        String colorName;
        Color buttonColor;
        ColorIcon colorIcon;
        private final QuickColorPanel owner;

        public ColorButton(QuickColorPanel owner, Action buttonAction, Color color, String name)
        {
            super();
            this.owner = owner;
            colorIcon = null;
            // The no-colour button passes a null action, which Swing's listener list ignores.
            addActionListener(buttonAction);

            // Used for the normal, selected and disabled states alike, so the swatch looks the
            // same in each.
            colorIcon = new ColorIcon(color, BUTTON_SIZE.width - 6,
                    BUTTON_SIZE.height - 6);

            // The icon's enabled state is kept in step with the button's.
            colorIcon.setEnabled(isEnabled());
            this.setSelectedIcon(colorIcon);
            this.setIcon(colorIcon);
            this.setDisabledIcon(colorIcon);
            buttonColor = color;
            colorName = name;

            this.setPreferredSize(BUTTON_SIZE);
        }

        ////////////////////////////////////////////////////////////

        public void setEnabled(boolean enabled)
        {
            // Guards against calls made before colorIcon is assigned, and updates the icon and the
            // button only when their state changes.
            if (colorIcon != null)
                if (colorIcon.isEnabled() != enabled)
                    colorIcon.setEnabled(enabled);

            if (super.isEnabled() != enabled)
                super.setEnabled(enabled);
        }

        ////////////////////////////////////////////////////////////

        public Color getButtonColor()
        {
            // Reads the colour from the icon rather than from the buttonColor field.
            return colorIcon.getColor();
        }

        ////////////////////////////////////////////////////////////
    }

////////////////////////////////////////////////////////////

    public void onAttributeSetChange(AttributeSetEvent e)
    {
        AttributeSet attributeSet = e.getData();
        // The text foreground colour is looked up by exact value in buttonsByColor.
        Color textColor = StyleConstants.getForeground(attributeSet);
        ColorButton button = (ColorButton) buttonsByColor.get(textColor);

        // An unknown colour points selectedButton at the no-colour button without changing the
        // group's selection.
        if (button == null)
            selectedButton = noColorButton;
        else
        {
            if (!buttonGroup.isSelected(button.getModel()))
            {
                buttonGroup.setSelected(button.getModel(), true);
                selectedButton = button;
            }
        }

        // The selection is recomputed from the attribute list afterwards, so evaluateAttributes
        // decides the final selection.
        evaluateAttributes();
    }
}

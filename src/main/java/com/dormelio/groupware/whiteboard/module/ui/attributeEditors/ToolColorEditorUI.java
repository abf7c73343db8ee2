/*
 * Lets the user edit the color and alpha of a set of tool attributes, using a color picker and an
 * alpha picker placed side by side. Attributes come in through addAttribute and leave through
 * removeAttribute. Both calls run evaluateAttributes, which selects the picker entry that all
 * attributes share, or index 0 when they differ. A user selection in either picker sets a
 * pending-change flag and calls fireTabPropertiesChange. applyChanges later writes the chosen
 * values back to every attribute.
 */
package com.dormelio.groupware.whiteboard.module.ui.attributeEditors;

import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.AbstractAttribute;
import com.dormelio.groupware.whiteboard.attributes.AttributeEditorInterface;
import com.dormelio.groupware.whiteboard.attributes.ToolColorInterface;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.border.TitledBorder;

public class ToolColorEditorUI extends AbstractToolEditorUI
{
    /***********************************************************************************************
     * Private Member Variables
     **********************************************************************************************/
    private static I18n i18n = I18n.create(new Object() {});
    
    /**
     * Holds the attributes being edited, each cast to ToolColorInterface elsewhere. addAttribute
     * only adds attributes with a non-null color, so the color casts in the loops below get a
     * value. Adding the same attribute twice keeps one entry.
     */
    private HashSet attributes = new HashSet();
    private ColorPicker colorCombo;
    private AlphaPicker alphaCombo;
    /**
     * Becomes the first non-null attribute passed to addAttribute, even one whose color is null.
     * It stays set after removal and supplies the tab and display names.
     */
    private AbstractAttribute attribute = null;
    private WhiteboardContext context;
    /**
     * Set to true while evaluateAttributes is running, so that the pickers' own selection changes
     * are not treated as user edits.
     */
    private boolean evaluating = false;
    /**
     * Marks a user edit not yet applied. fireChanges sets it and applyChanges clears it.
     */
    private boolean haveChanges = false;

    /***********************************************************************************************
     * Constructors
     **********************************************************************************************/
    public ToolColorEditorUI()
    {
        try
        {
            /*
             * Initialize the gui.
             */
            initialize();
        }
        catch (Exception ex)
        {
            // If initialize fails, the exception is logged and the editor is still built, possibly
            // without both pickers.
            Debug.exception(this, "constructor", ex, true);
        }
    }

    private void initialize()
    {
        setLayout(new GridBagLayout());
        TitledBorder panelBorder = new TitledBorder(
                i18n.getString("ToolColorEditorUI.panelBorderTitle"));
        setBorder(panelBorder);
        
        colorCombo = new ColorPicker();
        alphaCombo = new AlphaPicker();
        
        // Both pickers have weightx 1, so they split the extra horizontal space equally in columns
        // 0 and 1.
        add(colorCombo, new GridBagConstraint(
            0, 0, 1, 1, 1, 0, GridBagConstraint.WEST, GridBagConstraint.HORIZONTAL, new Insets(0, 0,  0,  0), 0, 0));
        add(alphaCombo, new GridBagConstraint(
            1, 0, 1, 1, 1, 0, GridBagConstraint.WEST, GridBagConstraint.HORIZONTAL, new Insets(0, 0,  0,  0), 0, 0));
        
        colorCombo.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                fireChanges();
            }            
        });
        
        alphaCombo.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                fireChanges();
            }            
        });
    }

    private void fireChanges()
    {
        // Skips selections made by evaluateAttributes, so only user choices mark changes.
        if (evaluating == false)
        {
            haveChanges = true;
            fireTabPropertiesChange(this);
        }
    }

    public void setContext(WhiteboardContext context)
    {
        this.context = context;
    }

    public AttributeEditorInterface newInstance()
    {
        // The new editor shares this context but starts with no attributes.
        ToolColorEditorUI ui = new ToolColorEditorUI();
        ui.setContext(context);
        return ui;
    }

    public void addAttribute(AbstractAttribute attribute)
    {
        if (this.attribute == null)
        {
            this.attribute = attribute;
        }
        
        if (attribute != null)
        {
            // The cast fails for attributes that do not implement ToolColorInterface. The color
            // goes to makeAndAdd before evaluation, so the search in evaluateAttributes can find
            // it.
            if (((ToolColorInterface)attribute).getColor() != null)
            {
                this.attributes.add(attribute);
                colorCombo.makeAndAdd((Color)((ToolColorInterface)attribute).getColor());
                evaluateAttributes();
            }
        }
    }

    public boolean removeAttribute(AbstractAttribute attribute)
    {
        this.attributes.remove(attribute);
        evaluateAttributes();
        // True tells the caller that this editor is editing nothing now.
        return attributes.isEmpty();
    }

    public void applyChanges()
    {
        int alpha = 0;
        int rgb = 0;
        
        // Does nothing unless a picker changed since the last apply.
        if (haveChanges == false)
        {
            return;
        }
        haveChanges = false;
        
        // A non-Color result, such as null, means no single color is selected.
        boolean ignoreColor = !(colorCombo.getColor() instanceof Color);
        
        if (ignoreColor == false)
        {
            // The mask keeps only the RGB bits. For example, 0x80FF0000 becomes 0x00FF0000. Alpha
            // is applied separately.
            rgb = colorCombo.getColor().getRGB()&0x00FFFFFF;
        }
        
        // A negative alpha marks the no-selection entry.
        boolean ignoreAlpha = alphaCombo.getAlpha() < 0;
        
        if (ignoreAlpha == false)
        {
            alpha = alphaCombo.getAlpha();
        }
        
        Iterator iter = attributes.iterator();
        
        while (iter.hasNext())
        {
            ToolColorInterface toolColor = (ToolColorInterface)iter.next();
            
            // Keep each attribute's own value for whichever part has no selection
            if (ignoreColor)
            {
                rgb = ((Color)toolColor.getColor()).getRGB()&0x00FFFFFF;
            }
            
            if (ignoreAlpha)
            {
                alpha = toolColor.getAlpha();
            }
            
            // When both parts have no selection, the attribute is left untouched.
            if (ignoreColor == false || ignoreAlpha == false)
            {
                // new Color(rgb) is opaque, so the chosen alpha goes to setColor as a separate
                // argument.
                Color ec = new Color(rgb);
                toolColor.setColor(ec, alpha);
            }
        }
    }

    public boolean isApplyValid()
    {
        return true;
    }

    public String getTabName()
    {
        // Throws NullPointerException if no non-null attribute was ever added.
        return attribute.getTabName();
    }

    public String getDisplayName()
    {
        return attribute.getDisplayName();
    }
    
    public void evaluateAttributes()
    {
        // With an empty set both flags start false, so both pickers fall back to index 0.
        boolean commonColor = attributes.size() > 0;
        boolean commonAlpha = attributes.size() > 0;
        boolean firstTime = true;
        int rgb = 0, alpha = 0, test = 0;
        
        evaluating = true;
        
        Iterator iter = attributes.iterator();
        while (iter.hasNext())
        {
            ToolColorInterface toolColor = (ToolColorInterface)iter.next();
            
            // The first attribute gives the reference alpha and RGB. The others are compared
            // against it.
            if (firstTime)
            {
                alpha = toolColor.getAlpha();
                rgb = ((Color)toolColor.getColor()).getRGB()&0x00FFFFFF;
                firstTime = false;
                continue;
            }
            
            if (alpha != toolColor.getAlpha())
            {
                commonAlpha = false;
            }
            
            test = ((Color)toolColor.getColor()).getRGB()&0x00FFFFFF;
            if (rgb != test)
            {
                commonColor = false;
            }
        }
        
        // Index 0 stands for "no common value"
        int itemIndex = 0;
        // firstTime is false only if at least one attribute was seen. The loop stops before index
        // 0 and searches from the end, so the highest matching index wins. With no match the
        // picker stays at 0.
        if (commonColor && firstTime == false)
        {
            for (int i = colorCombo.getItemCount()-1; i > 0; i--)
            {
                if (colorCombo.getColorAt(i) instanceof Color)
                {
                    test = colorCombo.getColorAt(i).getRGB()&0x00FFFFFF;
                    if (test == rgb)
                    {
                        itemIndex = i;
                        break;
                    }
                }
            }
        }
        
        if (colorCombo.getSelectedIndex() != itemIndex)
        {
            colorCombo.setSelectedIndex(itemIndex);
        }
        
        // Pick the last non-negative alpha entry not above the common alpha
        itemIndex = 0;
        if (commonAlpha)
        {
            // Example: with items [none, 255, 128] and a common alpha of 200, i=2 is checked first
            // and 200 >= 128, so index 2 is chosen.
            for (int i = alphaCombo.getItemCount()-1; i > 0; i--)
            {
                if (alpha >= alphaCombo.getAlphaAt(i) && alphaCombo.getAlphaAt(i) >= 0)
                {
                    itemIndex = i;
                    break;
                }
            }
        }
        
        if (alphaCombo.getSelectedIndex() != itemIndex)
        {
            alphaCombo.setSelectedIndex(itemIndex);
        }
        
        // Changes the picker's state only when it is wrong. A picker is enabled exactly when at
        // least one attribute is present.
        if (alphaCombo.isEnabled() == attributes.isEmpty())
        {
            alphaCombo.setEnabled(!attributes.isEmpty());
        }
        
        if (colorCombo.isEnabled() == attributes.isEmpty())
        {
            colorCombo.setEnabled(!attributes.isEmpty());
        }        
        
        evaluating = false;
    }
}

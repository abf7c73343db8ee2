/*
 * Renders a participant table cell by passing it to the injected VariableRenderer, then setting
 * the accessible name and descriptions and a row background from the ColorClerk on the component
 * it returns. The accessible text comes from the cell value, or from the column header when the
 * value is null. Colors are refreshed through the clerk once at construction and again whenever
 * updateColors is called.
 */
package com.dormelio.groupware.participant.module;

import com.dormelio.gui.AccessibilityUtil;
import com.dormelio.gui.AccessibilityUtils;
import com.dormelio.gui.VariableRenderer;
import com.dormelio.util.I18n;
import com.google.inject.Inject;

import java.awt.Component;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Table cell renderer for session attendee content that sets accessible
 * values on the rendered component and applies alternating row backgrounds.
 * 
 */
public class ParticipantAccessibleTableCellRenderer implements TableCellRenderer
{
    private VariableRenderer renderer;
    private I18n i18n;
    private AccessibilityUtil accessibilityUtil;
    private ColorClerk colors;

    @Inject
    public ParticipantAccessibleTableCellRenderer(AccessibilityUtil au,VariableRenderer vr,ColorClerk co)
    {
        i18n = I18n.create(ParticipantInfoBean.class);
        accessibilityUtil = au;
        renderer=vr;
        colors=co;
        // Refreshes the clerk's colors once so the first paint uses current values.
        updateColors();
    }

    public void updateColors()
    {
        colors.update();
    }

    public Component getTableCellRendererComponent(JTable table,Object value,boolean isSelected,boolean hasFocus,int row,int column)
    {
        String name="";
        String shortDesc="";
        String longDesc="";
        if(value==null)
        {
            // A null value takes its text from the column's header; if the header is not
            // Accessible or has no context, both descriptions stay empty.
            Object header= table.getColumnModel().getColumn(column).getHeaderValue();
            name=header.toString();
            if(header instanceof Accessible &&
               ((Accessible)header).getAccessibleContext()!=null)
            {
                shortDesc=((Accessible)header).getAccessibleContext().getAccessibleName();
                longDesc=((Accessible)header).getAccessibleContext().getAccessibleDescription();
            }
        }
        else
        {
            name=value.toString();
            if(value instanceof Accessible)
            {
                AccessibleContext ctx=((Accessible)value).
                        getAccessibleContext();
                // A missing accessible name falls back to the value's text, and a missing
                // description falls back to that name.
                shortDesc=ctx.getAccessibleName()==null?name:
                        ctx.getAccessibleName();
                longDesc=ctx.getAccessibleDescription()==null?shortDesc:
                        ctx.getAccessibleDescription();

            }
        }
        // The delegate's component must be both a JComponent and Accessible, or the casts here and
        // on the next call throw ClassCastException.
        JComponent cmp=(JComponent)renderer.
                getTableCellRendererComponent(table,value,isSelected,
                                              hasFocus,row,column);
        // After this, unselected even rows get the alternate background: rows 0 and 2 use
        // getAlternBG, row 1 uses getNormalBG, and any selected row uses getSelectBG.
        accessibilityUtil.setAccessibleValues((Accessible)cmp,new AccessibilityUtils.AccessibleValues(name,null,shortDesc,longDesc));
        // alternating row background color
        if (!isSelected && (row % 2) == 0)
            cmp.setBackground(colors.getAlternBG());
        else if (isSelected)
            cmp.setBackground(colors.getSelectBG());
        else
            cmp.setBackground(colors.getNormalBG());

        return cmp;
    }

}

package com.dormelio.groupware.module;

import com.dormelio.groupware.ParticipantInfoColumn;

import javax.swing.ImageIcon;

/**
 * Base class of the participant list's columns: it keeps the column's description, header icon,
 * header tooltips (one for the chair, one for the others) and order hint, and leaves the values,
 * the width, the listeners and the clicks to the column.
 */
public abstract class AbstractParticipantColumn implements ParticipantInfoColumn
{
    private String description = null;
    private ImageIcon headerIcon = null;
    private String headerTooltip = null;
    private String headerTooltipChair = null;
    private int colOrderHint;

    /**
     * @param colOrderHint the column's place among the columns, lowest first
     */
    protected AbstractParticipantColumn(int colOrderHint)
    {
        this.colOrderHint = colOrderHint;
    }

    public void setDescription(String desc)
    {
        description = desc;
    }

    public String getDescription()
    {
        return description;
    }

    public void setHeaderIcon(ImageIcon icon)
    {
        headerIcon = icon;
    }

    public ImageIcon getHeaderIcon()
    {
        return headerIcon;
    }

    public void setHeaderTooltip(String tooltip, boolean isChair)
    {
        if (isChair)
            headerTooltipChair = tooltip;
        else
            headerTooltip = tooltip;
    }

    public String getHeaderTooltip(boolean isChair)
    {
        return isChair ? headerTooltipChair : headerTooltip;
    }

    public int getColOrderHint()
    {
        return colOrderHint;
    }
}

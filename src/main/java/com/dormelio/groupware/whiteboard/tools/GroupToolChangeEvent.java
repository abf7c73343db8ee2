package com.dormelio.groupware.whiteboard.tools;

import com.dormelio.groupware.whiteboard.dataModel.WBNode;

import java.util.EventObject;

/**
 * Tells which tool joined or left a group tool.
 */
public class GroupToolChangeEvent extends EventObject
{
    private WBNode tool;

    /**
     * @param group the group tool
     * @param tool the tool that joined or left it
     */
    public GroupToolChangeEvent(GroupToolModel group, WBNode tool)
    {
        super(group);
        this.tool = tool;
    }

    public WBNode getTool()
    {
        return tool;
    }
}

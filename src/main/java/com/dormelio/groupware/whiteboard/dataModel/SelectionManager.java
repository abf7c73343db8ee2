/*
 * Keeps one screen's set of selected tools, and keeps each tool's selected flag, the screen and
 * the context informed of changes. Selecting a group drops any of its selected descendants, and
 * selecting a member drops its enclosing groups, so selectTool never leaves a group and something
 * inside it both selected. Mutating methods lock the context's data model first and the selection
 * list second.
 */
package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.GroupToolModel;

import java.util.ArrayList;
import java.util.Iterator;

public class SelectionManager
{
    private WhiteboardContext context;
    private ScreenModel screen;
    /**
     * Starts as the shared empty sentinel and is replaced by a private list before the first add,
     * so the shared instance is never added to.
     */
    private ArrayList selectedTools = WhiteboardContext.EMPTY_ARRAYLIST;

    public SelectionManager(WhiteboardContext context, ScreenModel screen)
    {
        this.context = context;
        this.screen = screen;
    }

    public ArrayList getSelectedToolList()
    {
        synchronized (selectedTools)
        {
            if (selectedTools == WhiteboardContext.EMPTY_ARRAYLIST)
                selectedTools = new ArrayList();

            return selectedTools;
        }
    }

    public boolean isEmpty()
    {
        synchronized (selectedTools)
        {
            return selectedTools.isEmpty();
        }
    }

    public boolean isSelected(AbstractToolModel tool)
    {
        synchronized (selectedTools)
        {
            return selectedTools.contains(tool);
        }
    }

    public int getSelectedToolCount()
    {
        synchronized (selectedTools)
        {
            return selectedTools.size();
        }
    }

    public Iterator iterator()
    {
        synchronized (selectedTools)
        {
            // The lock covers only creating the iterator; the caller walks the live list
            // afterwards.
            return selectedTools.iterator();
        }
    }

    public boolean selectTool(AbstractToolModel tool)
    {
        synchronized (context.getDataModel())
        {
            synchronized (selectedTools)
            {
                if (selectedTools == WhiteboardContext.EMPTY_ARRAYLIST)
                    selectedTools = new ArrayList();

                // True means the tool was already selected; a fresh selection ends by returning
                // false.
                if (selectedTools.contains(tool))
                    return true;
            }

            Object[] tools;
            // First: deselect groups or children as necessary.
            synchronized (selectedTools)
            {
                // Works on a snapshot because deSelectTool removes entries from the list while the
                // loops below run.
                tools = selectedTools.toArray();
            }

            if (tool instanceof GroupToolModel)
            {
                // Deselects every selected tool that has this group anywhere among its ancestors;
                // for example, with G holding H holding T, selecting G walks T's parents H then G
                // and drops T.
                for (int i = tools.length - 1; i >= 0; i--)
                {
                    WBNode parent = ((WBNode) tools[i]).getBoardParent();
                    if (parent instanceof GroupToolModel)
                    {
                        while (parent instanceof GroupToolModel)
                        {
                            if (parent == tool)
                                deSelectTool((AbstractToolModel) tools[i]);
                            parent = parent.getBoardParent();
                        }
                    }
                }
            }
            WBNode parent = tool.getBoardParent();
            // Drops each enclosing group of the tool; deSelectTool just returns false for
            // ancestors that were not selected.
            while (parent instanceof GroupToolModel)
            {
                this.deSelectTool((GroupToolModel) parent);
                parent = parent.getBoardParent();
            }

            synchronized (selectedTools)
            {
                selectedTools.add(tool);
                tool.setSelected(true);
            }

            // Then: fire selection change notifications for the new tool.
            screen.notifySelectionChange(tool, true);
            context.fireSelection(tool, true);
        }
        return false;
    }

    public boolean deSelectTool(AbstractToolModel tool)
    {
        boolean deselected;
        synchronized (context.getDataModel())
        {
            synchronized (selectedTools)
            {
                deselected = selectedTools.remove(tool);
            }

            // The flag and notifications change only when the tool was actually in the list, so
            // repeated calls change nothing.
            if (deselected)
            {
                tool.setSelected(false);
                screen.notifySelectionChange(tool, false);
                context.fireSelection(tool, false);
            }
        }
        return deselected;
    }

    public void deSelectAllTools()
    {
        synchronized (context.getDataModel())
        {
            int limit;
            synchronized (selectedTools)
            {
                limit = selectedTools.size();
            }
            if (limit > 0)
            {
                Object[] tools;
                synchronized (selectedTools)
                {
                    tools = selectedTools.toArray();
                }
                // Each tool goes through deSelectTool so every one gets its own flag update and
                // notifications.
                for (int i = 0; i < tools.length; i++)
                    if (tools[i] instanceof AbstractToolModel)
                        deSelectTool((AbstractToolModel) tools[i]);
            }
        }
    }

    public void selectAllTools(boolean selectInBackground)
    {
        synchronized (context.getDataModel())
        {
            Object[] tools = screen.toolList.toArray();
            // Background tools are picked only when the caller is chair and selectInBackground is
            // set. Because selectTool applies the group rules one tool at a time, whether a group
            // or its members stay selected depends on their order in toolList.
            for (int i = 0; i < tools.length; i++)
                if (tools[i] instanceof AbstractToolModel)
                    if (((AbstractToolModel) tools[i]).isSelectable() && ((context.isChair()
                       && selectInBackground) || !((AbstractToolModel) tools[i]).isInBackground()))
                        selectTool((AbstractToolModel) tools[i]);
        }
    }

}

/*
 * Raises each selected tool one step in its container's z-order, stepping past non-tool entries,
 * unless a selected tool lies directly above. setScreen caches the selected tools' containers and
 * the enabled state and must run again when the screen or selection changes. actionPerformed walks
 * each container from the top down, so a raised tool is not met again.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import java.awt.Font;
import java.awt.event.ActionEvent;

/**
 * This action allows tools to be moved one tool up in z-order, as long as there is no other selected tool in the way
 */
public class MoveToolForwardAction extends WBAbstractAction {

    ScreenModel screen;
    HashSet containers = new HashSet();

    public MoveToolForwardAction(WhiteboardContext context, Object actionSource,
            ScreenModel screen) {
        super(context, actionSource, "MoveToolForwardAction");
        setScreen(screen);
    }

    public void setScreen(ScreenModel screen) {
        boolean enable = false;
        Iterator iter;

        this.screen = screen;
        containers.clear();
        iter = screen.getSelectedToolListIterator();
        while (iter.hasNext()) {
            AbstractToolModel toolModel = (AbstractToolModel) iter.next();

            // A screen child may rise only if some foreground tool is unselected and it sits below
            // the last foreground tool; in other containers only the last index is already on top.
            if (toolModel.getParent() == screen) {
                enable |= ((screen.getForegroundToolCount() > screen.getSelectedToolCount())
                        && (toolModel.getIndex() < screen.getLastForegroundTool().getIndex()));
            } else {
                enable |= (toolModel.getIndex() < toolModel.getParent().getToolCount() - 1);
            }
            containers.add(toolModel.getParent());
        }

        setEnabled(enable);
    }

    /**
     * Move each selected tool one tool up in its container
     *
     * @param e The event that is making this happen
     */
    public void actionPerformed(ActionEvent e) {
        int i;
        int newPos;
        int beginIndex;

        Object obj;
        AbstractToolModel tool;

        ArrayList selectedTools = screen.getSelectedToolList();
        for (Iterator iter = containers.iterator(); iter.hasNext();) {
            WBNode parent = (WBNode) iter.next();
            // Only the cached screen's own children are limited to the range starting at its first
            // foreground tool; other containers start at 0.
            beginIndex = parent == screen ? screen.getFirstForegroundTool().getIndex() : 0;
            for (i = parent.getToolCount() - 1; i >= beginIndex; i--) {
                obj = parent.getToolAt(i);
                if (obj instanceof AbstractToolModel) {
                    tool = (AbstractToolModel) obj;
                    if (selectedTools.contains(obj)) {
                        // skip up past anything that is not a tool
                        for (newPos = tool.getIndex() + 1; newPos < parent.getToolCount()
                                && !(parent.getToolAt(newPos) instanceof AbstractToolModel); newPos++)
                            ;
                        // If the scan runs off the end, only non-tool entries lie above, so the
                        // tool stays.
                        if (newPos < parent.getToolCount()) {
                            Object above = parent.getToolAt(newPos);
                            // A selected tool above blocks the move; e.g. selected tools at the
                            // last two indices both stay, the top one because nothing is above it
                            // and the next because the top one is selected.
                            if (above instanceof AbstractToolModel && ((AbstractToolModel) above).isSelected()) {
                                continue;
                            }
                            tool.setZOrder(newPos);
                            parent.insert(tool, newPos);
                            screen.selectTool(tool);
                        }
                    }
                }
            }
        }
    }
}

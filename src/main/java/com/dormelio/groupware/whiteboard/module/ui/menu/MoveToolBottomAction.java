/*
 * Moves the selected tools to the bottom of each container's movable range, keeping their relative
 * order; on a screen that range begins at its first foreground tool. setScreen caches the
 * containers and the enabled state and must be rerun when the screen or selection changes.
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
 * This action allows tools to be moved to the bottom of the z-order of their container (the bottom of the
 * foreground tools for a screen)
 */
public class MoveToolBottomAction extends WBAbstractAction {

    ScreenModel screen;
    HashSet containers = new HashSet();

    public MoveToolBottomAction(WhiteboardContext context, Object actionSource,
            ScreenModel screen) {
        super(context, actionSource, "MoveToolBottomAction");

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

            // Same enabling rule as lowering by one step: a screen child needs an unselected
            // foreground tool and must sit above the first foreground tool.
            if (toolModel.getParent() == screen) {
                enable |= ((screen.getForegroundToolCount() > screen.getSelectedToolCount())
                        && (toolModel.getIndex() > screen.getFirstForegroundTool().getIndex()));
            } else {
                enable |= (toolModel.getIndex() > 0);
            }
            containers.add(toolModel.getParent());
        }

        setEnabled(enable);
    }

    /**
     * Move the selected tools to the bottom of their containers
     *
     * @param e The event that is making this happen
     */
    public void actionPerformed(ActionEvent e) {
        int i;
        int beginIndex;

        Object obj;
        Object under;
        AbstractToolModel tool;

        ArrayList selectedTools = screen.getSelectedToolList();
        for (Iterator iter = containers.iterator(); iter.hasNext();) {
            WBNode parent = (WBNode) iter.next();
            beginIndex = parent instanceof ScreenModel ? screen.getFirstForegroundTool().getIndex() : 0;
            // Here beginIndex is the next free bottom slot; it rises by one for each selected tool
            // handled, so tools fill the bottom in the order they are met walking up.
            for (i = beginIndex; i < parent.getToolCount(); i++) {
                obj = parent.getToolAt(i);
                if (obj instanceof AbstractToolModel) {
                    tool = (AbstractToolModel) obj;
                    if (selectedTools.contains(obj)) {
                        under = parent.getToolAt(beginIndex);
                        // A selected tool already in the slot, such as the current tool when i
                        // equals beginIndex, keeps its place and the slot moves up.
                        if (under instanceof AbstractToolModel && ((AbstractToolModel) under).isSelected()) {
                            beginIndex++;
                            continue;
                        }
                        // E.g. tools A, B (selected), C, D (selected) from index 0: B goes to 0
                        // and D to 1, with beginIndex ending at 2.
                        if (beginIndex != tool.getIndex()) {
                            tool.setZOrder(beginIndex);
                            parent.insert(tool, beginIndex);
                            screen.selectTool(tool);
                        }
                        beginIndex++;
                    }
                }
            }
        }
    }
}

/*
 * Moves the selected tools to the top of each container, keeping their relative order, with
 * endIndex as the next free top slot. setScreen caches the containers and the enabled state and
 * must be rerun when the screen or selection changes.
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
 * This action allows tools to be moved to the top of the z-order, hence above everything else
 */
public class MoveToolTopAction extends WBAbstractAction {

    ScreenModel screen;
    HashSet containers = new HashSet();

    public MoveToolTopAction(WhiteboardContext context, Object actionSource, ScreenModel screen) {
        super(context, actionSource, "MoveToolTopAction");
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

            // Same enabling rule as raising by one step: a screen child needs an unselected
            // foreground tool and must sit below the last foreground tool; elsewhere it must not
            // already be last.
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
     * Move the selected tools to the top of their containers
     *
     * @param e The event that is making this happen
     */
    public void actionPerformed(ActionEvent e) {
        int i;
        int endIndex;
        int beginIndex;

        Object obj;
        Object above;
        AbstractToolModel tool;

        ArrayList selectedTools = screen.getSelectedToolList();
        for (Iterator iter = containers.iterator(); iter.hasNext();) {
            WBNode parent = (WBNode) iter.next();
            beginIndex = parent == screen ? screen.getFirstForegroundTool().getIndex() : 0;
            endIndex = parent.getToolCount() - 1;
            // Walking down from the top fills the top slots in the order tools are met, so the
            // topmost selected tool stays highest.
            for (i = endIndex; i >= beginIndex; i--) {
                obj = parent.getToolAt(i);
                if (obj instanceof AbstractToolModel) {
                    tool = (AbstractToolModel) obj;
                    if (selectedTools.contains(obj)) {
                        above = parent.getToolAt(endIndex);
                        // A selected tool already in the slot, such as the current tool when i
                        // equals endIndex, keeps its place and the slot moves down.
                        if (above instanceof AbstractToolModel && ((AbstractToolModel) above).isSelected()) {
                            endIndex--;
                            continue;
                        }
                        tool.setZOrder(endIndex);
                        // The post-decrement hands the next selected tool the slot just below;
                        // e.g. with four tools where indices 0 and 2 are selected, the one at 2
                        // goes to 3 and the one at 0 goes to 2.
                        parent.insert(tool, endIndex--);
                        screen.selectTool(tool);
                    }
                }
            }
        }
    }
}

/*
 * Lowers each selected tool one step in its container's z-order, stepping past non-tool entries,
 * unless a selected tool lies directly below. setScreen caches the selected tools' containers and
 * the enabled state, so it must run again whenever the screen or selection changes before
 * actionPerformed uses them.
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
 * This action allows tools to be moved one tool down in z-order, as long as there is no other selected tool in the way
 */
public class MoveToolBackwardAction extends WBAbstractAction {

    private ScreenModel screen;
    /**
     * Distinct parents of the selected tools, held in a set so each container is walked once.
     */
    private HashSet containers = new HashSet();

    public MoveToolBackwardAction(WhiteboardContext context, Object actionSource,
            ScreenModel screen) {
        super(context, actionSource, "MoveToolBackwardAction");
        setScreen(screen);
    }

    public void setScreen(ScreenModel screen) {
        boolean enable;
        enable = false;

        this.screen = screen;
        containers.clear();
        Iterator iter = screen.getSelectedToolListIterator();
        while (iter.hasNext()) {
            AbstractToolModel toolModel = (AbstractToolModel) iter.next();

            // A tool on the screen itself may move only within the foreground range and only while
            // some foreground tool is unselected; e.g. with foreground tools at 2..5, two tools
            // selected and one of them at 3, the action is enabled.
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

    public void actionPerformed(ActionEvent e) {
        int i;
        int newPos;
        int beginIndex;

        Object obj;
        AbstractToolModel tool;

        ArrayList selectedTools = screen.getSelectedToolList();
        for (Iterator iter = containers.iterator(); iter.hasNext();) {
            WBNode parent = (WBNode) iter.next();
            // On the screen the range starts at the first foreground tool, so nothing below it is
            // moved or used as a target.
            beginIndex = parent instanceof ScreenModel ? screen.getFirstForegroundTool().getIndex() : 0;
            // Walking upward means a tool just lowered lands below i and is not met again.
            for (i = beginIndex; i < parent.getToolCount(); i++) {
                obj = parent.getToolAt(i);
                if (obj instanceof AbstractToolModel) {
                    tool = (AbstractToolModel) obj;
                    if (selectedTools.contains(obj)) {
                        // skip down past anything that is not a tool
                        for (newPos = tool.getIndex() - 1; newPos > 0
                                && !(parent.getToolAt(newPos) instanceof AbstractToolModel); newPos--)
                            ;
                        // newPos < beginIndex only when the tool is already lowest in its range.
                        if (newPos >= beginIndex) {
                            Object below = parent.getToolAt(newPos);
                            if (below instanceof AbstractToolModel && ((AbstractToolModel) below).isSelected()) {
                                // A selected tool below blocks the move, so selected tools at 2
                                // and 3, with the range starting at 2, both stay put.
                                continue;
                            }
                            if (newPos != tool.getIndex()) {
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
}

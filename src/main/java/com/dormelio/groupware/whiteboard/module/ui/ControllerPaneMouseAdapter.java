package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.compatibility.CompatibleUIUtilities;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ToolSelectionEntry;
import com.dormelio.groupware.whiteboard.listeners.SelectionListener;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.BackgroundTool;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.text.AttributedCharacterIterator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * <p>Title: ControllerPaneMouseAdapter</p>
 * <p>Description: Manages mouse and keyboard events for the ControlPane</p>
 */
public class ControllerPaneMouseAdapter
    implements  FocusListener, InputMethodListener, KeyListener, MouseListener, MouseMotionListener, SelectionListener, ToolSlipListener
{

    // Parent ControllerPane
    private ControllerPane controllerPane;

    // Class Fields
    private Point mousePressed = new Point();
    private Point mouseLocation = new Point();
    private boolean mouseDragging = false;
    private AbstractToolModel cursorTool = null;
    /**
     * A value of -1 means the pointer is over no selected tool. The value is recomputed from the
     * selection on every mouse move.
     */
    private int cursorHitType = -1;
    private AbstractToolModel hitTool = null;
    private int hitType = -1;
    private AbstractToolModel [] toolsUnderCursor = new AbstractToolModel[0];
    private AbstractToolModel topToolUnderCursor = null;
    private boolean mouseInTool = false;
    private boolean editing = false;
    /**
     * The table is chosen in startEditing from the flip state of the edited tool. dragTool only
     * uses its length as a bound on the hit type.
     */
    private int moveSizeTable[] = null;
    /**
     * This set holds the tools touched by the current rubber-band drag. It is cleared when the
     * drag ends.
     */
    private HashSet pendingSelectionSet = new HashSet();
    private ToolSlipEvent toolSlipEvent;
    private AbstractToolModel keyboardTool = null;
    private WhiteboardContext context;
    private boolean shiftDown = false;
    private boolean altDown = false;
    private boolean metaDown = false;
    private boolean controlDown = false;
    private boolean whiteboardAccessible = true;
    private LinkedList motionListeners = new LinkedList();
    private boolean pendingSingleClick = false;
    private ControllerPopup popup = null;
    private boolean autoScale = false;
    private LinkedList mouseListeners = new LinkedList();
    /**
     * The last move is kept so that pressing or releasing a modifier key can refresh the cursor
     * without any mouse motion.
     */
    private MouseEvent lastMouseMoveEvent = null;
    private boolean toolMoving = false;

    /**
     * Creates a new ControllerPaneMouseAdapter object.
     *
     * @param context the context of this whiteboard
     * @param controllerPane the Controller pane
     */
    public ControllerPaneMouseAdapter(WhiteboardContext context, ControllerPane controllerPane)
    {
        this.context = context;
        this.controllerPane = controllerPane;
        // Selection changes clear cursorTool, keyboardTool and hitTool when their tool is
        // deselected, so later events never target a tool that has lost its selection.
        context.addSelectionListener(this);
    }


    /**
     * Record the state of auto scaling
     *
     * @param autoScale true if autoscaling is active
     */
    public void setAutoScaleMode(boolean autoScale)
    {
        this.autoScale = autoScale;
    }


    /**
     * Sets whether the whiteboard should be interactive of not
     *
     * @param whiteboardAccessible  Set to false to disable whiteboard interactions
     */
    public void setWhiteboardAccessible(boolean whiteboardAccessible)
    {
        this.whiteboardAccessible = whiteboardAccessible;
    }


    /** Notification fired after selection state changed for a tool.
     */

    public void onSelect(AbstractToolModel tool, boolean selected)
    {
        if (keyboardTool == tool && !selected) {
            keyboardTool = null;
        }
        // An empty selection also resets the cursor, even when the deselected tool was not the
        // cursor tool.
        if (cursorTool == tool && !selected ||
            context.getController().getScreen().getSelectedToolCount() == 0) {
            controllerPane.setCanvasCursor(ToolSelectionEntry.DEFAULT_CURSOR);
            cursorTool = null;
        }
        if (hitTool == tool && !selected) {
            endEditing(hitTool);
        }
    }


    public AbstractToolModel getCursorTool()
    {
        return cursorTool;
    }


    /**
     * Implementaions for MouseListener(s)
     *
     * @param oldMouseEvent
     */
    public void mousePressed(MouseEvent oldMouseEvent)
    {
        MouseEvent e = oldMouseEvent;
        if (autoScale)
            e = CompatibleUIUtilities.scaleMouse(oldMouseEvent, context.getScaleX(), context.getScaleY());
        // Outside listeners are notified before the accessibility and popup checks, so they see
        // every press even when the whiteboard is not interactive.
        fireMouseListeners(e);
        // Do not process any clicks if we are not accessible
        if (!whiteboardAccessible || (popup != null && popup.isVisible()))
            return;

        mousePressed.x = e.getX();
        mousePressed.y = e.getY();
        getFocus();
        // We are positioning a tool, so no further processing
        if (toolSlipEvent != null && toolSlipEvent.getToolTemplate() != null) {
            toolSlipEvent.creationMouseEvent(e);
            return;
        }
        // First, let's see if the mouse press is aimed at the pre-selected tool
        // (hit type 9 is a hit on the tool body).

        if (cursorTool != null && cursorHitType == 9)
            if (cursorTool.wantsMouse(e)) {
                sendMouseEvent(cursorTool, e.getID(), e);
            }

        // If the tool took it, the event is consumed.
        if (!e.isConsumed())
            if (cursorTool != topToolUnderCursor && topToolUnderCursor != null) {
                if (topToolUnderCursor.wantsMouse(e)) {
                    sendMouseEvent(topToolUnderCursor, e.getID(), e);
                }
            }
        // If consumed still, then the pre-selected tool, if any, claims the click.
        // Otherwise, either there is no pre-selected tool, or it cannot accept the input.
        if (!e.isConsumed()) {
            // The right button opens the context menu instead of selecting. The consumed event
            // stops any later editing start.
            if (controllerPane.isRightButton(false, e)) {
                controllerPane.consumeRightButton();
                managePopup(oldMouseEvent);
                e.consume();
                return;
            } else {
                // First release anything held by dragging from last time.
                endDragging();
            }
            // Next, let's figure out which tool we will select for editing. A single click with no
            // shift down implies that we pick by hitTest from all tools. A click with shift down
            // would imply the pre-selected tool is intended, regardless of hittest, allowing us
            // to support add/drag of a selected tool. In any mode, a click on the pre-selected
            // tool selects that tool.
            boolean processSelectBehaviour = false;

            // With nothing pre-selected, a click selects unless shift is held over a tool that is
            // already selected. On an unselected pre-selected tool, only handle hits select. On a
            // selected one, a miss, body or close-box hit selects only with shift.
            if (cursorTool == null)
                processSelectBehaviour = !shiftDown || topToolUnderCursor != null && !topToolUnderCursor.isSelected();
            else if (!cursorTool.isSelected())
                // A hit other than none (-1), body (9) or close box (8)
                processSelectBehaviour = (cursorHitType != -1 && cursorHitType != 9 &&
                                          cursorHitType != 8);
            else
                processSelectBehaviour = cursorHitType == -1 || cursorHitType == 9 ||
                                         cursorHitType == 8 ? shiftDown : false;
            if (processSelectBehaviour && topToolUnderCursor != null) {
                // If it is a hit on a selected tool, maybe we want to drag
                // it or process a mouse click. Skip this for single click.
                boolean topInSelected = false;
                // This checks whether the pre-selected tool is among the tools under the pointer.
                // A click that lands on it while another tool is on top must not reselect.
                if (cursorTool != null)
                    for (int i = 0; i < toolsUnderCursor.length; i++)
                        if (toolsUnderCursor[i] == cursorTool) {
                            topInSelected = true;
                            break;
                        }
                // Now process click behaviour for top visible tool.
                if (!topInSelected || cursorTool == topToolUnderCursor) {
                    processSingleClick(e);
                    e.consume();
                }
            }

            // In all cases, a classic "edit start" can be initiated by hitting a tool. We decide whether
            // to do this based upon tool hit testing using the mouse location. The hit test of selected
            // tools takes precendence, of course.
            if (cursorTool != null)
                startEditing(cursorTool, cursorHitType);
        }
    }


    public void setKeyboardTool(AbstractToolModel keyboardTool)
    {
        this.keyboardTool = keyboardTool;
    }


    public void mouseClicked(MouseEvent oldMouseEvent)

    {}

    /**
     * Focus is requested only when the pane lacks it, so clicks route later keys to the tools.
     */
    private void getFocus()
    {
        // Attempt to do this here also so that clicking on the whiteboard
        // also gives it focus.
        if (!controllerPane.hasFocus())
            controllerPane.requestKeyboardFocus();
    }


    public void mouseReleased(MouseEvent oldMouseEvent)
    {
        MouseEvent e = oldMouseEvent;
        if (autoScale)
            e = CompatibleUIUtilities.scaleMouse(e, context.getScaleX(), context. getScaleY());
        fireMouseListeners(e);
        // Do not process any clicks while the popup is showing
        if (popup != null && popup.isVisible())
            return;
        mouseLocation.x = e.getX();
        mouseLocation.y = e.getY();
        // We are positioning a tool, so no further processing
        if (toolSlipEvent != null && toolSlipEvent.getTool() != null) {
            toolSlipEvent.creationMouseEvent(e);
            return;
        }
        // First, let's see if the mouse release is aimed at the pre-selected tool
        // (hit type 8 is the close box, 9 the tool body).

        if (whiteboardAccessible && cursorTool != null &&
            (cursorHitType == 8 || cursorHitType == 9)) {
            if (cursorTool.wantsMouse(e)) {
                sendMouseEvent(cursorTool, e.getID(), e);
            } else {
                // This uses the same visible-edge origin as sendMouseEvent, so receivedClick sees
                // tool-local coordinates. The translation is undone after the switch.
                int toolX = cursorTool.getBounds().width > 0 ? cursorTool.getBounds().x : cursorTool.getBounds().x + cursorTool.getBounds().width;
                int toolY = cursorTool.getBounds().height > 0 ? cursorTool.getBounds().y : cursorTool.getBounds().y + cursorTool.getBounds().height;
                e.translatePoint(-toolX, -toolY);
                switch (cursorTool.receivedClick(e)) {
                    case 4:
                        // The tool gives up the keyboard focus
                        keyboardTool = null;
                        break;
                    case 5:
                        // The tool asks for the keyboard focus
                        keyboardTool = cursorTool;
                        break;
                    default:
                        break;
                }
                e.translatePoint(toolX, toolY);
            }
        }

        // If the tool took it, the event is consumed.
        // If consumed still, then the pre-selected tool, if any, claims the click.
        // Otherwise, either there is no pre-selected tool, or it cannot accept the input.
        if (!e.isConsumed()) {
            // A rubber-band release only clears the rectangle and the pending set. The selection
            // made while dragging is kept.
            if (mouseDragging) {
                // Now release anything held by dragging.
                endSelectionProcessing();
            } else {
                toolsUnderCursor = controllerPane.getScreen().findTools(mouseLocation);
                if (toolsUnderCursor != null && toolsUnderCursor.length > 0)
                    setToolUnderCursor(toolsUnderCursor[toolsUnderCursor.length - 1], e);
                else
                    setToolUnderCursor(null, e);
                if (cursorTool != topToolUnderCursor && topToolUnderCursor != null)
                    if (topToolUnderCursor.wantsMouse(e)) {
                        sendMouseEvent(topToolUnderCursor, e.getID(), e);
                    }
                AbstractToolModel[] tools = controllerPane.getScreen().findTools(mouseLocation);
                // If consumed still, then the pre-selected tool, if any, claims the click.
                // Otherwise, either there is no pre-selected tool, or it cannot accept the input.
                if (whiteboardAccessible && !e.isConsumed()) {
                    // A single click needs a click count of 1, no shift and no tool move during
                    // this press. A release over empty space while a tool was being edited only
                    // ends the edit.
                    if (hitTool == null || tools.length != 0)
                        if (e.getClickCount() == 1 && !shiftDown && !toolMoving)
                            processSingleClick(e);
                }
                // Editing ends on every selected tool, not only on hitTool, because a move or
                // resize edits the whole selection.
                if (whiteboardAccessible && hitTool != null) {
                    //  End edit mode on all tools that were being edited.
                    Iterator iter = controllerPane.getScreen().getSelectedToolListIterator();
                    while (iter.hasNext())
                        endEditing( (AbstractToolModel)iter.next());
                }
            }
        }
        // These flags are reset even when a tool consumed the release, so the next press starts
        // clean.
        mouseDragging = false;
        toolMoving = false;
    }

    public void mouseEntered(MouseEvent oldMouseEvent)
    {
        mouseEnterExit(oldMouseEvent);
    }


    public void mouseExited(MouseEvent oldMouseEvent)
    {
        mouseEnterExit(oldMouseEvent);
        // Clearing the top tool after the exit makes the next move send a fresh ENTERED.
        topToolUnderCursor = null;
    }

    private void mouseEnterExit(MouseEvent oldMouseEvent)
    {
        MouseEvent e = oldMouseEvent;
        if (autoScale)
            e = CompatibleUIUtilities.scaleMouse(e, context.getScaleX(), context.getScaleY());
        fireMouseListeners(e);
        // Do not send any tool enter/exit if we are not accessible
        if (!whiteboardAccessible || (popup != null && popup.isVisible()))
            return;
        // We are positioning a tool, so no further processing
        if (toolSlipEvent != null && toolSlipEvent.getTool() != null) {
            toolSlipEvent.creationMouseEvent(e);
            return;
        }
        //  There is a currently selected tool that wants the event
        if (mouseInTool && cursorTool != null && cursorTool.wantsMouse(e)) {
            sendMouseEvent(cursorTool, e.getID(), e);
            mouseInTool = false;
        } else if (topToolUnderCursor != null) {
            sendMouseEvent(topToolUnderCursor, e.getID(), e);
        }
    }

    private void managePopup(MouseEvent e)
    {
        // A new popup is built for each right press. While it is visible, presses, drags and moves
        // are ignored.
        popup = new ControllerPopup(controllerPane, context, "Controller", controllerPane.getScreen());
        popup.setMLocation(e.getPoint());
        popup.show(( (Component)e.getSource()), e.getX(), e.getY());
    }


    /**
     * MouseMotionListener Implementations
     *
     * @param oldEventIn
     */
    public void mouseDragged(MouseEvent oldEventIn)
    {
        MouseEvent e, translatedEvent;
        // Set the shift down on the event properly. For example, the JDesktop steals
        // this on a move, so re-add.
        if (oldEventIn.isShiftDown() == shiftDown)
            e = oldEventIn;

        else {
            // The rebuilt copy carries SHIFT_MASK, so tools see a modifier state that matches the
            // tracked shift key.
            e = new MouseEvent(oldEventIn.getComponent(),
                               oldEventIn.getID(),
                               oldEventIn.getWhen(),
                               oldEventIn.getModifiers() | MouseEvent.SHIFT_MASK,
                               oldEventIn.getX(),
                               oldEventIn.getY(),
                               oldEventIn.getClickCount(),
                               controllerPane.isRightButton(false, oldEventIn));
        }
        if (autoScale)
            translatedEvent = CompatibleUIUtilities.scaleMouse(e, context.getScaleX(), context.getScaleY());
        else
            translatedEvent = e;

        fireMouseMotionListeners(translatedEvent);
        // Do not process any clicks if we are not accessible
        if (!whiteboardAccessible || (popup != null && popup.isVisible()))
            return;
        // We are positioning a tool, so no further processing.
        if (toolSlipEvent != null && toolSlipEvent.getTool() != null) {
            toolSlipEvent.creationMouseEvent(translatedEvent);
            return;
        }
        // First, let's see if the mouse move is aimed at the pre-selected tool.
        // Resize and move are covered later.

        if (cursorTool != null && cursorHitType == 9)
            if (cursorTool.wantsMouse(e)) {
                sendMouseEvent(cursorTool, MouseEvent.MOUSE_DRAGGED, translatedEvent);
            }
        // If the tool took it, the event is consumed.
        if (!e.isConsumed()) {
            //  Get current mouse location in the whiteboard domain
            mouseLocation.x = translatedEvent.getX();
            mouseLocation.y = translatedEvent.getY();
            // The default behaviour for a drag is to perform drag and resize operations
            // of the selected tools. If such an operation is happening then there is
            // no rubberband action occuring.
            if (editing && cursorTool != null) {
                // While editing, a drag moves or resizes the selected tools and never starts a
                // rubber band. toolMoving then stops the release from being treated as a single
                // click.
                dragTool(cursorTool, mouseLocation);
                controllerPane.scrollToTool(cursorTool);
                mouseDragging = false;
                toolMoving = true;
            } else {
                // # if no shift held we create a new selection.
                if (!shiftDown & !mouseDragging)
                    context.getController().getScreen().deSelectAllTools();
                // Only the first rubber-band drag event without shift clears the selection,
                // because mouseDragging is still false at that point.
                mouseDragging = true;
                toolMoving = false;
                controllerPane.showSelectionRectangle(mousePressed, mouseLocation);
                addSelection(mousePressed, mouseLocation, translatedEvent);
            }
        }
        // The shift-corrected copy carries the consumption, so pass it
        // back to the original event.
        if (oldEventIn != e && translatedEvent.isConsumed())
            oldEventIn.consume();
    }


    public void mouseMoved(MouseEvent oldMouseEvent)
    {
        MouseEvent e = oldMouseEvent;
        if (autoScale)
            e = CompatibleUIUtilities.scaleMouse(e, context.getScaleX(), context.getScaleY());

        fireMouseMotionListeners(e);
        // Do not process any clicks if we are not accessible
        if (!whiteboardAccessible || (popup != null && popup.isVisible()))
            return;
        // We are positioning a tool, so no further processing
        if (toolSlipEvent != null && toolSlipEvent.getTool() != null) {
            toolSlipEvent.creationMouseEvent(e);
            return;
        }

        // For a mouse move, we see if there is a tool under the cursor, and we
        // see if the selected tool(s) are hit, and if so we toggle the mouse
        // "in" and send move and exit events. Otherwise all we are looking for
        // is the cursor to show.
        boolean toolIsUnderCursor = false;
        mouseLocation.x = e.getX();
        mouseLocation.y = e.getY();
        // Do we have any tools under cursor
        toolsUnderCursor = controllerPane.getScreen().findTools(mouseLocation);
        if (toolsUnderCursor != null && toolsUnderCursor.length > 0)
            setToolUnderCursor(toolsUnderCursor[toolsUnderCursor.length - 1], e);
        else
            setToolUnderCursor(null, e);

        // Determine, what the hit type is for the selected tool
        cursorHitType = -1;

        Cursor proposedToolCursor = null;
        ScreenModel screen = controllerPane.getScreen();
        // Iterate over selection and check for hit
        if (screen != null && !screen.selectedToolListIsEmpty()) {
            Iterator iter = screen.getSelectedToolListIterator();
            while (iter.hasNext() && cursorHitType == -1) {
                // cursorTool is reassigned from the selection on every move. It ends on the first
                // selected tool the pointer hits, or is reset below when there is none.
                cursorTool = (AbstractToolModel)iter.next();
                cursorHitType = ToolSelectionEntry.getHitType(mouseLocation, cursorTool);
                if (cursorTool.wantsMouse(e)) {
                    switch (cursorHitType) {
                            // Hit types 10 to 13 are turned into hit type 8
                            // for tools that want the mouse.
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                            cursorHitType = 8;
                            break;
                        default:
                            break;
                    }
                }
                toolIsUnderCursor = cursorHitType != -1;
            }

            //  reset hit stuff to null if no tool is under the cursor
            if (!toolIsUnderCursor) {
                cursorTool = null;
                cursorHitType = -1;
            }

            //  We have a body hit on the selected tool(s):
            //  report the move action to the tool.
            if (cursorTool != null && cursorHitType == 9)
                if (cursorTool.wantsMouse(e)) {
                    sendMouseEvent(cursorTool, MouseEvent.MOUSE_MOVED, e);
                    proposedToolCursor = cursorTool.getBehaviourCursor(e);
                }
            // Leaving the body of the tool that had the pointer sends it an exit, and its
            // behaviour cursor is dropped.
            if (mouseInTool && cursorHitType != 9) {
                // Send mouse exit.
                if (cursorTool != null && cursorTool.wantsMouse(e)) {
                    sendMouseEvent(cursorTool, MouseEvent.MOUSE_EXITED, e);
                }
                mouseInTool = false;
                proposedToolCursor = null;
            }
            // If the tool took the event, it is consumed, leaving default cursor
            if (!e.isConsumed()) {
                // At this point, the cursor for the currently selected tool that
                // has the hit is retrieved.
                if (cursorTool != null)
                    proposedToolCursor = ToolSelectionEntry.getCursor(cursorHitType, cursorTool);
                else
                    proposedToolCursor = ToolSelectionEntry.DEFAULT_CURSOR;
            } else
                // There was a pre-selected tool targeted, so default cursor.
                proposedToolCursor = ToolSelectionEntry.DEFAULT_CURSOR;
        }
        // When the selection is empty, the proposed cursor stays null here, and manageCursor falls
        // back to the default only if cursorTool is also null.
        lastMouseMoveEvent = e;
        if (toolSlipEvent == null)
            manageCursor(e, proposedToolCursor);
    }


    private void updateCursorKeys(KeyEvent e)
    {
        // If the user pushed a modifier, we have to update the cursor.
        if (lastMouseMoveEvent != null) {
            // The last move is replayed with the key event's modifiers, so the cursor reflects the
            // new shift or control state immediately.
            MouseEvent me = new MouseEvent(lastMouseMoveEvent.getComponent(),
                                           lastMouseMoveEvent.getID(),
                                           lastMouseMoveEvent.getWhen(),
                                           e.getModifiers(),
                                           lastMouseMoveEvent.getX(),
                                           lastMouseMoveEvent.getY(),
                                           lastMouseMoveEvent.getClickCount(),
                                           controllerPane.isRightButton(false, lastMouseMoveEvent));
            manageCursor(me, null);
        }
    }

    private void manageCursor(MouseEvent e, Cursor proposedToolCursor)
    {

        // With no tool and no proposal, fall back to the default cursor.
        if (toolSlipEvent == null && proposedToolCursor == null && cursorTool == null)
            proposedToolCursor = ToolSelectionEntry.DEFAULT_CURSOR;
        //  If we have a tool under the cursor that wants the mouse, we ask it
        if (topToolUnderCursor != null && topToolUnderCursor.wantsMouse(e)) {
            // A tool on top that wants the mouse overrides any cursor proposed for the selection.
            proposedToolCursor = topToolUnderCursor.getBehaviourCursor(e);
        }


        // Only change the canvas cursor when there is a new one
        if (proposedToolCursor != null && proposedToolCursor != controllerPane.getCanvasCursor())
            controllerPane.setCanvasCursor(proposedToolCursor);
    }

    private void setToolUnderCursor(AbstractToolModel tool, MouseEvent e)
    {
        // Enter and exit are only sent when the topmost tool actually changes. A deleted tool gets
        // no exit.
        if (topToolUnderCursor != tool) {
            // Mouse has left the tool.
            if (topToolUnderCursor != null && !topToolUnderCursor.isDeleted())
                sendMouseEvent(topToolUnderCursor, MouseEvent.MOUSE_EXITED, e);
            // Mouse has entered the tool.
            if (tool != null)
                sendMouseEvent(tool, MouseEvent.MOUSE_ENTERED, e);
            topToolUnderCursor = tool;
        }
    }


    /**
     * End the current dragging paint operation
     */
    private void endDragging()
    {
        // The rectangle is only cleared if a rubber band was actually showing.
        if (mouseDragging)
            controllerPane.clearSelectionRectangle();

        mouseDragging = false;
    }


    private void dragTool(AbstractToolModel cursorTool, Point mouseLocation)
    {
        // This relies on startEditing having set moveSizeTable. Callers only reach this when
        // editing is true, and editing is only set together with the table. Any hit type outside
        // the table's range leaves the tools untouched.
        if (hitType < 0 || hitType >= moveSizeTable.length || hitType == -1)
            return;

        double dx = mouseLocation.x - mousePressed.x;
        double dy = mouseLocation.y - mousePressed.y;

        // A hit on the body (9) or close box (8) simply moves the selected tools
        if (hitType == 9 || hitType == 8) {
            translateTools(dx, dy);
            return;
        }

        if (!cursorTool.isEditing())
            cursorTool.setEditing(true);
        // The anchor starts at the centroid of the edit start rectangle and is
        // moved to the side opposite the dragged handle.
        double originX = cursorTool.getEditStartRect().getCentroid().getX();
        double originY = cursorTool.getEditStartRect().getCentroid().getY();
        // The normal (unsigned) size is clamped to a tiny positive value so that the scale
        // division below never divides by zero for a tool with no width or height.
        double editStartWidth = Math.max(0.000001, cursorTool.getEditStartRect().getNormalSize().getWidth());
        double editStartHeight = Math.max(0.000001, cursorTool.getEditStartRect().getNormalSize().getHeight());
        switch (hitType) {
            // Each handle moves the anchor to the opposite side of the edit-start rectangle. It
            // also flips or zeroes the deltas so that dragging away from the anchor always
            // increases the scale. Edge handles zero the delta on the axis they cannot change.
            case 0:
            {
                dy = -dy;
                dx = -dx;
                originX += editStartWidth / 2.0;
                originY += editStartHeight / 2.0;
                break;
            }
            case 1:
            case 10:
            {
                dy = -dy;
                dx = 0.0;
                originY += editStartHeight / 2.0;
                break;
            }
            case 2:
            {
                dy = -dy;
                originX -= editStartWidth / 2.0;
                originY += editStartHeight / 2.0;
                break;
            }
            case 3:
            case 11:
            {
                dx = -dx;
                dy = 0.0;
                originX += editStartWidth / 2.0;
                break;
            }
            case 4:
            case 12:
            {
                dy = 0.0;
                originX -= editStartWidth / 2.0;
                break;
            }
            case 5:
            {
                dx = -dx;
                originX += editStartWidth / 2.0;
                originY -= editStartHeight / 2.0;
                break;
            }
            case 6:
            case 13:
            {
                dx = 0.0;
                originY -= editStartHeight / 2.0;
                break;
            }
            case 7:
            {
                originX -= editStartWidth / 2.0;
                originY -= editStartHeight / 2.0;
                break;
            }
            default:
            {
                cursorTool = null;

                return;
            } // end default
        } // end switch (hitType)

        // # Compute scale factors in x and y. we add 1 because we base it
        // # on the edit start sizes
        double scaleX = dx / editStartWidth + 1.0;
        double scaleY = dy / editStartHeight + 1.0;
        // # If the shift was pressed during the resize, we lock the scaling
        // # factors to the same magnitude.
        if (shiftDown) {
            // IF we are going wide, lock the vertical scale to the horizontal
            if (Math.abs(scaleX) > Math.abs(scaleY)) {
                // With shift held, the smaller scale takes the larger one's magnitude but keeps
                // its own sign. For example, scaleX 1.5 and scaleY -0.8 become scaleY -1.5, so a
                // flip survives the aspect lock.
                if (scaleY < 0.0)
                    scaleY = -Math.abs(scaleX);

                else
                    scaleY = Math.abs(scaleX);
            } else
            // It is a skinny resize. Lock horizontal to vertical
            {
                // This is the mirror case. For example, scaleX 0.5 and scaleY 2.0 become scaleX
                // 2.0.
                if (scaleX < 0.0)
                    scaleX = -Math.abs(scaleY);

                else
                    scaleX = Math.abs(scaleY);
            }
        }
        // # Now do all of the selected tools
        Iterator iter = controllerPane.getScreen().getSelectedToolListIterator();
        while (iter.hasNext()) {
            AbstractToolModel tool = (AbstractToolModel)iter.next();
            if (!tool.isEditing())
                tool.setEditing(true);
            // The per-tool size is signed. A flipped tool keeps its negative width or height, and
            // the scaling keeps that sign.
            double toolWidth = tool.getEditStartRect().getSize().getWidth();
            double toolHeight = tool.getEditStartRect().getSize().getHeight();
            double centroidX = tool.getEditStartRect().getCentroid().getX() - originX;
            double centroidY = tool.getEditStartRect().getCentroid().getY() - originY;
            // # We don't let a tool's width or height go below a certain value
            double newWidth = toolWidth * scaleX;
            // The clamped size keeps the sign of the scale, so a collapsing tool stays a hair's
            // width wide on the side it was heading to, rather than becoming exactly zero.
            if (Math.abs(newWidth) < 0.000001)
                if (scaleX < 0.0)
                    newWidth = -0.000001;

                else
                    newWidth = 0.000001;
            double newHeight = toolHeight * scaleY;
            if (Math.abs(newHeight) < 0.000001)
                if (scaleY < 0.0)
                    newHeight = -0.000001;

                else
                    newHeight = 0.000001;
            // # Scale the position relative to the anchor
            double newX = (centroidX - toolWidth / 2.0) * scaleX + originX;
            double newY = (centroidY - toolHeight / 2.0) * scaleY + originY;
            tool.setRect(newX, newY, newWidth, newHeight);
        }
    }


    private void translateTools(double dx, double dy)
    {
        Iterator iter = controllerPane.getScreen().getSelectedToolListIterator();
        while (iter.hasNext()) {
            AbstractToolModel tool = (AbstractToolModel)iter.next();
            if (!tool.isEditing())
                tool.setEditing(true);
            // Every move is rebuilt from the edit-start location. For example, a press at
            // (100,100) dragged to (130,90) places each selected tool at its start location plus
            // (30,-10), however many drag events came in between.
            tool.setLocation(
                    tool.getEditStartRect().getLocation().getX() + dx,
                    tool.getEditStartRect().getLocation().getY() + dy);
        }
        controllerPane.enableOffscreenMove();
    }


    private void startEditing(AbstractToolModel tool, int hitType)
    {
        if (tool != null) {
            // This records the tool and hit type that dragTool uses for the rest of the press.
            hitTool = tool;
            this.hitType = hitType;
            editing = true;
            hitTool.setEditing(true);
            // If the edit start width is negative then the tool is flipped horizontally.
            final boolean horizontalFlip = tool.getEditStartRect().getSize().getWidth() < 0;
            // If the edit start height is negative then the tool is flipped vertically.
            final boolean verticalFlip = tool.getEditStartRect().getSize().getHeight() < 0;
            // Choose the appropriate table for the flip state
            if (horizontalFlip)
                if (verticalFlip)
                    moveSizeTable = ToolSelectionEntry.BOTH_FLIP_TABLE;

                else
                    moveSizeTable = ToolSelectionEntry.HORZ_FLIP_TABLE;
            else
            if (verticalFlip)
                moveSizeTable = ToolSelectionEntry.VERT_FLIP_TABLE;
            else
                moveSizeTable = ToolSelectionEntry.NORMAL_TABLE;
        }
    }


    /**
     * End editing of the specified tool.
     *
     * @param tool The tool being edited
     */

    private void endEditing(AbstractToolModel tool)
    {
        // This clears the shared editing state, so any later drag falls back to a rubber band.
        tool.setEditing(false);
        editing = false;
        hitTool = null;
    }


    private void sendMouseEvent(AbstractToolModel tool, int type, MouseEvent e)
    {
        if (tool == null || tool.isDeleted())
            return;
        // Translate the incoming event into the tool's coordinates and
        // send it the event.
        int toolX = tool.getBounds().width > 0 ? tool.getBounds().x : tool.getBounds().x + tool.getBounds().width;
        int toolY = tool.getBounds().height > 0 ? tool.getBounds().y : tool.getBounds().y + tool.getBounds().height;
        // The event is shifted in place and shifted back at the end. Tools therefore see
        // coordinates local to their bounds, and the caller's event is left unchanged for the next
        // tool.
        e.translatePoint(-toolX, -toolY);
        //  If the mouse is not in, it well should be now
        if (!mouseInTool) {
            // The flag is set before the nested ENTERED delivery, so that call does not recurse
            // again.
            mouseInTool = true;
            sendMouseEvent(tool, MouseEvent.MOUSE_ENTERED, e);
        }
        // Deliver a copy with the requested type if it differs from the event's own

        if (e.getID() != type) {
            // A copy is used when the requested type differs. Its consumption is carried back so
            // that callers can test the original event.
            MouseEvent event = new MouseEvent(e.getComponent(),
                                              type,
                                              e.getWhen(),
                                              e.getModifiers(),
                                              e.getX(),
                                              e.getY(),
                                              e.getClickCount(),
                                              controllerPane.isRightButton(false, e));
            tool.mouseEvent(event, controllerPane);
            if (event.isConsumed())
                e.consume();
        } else
            tool.mouseEvent(e, controllerPane);
        // Restore the event to unmodified state in case the events
        // reused again with another tool
        e.translatePoint(toolX, toolY);
    }


    /**
     * FocusListener implementations
     *
     * @param e
     */

    public void focusGained(FocusEvent e)
    {}


    public void focusLost(FocusEvent e)
    {
        // Key releases are not seen once focus is gone, so the modifiers are cleared here to avoid
        // a stuck shift or control.
        shiftDown = false;
        altDown = false;
        metaDown = false;
        controlDown = false;
    }


    private void sendKeyEvent(AbstractToolModel tool, KeyEvent event)
    {
        // Do not process any keyboard events if we are not accessible
        if (!whiteboardAccessible)
            return;
        // Record the current state of the shift characters
        shiftDown = event.isShiftDown();
        altDown = event.isAltDown();
        metaDown = event.isMetaDown();
        // Control is taken from the platform menu-shortcut mask, so the accelerators follow that
        // modifier rather than the physical Ctrl key.
        controlDown = (Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()&event.getModifiers()) != 0;
        // We are in a drawing sequence, so no further processing
        if (toolSlipEvent != null) {
            toolSlipEvent.creationKeyEvent(event);
            return;
        }
        // If we have a tool in keyboard edit (focus) mode send the event
        // to that tool
        //
        if (keyboardTool != null &&
            keyboardTool.findScreenParent() != controllerPane.getScreen())
            keyboardTool = null;

        // A keyboard tool that belongs to a different screen has already been dropped above, so
        // key events only reach tools on the shown screen.
        if (keyboardTool != null) {
            switch (keyboardTool.keyEvent(event, controllerPane)) {
                case 4:
                {
                    // The tool gives up the keyboard focus
                    keyboardTool = null;

                    break;
                }
                default:
                    break;
            } // end switch (keyboardTool.keyEvent (event, controllerPane))
        } else {
            // We have a selected tool wanting the keyboard events, and it is
            // selected. That means we send the tool the event.
            if (cursorTool != null && cursorTool.wantsKeyboard() && cursorTool.isSelected())
                cursorTool.keyEvent(event, controllerPane);
        }
        // If the event has not been consumed, try it as an accelerator
        if (!event.isConsumed())
            processAcceleratorKey(event, controlDown);
    }

    /**
     * Handles the accelerator keys of the pane.
     *
     * @param event the event nature
     * @param controlDown true if control key was down
     */
    public void processAcceleratorKey(KeyEvent event, boolean controlDown)
    {

        if (event.getID() == KeyEvent.KEY_PRESSED) {
            // Delete and Backspace only delete the selection when no modifier is held.
            if (event.getModifiers() == 0 && (event.getKeyCode() == KeyEvent.VK_DELETE || event.getKeyCode() == KeyEvent.VK_BACK_SPACE)) {
                ActionUtilities.deleteSelectedTools(controllerPane.getScreen(), context);
            } else {
                if (controlDown || this.controlDown) {
                    // A shortcut combined with shift or alt triggers nothing.
                    if (shiftDown | altDown) {
                        return;
                    }
                    switch (event.getKeyCode()) {
                        case KeyEvent.VK_C:
                            ActionUtilities2.copySelectedTools(controllerPane.getScreen(), context);
                            break;
                        case KeyEvent.VK_X:
                            ActionUtilities2.cutSelectedTools(controllerPane.getScreen(), context);
                            break;
                        case KeyEvent.VK_V:
                            ActionUtilities2.pasteSelectedTools(controllerPane.getScreen(), context, null);
                            break;
                        case KeyEvent.VK_E:
                            ActionUtilities.emptyToolClipboard(context);
                            break;
                        case KeyEvent.VK_A:
                            // Deselecting first makes select-all start from an empty selection.
                            controllerPane.getScreen().deSelectAllTools();
                            controllerPane.getScreen().selectAllTools(false);
                            break;
                        case KeyEvent.VK_B:
                            if (controllerPane.getScreen().canEditBackground())
                                ActionUtilities.groupSelectedToolsToBackground(controllerPane.getScreen(), context);
                            break;
                        case KeyEvent.VK_G:
                            ActionUtilities.groupSelectedTools(controllerPane.getScreen(), context);
                            break;
                        case KeyEvent.VK_U:
                            ActionUtilities.ungroupSelectedTools(controllerPane.getScreen(), context);
                            break;
                        default:
                            break;
                    } // end switch (key)
                }
            }

        } else if (event.getID() == KeyEvent.KEY_TYPED) {
            // Typed keys trigger no accelerators
        }
    }


    /**
     * ToolSlipListener(s) implementation
     *
     * @param toolSlipEvent
     */
    public void onToolSlipEvent(ToolSlipEvent toolSlipEvent)
    {
        // A null event ends any positioning in progress without adding a tool.
        if (toolSlipEvent == null) {
            this.toolSlipEvent = null;
            controllerPane.setToolCreche(null);
            return;
        }
        switch (toolSlipEvent.getType()) {
            case 0:
                {
                    // Start positioning a tool
                    this.toolSlipEvent = toolSlipEvent;
                    controllerPane.setToolCreche(toolSlipEvent.getTool());
                    if (toolSlipEvent.getTool() != null) {
                        controllerPane.setCanvasCursor(toolSlipEvent.getTool().getDrawingCursor());
                    }
                    else if (toolSlipEvent.getToolTemplate() != null)
                        controllerPane.setCanvasCursor(toolSlipEvent.getToolTemplate().getDrawingCursor());
                    break;
                }
            case 1:
                {
                    // User is done with the positioning tool, so release creche supports
                    if (toolSlipEvent.getTool() != null && toolSlipEvent.getTool().isInitialized()
                        && !toolSlipEvent.getContainer().isDeleted())
                        toolSlipEvent.getContainer().add(toolSlipEvent.getTool());
                    // The tool is only added when it is initialized and its container still
                    // exists. Otherwise the positioned tool is dropped.
                    this.toolSlipEvent = null;
                    controllerPane.setToolCreche(null);
                    break;
                }
            case 2:
                {
                    // User has cancelled the tool
                    this.toolSlipEvent = null;
                    controllerPane.setToolCreche(null);
                    controllerPane.setSelectMode();
                    break;
                }
            case 3:
                {
                    // Add the initialized tool to its container, keeping the positioning going
                    if (toolSlipEvent.getTool() != null && toolSlipEvent.getTool().isInitialized()
                        && !toolSlipEvent.getContainer().isDeleted())
                        toolSlipEvent.getContainer().add(toolSlipEvent.getTool());
                    break;
                }
            default:
                break;
        }
    }


    /**
     * This ends by replaying the event through mouseMoved, so the hover tool, cursorTool and
     * cursor match the new selection. Motion listeners skip it because its ID is not a move or
     * drag.
     */
    private void processSingleClick(MouseEvent e)
    {
        //  Special processing on single click on a tool. If there are
        //  no tools under the mouse, do basic single click stuff.
        //
        pendingSingleClick = false;
        mouseLocation.x = e.getX();
        mouseLocation.y = e.getY();

        AbstractToolModel[] tools = controllerPane.getScreen().findTools(mouseLocation);
        if (tools.length == 0) {
            if (!shiftDown)
                controllerPane.getScreen().deSelectAllTools();
        } else {
            // Let the top tool handle the click if it wants the mouse.
            AbstractToolModel topTool = tools[tools.length - 1];
            // Without shift, the top tool gets the raw event first, and consuming it stops any
            // selection change.
            if (topTool.wantsMouse(e) && !shiftDown)
                topTool.mouseEvent(e, controllerPane);
            // If the mouse event from the tool causes a
            // consume, we stop
            if (!e.isConsumed()) {
                // With shift, the click toggles only the top tool and keeps the rest of the
                // selection. Without shift, the selection is cleared before the top tool is
                // selected.
                if (!shiftDown)
                    controllerPane.getScreen().deSelectAllTools();
                if (controllerPane.getScreen().isSelected(topTool))
                    controllerPane.getScreen().deSelectTool(topTool);
                else if (topTool.isControllerPaneSelectable())
                    controllerPane.getScreen().selectTool(topTool);
            }
        }
        // Now see which tool is under the mouse, reporting the move.
        mouseMoved(e);
    }


    /**
     *  Use the selection rectangle as the search area to construct a Set of tools
     *  that fall in the selection area. And assert that every tool in that set is selected.
     *
     *  Also, those tools that are in the pending set and not this one need to be
     *  deselected, and removed from the pending set.
     *
     * @param press Location of the mouse press
     * @param cursor the new cursor location
     * @param e the current mouse event
     */
    private void addSelection(Point press, Point cursor, MouseEvent e)
    {
        // A movement smaller than 4 pixels on both axes still counts as a click. For example, a
        // press at (10,10) with the cursor at (13,12) selects nothing and leaves
        // pendingSingleClick set.
        if (Math.abs(press.x - cursor.x) < 4 && Math.abs(press.y - cursor.y) < 4) {
            pendingSingleClick = true;
            return;
        } else {
            pendingSingleClick = false;
        }
        Rectangle selectionArea = new Rectangle(press.x, press.y,
                cursor.x - press.x, cursor.y - press.y);

        //  Add all tools in the selection area that are selectable to
        //  the selection set.
        HashSet selecting = new HashSet(controllerPane.getScreen().findToolSet(selectionArea));
        // Only tools that newly fall inside the rectangle are selected. Tools already in the
        // pending set are skipped, so each drag event changes only the difference.
        HashSet adding = new HashSet(selecting);
        adding.removeAll(pendingSelectionSet);
        Iterator iter = adding.iterator();
        while (iter.hasNext()) {
            AbstractToolModel tool = (AbstractToolModel)iter.next();
            // Background tools and tools that cannot be selected are still recorded as pending, so
            // they are not reconsidered on every drag event.
            if (!(tool instanceof BackgroundTool) && tool.isControllerPaneSelectable())
                controllerPane.getScreen().selectTool(tool);
            pendingSelectionSet.add(tool);
        }

        // Subtract from the pending selection so we can get to those that
        // need to be deselected.
        HashSet removing = new HashSet(pendingSelectionSet);
        // Tools that were inside the rectangle earlier in this drag but are no longer covered get
        // deselected. This lets the user shrink the rubber band back.
        removing.removeAll(selecting);
        iter = removing.iterator();
        while (iter.hasNext()) {
            AbstractToolModel tool = (AbstractToolModel)iter.next();
            if (!(tool instanceof BackgroundTool))
                controllerPane.getScreen().deSelectTool(tool);
            pendingSelectionSet.remove(tool);
        }
    }


    /*
     * Do any clean up required for the rubber band
     */
    private void endSelectionProcessing()
    {
        //  First, erase the selection rectangle
        controllerPane.clearSelectionRectangle();
        // Clearing the set means the next rubber band starts with no tools counted as pending.
        pendingSelectionSet.clear();
    }


    /**
     *  InputMethodListener (s)
     *
     * @param event
     */
    public void inputMethodTextChanged(InputMethodEvent event)
    {
        // Pass the committed characters on as typed keys
        AttributedCharacterIterator iter = event.getText();
        if (iter != null) {
            char c = iter.first();
            int committedCharacterCount = event.getCommittedCharacterCount();
            // Only the committed characters are forwarded, each as its own typed key. Text still
            // being composed is never sent to tools.
            while (committedCharacterCount-- > 0 && c != AttributedCharacterIterator.DONE) {
                KeyEvent key = new KeyEvent(controllerPane,
                                            KeyEvent.KEY_TYPED,
                                            event.getWhen(),
                                            0,
                                            KeyEvent.VK_UNDEFINED, c, KeyEvent.KEY_LOCATION_UNKNOWN);
                keyTyped(key); // Pass on down the line
                c = iter.next();
            }
            // Composition is ended once the caret has moved past the start of the text.
            if (event.getCaret().getCharIndex() > 0)
                controllerPane.getInputContext().endComposition();
        }
    }


    public void caretPositionChanged(InputMethodEvent event)
    {}


    /**
     *  KeyListener (s)
     *
     * @param e
     */
    public void keyTyped(KeyEvent e)
    {
        sendKeyEvent(cursorTool, e);
    }


    public void keyPressed(KeyEvent e)
    {
        sendKeyEvent(cursorTool, e);
        // The cursor is refreshed after sendKeyEvent, which has already updated the modifier
        // flags.
        updateCursorKeys(e);
    }


    public void keyReleased(KeyEvent e)
    {
        sendKeyEvent(cursorTool, e);
        updateCursorKeys(e);
    }



    /**
     * Add a mouse motion listener
     *
     * @param l mouse motion listener
     */
    public void addMouseMotionListener(MouseMotionListener l)
    {
        // Adding a listener twice has no effect, so each listener is notified once per event.
        if (!motionListeners.contains(l))
            motionListeners.add(l);
    }


    /**
     * Remove a mouse motion listener
     *
     * @param l mouse motion listener
     */
    public void removeMouseMotionListener(MouseMotionListener l)
    {
        motionListeners.remove(l);
    }


    /**
     * Fire the mouse motion listeners
     *
     * @param e event to fire
     */
    private void fireMouseMotionListeners(MouseEvent e)
    {
        Iterator iter = motionListeners.iterator();
        MouseMotionListener l;
        while (iter.hasNext()) {
            l = (MouseMotionListener)iter.next();
            // Events with other IDs, such as the press or release replayed by processSingleClick,
            // are not forwarded.
            switch (e.getID()) {
                case MouseEvent.MOUSE_MOVED:
                    l.mouseMoved(e);
                    break;
                case MouseEvent.MOUSE_DRAGGED:
                    l.mouseDragged(e);
                    break;
            }
        }
    }


    /**
     * Add a mouse listener
     *
     * @param l mouse  listener
     */
    public void addMouseListener(MouseListener l)
    {
        if (!mouseListeners.contains(l))
            mouseListeners.add(l);
    }


    /**
     * Remove a mouse listener
     *
     * @param l mouse listener
     */
    public void removeMouseListener(MouseMotionListener l)
    {
        mouseListeners.remove(l);
    }


    /**
     * Fire the mouse listeners
     *
     * @param e event to fire
     */
    private void fireMouseListeners(MouseEvent e)
    {
        Iterator iter = mouseListeners.iterator();
        MouseListener l;
        while (iter.hasNext()) {
            l = (MouseListener)iter.next();
            switch (e.getID()) {
                case MouseEvent.MOUSE_CLICKED:
                    l.mouseClicked(e);
                    break;
                case MouseEvent.MOUSE_PRESSED:
                    l.mousePressed(e);
                    break;
                case MouseEvent.MOUSE_RELEASED:
                    l.mouseReleased(e);
                    break;
                case MouseEvent.MOUSE_ENTERED:
                    l.mouseEntered(e);
                    break;
                case MouseEvent.MOUSE_EXITED:
                    l.mouseExited(e);
                    break;
            }
        }
    }
}

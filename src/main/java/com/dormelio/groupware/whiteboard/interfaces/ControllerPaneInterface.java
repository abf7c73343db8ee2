/*
 * Declares the calls that tools and whiteboard commands make on the controller pane: reading the
 * current screen, moving between screens, reporting activity, setting the cursor, focus and
 * repaints, and tracking tool-slip and keyboard tools. The screen commands in this package start
 * their searches from getScreen, check isFollowInstructorSelected before moving, and then hand the
 * found screen's object ID to gotoUIScreen.
 */
package com.dormelio.groupware.whiteboard.interfaces;

import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.jinx.ClientList;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * The <code>ControllerPaneInterface</code> class provides methods for tools to communicate changes
 * to the Controllerpane.
 */
public interface ControllerPaneInterface
{
	/*
	 * Tool interactions
	 */
	public ScreenModel getScreen();

	// Gotos.
	public void onGotoScreen(Long screenUID);

	public void gotoConferenceScreen(Long screenUID);

	/**
	 * The change, next and previous screen commands call this with the target screen's object ID
	 * and remoteEcho set to false, after locating that screen relative to getScreen.
	 */
	public void gotoUIScreen(Long screenUID, boolean remoteEcho);

	public void changeGroup(Short group, Short subgroup, Short session);

	// Tool-panel related stuff.
	public void postNavigator(boolean force);

	public void noteActivity(Short activityType, WBNode selection);

	public void screenNameChanged(ScreenModel scr);

	public void evaluateScreenChange();

	public void setSize();

	public void setControllerTitle(String value);

	public Long getPendingScreenUID();

	public void setPendingScreenUID(Long value);

	public void createdPeer(ScreenModel scr);

	public AbstractToolModel getToolCreche();

	public void setToolCreche(AbstractToolModel creche);

	public void setChair();

	public void setClientList(ClientList clientlist);

	public void setFollowInstructor(boolean follow);

	/**
	 * When this returns true, the change, next and previous screen commands first require the
	 * caller to be the chair before they move.
	 */
	public boolean isFollowInstructorSelected();

	public boolean isRoamSelected();

	public boolean isProprietary();

	/**
	 * Whether this participant may go to other screens.
	 */
	public boolean canNavigate();

	public void moveToolOnScreen(WBNode tool, boolean implied);
	public void postNewScreenDialog(Component ownWindow, ScreenModel scr[]);

	
	public boolean isRightButton(boolean iscontext, MouseEvent event);

	// Mouse/Key/Nav stuff.
	public void consumeRightButton();

	public void setCanvasCursor(Cursor cursor);

	public void requestFocus();

	public void repaint(Object o);

	public void repaint(int x, int y, int width, int height);

	public void repaint(Rectangle r);

	public void processScaleChange();

	// Tool-slip stuff.
	public void setToolSlipTool(AbstractToolModel tool, boolean fixed);

	public void unsetToolSlipTool(AbstractToolModel tool);

	public void clearToolSlipTools();

	// Select-mode.
	public void setSelectMode();

	public void setKeyboardTool(AbstractToolModel tool);

	public void processNavKey(KeyEvent e);

	public void initializeViewedScreens();

	public boolean getAutoScale();

	public void endComposition();
}

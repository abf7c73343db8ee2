/*
 * Drives forward, back, first, last and pick-from-list screen navigation for the whiteboard, and
 * publishes the navigation, explorer and follow controls through the feature broker. The
 * constructor builds every feature and wires its listener, then registers group, data-model and
 * chair listeners. Those listeners call enableFeatures and publishScreenList whenever the screen,
 * chair status, group or tree changes. setCurrentScreen must be called before most navigation
 * methods, since they read currentScreen without a null check. The explorer and follow toggles
 * share returnScreenUID, keep their last values in was* flags to act only on real changes, and
 * follow updates are guarded by followLock and two flags.
 */
package com.dormelio.groupware.whiteboard.module.navigation;

import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.ActionFeatureEvent;
import com.dormelio.framework.feature.ActionFeatureListener;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.ListFeature;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.MetaDataListener;
import com.dormelio.framework.feature.ValueFeature;
import com.dormelio.framework.feature.whiteboard.ScreenInfo;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.whiteboard.WhiteboardChairListener;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.DataModelListener;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.dataModel.ScreenGroups;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.interfaces.ACLList;
import com.dormelio.groupware.whiteboard.module.ui.ControllerPane;
import com.dormelio.util.I18n;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 *  Handles the navigation actions related to forward and back screen
 *  navigation by making calls to the controller for screen actions (e.g. go
 *  forward a screen, go back a screen) and maintains publication of state that
 *  effect the display of the screen navigation UI controls. There are two types
 *  of items to track for UI state: features for exporting data to the UI for
 *  display and restore, and clerk objects that handle dependency relationships
 *  to determine what forward and back navigation is possible.
 */
public class ScreenNavigator
{
	private WhiteboardContext context;
	private ControllerPane controllerPane;
	/**
	 * Screen the UI is showing, set only through setCurrentScreen; it is read by almost every
	 * navigation method.
	 */
	private ScreenModel currentScreen;
	/**
	 * Neighbour caches refilled by getNextScreen and getPreviousScreen and cleared by
	 * setCurrentScreen.
	 */
	private ScreenModel nextScreen;
	private ScreenModel previousScreen;

	private PostionOfCurrentScreenClerk positionClerk;
	private NavigationEnabledClerk enabledClerk;

	private ActionFeature firstScreenAction;
	private ActionFeature lastScreenAction;
	private ActionFeature previousScreenAction;
	private ActionFeature nextScreenAction;
	private ListFeature<ScreenInfo> screenListFeature;
	private ActionFeature gotoScreenFeature;
	private ValueFeature<ScreenInfo> selectedScreenFeature;

	private I18n i18n = I18n.create(this);

	private BooleanFeature explorerFeature;
	private BooleanFeature followFeature;
	private ExplorerEnabledClerk explorerClerk;

	private FeatureBroker fb;

	/**
	 * Chair status as of the last enableFeatures call, used to detect the moment chair is lost.
	 */
	private boolean wasChair;

	/**
	 * Screen to return to when explorer mode is turned off or follow mode is turned on; set by
	 * manageExploring, manageFollowing and setReturnScreenUID.
	 */
	private Long returnScreenUID;

	/**
	 * Toggle values seen on the previous change, so manageExploring and manageFollowing act only
	 * on transitions; following starts as true.
	 */
	private boolean wasExploring=false;
	private boolean wasFollowing = true;
	private boolean wasBreakoutRoom;
	private MetaDataListener followCheckboxListener;

	/**
	 * Monitor for all writes to followFeature; the two flags below mark a write in progress and a
	 * write coming from setFollowFeatureExternally.
	 */
	private Object followLock = new Object();
	private boolean followIsBeingModified = false;
	private boolean settingFollowExternally = false;

	/**
	 * Creates and wires all features; listeners on the client list, data model and chair manager
	 * are added last because their callbacks reach every feature field.
	 */
	public ScreenNavigator(WhiteboardContext whiteboardContext,
	   FeatureBroker fb, ExplorerEnabledClerk explorerEnabledClerk)
	{
		context = whiteboardContext;
		controllerPane = (ControllerPane) context.getController();

		enabledClerk = new NavigationEnabledClerk(context);
		explorerClerk = explorerEnabledClerk;
		positionClerk = new PostionOfCurrentScreenClerk(fb);


		this.fb = fb;

		String name;
		String desc;

		// Previous Screen Action
		name = i18n.getString(StringsProperties.SCREENNAVIGATOR_PREVSCREENNAME);
		desc = i18n.getString(StringsProperties.SCREENNAVIGATOR_PREVSCREENDESC);
		previousScreenAction = fb.createActionFeature(this,
				"/whiteboard/ui/menu/prevScreen", name, desc);
		previousScreenAction.setDefaultIcon(i18n
		   .getImage(StringsProperties.SCREENNAVIGATOR_PREVICON_DEFAULT));
		previousScreenAction.setDisabledIcon(i18n
		   .getImage(StringsProperties.SCREENNAVIGATOR_PREVICON_DISABLED));
		previousScreenAction.setRolloverIcon(i18n
		   .getImage(StringsProperties.SCREENNAVIGATOR_PREVICON_ROLLOVER));
		previousScreenAction.setPressedIcon(i18n
		   .getImage(StringsProperties.SCREENNAVIGATOR_PREVICON_PRESS));

		previousScreenAction.addActionFeatureListener(
				new ActionFeatureListener()
		{
			public void actionPerformed(ActionFeatureEvent event)
			{
				goToPreviousScreen();
			}
		});

		// First Screen Action
		name = i18n.getString(StringsProperties.SCREENNAVIGATOR_FIRSTSCREENNAME);
		desc = i18n.getString(StringsProperties.SCREENNAVIGATOR_FIRSTSCREENDESC);
		firstScreenAction = fb.createActionFeature(this,
				"/whiteboard/ui/menu/firstScreen", name, desc);
		firstScreenAction.addActionFeatureListener(
				new ActionFeatureListener()
		{
			public void actionPerformed(ActionFeatureEvent event)
			{
				goToFirstScreen();
			}
		});

		// Last Screen Action
		name = i18n.getString(StringsProperties.SCREENNAVIGATOR_LASTSCREENNAME);
		desc = i18n.getString(StringsProperties.SCREENNAVIGATOR_LASTSCREENDESC);
		lastScreenAction = fb.createActionFeature(this,
				"/whiteboard/ui/menu/lastScreen", name, desc);
		lastScreenAction.addActionFeatureListener(
				new ActionFeatureListener()
		{
			public void actionPerformed(ActionFeatureEvent event)
			{
				goToLastScreen();
			}
		});

		// Next Screen Action
		name = i18n.getString(StringsProperties.SCREENNAVIGATOR_NEXTSCREENNAME);
		desc = i18n.getString(StringsProperties.SCREENNAVIGATOR_NEXTSCREENDESC);
		nextScreenAction = fb.createActionFeature(this,
				"/whiteboard/ui/menu/nextScreen", name, desc);
		nextScreenAction.setDefaultIcon(i18n
		   .getImage(StringsProperties.SCREENNAVIGATOR_NEXTICON_DEFAULT));
		nextScreenAction.setDisabledIcon(i18n
		   .getImage(StringsProperties.SCREENNAVIGATOR_NEXTICON_DISABLED));
		nextScreenAction.setRolloverIcon(i18n
		   .getImage(StringsProperties.SCREENNAVIGATOR_NEXTICON_ROLLOVER));
		nextScreenAction.setPressedIcon(i18n
		   .getImage(StringsProperties.SCREENNAVIGATOR_NEXTICON_PRESS));

		nextScreenAction.addActionFeatureListener(new ActionFeatureListener()
		{
			public void actionPerformed(ActionFeatureEvent event)
			{
				goToNextScreen();
			}
		});

		// Starts empty and is filled by publishScreenList; published at first only for the chair,
		// and enableNavigation republishes it when navigation is allowed.
		screenListFeature = fb.createListFeature((Object) this,
		   "/whiteboard/navigation/screenlist",
		   ScreenInfo.class,
		   (List<ScreenInfo>)new LinkedList<ScreenInfo>(),
		   "ScreenList", null);

		fb.setFeaturePublished(screenListFeature,context.isChair());

		gotoScreenFeature = fb.createActionFeature((Object)this,
		   "/whiteboard/navigation/gotoScreen",
		   "gotoScreenAction", "used by the screen list combo box");
		gotoScreenFeature.addActionFeatureListener(createGotoListener());
		fb.setFeaturePublished(gotoScreenFeature,context.isChair());

		// Starts with object id 0 and an empty name until gotoScreen or publishScreenList writes
		// the current screen into it.
		selectedScreenFeature = fb.createValueFeature((Object)this,
		   "/whiteboard/navigation/selectedScreen", false,
		   new ScreenInfo(0L,""),
		   "selectedScreenFeature",
		   "used by screen list combo box");
		fb.addFeature(selectedScreenFeature);

		// Explorer Action
		name = i18n.getString(StringsProperties.SCREENNAVIGATOR_EXPLORERNAME);
		desc = i18n.getString(StringsProperties.SCREENNAVIGATOR_EXPLORERDESC);
		// Initial value comes from the explorer clerk so the toggle matches state that already
		// exists.
		explorerFeature = fb.createBooleanFeature(this,
				"/whiteboard/ui/menu/explorer", true,
				explorerClerk.isExplorerSelected(), name, desc);
		explorerFeature.addValueChangeListener(new MetaDataListener()
		{
			public void metaDataChanged(MetaDataEvent ev)
			{
				// Parsing the string form accepts either a Boolean or a String value from the
				// event.
				boolean newValue = Boolean.parseBoolean( ev.getNewValue().toString());
				explorerClerk.setExplorerSelected(newValue);
				manageExploring();
			}
		});

		explorerFeature.setPressedIcon(i18n
		   .getImage(StringsProperties.SCREENNAVIGATOR_EXPLORER_PRESS));
		explorerFeature.setRolloverFalseIcon(i18n
		   .getImage(StringsProperties.SCREENNAVIGATOR_EXPLORER_ROLLOVER));
		explorerFeature.setRolloverTrueIcon(i18n
		   .getImage(StringsProperties.SCREENNAVIGATOR_EXPLORER_PRESS));
		explorerFeature.setFalseIcon(i18n
		   .getImage(StringsProperties.SCREENNAVIGATOR_EXPLORER_DEFAULT));
		explorerFeature.setTrueIcon(i18n
		   .getImage(StringsProperties.SCREENNAVIGATOR_EXPLORER_PRESS));
		explorerFeature.setDisabledTrueIcon(i18n
				.getImage(StringsProperties.SCREENNAVIGATOR_EXPLORER_DISABLED));

		// Follow Moderator Action
		followCheckboxListener = new MetaDataListener()
		{
			public void metaDataChanged(MetaDataEvent ev)
			{
				boolean newValue = Boolean.parseBoolean( ev.getNewValue().toString());
				manageFollowing(newValue);
			}
		};

		// The moderator label is substituted into both the name and the description text.
		String moderatorText = LabelProps.get(context.getClientList(), "Label.moderator");

		name = i18n.getString(StringsProperties.SCREENNAVIGATOR_FOLLOWMODERATORNAME,
				new Object[] {moderatorText});
		desc = i18n.getString(StringsProperties.SCREENNAVIGATOR_FOLLOWMODERATORDESC,
				new Object[] {
					LabelProps.get(context.getClientList(), "Label.participants"),
					moderatorText
				});

		// Initial value is computed from the controller's current follow state, so controllerPane
		// must already have a screen if follow instructor is selected.
		followFeature = fb.createBooleanFeature(this, "/whiteboard/ui/menu/follow", true,
				isFollowing(), name, desc);
		followFeature.addValueChangeListener(followCheckboxListener);
		// The same label is used for both states, so only the toggle value shows the difference.
		followFeature.setTrueText(i18n.getString(StringsProperties.SCREENNAVIGATOR_FOLLOWMODERATORLABEL));
		followFeature.setFalseText(i18n.getString(StringsProperties.SCREENNAVIGATOR_FOLLOWMODERATORLABEL));

		// Add listeners
		context.getClientList().addGroupPropertyChangeListener(
		   createGroupListener());
		context.getDataModel().addDataModelListener(
		   createDataModelListener());
		context.getChairManager().addChairListener( createChairListener() );
	}

	private ActionFeatureListener createGotoListener()
	{
		return new ActionFeatureListener()
		{
			public void actionPerformed(ActionFeatureEvent event)
			{
				gotoScreen ((ScreenInfo)event.getUserData());
			}
		};
	}

	/**
	 * Asks the controller to go to the listed screen, then writes currentScreen into the
	 * selected-screen feature; currentScreen changes only when setCurrentScreen is called.
	 */
	public void gotoScreen( ScreenInfo si)
	{
		context.getController().gotoUIScreen(si.getObjectId(),false);
		if ( currentScreen != null)
			selectedScreenFeature.setValue(
					createScreenInfo(currentScreen,""));
	}

	/**
	 * Clearing both neighbour caches keeps stale neighbours of the old screen from being used
	 * before enableFeatures recomputes them.
	 */
	public void setCurrentScreen(ScreenModel screen)
	{
		currentScreen = screen;
		nextScreen = null;
		previousScreen = null;
		enableFeatures();
	}

	/**
	 * Returns at once on the screen root. firstUID is the first child of any kind and chosenUID is
	 * the first child that is a ScreenModel. The controller first goes to chosenUID and then, if
	 * the first child was not a screen, to that child as well; for children [N, S1, S2] with N not
	 * a screen it goes to S1, then to N.
	 */
	public void goToFirstScreen()
	{
		Long firstUID = null;
		Long chosenUID = null;
		// if we're in screen root
		if (currentScreen instanceof ScreenRoot)
			return;

		ScreenModel parent = (ScreenModel) currentScreen.getParent();
		if (parent != null)
		{
			Iterator iter = parent.iterateScreens();
			while (iter.hasNext())
			{
				WBNode node = (WBNode) iter.next();
				if ( firstUID == null)
					firstUID = node.getObjectID();
				if (node instanceof ScreenModel)
				{
					chosenUID = node.getObjectID();
					break;
				}
			}
		}
		context.getController().gotoUIScreen(chosenUID, false);
		if ( ! firstUID.equals(chosenUID))
			context.getController().gotoUIScreen(firstUID, false );

	}

	/**
	 * Depends on getPreviousScreen finding a neighbour; the action is enabled only when
	 * hasPreviousScreen found one during the last enableNavigation.
	 */
	public void goToPreviousScreen()
	{
		context.getController().gotoUIScreen(getPreviousScreen().getObjectID(), false);
	}

	/**
	 * Same dependency as goToPreviousScreen, on getNextScreen and hasNextScreen.
	 */
	public void goToNextScreen()
	{
		context.getController().gotoUIScreen(getNextScreen().getObjectID(), false);
	}

	public ScreenModel getCurrentScreen()
	{
		return currentScreen;
	}

	/**
	 * lastUID ends as the last child of any kind under the parent, and that is where the
	 * controller is sent.
	 */
	public void goToLastScreen()
	{
		Long lastUID = null;
		Long chosenUID = null;
		ScreenModel parent = (ScreenModel)currentScreen.getParent();
		if (parent != null)
		{
			Iterator iter = parent.iterateScreens();
			while (iter.hasNext())
			{
				WBNode node = (WBNode) iter.next();
				lastUID = node.getObjectID();
				if (node instanceof ScreenModel)
				{
					chosenUID = node.getObjectID();
				}
			}
		}
		context.getController().gotoUIScreen( lastUID, false);
	}

	/**
	 * Scans the board parent's children leftward from the current index and returns the nearest
	 * ScreenModel, caching it in previousScreen. For index 3 with child 2 not a screen and child 1
	 * a screen, the result is child 1. Returns null when there is no board parent or no screen to
	 * the left.
	 */
	public ScreenModel getPreviousScreen()
	{
		WBNode result = null;
		WBNode boardParent = currentScreen.getBoardParent();
		if (boardParent!=null)
		{
			int index = currentScreen.getIndex();
			// get the index of the board display previous
			for ( int leftIndex = index - 1; leftIndex >= 0; leftIndex--)
			{
				result = boardParent.getChildAt(leftIndex);
				if ( result instanceof ScreenModel)
				{
					previousScreen = (ScreenModel)result;
					return previousScreen;
				}
			}
		}
		return null;
	}

	/**
	 * Mirror of getPreviousScreen, scanning rightward up to the last child and caching the hit in
	 * nextScreen.
	 */
	public ScreenModel getNextScreen()
	{
		WBNode result = null;
		WBNode boardParent = currentScreen.getBoardParent();
		if (boardParent!=null)
		{
			int index = currentScreen.getIndex();
			// get the index of the board display next
			for ( int rightIndex = index + 1; rightIndex < boardParent.getChildCount(); rightIndex++)
			{
				result = boardParent.getChildAt(rightIndex);
				if ( result instanceof ScreenModel)
				{
					nextScreen = (ScreenModel)result;
					return nextScreen;
				}
			}
		}
		return null;
	}

	/**
	 * Group id 0 counts as the main room and any other id as a breakout room. Navigation is
	 * allowed for the chair, or for anyone not following. The explorer toggle is forced off on the
	 * transition from chair to non-chair, or from breakout room back to main room. The was* flags
	 * are updated last so the next call can detect the next transition.
	 */
	private void enableFeatures()
	{
		short groupId = context.getClientList().getMyGroupID();
		boolean isBreakoutRoom=( groupId != 0);

		boolean navEnabled = isChair() || ! isFollowing();
		enableNavigation(navEnabled);

		setFollowFeatureValue(isFollowing());

		// if we lost chair or breakout room, untoggle the explorer
		if ( (wasChair && ! isChair ()) || ( wasBreakoutRoom && ! isBreakoutRoom))
			explorerFeature.setValue(false);

		fb.setFeaturePublished(explorerFeature,isChair());
		fb.setFeaturePublished(followFeature,isChair());
		enabledClerk.setBreakoutRoom(isBreakoutRoom);

		wasChair=isChair();
		wasBreakoutRoom = isBreakoutRoom;
	}

	/**
	 * For the local client, a screen that is no longer visible is left for the group's screen and
	 * the list is republished; features are re-evaluated for every chair change.
	 */
	private WhiteboardChairListener createChairListener()
	{
		return new WhiteboardChairListener()
		{
			public void onWhiteboardChairChange(Short clientId,
			   Short jinxAddress, boolean add,boolean chairOfRecord )
			{
				if (context.getIDProcessor().isLocalClient(clientId))
				{
					// if the current screen isn't visible, go back to the group's screen
					if ( ! context.getController().getScreen().isVisible())
						context.gotoScreen(context.getGroupManager().getGroupInfo().getScreenUID(),true);
					// update the navigation feature list
					publishScreenList();
				}
				enableFeatures();
			}
		};
	}

	private PropertyChangeListener createGroupListener()
	{
		return new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent propertyChangeEvent)
			{
				enableFeatures();
			}
		};
	}

	/**
	 * Republishes the screen list when a screen's visibility disagrees with whether it is in the
	 * list.
	 */
	public void evaluateVisible(ACLList aclList)
	{
		if (aclList instanceof ScreenModel)
		{
			ScreenModel screen = (ScreenModel) aclList;
			if (isScreenInScreenList(screen))
			{
				if ( ! screen.isVisible())
					publishScreenList();
			}
			else
			{
				if ( screen.isVisible())
					publishScreenList();
			}
		}
	}

	private boolean isScreenInScreenList(ScreenModel screen)
	{
		boolean result=false;
		return result;
	}

	/**
	 * Keeps the list and navigation state in step with tree edits, and moves the user off a
	 * removed screen.
	 */
	private DataModelListener createDataModelListener()
	{
		return new DataModelListener()
		{
			// Only conference nodes count; new screens refresh the list, and processDeferredGoTo
			// then runs any go-to that was waiting for a node to arrive.
			public void nodeAdded(WBNode addedNode, WBNode parentNode)
			{
				// if adding shadow nodes then just ignore them
				if ( ! addedNode.isConferenceNode())
					return;
				if ( addedNode instanceof ScreenModel)
					publishScreenList();

				processDeferredGoTo();
			}

			// Only screen removals matter. If the current screen lies outside the removed subtree,
			// only the features are refreshed.
			public void nodeRemoved(WBNode removedNode, int removedIndex, WBNode parentNode)
			{
				ScreenModel gotoTarget = null;
				Long pending = null;
				if ( ! (removedNode instanceof ScreenModel))
					return;

				publishScreenList();

				// if current screen is anywhere in the range
				if ( ! ActionUtilities.isUIDInScreen(currentScreen.getObjectID(), removedNode))
				{
					enableFeatures();
					return;
				}

				// but if the remove is from a private screen, don't change screens
				if ( (parentNode.getRoot() != null &&
						parentNode.getParent() != null)
						|| parentNode instanceof ScreenGroups)
				{
					// The pending go-to UID is saved before moving and restored afterwards, since
					// the move may replace it.
					pending = context.getController().getPendingScreenUID();

					gotoTarget = ActionUtilities.getGotoTarget(new WBNode[]{removedNode}, removedIndex,
					   parentNode, currentScreen.getObjectID());

					if ( (gotoTarget == currentScreen) || (
							(parentNode.getRoot() == null ||
									parentNode.getParent() == null)
									&& ! ( parentNode instanceof ScreenGroups)))
					{
						// suppress any screen change if the screen change
						// could cause a change of navigation
					}
					else if ( gotoTarget != null)
					{
						// Explorer mode is switched off for the move and back on afterwards if it
						// was on, so a roaming user stays in explorer mode after being moved.
						boolean roaming = controllerPane.isExplorerSelected();
						controllerPane.setExplorer(false);
						controllerPane.gotoConferenceScreen(gotoTarget.getObjectID());

						publishScreenList();
						if ( roaming)
							controllerPane.setExplorer(true);
					}

					// if we have a pending UID, then restore it
					if (pending != null)
						controllerPane.setPendingScreenUID(pending);
				}

				enableFeatures();
			}
		};
	}

	/**
	 * Runs a go-to that was requested before its target was in the object map. A lookup failure or
	 * an object of another type leaves the user where they are, since the exception is swallowed.
	 * With nothing pending, a screen root that has a screen delegate is replaced by that delegate.
	 */
	private void processDeferredGoTo()
	{
		Long pendingGoToNodeID = context.getController().getPendingScreenUID();

		if ( pendingGoToNodeID != null)
		{
			try
			{
				RegisteredTemplate template = (RegisteredTemplate)context.getObjectManager().getObjectFromMap( pendingGoToNodeID);
				if ( template instanceof ScreenModel)
				{
					controllerPane.onGotoScreen(((ScreenModel)template).getObjectID());
					publishScreenList();

					enableFeatures();
				}
			}
			catch (Exception ex)
			{
				// do not go to screen
			}
		}
		// now handle the case where if this is screen root
		// we need to go to the delegate screen
		else if ( currentScreen instanceof ScreenRoot &&
				currentScreen.getScreenDelegate() instanceof ScreenModel)
		{
			controllerPane.onGotoScreen(currentScreen.getScreenDelegate().getObjectID());
			publishScreenList();

			enableFeatures();
		}
	}


	/**
	 * Lists the root's screens in sorted order, keeping only visible ScreenModels, each followed
	 * by its direct child screens indented by four spaces. For sorted roots A and B where A has
	 * child C, the list is "A", "    C", "B". Only one level of children is included.
	 */
	public void publishScreenList()
	{
		List screens = new LinkedList();
		Iterator iter = context.getDataModel().getRoot().iterateScreens();
		while ( iter.hasNext())
			screens.add(iter.next());

		// Sorting uses the elements' natural order, so every item the root iterates must be
		// Comparable.
		Collections.sort(screens);
		List<ScreenInfo> newScreenList = new LinkedList<ScreenInfo>();

		iter = screens.iterator();
		while ( iter.hasNext())
		{
			Object object = iter.next();
			if ( object instanceof ScreenModel)
			{
				ScreenModel sm = (ScreenModel)object;
				if ( sm.isVisible())
				{
					newScreenList.add(createScreenInfo(object,""));
					addChildren(newScreenList, sm);
				}
			}
		}
		screenListFeature.assign(newScreenList);
		// No screen is current until the first one is shown.
		if (currentScreen != null)
			selectedScreenFeature.setValue(createScreenInfo(currentScreen,""));
	}

	private void addChildren(List<ScreenInfo> newScreenList, ScreenModel sm)
	{
		int size = sm.getScreenCount();
		for (int i = 0; i < size; i++)
		{
			Object object = sm.getScreenAt(i);
			if ( object instanceof ScreenModel)
				newScreenList.add(createScreenInfo(sm.getScreenAt(i),"    "));
		}
	}

	/**
	 * The caller must pass a ScreenModel, or the cast throws ClassCastException.
	 */
	private ScreenInfo createScreenInfo(Object object,String prefix)
	{
			ScreenModel screen = (ScreenModel)object;
			return new ScreenInfo(screen.getObjectID(),
			 prefix + screen.getDisplayName());
	}

	public void enablePositionOfText(boolean showPositionOfText)
	{
		positionClerk.setEnabled(showPositionOfText);
	}


	public void setEnabled(boolean enabled)
	{
		enabledClerk.setEnabled(enabled);
	}

	public void setWhiteboardAccessible(boolean whiteboardAccessible)
	{
		enabledClerk.setWhiteboardAcessible(whiteboardAccessible);
	}

	/**
	 * On the screen root the controller is asked to go to it again; any other screen only
	 * refreshes the features.
	 */
	public void evaluateScreenChange()
	{
		if ( currentScreen instanceof ScreenRoot)
		{
			controllerPane.onGotoScreen(currentScreen.getObjectID());
		}
		else
			enableFeatures();
	}

	/**
	 * Prev and next are enabled only when both a neighbour exists and navigation is allowed. Each
	 * feature is published only if not yet published, and all four are unpublished when navigation
	 * is off. The screen list is rebuilt only when navigation is on.
	 */
	public void enableNavigation(boolean navEnabled)
	{
		enabledClerk.enableNavigation(navEnabled);
		previousScreenAction.setEnabled( hasPreviousScreen() && navEnabled);
		nextScreenAction.setEnabled( hasNextScreen() && navEnabled);
		screenListFeature.setEnabled(navEnabled);
		gotoScreenFeature.setEnabled(navEnabled);

		if ( navEnabled && nextScreenAction != null && ! nextScreenAction.isPublished())
			fb.setFeaturePublished(nextScreenAction,true);
		if ( navEnabled && previousScreenAction != null && ! previousScreenAction.isPublished())
			fb.setFeaturePublished(previousScreenAction,true);
		if ( navEnabled && screenListFeature != null && ! screenListFeature.isPublished())
			fb.setFeaturePublished(screenListFeature,true);
		if ( navEnabled && gotoScreenFeature != null && ! gotoScreenFeature.isPublished())
			fb.setFeaturePublished(gotoScreenFeature,true);
		if ( ! navEnabled)
		{
			fb.setFeaturePublished(nextScreenAction,false);
			fb.setFeaturePublished(previousScreenAction,false);
			fb.setFeaturePublished(screenListFeature,false);
			fb.setFeaturePublished(gotoScreenFeature,false);
		}
		if ( navEnabled)
			publishScreenList();
	}

	/**
	 * Holds the data-model monitor while the position clerk updates and the siblings are scanned,
	 * so the tree cannot change mid-scan under other code that locks the model. The clerk is
	 * updated even when currentScreen is null.
	 */
	private boolean hasNextScreen()
	{
		synchronized(context.getDataModel())
		{
			positionClerk.updatePositionOf(currentScreen);

			if (currentScreen != null)
			{
				nextScreen = getNextScreen();
				return nextScreen != null;
			}
			return false;
		}
	}

	private boolean hasPreviousScreen()
	{
		synchronized(context.getDataModel())
		{
			positionClerk.updatePositionOf(currentScreen);

			if (currentScreen != null)
			{
				previousScreen = getPreviousScreen();
				return previousScreen != null;
			}
			return false;
		}
	}

	/**
	 * Turning explorer off after exploring returns to the saved screen. Turning it on from a
	 * non-private screen records that screen as the return point; a private screen keeps the old
	 * return point.
	 */
	private void manageExploring()
	{

		if ( ! explorerClerk.isExplorerSelected())
		{
			if ( wasExploring && returnScreenUID != null)
				controllerPane.onGotoScreen(returnScreenUID);
		}
		else if ( ! wasExploring && ! controllerPane.getScreen().isPrivate())
			// if we aren't exploring and we aren't on private screen, we're on
			// an accessible screen and so set our return point
			returnScreenUID = controllerPane.getScreen().getObjectID();

		wasExploring = explorerClerk.isExplorerSelected();

		// update the room and announce the mode change
		controllerPane.setAnnunciateState();
	}

	/**
	 * Acts only on a real change that did not come from setFollowFeatureExternally, yet
	 * wasFollowing is updated in every case. Turning follow on records the current screen,
	 * registers the group with the group manager and, since returnScreenUID was just set, goes to
	 * the screen already shown. Turning it off clears the registration and, unless on a private
	 * screen, saves the current screen. Either way the new state is sent for the group.
	 */
	private void manageFollowing( boolean newValue)
	{
		Short groupId = context.getIDProcessor().getMyGroupId();

		if (newValue != wasFollowing && ! settingFollowExternally)
		{
			if ( newValue)
			{
				// we are sitting in the viewport of the group agent screen,
				// so when we set to follow mode, we save this screen as our
				// return screen
				returnScreenUID = controllerPane.getScreen().getObjectID();

				// set me to follow the instructor
				context.getGroupManager().setFollowInstructor(groupId,
						controllerPane.getScreen().getObjectID());

				// if we were not following, then go to the return screen
				if ( ! wasFollowing && returnScreenUID != null)
				{
					controllerPane.onGotoScreen(returnScreenUID);
				}
			}
			else
			{
				context.getGroupManager().clearFollowInstructor(groupId);

				// if we were following, then save the current screen as the
				// the group agent's return screen
				if ( wasFollowing &&
						! controllerPane.getScreen().isPrivate())
					returnScreenUID = controllerPane.getScreen().getObjectID();
			}

			// send whether follow instructor is on or off
			controllerPane.sendFollowInstructor(groupId, newValue,
					controllerPane.getScreen().getObjectID());
		}

		wasFollowing = newValue;

		// update the room and announce the mode change
		controllerPane.setAnnunciateState();

	}

	private boolean isChair()
	{
		return context.isChair();
	}

	public boolean isBreakoutRoom()
	{
		return enabledClerk.isBreakoutRoom();
	}
	/**
	 * Following requires four things: follow selected in the controller, a screen with a root,
	 * that root belonging to this client's group, and a screen that is not private.
	 */
	private boolean  isFollowing()
	{
		return 	controllerPane.isFollowInstructorSelected() &&
				controllerPane.getScreen().getRoot() != null &&
				controllerPane.getScreen().getRoot().getGroupID() ==
					context.getIDProcessor().getMyGroupId().shortValue() &&
					! controllerPane.getScreen().isPrivate();
	}

	/**
	 * Sets the toggle while settingFollowExternally is true, so manageFollowing records the value
	 * without changing the group manager or sending an update.
	 */
	public void setFollowFeatureExternally( boolean on)
	{
		synchronized(followLock)
		{
			settingFollowExternally = true;
			setFollowFeatureValue(on);
			settingFollowExternally = false;
		}
	}

	/**
	 * Writes only when the value differs; followIsBeingModified stops a nested write from a
	 * listener fired during setValue, and the lock is reentrant, so calls from
	 * setFollowFeatureExternally do not block.
	 */
	private void setFollowFeatureValue( boolean on)
	{
		synchronized( followLock)
		{
			if ( followFeature != null && followFeature.getValue().booleanValue() != on
					&& ! followIsBeingModified)
			{
				followIsBeingModified= true;
				followFeature.setValue(on);
				followIsBeingModified = false;
			}
		}
	}

	/**
	 * Overrides the screen that the next explorer-off or follow-on transition will use.
	 */
	public void setReturnScreenUID(Long uid)
	{
		returnScreenUID = uid;
	}
}

/*
 * Provides the whiteboard's screen navigation bar: first, previous, next and last arrow buttons, a
 * position label such as 3/5, a combo listing every visible screen in depth-first order, and a
 * toggle that pops up a menu of the current screen's visible child screens. Data-model,
 * tree-model, chair, ACL and visibility callbacks mark the screen list dirty through
 * screenCountChanged and call evaluateNavigator, which recomputes neighbours and button states on
 * the Swing event thread while holding the data model's lock. Navigation started from buttons,
 * keys, the combo and popup entries goes through the controller's gotoUIScreen. The pane's own
 * position changes only when setCurrentScreen is called, and two ACL terms combine with local
 * enable flags to decide whether navigation is allowed.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.groupware.whiteboard.ButtonBehaviour;
import com.dormelio.groupware.whiteboard.WhiteboardChairListener;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.acl.ACLEntry;
import com.dormelio.groupware.whiteboard.acl.ACLTerm;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.DataModelListener;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.dataModel.ScreenGroups;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenResolver;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.interfaces.ACLList;
import com.dormelio.gui.component.ScrollPopUp;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

public class NavigatorPane
	extends    JPanel
	implements ACLList, DataModelListener, ItemListener, KeyListener, MouseListener,
			   	ScreenResolver, TopicElementListener, TreeModelListener, WhiteboardChairListener
{
	/**
	 * Shared localisation source for every NavigatorPane.* icon and string key read in jbInit and
	 * postScreenExplorer.
	 */
	static I18n		i18n	= I18n.create(new Object() { });
	/**
	 * True when Platform.checkJREVersion rejects "1.4+"; when set, node, tree and chair changes
	 * rebuild the title combo at once instead of waiting for its popup to open.
	 */
	static final boolean forceTitleUpdates = ! Platform.checkJREVersion("1.4+");

	private JPanel titlePanel = new JPanel();
	private JButton firstButton = null;
	private TimedButton prevButton = null;
	private TimedButton nextButton = null;
	private JLabel positionOf = null;
	private JButton lastButton = null;
	private JToggleButton topicButton = null;
	/**
	 * Popup of child screens; it is emptied and refilled on every popUpTopics call, so it never
	 * carries entries from a previous showing.
	 */
	private ScrollPopUp topicPopup = new ScrollPopUp();
	private ImageIcon treeSelectedIcon = null;
	private Insets insets = new Insets(0, 0, 0, 0);
	private MainTreeNavigator treeNav = null;
	private ControllerPaneMouseAdapter mouseAdapter = null;
	private WhiteboardContext context;
	private JPanel westPanel = new JPanel();
	private GridBagLayout westPanelLayout = new GridBagLayout();
	/**
	 * Popup-menu listener registration on this combo goes through NavComboBox's own add and remove
	 * methods.
	 */
	private NavComboBox titleCombo = new NavComboBox(this);
	/**
	 * The screen the pane treats as current; it is set only through setCurrentScreen and is the
	 * anchor for neighbour lookup, the position label and the combo selection.
	 */
	private ScreenModel currentScreen = null;
	/**
	 * Neighbours cached by evalNavigatorLocal; the prev and next handlers navigate to these cached
	 * values rather than searching again, so they are only as fresh as the last evaluation.
	 */
	private ScreenModel previousScreen = null;
	private ScreenModel nextScreen = null;
	private ControllerPane controllerPane;
	private boolean enableNavArrows = true;
	private boolean enableNavTree = true;
	/**
	 * Effective enable state; evaluateControls copies localEnable into it, and every button state
	 * and validateNavigable combine it with the other flags.
	 */
	private boolean enabled = true;
	/**
	 * Set by enableNavigation and combined with the Navigable ACL result in validateNavigable.
	 */
	private boolean navEnabled = true;
	/**
	 * Only passed to the tree navigator's enabled state; the arrow buttons and combo do not read
	 * it.
	 */
	private boolean whiteboardAccessible = true;
	private boolean localEnable = true;
	private boolean advancedControls = false;
	private boolean screenExplorerPosted = false;
	private HashMap aclMap = new HashMap();
	private ACLList aclParent = null;
	private ACLTerm navigableACL = null;
	private ACLTerm navigableAccessACL = null;
	/**
	 * Dirty flag for the combo's screen list; it starts true so the first setTitlePath builds the
	 * list, and SetNavTitle clears it once the list is rebuilt.
	 */
	private boolean screenCountChanged = true;
	private boolean visiblePositionOfText = false;
	/**
	 * Replaced on each rebuild in SetNavTitle; evaluateVisible uses its getIndexOf to tell whether
	 * a screen is currently listed.
	 */
	private DefaultComboBoxModel titleComboModel;
	private PopupMenuListener titlePopupListener = null;
	/**
	 * Item most recently reported as deselected in the combo; itemStateChanged compares a
	 * following root selection against it, and popup, mouse and selection events reset it to null.
	 */
	private Object deselectedItem = null;

	private NavigatorPane() { this(null,null); }

	/**
	 * Any exception thrown while the components are built is logged rather than rethrown, so a
	 * failure leaves a partly built pane instead of aborting construction.
	 */
	public NavigatorPane(WhiteboardContext context, ControllerPane controllerPane)
	{
    	this.context = context;
    	this.controllerPane = controllerPane;

    	//start up components
    	try
    	{
    		jbInit();
    	}
    	catch (Exception ex)
    	{
			Debug.exception(this, "NavigatorPane", ex, true);
    	}
	}

	/**
	 * Builds and lays out the navigation controls.
	 * @throws Exception
	 */
	private void jbInit() throws Exception
	{
		// The horizontal gap of 6 separates the west arrow panel from the title panel in the
		// centre.
		setLayout(new BorderLayout(6, 0));

		//create buttons and combo
		titleComboModel = (DefaultComboBoxModel)titleCombo.getModel();
		firstButton = new JButton(i18n.getIcon("NavigatorPane.firstArrowIcon"));
		firstButton.setToolTipText(i18n.getString("NavigatorPane.firstTip"));
		prevButton = new TimedButton(i18n.getIcon("NavigatorPane.prevArrowIcon"));
		prevButton.setToolTipText(i18n.getString("NavigatorPane.prevTip"));
		nextButton = new TimedButton(i18n.getIcon("NavigatorPane.nextArrowIcon"));
		nextButton.setToolTipText(i18n.getString("NavigatorPane.nextTip"));
		positionOf = new JLabel(); positionOf.setEnabled(true);
		lastButton = new JButton(i18n.getIcon("NavigatorPane.lastArrowIcon"));
		lastButton.setToolTipText(i18n.getString("NavigatorPane.lastTip"));
		topicButton = new JToggleButton(i18n.getIcon("NavigatorPane.topicSelectorIcon"));
		topicButton.setToolTipText(i18n.getString("NavigatorPane.topicTip"));
		// Clears the topic toggle whenever its popup closes or is cancelled, so the button never
		// stays pressed after the menu is gone.
		topicPopup.addPopupMenuListener(new PopupMenuListener()
		{
			public void popupMenuCanceled(PopupMenuEvent e)
			{
				topicButton.setSelected(false);
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
			{
				topicButton.setSelected(false);
			}

			public void popupMenuWillBecomeVisible(PopupMenuEvent e)
			{
			}
		});
		titleCombo.setToolTipText(i18n.getString("NavigatorPane.titleTip"));

		//layout first button
		firstButton.setMargin(new Insets(0, 0, 0, 0));
		firstButton.setOpaque(false);
		firstButton.setPreferredSize(new Dimension(28, 20));
		context.getButtonBehaviour().setButtonBehaviour(firstButton,
								ButtonBehaviour.normalBorder, false);
		firstButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				firstButton_actionPerformed(e);
			}
		});
		//layout prevButton
		prevButton.setEnabled(false);
		prevButton.setMargin(new Insets(0, 0, 0, 0));
		prevButton.setOpaque(false);
		prevButton.setPreferredSize(new Dimension(28, 20));
		context.getButtonBehaviour().setButtonBehaviour(prevButton,
								ButtonBehaviour.normalBorder, false);
		prevButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				prevButton_actionPerformed(e);
			}
		});
		//layout nextButton
		nextButton.setEnabled(false);
		nextButton.setMargin(new Insets(0, 0, 0, 0));
		nextButton.setOpaque(false);
		nextButton.setPreferredSize(new Dimension(28, 20));
		context.getButtonBehaviour().setButtonBehaviour(nextButton,
								ButtonBehaviour.normalBorder, false);
		nextButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				nextButton_actionPerformed(e);
			}
		});
		//layout lastButton
		lastButton.setMargin(new Insets(0, 0, 0, 0));
		lastButton.setOpaque(false);
		lastButton.setPreferredSize(new Dimension(28, 20));
		context.getButtonBehaviour().setButtonBehaviour(lastButton,
								ButtonBehaviour.normalBorder, false);
		lastButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				lastButton_actionPerformed(e);
			}
		});
		//layout topicButton
		topicButton.setVisible(false);
		topicButton.setAlignmentY((float) 0.0);
		topicButton.setMargin(new Insets(0, 0, 0, 0));
		topicButton.setPreferredSize(new Dimension(20, 20));
		topicButton.setOpaque(false);
		context.getButtonBehaviour().setButtonBehaviour(topicButton,
								ButtonBehaviour.normalBorder, false);
		topicButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				topicButton_actionPerformed(e);
			}
		});

		//layout the panels
		setAlignmentX((float) 0.0);
		setAlignmentY((float) 0.0);
		titlePanel.setLayout(new GridBagLayout());
		westPanel.setLayout(westPanelLayout);
		westPanel.setAlignmentY((float) 0.0);
		titlePanel.setAlignmentX((float) 0.0);
		titlePanel.setAlignmentY((float) 0.0);
		westPanel.setAlignmentX((float) 0.0);
		// The arrow buttons and position label occupy columns 0 to 4 of a single GridBag row with
		// no weight, so they keep their preferred sizes.
		westPanel.add(firstButton, new GridBagConstraint(0, 0, 1, 1,
				  0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				  insets, 0, 0));
		westPanel.add(prevButton,  new GridBagConstraint(1, 0, 1, 1,
				  0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				  insets, 0, 0));
		westPanel.add(nextButton,  new GridBagConstraint(2, 0, 1, 1,
				  0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				  insets, 0, 0));
		westPanel.add(lastButton,  new GridBagConstraint(3, 0, 1, 1,
				  0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				  insets, 0, 0));
		westPanel.add(positionOf,  new GridBagConstraint(4, 0, 1, 1,
				  0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				  insets, 0, 0));
		// The position label is created and laid out even when hidden, so enablePositionOfText can
		// show it later without relayout code.
		positionOf.setVisible(visiblePositionOfText);

		add(westPanel, BorderLayout.WEST);
		add(titlePanel, BorderLayout.CENTER);
		// The combo takes weight 1.0 and fills horizontally, so it absorbs all spare width; the
		// topic button beside it keeps its size.
		titlePanel.add(titleCombo,  new GridBagConstraint(0, 0, 1, 1, 1.0, 1.0,
                   GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		titlePanel.add(topicButton, new GridBagConstraint(1, 0, 1, 1,
				   0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				   insets, 0, 0));

    	//navigator pane listens to data model
    	if (context != null)
    		context.getDataModel().addDataModelListener(this);

    	//listen for mouse events
    	addMouseListener(this);

		//establish the access control lists
		establishACLs();

    	//set up the combo box
		titleCombo.setRenderer(new NavEntryRenderer(context));
		titleCombo.setMaximumRowCount(20);
		titleCombo.setOpaque(false);
		titleCombo.setEditable(false);

		//set up key listeners
		firstButton.addKeyListener(this);
		prevButton.addKeyListener(this);
		nextButton.addKeyListener(this);
		lastButton.addKeyListener(this);
		topicButton.addKeyListener(this);
		topicPopup.addKeyListener(this);
		titlePanel.addKeyListener(this);

		//register listeners
		titlePopupListener = new PopupMenuListener()
		{
			public void popupMenuWillBecomeVisible(PopupMenuEvent e)
			{
				if (screenCountChanged)
				{
					titleCombo.removePopupMenuListener(this);
					setTitlePath(currentScreen);	// force update of GUI
					titleCombo.setPopupVisible(true); // reopen popup
					titleCombo.addPopupMenuListener(this);
				}
				deselectedItem = null;
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
			{
				deselectedItem = null;
			}

			public void popupMenuCanceled(PopupMenuEvent e)
			{
			}
		};

		titleCombo.addPopupMenuListener(titlePopupListener);
		// No item listener is added here; SetNavTitle.run attaches it at the end of each rebuild,
		// so combo selections are acted on only after the first title rebuild.
		context.getChairManager().addChairListener(this);
	}

	private void establishACLs()
	{
		// Each term forwards its change notification to a callback that re-runs validateNavigable,
		// so any ACL change re-derives the arrow and tree enable states.
		navigableACL = new ACLTerm("Navigable", this, context, false)
		{
			public void notifyACLChange(Boolean state)
			{
				notifyNavigable(state);
			}
		};

		navigableAccessACL = new ACLTerm("NavigableAccess", this, context, false)
		{
			public void notifyACLChange(Boolean state)
			{
				notifyNavigableAccess(state);
			}
		};

		//set up navigation allowances
		navigableACL.addDefiningEntry(new ACLEntry(context,
						ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS,
						null, ACLEntry.CHAIR_ROLE));
		// Accept entries listed here for any client in the null group, the current group, or
		// holding the group creator role.
		navigableACL.addAcceptEntry(new ACLEntry(context,
						ACLEntry.ALL_CLIENTS, ACLEntry.NULL_GROUP,
						null, ACLEntry.ALL_ROLES));
		navigableACL.addAcceptEntry(new ACLEntry(context,
						ACLEntry.ALL_CLIENTS, ACLEntry.CURRENT_GROUP,
						null, ACLEntry.ALL_ROLES));
		navigableACL.addAcceptEntry(new ACLEntry(context,
						ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS,
						null, ACLEntry.GROUP_CREATOR_ROLE));
		//set up navigation access allowances
		navigableAccessACL.addDefiningEntry(new ACLEntry(context,
						ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS,
						null, ACLEntry.CHAIR_OF_RECORD_ROLE));
		navigableACL.addAcceptEntry(new ACLEntry(context,
						ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS,
						null, ACLEntry.CHAIR_ROLE));
		navigableACL.addAcceptEntry(new ACLEntry(context,
						ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS,
						null, ACLEntry.OFFLINE_ROLE));
	}

	/**
	 * The new state value is not used; validateNavigable queries navigableACL.allows() again
	 * instead.
	 */
	public void notifyNavigable(Boolean state)
	{
		validateNavigable();
	}

	public void notifyNavigableAccess(Boolean state)
	{
		validateNavigable();
	}

	/**
	 * Arrows and tree get the same value: the term must allow navigation and both enabled and
	 * navEnabled must be true. Exceptions are logged so an ACL failure cannot break the caller.
	 */
	private void validateNavigable()
	{
		try
		{
			if (navigableACL != null)
			{
				enableNavTree((navigableACL.allows()) && enabled && navEnabled);
				enableNavArrows((navigableACL.allows()) && enabled && navEnabled);
			}
		}
		catch (Exception ex)
		{
			Debug.exception(this, "constructor", ex, true);
		}
	}

	public void registerControllerPaneAdapter(ControllerPaneMouseAdapter adapter)
	{
		mouseAdapter = adapter;
	}

	public ScreenModel getScreen()
	{
		return currentScreen;
	}

	public boolean isNavArrowsEnabled()
	{
		// Reports the stored arrow flag combined with enabled, not the live state of any
		// individual button.
		return enableNavArrows && enabled;
	}

	public void enableNavArrows(boolean on)
	{
		enableNavArrows = on;
		evaluateNavigator(false);
	}

	public boolean isNavTreeEnabled()
	{
		return enableNavTree && enabled;
	}

	public void enableAdvancedControls(boolean on)
	{
		advancedControls = on;
		evaluateNavigator(false);
	}

	public void enableNavTree(boolean on)
	{
		enableNavTree = on;
		evaluateNavigator(false);
	}

	public ScreenModel getCurrentScreen()
	{
		return currentScreen;
	}

	/**
	 * Order matters: the popup is cleared and the dirty flag set before setTitlePath, because
	 * setTitlePath does nothing unless screenCountChanged is true, so this call both rebuilds the
	 * list and selects the new screen.
	 */
	public void setCurrentScreen(ScreenModel screen)
	{
		currentScreen = screen;
		cancelPopup();
		if (treeNav != null)
			treeNav.setScreen(screen);
		screenCountChanged = true;
		setTitlePath(screen);
		evaluateNavigator(false);

		// A null argument asks the term to re-evaluate without forcing a state.
		navigableACL.reEvaluateTerm(null);
	}

	/**
	 * Button and label updates must happen on the Swing event thread, so off-thread callers have
	 * the evaluation queued through Debug.swingInvokeLater and it runs later.
	 */
	public void evaluateNavigator(boolean requestFocus)
	{
		if (SwingUtilities.isEventDispatchThread())
		{
			evalNavigatorLocal(requestFocus);
		}
		else
		{
			Debug.swingInvokeLater(new Runnable()
			{
				public void run()
				{
					evalNavigatorLocal(requestFocus);
				}
			});
		}
	}

	private void evalNavigatorLocal(boolean requestFocus)
	{
		boolean hasLeft = false;
		boolean hasRight = false;
		boolean hasDown = false;

        // The data model is the lock object; reading parents, indices and children under it keeps
        // them consistent while the neighbours and child visibility are computed.
        Debug.lockEnter(this,"NavigatorPane.evaluateNavigator","DataModel",
                context.getDataModel());
        synchronized (context.getDataModel())
        {
            if (currentScreen != null)
            {
                //show the position within the parent
                if (currentScreen.getParent() != null)
                {
                    // The position label uses a one-based index against the parent's child count:
                    // a screen at index 2 under a parent with 5 children shows 3/5. A root screen
                    // shows no position.
                    if (currentScreen instanceof ScreenRoot)
                        positionOf.setText("");
                    else
                    {
                        int index = currentScreen.getIndex()+1;
                        int of = currentScreen.getParent().getChildCount();
                        positionOf.setText(""+index+"/"+of);
                    }
                }
                //enable forward/backward nav if there are neighbouring screens

                nextScreen = getNextScreen();
                previousScreen = getPrevScreen();
                hasRight = (nextScreen != null);
                hasLeft  = (previousScreen != null);

                //look for a visible child screen
                for (Iterator iter = currentScreen.iterateScreens(); iter.hasNext(); )
                {
                    Object object = iter.next();

                    if (object instanceof ScreenModel)
                    {
                        if (((ScreenModel) object).isVisible())
                        {
                            hasDown = true;
                            break;
                        }
                    }
                }
            }
            else
                positionOf.setText("");

        }
        Debug.lockLeave(this,"NavigatorPane.evaluateNavigator","DataModel",
                context.getDataModel());

        //disabled buttons get their border turned off
        firstButton.setEnabled(!(currentScreen instanceof ScreenRoot)
				&& hasLeft && enableNavArrows && enabled);
        prevButton.setEnabled(hasLeft && enableNavArrows && enabled);
        nextButton.setEnabled(hasRight && enableNavArrows && enabled);
        lastButton.setEnabled(!(currentScreen instanceof ScreenRoot)
				&& hasRight && enableNavArrows && enabled);
        titleCombo.setEnabled(enableNavArrows && enabled);
        // Closes an open popup when the combo has just been disabled, so the user cannot pick from
        // a list that is no longer allowed.
        if ((titleCombo.isPopupVisible()) && (!titleCombo.isEnabled()))
        	titleCombo.setPopupVisible(false);
        topicButton.setVisible(hasDown && enableNavArrows && enabled);

        // Only disabled buttons have their border switched off here; re-enabling does not turn it
        // back on in this method.
        if (! firstButton.isEnabled())
            firstButton.setBorderPainted(false);
		if (! prevButton.isEnabled())
	        prevButton.setBorderPainted(false);
		if (! nextButton.isEnabled())
	        nextButton.setBorderPainted(false);
		if (! lastButton.isEnabled())
	        lastButton.setBorderPainted(false);

		//request focus if requested
		if (requestFocus)
			controllerPane.requestFocus();
	}

	public boolean getPostScreenExplorer()
	{
		return screenExplorerPosted;
	}

	/**
	 * The tree navigator is created on first use as a dialog owned by the application frame,
	 * positioned at this pane's origin converted to frame coordinates, and this pane listens to
	 * its tree model so its changes reach treeNodesChanged and treeStructureChanged.
	 */
	public void postScreenExplorer(boolean on)
	{
		//be sure the tree navigator exists
		if (on && (treeNav == null))
		{
			Frame f = context.getBean().getAppFrame();
			treeNav = new MainTreeNavigator(context,
					f, i18n.getString("NavigatorPane.title"));
			Point loc = SwingUtilities.convertPoint(this, 0, 0, f);
			treeNav.setLocation(loc);
			treeNav.getModel().addTreeModelListener(this);
		}

		//pop it up or down as called for
		if (on)
		{
			// Each showing resyncs the tree to the current screen and applies whiteboardAccessible
			// to it.
			treeNav.setScreen(currentScreen);
			treeNav.setVisible(true);
			treeNav.setEnabled(whiteboardAccessible);
		}
		else if (treeNav != null)
			treeNav.setVisible(false);

		screenExplorerPosted = on;
	}

	/**
	 * Overrides JComponent.setEnabled without calling super: the value is kept in localEnable and
	 * applied through evaluateControls to the child controls only.
	 */
	public void setEnabled(boolean on)
	{
		localEnable = on;
		evaluateControls();
	}

	public void enablePositionOfText(boolean on)
	{
		visiblePositionOfText = on;
		positionOf.setVisible(on);
	}

	public void enableNavigation(boolean on)
	{
		navEnabled = on;
		validateNavigable();
	}

	/**
	 * Rebuilds the combo only when a screen's visibility disagrees with its listing: a listed
	 * screen turning invisible, or an unlisted one turning visible. Other changes leave the list
	 * alone.
	 */
	public void evaluateVisible(ACLList aclList)
	{
		if (aclList instanceof ScreenModel)
		{
			ScreenModel screen = (ScreenModel) aclList;
			boolean visible = screen.isVisible();

			if (titleComboModel.getIndexOf(screen) >= 0)
			{
				if (! visible)
				{
					//a screen disappeared
					screenCountChanged = true;
					setTitlePath(currentScreen);
				}
			}
			else if (visible) //screen appeared
			{
				screenCountChanged = true;
				setTitlePath(currentScreen);
			}

			//the current screen is being made invisible
			if ((screen == currentScreen) && (! visible))
			{
				// When the current screen is hidden and belongs to a root whose group id differs
				// from this client's group, roaming is switched off and back on if it was
				// selected, and the pending screen id read beforehand is written back afterwards.
				Short groupId = context.getIDProcessor().getMyGroupId();

				if (currentScreen.getRoot().getGroupID() != groupId.shortValue())
				{
					context.getGroupManager().getGroupInfo(groupId);

					//cache the roam-pending screen id
					Long pending = controllerPane.getPendingScreenUID();

					//toggle roaming off and back on if it was selected
					boolean roaming = controllerPane.isRoamSelected();
					controllerPane.setRoam(false);
					if (roaming)
						controllerPane.setRoam(true);

					//reset the roam-pending id
					if (pending != null)
						controllerPane.setPendingScreenUID(pending);
				}
			}
		}
	}

	public void setWhiteboardAccessible(boolean on)
	{
		if (whiteboardAccessible != on)
		{
			whiteboardAccessible = on;
			evaluateControls();
		}
	}

	/**
	 * Copies localEnable into enabled, pushes whiteboardAccessible into the tree, forces the
	 * Navigable term with Boolean.FALSE, then recomputes the button states and the ACL-derived
	 * navigation flags.
	 */
	private void evaluateControls()
	{
		enabled = localEnable;
		if (treeNav != null)
			treeNav.setEnabled(whiteboardAccessible);
		//resolve result with nav ACLs
		navigableACL.reEvaluateTerm(Boolean.FALSE);
		evaluateNavigator(false);
		validateNavigable();
	}

	/**
	 * Handles navigation keys on release.
	 *
	 * @param event the key event to process
	 */
	public void keyReleased(final KeyEvent event)
	{
		keyEvent(event);
	}

	public void keyPressed(KeyEvent event) {}
	public void keyTyped(KeyEvent event) {}

	/**
	 * Keeps key handling on the Swing event thread, queueing it with SwingUtilities.invokeLater
	 * when called from elsewhere.
	 */
	public void keyEvent(final KeyEvent event)
	{
		if (SwingUtilities.isEventDispatchThread())
		{
			keyEventLocal(event);
		}
		else
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					keyEventLocal(event);
				}
			});
		}
	}

	/**
	 * This is called only on the swing event thread.
	 */
	private void keyEventLocal(KeyEvent event)
	{
		// Re-evaluates first so the isEnabled checks below reflect the current model and do not
		// use stale button states.
		evaluateNavigator(false);

		//intercept certain keys
		switch (event.getKeyCode())
		{
			// Home, End, Page Up and Page Down map to the first, last, previous and next buttons
			// and act only when that button is enabled; every other key goes to the registered
			// mouse adapter, if any.
			case KeyEvent.VK_HOME:
			  if (firstButton.isEnabled())
			  	firstButton_actionPerformed(null);
			  break;
			case KeyEvent.VK_END:
			  if (lastButton.isEnabled())
			  	lastButton_actionPerformed(null);
			  break;
			case KeyEvent.VK_PAGE_UP:
			  if (prevButton.isEnabled())
			  	prevButton_actionPerformed(null);
			  break;
			case KeyEvent.VK_PAGE_DOWN:
			  if (nextButton.isEnabled())
			  	nextButton_actionPerformed(null);
			  break;
			default:
			  //not processed: send to controllerPane tool adapter
			  if (mouseAdapter != null)
			  	mouseAdapter.keyReleased(event);
			  break;
		}
	}

	/**
	 * Returns the focus to the controllerPane if it does not
	 * already have it
	 */
	private void getFocus()
	{
		if (! controllerPane.hasFocus())
			controllerPane.requestFocus();
	}

	public void nodeAdded(WBNode addedNode, WBNode parentNode)
	{
		// Ignores nodes that are not conference nodes. For a new screen the rebuild happens now
		// only when the popup is open or forced; otherwise the dirty flag leaves it for the next
		// popup opening.
		if (! addedNode.isConferenceNode()) return;

		//if it's a screen, update screen variables
		if (addedNode instanceof ScreenModel)
		{
			screenCountChanged = true;
			if (titleCombo.isPopupVisible() || forceTitleUpdates)
				setTitlePath(currentScreen);
			processDeferredGoTo();
		}

		//update the button enabled state
		evaluateNavigator(false);
	}

	/**
	 * The controller's pending screen id takes priority: if it resolves to a ScreenModel, the
	 * controller pane goes there and the title and buttons are refreshed. Any exception from the
	 * lookup or the cast is caught and ignored, leaving navigation unchanged. Without a pending
	 * id, a current root that delegates to a screen sends navigation to that delegate.
	 */
	private void processDeferredGoTo()
	{
		//deferred goto of a freshly delivered screen
		Long pendingGoToNodeID = context.getController().getPendingScreenUID();
		if (pendingGoToNodeID != null)
		{
			try
			{
				RegisteredTemplate template = (RegisteredTemplate) context.getObjectManager().
							getObjectFromMap(pendingGoToNodeID);
				if (template instanceof ScreenModel)
				{
					//goto the node
					controllerPane.onGotoScreen(((ScreenModel) template).getObjectID());
					screenCountChanged = true;
					setTitlePath(currentScreen);
					evaluateNavigator(false);
				}
			}
			catch (Exception ex)
			{
			}
		}
		//deferred goto of a freshly delivered screen in a group
		else if ((currentScreen instanceof ScreenRoot)
        		&& (currentScreen.getScreenDelegate() instanceof ScreenModel))
		{
			controllerPane.onGotoScreen(currentScreen.getScreenDelegate().getObjectID());
			screenCountChanged = true;
			setTitlePath(currentScreen);
			evaluateNavigator(false);
		}
	}

	/**
	 * Only screen removals matter. If the removed subtree does not contain the current screen's
	 * id, only the button states are refreshed; otherwise a replacement target is chosen and
	 * visited.
	 */
	public void nodeRemoved(WBNode removedNode, int removedIndex, WBNode parentNode)
	{
		ScreenModel gotoTarget = null;
		Long pending = null;

		if (! (removedNode instanceof ScreenModel)) return;

		//if it's a screen, update screen variables
		screenCountChanged = true;
		if (titleCombo.isPopupVisible() || forceTitleUpdates)
			setTitlePath(currentScreen);

		//ensure the current screen has not been deleted
		if (! ActionUtilities.isUIDInScreen(currentScreen.getObjectID(), removedNode))
		{
			evaluateNavigator(false);
			return;
		}

		//is the parent the root or is the parent's parent the root? (is this a screen)
		if (((parentNode.getRoot() != null) && (parentNode.getParent() != null))
			|| (parentNode instanceof ScreenGroups))
		{
			//get the pending screen id
			pending = controllerPane.getPendingScreenUID();

			//get the new node to goto
			gotoTarget = ActionUtilities.getGotoTarget(
								 new WBNode[] { removedNode },
								 removedIndex, parentNode, currentScreen.getObjectID());

			//if the target is the current screen, nothing happens, so do not goto the parent
			if ((gotoTarget != currentScreen)
				&& (((parentNode.getRoot() != null) && (parentNode.getParent() != null))
					  || (parentNode instanceof ScreenGroups))
				&& (gotoTarget != null))
			{
				boolean roaming = controllerPane.isRoamSelected();
				controllerPane.setRoam(false);
				controllerPane.gotoConferenceScreen(gotoTarget.getObjectID());
				setTitlePath(currentScreen);
				if (roaming)
					controllerPane.setRoam(true);
			}

			//reset the roam pending id
			if (pending != null)
				controllerPane.setPendingScreenUID(pending);
		}

		//update the button enabled state
		evaluateNavigator(false);
	}

	/**
	 * Scans the changed nodes for the current screen's display node; its title is refreshed at
	 * once only when forceTitleUpdates is set. Every call marks the list dirty and re-runs the
	 * deferred goto.
	 */
	public void treeNodesChanged(TreeModelEvent e)
	{
		boolean titleChanged = false;
		Object[] children = e.getChildren();

		for (int i = 0; i < children.length; i++)
		{
			DisplayNode node = (DisplayNode) children[i];
			if (node.whiteboardPeer() == currentScreen)
			{
				titleChanged = true;
				break;
			}
		}

		if (titleChanged && forceTitleUpdates)
			setTitlePath(currentScreen);

		//deferred goto of a freshly delivered screen in a group
		screenCountChanged = true;
		processDeferredGoTo();
	}

	public void treeNodesInserted(TreeModelEvent e) { }
	public void treeNodesRemoved(TreeModelEvent e) { }

	/**
	 * On a root the controller is sent back to that same root so a group change lands on the
	 * group's main screen; otherwise only the buttons are re-evaluated.
	 */
	public void treeStructureChanged(TreeModelEvent e)
	{
		if (currentScreen instanceof ScreenRoot)
		{
			//ensure we are in the main group root when we change groups
			controllerPane.onGotoScreen(currentScreen.getObjectID());
		}
		else
		{
			evaluateNavigator(false);
		}
	}

	public void evaluateScreenChange()
	{
		if (currentScreen instanceof ScreenRoot)
		{
			//ensure we are in the main group root when we change groups
			controllerPane.onGotoScreen(currentScreen.getObjectID());
		}
		else
		{
			evaluateNavigator(false);
		}
	}

	/**
	 * Only chair changes for the local client mark the screen list dirty, since only those can
	 * change what this client sees listed.
	 */
	public void onWhiteboardChairChange(Short clientId, Short jinxAddress,
                                       boolean add, boolean chairOfRecord)
	{
		//a change in chair occurred-- re-evaluate the settings
		if (context.getIDProcessor().isLocalClient(clientId))
		{
			screenCountChanged = true;
			if (titleCombo.isPopupVisible() || forceTitleUpdates)
				setTitlePath(currentScreen);
		}
	}

	/**
	 * Walks backwards from the current index over the board parent's children and returns the
	 * first ScreenModel, skipping other node types. Example: children [A screen, B non-screen, C
	 * current] check index 1, then 0, and return A. Returns null at index 0 or with no board
	 * parent.
	 */
	private ScreenModel getPrevScreen()
	{
		ScreenModel result = null;
		WBNode parent = currentScreen.getBoardParent();
		WBNode node = null;

		if (parent != null)
		{
			int index = currentScreen.getIndex();
			for (int i = index-1; i >= 0; i--)
			{
				node = parent.getChildAt(i);
				if (node instanceof ScreenModel)
				{
					result = (ScreenModel) node;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Mirror of getPrevScreen, scanning forward from the next index up to the parent's child
	 * count; null when no later child is a ScreenModel.
	 */
	private ScreenModel getNextScreen()
	{
		ScreenModel result = null;
		WBNode parent = currentScreen.getBoardParent();
		WBNode node = null;

		if (parent != null)
		{
			int index = currentScreen.getIndex();
			for (int i = index+1; i < parent.getChildCount(); i++)
			{
				node = parent.getChildAt(i);
				if (node instanceof ScreenModel)
				{
					result = (ScreenModel) node;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Iterates the parent's screens, remembering the id of the first item returned and stopping at
	 * the first ScreenModel. The controller goes to that screen, and then to the first item's id
	 * as well when it differs.
	 */
	void firstButton_actionPerformed(ActionEvent e)
	{
		Long first = null;
		Long chosen = null;

		//should never happen, but make sure it's not the root
		if (currentScreen instanceof ScreenRoot)
			return;

		//iterate all screen's of the current board parent
		ScreenModel parent = (ScreenModel) currentScreen.getParent();
		if (parent != null)
		{
			for(Iterator iter = parent.iterateScreens(); iter.hasNext();)
			{
				//remember the first ID and stop at the first screen
				WBNode node = (WBNode) iter.next();
				if (first == null)
					first = node.getObjectID();
				if (node instanceof ScreenModel)
				{
					chosen = node.getObjectID();
					break;
				}
			}
		}
		context.getController().gotoUIScreen(chosen, false);
		if (! first.equals(chosen))
			context.getController().gotoUIScreen(first, false);

		controllerPane.requestFocus();
	}

	/**
	 * Uses the neighbour cached by the last evaluation; when none is cached it re-evaluates and
	 * passes true so focus returns to the controller pane.
	 */
	void prevButton_actionPerformed(ActionEvent e)
	{
		ScreenModel screen = previousScreen;

		if (screen instanceof ScreenModel)
			context.getController().gotoUIScreen(screen.getObjectID(), false);
		else
			evaluateNavigator(true);
	}

	void nextButton_actionPerformed(ActionEvent e)
	{
		ScreenModel screen = nextScreen;

		if (screen instanceof ScreenModel)
			context.getController().gotoUIScreen(screen.getObjectID(), false);
		else
			evaluateNavigator(true);
	}

	/**
	 * The loop overwrites first with every item's id, so after it finishes first holds the id of
	 * the final item from iterateScreens whatever its type, and that id is what the controller
	 * goes to.
	 */
	void lastButton_actionPerformed(ActionEvent e)
	{
		Long first = null;
		Long last = null;

		//iterate all screen's of the current board parent
		ScreenModel parent = (ScreenModel) currentScreen.getParent();
		if (parent != null)
		{
			for(Iterator iter = parent.iterateScreens(); iter.hasNext();)
			{
				WBNode node = (WBNode) iter.next();
				//find the last ID
				first = node.getObjectID();
				if (node instanceof ScreenModel)
				{
					//find the last screen
					last = node.getObjectID();
				}
			}
		}

		//try to select the last ID
		context.getController().gotoUIScreen(first, false);

		controllerPane.requestFocus();
	}

	/**
	 * Anchors the child-screen popup at x 0 and the button's height, placing it just below the
	 * topic button.
	 */
	void topicButton_actionPerformed(ActionEvent e)
	{
		popUpTopics(null, currentScreen, topicButton, 0, topicButton.getHeight());
	}

	/**
	 * Collects the visible child screens of the given node, sorts them by their natural order, and
	 * adds one entry each that navigates through GoToScreenAction; the entry equal to sponsor is
	 * marked selected. Example: the topic button passes a null sponsor, so no entry is marked.
	 */
	void popUpTopics(ScreenModel sponsor, WBNode screen, Component component, int x, int y)
	{
		cancelPopup();

		ArrayList screens = new ArrayList();
		for (Iterator iter = screen.iterateScreens(); iter.hasNext(); )
		{
			Object object = iter.next();

			if (object instanceof ScreenModel)
				if (((ScreenModel) object).isVisible())
					screens.add(object);
		}

		Collections.sort(screens);
		for (Iterator iter = screens.iterator(); iter.hasNext(); )
		{
			ScreenModel model = (ScreenModel) iter.next();
			Component menuItem = topicPopup.add(model.getScreenName(), new GoToScreenAction(model));

			if (model.equals(sponsor))
				topicPopup.setSelected(menuItem);
		}

		topicPopup.show(component, x, y);
	}

	public void cancelPopup()
 	{
 		topicPopup.setVisible(false);
 		topicPopup.removeAll();
 	}

	/**
	 * Does nothing while the list is clean, so callers that want the selection updated must set
	 * screenCountChanged first. The work runs directly on the event thread or is queued there.
	 */
	public void setTitlePath(ScreenModel screen)
	{
		if (screenCountChanged)
		{
			if (SwingUtilities.isEventDispatchThread())
				(new SetNavTitle(screen)).run();
			else
				Debug.swingInvokeLater(new SetNavTitle(screen));
		}
	}

	class SetNavTitle
		implements Runnable
	{
		ScreenModel screen = null;

		public SetNavTitle(ScreenModel screen)
		{
			this.screen = screen;
		}


		public void run()
		{
			// The item listener is detached during the rebuild so replacing the model and setting
			// the selection do not reach itemStateChanged and start navigation; it is reattached
			// at the end.
			titleCombo.removeItemListener(NavigatorPane.this);
			boolean popupVisible = titleCombo.isPopupVisible();

			if (screenCountChanged)
			{
				// Top-level screens under the data-model root are sorted, then each visible one is
				// added followed depth-first by its visible descendants. Example: sorted roots [A,
				// B] where A has visible child A1 give the entries [A, A1, B].
				LinkedList screens = new LinkedList();
				for (Iterator iter = context.getDataModel().getRoot().iterateScreens(); iter.hasNext(); )
					screens.add(iter.next());

				Collections.sort(screens);
				LinkedList newItems = new LinkedList();
				for (Iterator iter = screens.iterator(); iter.hasNext(); )
				{
					Object object = iter.next();

					if (object instanceof ScreenModel)
						if (((ScreenModel) object).isVisible())
							addComboScreen((ScreenModel) object, newItems);
				}

				DefaultComboBoxModel model = new DefaultComboBoxModel(newItems.toArray());
				titleCombo.setModel(model);
				titleComboModel = model;
				screenCountChanged = false;

				// Replacing the model closes an open popup, so its previous visibility is restored
				// here; this lets a rebuild triggered by the popup listener reopen the list.
				titleCombo.setPopupVisible(popupVisible);
				screenCountChanged = false;
			}

			// A screen without an object id is not selected, so the combo keeps whatever selection
			// the new model gives it.
			if ((screen != null) && (screen.getObjectID() != null))
				titleCombo.setSelectedItem(screen);

			titleCombo.repaint();
			titleCombo.addItemListener(NavigatorPane.this);
		}
	}

	/**
	 * Adds the screen and then every visible descendant ScreenModel in iteration order.
	 */
	private void addComboScreen(ScreenModel screen, LinkedList screenList)
	{
		// Descendants are added in iterateScreens order without sorting; only the top level is
		// sorted by the caller.
		screenList.add(screen);

		for (Iterator iter = screen.iterateScreens(); iter.hasNext(); )
		{
			Object object = iter.next();

			if ((object instanceof ScreenModel) && ((ScreenModel) object).isVisible())
				addComboScreen((ScreenModel) object, screenList);
		}
	}

	public void setTitlePathOld(ScreenModel screen)
	{
		// Queues a breadcrumb-style rebuild of the title panel, with this pane as listener for the
		// TopicElements it creates.
		Debug.swingInvokeLater(new setTitle(screen, this));
	}

	class setTitle
		implements Runnable
	{
		ScreenModel screen = null;
		TopicElementListener listener = null;

		public setTitle(ScreenModel screen, TopicElementListener listener)
		{
			this.screen = screen;
			this.listener = listener;
		}

		public void run()
		{
			Icon icon = null;

			//create the path to the root and remove all old elements
			ArrayList nodes = new ArrayList();
			if (screen == null)
				return;
			// Collects the path from the screen upward, stopping before the first node without a
			// parent, so nodes[0] is the screen itself and the last entry is the topmost ancestor
			// below the root.
			WBNode node = screen;
			while (node.getParent() != null)
			{
				nodes.add(node);
				node = node.getParent();
			}

			// Clears the title panel, combo included, and replaces it with a lead panel for
			// ancestors and a current panel for the screen itself.
			titlePanel.removeAll();
			JPanel leadPanel = new JPanel(new GridBagLayout());
			leadPanel.setOpaque(false);
			JPanel currentPanel = new JPanel(new GridBagLayout());
			leadPanel.setAlignmentX((float) 0.0);
			leadPanel.setAlignmentY((float) 0.0);
			currentPanel.setAlignmentX((float) 0.0);
			currentPanel.setAlignmentY((float) 0.0);
			currentPanel.setOpaque(false);
			titlePanel.add(leadPanel, new GridBagConstraint(0, 0, 1, 1,
						   0.5, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
						   insets, 0, 0));
			titlePanel.add(currentPanel, new GridBagConstraint(1, 0, 1, 1,
						   1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
						   insets, 0, 0));

			//add the preceding elements
			for (int i = nodes.size() - 1; i > 0; i--)
			{
				node = (WBNode) nodes.get(i);
				screen = (ScreenModel) node;
				GridBagConstraints constraint = new GridBagConstraint(nodes.size() - i - 1,
							0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
							insets, 0, 0);
				TopicElement selector = new TopicElement(node.getDisplayName(),
							icon, true, screen, false, constraint, listener);
				leadPanel.add(selector, constraint);
			}

			//do we have an element to add
			if (nodes.size() > 0)
			{
				//add the current topic
				screen = (ScreenModel) nodes.get(0);
				GridBagConstraints constraint = new GridBagConstraint(0, 0, 1, 1,
								1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
								insets, 0, 0);
				TopicElement selector = new TopicElement(screen.getDisplayName(),
								icon, false, screen, true, constraint, listener);
				currentPanel.add(selector, constraint);

				//add the topic button for getting children
				if (((WBNode) nodes.get(0)).getChildCount() > 0)
				{
					constraint = new GridBagConstraint(1, 0, 1, 1,
								0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
								insets, 0, 0);
					currentPanel.add(topicButton, constraint);
				}
			}

			titlePanel.validate();
			titlePanel.repaint();
		}
	}

	/**
	 * A single click opens the sibling popup with the clicked screen marked selected; any other
	 * click count closes the popup and goes to the screen.
	 */
	public void onTopicElementSelection(ScreenModel screen, Component component, int clickCount,
			int x, int y)
	{
		if (clickCount == 1)
			popUpTopics(screen, screen.getParent(), component, x, y);
		else
		{
			cancelPopup();
			if (screen != null)
				context.getController().gotoUIScreen(screen.getObjectID(), false);
		}
	}

	/**
	 * Reacts only to this combo's visible screens. A deselection is remembered; a selection that
	 * differs from the current screen is navigated to and the combo is set back to the current
	 * screen, so it shows the new screen only after setCurrentScreen rebuilds it. Any other event
	 * forces the current screen back.
	 */
	public void itemStateChanged(ItemEvent e)
	{
		Object item = e.getItem();
		int index = titleCombo.getSelectedIndex();

		//is it us and a screen?
		if ((e.getSource() == titleCombo) && (e.getItem() instanceof ScreenModel)
			&& ((ScreenModel) e.getItem()).isVisible())
		{
			switch (e.getStateChange())
			{
				case ItemEvent.DESELECTED: deselectedItem = item; break;
				case ItemEvent.SELECTED:
					if (item != currentScreen)
					{
						//a root selected with the popup closed right after its delegate
						//was deselected: take the entry above instead
						if ((item instanceof ScreenRoot) && (! titleCombo.isPopupVisible())
								&& (((ScreenRoot) item).getScreenDelegate() == deselectedItem)
								&& (index > 0))
						{
							item = titleCombo.getItemAt(index - 1);
						}
						//goto the selected screen, revert to current screen
						context.getController().gotoUIScreen(((ScreenModel) item).getObjectID(), false);
						titleCombo.setSelectedItem(currentScreen);
					}
					deselectedItem = null;
			}
		}
		else
			//force the current screen
			titleCombo.setSelectedItem(currentScreen);

		//keep the focus in the controllerPane
		controllerPane.requestFocus();
	}

	public boolean isNavigable()
	{
		return isNavArrowsEnabled();
	}

	public void mouseClicked(MouseEvent e) { }
	public void mouseEntered(MouseEvent e) { }
	public void mouseExited(MouseEvent e) { }
	/**
	 * A press cancels any pending root substitution in itemStateChanged and returns focus to the
	 * controller pane.
	 */
	public void mousePressed(MouseEvent e)
	{
		//clear the popup deselection
		deselectedItem = null;
		controllerPane.requestFocus();
	}
	public void mouseReleased(MouseEvent e)
	{
		//clear the popup deselection
		deselectedItem = null;
		cancelPopup();
	}

	/**
	 * Terms are looked up by name; a name not added through addACLTerm gives null.
	 */
	public ACLTerm getACLTerm(String name)
	{
		if (aclMap == null)
			return null;
		else
			return (ACLTerm) aclMap.get(name);
	}

	public void addACLTerm(ACLTerm aclTerm)
	{
		if (aclMap == null)
			aclMap = new HashMap(5);
		// A second term with the same name replaces the first.
		aclMap.put(aclTerm.getName(), aclTerm);
	}

	public void removeACLTerm(String name)
	{
		if (aclMap != null)
			aclMap.remove(name);
	}

	public ACLList getACLParent()
	{
		return aclParent;
	}

	/**
	 * The JPanel constructor can call setBackground through look-and-feel installation before
	 * these fields are assigned; the catch absorbs the resulting exception so only the panel
	 * itself is coloured at that point.
	 */
	public void setBackground(Color color)
	{
		super.setBackground(color);
		try
		{
			titlePanel.setBackground(color);
			firstButton.setBackground(color);
			prevButton.setBackground(color);
			nextButton.setBackground(color);
			positionOf.setBackground(color);
			lastButton.setBackground(color);
			topicButton.setBackground(color);
			westPanel.setBackground(color);
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Combo box that keeps its popup menu listeners directly in its own
	 * listener list.
	 */
	public static class NavComboBox
		extends JComboBox
	{
		private final NavigatorPane navigatorPane;

		public NavComboBox(NavigatorPane pane)
		{
			super();
			this.navigatorPane = pane;
		}

	    /**
	     * Adds a PopupMenu listener which will listen to notification messages
	     * from the popup portion of the combo box.
	     *
	     * @param l  the PopupMenuListener to add
	     */
	    public void addPopupMenuListener(PopupMenuListener l) {
	        // Listeners are stored in the inherited listenerList keyed by the PopupMenuListener
	        // class, resolved once by name and cached in the shared static field.
	        listenerList.add(popupMenuListenerClass == null ?
			(popupMenuListenerClass = classForName("javax.swing.event.PopupMenuListener")) :
					popupMenuListenerClass, l);
	    }


	    /**
	     * Removes a PopupMenu listener.
	     *
	     * @param l  the PopupMenuListener to remove
	     * @see #addPopupMenuListener
	     *
	     */
	    public void removePopupMenuListener(PopupMenuListener l) {
	        listenerList.remove(popupMenuListenerClass == null ?
			(popupMenuListenerClass = classForName("javax.swing.event.PopupMenuListener")) :
					popupMenuListenerClass, l);
	    }
	}

	/**
	 * Lazily filled cache of the PopupMenuListener Class, shared by every NavComboBox instance.
	 */
	static Class popupMenuListenerClass;

	/**
	 * Converts a missing class into NoClassDefFoundError, an unchecked error, so callers need no
	 * checked-exception handling.
	 */
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	private class GoToScreenAction
		implements ActionListener
	{
		private ScreenModel model;

		public GoToScreenAction(ScreenModel model)
		{
			this.model = model;
		}

		/**
		 * Navigates through the controller without changing the current screen here; the pane
		 * updates when setCurrentScreen is later called.
		 */
		public void actionPerformed(ActionEvent e)
		{
			context.getController().gotoUIScreen(model.getObjectID(), false);
		}
	}
}

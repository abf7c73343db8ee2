/*
 * NavigatorPane is a Swing bar for moving between whiteboard screens. It has first, previous, next
 * and last arrow buttons, an optional "index/count" label, a combo listing every visible screen in
 * depth-first order, and a toggle that pops up the current screen's visible child screens.
 * Data-model, tree-model, chair, key, mouse and combo events update shared flags and then call
 * evaluateNavigator, which later recomputes neighbours and widget states on the Swing event
 * thread. Combo rebuilds are gated by screenCountChanged: events set it, setTitlePath acts only
 * while it is set, and SetNavTitle clears it after swapping the model. Navigation is requested
 * from the controller or controllerPane, and within this class currentScreen is assigned only in
 * setCurrentScreen.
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
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.gui.swing.CPopupMenu;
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

/**
 * Acts as its own listener for many sources: the data model, chair manager, tree navigator model,
 * combo items, button keys and its own mouse presses.
 */
public class NavigatorPane 
		extends JPanel
		implements ACLList, DataModelListener, ItemListener, KeyListener, 
		MouseListener, ScreenResolver, TopicElementListener, 
		TreeModelListener, WhiteboardChairListener
{
	/** Localizer for this package */
	static I18n i18n = new I18n(new Object() {});
	
	/** Forces title rebuilds on JREs older than 1.4 */
	static final boolean forceTitleUpdates = !Platform.checkJREVersion("1.4+");
	
	private JPanel titlePanel = new JPanel();
	private JButton firstButton = null;
	private TimedButton prevButton = null;
	private TimedButton nextButton = null;
	/**
	 * Shows the current screen's 1-based position among its parent's children, such as "3/5". It
	 * stays hidden unless enablePositionOfText(true) is called.
	 */
	private JLabel positionOf = null;
	private JButton lastButton = null;
	private JToggleButton topicButton = null;
	/**
	 * Refilled by each popUpTopics call and emptied by cancelPopup, so it only ever holds the
	 * items of the latest popup.
	 */
	private CPopupMenu topicPopup = new CPopupMenu();
	private ImageIcon treeSelectedIcon = null;
	private Insets insets = new Insets(0, 0, 0, 0);
	/**
	 * Created on the first postScreenExplorer(true) and kept afterwards; null until then, so every
	 * use is null-guarded.
	 */
	private MainTreeNavigator treeNav = null;
	/**
	 * Receives key releases that keyEvent does not map to a navigation button; may be null.
	 */
	private ControllerPaneMouseAdapter mouseAdapter = null;
	private WhiteboardContext context;
	private JPanel westPanel = new JPanel();
	private GridBagLayout westPanelLayout = new GridBagLayout();
	/**
	 * Built by a field initializer, so it already exists when jbInit reads its model; SetNavTitle
	 * later replaces that model wholesale.
	 */
	private NavComboBox titleCombo = new NavComboBox(this);
	/**
	 * Assigned only in setCurrentScreen; everything else reads it.
	 */
	private ScreenModel currentScreen = null;
	/**
	 * previousScreen and nextScreen are caches written by the deferred evaluateNavigator runnable
	 * and read by the prev/next handlers. Until that runnable runs, they describe the earlier
	 * screen.
	 */
	private ScreenModel previousScreen = null;
	private ScreenModel nextScreen = null;
	private ControllerPane controllerPane;
	/**
	 * Gates the arrow buttons, the title combo and the topic toggle; validateNavigable sets it
	 * from the ACL result.
	 */
	private boolean enableNavArrows = true;
	private boolean enableNavTree = true;
	/**
	 * Copied from localEnable by evaluateControls; every button state test ANDs it in.
	 */
	private boolean enabled = true;
	/**
	 * ANDed with the Navigable ACL result in validateNavigable.
	 */
	private boolean navEnabled = true;
	/**
	 * Only decides whether the tree navigator window is enabled.
	 */
	private boolean whiteboardAccessible = true;
	private boolean localEnable = true;
	private boolean advancedControls = false;
	private boolean screenExplorerPosted = false;
	
	// ACL stuff
	private HashMap aclMap = new HashMap();
	private ACLList aclParent = null;
	/**
	 * Both terms are created in establishACLs; setCurrentScreen and evaluateControls call
	 * navigableACL without a null check, so they rely on that having run.
	 */
	private ACLTerm navigableACL = null;
	private ACLTerm navigableAccessACL = null;
	
	// Set to true if the screens present have changed since the last rebuild
	private boolean screenCountChanged = true;
	
	// hides or shows the section which displays the 'Position of' text.
	private boolean visiblePositionOfText = false;
	/**
	 * Kept pointing at the combo's live model so evaluateVisible can ask whether a screen is
	 * currently listed.
	 */
	private DefaultComboBoxModel  titleComboModel;
	/**
	 * Stored so the listener can detach and reattach itself around a forced rebuild.
	 */
	private PopupMenuListener titlePopupListener = null;
	
	
	// Item most recently deselected in the title combo; cleared whenever
	// its popup is shown or hidden
	private Object deselectedItem = null; 
	
	
	
	
	private NavigatorPane()
	{
		this(null, null);
	}
	
	
	/**
	 * context and controllerPane are stored before jbInit because jbInit dereferences both. An
	 * exception from jbInit goes to Debug.exception instead of propagating, so construction still
	 * returns.
	 */
	public NavigatorPane(WhiteboardContext context, ControllerPane controllerPane)
	{
		super();
		this.context = context;
		this.controllerPane = controllerPane;
		
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			Debug.exception(this, "NavigatorPane", e, true);
		}
	}
	
	/**
	 * Builds the widgets, places the four arrows and the label in one GridBag row (columns 0 to 4)
	 * in the west panel, and puts the combo and topic toggle in the centre panel. It then
	 * registers listeners and builds the ACL terms. context is used here without a null check for
	 * the button behaviour and the chair manager.
	 */
	private void jbInit() throws Exception
	{
		this.setLayout(new BorderLayout(6, 0));
		
		// The cast holds because JComboBox's no-argument constructor installs a
		// DefaultComboBoxModel.
		titleComboModel = (DefaultComboBoxModel)titleCombo.getModel();
		firstButton = new JButton(i18n.getIcon("NavigatorPane.firstArrowIcon"));
		firstButton.setToolTipText(i18n.getString("NavigatorPane.firstTip"));
		prevButton = new TimedButton(i18n.getIcon("NavigatorPane.prevArrowIcon"));
		prevButton.setToolTipText(i18n.getString("NavigatorPane.prevTip"));
		nextButton = new TimedButton(i18n.getIcon("NavigatorPane.nextArrowIcon"));
		nextButton.setToolTipText(i18n.getString("NavigatorPane.nextTip"));
		positionOf = new JLabel();
		positionOf.setEnabled(true);
		lastButton = new JButton(i18n.getIcon("NavigatorPane.lastArrowIcon"));
		lastButton.setToolTipText(i18n.getString("NavigatorPane.lastTip"));
		topicButton = new JToggleButton(i18n.getIcon("NavigatorPane.topicSelectorIcon"));
		topicButton.setToolTipText(i18n.getString("NavigatorPane.topicTip"));

		
		// release the topic button when the topic popup closes
		topicPopup.addPopupMenuListener(
		new PopupMenuListener()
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
		
		firstButton.setMargin(new Insets(0, 0, 0, 0));
		firstButton.setOpaque(false);
		firstButton.putClientProperty("JButton.buttonType", "toolbar");
		firstButton.setPreferredSize(new Dimension(28, 20));
		context.getButtonBehaviour().setButtonBehaviour(firstButton,
				ButtonBehaviour.normalBorder, false);
		firstButton.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						firstButton_actionPerformed(e);
					}
				});
		
		// Previous and next start disabled until evaluateNavigator finds a neighbouring screen.
		prevButton.setEnabled(false);
		prevButton.setMargin(new Insets(0, 0, 0, 0));
		prevButton.setOpaque(false);
		prevButton.putClientProperty("JButton.buttonType", "toolbar");
		prevButton.setPreferredSize(new Dimension(28, 20));
		context.getButtonBehaviour().setButtonBehaviour(prevButton,
				ButtonBehaviour.normalBorder, false);
		prevButton.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						prevButton_actionPerformed(e);
					}
				});
		
		nextButton.setEnabled(false);
		nextButton.setMargin(new Insets(0, 0, 0, 0));
		nextButton.setOpaque(false);
		nextButton.putClientProperty("JButton.buttonType", "toolbar");
		nextButton.setPreferredSize(new Dimension(28, 20));
		context.getButtonBehaviour().setButtonBehaviour(nextButton,
				ButtonBehaviour.normalBorder, false);
		nextButton.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						nextButton_actionPerformed(e);
					}
				});
		
		lastButton.setMargin(new Insets(0, 0, 0, 0));
		lastButton.setOpaque(false);
		lastButton.putClientProperty("JButton.buttonType", "toolbar");
		lastButton.setPreferredSize(new Dimension(28, 20));
		context.getButtonBehaviour().setButtonBehaviour(lastButton,
				ButtonBehaviour.normalBorder, false);
		lastButton.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						lastButton_actionPerformed(e);
					}
				});
		
		// Hidden until evaluateNavigator sees that the current screen has a visible child screen.
		topicButton.setVisible(false);
		topicButton.setAlignmentY( 0.0F );
		topicButton.setMargin(new Insets(0, 0, 0, 0));
		topicButton.setPreferredSize(new Dimension(20, 20));
		topicButton.setOpaque(false);
		context.getButtonBehaviour().setButtonBehaviour(topicButton,
				ButtonBehaviour.normalBorder, false);
		topicButton.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						topicButton_actionPerformed(e);
					}
				});
		
		this.setAlignmentX( 0.0F );
		this.setAlignmentY( 0.0F );
		
		titlePanel.setLayout(new GridBagLayout());
		westPanel.setLayout(westPanelLayout);
		westPanel.setAlignmentY( 0.0F );
		titlePanel.setAlignmentX( 0.0F );
		titlePanel.setAlignmentY( 0.0F );
		westPanel.setAlignmentX( 0.0F );
		
		westPanel.add(firstButton,
				new GridBagConstraint(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.NONE, insets,
				0, 0));
		westPanel.add(prevButton, new GridBagConstraint(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.NONE, insets,
				0, 0));
		westPanel.add(nextButton, new GridBagConstraint(2, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.NONE, insets,
				0, 0));
		westPanel.add(lastButton, new GridBagConstraint(3, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.NONE, insets,
				0, 0));
		westPanel.add(positionOf, new GridBagConstraint(4, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.NONE, insets,
				0, 0));
		positionOf.setVisible(visiblePositionOfText);
		this.add(westPanel, BorderLayout.WEST);
		this.add(titlePanel, BorderLayout.CENTER);
		
		
		// Weight 1.0 lets the combo take the remaining width, while the topic toggle keeps its
		// fixed 20x20 size in column 1.
		titlePanel.add(titleCombo, new GridBagConstraint(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				insets, 0, 0));
		titlePanel.add(topicButton, new GridBagConstraint(1, 0, 1, 1, 0.0, 1.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE, insets,
				0, 0));
		
		if (context != null)
		{
			context.getDataModel().addDataModelListener(this);
		}
		
		// Mouse presses on the pane itself clear deselectedItem and send focus back to the
		// controller pane.
		addMouseListener(this);
		
		establishACLs();
		
		titleCombo.setRenderer(new NavEntryRenderer(context));
		titleCombo.setMaximumRowCount(20);
		titleCombo.setOpaque(false);
		titleCombo.setEditable(false);
		
		//
		//  Add keyListeners to react to key events and pass their event to the ControllerPaneMouseAdapter
		//
		firstButton.addKeyListener(this);
		prevButton.addKeyListener(this);
		nextButton.addKeyListener(this);
		lastButton.addKeyListener(this);
		topicButton.addKeyListener(this);
		topicPopup.addKeyListener(this);
		titlePanel.addKeyListener(this);

		
		// If the screen list went stale while the popup was closed, rebuild just before it opens.
		// The listener detaches itself first so that reopening the popup does not run this handler
		// again, then reattaches.
		titlePopupListener = new PopupMenuListener()
		{
			public void popupMenuWillBecomeVisible(PopupMenuEvent e)
			{
				if (screenCountChanged)
				{
					titleCombo.removePopupMenuListener(this);
					setTitlePath(currentScreen);
					titleCombo.setPopupVisible(true);
					titleCombo.addPopupMenuListener(this);
				}
				
				// clear out any de-selected items from last popup event
				deselectedItem = null;
			}
			
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
			{
				// clear out any de-selected items from last popup event
				deselectedItem = null;
			}
			
			public void popupMenuCanceled(PopupMenuEvent e)
			{
			}
		};
		
		titleCombo.addPopupMenuListener(titlePopupListener);


		// Chair changes for the local client mark the combo stale; see onWhiteboardChairChange.
		context.getChairManager().addChairListener(this);
	}
	
	/**
	 * Creates two named terms with this pane as their ACLList. Navigable gets a defining entry for
	 * the chair role and accept entries for any role in the null or current group, plus the group
	 * creator, chair and offline roles in all groups. NavigableAccess gets only a defining entry
	 * for the chair-of-record role; the chair and offline accept entries below are added to
	 * navigableACL.
	 */
	private void establishACLs()
	{
		// NavigatorPane.Navigable
		navigableACL = new ACLTerm("Navigable", this, context, false)
		{
		};
		navigableAccessACL = new ACLTerm("NavigableAccess", this, context, false)
		{
		};
		
		navigableACL.addDefiningEntry(new ACLEntry(
				context, ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, null, ACLEntry.CHAIR_ROLE));
		
		navigableACL.addAcceptEntry(new ACLEntry(
				context, ACLEntry.ALL_CLIENTS, ACLEntry.NULL_GROUP, null, ACLEntry.ALL_ROLES));
		navigableACL.addAcceptEntry(new ACLEntry(
				context, ACLEntry.ALL_CLIENTS, ACLEntry.CURRENT_GROUP, null, ACLEntry.ALL_ROLES));
		
		
		
		navigableACL.addAcceptEntry(new ACLEntry(
				context,
				ACLEntry.ALL_CLIENTS,
				ACLEntry.ALL_GROUPS,
				null,
				ACLEntry.GROUP_CREATOR_ROLE));
		
		navigableAccessACL.addDefiningEntry(new ACLEntry(context, ACLEntry.ALL_CLIENTS,
				ACLEntry.ALL_GROUPS, null, ACLEntry.CHAIR_OF_RECORD_ROLE));
		navigableACL.addAcceptEntry(new ACLEntry(context, ACLEntry.ALL_CLIENTS,
				ACLEntry.ALL_GROUPS, null, ACLEntry.CHAIR_ROLE));
		navigableACL.addAcceptEntry(new ACLEntry(context, ACLEntry.ALL_CLIENTS,
				ACLEntry.ALL_GROUPS, null, ACLEntry.OFFLINE_ROLE));
	}
	
	
	
	
	/**
	 * The state argument is ignored; the decision is recomputed from navigableACL.allows().
	 */
	public void notifyNavigable(Boolean state)
	{
		validateNavigable();
	}
	
	/**
	 * Also ignores its argument and re-reads navigableACL, not navigableAccessACL.
	 */
	public void notifyNavigableAccess(Boolean state)
	{
		validateNavigable();
	}
	
	
	/**
	 * Tree and arrows get the same value, ACL allows AND enabled AND navEnabled. Each setter
	 * queues its own evaluateNavigator, so one call queues two runs.
	 */
	private void validateNavigable()
	{
		try
		{
			if (navigableACL != null)
			{
				enableNavTree(navigableACL.allows() && enabled && navEnabled);
				enableNavArrows(navigableACL.allows() && enabled && navEnabled);
			}
		}
		catch (Exception ex)
		{
			Debug.exception(this, "constructor", ex, true);
		}
	}
	
	
	public void registerControllerPaneAdapter(ControllerPaneMouseAdapter cpma)
	{
		mouseAdapter = cpma;
	}
	
	public ScreenModel getScreen()
	{
		return currentScreen;
	}
	
	public boolean isNavArrowsEnabled()
	{
		return enableNavArrows && enabled;
	}
	
	/**
	 * Each enable setter queues evaluateNavigator so the widgets follow the new flag.
	 */
	public void enableNavArrows(boolean enable)
	{
		this.enableNavArrows = enable;
		this.evaluateNavigator(false);
	}
	
	public boolean isNavTreeEnabled()
	{
		return enableNavTree && enabled;
	}
	
	public void enableAdvancedControls(boolean enable)
	{
		this.advancedControls = enable;
		this.evaluateNavigator(false);
	}
	
	public void enableNavTree(boolean enableNavTree)
	{
		this.enableNavTree = enableNavTree;
		this.evaluateNavigator(false);
	}
	
	
	
	public ScreenModel getCurrentScreen()
	{
		return currentScreen;
	}
	
	/**
	 * Order matters here: store the screen, drop the popup of the old screen's children, sync the
	 * tree, mark the combo stale so setTitlePath really rebuilds, then recompute buttons and the
	 * Navigable term.
	 */
	public void setCurrentScreen(ScreenModel screen)
	{
		this.currentScreen = screen;
		cancelPopup();
		
		// apply screen to tree
		if (treeNav != null)
		{
			treeNav.setScreen(screen);
		}
		
		// invalidate the screen count to rebuild the combo box model
		screenCountChanged = true;
		
		// rebuild the combo box model
		setTitlePath(screen);
		
		evaluateNavigator(false);
		navigableACL.reEvaluateTerm(null);
	}
	
	/**
	 * The work runs later on the Swing thread through Debug.swingInvokeLater, so callers see the
	 * new button states and neighbour caches only afterwards. The data model is read under its
	 * monitor to find the position text, the nearest screen on each side and whether any visible
	 * child screen exists; widgets are updated after the lock is released. With a null
	 * currentScreen, all three flags stay false and every arrow is disabled.
	 */
	public void evaluateNavigator(final boolean requestFocus)
	{
		Debug.swingInvokeLater(
		new Runnable()
				{
					public void run()
					{
						boolean hasLeft = false;
						boolean hasRight = false;
						boolean hasDown = false;
						Object object;
						Iterator iter;
						
						// lockEnter and lockLeave bracket the synchronized block on the same data
						// model object.
						Debug.lockEnter(this, "NavigatorPane.evaluateNavigator", "DataModel", context.getDataModel());
						
						synchronized (context.getDataModel())
						{
							if (currentScreen != null)
							{
								if (currentScreen.getParent() != null)
								{
									if (currentScreen instanceof ScreenRoot)
									{
										positionOf.setText("");
									}
									else
									{
										// For a screen at child index 2 of a parent with 5
										// children, index is 3 and the label reads "3/5".
										int index = currentScreen.getIndex() + 1;
										int of = currentScreen.getParent().getChildCount();
										positionOf.setText("" + index + "/" + of);
									}
								}
								
								nextScreen = getNextScreen();
								previousScreen = getPrevScreen();
								
								hasRight = nextScreen != null;
								hasLeft = previousScreen != null;
								
								iter = currentScreen.iterateScreens();
								
								while (iter.hasNext())
								{
									object = iter.next();
									if (object instanceof ScreenModel &&
											((ScreenModel) object).isVisible())
									{
										hasDown = true;
										break;
									}
								}
							}
							else
							{
								positionOf.setText("");
							}
						}
						Debug.lockLeave(this, "NavigatorPane.evaluateNavigator", "DataModel", context.getDataModel());
						
						
						// First and last also require that the current screen is not a ScreenRoot;
						// previous and next do not.
						firstButton.setEnabled(
								!(currentScreen instanceof ScreenRoot) && hasLeft &&
								enableNavArrows && enabled);
						prevButton.setEnabled(hasLeft && enableNavArrows && enabled);
						nextButton.setEnabled(hasRight && enableNavArrows && enabled);
						lastButton.setEnabled(
								!(currentScreen instanceof ScreenRoot) && hasRight &&
								enableNavArrows && enabled);
						
						// The combo shares the arrow flags, so disabling arrows also locks the
						// screen list.
						titleCombo.setEnabled(enableNavArrows && enabled);
						
						// close pull down if it is showing when combo is disabled
						if (titleCombo.isPopupVisible() && !titleCombo.isEnabled())
						{
							titleCombo.setPopupVisible(false);
						}
						
						topicButton.setVisible(hasDown && enableNavArrows && enabled);
						
						// Disabled buttons have their border painting switched off; this method
						// does not switch it back on for enabled ones.
						if (!firstButton.isEnabled())
							firstButton.setBorderPainted(false);
						if (!prevButton.isEnabled())
							prevButton.setBorderPainted(false);
						if (!nextButton.isEnabled())
							nextButton.setBorderPainted(false);
						if (!lastButton.isEnabled())
							lastButton.setBorderPainted(false);
						
						
						// Only the prev/next handlers pass true, when their cached neighbour was
						// missing.
						if (requestFocus)
						{
							controllerPane.requestFocus();
						}
					}
				});
	}
	
	public boolean getPostScreenExplorer()
	{
		return screenExplorerPosted;
	}
	
	/**
	 * The first post creates the tree window at this pane's origin, converted into app-frame
	 * coordinates, and subscribes this pane to its model once. Later posts reuse the window;
	 * unposting only hides it.
	 */
	public void postScreenExplorer(boolean post)
	{
		if (post && treeNav == null)
		{
			Frame f = context.getBean().getAppFrame();
			treeNav = new MainTreeNavigator(context, f, i18n.getString("NavigatorPane.title"));
			Point loc = SwingUtilities.convertPoint(this, 0, 0, f);
			treeNav.setLocation(loc);
			
			// don't forget to register treeModelListener
			treeNav.getModel().addTreeModelListener(this);
		}
		
		if (post)
		{
			treeNav.setScreen(currentScreen);
			treeNav.setVisible(true);
			treeNav.setEnabled(whiteboardAccessible);
		}
		else if (treeNav != null)
		{
			treeNav.setVisible(false);
		}
		
		screenExplorerPosted = post;
	}
	
	/**
	 * Does not call super, so the panel's own Swing enabled property is untouched; the value goes
	 * to localEnable and through evaluateControls.
	 */
	public void setEnabled(boolean enabled)
	{
		this.localEnable = enabled;
		evaluateControls();
	}
	
	/**
	 * @param enable If true, the 'Position of' text will be visible
	 */
	public void enablePositionOfText(boolean enable)
	{
		// Stored as well as applied so the flag stays set whatever the label's visibility was
		// before.
		visiblePositionOfText = enable;
		positionOf.setVisible(visiblePositionOfText);
	}
	
	
	public void enableNavigation(boolean enable)
	{
		navEnabled = enable;
		validateNavigable();
	}
	
	/**
	 * Decides from the combo model whether a visibility change needs a rebuild. If the current
	 * screen became hidden and its root belongs to another group than ours, roaming is cycled off
	 * and back on.
	 */
	public void evaluateVisible(ACLList source)
	{
		if (source instanceof ScreenModel)
		{
			ScreenModel screen = (ScreenModel) source;
			boolean isVisible = screen.isVisible();
			
			// if the combo box contains the given screen
			if (titleComboModel.getIndexOf(screen) >= 0)
			{
				// and the screen is no longer visible, rebuild the combo.
				// We don't need to worry about it if the screen is visible
				// cause it has been found in our combo model, meaning that
				// it hasn't been added/remove or had its name changed.
				if (!isVisible)
				{
					screenCountChanged = true;
					setTitlePath(currentScreen);
				}
			}
			
			// we couldn't find the given screen in the combo box and it is visible
			// this tells us that it has been added or its name has changed so
			// we need to rebuild the combo
			else if (isVisible)
			{
				screenCountChanged = true;
				setTitlePath(currentScreen);
			}
			
			// the current screen has become hidden
			if (screen == currentScreen && !isVisible)
			{
				Short groupID = context.getIDProcessor().getMyGroupId();
				if (currentScreen.getRoot().getGroupID() != groupID.shortValue())
				{
					context.getGroupManager().getGroupInfo(groupID);
					
					// reset roaming, keeping the pending screen
					Long pendingScreenUID = controllerPane.getPendingScreenUID();
					boolean roam = controllerPane.isRoamSelected();
					controllerPane.setRoam(false);
					if (roam)
					{
						controllerPane.setRoam(true);
					}
					if (pendingScreenUID != null)
					{
						controllerPane.setPendingScreenUID(pendingScreenUID);
					}
				}
			}
		}
	}
	
	/**
	 * Acts only on an actual change, which avoids needless ACL and navigator re-evaluations.
	 */
	public void setWhiteboardAccessible(boolean accessible)
	{
		if (whiteboardAccessible != accessible)
		{
			whiteboardAccessible = accessible;
			evaluateControls();
		}
	}
	
	/**
	 * Order: take localEnable, push accessibility into the tree, re-evaluate the Navigable term,
	 * then queue a navigator refresh and revalidate navigation, which queues two more.
	 */
	private void evaluateControls()
	{
		enabled = localEnable;
		if (treeNav != null)
		{
			treeNav.setEnabled(whiteboardAccessible);
		}
		
		navigableACL.reEvaluateTerm(Boolean.FALSE);
		evaluateNavigator(false);
		validateNavigable();
	}
	
	// KeyListener
	
	public void keyPressed(KeyEvent e)
	{
	}
	
	/**
	 * @see java.awt.event.KeyListener#keyReleased(KeyEvent)
	 */
	public void keyReleased(KeyEvent e)
	{
		// keyPressed and keyTyped are empty, so each keystroke acts once, on release.
		keyEvent(e);
	}
	
	/**
	 * @see java.awt.event.KeyListener#keyTyped(KeyEvent)
	 */
	public void keyTyped(KeyEvent e)
	{
	}
	
	/**
	 * Page Up/Down, End and Home press the matching button if it is enabled; other keys go to
	 * mouseAdapter when one is registered. Because evaluateNavigator is deferred, the isEnabled
	 * checks below see the state from the previous evaluation.
	 */
	public void keyEvent(KeyEvent e)
	{
		//
		//  Focus must not follow the key stroke otherwise pressing the key will
		//  cause the button with focus to be pressed again
		//
		evaluateNavigator(false);
		
		switch (e.getKeyCode())
		{
			case KeyEvent.VK_PAGE_UP:
			{
				if (prevButton.isEnabled())
				{
					prevButton_actionPerformed(null);
				}
				break;
			}
			
			case KeyEvent.VK_PAGE_DOWN:
			{
				if (nextButton.isEnabled())
				{
					nextButton_actionPerformed(null);
				}
				break;
			}
			
			case KeyEvent.VK_END:
			{
				if (lastButton.isEnabled())
				{
					lastButton_actionPerformed(null);
				}
				break;
			}
			
			case KeyEvent.VK_HOME:
			{
				if (firstButton.isEnabled())
				{
					firstButton_actionPerformed(null);
				}
				break;
			}
			
			default:
			{
				if (mouseAdapter != null)
					mouseAdapter.keyReleased(e);
			}
		}
	}
	
	private void getFocus()
	{
		if (!controllerPane.hasFocus())
		{
			controllerPane.requestFocus();
		}
	}
	
	/**
	 * @see com.dormelio.groupware.whiteboard.dataModel.DataModelListener#nodeAdded(WBNode, WBNode)
	 */
	public void nodeAdded(WBNode added, WBNode parent)
	{
		// Only conference nodes matter. For an added screen, the combo is rebuilt at once only if
		// its popup is open or updates are forced; otherwise titlePopupListener rebuilds it on the
		// next opening. A deferred go-to may now be satisfiable.
		if (added.isConferenceNode())
		{
			if (added instanceof ScreenModel)
			{
				screenCountChanged = true;
				
				if (titleCombo.isPopupVisible() || forceTitleUpdates)
					setTitlePath(currentScreen);
				
				processDeferredGoTo();
			}
			
			evaluateNavigator(false);
		}
	}
	
	
	/**
	 * A pending UID that maps to a ScreenModel is navigated to through controllerPane; any
	 * exception from the lookup or cast is ignored. With nothing pending and a ScreenRoot current
	 * screen whose delegate is a ScreenModel, it goes to that delegate instead.
	 */
	private void processDeferredGoTo()
	{
		// retrieve the UID of the screen still waiting to be gone to
		Long pendingGoToNodeID = context.getController().getPendingScreenUID();
		if (pendingGoToNodeID != null)
		{
			try
			{
				// attempt to convert the pendingGoToNodeID to a registered template
				RegisteredTemplate newTemplate = (RegisteredTemplate)
						context.getObjectManager().getObjectFromMap(pendingGoToNodeID);
				
				// if the template is a ScreenModel, go to the deferred screen
				if (newTemplate instanceof ScreenModel)
				{
					controllerPane.onGotoScreen(((ScreenModel) newTemplate).getObjectID());
					
					screenCountChanged = true;
					setTitlePath(currentScreen);
					evaluateNavigator(false);
				}
			}
			
			// if the conversion to registered template didn't work, ignore it
			catch (Exception e)
			{
			}
		}
		else if (currentScreen instanceof ScreenRoot &&
				(currentScreen.getScreenDelegate() instanceof ScreenModel))
		{
			controllerPane.onGotoScreen(currentScreen.getScreenDelegate().getObjectID());
			
			screenCountChanged = true;
			setTitlePath(currentScreen);
			evaluateNavigator(false);
		}
	}
	
	
	/**
	 * @see com.dormelio.groupware.whiteboard.dataModel.DataModelListener#nodeRemoved(WBNode, int, WBNode)
	 */
	public void nodeRemoved(WBNode removed, int removedIndex, WBNode parent)
	{
		// Non-screen removals are ignored. If the removed subtree does not hold the current
		// screen, only the buttons are refreshed. Otherwise, when the parent is a non-top node or
		// a ScreenGroups, ActionUtilities chooses a replacement screen and the pane jumps there
		// with roaming off, then restores roaming and the pending UID.
		ScreenModel newScreen;
		Long defGotoUID = null;
		
		if (!(removed instanceof ScreenModel))
			return;
		
		screenCountChanged = true;
		
		if (titleCombo.isPopupVisible() || forceTitleUpdates)
			setTitlePath(currentScreen);
		
		if (!ActionUtilities.isUIDInScreen(currentScreen.getObjectID(), removed))
		{
			evaluateNavigator(false);
			return;
		}
		
		
		// A parent that has a root and a parent of its own is below the top node; a removal
		// directly under the top node triggers no jump here.
		if ((parent.getRoot() != null && parent.getParent() != null) || parent instanceof ScreenGroups)
		{
			defGotoUID = controllerPane.getPendingScreenUID();
			newScreen = ActionUtilities.getGotoTarget(
					new WBNode[] {removed}, removedIndex, parent,
					currentScreen.getObjectID());
			
			// Jumps only when a target exists and it differs from the current screen.
			if ((newScreen != currentScreen) &&
					((parent.getRoot() != null && parent.getParent() != null) ||
							parent instanceof ScreenGroups) &&
					(newScreen != null))
			{
				boolean roamed = controllerPane.isRoamSelected();
				controllerPane.setRoam(false);
				controllerPane.gotoConferenceScreen(newScreen.getObjectID());
				setTitlePath(currentScreen);
				if (roamed)
				{
					controllerPane.setRoam(true);
				}
			}
			
			if (defGotoUID != null)
				controllerPane.setPendingScreenUID(defGotoUID);
		}
		evaluateNavigator(false);
	}
	
	
	
	/**
	 * @see javax.swing.event.TreeModelListener#treeNodesChanged(TreeModelEvent)
	 */
	public void treeNodesChanged(TreeModelEvent e)
	{
		// The loop stops at the first changed tree node whose whiteboard peer is the current
		// screen; each child is cast to DisplayNode.
		boolean updateCombo = false;
		
		// check whether the current screen is among the changed nodes
		for (int i = 0, n = e.getChildren().length; i < n && !updateCombo; i++)
		{
			DisplayNode node = (DisplayNode) e.getChildren()[i];
			
			updateCombo = (node.whiteboardPeer() == currentScreen);
		}
		
		if (updateCombo)
		{
			if (forceTitleUpdates)
				setTitlePath(currentScreen);
		}
		
		// make sure that the combo box is rebuilt so that it
		// reflects the latest changes
		screenCountChanged = true;
		
		processDeferredGoTo();
	}
	
	
	/**
	 * A ScreenRoot current screen is re-sent to controllerPane.onGotoScreen; any other screen only
	 * refreshes the buttons.
	 */
	public void evaluateScreenChange()
	{
		if (currentScreen instanceof ScreenRoot)
		{
			controllerPane.onGotoScreen(currentScreen.getObjectID());
		}
		else
		{
			evaluateNavigator(false);
		}
	}
	
	
	/**
	 * Only changes whose id is the local client mark the combo stale; who and the flags are not
	 * used.
	 */
	public void onWhiteboardChairChange(Short id, Short who, boolean b, boolean flag)
	{
		if (context.getIDProcessor().isLocalClient(id))
		{
			screenCountChanged = true;
			if (titleCombo.isPopupVisible() || forceTitleUpdates)
				setTitlePath(currentScreen);
		}
	}
	
	
	/**
	 * @see javax.swing.event.TreeModelListener#treeNodesInserted(TreeModelEvent)
	 */
	public void treeNodesInserted(TreeModelEvent e)
	{
	}
	
	/**
	 * @see javax.swing.event.TreeModelListener#treeNodesRemoved(TreeModelEvent)
	 */
	public void treeNodesRemoved(TreeModelEvent e)
	{
	}
	
	/**
	 * @see javax.swing.event.TreeModelListener#treeStructureChanged(TreeModelEvent)
	 */
	public void treeStructureChanged(TreeModelEvent e)
	{
		// Same handling as evaluateScreenChange.
		if (currentScreen instanceof ScreenRoot)
		{
			controllerPane.onGotoScreen(currentScreen.getObjectID());
		}
		else
		{
			evaluateNavigator(false);
		}
	}
	
	
	/**
	 * Walks the board parent's children backwards from index-1 and returns the first ScreenModel,
	 * skipping other nodes. For children [A, n, C] with C at index 2, n is skipped and A is
	 * returned. Visibility is not checked. Returns null when there is no board parent or no
	 * earlier screen.
	 */
	private ScreenModel getPrevScreen()
	{
		WBNode result = null;
		
		WBNode parent = null;
		if (currentScreen.getBoardParent() != null)
		{
			parent = currentScreen.getBoardParent();
		}
		
		if (parent != null)
		{
			int index = currentScreen.getIndex();
			for (int i = index - 1; i >= 0; i--)
			{
				result = parent.getChildAt(i);
				if (result instanceof ScreenModel)
				{
					return (ScreenModel) result;
				}
			}
		}
		return null;
	}
	
	/**
	 * Mirror of getPrevScreen, walking forward from index+1 up to the child count.
	 */
	private ScreenModel getNextScreen()
	{
		WBNode result = null;
		
		WBNode parent = null;
		if (currentScreen.getBoardParent() != null)
		{
			parent = currentScreen.getBoardParent();
		}
		
		if (parent != null)
		{
			int index = currentScreen.getIndex();
			for (int i = index + 1; i < parent.getChildCount(); i++)
			{
				result = parent.getChildAt(i);
				if (result instanceof ScreenModel)
				{
					return (ScreenModel) result;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Does nothing on a ScreenRoot. Among the parent's iterated items, firstUID is the first item
	 * of any type and screenUID the first ScreenModel. It goes to screenUID and then, if they
	 * differ, to firstUID. For items [X, S1, S2], where X is not a screen, it requests S1 and then
	 * X.
	 */
	void firstButton_actionPerformed(ActionEvent e)
	{
		Long firstUID = null;
		Long screenUID = null;
		
		// don't let another initial screen change be made if already on a ScreenRoot
		if (currentScreen instanceof ScreenRoot)
			return;
		
		ScreenModel parent = (ScreenModel) currentScreen.getParent();
		if (parent != null)
		{
			Iterator kids = parent.iterateScreens();
			while (kids.hasNext())
			{
				WBNode screen = (WBNode) kids.next();
				if (firstUID == null)
				{
					firstUID = screen.getObjectID();
				}
				
				if (screen instanceof ScreenModel)
				{
					screenUID = screen.getObjectID();
					break;
				}
			}
		}
		
		context.getController().gotoUIScreen(screenUID, false);
		if (!firstUID.equals(screenUID))
		{
			context.getController().gotoUIScreen(firstUID, false);
		}
		
		controllerPane.requestFocus();
	}
	
	void prevButton_actionPerformed(ActionEvent e)
	{
		// Uses the neighbour cached by the last evaluateNavigator. If there is none (null fails
		// instanceof), it re-evaluates and moves focus instead.
		ScreenModel prevScreen = previousScreen;
		if (prevScreen instanceof ScreenModel)
		{
			context.getController().gotoUIScreen(prevScreen.getObjectID(), false);
		}
		else evaluateNavigator(true);
	}
	
	void nextButton_actionPerformed(ActionEvent e)
	{
		// Same pattern as the previous button, using the cached next neighbour.
		ScreenModel nexScreen = nextScreen;
		if (nexScreen instanceof ScreenModel)
		{
			context.getController().gotoUIScreen(nexScreen.getObjectID(), false);
		}
		else evaluateNavigator(true);
	}
	
	/**
	 * lastUID ends as the ID of the final item yielded by iterateScreens, whatever its type, and
	 * that is the screen requested.
	 */
	void lastButton_actionPerformed(ActionEvent e)
	{
		Long lastUID = null;
		Long screenUID = null;
		
		ScreenModel parent = (ScreenModel) currentScreen.getParent();
		if (parent != null)
		{
			Iterator kids = parent.iterateScreens();
			while (kids.hasNext())
			{
				WBNode screen = (WBNode) kids.next();
				lastUID = screen.getObjectID();
				
				if (screen instanceof ScreenModel)
				{
					screenUID = screen.getObjectID();
				}
			}
		}
		
		context.getController().gotoUIScreen(lastUID, false);
		
		controllerPane.requestFocus();
	}
	
	void topicButton_actionPerformed(ActionEvent e)
	{
		// y equals the toggle's height, so the popup opens just below it.
		popUpTopics(null, currentScreen, topicButton, 0, topicButton.getHeight());
	}
	
	/**
	 * Empties the popup, collects the visible ScreenModel children of screen, sorts them by their
	 * natural ordering (so they must be mutually Comparable) and adds one GoToMenuItem each before
	 * showing it at (x, y) relative to c.
	 */
	void popUpTopics(ScreenModel sponsor, WBNode screen, Component c, int x, int y)
	{
		cancelPopup();
		
		ArrayList kids = new ArrayList();
		Iterator iter;
		for (iter = screen.iterateScreens(); iter.hasNext(); )
		{
			Object next = iter.next();
			if (next instanceof ScreenModel && ((ScreenModel) next).isVisible())
			{
				kids.add(next);
			}
		}
		
		Collections.sort(kids);
		
		for (iter = kids.iterator(); iter.hasNext(); )
		{
			ScreenModel model = (ScreenModel) iter.next();
			
			GoToMenuItem menu = new GoToMenuItem(this, model);
			
			topicPopup.add(menu);
			if (sponsor != null && sponsor.equals(model.getScreenName()))
				topicPopup.setSelected(menu);
		}
		
		topicPopup.show(c, x, y);
	}
	
	/**
	 * Hiding and emptying together means the next popUpTopics starts with no leftover items.
	 */
	public void cancelPopup()
	{
		topicPopup.setVisible(false);
		topicPopup.removeAll();
	}
	
	/**
	 * Does nothing unless the combo is marked stale, so the selected item is also left alone while
	 * the list is current. On the Swing thread it runs at once; from other threads it is queued,
	 * and the queued run checks the flag again.
	 */
	public void setTitlePath(ScreenModel screen)
	{
		if (screenCountChanged)
		{
			if (SwingUtilities.isEventDispatchThread()) {
				new SetNavTitle(screen).run();
			}
			else {
				Debug.swingInvokeLater(new SetNavTitle(screen));
			}
		}
	}
	
	
	/**
	 * Sets the combo model to the current screens and their topic names
	 */
	class SetNavTitle implements Runnable 
	{
		/**
		 * Screen to select after the rebuild; may be null.
		 */
		ScreenModel screen;
		
		public SetNavTitle(ScreenModel screen)
		{
			this.screen = screen;
		}

		/**
		 * The item listener is removed during the model swap and the selection change so those
		 * steps do not reach itemStateChanged and start navigation; it is restored at the end.
		 * Sorted top-level screens are expanded depth-first. If sorted roots are [A, B] and A has
		 * a visible child A1, the model becomes [A, A1, B].
		 */
		public void run()
		{

			titleCombo.removeItemListener(NavigatorPane.this);

			// remember the popup state so it can be restored after
			// the model replacement below
			boolean isPopupVisible = titleCombo.isPopupVisible();

			// if our combo box needs to be rebuilt, do it now
			if (screenCountChanged)
			{
				// create a sorted list of screens
				LinkedList data = new LinkedList();
				for (Iterator i = context.getDataModel().getRoot().iterateScreens();
						i.hasNext(); )
				{
					data.add(i.next());
				}
				Collections.sort(data);

				// create a combo box model out of the sorted list but
				// only if the screen is visible
				LinkedList model = new LinkedList();
				for (Object obj : data) {
					if (obj instanceof ScreenModel &&
							((ScreenModel) obj).isVisible()) {

						addComboScreen((ScreenModel) obj, model);
					}
				}
				DefaultComboBoxModel cbm = new DefaultComboBoxModel(model.toArray());
				titleCombo.setModel(cbm);
				titleComboModel = cbm;

				// combo model is in sync for all screenCount changed events
				screenCountChanged = false;

				// restore popup state
				titleCombo.setPopupVisible(isPopupVisible);

				screenCountChanged = false;
			}


			// set the selected item only if the screen is not null and the UID
			// is not null.
			if (screen != null && screen.getObjectID() != null)
			{
				// With a null screen or null UID, the new model keeps its default selection, the
				// first entry.
				titleCombo.setSelectedItem(screen);
			}

			titleCombo.repaint();
			titleCombo.addItemListener(NavigatorPane.this);
		}
	}
		
		
	/**
	 * Pre-order recursion in iterateScreens order (only the top level is sorted). A hidden screen
	 * is never entered, so its whole subtree is left out.
	 */
	private void addComboScreen(ScreenModel screen, LinkedList newModel) {
		newModel.add(screen);
		
		Object obj;
		for (Iterator i = screen.iterateScreens(); i.hasNext(); ) {
			obj = i.next();
			if (obj instanceof ScreenModel && ((ScreenModel) obj).isVisible()) {
				addComboScreen((ScreenModel)obj, newModel);
			}
		}
	}
	
	
	
	/**
	 * Builds a breadcrumb row of TopicElements in place of the combo, always queued on the Swing
	 * thread.
	 */
	public void setTitlePathOld(ScreenModel screen)
	{
		Debug.swingInvokeLater(new setTitle(screen, this));
	}
	
	class setTitle implements Runnable
	{
		ScreenModel screen;
		TopicElementListener listener;
		
		public setTitle(ScreenModel screen, TopicElementListener listener)
		{
			this.screen = screen;
			this.listener = listener;
		}
		
		/**
		 * The chain runs from the screen up to, but not including, the node with no parent.
		 * Ancestors go into leadPanel in order, starting with the one nearest the root, and the
		 * screen itself goes into currentPanel. For chain [C, B, A], A gets gridx 0, B gets gridx
		 * 1, and C sits alone in currentPanel.
		 */
		public void run()
		{
			Icon delegateIcon = null;
			
			TopicElement selector = null;
			ArrayList chain = new ArrayList();
			WBNode node;
			
			if (screen == null)
				return;
			
			// collect the path from the screen back to the root
			for (node = screen; node.getParent() != null; node = node.getParent())
			{
				chain.add(node);
			}
			
			
			// removeAll also removes the title combo and topic toggle; the toggle is added back
			// below only when the screen has children.
			titlePanel.removeAll();
			
			
			JPanel leadPanel = new JPanel(new GridBagLayout());
			leadPanel.setOpaque(false);
			
			JPanel currentPanel = new JPanel(new GridBagLayout());
			
			leadPanel.setAlignmentX( 0.0F );
			leadPanel.setAlignmentY( 0.0F );
			currentPanel.setAlignmentX( 0.0F );
			currentPanel.setAlignmentY( 0.0F );
			currentPanel.setOpaque(false);
			
			titlePanel.add(leadPanel,
					new GridBagConstraint(0, 0, 1, 1, 0.5, 1.0,
					GridBagConstraints.WEST,
					GridBagConstraints.NONE, insets, 0, 0));
			titlePanel.add(currentPanel, new GridBagConstraint(1, 0, 1, 1, 1.0, 1.0,
					GridBagConstraints.WEST,
					GridBagConstraints.NONE, insets, 0, 0));
			
			for (int i = chain.size() - 1; i > 0; i--)
			{
				node = (WBNode) chain.get(i);
				screen = (ScreenModel) node;
				GridBagConstraints gc = new GridBagConstraint(chain.size() - i - 1, 0, 1, 1, 1.0, 1.0,
						GridBagConstraints.WEST,
						GridBagConstraints.NONE, insets, 0, 0);
				selector = new TopicElement(node.getDisplayName(), delegateIcon,
						true, screen, false, gc,
						listener);
				leadPanel.add(selector, gc);
			}
			if (chain.size() > 0)
			{
				screen = (ScreenModel) chain.get( 0 );
				GridBagConstraints gc = new GridBagConstraint( 0, 0, 1, 1, 1.0, 1.0,
						GridBagConstraints.WEST,
						GridBagConstraints.NONE, insets, 0, 0 );
				selector = new TopicElement( screen.getDisplayName(), delegateIcon,
						false, screen, true, gc,
						listener);
				currentPanel.add( selector, gc );
				// show the topic button if the current screen has children
				if( ( (WBNode) chain.get( 0 ) ).getChildCount() > 0 )
				{
					gc = new GridBagConstraint( 1, 0, 1, 1, 0.0, 1.0,
							GridBagConstraints.WEST,
							GridBagConstraints.NONE, insets, 0, 0 );
					currentPanel.add( topicButton, gc );
				}
			}
			
			titlePanel.validate();
			titlePanel.repaint();
		}
	}
	
	public void onTopicElementSelection(ScreenModel s, Component c, int clicks, int x, int y)
	{
		// A single click lists the siblings of s (its parent's children) with s as sponsor; any
		// other click count goes straight to s.
		if (clicks == 1)
		{
			popUpTopics(s, s.getParent(), c, x, y);
		}
		else
		{
			cancelPopup();
			if (s != null)
			{
				context.getController().gotoUIScreen(s.getObjectID(), false);
			}
		}
	}
	
	
	// ItemListener
	
	public void itemStateChanged(ItemEvent e)
	{
		// Navigates only for combo events on visible screens. Selecting a screen other than the
		// current one requests it and then reselects currentScreen; that reselection re-enters
		// this method with the current screen and does not navigate. Any other event snaps the
		// selection back.
		Object item = e.getItem();
		
		int selectedIndex = titleCombo.getSelectedIndex();
		
		// if the event source is the combo box and the item is a visible ScreenModel
		if (e.getSource() == titleCombo &&
				e.getItem() instanceof ScreenModel && ((ScreenModel) e.getItem()).isVisible())
		{
			switch (e.getStateChange())
			{
				// if the item was selected and its not the same as our current screen
				case ItemEvent.SELECTED:
					
					if (item != currentScreen)
					{
						// if item is ScreenRoot, deselected is ScreenRoot's screen
						// and there is a screen to the left of the selected screen
						if (item instanceof ScreenRoot && !titleCombo.isPopupVisible() &&
								((ScreenRoot) item).getScreenDelegate() == deselectedItem)
						{
							if (selectedIndex > 0)
							{
								item = titleCombo.getItemAt(selectedIndex - 1);
							}
						}
						
						context.getController().gotoUIScreen(((ScreenModel) item).getObjectID(), false);
						titleCombo.setSelectedItem(currentScreen);
					}
					
					deselectedItem = null;
					break;
					
				// if the item was deselected then save the item
				case ItemEvent.DESELECTED:
					// Remembered for the ScreenRoot case above; cleared by mouse presses, popup
					// open and close, and each SELECTED event.
					deselectedItem = item;
					break;
			}
		}
		else
		{
			// restore the selection to our current screen
			titleCombo.setSelectedItem(currentScreen);
		}
		
		// return focus to the controller pane
		controllerPane.requestFocus();
	}
	
	public boolean isNavigable()
	{
		// The ACL result is already folded into enableNavArrows by validateNavigable, so this
		// reflects it.
		return isNavArrowsEnabled();
	}
	
	
	//Mouse
	
	public void mouseClicked(MouseEvent e)
	{
	}
	
	public void mouseEntered(MouseEvent e)
	{
	}
	
	public void mouseExited(MouseEvent e)
	{
	}
	
	public void mousePressed(MouseEvent e)
	{
		// reset the de-selection status
		deselectedItem = null;
		
		// return focus to the controller pane
		controllerPane.requestFocus();
	}
	
	public void mouseReleased(MouseEvent e)
	{
		// reset the de-selection status
		deselectedItem = null;
		
		// make sure that any topic selector popups are hidden
		cancelPopup();
	}
	
	
	
	
	/**
	 * @see com.dormelio.groupware.whiteboard.interfaces.ACLList#getACLTerm(java.lang.String)
	 */
	public ACLTerm getACLTerm(String name)
	{
		if (aclMap == null)
			return null;
		else
			return (ACLTerm) aclMap.get(name);
	}
	
	/**
	 * @see com.dormelio.groupware.whiteboard.interfaces.ACLList#addACLTerm(com.dormelio.groupware.whiteboard.acl.ACLTerm)
	 */
	public void addACLTerm(ACLTerm term)
	{
		// Terms are keyed by name, so adding a term with an existing name replaces the earlier
		// one.
		if (aclMap == null)
			aclMap = new HashMap(5);
		
		aclMap.put(term.getName(), term);
	}
	
	/**
	 * @see com.dormelio.groupware.whiteboard.interfaces.ACLList#removeACLTerm(java.lang.String)
	 */
	public void removeACLTerm(String name)
	{
		if (aclMap != null)
			aclMap.remove(name);
	}
	
	/**
	 * @see com.dormelio.groupware.whiteboard.interfaces.ACLList#getACLParent()
	 */
	public ACLList getACLParent()
	{
		return aclParent;
	}
	
	
	
	
	
	/**
	 * Pushes the colour to the child panels and buttons (not the combo). Swing can call
	 * setBackground from the JPanel constructor while these fields are still null, and the catch
	 * absorbs the resulting exception.
	 */
	public void setBackground(Color c)
	{
		super.setBackground(c);
		try
		{
			titlePanel.setBackground(c);
			firstButton.setBackground(c);
			prevButton.setBackground(c);
			nextButton.setBackground(c);
			positionOf.setBackground(c);
			lastButton.setBackground(c);
			topicButton.setBackground(c);
			westPanel.setBackground(c);
		}
		catch (Exception e)
		{
		}
	}
	
	
	/**
	 * The add/remove overrides register popup listeners in listenerList under the
	 * PopupMenuListener class object, looked up by name and cached in popupMenuListenerClass.
	 */
	public static class NavComboBox extends JComboBox
	{
		private final NavigatorPane navigatorPane;
		
		public NavComboBox(NavigatorPane navigatorPane)
		{
			super();
			this.navigatorPane = navigatorPane;
		}
		
		public void addPopupMenuListener(PopupMenuListener l)
		{
			listenerList.add(popupMenuListenerClass == null ?
					(popupMenuListenerClass = classForName("javax.swing.event.PopupMenuListener")) :
						popupMenuListenerClass, l);
		}
		
		public void removePopupMenuListener(PopupMenuListener l)
		{
			listenerList.remove(popupMenuListenerClass == null ?
					(popupMenuListenerClass = classForName("javax.swing.event.PopupMenuListener")) :
						popupMenuListenerClass, l);
		}
	}
	
	/**
	 * Filled on the first add or remove of a popup listener.
	 */
	static Class popupMenuListenerClass;
	/**
	 * Turns the checked ClassNotFoundException into NoClassDefFoundError so callers need no throws
	 * clause.
	 */
	static Class classForName(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException ex)
		{
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
	
	
	/**
	 * A menu item labelled with the screen's name; choosing it asks the controller to go to that
	 * screen, reaching the outer pane's private context field.
	 */
	private static class GoToMenuItem extends CMenuItem implements ActionListener
	{
		private ScreenModel model;
		private final NavigatorPane navigatorPane;
		
		public GoToMenuItem(NavigatorPane navigatorPane, ScreenModel model)
		{
			super(model.getScreenName());
			this.navigatorPane = navigatorPane;
			this.model = model;
			addActionListener(this);
		}
		
		public void actionPerformed(ActionEvent e)
		{
			navigatorPane.context.getController().gotoUIScreen(model.getObjectID(), false);
		}
	}
}

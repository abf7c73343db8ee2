/*
 * Builds the main classroom stage as two card decks that switch together: a north strip with one
 * action bar per content type plus a navigation panel, and a center deck with one content card per
 * type. Guice calls the @Inject methods after the constructor to attach the navigation bar, the
 * mode listener, the location handler and localized accessibility text. Each mode change is
 * re-posted to the Swing thread, where updateMode shows the matching card in both decks and sets
 * whether navigation is visible. The public add, remove and get methods forward to the action bar
 * or content card of one content type.
 */
package com.dormelio.classroom.swing;

import com.dormelio.classroom.swing.components.SActionBar;
import com.dormelio.classroom.swing.components.SStage;
import com.dormelio.classroom.swing.location.StageLocationHandler;
import com.dormelio.groupware.imps.view.ViewMode;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nProvider;
import com.dormelio.util.SwingRunnerSupport;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

@Singleton
public class Stage extends SStage implements TopFocusReceiver
{
	/**
	 * Each name is registered in both actionPanel and centerPanel, so showing one name in both
	 * layouts keeps a type's action bar and content in step.
	 */
	private static final String WHITEBOARD_CARD = "whiteboard";
	private static final String SCREEN_SHARING_CARD = "screenSharing";
	private static final String WEB_TOUR_CARD = "webTour";
	private static final String QUIZ_CARD = "quiz";

	private CardLayout actionLayout;
	private JPanel actionPanel;

	private SActionBar whiteboardActionBar;
	private SActionBar screenSharingActionBar;
	private SActionBar webTourActionBar;
	private SActionBar quizActionBar;

	private JPanel navigationPanel;
	/**
	 * Stays null until initNavigationBar runs; updateMode calls isDocked on it, so it must be
	 * injected before any mode change is handled.
	 */
	private NavigationPanel navigationBar;

	private StageContentCard whiteboardContentCard;
	private StageContentCard screenSharingContentCard;
	private StageContentCard webTourContentCard;
	private StageContentCard quizContentCard;

	private CardLayout centerLayout;
	private JPanel centerPanel;

	private I18n i18n;

	public Stage()
	{
		// Create main panel layout
		setLayout(new BorderLayout(0, 4));

		// Create north panel which contains segmented action bar and navigation panel
		JPanel northPanel = new JPanel(new BorderLayout(4, 0));
		northPanel.setOpaque(false);
		add(northPanel, BorderLayout.NORTH);

		// Create panel with card layout to hold cards containing segmented
		// action bars for different content types
		actionLayout = new CardLayout();
		actionPanel = new JPanel(actionLayout);
		actionPanel.setOpaque(false);
		northPanel.add(actionPanel, BorderLayout.CENTER);

		// Create panel to hold navigation bar. Note that its preferred size is
		// constrained to look reasonable. Resizing too wide does not look good.
		navigationPanel = new JPanel(new BorderLayout())
		{
			// Caps only the width. A preferred size of 520x30 becomes 400x30, while 300x30 is
			// returned unchanged.
			private final int MAX_WIDTH = 400;

			public Dimension getPreferredSize()
			{
				Dimension ps = super.getPreferredSize();
				if (ps.width > MAX_WIDTH)
					ps = new Dimension(MAX_WIDTH, ps.height);
				return ps;
			}
		};
		navigationPanel.setOpaque(false);
		northPanel.add(navigationPanel, BorderLayout.EAST);

		// Create content card panel into which content panels are inserted
		centerLayout = new CardLayout();
		centerPanel = new JPanel(centerLayout);
		centerPanel.setOpaque(false);
		add(centerPanel, BorderLayout.CENTER);

		// Create action bars and add them to the action card panel
		whiteboardActionBar = new SActionBar();
		// CardLayout initially shows the first card added, so the whiteboard action bar is visible
		// until updateMode picks another card.
		StageActionCard c = new StageActionCard(whiteboardActionBar);
		c.setHiding(false);
		actionPanel.add(c, WHITEBOARD_CARD);

		screenSharingActionBar = new SActionBar();
		c = new StageActionCard(screenSharingActionBar);
		c.setHiding(false);
		actionPanel.add(c, SCREEN_SHARING_CARD);

		webTourActionBar = new SActionBar();
		c = new StageActionCard(webTourActionBar);
		c.setHiding(false);
		actionPanel.add(c, WEB_TOUR_CARD);

		quizActionBar = new SActionBar();
		c = new StageActionCard(quizActionBar);
		c.setHiding(false);
		actionPanel.add(c, QUIZ_CARD);

		// Install arrow keyboard navigation on all action bars
		ArrowNavigation.install(whiteboardActionBar);
		ArrowNavigation.install(screenSharingActionBar);
		ArrowNavigation.install(webTourActionBar);
		ArrowNavigation.install(quizActionBar);

		// Create content cards and add them to the center panel
		whiteboardContentCard = new StageContentCard();
		// The content cards use the same names and the same order as the action cards, so the
		// whiteboard content card also starts out visible.
		centerPanel.add(whiteboardContentCard, WHITEBOARD_CARD);

		screenSharingContentCard = new StageContentCard();
		centerPanel.add(screenSharingContentCard, SCREEN_SHARING_CARD);

		webTourContentCard = new StageContentCard();
		centerPanel.add(webTourContentCard, WEB_TOUR_CARD);

		quizContentCard = new StageContentCard();
		centerPanel.add(quizContentCard, QUIZ_CARD);
	}

	@Inject
	public void initNavigationBar(NavigationPanel navigationBar)
	{
		this.navigationBar = navigationBar;

		// The field keeps the bar so that updateMode can check whether it is docked and
		// getNavigationBar can return it.
		navigationPanel.add(navigationBar, BorderLayout.NORTH);
	}

	@Inject
	public void initModeController(ModeController modeController)
	{
		modeController.addModeChangeListener(new PropertyChangeListener()
		{
			public void propertyChange(final PropertyChangeEvent e)
			{
				// The listener may be called off the event dispatch thread, so the card switch is
				// posted to the Swing thread. The event is final so that the Runnable can read it
				// later.
				SwingRunnerSupport.invokeLater(new Runnable()
				{
					public void run()
					{
						// Assumes the new value is a ViewMode; any other type throws
						// ClassCastException inside the Runnable.
						ViewMode mode = (ViewMode) e.getNewValue();
						updateMode(mode);
					}
				});
			}
		});
	}

	@Inject
	public void initLocationHandler(StageLocationHandler locationHandler)
	{
		// Hands this stage to the location handler.
		locationHandler.setStage(this);
	}

	@Inject
	public void initI18n(I18nProvider provider)
	{
		// The strings come from this class's own bundle. The name and the description use the same
		// string, and only the whiteboard and web tour options buttons get a tooltip.
		i18n = provider.get(this);
		whiteboardActionBar.getOptionsButton().getAccessibleContext().setAccessibleName(
				i18n.getString(StringsProperties.ACTIONBAR_WHITEBOARDOPTIONS));
		whiteboardActionBar.getOptionsButton().getAccessibleContext().setAccessibleDescription(
						i18n.getString(StringsProperties.ACTIONBAR_WHITEBOARDOPTIONS));
		whiteboardActionBar.getOptionsButton().setToolTipText(
				i18n.getString(StringsProperties.ACTIONBAR_WHITEBOARDOPTIONSTIP));

		screenSharingActionBar.getOptionsButton().getAccessibleContext().setAccessibleName(
				i18n.getString(StringsProperties.ACTIONBAR_SCREENSHARINGOPTIONS));
		screenSharingActionBar.getOptionsButton().getAccessibleContext().setAccessibleDescription(
				i18n.getString(StringsProperties.ACTIONBAR_SCREENSHARINGOPTIONS));

		webTourActionBar.getOptionsButton().getAccessibleContext().setAccessibleName(
				 i18n.getString(StringsProperties.ACTIONBAR_WEBTOUROPTIONS));
		webTourActionBar.getOptionsButton().getAccessibleContext().setAccessibleDescription(
				 i18n.getString(StringsProperties.ACTIONBAR_WEBTOUROPTIONS));
		webTourActionBar.getOptionsButton().setToolTipText(
				 i18n.getString(StringsProperties.ACTIONBAR_WEBTOUROPTIONS_TIP));


		quizActionBar.getOptionsButton().getAccessibleContext().setAccessibleName(
				i18n.getString(StringsProperties.ACTIONBAR_QUIZOPTIONS));
		quizActionBar.getOptionsButton().getAccessibleContext().setAccessibleDescription(
				i18n.getString(StringsProperties.ACTIONBAR_QUIZOPTIONS));

	}

	private void updateMode(ViewMode mode)
	{
		// Only WHITEBOARD, APPSHARE and WEBTOUR are handled. Any other mode leaves both decks and
		// navigation as they are, and a null mode throws NullPointerException when the switch
		// reads it.
		switch (mode)
		{
			case WHITEBOARD:
				actionLayout.show(actionPanel, WHITEBOARD_CARD);
				centerLayout.show(centerPanel, WHITEBOARD_CARD);
				navigationPanel.setVisible(true);
				// When the bar is not docked, the window that contains it is shown or hidden
				// together with navigationPanel.
				if (!navigationBar.isDocked())
					SwingUtilities.getWindowAncestor(navigationBar).setVisible(true);
				break;
			case APPSHARE:
				actionLayout.show(actionPanel, SCREEN_SHARING_CARD);
				centerLayout.show(centerPanel, SCREEN_SHARING_CARD);
				// Screen sharing and web tour hide navigation the same way whiteboard shows it.
				navigationPanel.setVisible(false);
				if (!navigationBar.isDocked())
					SwingUtilities.getWindowAncestor(navigationBar).setVisible(false);
				break;
			case WEBTOUR:
				actionLayout.show(actionPanel, WEB_TOUR_CARD);
				centerLayout.show(centerPanel, WEB_TOUR_CARD);
				navigationPanel.setVisible(false);
				if (!navigationBar.isDocked())
					SwingUtilities.getWindowAncestor(navigationBar).setVisible(false);
				break;
		}
	}

	/**
	 * Scans the visible action cards, then their visible and enabled SActionBars, and focuses the
	 * first child that is enabled, visible and focusable, returning true. CardLayout hides every
	 * card except the current one, so only the shown type's bar can match. Returns false when no
	 * child qualifies.
	 */
	public boolean requestTopFocus()
	{
		for (Component comp : actionPanel.getComponents())
		{
			if (comp.isVisible() && comp instanceof StageActionCard)
			{
				for (Component actionBar : ((StageActionCard) comp).getComponents())
				{
					if (actionBar.isVisible() && actionBar.isEnabled() &&
							actionBar instanceof SActionBar)
					{
						for (Component focusReceiver : ((SActionBar) actionBar).getComponents())
						{
							if (focusReceiver.isEnabled() && focusReceiver.isVisible() &&
									focusReceiver.isFocusable() &&
									focusReceiver.isEnabled())
							{
								focusReceiver.requestFocus();
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * The order value is passed unchanged to SActionBar. Calling revalidate makes a bar that is
	 * already on screen lay itself out again after the change.
	 */
	public void addWhiteboardAction(JComponent component, float order)
	{
		whiteboardActionBar.add(component, order);
		whiteboardActionBar.revalidate();
	}

	public void removeWhiteboardAction(JComponent component)
	{
		// Revalidates for the same reason when a component is removed.
		whiteboardActionBar.remove(component);
		whiteboardActionBar.revalidate();
	}

	public void addScreenSharingAction(JComponent component, float order)
	{
		screenSharingActionBar.add(component, order);
		screenSharingActionBar.revalidate();
	}

	public void removeScreenSharingAction(JComponent component)
	{
		screenSharingActionBar.remove(component);
		screenSharingActionBar.revalidate();
	}

	public void addWebTourAction(JComponent component, float order)
	{
		webTourActionBar.add(component, order);
		webTourActionBar.revalidate();
	}

	public void removeWebTourAction(JComponent component)
	{
		webTourActionBar.remove(component);
		webTourActionBar.revalidate();
	}

	public void addQuizAction(JComponent component, float order)
	{
		quizActionBar.add(component, order);
		quizActionBar.revalidate();
	}

	public void removeQuizAction(JComponent component)
	{
		quizActionBar.remove(component);
		quizActionBar.revalidate();
	}

	/**
	 * Each getter returns the options menu of one type's action bar, so callers fill the menus per
	 * content type.
	 */
	public JPopupMenu getWhiteboardOptionsMenu()
	{
		return whiteboardActionBar.getOptionsMenu();
	}

	public JPopupMenu getScreenSharingOptionsMenu()
	{
		return screenSharingActionBar.getOptionsMenu();
	}

	public JPopupMenu getWebTourOptionsMenu()
	{
		return webTourActionBar.getOptionsMenu();
	}

	public JPopupMenu getQuizOptionsMenu()
	{
		return quizActionBar.getOptionsMenu();
	}

	/**
	 * Palettes go to the whiteboard content card; orientation and relativeTo are passed through
	 * for that card to interpret.
	 */
	public void addWhiteboardPalette(Component paletteComponent, int orientation,
			Component relativeTo)
	{
		whiteboardContentCard.addPalette(paletteComponent, orientation, relativeTo);
	}

	public void removeWhiteboardPalette(Component paletteComponent)
	{
		whiteboardContentCard.removePalette(paletteComponent);
	}

	public void addScreenSharingPalette(Component paletteComponent, int orientation,
			Component relativeTo)
	{
		// Same forwarding for the screen sharing card.
		screenSharingContentCard.addPalette(paletteComponent, orientation, relativeTo);
	}

	public void removeScreenSharingPalette(Component paletteComponent)
	{
		screenSharingContentCard.removePalette(paletteComponent);
	}

	public void addWebTourPalette(Component paletteComponent, int orientation,
								  Component relativeTo)
	{
		// Same forwarding for the web tour card.
		webTourContentCard.addPalette(paletteComponent, orientation, relativeTo);
	}

	public void removeWebTourPalette(Component paletteComponent)
	{
		webTourContentCard.removePalette(paletteComponent);
	}

	public void addQuizPalette(Component paletteComponent, int orientation,
			Component relativeTo)
	{
		// Same forwarding for the quiz card, which updateMode never selects.
		quizContentCard.addPalette(paletteComponent, orientation, relativeTo);
	}

	public void removeQuizPalette(Component paletteComponent)
	{
		quizContentCard.removePalette(paletteComponent);
	}

	public void addWhiteboardContent(Component contentComponent)
	{
		// The content components go into the card's content area, separate from its palettes.
		whiteboardContentCard.addContent(contentComponent);
	}

	public void removeWhiteboardContent(Component contentComponent)
	{
		whiteboardContentCard.removeContent(contentComponent);
	}

	public void addScreenSharingContent(Component contentComponent)
	{
		screenSharingContentCard.addContent(contentComponent);
	}

	public void removeScreenSharingContent(Component contentComponent)
	{
		screenSharingContentCard.removeContent(contentComponent);
	}

	public void addWebTourContent(Component contentComponent)
	{
		webTourContentCard.addContent(contentComponent);
	}

	public void removeWebTourContent(Component contentComponent)
	{
		webTourContentCard.removeContent(contentComponent);
	}

	public void addQuizContent(Component contentComponent)
	{
		quizContentCard.addContent(contentComponent);
	}

	public void removeQuizContent(Component contentComponent)
	{
		quizContentCard.removeContent(contentComponent);
	}

	/**
	 * Returns null if called before initNavigationBar has been injected.
	 */
	public NavigationPanel getNavigationBar()
	{
		return navigationBar;
	}
}

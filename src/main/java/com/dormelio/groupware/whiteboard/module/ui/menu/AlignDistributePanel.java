/*
 * Builds ten buttons in four titled groups (vertical align, horizontal align, vertical distribute,
 * horizontal distribute), each made by its own action object that holds the screen and decides
 * whether it is enabled. The constructor stores the screen first, then jbInit creates the actions
 * from it, lays out the sub-panels and wires listeners. setScreen is the entry point for selection
 * changes: it hands the screen to every action and copies each action's enabled flag onto its
 * button. Every click also calls actionPerformed here, which refreshes the look of all four
 * groups.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.groupware.whiteboard.ButtonBehaviour;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.sun.java.util.collections.LinkedList;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * Allows users to align objects by top, center, bottom, left, middle, and right 
 * borders.  Allows users to distribute objects by Horizontal and Vertical 
 * center and spacing
 */
public class AlignDistributePanel 
	extends JPanel
	implements ActionListener
{
	/**
	 * One lookup shared by all panels supplies the four border titles.
	 */
	static I18n i18n = I18n.create(new Object() {});
	
	JPanel alignVPanel;
	JButton alignBottomButton;
	JButton alignCenterButton;
	JButton alignLeftButton;
	JPanel alignHPanel;
	JButton alignMiddleButton;
	JButton alignRightButton;
	JButton alignTopButton;
	JPanel distributeVPanel;
	JButton distributeHCenterButton;
	JButton distributeHSpaceButton;
	JPanel distributeHPanel;
	JButton distributeVCenterButton;
	JButton distributeVSpaceButton;
	
	/**
	 * Four groups matching the four sub-panels, refreshed together by actionPerformed after any
	 * click.
	 */
	ButtonGroup alignHGroup = new ButtonGroup();
	ButtonGroup alignVGroup = new ButtonGroup();
	ButtonGroup distributeHGroup =new ButtonGroup();
	ButtonGroup distributeVGroup = new ButtonGroup();
	
	/**
	 * Screen last passed to setScreen; the actions are built from it in jbInit and are handed
	 * every later one.
	 */
	ScreenModel screen;
	
	/**
	 * Each action decides its own enabled state, and setScreen copies that state onto the matching
	 * button.
	 */
	AlignTopAction ata;
	AlignCenterAction aca;
	AlignBottomAction aba;
	AlignLeftAction ala;
	AlignMiddleAction ama;
	AlignRightAction ara;
	DistributeHCenterAction dhca;
	DistributeVCenterAction dvca;
	DistributeHSpaceAction dhsa;
	DistributeVSpaceAction dvsa;

	
	
	LinkedList tools = new LinkedList();
	WhiteboardContext context;
	Font font;
	
	/**
	 * setScreen runs before jbInit so the actions are created with sm; an exception while building
	 * is logged by Debug.exception and the constructor still returns.
	 */
	public AlignDistributePanel(WhiteboardContext context, ScreenModel sm) 
	{
		this.context = context;
		setScreen(sm);
		
		try {
			jbInit();
		} catch(Exception ex) {
			Debug.exception(this, "constructor", ex, true);
		}
	}
	
	
	void jbInit() throws Exception{
		

		setLayout(new GridBagLayout());
		
		alignVPanel = new JPanel(new GridBagLayout());
		alignVPanel.setBorder(new TitledBorder(i18n.getString("AlignDistributePanel.alignVTitle")));
		alignHPanel = new JPanel(new GridBagLayout());
		alignHPanel.setBorder(new TitledBorder(i18n.getString("AlignDistributePanel.alignHTitle")));
		distributeVPanel = new JPanel(new GridBagLayout());
		distributeVPanel.setBorder(new TitledBorder(i18n.getString("AlignDistributePanel.distributeVTitle")));
		distributeHPanel = new JPanel(new GridBagLayout());
		distributeHPanel.setBorder(new TitledBorder(i18n.getString("AlignDistributePanel.distributeHTitle")));
		
		// AlignBottomAction and AlignCenterAction, for example, set their starting enabled state
		// from this screen in their constructors.
		ata = new AlignTopAction(context, this, screen);
		aca = new AlignCenterAction(context, this, screen);
		aba = new AlignBottomAction(context, this, screen);
		
		ala = new AlignLeftAction(context, this, screen);
		ama = new AlignMiddleAction(context, this, screen);
		ara = new AlignRightAction(context, this, screen);
		
		dhca = new DistributeHCenterAction(context, this, screen);
		dvca = new DistributeVCenterAction(context, this, screen);
		dhsa = new DistributeHSpaceAction(context, this, screen);
		dvsa = new DistributeVSpaceAction(context, this, screen);
		
		// Each button comes from its action; left alignment keeps the labels flush left in each
		// column.
		alignBottomButton = aba.jButtonFactory();
		alignBottomButton.setHorizontalAlignment(SwingConstants.LEFT);
		alignCenterButton = aca.jButtonFactory();
		alignCenterButton.setHorizontalAlignment(SwingConstants.LEFT);
		alignLeftButton = ala.jButtonFactory();
		alignLeftButton.setHorizontalAlignment(SwingConstants.LEFT);
		alignMiddleButton = ama.jButtonFactory();
		alignMiddleButton.setHorizontalAlignment(SwingConstants.LEFT);
		alignRightButton = ara.jButtonFactory();
		alignRightButton.setHorizontalAlignment(SwingConstants.LEFT);
		alignTopButton = ata.jButtonFactory();
		alignTopButton.setHorizontalAlignment(SwingConstants.LEFT);
		distributeHCenterButton = dhca.jButtonFactory();
		distributeHCenterButton.setHorizontalAlignment(SwingConstants.LEFT);
		distributeHSpaceButton = dhsa.jButtonFactory();
		distributeHSpaceButton.setHorizontalAlignment(SwingConstants.LEFT);
		distributeVCenterButton = dvca.jButtonFactory();
		distributeVCenterButton.setHorizontalAlignment(SwingConstants.LEFT);
		distributeVSpaceButton = dvsa.jButtonFactory();
		distributeVSpaceButton.setHorizontalAlignment(SwingConstants.LEFT);
		
		// Row counter for GridBag placement within each sub-panel.
		int y=0;
		alignVPanel.add(alignTopButton, new GridBagConstraint(0, y++, 1, 1, 1.0, 0.0,
												GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		alignVPanel.add(alignCenterButton, new GridBagConstraint(0, y++, 1, 1, 1.0, 0.0,
												GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		alignVPanel.add(alignBottomButton, new GridBagConstraint(0, y++, 1, 1, 1.0, 0.0,
												GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		
		// y is not reset, so these buttons take rows 3 to 5; GridBagLayout gives the empty rows 0
		// to 2 no height, so the column still starts at the top.
		alignHPanel.add(alignLeftButton, new GridBagConstraint(0, y++, 1, 1, 1.0, 0.0,
												GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		alignHPanel.add(alignMiddleButton, new GridBagConstraint(0, y++, 1, 1, 1.0, 0.0,
												GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		alignHPanel.add(alignRightButton, new GridBagConstraint(0, y++, 1, 1, 1.0, 0.0,
												GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		// Reset for distributeVPanel; distributeHPanel then continues at rows 2 and 3 in the same
		// way.
		y=0;
		distributeVPanel.add(distributeVCenterButton, new GridBagConstraint(0, y++, 1, 1, 1.0, 0.0,
												GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		distributeVPanel.add(distributeVSpaceButton, new GridBagConstraint(0, y++, 1, 1, 1.0, 0.0,
												GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		
		
		
		distributeHPanel.add(distributeHCenterButton, new GridBagConstraint(0, y++, 1, 1, 1.0, 0.0,
												GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		distributeHPanel.add(distributeHSpaceButton, new GridBagConstraint(0, y++, 1, 1, 1.0, 0.0,
												GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		
		// The four sub-panels stack in rows 0 to 3 with no insets, and weightx 1.0 with HORIZONTAL
		// fill stretches each one to the panel width.
		y=0;
		
		
		
		add(alignVPanel, new GridBagConstraint(0, y++, 1, 1, 1.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		add(alignHPanel, new GridBagConstraint(0, y++, 1, 1, 1.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		add(distributeVPanel, new GridBagConstraint(0, y++, 1, 1, 1.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		add(distributeHPanel, new GridBagConstraint(0, y++, 1, 1, 1.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		// Each button joins its group and gets the raisedBorder behaviour from the context's
		// ButtonBehaviour.
		alignVGroup.add(alignTopButton);
		context.getButtonBehaviour().setButtonBehaviour(alignTopButton, 
			ButtonBehaviour.raisedBorder, false);
		alignVGroup.add(alignCenterButton);
		context.getButtonBehaviour().setButtonBehaviour(alignCenterButton, 
			ButtonBehaviour.raisedBorder, false);
		alignVGroup.add(alignBottomButton);
		context.getButtonBehaviour().setButtonBehaviour(alignBottomButton, 
			ButtonBehaviour.raisedBorder, false);
		
		alignHGroup.add(alignRightButton);
		context.getButtonBehaviour().setButtonBehaviour(alignRightButton, 
			ButtonBehaviour.raisedBorder, false);
		alignHGroup.add(alignMiddleButton);
		context.getButtonBehaviour().setButtonBehaviour(alignMiddleButton, 
			ButtonBehaviour.raisedBorder, false);
		alignHGroup.add(alignLeftButton);
		context.getButtonBehaviour().setButtonBehaviour(alignLeftButton, 
			ButtonBehaviour.raisedBorder, false);
		
		// Horizontal center and horizontal space share distributeHGroup; the vertical pair shares
		// distributeVGroup.
		distributeHGroup.add(distributeHCenterButton);
		context.getButtonBehaviour().setButtonBehaviour(distributeHCenterButton, 
			ButtonBehaviour.raisedBorder, false);
		
		distributeVGroup.add(distributeVCenterButton);
		context.getButtonBehaviour().setButtonBehaviour(distributeVCenterButton, 
			ButtonBehaviour.raisedBorder, false);
		
		distributeHGroup.add(distributeHSpaceButton);
		context.getButtonBehaviour().setButtonBehaviour(distributeHSpaceButton, 
			ButtonBehaviour.raisedBorder, false);
		
		distributeVGroup.add(distributeVSpaceButton);
		context.getButtonBehaviour().setButtonBehaviour(distributeVSpaceButton, 
			ButtonBehaviour.raisedBorder, false);

	    // The panel listens to all ten buttons, so any click reaches actionPerformed and refreshes
	    // every group.
	    alignTopButton.addActionListener(this);
	    alignCenterButton.addActionListener(this);
	    alignBottomButton.addActionListener(this);
	    
	    alignLeftButton.addActionListener(this);
	    alignRightButton.addActionListener(this);
	    alignMiddleButton.addActionListener(this);
	    
	    distributeHCenterButton.addActionListener(this);
	    distributeHSpaceButton.addActionListener(this);
	    distributeVCenterButton.addActionListener(this);
	    distributeVSpaceButton.addActionListener(this);
	    
	    // Replaces the constructor's screen with the controller's current one; the actions now
	    // exist, so each action and button is updated.
	    setScreen(context.getController().getScreen());
		
		// Clears any tooltip text on the panel itself.
		setToolTipText(null);
		
		// Passing the same screen again makes the panel's own enabled flag reflect this screen,
		// because setScreen computes that flag from the screen held before the call.
		setScreen(screen);
		
	}

    /**
     * Refreshes the button behaviours of all button groups after a button
     * is clicked.
     *
     * @param e the button event
     */
    public void actionPerformed(ActionEvent e)
    {
        ButtonBehaviour.showBehaviours(alignVGroup);
        ButtonBehaviour.showBehaviours(alignHGroup);
        ButtonBehaviour.showBehaviours(distributeVGroup);
        ButtonBehaviour.showBehaviours(distributeHGroup);
        
    }
	
	/**
	 * The panel's enabled flag needs more than one selected tool on the previously held screen,
	 * which is read before sm is stored; with no previous screen it is false. For example, the
	 * constructor's call finds screen still null, so the panel starts disabled.
	 */
	public void setScreen(ScreenModel sm)
	{
		boolean enabled = (screen != null) && (screen.getSelectedToolCount() > 1);
		screen = sm;
		setEnabled(enabled);
		
		// The actions are created only in jbInit, so the call made by the constructor stores the
		// screen and touches no buttons; all ten actions are created together, so checking ata
		// covers them all.
		if (ata != null)
		{
			// JPanel.setEnabled does not reach child components, so each button is set from its
			// action; AlignBottomAction, for instance, enables with one or more selected tools.
			ata.setScreen(screen);
			alignTopButton.setEnabled(ata.isEnabled());
			aca.setScreen(screen);
			alignCenterButton.setEnabled(aca.isEnabled());
			aba.setScreen(screen);
			alignBottomButton.setEnabled(aba.isEnabled());
			ala.setScreen(screen);
			alignLeftButton.setEnabled(ala.isEnabled());
			ama.setScreen(screen);
			alignMiddleButton.setEnabled(ama.isEnabled());
			ara.setScreen(screen);
			alignRightButton.setEnabled(ara.isEnabled());
			dhca.setScreen(screen);
			distributeHCenterButton.setEnabled(dhca.isEnabled());
			dvca.setScreen(screen);
			distributeVCenterButton.setEnabled(dvca.isEnabled());
			dhsa.setScreen(screen);
			distributeHSpaceButton.setEnabled(dhsa.isEnabled());
			dvsa.setScreen(screen);
			distributeVSpaceButton.setEnabled(dvsa.isEnabled());
		}
	}
}

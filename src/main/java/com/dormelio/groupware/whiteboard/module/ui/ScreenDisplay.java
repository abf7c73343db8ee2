/*
 * Builds the whiteboard screen panel: a scrolling white canvas, a title bar with previous and next
 * buttons on either side of the screen title, and a status row. The status row holds a delete
 * button, the new-screen, background and erase buttons, a scale field, and a follow-instructor
 * check box. The constructor calls jbInit once to set up and nest every part. No listeners are
 * attached here, and the components are package fields. enableScale can later hide the scale
 * controls.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.SystemColor;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class ScreenDisplay extends JPanel {
    /** This classes i18n engine */
    private static I18n i18n =
            I18n.create(new Object() {
            });

    /** Properties:                         **/
    /**           CENTER = Canvas             **/
    Canvas canvas = new Canvas();
    JPanel centerStatusPanel = new JPanel();
    FlowLayout centerStatusPanelLayout = new FlowLayout();
    JScrollPane canvasScroller = new JScrollPane();
    WBButton delScreenButton = new WBButton();
    /**
     * Uses a null layout, so its children sit at the fixed bounds set in jbInit.
     */
    JPanel eastStatusPanel = new JPanel();
    WBButton eraseButton = new WBButton();
    JCheckBox followInstructor = new JCheckBox();
    WBButton loadBackgroundButton = new WBButton();
    WBButton newScreenButton = new WBButton();
    WBButton nextButton = new WBButton();
    JLabel percentLabel = new JLabel();
    WBButton prevButton = new WBButton();
    JTextField scaleFactor = new JTextField();
    JLabel scaleLabel = new JLabel();
    BorderLayout screenDisplayLayout = new BorderLayout();
    JLabel screenTitle = new JLabel();
    JPanel statusPanel = new JPanel();
    BorderLayout statusPanelLayout = new BorderLayout();
    JPanel titlePane = new JPanel();
    BorderLayout titlePaneLayout = new BorderLayout();
    JPanel titleBar = new JPanel();
    BorderLayout titleBarLayout = new BorderLayout();
    JPanel westStatusPanel = new JPanel();
    FlowLayout westStatusPanelLayout = new FlowLayout();
    /**
     * One localized tooltip shared by the scale label, the scale field and the percent sign.
     */
    private String scalingToolTip =
            i18n.getString("ScreenDisplay.scalingToolTip");
    /**
     * Holds the last value passed to enableScale; jbInit applies the starting value of true.
     */
    private boolean scaleEnabled = true;
    JPanel canvasPanel = new JPanel();
    FlowLayout canvasPanelLayout = new FlowLayout();

    /**
     * Any exception from jbInit is logged and not rethrown, so the panel can be left partly built.
     */
    public ScreenDisplay() {
        try {
            jbInit();
        } catch (Exception exception) {
            Debug.exception(this, "constructor", exception, true);
        }
    }

    /**
     * Builds the full panel, then hides the previous and next buttons and removes the scroll
     * pane's border.
     */
    public ScreenDisplay(Component parent) {
        this();

        prevButton.setVisible(false);
        nextButton.setVisible(false);

        canvasScroller.setBorder(new EmptyBorder(0, 0, 0, 0));
    }

    /**
     * Sets each component's properties and nests the components into the layout. It then moves the
     * title pane into the scroll pane's column header.
     */
    private void jbInit() throws Exception {
        this.setLayout(screenDisplayLayout);
        // The minimum and preferred sizes both come from DEFAULT_SIZE, the same value the canvas
        // gets further down.
        this.setMinimumSize(WhiteboardContext.DEFAULT_SIZE);
        this.setPreferredSize(WhiteboardContext.DEFAULT_SIZE);

        titleBar.setLayout(titleBarLayout);

        screenTitle.setBackground(SystemColor.control);
        screenTitle.setFont(new java.awt.Font("SansSerif", Font.BOLD, 14));
        screenTitle.setHorizontalAlignment(SwingConstants.CENTER);
        screenTitle.setText(i18n.getString("ScreenDisplay.screenTitle"));

        prevButton.setIcon(i18n.getIcon("ScreenDisplay.prevButton"));
        prevButton.setToolTipText(i18n.getString(
                "ScreenDisplay.prevButtonToolTip"));

        westStatusPanelLayout.setAlignment(FlowLayout.LEFT);

        // Reports a minimum of 554 by 402 pixels to the layout of the panel holding it.
        canvasScroller.setMinimumSize(new Dimension(554, 402));

        // With no gaps, FlowLayout puts the canvas at its preferred size in the top left of the
        // viewport. A direct view would instead be widened to fill a larger viewport.
        canvasPanel.setLayout(canvasPanelLayout);
        canvasPanelLayout.setAlignment(FlowLayout.LEFT);
        canvasPanelLayout.setHgap(0);
        canvasPanelLayout.setVgap(0);

        nextButton.setIcon(i18n.getIcon("ScreenDisplay.nextButton"));
        nextButton.setToolTipText(i18n.getString(
                "ScreenDisplay.nextButtonToolTip"));

        statusPanel.setLayout(statusPanelLayout);
        westStatusPanel.setLayout(westStatusPanelLayout);
        westStatusPanelLayout.setVgap(0);

        delScreenButton.setIcon(i18n.getIcon("ScreenDisplay.delScreenButton"));
        delScreenButton.setToolTipText(i18n.getString(
                "ScreenDisplay.delScreenButtonToolTip"));

        titlePane.setLayout(titlePaneLayout);
        titlePane.setBorder(BorderFactory.createEtchedBorder());

        westStatusPanel.setPreferredSize(new Dimension(180, 31));

        centerStatusPanel.setLayout(centerStatusPanelLayout);
        centerStatusPanelLayout.setVgap(0);

        newScreenButton.setIcon(i18n.getIcon("ScreenDisplay.newScreenButton"));
        newScreenButton.setToolTipText(i18n.getString(
                "ScreenDisplay.newScreenButtonToolTip"));

        loadBackgroundButton.setIcon(i18n.getIcon(
                "ScreenDisplay.loadBackgroundButton"));
        loadBackgroundButton.setToolTipText(i18n.getString(
                "ScreenDisplay.loadBackgroundButtonToolTip"));

        eraseButton.setIcon(i18n.getIcon("ScreenDisplay.eraseButton"));
        eraseButton.setToolTipText(i18n.getString(
                "ScreenDisplay.eraseButtonToolTIp"));

        // 180 pixels wide, which matches the right edge of the follow-instructor box: 75 plus 105.
        eastStatusPanel.setPreferredSize(new Dimension(180, 31));
        eastStatusPanel.setLayout(null);

        scaleLabel.setFont(new java.awt.Font("SansSerif", Font.PLAIN, 10));
        scaleLabel.setAlignmentY((float) 0.0);
        scaleLabel.setOpaque(true);
        scaleLabel.setToolTipText(scalingToolTip);
        scaleLabel.setIconTextGap(0);
        scaleLabel.setText(i18n.getString("ScreenDisplay.scaleLabel"));
        // Absolute bounds in the 31-pixel row: label 0 to 30, field 30 to 60 and 6 pixels down to
        // centre its 19-pixel height, percent sign 63 to 75, check box 75 to 180.
        scaleLabel.setBounds(new Rectangle(0, 0, 30, 31));
        scaleFactor.setFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN,
                        10));
        scaleFactor.setPreferredSize(new Dimension(30, 15));
        // The scale starts at 100 percent.
        scaleFactor.setText("100");
        scaleFactor.setBounds(new Rectangle(30, 6, 30, 19));
        scaleFactor.setToolTipText(scalingToolTip);
        scaleFactor.setHorizontalAlignment(SwingConstants.RIGHT);
        percentLabel.setFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN,
                        10));
        percentLabel.setText("%");
        percentLabel.setBounds(new Rectangle(63, 0, 12, 31));
        percentLabel.setToolTipText(scalingToolTip);
        followInstructor.setToolTipText(i18n.getString(
                "ScreenDisplay.followInstructorToolTip"));
        followInstructor.setMargin(new Insets(0, 0, 0, 0));
        followInstructor.setPreferredSize(new Dimension(97, 15));
        followInstructor.setMaximumSize(new Dimension(97, 15));
        followInstructor.setBorder(BorderFactory.createEtchedBorder());
        followInstructor.setMinimumSize(new Dimension(97, 15));
        followInstructor.setText(i18n.getString(
                "ScreenDisplay.followInstructor"));
        followInstructor.setFont(new java.awt.Font("Dialog", Font.PLAIN, 10));
        followInstructor.setBounds(new Rectangle(75, 0, 105, 31));

        /** Add individual elements to the ScreenDisplay  **/
        this.add(canvasScroller, BorderLayout.CENTER);
        // The title pane goes into the NORTH slot first but is moved into the column header
        // further down.
        this.add(titlePane, BorderLayout.NORTH);
        titlePane.add(titleBar, BorderLayout.NORTH);
        titleBar.add(prevButton, BorderLayout.WEST);
        titleBar.add(nextButton, BorderLayout.EAST);
        titleBar.add(screenTitle, BorderLayout.CENTER);
        titlePane.add(statusPanel, BorderLayout.SOUTH);
        statusPanel.add(westStatusPanel, BorderLayout.WEST);
        westStatusPanel.add(delScreenButton, null);
        statusPanel.add(centerStatusPanel, BorderLayout.CENTER);
        centerStatusPanel.add(newScreenButton, null);
        centerStatusPanel.add(loadBackgroundButton, null);
        centerStatusPanel.add(eraseButton, null);
        statusPanel.add(eastStatusPanel, BorderLayout.EAST);
        eastStatusPanel.add(scaleLabel, null);
        eastStatusPanel.add(scaleFactor, null);
        eastStatusPanel.add(percentLabel, null);
        eastStatusPanel.add(followInstructor, null);

        // The canvas sits inside canvasPanel, and canvasPanel is the viewport's view.
        canvasScroller.getViewport().add(canvasPanel, null);
        canvasPanel.add(canvas, null);

        // Container.add first removes a component from its parent. These two calls therefore move
        // both buttons after eraseButton, so the row reads erase, new screen, load background.
        centerStatusPanel.add(newScreenButton, null);
        centerStatusPanel.add(loadBackgroundButton, null);

        /** Set component properties **/
        canvas.setLayout(null);
        canvas.setBackground(Color.white);
        canvas.setMinimumSize(WhiteboardContext.DEFAULT_SIZE);
        canvas.setPreferredSize(WhiteboardContext.DEFAULT_SIZE);

        canvasScroller.setAutoscrolls(true);
        // A component has only one parent, so this takes titlePane out of the NORTH slot. As the
        // column header it stays fixed vertically and scrolls sideways with the canvas.
        canvasScroller.setColumnHeaderView(titlePane);
        // Sizes the header viewport to the title pane's preferred size, so the whole title bar and
        // status row show.
        canvasScroller.getColumnHeader().setExtentSize(titlePane.getPreferredSize());

        // Applies the starting flag, so the scale controls begin visible.
        enableScale(scaleEnabled);
    }

    /**
     * Enable or disable the Scaling option.
     *
     * @param  enable  <code>true</code> to enable text scaling factor or
     *                 <code>false</code> to disable it.
     */
    public void enableScale(boolean enable) {
        // Only the three scale components are hidden. Because of the null layout, the check box
        // keeps its x of 75 and a gap is left where they were.
        scaleFactor.setVisible(enable);
        scaleLabel.setVisible(enable);
        percentLabel.setVisible(enable);
        scaleEnabled = enable;
    }

    /**
     * Get preferred size of container.
     *
     * @return  dimensions of container (based on layout)
     */
    public Dimension getPreferredSize() {
        // JComponent returns an explicitly set preferred size, so this gives the DEFAULT_SIZE set
        // in jbInit unless it is set again.
        return super.getPreferredSize();
    }
} // ScreenDisplay

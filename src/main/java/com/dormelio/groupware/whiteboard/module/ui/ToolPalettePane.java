/*
 * Builds a narrow white tool palette holding two borderless 16x16 icon buttons. The toggle button
 * reports its selected state to the context's controller through postNavigator on every click,
 * while the select button is only added to a button group.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.EmptyBorder;

public class ToolPalettePane extends JPanel {

    I18n i18n = I18n.create(this);

    /**
     * Set once by the constructor and read only when the toggle fires; the no-argument constructor
     * leaves it null.
     */
    WhiteboardContext context = null;

    ButtonGroup controlButtonGroup = new ButtonGroup();
    JButton selectToolButton = new JButton(i18n.getIcon("ToolPalettePane.selectIcon"));
    JToggleButton toolEditButton = new JToggleButton(i18n.getIcon("NavigatorPane.outlinIcone"));
    /**
     * Installed as the toggle's selected icon, so it shows only while the toggle is pressed in.
     */
    ImageIcon treeSelectedIcon = i18n.getIcon("NavigatorPane.outlinePressedIcon");
    VerticalFlowLayout toolPalettelayout = new VerticalFlowLayout();

    public ToolPalettePane() {
        this(null);
    }

    public ToolPalettePane(WhiteboardContext context) {
        this.context = context;
        try {
            // Setup errors are reported through Debug instead of being thrown, so construction
            // completes even if the panel is only partly built.
            jbInit();
        }
        catch(Exception ex) {
            Debug.exception(this, "constructor", ex, true);
        }
    }

    private void jbInit() throws Exception {

        // Tree View mode thing..
        this.setBackground(Color.white);
        toolEditButton.setBackground(Color.white);

        // An empty border, zero margin and a fixed 16x16 size let the icon fill the button with no
        // padding.
        toolEditButton.setBorder(new EmptyBorder(0, 0, 0, 0));
        toolEditButton.setPreferredSize(new Dimension(16, 16));
        toolEditButton.setMargin(new Insets(0, 0, 0, 0));
        toolEditButton.setSelectedIcon(treeSelectedIcon);

        toolEditButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                toolEditButton_actionPerformed(e);
            }
        });
        add(toolEditButton);


        selectToolButton.setBackground(Color.white);

        selectToolButton.setBorder(new EmptyBorder(0, 0, 0, 0));
        selectToolButton.setPreferredSize(new Dimension(16, 16));
        selectToolButton.setMargin(new Insets(0, 0, 0, 0));

        toolPalettelayout.setHgap(0);
        toolPalettelayout.setVgap(0);
        // The toggle added earlier stays a child, so the new layout positions it first, ahead of
        // the select button.
        setLayout(toolPalettelayout);

        add(selectToolButton);
        controlButtonGroup.add(selectToolButton);
    }

    public void toolEditButton_actionPerformed(ActionEvent e) {
        // Each click flips the selection, so this passes true on one click and false on the next.
        context.getController().postNavigator(toolEditButton.isSelected());
    }
}

/*
 * Shows a resizable dialog with one check box per screen group, sorted by display name, and all
 * boxes start checked. The constructor puts the check boxes into a sorted map from box to group
 * and lays them out in a scrolling white column. Buttons on the right check or clear every box.
 * Each single or bulk change re-runs updateCopyButtonEnabled, which keeps the select button
 * enabled only while at least one box is checked. Once the dialog is done, getSelectedGroups walks
 * the same map to return the checked groups, or null if the dialog was canceled.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Dialog that lets the user pick one or more screen groups from a list of check boxes.
 *
 */
public class GroupSelectionDialog extends EasyDialog
{
    // --------------------------------------------------------------------------------------------
    //
    // VARIABLES
    //

    /** I18N support. */
    private static I18n i18n = I18n.create(GroupSelectionDialog.class);

    private MultilineLabel promptLabel;
    private JButton selectButton;
    /**
     * Keys are the check boxes, ordered by their label text, so every walk over keySet visits them
     * alphabetically. Boxes with the same text compare equal, so a later group with the same
     * display name replaces the group stored for the earlier box, and its own box is never added.
     */
    private TreeMap checkBoxes = new TreeMap(new Comparator() {
        public int compare(Object obj1, Object obj2)
        {
            return ((JCheckBox) obj1).getText().compareTo(
                    ((JCheckBox) obj2).getText());
        }
    });

    // --------------------------------------------------------------------------------------------
    //
    // CONSTRUCTION
    //

    public GroupSelectionDialog(Frame parent, String title, ScreenRoot[] groups)
    {
        super(parent, title);
        setResizable(true);

        JPanel c = new JPanel(new BorderLayout(6, 6));
        promptLabel = new MultilineLabel();
        promptLabel.setVisible(false);
        c.add(promptLabel, BorderLayout.NORTH);

        // One shared listener re-checks the select button after any single box is toggled by the
        // user.
        ActionListener checkBoxListener = new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                updateCopyButtonEnabled();
            }
        };

        for (int i = 0; i < groups.length; i++)
        {
            ScreenRoot grp = groups[i];
            JCheckBox cb = new JCheckBox(grp.getDisplayName());
            cb.addActionListener(checkBoxListener);
            // Every group starts checked, so with at least one group the select button begins
            // enabled.
            cb.setSelected(true);
            cb.setOpaque(false);
            checkBoxes.put(cb, grp);
        }

        JPanel p = new JPanel(new GridBagLayout());
        p.setBackground(Color.WHITE);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        // Boxes are added in the map's sorted order, not in the order of the groups array.
        Iterator itr = checkBoxes.keySet().iterator();
        while (itr.hasNext())
        {
            JCheckBox cb = (JCheckBox) itr.next();
            p.add(cb, gbc);
        }

        // Only the trailing glue has vertical weight, so it takes up the extra height and the
        // boxes stay at the top.
        gbc.weighty = 1.0;
        p.add(Box.createVerticalGlue(), gbc);

        JScrollPane sp = new JScrollPane(p,
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setPreferredSize(new Dimension(200, 200));
        if (Platform.getLAF() == Platform.LAF_AQUA)
        {
            // Look-and-feel specific: clear the background and pad the border.
            sp.setBackground(null);
            // Wraps the existing scroll pane border in a 2-pixel empty margin rather than
            // replacing it.
            sp.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createEmptyBorder(2, 2, 2, 2),
                    sp.getBorder()));
        }
        c.add(sp, BorderLayout.CENTER);

        p = new JPanel(new GridBagLayout());
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // Leaves a 6-pixel gap under each button in the right-hand column.
        gbc.insets.bottom = 6;

        JButton b = new JButton(i18n.getString(
                StringsProperties.GROUPSELECTIONDIALOG_ALLBUTTON));
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                setCheckBoxesSelected(true);
            }
        });
        p.add(b, gbc);

        b = new JButton(i18n.getString(
                StringsProperties.GROUPSELECTIONDIALOG_NONEBUTTON));
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                setCheckBoxesSelected(false);
            }
        });
        p.add(b, gbc);

        // Glue pins the All and None buttons to the top of the column.
        gbc.weighty = 1.0;
        p.add(Box.createVerticalGlue(), gbc);

        c.add(p, BorderLayout.EAST);

        setContent(c);
        addCancelButton(makeButton(0));
        selectButton = makeButton(i18n.getString(
                StringsProperties.GROUPSELECTIONDIALOG_SELECTBUTTON));
        addActionButton(selectButton, true);
        // Sets the initial state once selectButton exists. With three groups the button is
        // enabled, and with an empty groups array it stays disabled.
        updateCopyButtonEnabled();
    }

    // --------------------------------------------------------------------------------------------
    //
    // EXTERNAL METHODS
    //

    public void setPrompt(String prompt)
    {
        promptLabel.setText(prompt);
        // Fixes the label width at 250 with unbounded height. The text is set even for null, but
        // the label is shown only for a non-empty prompt.
        promptLabel.setSize(250, Integer.MAX_VALUE);
        promptLabel.setVisible(prompt != null && prompt.length() != 0);
    }

    public void setButtonText(String text)
    {
        // Replaces the label the select button was given at construction.
        selectButton.setText(text);
    }

    private void updateCopyButtonEnabled()
    {
        // Stops at the first checked box, because one is enough to enable the button.
        boolean en = false;
        Iterator itr = checkBoxes.keySet().iterator();
        while (itr.hasNext())
        {
            JCheckBox cb = (JCheckBox) itr.next();
            if (cb.isSelected())
            {
                en = true;
                break;
            }
        }

        selectButton.setEnabled(en);
    }

    private void setCheckBoxesSelected(boolean selected)
    {
        Iterator itr = checkBoxes.keySet().iterator();
        while (itr.hasNext())
        {
            JCheckBox cb = (JCheckBox) itr.next();
            cb.setSelected(selected);
        }
    
        // Setting the boxes in code fires no ActionEvent, so the checkbox listener does not run
        // and the button state must be refreshed here.
        updateCopyButtonEnabled();
    }

    public ScreenRoot[] getSelectedGroups()
    {
        // A canceled dialog yields null rather than an empty array, so callers can tell canceling
        // apart from having no selection.
        if (wasCanceled())
        {
            return (null);
        }

        ArrayList grps = new ArrayList();
        Iterator itr = checkBoxes.keySet().iterator();
        while (itr.hasNext())
        {
            JCheckBox cb = (JCheckBox) itr.next();
            if (cb.isSelected())
            {
                // Looks up the group paired with the box, so the result follows alphabetical
                // display-name order.
                grps.add((ScreenRoot) checkBoxes.get(cb));
            }
        }

        return ((ScreenRoot[]) grps.toArray(new ScreenRoot[0]));
    }
}

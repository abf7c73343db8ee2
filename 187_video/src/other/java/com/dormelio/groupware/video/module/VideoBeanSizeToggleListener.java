/*
 * Expands or contracts the dialog. The icon currently on beanUISizeBtn decides the direction: the
 * listener adds or removes the separator and the secondary panel in beanBox, then swaps the icon
 * and tooltip so the next click goes the other way. Afterwards it resizes the enclosing internal
 * frame to its preferred size. If the frame's bottom edge now lies below its parent, it moves the
 * frame up.
 */
package com.dormelio.groupware.video.module;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * Toggles between the expanded and contracted dialog layout.
 */
class VideoBeanSizeToggleListener
    implements ActionListener
{
    private final VideoBean videoBean;
    private final JPanel primaryPanel;
    private final JPanel secondaryPanel;
    private final JSeparator separator;


    /**
     * The parameter order (separator, secondaryPanel, primaryPanel) differs from the field order,
     * so callers must pass the arguments in this order.
     */
    VideoBeanSizeToggleListener(VideoBean videoBean,
                JSeparator separator, JPanel secondaryPanel,
                JPanel primaryPanel)
    {
        this.videoBean = videoBean;
        this.separator = separator;
        this.secondaryPanel = secondaryPanel;
        this.primaryPanel = primaryPanel;
    }

    public void actionPerformed(ActionEvent e)
    {
        // determine the action implied by the current state
        if (videoBean.beanUISizeBtn.getIcon () == videoBean.MoreDlgIcon)
        {
            // Container.add appends, so the separator and then the secondary panel go after
            // beanBox's existing children.
            videoBean.beanBox.add (separator);
            videoBean.beanBox.add (secondaryPanel);
            // The icon is the only record of the current layout; the check above compares it by
            // reference with MoreDlgIcon.
            videoBean.beanUISizeBtn.setIcon (videoBean.LessDlgIcon);
            videoBean.beanUISizeBtn.setToolTipText (
                    videoBean.i18n.getString ("VideoBean.lessDlgTip"));
        }
        else
        {
            videoBean.beanBox.remove (separator);
            videoBean.beanBox.remove (secondaryPanel);
            videoBean.beanUISizeBtn.setIcon (videoBean.MoreDlgIcon);
            videoBean.beanUISizeBtn.setToolTipText (
                    videoBean.i18n.getString ("VideoBean.moreDlgTip"));
        }

        // perform an internal-frame-sensitive pack of the primary panel
        JInternalFrame jif =
            (JInternalFrame) primaryPanel.getRootPane ().getParent ();
        // Setting the frame to its preferred size acts like a pack of the internal frame. The cast
        // above requires the root pane's parent to be a JInternalFrame.
        jif.setSize (jif.getPreferredSize ());

        // prevent the frame from extending below the visible area
        Dimension newJifDim = jif.getSize ();
        int jifBottom = jif.getY () + newJifDim.height;
        int parentHeight = jif.getParent ().getSize ().height;
        // Example: a frame at y 300 with height 250 in a parent 500 high has its bottom at 550,
        // which is past 500 while the height still fits, so y becomes 250. A frame taller than its
        // parent is left where it is.
        if (jifBottom > parentHeight && newJifDim.height <= parentHeight)
        {
            jif.setLocation (jif.getX (), parentHeight - newJifDim.height);
        }
    }
}

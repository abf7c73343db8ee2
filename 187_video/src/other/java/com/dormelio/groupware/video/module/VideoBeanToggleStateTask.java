/*
 * Applies a full requested state (enabled, selected, icon and text) to the transmit or the preview
 * toggle button. It logs the before and after values together with the caller's context and
 * deferredFrom. Each property is set only when it differs, and each change is logged.
 * settingButtonState stays true throughout, so the preview and transmit item listeners ignore the
 * item events that setSelected fires here.
 */
package com.dormelio.groupware.video.module;

import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

class VideoBeanToggleStateTask
    implements Runnable
{
    private final VideoBean videoBean;
    private final JToggleButton button;
    private final String context;
    private final int deferredFrom;
    private final boolean enabled;
    private final ImageIcon icon;
    private final boolean selected;
    private final String text;


    VideoBeanToggleStateTask(VideoBean videoBean, JToggleButton button, String context,
            int deferredFrom, boolean enabled, ImageIcon icon, boolean selected, String text)
    {
        this.videoBean = videoBean;
        this.button = button;
        this.context = context;
        this.deferredFrom = deferredFrom;
        this.enabled = enabled;
        this.icon = icon;
        this.selected = selected;
        this.text = text;
    }


    public void run()
    {
        // Any button other than transmitBtn is logged under the name previewBtn.
        videoBean.stateMessage ("setButtonState for "
                + (button == videoBean.transmitBtn ? "transmitBtn" : "previewBtn")
                + ": " + context
                + " deferred from " + deferredFrom
                + "\nEnabled: " + button.isEnabled () + " -> " + enabled
                + "\nIcon: " + button.getIcon () + " -> " + icon
                + "\nSelected: " + button.isSelected () + " -> " + selected
                + "\nText: " + button.getText () + " -> " + text);
        videoBean.settingButtonState = true;
        if (button.isEnabled () != enabled)
        {
            button.setEnabled (enabled);
            videoBean.stateMessage ("Set enabled = " + enabled);
        }
        if (button.isSelected () != selected)
        {
            button.setSelected (selected);
            videoBean.stateMessage ("Set selected = " + selected);
        }
        // Icons are compared by reference. Clearing the disabled icon first makes Swing derive a
        // new one from the new icon instead of keeping the old disabled image.
        if (button.getIcon () != icon)
        {
            button.setDisabledIcon (null);
            button.setIcon (icon);
            videoBean.stateMessage ("Set icon = " + icon);
        }
        // A null-safe text comparison. For example, a requested null against button text "A"
        // passes the second test and sets the text to null, while null against null makes no
        // change.
        if ((text != null && !text.equals (button.getText ()))
                || (button.getText () != null && !button.getText ().equals (text)))
        {
            button.setText (text);
            videoBean.stateMessage ("Set text = " + text);
        }
        videoBean.settingButtonState = false;
    }
}

package com.dormelio.groupware.multimedia.module;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Class PlayOnDoubleClickListener listens for mouse events on the
 * table and starts playback on the selected media when a double-click occurs.
 */
class PlayOnDoubleClickListener
    extends MouseAdapter
{
    private final LibraryDialog dialog;

    /**
     * Creates a new PlayOnDoubleClickListener.
     */
    PlayOnDoubleClickListener(LibraryDialog dialog)
    {
        this.dialog = dialog;
    }

    /**
     * Invoked when a mouse button has been released on the table.
     */
    public void mouseReleased(MouseEvent e)
    {
        // Only a plain left-button double-click counts; any held modifier key ignores it.
        if (e.getClickCount() == 2 && (e.getModifiers() & MouseEvent.BUTTON1_MASK) != 0 &&
                !(e.isAltDown() || e.isControlDown() || e.isMetaDown() || e.isShiftDown()))
        {
            // Enabled first, because doClick does nothing on a disabled button.
            dialog.playMediaButton.setEnabled(true);
            dialog.playMediaButton.doClick(100);
            // If media is already playing, this queues the request until playback stops.
            dialog.deferredPlay = dialog.playing;
        }
    }
}

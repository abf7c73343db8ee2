package com.dormelio.gui.component;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dormelio.gui.event.ModalDialogAsyncRequest;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class NotificationWindowTest
{
    /**
     * A notification without a timeout stays until it is dismissed; cancelling it ends it and
     * hides the window.
     */
    @Test
    public void notificationWithoutTimeoutEndsWhenCancelled() throws Exception
    {
        NotificationWindow window = new NotificationWindow();
        ModalDialogAsyncRequest request =
            window.queueNotification("alert", null, "Hand raised", null, 0, 0);
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(window.isVisible());

        window.cancel("alert");
        assertTrue(request.isCompleted());
        assertFalse(window.isVisible());
        window.dispose();
    }
}

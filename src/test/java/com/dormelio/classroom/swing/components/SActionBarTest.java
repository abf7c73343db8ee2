/*
 * Installs ShadeLookAndFeel, builds an SActionBar on the event thread and adds an item to its
 * options menu. The test then checks that the options button is visible, and paints its icon into
 * a transparent image to prove that at least one pixel is drawn.
 */
package com.dormelio.classroom.swing.components;

import static org.junit.Assert.assertTrue;

import com.dormelio.classroom.swing.components.skin.shade.ShadeLookAndFeel;

import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.Test;

/**
 * The stage's action bar in the program's look and feel.
 */
public class SActionBarTest
{
    @Test
    public void theOptionsButtonIsSeenOnceTheMenuHasAnItem() throws Exception
    {
        AtomicReference<SActionBar> bar = new AtomicReference<SActionBar>();
        // The look and feel and the bar are set up on the event thread, and the AtomicReference
        // carries the bar back to the test thread.
        SwingUtilities.invokeAndWait(() -> {
            try
            {
                UIManager.setLookAndFeel(new ShadeLookAndFeel());
            }
            catch (Exception ex)
            {
                throw new IllegalStateException(ex);
            }
            bar.set(new SActionBar());
            bar.get().getOptionsMenu().add(new JMenuItem("Protect Whiteboard Content"));
        });
        // Visibility is read after the menu has its first item, which is the condition the test
        // names.
        assertTrue(bar.get().getOptionsButton().isVisible());

        // an icon-only button: its icon is all there is to see of it
        Icon icon = bar.get().getOptionsButton().getIcon();
        // A new ARGB image starts fully transparent, so any pixel whose alpha, bits 24 to 31 of
        // getRGB, is non-zero was painted by the icon.
        BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(),
            BufferedImage.TYPE_INT_ARGB);
        icon.paintIcon(bar.get(), image.getGraphics(), 0, 0);
        boolean drawn = false;
        for (int x = 0; x < image.getWidth(); x++)
        {
            for (int y = 0; y < image.getHeight(); y++)
                drawn |= (image.getRGB(x, y) >>> 24) != 0;
        }
        assertTrue("the options button's icon shows something", drawn);
    }
}

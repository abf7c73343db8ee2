package com.dormelio.groupware.appshare.module;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Strategy to manage keyboard selection functions of a region browser.
 */
class RegionKeyListener
extends KeyAdapter
{
    /** the browser for which all of this work pertains */
    private final RegionBrowser browser;

    /**
     * Creates the KeyListener to be associated with the given RegionBrowser.
     */
    RegionKeyListener (RegionBrowser browser)
    {
        this.browser = browser;
    }

    /**
     * Consumes the key event to the extent it can while asking the
     * RegionBrowser to perform an appropriate action.
     */
    public void keyPressed (KeyEvent ev)
    {
        // Only the keys handled below are consumed. Any other key returns without consume, so
        // other listeners still receive it.
        int key = ev.getKeyCode();

        if (key == KeyEvent.VK_BACK_SPACE) {
            browser.setRegion (null);
        }
        else if (key == KeyEvent.VK_DELETE) {
            browser.setRegion (null);
        }
        else if (key == KeyEvent.VK_LEFT) {
            browser.selectPreviousRect();
        }
        else if (key == KeyEvent.VK_DOWN) {
            browser.selectPreviousRect();
        }
        else if (key == KeyEvent.VK_RIGHT) {
            browser.selectNextRect();
        }
        else if (key == KeyEvent.VK_UP) {
            browser.selectNextRect();
        }
        else {
            return;
        }

        ev.consume();
    }
}

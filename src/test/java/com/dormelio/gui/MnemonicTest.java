package com.dormelio.gui;

import static org.junit.Assert.assertEquals;

import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CMenuItem;

import java.awt.event.KeyEvent;

import org.junit.Test;

public class MnemonicTest
{
    /**
     * A menu label marks its mnemonic with '&': the menu shows the label without the mark and
     * takes the marked letter, upper-cased, as its mnemonic.
     */
    @Test
    public void menuItemsTakeTheMarkedLetter()
    {
        CMenuItem open = new CMenuItem("&Open");
        assertEquals("Open", open.getText());
        assertEquals(KeyEvent.VK_O, open.getMnemonic());

        CCheckBoxMenuItem saveAs = new CCheckBoxMenuItem("Save &as");
        assertEquals("Save as", saveAs.getText());
        assertEquals(KeyEvent.VK_A, saveAs.getMnemonic());
        assertEquals(5, saveAs.getDisplayedMnemonicIndex());
    }

    /** Labels without a mark, or with a mark at the end, keep their text and have no mnemonic. */
    @Test
    public void labelsWithoutAMarkKeepTheirText()
    {
        assertEquals("Plain", Mnemonic.getText("Plain"));
        assertEquals(0, Mnemonic.getMnemonic("Plain"));
        assertEquals(-1, Mnemonic.getMnemonicIndex("Plain"));
        assertEquals("Trailing&", Mnemonic.getText("Trailing&"));
        assertEquals(0, Mnemonic.getMnemonic("Trailing&"));
        assertEquals("A&B", Mnemonic.getText("A&&B"));
        assertEquals('&', Mnemonic.getMnemonic("A&&B"));
    }
}

/*
 * Feeds a Swing combo box the shared font size strings from NotesFontResize and keeps the chosen
 * entry under a lock. Until something is selected, reading the selection resolves the configured
 * default size to a list entry.
 */
package com.dormelio.groupware.notes.module;

import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataListener;

public class FontSizeModel implements ComboBoxModel
{
	private final Object lock = new Object();
	private Object selectedItem;
	private String defaultFontSize = "12";
	
	public FontSizeModel(String defaultSize)
	{
		this.defaultFontSize = defaultSize;
	}

	public Object getSelectedItem()
	{
		synchronized(lock)
		{
			// A null selection is resolved once, the first time it is read, from the index that
			// lookupFontIndex gives for the default size.
			if (selectedItem == null)
			{
				int defaultIndex = NotesFontResize.lookupFontIndex(this.defaultFontSize);
				selectedItem = NotesFontResize.FONT_SIZE_STRINGS[defaultIndex];
			}
		}
		return selectedItem;
	}

	public void setSelectedItem(Object anItem)
	{
		synchronized(lock)
		{
			selectedItem = anItem;
		}
	}

	public Object getElementAt(int index)
	{
		// Indexes at or past the end return null instead of throwing.
		return (index >= NotesFontResize.FONT_SIZE_STRINGS.length) ? null : NotesFontResize.FONT_SIZE_STRINGS[index];
	}

	public int getSize()
	{
		return NotesFontResize.FONT_SIZE_STRINGS.length;
	}

	public void removeListDataListener(ListDataListener l)
	{
	}

	public void addListDataListener(ListDataListener l)
	{
	}
}

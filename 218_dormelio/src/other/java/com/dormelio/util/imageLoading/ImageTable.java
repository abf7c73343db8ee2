/*
 * Builds a component holding one selection button per image of a palette entry, taken through the
 * entry's image iterator so the buttons follow the entry's name order. Each button is sized 75 by
 * 75, joins the given button group so only one can be selected, and gets the given mouse listener.
 */
package com.dormelio.util.imageLoading;

import com.dormelio.util.HHarbour;
import com.sun.java.util.collections.Iterator;

import java.awt.event.MouseListener;

import javax.swing.ButtonGroup;

public class ImageTable extends HHarbour
{
	final static int WIDTH = 75;
	final static int HEIGHT = 75;

	private String paletteTitle = null;

	private ImageTable(String paletteTitle)
	{
		this.paletteTitle = paletteTitle;
	}

	public static ImageTable tableFromResource(PaletteEntry paletteEntry,
											   MouseListener listener,
											   ButtonGroup group)
	{
		ImageTable holder = new ImageTable(paletteEntry.getPackageTitle());
		Iterator it = paletteEntry.imageDataIterator();

		while (it.hasNext())
		{
			ImageData imageData = (ImageData) it.next();
			ImageSelectionButton button = new ImageSelectionButton(imageData, WIDTH, HEIGHT);

			holder.add(button);
			group.add(button);
			button.addMouseListener(listener);
		}

		return holder;
	}

	public int getButtonHeight()
	{
		return HEIGHT;
	}

	public String getPaletteTitle()
	{
		return paletteTitle;
	}

}

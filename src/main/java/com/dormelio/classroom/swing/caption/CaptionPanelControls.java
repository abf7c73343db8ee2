/*
 * Builds menu items for inverting caption colours and saving captions, each labelled from the
 * localized strings with no action attached.
 */
package com.dormelio.classroom.swing.caption;

import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.util.I18n;

import javax.swing.JMenuItem;

public class CaptionPanelControls
{
	/** The I18n object. */
	private I18n  i18n = I18n.create(CaptionPanelControls.class);


	public JMenuItem createInvertControl()
	{
		CMenuItem mi = new CMenuItem();

		mi.setText(i18n.getString(StringsProperties.CAPTION_INVERT_COLORS));

		return mi;
	}


	public JMenuItem createSaveControl()
	{
		CMenuItem mi = new CMenuItem();

		mi.setText(i18n.getString(StringsProperties.CAPTION_SAVE));

		return mi;
	}
}

/*
 * Builds a localized public-screen name by filling the message chosen by a StringsProperties key
 * with the stored screen name and a caller-supplied index.
 */
package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.util.I18n;

public class PublicScreenNameFormat extends ScreenNameFormat
{
	private static I18n i18n = I18n.create(ActionUtilities.class);
	private StringsProperties key;
	private String publicScreenName;

	public PublicScreenNameFormat(StringsProperties key, String publicScreenName)
	{
		this.key = key;
		this.publicScreenName = publicScreenName;
	}

	@Override
	public String format(Object index)
	{
		// Message arguments are positional: the screen name is first and the index is second.
		return i18n.getString(key, new Object[] {publicScreenName, index});
	}
}

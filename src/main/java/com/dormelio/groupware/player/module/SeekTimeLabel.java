package com.dormelio.groupware.player.module;

import com.dormelio.util.I18n;

import javax.swing.JLabel;

/**
 * This class handles notifying the user when we're seeking and provides a
 * rough estimate of the seek time. The estimate comes from a SeekTimeModel
 * watching the Playback Slider model, through a SeekTimeListenerImpl.
 *
 **/
public
class
	SeekTimeLabel extends JLabel {
	private I18n i18n = new I18n(this);

	/**
	 * Shows the time remaining, or clears the text if there is none.
	 * @param seconds - the seconds left until the seek is finished.
	 */
	public
	void
	setSecondsRemaining (long seconds) {
		// Zero or negative clears the label, which is how a finished or reset seek is shown.
		if (seconds <= 0) {
			setText("");
			return;
		}
		setText(i18n.getString (StringsProperties.PLAYERMODULE_SEEKTIMEMSG,
								new Object[] { format (seconds) }));
	}

	private
	String format (long seconds) {
		// Formats as m:ss with unbounded minutes. 125 gives "2:05" and 3600 gives "60:00".
		String m = String.valueOf (seconds / 60);
		String s = String.valueOf (seconds % 60);
		if (s.length() == 1) {
			s = '0' + s;
		}
		return m + ":" + s;
	}
}

/*
 * Wraps a native video capture library as a VideoSupport, and adds a properties dialog with five
 * sliders for brightness, contrast, hue, saturation and whiteness. Connect, open, read and the
 * other capture calls pass straight to static native methods. The sliders and the dialog share
 * curCtrlVals, which is indexed by the CTL_* constants; every accepted slider change writes the
 * whole array to the native side. showPropsDialog reads the current values, copies them into
 * oldCtrlVals, shows the dialog, and writes that copy back if the user cancels. setBean must come
 * before showPropsDialog, because the dialog starts and stops the preview through videoBean.
 */
package com.dormelio.groupware.video.module.linux;

import com.dormelio.groupware.video.module.VideoBean;
import com.dormelio.groupware.video.module.VideoSupport;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The Linux implementation for
 * {@link com.dormelio.groupware.video.module.VideoSupport}.
 */
public class LinuxVideo implements VideoSupport {
	/**
	 * The JVM maps this name to a platform file name, for example libLinuxVideo.so on Linux.
	 */
	private static final String LIB_NAME = "LinuxVideo";

	/**
	 * The <code>I18n</code> instance for localization.
	 */
	private final I18n i18n;

	static {
		// Runs once, when the class is initialized; if the library cannot be found, loadLibrary
		// throws UnsatisfiedLinkError and no instance can be made. The version query below only
		// works after this load.
		System.loadLibrary(LIB_NAME);
		Debug.message("Loaded native library " + LIB_NAME
				+ ", version " + nativeGetVersion());
	}

	/**
	 * Make a new video class.
	 */
	public LinuxVideo() {
		super();
		i18n = new I18n(this);

		// Initialize the custom widgets.
		PropsDlgTitle =
				i18n.getString(StringsProperties.LINUX_VIDEO_PROPS_DLG_TITLE);
		// Field initializers run after super() and before the rest of the constructor, so the
		// labels and sliders already exist here.
		brightnessLbl.setText(
				i18n.getString(StringsProperties.LINUX_VIDEO_BRIGHTNESS_LAB));
		brightnessSld.setToolTipText(
				i18n.getString(StringsProperties.LINUX_VIDEO_BRIGHTNESS_TIP));
		brightnessSld.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// While the knob is being dragged, each intermediate event is skipped and only the
				// final value is applied.
				if (brightnessSld.getValueIsAdjusting()) return;
				// The old value comes from curCtrlVals, not from the slider, so the setValue in
				// the failure path is harmless. Example: old 40, new 70, native call fails; the
				// array goes back to 40, setValue(40) fires this listener again, it sees 40 == 40
				// and stops.
				int newBrightness = brightnessSld.getValue(),
						oldBrightness = curCtrlVals[CTL_BRIGHTNESS];
				if (newBrightness != oldBrightness) {
					curCtrlVals[CTL_BRIGHTNESS] = newBrightness;
					try {
						// The whole array is sent, so the other four control values are written
						// again as well.
						nativeSetControlValues(curCtrlVals);
			        } catch (Throwable t) {
						if (debug) {
							Debug.message(this, "stateChanged",
									"Cannot set brightness to "
									+ newBrightness + ": " + t);
						}
						// The array is restored before the slider, so the event fired by setValue
						// finds equal values.
						curCtrlVals[CTL_BRIGHTNESS] = oldBrightness;
						brightnessSld.setValue(oldBrightness);
					}
				}
			}
		});

		contrastLbl.setText(
				i18n.getString(StringsProperties.LINUX_VIDEO_CONTRAST_LAB));
		contrastSld.setToolTipText(
				i18n.getString(StringsProperties.LINUX_VIDEO_CONTRAST_TIP));
		contrastSld.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Same pattern as the brightness listener, applied to the CTL_CONTRAST slot.
				if (contrastSld.getValueIsAdjusting()) return;
				int newContrast = contrastSld.getValue(),
						oldContrast = curCtrlVals[CTL_CONTRAST];
				if (newContrast != oldContrast) {
					curCtrlVals[CTL_CONTRAST] = newContrast;
					try {
						nativeSetControlValues(curCtrlVals);
			        } catch (Throwable t) {
						if (debug) {
							Debug.message(this, "stateChanged",
									"Cannot set contrast to "
									+ newContrast + ": " + t);
						}
						curCtrlVals[CTL_CONTRAST] = oldContrast;
						contrastSld.setValue(oldContrast);
					}
				}
			}
		});

		hueLbl.setText(
				i18n.getString(StringsProperties.LINUX_VIDEO_HUE_LAB));
		hueSld.setToolTipText(
				i18n.getString(StringsProperties.LINUX_VIDEO_HUE_TIP));
		hueSld.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Same pattern as the brightness listener, applied to the CTL_HUE slot.
				if (hueSld.getValueIsAdjusting()) return;
				int newHue = hueSld.getValue(),
						oldHue = curCtrlVals[CTL_HUE];
				if (newHue != oldHue) {
					curCtrlVals[CTL_HUE] = newHue;
					try {
						nativeSetControlValues(curCtrlVals);
			        } catch (Throwable t) {
						if (debug) {
							Debug.message(this, "stateChanged",
									"Cannot set hue to " + newHue + ": " + t);
						}
						curCtrlVals[CTL_HUE] = oldHue;
						hueSld.setValue(oldHue);
					}
				}
			}
		});

		saturationLbl.setText(
				i18n.getString(StringsProperties.LINUX_VIDEO_SATURATION_LAB));
		saturationSld.setToolTipText(
				i18n.getString(StringsProperties.LINUX_VIDEO_SATURATION_TIP));
		saturationSld.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Same pattern as the brightness listener, applied to the CTL_SATURATION slot.
				if (saturationSld.getValueIsAdjusting()) return;
				int newSaturation = saturationSld.getValue(),
						oldSaturation = curCtrlVals[CTL_SATURATION];
				if (newSaturation != oldSaturation) {
					curCtrlVals[CTL_SATURATION] = newSaturation;
					try {
						nativeSetControlValues(curCtrlVals);
			        } catch (Throwable t) {
						if (debug) {
							Debug.message(this, "stateChanged",
									"Cannot set saturation to "
									+ newSaturation + ": " + t);
						}
						curCtrlVals[CTL_SATURATION] = oldSaturation;
						saturationSld.setValue(oldSaturation);
					}
				}
			}
		});

		whitenessLbl.setText(
				i18n.getString(StringsProperties.LINUX_VIDEO_WHITENESS_LAB));
		whitenessSld.setToolTipText(
				i18n.getString(StringsProperties.LINUX_VIDEO_WHITENESS_TIP));
		whitenessSld.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Same pattern as the brightness listener, applied to the CTL_WHITENESS slot.
				if (whitenessSld.getValueIsAdjusting()) return;
				int newWhiteness = whitenessSld.getValue(),
						oldWhiteness = curCtrlVals[CTL_WHITENESS];
				if (newWhiteness != oldWhiteness) {
					curCtrlVals[CTL_WHITENESS] = newWhiteness;
					try {
						nativeSetControlValues(curCtrlVals);
			        } catch (Throwable t) {
						if (debug) {
							Debug.message(this, "stateChanged",
									"Cannot set whiteness to "
									+ newWhiteness + ": " + t);
						}
						curCtrlVals[CTL_WHITENESS] = oldWhiteness;
						whitenessSld.setValue(oldWhiteness);
					}
				}
			}
		});
	}

	@Override
	public void close() {
		nativeClose();
	}

	@Override
	public void connect(String sourceDesc) {
		nativeConnect(sourceDesc);
	}

	@Override
	public void disconnect() {
		nativeDisconnect();
	}

	@Override
	public String[] enumerate() {
		return nativeEnumerate();
	}

	@Override
	public String getDisplayName(String sourceDesc) {
		return nativeGetDisplayName(sourceDesc);
	}

	@Override
	public boolean havePropsDialog() {
        // Checks for dialog support by reading and then writing back the current values; any
        // Throwable from either step counts as unsupported. As a side effect, curCtrlVals is
        // refreshed from the native side.
        try {
			nativeGetControlValues(curCtrlVals);
		} catch (Throwable t) {
			if (debug)
				Debug.message(this, "havePropsDialog",
						"nativeGetControlValues failed: " + t);
			return false;
		}
        try {
			nativeSetControlValues(curCtrlVals);
		} catch (Throwable t) {
			if (debug)
				Debug.message(this, "havePropsDialog",
						"nativeSetControlValues failed: " + t);
			return false;
		}
		return true;
	}

	@Override
	public void open(int frameWidth, int frameHeight, int maxFrameRate) {
		nativeOpen(frameWidth, frameHeight, maxFrameRate);
	}

	@Override
	public void read(int[] pixels) {
		nativeRead(pixels);
	}

	@Override
	public void loadPreferences(String prefix, Preferences preferences) {
	}

	@Override
	public void savePreferences(String prefix, Preferences preferences) {
	}

	@Override
	public void setBean(VideoBean bean) {
		// showPropsDialog calls startPreview and stopPreview on this bean, so it must be set
		// before the dialog opens.
		videoBean = bean;
	}

	@Override
	public void setDebug(boolean enable) {
		nativeSetDebug(enable);
		// This Java-side flag controls the Debug messages in the listeners and dialog methods; the
		// native flag is set separately.
		debug = enable;
	}

	@Override
	public void showPropsDialog(Component videoPane) {
        try {
			// If the read fails, the dialog goes ahead with whatever curCtrlVals already holds,
			// which is all zeros before the first successful read.
			nativeGetControlValues(curCtrlVals);
		} catch (Throwable t) {
			if (debug)
				Debug.message(this, "showPropsDialog",
						"nativeGetControlValues failed: " + t);
		}
        // This copy is what a cancel or close restores.
        System.arraycopy(curCtrlVals, 0, oldCtrlVals, 0, NUM_CTRLS);

        // Enable, disable, or set to default all of the controls.
		for (int i = 0; i < NUM_CTRLS; ++i) {
			// videoCtrls alternates label and slider, so control i has its slider at 2i+1; for
			// example, hue (2) is at index 5.
			JSlider slider = (JSlider) videoCtrls[i * 2 + 1];
			if (curCtrlVals[i] < MIN_CTRL_VAL
					|| curCtrlVals[i] > MAX_CTRL_VAL) {
				slider.setEnabled(false);
				slider.setValue(MIN_CTRL_VAL);
			} else {
				slider.setEnabled(true);
				// setValue fires the slider's listener, but the new value equals curCtrlVals[i],
				// so no native write follows.
				slider.setValue(curCtrlVals[i]);
			}
		}

		// Show the dialog (OK/Cancel options, plain message).
		videoBean.startPreview();
		// The preview runs only while this blocking dialog call is open.
		int answer = ModalDialog.showOptionDialog(videoBean, videoCtrls,
				"Video Properties", 2, -1, null,
				null, null);
		videoBean.stopPreview();

		// Restore the old values if the dialog was cancelled (2) or closed (-1).
		if (answer == 2
				|| answer == -1)
	        try {
				// Accepted changes were already written by the slider listeners, so OK needs no
				// write; only a cancel or close sends the saved copy back.
				nativeSetControlValues(oldCtrlVals);
			} catch (Throwable t) {
				if (debug)
					Debug.message(this, "showPropsDialog",
							"nativeSetControlValues failed: " + t);
			}
	}

	/**
	 * Declared static, so these receive no instance, and any device state on the native side is
	 * shared by all LinuxVideo objects.
	 */
	private static native void nativeClose();
	private static native void nativeConnect(String name);
	private static native void nativeDisconnect();
	private static native String[] nativeEnumerate();
	private static native String nativeGetDisplayName(String name);
	private static native String nativeGetVersion();
	private static native void nativeOpen(int width, int height, int rate);
	private static native void nativeRead(int[] pixels);
	/**
	 * Callers always pass an array of NUM_CTRLS ints in CTL_* order.
	 */
	private static native void nativeGetControlValues(int[] vals);
	private static native void nativeSetControlValues(int[] vals);
	private static native void nativeSetDebug(boolean debug);

	/**
	 * The CTL_* values index curCtrlVals and oldCtrlVals, and, doubled plus one, videoCtrls.
	 * MIN_CTRL_VAL and MAX_CTRL_VAL set the slider range and the range that showPropsDialog treats
	 * as valid.
	 */
	private static final int
		CTL_BRIGHTNESS = 0,
		CTL_CONTRAST = 1,
		CTL_HUE = 2,
		CTL_SATURATION = 3,
		CTL_WHITENESS = 4,

		NUM_CTRLS = 5,
		MIN_CTRL_VAL = 0,
		MAX_CTRL_VAL = 100;

	private final String PropsDlgTitle; // Properties dialog title.

	private JLabel brightnessLbl = new JLabel();
	private JSlider brightnessSld = new JSlider(MIN_CTRL_VAL, MAX_CTRL_VAL);

	private JLabel contrastLbl = new JLabel();
	private JSlider contrastSld = new JSlider(MIN_CTRL_VAL, MAX_CTRL_VAL);

	/**
	 * This array is shared by the five listeners, havePropsDialog and showPropsDialog; it holds
	 * the last values read from or sent to the native side.
	 */
	private int[] curCtrlVals = new int[NUM_CTRLS];
	private boolean debug = false;

	private JLabel hueLbl = new JLabel();
	private JSlider hueSld = new JSlider(MIN_CTRL_VAL, MAX_CTRL_VAL);

	private int[] oldCtrlVals = new int[NUM_CTRLS];

	private VideoBean videoBean = null;

	private JLabel saturationLbl = new JLabel();
	private JSlider saturationSld = new JSlider(MIN_CTRL_VAL, MAX_CTRL_VAL);

	private JLabel whitenessLbl = new JLabel();
	private JSlider whitenessSld = new JSlider(MIN_CTRL_VAL, MAX_CTRL_VAL);

	/**
	 * The order must follow the CTL_* constants, because showPropsDialog finds control i's slider
	 * at index 2i+1.
	 */
	private Object[] videoCtrls = {
		brightnessLbl, brightnessSld,
		contrastLbl, contrastSld,
		hueLbl, hueSld,
		saturationLbl, saturationSld,
		whitenessLbl, whitenessSld
	};
} /* End class LinuxVideo */

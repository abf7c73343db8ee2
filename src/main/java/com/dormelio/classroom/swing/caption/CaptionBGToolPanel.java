package com.dormelio.classroom.swing.caption;

import com.dormelio.gui.component.PopupColorPicker;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.google.inject.Inject;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * This panel represents the Background color palette color control on the
 * tool bar of the {@link com.dormelio.classroom.swing.caption.Caption}
 * window. This color quick color picker is for choosing a color used as the background
 * color for the caption text.
 * 
 * 
 */
public class CaptionBGToolPanel extends JPanel
{
	/** Size of the quick color picker buttons. */
	private static final Dimension BUTTON_SIZE = new Dimension (20, 20);
	/** No color is chosen. */
	private static final Color NO_COLOR = null;
	/** I18n support */
	private I18n i18n = I18n.create (CaptionBGToolPanel.class);
	/** Background text color control label */
	private JLabel bgColorLabel;
	/** Background color picker for the background text color */
	private PopupColorPicker colorPicker;
	/** Injected caption window model */
	private CaptionWindowModel windowModel;


    /**
     * Caption panel for the Background color palette color control on the
     * tool bar of the caption window. This color quick color 
     * picker is for choosing a color for the caption text.
     * 
     */
	@Inject
	public CaptionBGToolPanel ()
	{
		// The model is not available yet; it arrives through the injected initCaptionWindowModel,
		// which the injector calls after construction. Until then windowModel is null.
		setupUI ();
	}


	/**
	 * Initialize the caption window model and setup the listeners.
	 * 
	 * @param cwm reference to the caption model
	 */
	@Inject
	public void initCaptionWindowModel (CaptionWindowModel cwm)
	{
		windowModel = cwm;
		// Listeners are registered only here, because setupListeners dereferences windowModel.
		setupListeners ();
	}


	/**
	 * Listen to property changes from the caption window model.
	 */
	private void setupListeners ()
	{
		// Keeps the picker in step when the background color is changed through the model by
		// something other than this panel.
		windowModel.addPropertyChangeListener ("Caption.bgcolor", new PropertyChangeListener ()
		{
			public void propertyChange (PropertyChangeEvent evt)
			{
				// Only non-null Color values are applied, so a null or differently typed new value
				// leaves the picker and model as they are.
				if (evt.getNewValue () != null && evt.getNewValue () instanceof Color)
					changeBGColor ((Color) evt.getNewValue ());
			}
		});
	}


	/**
	 * Create the UI for the bg color tool panel.
	 */
	private void setupUI ()
	{
		setLayout (new GridBagLayout ());
		setOpaque (false);
		GridBagConstraints constraints = new GridBagConstraints ();
		if (Platform.getLAF () == 502)
		{
			constraints.insets.top = -1; //TextPanel component placement
			constraints.insets.bottom = -2; //TextPanel component placement
		}
		else
		{
			constraints.insets.top = 2;
			constraints.insets.bottom = 2;
		}
		constraints.insets.left = 2;
		constraints.insets.right = 2;

		bgColorLabel = new JLabel (i18n.getString (StringsProperties.CAPTION_BACKGROUND_TEXT));
		bgColorLabel.setForeground (UIManager.getColor ("ShadeWindow.textColor"));
		// Goes through the overridden add, so the label gets the reduced font before layout.
		add (bgColorLabel, constraints);

		colorPicker = new PopupColorPicker (BUTTON_SIZE, NO_COLOR);
		colorPicker.setFocusable (true);
		colorPicker.setToolTipText (i18n.getString (StringsProperties.CAPTION_BACKGROUND_AXTEXT));
		colorPicker.addPropertyChangeListener ("QuickColorPicker.chosenColor", new PropertyChangeListener ()
		{
			public void propertyChange (PropertyChangeEvent ev)
			{
				if (ev.getNewValue () != null && ev.getNewValue () instanceof Color)
					changeBGColor ((Color) ev.getNewValue ());
			}
		});

		add (colorPicker, constraints);

	}	


	/**
	 * Every JComponent added, with or without constraints, gets the smaller toolbar font first.
	 */
	@Override
	public Component add (Component comp)
	{
		if (comp instanceof JComponent)
			fontAdjustment ((JComponent) comp);
		return super.add (comp);
	}


	@Override
	public void add (Component comp, Object constraints)
	{
		if (comp instanceof JComponent)
			fontAdjustment ((JComponent) comp);
		super.add (comp, constraints);
	}


	private void fontAdjustment (JComponent comp)
	{
		Font btnFont = UIManager.getFont ("Button.font");
		// The font is eleven twelfths of the look and feel's button font, e.g. 12pt gives 11pt and
		// 13pt gives about 11.9pt.
		Font font = btnFont.deriveFont (btnFont.getSize () * 11f / 12f);
		comp.setFont (font);
		if (Platform.getLAF () == 502)
			comp.putClientProperty ("JComponent.sizeVariant", "small");
	}


	/**
	 * Update the UI and model with the background color changes.
	 * 
	 * @param color new color
	 */
	protected void changeBGColor (Color color)
	{
		// The picker is set only when it has no color or a different one. The model is updated in
		// both cases, including when the change came from the model itself.
		Color bgColor = colorPicker.getColor ();
		// update color picker UI
		if (bgColor == null || !colorPicker.getColor ().equals (color))
			colorPicker.setColor (color);
		// update caption window model
		windowModel.setBgColor (color);
	}

}

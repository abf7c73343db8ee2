package com.dormelio.classroom.swing.caption;

import com.dormelio.gui.FontUtils;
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * This panel represents the font control panel on the tool bar of the
 * {@link com.dormelio.classroom.swing.caption.Caption} window. This font
 * control panel consists of two combo boxes and a color picker. One combo box
 * is for choosing the font style; another combo box is for changing the font
 * size; and the color picker is for choosing the font color.
 * 
 * 
 */
public class CaptionFGToolPanel extends JPanel
{
	/** Size of the quick color picker buttons. */
	private static final Dimension BUTTON_SIZE = new Dimension (20, 20);
	/** No color is chosen. */
	private static final Color NO_COLOR = null;
	/** I18n access */
	private I18n i18n = I18n.create (CaptionFGToolPanel.class);

	/**
	 * The common font sizes used for caption.
	 */
	private static final int[] fontSizes =
	{
		8, 9, 10, 11, 12, 14, 18, 24, 36, 48, 72
	};
	/**
	 * Font families offered for the caption text.
	 */
	private static final String[] fontFamilyNames = FontUtils.getFontNames ();
	/** Foreground text color control label */
	private JLabel textLabel;
	/** Combo box for changing the current font family */
	private JComboBox textFontFamily;
	/** Combo box for changing the current font size */
	private JComboBox textFontSize;
	/** Foreground color picker for the current font color */
	private PopupColorPicker colorPicker;
	/** Injected caption window model */
	private CaptionWindowModel windowModel;


	/**
	 * Create a caption panel with font control panel for font family, font
	 * size, and font color changes.
	 */
	@Inject
	public CaptionFGToolPanel ()
	{
		// The model is not available yet; it arrives through the injected initCaptionWindowModel
		// after construction, so windowModel stays null until then.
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
		// Registered only once windowModel is set, because setupListeners dereferences it.
		setupListeners ();
	}


	/**
	 * Create the font control panel UI components.
	 */
	private void setupUI ()
	{
		setLayout (new GridBagLayout ());
		setOpaque (false);
		GridBagConstraints constraints = new GridBagConstraints ();
		if (Platform.getLAF () == 502)
		{
			constraints.insets.top = -1;
			constraints.insets.bottom = -2;
		}
		else
		{
			constraints.insets.top = 2;
			constraints.insets.bottom = 2;
		}
		constraints.insets.left = 2;
		constraints.insets.right = 2;

		textLabel = new JLabel (i18n.getString (StringsProperties.CAPTION_FOREGROUND_TEXT));
		textLabel.setForeground (UIManager.getColor ("ShadeWindow.textColor"));
		add (textLabel, constraints);

		// font family combo box
		textFontFamily = setupFontStyleComboBox ();
		// With default GridBag constraints, components line up left to right in add order: label,
		// family, size, color.
		add (textFontFamily, constraints);
		// font size combo box
		textFontSize = setupFontSizeComboBox ();
		add (textFontSize, constraints);

		colorPicker = new PopupColorPicker (BUTTON_SIZE, NO_COLOR);
		colorPicker.setFocusable (true);
		colorPicker.setToolTipText (i18n.getString (StringsProperties.CAPTION_FOREGROUND_AXTEXT));
		colorPicker.addPropertyChangeListener ("QuickColorPicker.chosenColor", new PropertyChangeListener ()
		{
			public void propertyChange (PropertyChangeEvent ev)
			{
				if (ev.getNewValue () != null && ev.getNewValue () instanceof Color)
					changeFGColor ((Color) ev.getNewValue ());
			}

		});

		add (colorPicker, constraints);

	}	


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
		Font font = btnFont.deriveFont (btnFont.getSize () * 11f / 12f);
		comp.setFont (font);
		if (Platform.getLAF () == 502)
			comp.putClientProperty ("JComponent.sizeVariant", "small");
	}


	/**
	 * Create a combo box to display access to the font sizes.
	 * 
	 * @return combo box populated with font sizes
	 */
	private JComboBox setupFontSizeComboBox ()
	{
		String[] textSizes = populateSizes ();
		// Items are strings, so the listener parses the selection back to an int. Because the
		// combo is not editable, the selection is always one of these strings.
		JComboBox cbo = new JComboBox (textSizes);
		cbo.addActionListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent e)
			{
				JComboBox cb = (JComboBox) e.getSource ();
				String size = (String) cb.getSelectedItem ();
				// Also runs when changeFontSize or changeFontFamily call setSelectedItem, which
				// fires an action event.
				changeFontSize (Integer.valueOf (size));
			}
		});
		return cbo;
	}


	/**
	 * Populate the sizes into a string array as a collection of display
	 * objects for the combo box of font sizes.
	 * 
	 * @return sizes in string array representation
	 */
	private String[] populateSizes ()
	{
		// Each size becomes its decimal string, e.g. {8, 9, 10} gives {"8", "9", "10"}.
		String[] sizes = new String[fontSizes.length];
		for (int i = 0; i < fontSizes.length; i++)
			sizes[i] = Integer.toString (fontSizes[i]);
		return sizes;
	}


	/**
	 * Update the font size combo box and the model with a new font size.
	 * 
	 * @param size new font size value
	 */
	private void changeFontSize (int size)
	{
		// update font size combo box
		String selectedSize = (String) textFontSize.getSelectedItem ();
		// The comparison is numeric, and null means nothing is selected. Setting the item
		// re-enters this method through the action listener with the same size. That pass finds it
		// already selected and ends the cycle. A size not in the list leaves the combo's selection
		// unchanged, but the model still gets the size.
		if (selectedSize == null || !Integer.valueOf (selectedSize).equals (size))
			textFontSize.setSelectedItem (Integer.toString (size));
		// update the model
		windowModel.setFontSize (size);
	}


	/**
	 * Create a combo box to display access to the font families.
	 * 
	 * @return combo box populated with font family names
	 */
	private JComboBox setupFontStyleComboBox ()
	{
		// The family names are computed once, when the class loads, and shared by all instances.
		JComboBox cbo = new JComboBox (fontFamilyNames);
		cbo.addActionListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent e)
			{
				JComboBox cb = (JComboBox) e.getSource ();
				String font = (String) cb.getSelectedItem ();
				changeFontFamily (font);
			}
		});
		return cbo;
	}


	/**
	 * Update the font family combo box and the model with a new font family.
	 * 
	 * @param fontFamily new font family
	 */
	private void changeFontFamily (String fontFamily)
	{
		String selectedStyle = (String) textFontFamily.getSelectedItem ();
		// As with sizes, setSelectedItem re-enters through the action listener, and the equality
		// check stops the second pass.
		if (selectedStyle == null || !selectedStyle.equals (fontFamily))
			textFontFamily.setSelectedItem (fontFamily);
		windowModel.setFontFamily (fontFamily);
	}


	/**
	 * Update the UI and model with the foreground color changes.
	 * 
	 * @param color new color
	 */
	private void changeFGColor (Color color)
	{
		if (colorPicker.getColor () == null || !colorPicker.getColor ().equals (color))
			colorPicker.setColor (color);
		// The model is updated even when the color came from the model.
		windowModel.setFgColor (color);
	}


	/**
	 * Setup the listeners for the font style, size, and color property
	 * changes.
	 */
	private void setupListeners ()
	{
		// These listeners keep all three controls in step with model changes made outside this
		// panel.
		windowModel.addPropertyChangeListener ("Caption.fgcolor", new PropertyChangeListener ()
		{
			public void propertyChange (PropertyChangeEvent evt)
			{
				if (evt.getNewValue () != null && evt.getNewValue () instanceof Color)
					changeFGColor ((Color) evt.getNewValue ());
			}
		});
		windowModel.addPropertyChangeListener ("Caption.fontsize", new PropertyChangeListener ()
		{
			public void propertyChange (PropertyChangeEvent evt)
			{
				// Only Integer values are applied, so a null or differently typed new value is
				// ignored.
				if (evt.getNewValue () != null && evt.getNewValue () instanceof Integer)
					changeFontSize (((Integer) evt.getNewValue ()).intValue ());
			}
		});
		windowModel.addPropertyChangeListener ("Caption.fontfamily", new PropertyChangeListener ()
		{
			public void propertyChange (PropertyChangeEvent evt)
			{
				if (evt.getNewValue () != null && evt.getNewValue () instanceof String)
					changeFontFamily ((String) evt.getNewValue ());
			}
		});
	}

}

package com.dormelio.framework.location;

import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.StringFeature;

import java.awt.Container;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * <code>StringFeatureAdapter</code> adapts a StringFeature for use with a text
 * field, menu item or label. When the text field's value is committed, the
 * value in the StringFeature is changed. Changes in the StringFeature's value
 * and enabled states are shown in the control.
 */
public class StringFeatureAdapter extends FeatureAdapter
	implements ActionListener
{
	/**
	 * Exactly one of textField, menuItem and label is set, by whichever init ran; the others stay
	 * null, and every if/else chain below relies on that.
	 */
	private StringFeature feature;
	private JTextField textField;
	private JMenuItem menuItem;
	private JLabel label;
	/**
	 * All three start false, so nothing is displayed until setHasText, setHasIcon or setHasToolTip
	 * is called with true.
	 */
	private boolean text = false;  // should text be displayed?
	private boolean icon = false;  // should icon be displayed?
	private boolean tips = false; // should tooltip be displayed?
	private String nameOverride = null;
	private Image iconOverride = null;
	private String tipOverride = null;

	/**
	 * <code>init</code> initializes an adapter for the given StringFeature and
	 * text field.
	 * 
	 * @param	location - the location at which this control appears
	 * @param	f - the feature associated with the control
	 * @param	field - the text field to manage
	 * @param	c - a reference, if the control is in a feature
	 *			container
	 */
	void init(String location, StringFeature f, JTextField field, Container c)
	{
		super.init(location, f, field, c);
		this.textField = field;
        this.feature = f;
        
		// Wire up the text field to alert the feature when text is changed:
		textField.addActionListener(this);
		// The field accepts edits only while the feature is both enabled and mutable.
		textField.setEditable(feature.isEnabled() && feature.isMutable());
		textField.setEnabled(true);  // we handle update enabling manually
		// Every insert, removal or attribute change stores the edit offset as "DocumentUpdated"
		// meta-data. The feature value itself changes only when the field fires its action.
		textField.getDocument().addDocumentListener(new DocumentListener()
		{
			public void insertUpdate(DocumentEvent e)
			{
				changedUpdate(e);
			}
			public void removeUpdate(DocumentEvent e)
			{
				changedUpdate(e);
			}
			public void changedUpdate(DocumentEvent e)
			{
				StringFeatureAdapter.this.feature.setMetaDatum("DocumentUpdated", e.getOffset());
			}
		});
		
        // ---- init on settings
        nameOverride = getNameOverride();
        tipOverride = getTooltipOverride();
        
		// Watch feature meta-data events:
		feature.addMetaDataListener(this);
	}

	/**
	 * <code>init</code> initializes an adapter for the given StringFeature and
	 * menu item.
	 * 
	 * @param	location - the location at which this control appears
	 * @param	f - the feature associated with the control
	 * @param	item - the menu item to manage
	 * @param	c - a reference, if the control is in a feature
	 *			container
	 */
	void init(String location, StringFeature f, JMenuItem item, Container c)
	{
		super.init(location, f, item, c);
		this.menuItem = item;
        this.feature = f;
        
        // the menu item is enabled only for a mutable, enabled feature
		menuItem.setEnabled(f.isMutable() && f.isEnabled());
        
        // ---- init on settings		
        nameOverride = getNameOverride();
        tipOverride = getTooltipOverride();
		// Watch feature meta-data events:
		feature.addMetaDataListener(this);
	}

	/**
	 * <code>init</code> initializes an adapter for the given StringFeature and
	 * label
	 * 
	 * @param	location - the location at which this control appears
	 * @param	string - the feature associated with the control
	 * @param	field - the label to manage
	 * @param	c - a reference, if the control is in a feature
	 *			container
	 */
	void init(String location, StringFeature string, JLabel field, Container c)
	{
		super.init(location, string, field, c);
		this.label = field;
        this.feature = string;
        
        
        // A label cannot edit, so only the feature's enabled state matters, not its mutability.
        label.setEnabled(string.isEnabled());
        
        // ---- init on settings		
        nameOverride = getNameOverride();
        tipOverride = getTooltipOverride();
        // Watch feature meta-data events:
		feature.addMetaDataListener(this);
	}

	/**
	 * <code>dispose</code> removes all listeners.
	 */
	public void dispose()
	{
		// Only a text-field adapter has an action listener to remove; the menu item and label
		// variants skip this.
		if (getTextField() != null)
			getTextField().removeActionListener(this);
		getStringFeature().removeMetaDataListener(this);
	}

	/**
	 * <code>getStringFeature</code> returns the feature managed by this adapter.
	 *
	 * @return the feature
	 */
	public StringFeature getStringFeature()
	{
		return feature;
	}

	/**
	 * <code>getTextField</code> returns the text field being controlled by this
	 * feature adapter, if any.
	 *
	 * @return the controlled text field
	 */
	public JTextField getTextField()
	{
		return textField;
	}
	
	/**
	 * Returns the menu item associated with this adapter.
	 *
	 * @return the menu item
	 */
	public JMenuItem getMenuItem()
	{
		return menuItem;
	}
	
	/**
	 * Returns the label associated with this adapter
	 *
	 * @return the label
	 */
	public JLabel getLabel()
	{
		return label;
	}	
	
	/**
	 * <code>actionPerformed</code> is called when the user presses RETURN while
	 * editing the field.
	 *
	 * @param ae the action event
	 */
	public void actionPerformed(ActionEvent ae)
	{
		// Update the feature value if a field is associated:
		if(textField != null)
			feature.setValue(textField.getText());
	}


	/**
	 * <code>setHasText</code> determines whether or not the control should
	 * display a text value with the icon or tooltip.
	 * 
	 * @param	value - specify whether text should be displayed or not
	 */
	public void setHasText(boolean value)
	{
		// Repeating the current setting does nothing. Turning text off clears the control's text
		// to null.
		if(text == value)
			return;
		text = value;
		if(text)
			setText();
		else if (textField != null)
			textField.setText(null);
		else if (menuItem != null)
			menuItem.setText(null);	
		else if (label != null)
			label.setText(null);	
	}


	/**
	 * <code>setHasIcon</code> determines whether or not the control should
	 * display an icon in addition to any text.
	 *
	 * @param value specify whether or not the icon should be displayed
	 */
	public void setHasIcon(boolean value)
	{
		if(icon == value)
			return;
		icon = value;
		// Icons apply only to menu items and labels; a text field has no icon branch.
		if(icon)
			setIcon();
		else if (menuItem != null)
			menuItem.setIcon(null);
		else if (label != null)
			label.setIcon(null);
	}
	
	/**
	 * <code>setHasToolTip</code> determines whether or not the control should
	 * display a tooltip.
	 *
	 * @param value specify whether or not the tool tips should be displayed
	 */
	public void setHasToolTip(boolean value)
	{
		if(tips == value)
			return;
		tips = value;
		if(tips)
			setTip();
		else if(textField != null)
			textField.setToolTipText(null);
		else if (menuItem != null)
			menuItem.setToolTipText(null);
		else if (label != null)
			label.setToolTipText(null);	    	    
	}


	/**
	 * <code>setText</code> updates the displayed text from the StringFeature's
	 * value.
	 */
	public void setText()
	{
		String value = getStringFeature().getValue();
		if(textField != null)
			textField.setText(value);
		else if (menuItem != null)
			menuItem.setText(value);
		else if (label != null)
			label.setText(value);			
	}


	/**
	 * <code>setIcon</code> updates the displayed icon from the icon override
	 * or the StringFeature's icon.
	 */
	public void setIcon()
	{
		// The icon override, when set, takes precedence over the feature's own icon.
		Image i = (iconOverride != null ? iconOverride : feature.getIcon());
		if (menuItem != null)
			menuItem.setIcon(new ImageIcon(i));		
		else if (label != null)
			label.setIcon(new ImageIcon(i));			
	}

	
	/**
	 * <code>setTip</code> updates the tool tip from the StringFeature's
	 * description
	 */
	public void setTip()
	{
		// The tooltip override, when set, takes precedence over the feature description.
		String value = tipOverride;
		if (value == null)
			value = feature.getDescription();

		if(textField != null)
			textField.setToolTipText(value);
		else if (menuItem != null)
			menuItem.setToolTipText(value);
		else if (label != null)
			label.setToolTipText(value);
	}


	/**
	 * <code>doMetaDataChanged</code> is called for SWING events when the
	 * StringFeature's meta-data change.
	 *
	 * @param e the meta-data event
	 */
	public void doMetaDataChanged(MetaDataEvent e)
	{
		String mdId = e.getID();
		// Enabled changes reapply the same rules used in init for each control type.
		if(mdId.equals("Feature.enabled"))
		{
			if(textField != null)
				textField.setEditable(feature.isEnabled() && feature.isMutable());
			else if (menuItem != null)
				menuItem.setEnabled(feature.isMutable() && feature.isEnabled());
			else if (label != null)
				label.setEnabled(feature.isEnabled());
		}
		else if(mdId.equals("ValueFeature.value"))
		{
			// Value changes redraw only while text display is on.
			if(text)
				setText();
		}
		else if(mdId.equals("Feature.description"))
		{
			// A description change matters only while tips are shown and no override replaces the
			// description.
			if (tips && tipOverride == null)
				setTip();
		}
	}	
}

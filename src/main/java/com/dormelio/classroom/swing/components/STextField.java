package com.dormelio.classroom.swing.components;

import javax.swing.JTextField;

/**
 * Text field that shows a placeholder text while it is empty and unfocused.
 */
public class STextField extends JTextField
{
  /** {@link javax.swing.UIDefaults} key for the UI delegate class */
  private static final String uiClassID = "STextFieldUI";

  /** Text shown while the field is empty and unfocused. */
  private String placeholderText = "";

  /**
   * Get the text shown while the field is empty and unfocused.
   *
   * @return the placeholder text.
   */
  public String getPlaceholderText()
  {
    return placeholderText;
  }

  /**
   * Set the text shown while the field is empty and unfocused.
   *
   * @param placeholderText the placeholder text.
   */
  public void setPlaceholderText(String placeholderText)
  {
    String old = this.placeholderText;
    this.placeholderText = placeholderText;
    firePropertyChange("placeholderText", old, placeholderText);
  }

  /**
   * @see javax.swing.JComponent#getUIClassID()
   */
  @Override
  public String getUIClassID()
  {
    // The delegate UI sets this client property while it installs the plain text field UI.
    if (getClientProperty("Delegate.bypassGetUIClassID") != null)
    {
      return super.getUIClassID();
    }
    return uiClassID;
  }
}

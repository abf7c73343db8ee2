package com.dormelio.classroom.swing.components;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JToggleButton;
import javax.swing.border.Border;
import javax.swing.plaf.UIResource;

/**
 * Implements a toggle/checkbox button for specialized toggle button display
 * requirements not supported by {@link JToggleButton}.
 * <p>
 * When the button is selected and has no icon, the selected icon is also
 * used as the icon, so that a selected icon set while the button is
 * <em>already</em> selected is displayed.
 */
public class SToggleButton
  extends JToggleButton
{
  private static final String uiClassID = "SToggleButtonUI";

  private String badgeText;
  private Font badgeFont;
  private Color badgeColor;
  
  private boolean workedAroundNullIcon;
  private ItemListener selectedListener;

  /**
   * Creates a new toggle button with no icon, no text, and not selected.
   */
  public SToggleButton( ) {
    this(null, null, false);
  }

  /**
   * Creates a new toggle button with the specified icon, no text, and not
   * selected.
   *
   * @param icon the icon to apply to the button
   *
   * @see #setIcon
   */
  public SToggleButton(Icon icon) {
    this(null, icon, false);
  }

  /**
   * Creates a new toggle button with the specified icon and the specified
   * selection status, but no text.
   *
   * @param icon the icon to apply to the button
   * @param selected the selection status of the button
   *
   * @see #setIcon
   * @see #setSelected
   */
  public SToggleButton(Icon icon, boolean selected) {
    this(null, icon, selected);
  }

  /**
   * Creates a new toggle button with the specified text, no icon, and not
   * selected.
   *
   * @param text the text to apply to the button
   *
   * @see #setText
   */
  public SToggleButton(String text) {
    this(text, null, false);
  }

  /**
   * Creates a new toggle button with the specified text and the specified
   * selection status, but no icon.
   *
   * @param text the text to apply to the button
   * @param selected the selection status of the button
   *
   * @see #setText
   * @see #setSelected
   */
  public SToggleButton(String text, boolean selected) {
    this(text, null, selected);
  }

  /**
   * Creates a new toggle button with the specified text and icon and not
   * selected.
   *
   * @param text the text to apply to the button
   * @param icon the icon to apply to the button
   *
   * @see #setText
   * @see #setIcon
   */
  public SToggleButton(String text, Icon icon) {
    this(text, icon, false);
  }

  /**
   * Creates a new toggle button with the specified text and icon and the
   * specified selection status.
   *
   * @param text the text to apply to the button
   * @param icon the icon to apply to the button
   * @param selected the selection status of the button
   *
   * @see #setText
   * @see #setIcon
   * @see #setSelected
   */
  public SToggleButton(String text, Icon icon, boolean selected) {
    super(text, icon, selected);
  }

  /**
   * Overrides the base implementation so that an additional item listener can
   * be installed that is used for the null icon workaround. If the old model
   * contains the workaround listener that is removed and will be added to the
   * new selection model instead.
   *
   * @param model the new selection model for the button
   *
   * @see #selectedListener
   */
  public void setModel(ButtonModel model) {
    // setModel is first called from the JToggleButton constructor, before this class's fields are
    // initialised. selectedListener and workedAroundNullIcon must therefore keep no initialisers,
    // or an explicit null would discard the listener already installed. The old model is detached
    // first so the listener never sits on two models.
    if (this.model != null && selectedListener != null) {
      this.model.removeItemListener(selectedListener);
    }

    // The listener is attached only after the base class has switched models. A null model leaves
    // no listener attached.
    super.setModel(model);

    if (model != null) {
      if (selectedListener == null) {
        selectedListener = createSelectedListener();
      }

      model.addItemListener(selectedListener);
    }
  }

  /**
   * Every model this button gets receives this single listener instance, so setModel can find it
   * and detach it later.
   */
  private ItemListener createSelectedListener( ) {
    return new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        updateNullIconWorkaround();
      }
    };
  }

  /**
   * Overrides the base implementation so that it can call {@link
   * #updateNullIconWorkaround} when the button is already selected, as this
   * call may change the icon.
   *
   * @param selectedIcon the button "selected" icon
   *
   * @see #setSelected
   */
  public void setSelectedIcon(Icon selectedIcon) {
    super.setSelectedIcon(selectedIcon);

    // A selected icon set while the button is unselected needs no work now. The item listener
    // handles it when the selection changes.
    if (isSelected()) {
      updateNullIconWorkaround();
    }
  }

  /**
   * While the button is selected and has no normal icon, the selected icon is copied into the icon
   * slot. The flag records that this copy was made, so that deselecting clears only an icon this
   * method set, never one the caller supplied.
   */
  private void updateNullIconWorkaround( ) {
    if (isSelected()) {
      if (getIcon() == null && getSelectedIcon() != null) {
        workedAroundNullIcon = true;

        setIcon(getSelectedIcon());
      }
    }
    else {
      if (workedAroundNullIcon) {
        workedAroundNullIcon = false;

        setIcon(null);
      }
    }
  }

  /**
   * Overrides the base implementation only to prevent UI delegates from
   * installing their default border if an existing non-UI border is already
   * used.
   *
   * @param border the new button border
   */
  public void setBorder(Border border) {
    Border b = getBorder();
    
    // A border is replaced only when there is no current border, when the new border is not a
    // UIResource, or when the current one is a UIResource. For example, the empty border set by
    // the title bar survives updateUI, while a later application border still replaces a
    // look-and-feel border.
    if (b == null || !(border instanceof UIResource) || (b instanceof UIResource)) {
      super.setBorder(border);
    }
  }

  /**
   * Returns the badge text that will be displayed on this button, if any.
   *
   * @return the badge text, or <code>null</code> if the button is not showing a
   * badge
   *
   * @see #setBadgeText
   */
  public String getBadgeText( ) {
    return badgeText;
  }

  /**
   * Sets the badge text to display on this button. If this property is
   * specified the UI delegate may use it in various ways to help render a
   * badge for the button. Changing this property fires a {@link
   * java.beans.PropertyChangeEvent} with the name <code>badgeText</code>.
   *
   * @param badgeText the badge text to display on this button, or
   * <code>null</code> to indicate no badge should be displayed
   */
  public void setBadgeText(String badgeText) {
    String old = this.badgeText;

    this.badgeText = badgeText;

    // No event is fired when old and new values are equal, including when both are null.
    firePropertyChange("badgeText", old, badgeText);
  }

  /**
   * Returns the badge font that will be used to render the text in the button's
   * optional badge rendering.
   *
   * @return the badge font, or <code>null</code> if none has been specified yet
   *
   * @see #setBadgeFont
   */
  public Font getBadgeFont( ) {
    return badgeFont;
  }

  /**
   * Specifies the font to use when the UI delegate renders button badge text.
   * Changing this property fires a {@link java.beans.PropertyChangeEvent} with
   * the name <code>badgeFont</code>.
   *
   * @param badgeFont the font to use, or <code>null</code> if the UI delegate
   * should use an appropriate default
   */
  public void setBadgeFont(Font badgeFont) {
    Font old = this.badgeFont;

    this.badgeFont = badgeFont;

    firePropertyChange("badgeFont", old, badgeFont);
  }

  /**
   * Returns the badge text color.
   * @return the color used for the badge text color
   */
  public Color getBadgeColor( ) {
    return badgeColor;
  }

  /**
   * Sets the color to use when drawing the badge text
   * @param badgeColor the new badge text color
   */
  public void setBadgeColor(Color badgeColor) {
    Color old = this.badgeColor;

    this.badgeColor = badgeColor;

    firePropertyChange("badgeColor", old, badgeColor);
  }

  /**
   * Returns {@value #uiClassID} so that the matching UI delegate is installed
   * for this component, unless the client property
   * <code>Delegate.bypassGetUIClassID</code> is set, in which case the base
   * class's UI class ID is returned.
   *
   * @return the class ID for the UI delegate to use, either
   * "SToggleButtonUI" or the base class's class ID
   *
   * @see #putClientProperty
   * @see JComponent#getClientProperty
   */
  public String getUIClassID( ) {
    // The bypass applies for any non-null value of the property, not only for true.
    if (getClientProperty("Delegate.bypassGetUIClassID") != null) {
      return super.getUIClassID();
    }

    return uiClassID;
  }
}

package com.dormelio.gui.imageLoading;

import com.dormelio.util.PropertiesEnum;

/**
 * Maps each constant to the resource key that propName() returns.
 */
public enum StringsProperties implements PropertiesEnum {
IMAGEFILEFILTER_ALPHAORDER ("ImageFileFilter.alphaOrder"),
IMAGEFILEFILTER_DESCRIPTION ("ImageFileFilter.description"),
IMAGEFILEFILTER_NUMERICORDER ("ImageFileFilter.numericOrder"),
IMAGEFILEFILTER_ORDERINGTITLE ("ImageFileFilter.orderingTitle"),
IMAGEFILEFILTER_SELECTEDORDER ("ImageFileFilter.selectedOrder"),
PALETTEENTRY_ADDIMAGEEXCEEDS ("PaletteEntry.addImageExceeds"),
PALETTEENTRY_ADDIMAGEEXCEEDSTITLE ("PaletteEntry.addImageExceedsTitle"),
PROPERTYTABLEMODEL_DUPLICATE ("PropertyTableModel.duplicate"),
PROPERTYTABLEMODEL_FILE ("PropertyTableModel.file"),
PROPERTYTABLEMODEL_NOENTRY ("PropertyTableModel.noEntry"),
PROPERTYTABLEMODEL_TEXT ("PropertyTableModel.text"),
PROPERTYTABLEMODEL_UNKNOWN ("PropertyTableModel.unknown");

  /**
   * This stays null only for a constant built with the no-argument constructor. Every constant
   * above passes a key.
   */
  private String propertyName;

  private StringsProperties()
  {}

  private StringsProperties(String propName)
  { this.propertyName = propName; }

  /**
   * Returns the explicit key, or the constant's name() when no key was given.
   */
  @Override
  public String propName()
  { return propertyName == null ? name() : propertyName; }
}

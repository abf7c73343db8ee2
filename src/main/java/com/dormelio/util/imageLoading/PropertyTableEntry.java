package com.dormelio.util.imageLoading;

/**
 * A single table row. The key is fixed at construction from the image's suffixed file name, while
 * the text reads and writes the image's tooltip directly.
 */
class PropertyTableEntry {

  String key;
  ImageData data;

  /**
   * Constructance.
   *
   * @param data ImageData
   */

  public PropertyTableEntry(ImageData data) {
    key = data.getSuffixedFileName();
    this.data = data;
  }

  /**
   * Returns the data.
   *
   * @return the data.
   */

  public ImageData getData() {
    return data;
  }

  /**
   * Returns the key.
   *
   * @return the key.
   */

  public String getKey() {
    return key;
  }

  /**
   * Returns the text.
   *
   * @return the text.
   */

  public String getText() {
    return data.getToolTipString();
  }

  /**
   * Sets the text.
   *
   * @param text the text.
   */

  public void setText(String text) {
    data.setToolTipString(text);
  }
}

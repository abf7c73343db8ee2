/*
 * Paints its content into a Graphics for streaming, sized by getSize.
 */
package com.dormelio.groupware.imps;

import java.awt.Dimension;
import java.awt.Graphics;

public interface StreamableComponent
{
    public void paintStream(Graphics g);
    public Dimension getSize();
}

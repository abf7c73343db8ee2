/*
 * Passed to StreamingDataAPI.updateImage, whose feed calls paintUnscaled at stream time; X and Y
 * scales are separate.
 */
package com.dormelio.groupware.imps;

import java.awt.Dimension;
import java.awt.Graphics;

public interface ScalableComponent
{
    public void paintUnscaled(Graphics g);
    public Dimension getUnscaledSize();
    public double getScaleFactorX();
    public double getScaleFactorY();
}

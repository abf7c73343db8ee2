/*
 * Paints a stacked bar of per-participant progress values in a table cell. setValue stores the
 * short array and its sum. paintComponent then fills a band for each value in the color at the
 * same index, scaled by that sum rather than by 100, and draws tick marks and a gray frame over
 * it. A null or non-short-array value leaves only the background painted.
 */
package com.dormelio.groupware.transfer.module;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * ProgressCellRenderer is used for rendering file upload/download progress
 * for several participants.  An array of progress values is always expected
 * which matches the array of colors that was used to initialize this renderer.
 * The total of all the percentages need not add up to 100%.
 */
class ProgressCellRenderer extends DefaultTableCellRenderer
    {
    Color colors[];
    short parts[];
    short total;

    public ProgressCellRenderer(Color swatches[])
        {
        colors = swatches;
        }
    
    public void setValue(Object o)
        {
        try
            {
            parts = (short[])o;
            total = 0;
            for (int i = 0; i < parts.length; i++)
                total += parts[i];
            }
        catch (Throwable ex)
            {
            parts = null;
            }
        }
    
    public void paintComponent(Graphics g)
        {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        if (parts != null)
            {
            int w = getWidth() - 4;
            int h = getHeight() - 4;
            int x = 2;
            // A zero sum, such as every participant at 0, fills the whole bar black.
            if (total == 0)
                {
                g.setColor(Color.black);
                g.fillRect(x, 2, w, h);
                }
            else
                {
                int n = 0;
                // Bands are laid from the last index to the first, each ending at its cumulative
                // share. For example, with parts {50, 50} and w 100, index 1 spans x 2 to 52 and
                // index 0 spans 52 to 102.
                for (int i = parts.length - 1; i >= 0; i--)
                    {
                    n += parts[i];
                    int nx = 2 + ((n * w) / total);
                    // A zero value adds no width, so its color is skipped.
                    if (nx != x)
                        {
                        g.setColor(colors[i]);
                        g.fillRect(x, 2, nx - x, h);
                        x = nx;
                        }
                    }
                }
            paintTicks(g);
            g.setColor(Color.gray);
            g.drawRect(2, 2, w, h);
            }
        }

    private void paintTicks(Graphics g)
        {
        int w = getWidth() - 4;
        int h = getHeight() - 4;
        int y1 = 2 + (6 * h / 8);
        int y5 = 2 + (4 * h / 8);
        int y25 = 2 + (3 * h / 8);
        int y100 = 2 + (2 * h / 8);
        int y;
        int x;
        
        int n = total;
        int inc = 1;
        // The step is chosen so that ticks land more than four pixels apart. With total 100 and w
        // 300, 400 is not below 300 but 80 is, so a tick is drawn every 5 units.
        if (n * 4 < w)
            inc = 1;
        else if (n * 4 / 5 < w)
            inc = 5;
        else if (n * 4 / 25 < w)
            inc = 25;
        else
            inc = 100;
        for (int i = inc; i < n; i += inc)
            {
            // Ticks at multiples of 100, 25 and 5 start progressively higher, and all others start
            // lowest. Each tick is a black line with a white line to its right.
            if ((i % 100) == 0)
                y = y100;
            else if ((i % 25) == 0)
                y = y25;
            else if ((i % 5) == 0)
                y = y5;
            else
                y = y1;

            x = w * i / n + 1;
            g.setColor(Color.white);
            g.drawLine(x + 1, y, x + 1, 1 + h);
            g.setColor(Color.black);
            g.drawLine(x, y, x, 1 + h);
            }
        }
    }

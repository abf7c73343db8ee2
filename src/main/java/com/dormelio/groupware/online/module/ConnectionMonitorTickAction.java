package com.dormelio.groupware.online.module;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * This class is the action for timing out on a tick of the connection monitor.
 *
 */
class ConnectionMonitorTickAction
	extends AbstractAction
{
	/** The monitor this action updates */
	private final ConnectionMonitor monitor;

	ConnectionMonitorTickAction(ConnectionMonitor monitor)
	{
		this.monitor = monitor;
	}

	public void actionPerformed(ActionEvent e)
	{
		// May create or resize the image; nothing is drawn if there still is none.
		monitor.sizeCheck();

		if (monitor.image == null)
		{
			return;
		}

		Graphics g = monitor.image.getGraphics();
		int w = monitor.image.getWidth(null);
		int h = monitor.image.getHeight(null);
		long delta = monitor.client.getLastMessageInterval();

		// Each tick scrolls left 3 px and paints 3 new right-hand columns, so at least 4 columns
		// are needed.
		if ((h >= 1) && (w >= 4))
		{
			// Scroll the existing image three pixels to the left
			g.copyArea(3, 0, w - 3, h, -3, 0);

			int pixel;

			if (!monitor.client.isConnected())
			{
				pixel = 0;
			}
			else if (delta < 50000L)
			{
				pixel = 65280;
			}
			else if (delta < 75000L)
			{
				long range = 25000L;
				// Red rises 0→255 over 50000..75000: green fades to yellow, e.g. 62500 → 127 →
				// 0x7FFF00.
				long offset = (delta - 50000L) * 255 / range;

				pixel = 65280 + ((int) offset << 16);
			}
			else if (delta < 100000L)
			{
				long range = 25000L;
				// Green falls 255→0 over 75000..100000: yellow fades to red, e.g. 87500 → 128 →
				// 0xFF8000.
				long offset = 255 -
				((delta - 75000L) * 255 / range);

				pixel =
					16711680 + ((int) offset << 8);
			}
			else
			{
				pixel = 16711680;
			}

			Color color = new Color(pixel);
			int stripe1 = monitor.getStripe();
			int stripe2 = monitor.getStripe();

			for (int i = 0; i < h; i++)
			{
				// The row matching each stripe value is drawn black instead of the status color.
				if (i == stripe1)
				{
					g.setColor(Color.black);
				}
				else
				{
					g.setColor(color);
				}

				g.fillRect(w - 3, i, 1, 1);

				if (i == stripe2)
				{
					g.setColor(Color.black);
				}
				else
				{
					g.setColor(color);
				}

				g.fillRect(w - 2, i, 1, 1);
				// Keep a black separator column after the two colored ones
				g.setColor(Color.black);
				g.fillRect(w - 1, i, 1, 1);
			}

			monitor.repaint();
		}
	}
}
